package com.velrator.plingd.model;

/**
 * Feedback text with the sender's email address (feedback endpoint).
 */
public class FeedbackRequest extends BaseResponse {
	String text;
	String email;

	public void setText(String text) {
		this.text = text;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}

package com.velrator.plingd.model;

/**
 * One film news page. contentType says what urlValue is: 1 and 3 a YouTube video id, 2 an album
 * id.
 */
public class News {
	Long id;
	String title;
	String content;
	Integer contentType;
	String urlValue;
	String image;

	public Long getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getContent() {
		return content;
	}
	public Integer getContentType() {
		return contentType;
	}
	public String getUrlValue() {
		return urlValue;
	}
	public String getImage() {
		return image;
	}
}

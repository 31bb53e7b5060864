package com.velrator.plingd.event;

/**
 * A snackbar message posted on the EventBus. messageId is the string resource id shown as the
 * text (Dismiss takes down the snackbar that shows that text). Sticky messages stay until
 * dismissed; errors stay longer than info.
 */
public class MessageConfig {

	public enum MessageType {
		Info, Error, Dismiss
	}

	public enum Position {
		TOP, BOTTOM
	}

	public int messageId;
	public MessageType severity;
	public boolean isSticky;
	public Position position = Position.BOTTOM;
}

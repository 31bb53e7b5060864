package com.velrator.plingd.event;

/**
 * Flags the download service posts after a pause/start toggle or when its queue has run empty;
 * the downloads screen sets its pause button from them.
 */
public class DownloadStateEvent {
	public boolean isPaused;
	public boolean isEnabled;
}

package com.velrator.plingd.event;

/**
 * Posted when a download has finished and the next one has started. Carries nothing.
 */
public class DownloadFinishedEvent {
}

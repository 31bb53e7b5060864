package com.velrator.plingd.event;

/**
 * Asks the store tabs to switch to my songs. Carries nothing.
 */
public class ShowMySongsEvent {
}

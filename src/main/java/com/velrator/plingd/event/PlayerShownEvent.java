package com.velrator.plingd.event;

/**
 * Posted when the player screen is shown. Carries nothing.
 */
public class PlayerShownEvent {
}

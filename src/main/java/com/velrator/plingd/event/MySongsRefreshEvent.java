package com.velrator.plingd.event;

/**
 * The downloaded songs changed; the my-songs tab reloads. Carries nothing.
 */
public class MySongsRefreshEvent {
}

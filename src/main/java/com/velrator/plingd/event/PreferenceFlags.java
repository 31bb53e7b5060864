package com.velrator.plingd.event;

/**
 * A changed playback preference; the player service stops a song it cannot play when isEnabled
 * is off.
 */
public class PreferenceFlags {
	public boolean isEnabled;
}

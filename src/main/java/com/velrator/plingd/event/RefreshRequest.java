package com.velrator.plingd.event;

/**
 * Asks song lists to refresh: CURRENTSONG marks the song now playing (songId carries its
 * external id), REINT rebuilds the list.
 */
public class RefreshRequest {

	public enum RefreshType {
		CURRENTSONG, REINT
	}

	public RefreshType type;
	public long songId;
}

package com.velrator.plingd.event;

/**
 * Asks the activity to collapse the toolbar search. Carries nothing.
 */
public class CollapseSearchEvent {
}

package com.velrator.plingd.event;

/**
 * Asks the store home to load again. Carries nothing.
 */
public class StoreReloadEvent {
}

package com.fennolor.logic.sbxapplogic.capability;

/**
 * Implementations answer one integer capability per call; connection and readiness are separate
 * queries.
 */
public interface CapabilityCheck {
    boolean isSupported(int capability);
    boolean matchesValue(String key, String value);
    boolean isConnected();
    boolean isReady();
}

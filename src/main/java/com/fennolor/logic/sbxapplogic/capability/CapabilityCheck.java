package com.fennolor.logic.sbxapplogic.capability;

/**
 * Implementations tell a supported device by its id, or by its name and address; connection and
 * readiness are separate queries.
 */
public interface CapabilityCheck {
    boolean isSupported(int deviceId);
    boolean matchesValue(String name, String address);
    boolean isConnected();
    boolean isReady();
}

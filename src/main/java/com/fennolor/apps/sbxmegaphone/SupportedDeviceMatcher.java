/*
 * Decides whether a device counts as supported, for the CapabilityCheck interface, through one
 * shared instance made in the static initializer. isSupported tests a numeric id against a fixed
 * set of six values. matchesValue tests a name and optional address against prefix and suffix
 * patterns, and it uses a narrower pattern set when LogFlags.useReleaseLogger is true. isConnected
 * and isReady return static flags whose starting values, false and true, come from the static
 * initializer.
 */
package com.fennolor.apps.sbxmegaphone;

import com.fennolor.logging.LogFlags;
import com.fennolor.logic.sbxapplogic.capability.CapabilityCheck;

import java.util.Locale;

public class SupportedDeviceMatcher implements CapabilityCheck {
    private static boolean connected;
    private static boolean debugMode;
    private static boolean autoApply;
    private static boolean legacyMode;
    private static boolean ready;
    private static boolean pendingSwitch;
    private static final SupportedDeviceMatcher INSTANCE;

    /**
     * Private so getInstance is the only way to reach the object.
     */
    private SupportedDeviceMatcher() {
    }

    public static SupportedDeviceMatcher getInstance() {
        return SupportedDeviceMatcher.INSTANCE;
    }

    @Override
    public boolean isSupported(final int deviceId) {
        // Exact matches only; any other id, including 0 or a negative value, gives false.
        return deviceId == 12482 || deviceId == 12485 || deviceId == 12486 || deviceId == 12858 || deviceId == 13056 || deviceId == 24581;
    }

    /**
     * Returns true when name is a recognised device name and, if given, address has the
     * expected prefix. A null name always gives false, and a null address skips the address check.
     */
    @Override
    public boolean matchesValue(final String name, final String address) {
        boolean b = false;
        if (name != null) {
            // A given address must start with the expected vendor prefix
            if (address != null && !address.toUpperCase(Locale.ENGLISH).startsWith("00:02:3C")) {
                return false;
            }
            // With this flag set, only names equal to or ending in IROAR, or starting with SOUND
            // BLASTER X7, match; the other prefixes below are skipped.
            if (LogFlags.useReleaseLogger) {
                if (name.toUpperCase(Locale.ENGLISH).equalsIgnoreCase("IROAR") || name.toUpperCase(Locale.ENGLISH).endsWith("IROAR") || name.toUpperCase(Locale.ENGLISH).startsWith("SOUND BLASTER X7")) {
                    b = true;
                }
                return b;
            }
            // Any matching device name prefix or suffix falls through to a match
            matched: {
                if (!name.toUpperCase(Locale.ENGLISH).startsWith("SOUND BLASTERAXX")) {
                    if (!name.toUpperCase(Locale.ENGLISH).startsWith("SB AXX")) {
                        if (!name.toUpperCase(Locale.ENGLISH).startsWith("SOUND BLASTER X7")) {
                            if (!name.toUpperCase(Locale.ENGLISH).startsWith("SB AXX 800")) {
                                if (!name.toUpperCase(Locale.ENGLISH).startsWith("SBX 800")) {
                                    if (!name.toUpperCase(Locale.ENGLISH).startsWith("SBX ROAR")) {
                                        // This prefix needs the trailing space, so a name such as
                                        // SBX800 with no space does not match here.
                                        if (!name.toUpperCase(Locale.ENGLISH).startsWith("SBX ")) {
                                            if (!name.toUpperCase(Locale.ENGLISH).startsWith("IROAR")) {
                                                if (!name.toUpperCase(Locale.ENGLISH).endsWith("IROAR")) {
                                                    if (name.toUpperCase(Locale.ENGLISH).startsWith("WO 6P")) {
                                                        break matched;
                                                    }
                                                    // The last check needs exactly 12 characters: WO,
                                                    // three word characters, a hyphen and six word
                                                    // characters, for example WOABC-123456. The regex
                                                    // runs on the name as given, so a lower-case wo
                                                    // prefix passes the upper-cased test but fails the
                                                    // pattern.
                                                    if (!name.toUpperCase(Locale.ENGLISH).startsWith("WO") || name.length() != 12 || !name.matches("WO(\\w{3})-(\\w{6})")) {
                                                        return false;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached by any name test that did not return false.
            b = true;
            return b;
        }
        return false;
    }

    @Override
    public boolean isConnected() {
        return SupportedDeviceMatcher.connected;
    }

    @Override
    public boolean isReady() {
        return SupportedDeviceMatcher.ready;
    }

    static {
        // Runs once at class load; INSTANCE is created after the flags are set.
        SupportedDeviceMatcher.debugMode = false;
        SupportedDeviceMatcher.autoApply = true;
        SupportedDeviceMatcher.legacyMode = false;
        SupportedDeviceMatcher.connected = false;
        SupportedDeviceMatcher.pendingSwitch = false;
        SupportedDeviceMatcher.ready = true;
        INSTANCE = new SupportedDeviceMatcher();
    }
}

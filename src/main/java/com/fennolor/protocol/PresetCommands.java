/*
 * Builds request packets for the system command group: two 4-byte queries carrying only a
 * MegaphoneOperation code, and a 6-byte set request that adds a 16-bit preset id.
 */
package com.fennolor.protocol;

import com.fennolor.sdk.protocol.command.MegaphoneOperation;

class PresetCommands {
    // Packet header: sync byte, command group, payload length.
    private static void writeHeader(byte[] packet, int commandGroup, int payloadLength) {
        packet[0] = 90;
        packet[1] = (byte)commandGroup;
        packet[2] = (byte)payloadLength;
    }

    static byte[] getShortcutPreset() {
        byte[] packet = new byte[4];
        writeHeader(packet, DeviceConnection.SYSTEM, 1);
        packet[3] = (byte)MegaphoneOperation.GET_SHORTCUT_PRESET.getCode();
        return packet;
    }

    static byte[] setShortcutPreset(int presetId) {
        byte[] packet = new byte[6];
        // Payload length 3 is the operation code plus the two id bytes; for example, presetId 258
        // is sent as 2, 1, and any bits above the low 16 are dropped.
        writeHeader(packet, DeviceConnection.SYSTEM, 3);
        packet[3] = (byte)MegaphoneOperation.SET_SHORTCUT_PRESET.getCode();
        // preset id, little-endian
        packet[4] = (byte)(presetId & 255);
        packet[5] = (byte)(presetId >> 8 & 255);
        return packet;
    }

    static byte[] getFirmwareVersion() {
        byte[] packet = new byte[4];
        writeHeader(packet, DeviceConnection.SYSTEM, 1);
        packet[3] = (byte)MegaphoneOperation.QUERY_FIRMWARE_VERSION.getCode();
        return packet;
    }
}

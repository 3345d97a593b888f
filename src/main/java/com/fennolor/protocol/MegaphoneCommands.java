package com.fennolor.protocol;

import com.fennolor.sdk.protocol.command.RelayMessageOperation;

class MegaphoneCommands {
    // Packet header: sync byte, command group, payload length.
    private static void writeHeader(byte[] packet, int commandGroup, int payloadLength) {
        packet[0] = 90;
        packet[1] = (byte)commandGroup;
        packet[2] = (byte)payloadLength;
    }

    static byte[] getMegaphoneReverbProfile() {
        byte[] packet = new byte[11];
        // Payload length 8 counts bytes 3 through 10, giving 3 + 8 = 11 bytes in all.
        writeHeader(packet, DeviceConnection.RELAY, 8);
        packet[3] = 82;
        packet[4] = 76;
        packet[5] = 89;
        packet[6] = 48;
        packet[7] = 0;
        packet[8] = 0;
        // Byte 9 equals the number of bytes after it, which here is only the operation code.
        packet[9] = 1;
        packet[10] = (byte)RelayMessageOperation.GET_MEGAPHONE_REVERB_PROFILE.getCode();
        return packet;
    }

    /**
     * Dry, wet and room keep only their low 8 bits and rt60 its low 16. For example, rt60 300 is
     * sent as 44, 1.
     */
    static byte[] setMegaphoneReverbProfile(boolean enabled, int dry, int wet, int room, int rt60) {
        byte[] packet = new byte[17];
        writeHeader(packet, DeviceConnection.RELAY, 14);
        packet[3] = 82;
        packet[4] = 76;
        packet[5] = 89;
        packet[6] = 48;
        packet[7] = 0;
        packet[8] = 0;
        // Here byte 9 is 7: the operation code, the enabled flag, dry, wet, room and the
        // two-byte word.
        packet[9] = 7;
        packet[10] = (byte)RelayMessageOperation.SET_MEGAPHONE_REVERB_PROFILE.getCode();
        packet[11] = (byte)(enabled ? 1 : 0);
        packet[12] = (byte)dry;
        packet[13] = (byte)wet;
        packet[14] = (byte)room;
        // 16-bit value, little-endian
        packet[15] = (byte)(rt60 & 255);
        packet[16] = (byte)(rt60 >> 8 & 255);
        return packet;
    }
}

/*
 * Builds 4-byte request packets for the SD-card playback group, plus one for the SD memory group.
 * Byte 0 is the sync value 90, byte 1 the group constant from DeviceConnection, byte 2 the payload
 * length (1 in every method here), and byte 3 the operation code from the enum's getCode(). Each
 * method allocates a new array, takes no arguments and keeps no state.
 */
package com.fennolor.protocol;

import com.fennolor.sdk.protocol.command.SdCardMemoryOperation;
import com.fennolor.sdk.protocol.command.SdCardPlaybackOperation;

class PlaybackCommands {
    // Packet header: sync byte, command group, payload length.
    private static void writeHeader(byte[] packet, int commandGroup, int payloadLength) {
        packet[0] = 90;
        packet[1] = (byte)commandGroup;
        // The payload length counts the bytes after the header: a 4-byte packet minus 3 header
        // bytes gives 1.
        packet[2] = (byte)payloadLength;
    }

    static byte[] getPlaybackFolderName() {
        byte[] packet = new byte[4];
        writeHeader(packet, DeviceConnection.SD_PLAYBACK, 1);
        // Only the low 8 bits of getCode() survive the byte cast; the same holds in every method
        // below.
        packet[3] = (byte)SdCardPlaybackOperation.GET_PLAYBACK_FOLDER_NAME.getCode();
        return packet;
    }

    static byte[] getPlaybackFileInfo() {
        byte[] packet = new byte[4];
        writeHeader(packet, DeviceConnection.SD_PLAYBACK, 1);
        packet[3] = (byte)SdCardPlaybackOperation.GET_PLAYBACK_FILE_INFO.getCode();
        return packet;
    }

    static byte[] getRecordPlaybackFolderName() {
        byte[] packet = new byte[4];
        writeHeader(packet, DeviceConnection.SD_PLAYBACK, 1);
        packet[3] = (byte)SdCardPlaybackOperation.GET_RECORD_PLAYBACK_FOLDER_NAME.getCode();
        return packet;
    }

    static byte[] getRecordPlaybackFileInfo() {
        byte[] packet = new byte[4];
        writeHeader(packet, DeviceConnection.SD_PLAYBACK, 1);
        packet[3] = (byte)SdCardPlaybackOperation.GET_RECORD_PLAYBACK_FILE_INFO.getCode();
        return packet;
    }

    static byte[] getPlaybackElapseTime() {
        byte[] packet = new byte[4];
        writeHeader(packet, DeviceConnection.SD_PLAYBACK, 1);
        packet[3] = (byte)SdCardPlaybackOperation.GET_PLAYBACK_ELAPSE_TIME.getCode();
        return packet;
    }

    static byte[] getRecordElapseTime() {
        byte[] packet = new byte[4];
        writeHeader(packet, DeviceConnection.SD_PLAYBACK, 1);
        packet[3] = (byte)SdCardPlaybackOperation.GET_RECORD_ELAPSE_TIME.getCode();
        return packet;
    }

    static byte[] getRecordRemainingTime() {
        byte[] packet = new byte[4];
        writeHeader(packet, DeviceConnection.SD_PLAYBACK, 1);
        packet[3] = (byte)SdCardPlaybackOperation.GET_RECORD_REMAINING_TIME.getCode();
        return packet;
    }

    static byte[] getPlaybackMode() {
        byte[] packet = new byte[4];
        writeHeader(packet, DeviceConnection.SD_PLAYBACK, 1);
        packet[3] = (byte)SdCardPlaybackOperation.GET_PLAYBACK_MODE.getCode();
        return packet;
    }

    /**
     * Memory info uses group 158 with a SdCardMemoryOperation code, not group 157 like the playback
     * queries above, though the packet has the same 4-byte shape.
     */
    static byte[] getMemoryInfo() {
        byte[] packet = new byte[4];
        writeHeader(packet, DeviceConnection.SD_MEMORY, 1);
        packet[3] = (byte)SdCardMemoryOperation.GET_MEMORY_INFO.getCode();
        return packet;
    }
}

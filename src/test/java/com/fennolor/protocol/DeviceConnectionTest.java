/*
 * Exercises DeviceConnection without Bluetooth: requests it builds go to SpeakerStandIn.answer,
 * and the reply bytes go back through processPacket. Every event the connection notifies is
 * collected in events. send() walks the reply as a run of frames, each being three header bytes
 * plus the length held in its third byte. A reply may hold several frames, and only the last event
 * is returned. Two tests feed hand-built frames instead, to check parsed values, malformed input
 * and the extend-timeout frame.
 */
package com.fennolor.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fennolor.sdk.protocol.ProtocolEvent;
import com.fennolor.sdk.protocol.ProtocolEventType;
import com.fennolor.sdk.protocol.command.MegaphoneOperation;
import com.fennolor.sdk.protocol.command.Preset;
import com.fennolor.stubs.speaker.SpeakerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
/** Requests built by DeviceConnection, answered by the speaker stand-in, parsed back into events. */
public class DeviceConnectionTest {
    private final DeviceConnection connection = new DeviceConnection();
    private final SpeakerStandIn speaker = new SpeakerStandIn();
    /**
     * Filled in order by the observer. Each test gets a new instance, so it starts empty, and
     * send() returns null until something arrives.
     */
    private final List<ProtocolEvent> events = new ArrayList<ProtocolEvent>();

    @Before
    public void observe() {
        connection.setMaxPayloadSize(16);
        connection.addObserver((o, event) -> events.add((ProtocolEvent) event));
    }

    /** Sends a request to the stand-in and parses every reply frame; returns the last event. */
    private ProtocolEvent send(byte[] request) {
        byte[] reply = speaker.answer(request);
        // Frame length is 3 plus the unsigned third byte, so a third byte of 10 spans 13 bytes and
        // i jumps to the next frame. The & 0xFF keeps lengths of 128 and up positive.
        for (int i = 0; i < reply.length; i += 3 + (reply[i + 2] & 0xFF)) {
            connection.processPacket(Arrays.copyOfRange(reply, i, i + 3 + (reply[i + 2] & 0xFF)),
                    3 + (reply[i + 2] & 0xFF));
        }
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    @Test
    public void systemShortcutAndModuleFirmware() {
        // 258 % 8 is 2, the index the shortcut read must report.
        send(connection.setShortcutPreset(258 % 8));
        ProtocolEvent shortcut = send(connection.getShortcutPreset());
        assertEquals(160, shortcut.getValue(0));
        assertEquals(MegaphoneOperation.GET_SHORTCUT_PRESET, shortcut.getValue(1));
        assertEquals(2, ((Preset) shortcut.getValue(2)).getIndex());

        ProtocolEvent version = send(connection.getMegaphoneFirmwareVersion());
        assertEquals(MegaphoneOperation.QUERY_FIRMWARE_VERSION, version.getValue(1));
        assertEquals(Arrays.asList(1, 21, 1), Arrays.asList(version.getValue(2), version.getValue(3), version.getValue(4)));
    }

    @Test
    public void addonPostReplyFromTheSpeaker() {
        byte[] frame = {0x5A, (byte) 0x9A, 10, 7, 2, 0, 1, 0, 9, 0, 0, 'o', 'k'};
        connection.processPacket(frame, frame.length);
        ProtocolEvent post = events.get(0);
        assertEquals(Arrays.asList(2, 1, 9, 0), Arrays.asList(post.getValue(2), post.getValue(3), post.getValue(4), post.getValue(5)));
        assertArrayEquals("ok".getBytes(), (byte[]) post.getValue(6));
    }

    @Test
    public void shortUnknownAndExtendFrames() {
        byte[] truncated = {0x5A, (byte) 0x9F, 4, 2, 2};
        connection.processPacket(truncated, truncated.length);
        byte[] unknownOp = {0x5A, (byte) 0xA0, 1, 0x7F};
        connection.processPacket(unknownOp, unknownOp.length);
        byte[] missingData = {0x5A, (byte) 0x9F, 1, 2};
        connection.processPacket(missingData, missingData.length);
        // None of the three malformed frames may notify an event, and none may throw.
        assertTrue(events.isEmpty());

        byte[] extend = {0x5A, 0x03, 0};
        connection.processPacket(extend, extend.length);
        // A frame whose length byte is 0 still yields an event, typed EXTEND_TIMEOUT.
        assertEquals(ProtocolEventType.EXTEND_TIMEOUT, events.get(0).getType());
    }
}

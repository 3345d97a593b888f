/*
 * Stand-in for the megaphone speaker (a device, not rebuilt here). It keeps the speaker's state
 * and answers each request frame 0x5A | group | length | payload that the app sends over the
 * RFCOMM streams with its reply frame: the general commands of the native codec
 * (src/main/c) and the command groups 0x9A to 0xA1.
 */
package com.fennolor.stubs.speaker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpeakerStandIn {
    static final int ACK = 0x02, ADDONS = 0x9A, DEVICE_MODE = 0x9C, SD_PLAYBACK = 0x9D, SD_MEMORY = 0x9E,
            PRESET = 0x9F, SYSTEM = 0xA0, RELAY = 0xA1;
    /** A device takes a moment to answer. */
    static final int REPLY_LATENCY_MILLIS = 10;
    /** Install status codes: accepted, and refused for want of memory. */
    public static final int INSTALL_OK = 154, INSTALL_NO_MEMORY = 155;

    /** An installed add-on: id, version, manifest and packed file. */
    public static class Addon {
        public final int id, version;
        public byte[] manifest = new byte[0], packed = new byte[0];

        public Addon(int id, int version) {
            this.id = id;
            this.version = version;
        }
    }

    public final Map<Integer, Addon> addons = new LinkedHashMap<Integer, Addon>();
    public int addonMemoryPages = 64, activeAddon;
    /** Data posted to each add-on, by add-on id. */
    public final Map<Integer, ByteArrayOutputStream> posted = new HashMap<Integer, ByteArrayOutputStream>();
    public int deviceMode = 1, deviceModeList = 1 | 2 | 4;
    /** The SD card: its sub-folders are the playback and recording folders. */
    public File sdCard;
    public long sdCapacity = 1L << 30, playbackElapsed, recordElapsed, recordRemaining;
    public int playMode;
    /** Index 1 voice-FX, index 2 megaphone-FX (the app's effect types run to 18). */
    public final int[] presetCount = {0, 8, 19}, activePreset = new int[3], previewPreset = new int[3],
            previewState = new int[3];
    public int shortcutPreset, fwMajor = 1, fwMinor = 21, fwPhase = 1;
    public int reverbEnabled = 1, reverbDry = 4, reverbWet = 30, reverbRoom = 25, reverbRt60 = 4382;
    // general commands
    public int deviceId = 12858, batteryLevel = 80, btAutoConnect = 1, voicePrompt = 1, maxPayload = 128;
    public boolean charging, lowBattery, controlGranted;
    /** Firmware entries: major, minor, build and MCU type of each. */
    public int[][] firmware = {{1, 21, 1, 0}};
    public String firmwareString = "1.21.01";
    /** Button masks, one bit per button id n at 1 << (n - 1); the megaphone (18) starts on. */
    public int buttonState = 1 << 17, buttonEnabled = 0x7FFFF, buttonSupport = 0x7FFFF, buttonStatusSupport = 0x7FFFF;
    public int levelIndex, levelMax = 30, level = 15, clockSeconds, commits;
    /** Whether the speaker reports its level in dB rather than in steps. */
    public boolean levelInDb;
    /** A file sent to the speaker (firmware), as received so far, and the size announced for it. */
    public final ByteArrayOutputStream file = new ByteArrayOutputStream();
    public int fileSize = -1;
    /** Set to refuse every set request with a failed acknowledgement. */
    public boolean refuseSets;
    private ByteArrayOutputStream installing;
    private int installId, installVersion;
    private OutputStream toApp;

    /** Reads request frames from the app and writes each answer back, on a thread of its own. */
    public Thread attach(final InputStream fromApp, final OutputStream toApp) {
        this.toApp = toApp;
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    int sync = fromApp.read();
                    if (sync < 0) {
                        return;
                    }
                    if (sync != 0x5A) {
                        continue;
                    }
                    int group = fromApp.read(), length = fromApp.read();
                    byte[] frame = new byte[3 + length];
                    frame[0] = 0x5A;
                    frame[1] = (byte) group;
                    frame[2] = (byte) length;
                    for (int i = 3; i < frame.length; ) {
                        int n = fromApp.read(frame, i, frame.length - i);
                        if (n < 0) {
                            return;
                        }
                        i += n;
                    }
                    byte[] reply = answer(frame);
                    Thread.sleep(REPLY_LATENCY_MILLIS);
                    send(toApp, reply);
                }
            } catch (IOException | InterruptedException e) {
                // the link closed
            }
        }, "SpeakerStandIn");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void send(OutputStream toApp, byte[] frames) throws IOException {
        synchronized (toApp) {
            if (frames.length > 0) {
                toApp.write(frames);
                toApp.flush();
            }
        }
    }

    /** A press on the speaker's button id: the button toggles, and tells the app if it reports its status. */
    public void press(int button) throws IOException {
        byte[] report;
        synchronized (this) {
            int before = buttonState;
            buttonState ^= 1 << (button - 1);
            report = buttonReport(before);
        }
        if (toApp != null) {
            send(toApp, report);
        }
    }

    /** The speaker closes its side of the link: the app reads the end of the stream. */
    public void hangUp() throws IOException {
        toApp.close();
    }

    /** The button state frame, when a button with status support changed since before; else nothing. */
    private byte[] buttonReport(int before) {
        return ((before ^ buttonState) & buttonStatusSupport) == 0 ? new byte[0]
                : frame(0x18, concat(new int[] {1}, le(buttonState, 4)));
    }

    /** @return the reply frames to one request frame; none for a block that expects the next */
    public synchronized byte[] answer(byte[] frame) {
        int group = frame[1] & 0xFF;
        int[] p = new int[frame.length - 3];
        for (int i = 0; i < p.length; i++) {
            p[i] = frame[3 + i] & 0xFF;
        }
        byte[] data = Arrays.copyOfRange(frame, 3, frame.length);
        int op = p.length > 0 ? p[0] : 0;
        switch (group) {
        case 0x10:
            controlGranted = op == 1;
            return frame(group, op, 1);
        case 0x11:
            return frame(group, deviceId, deviceId >> 8, firmware.length);
        case 0x12:
            return frame(group, concat(new int[] {p[0]}, firmware[p[0]]));
        case 0x13:
            return frame(group, unsigned(firmwareString.getBytes(StandardCharsets.UTF_8)));
        case 0x14:
            return frame(group, maxPayload, maxPayload >> 8);
        case 0x15:
            return set(group, 0, true, () -> commits++);
        case 0x16:
            return set(group, 0, true, () -> clockSeconds = p[0] | p[1] << 8 | p[2] << 16 | p[3] << 24);
        case 0x1B:
            return set(group, 0, true, this::factoryReset);
        case 0x17:
            switch (op) {
            case 1:
                return frame(group, op, 100, 0, 1);
            case 2:
                return frame(group, op, batteryLevel);
            default:
                return frame(group, op, op == 3 ? 1 : lowBattery ? 1 : 0, op == 3 ? 1 : charging ? 1 : 0);
            }
        case 0x18: {
            if (op == 5) {
                int bit = 1 << (p[1] - 1), before = buttonState;
                return concat(set(group, op, (buttonSupport & bit) != 0,
                        () -> buttonState = p[2] != 0 ? buttonState | bit : buttonState & ~bit), buttonReport(before));
            }
            int mask = op == 1 ? buttonState : op == 2 ? buttonEnabled : op == 3 ? buttonSupport : buttonStatusSupport;
            return frame(group, concat(new int[] {op}, le(mask, 4)));
        }
        case 0x19:
            return op == 1 ? frame(group, op, btAutoConnect) : set(group, op, p[1] <= 1, () -> btAutoConnect = p[1]);
        case 0x1A:
            return op == 1 ? frame(group, op, voicePrompt) : set(group, op, p[1] <= 1, () -> voicePrompt = p[1]);
        case 0x1C:
            // the voice profiles of older speakers: the same presets as group 0x9F
            switch (op) {
            case 1: case 2:
                return frame(group, op, activePreset[op], 0);
            case 3: case 4:
                return set(group, op, p[1] < presetCount[op - 2], () -> activePreset[op - 2] = p[1]);
            case 5: case 6:
                return set(group, op, p[1] < presetCount[op - 4], () -> previewPreset[op - 4] = p[1]);
            default:
                return frame(group, op, presetCount[1], 0);
            }
        case 0x1D:
            switch (op) {
            case 1:
                return frame(group, op, levelIndex, levelInDb ? 1 : 0);
            case 2:
                return frame(group, op, p[1], 0, 0, -600, -600 >> 8, 10, 0, levelMax, 0, 1);
            case 3:
                return frame(group, concat(new int[] {op, p[1]}, le((level - levelMax) * 20, 2), new int[] {level}));
            default:
                return set(group, op, p[1] == levelIndex && (p[2] | p[3] << 8) <= levelMax, () -> level = p[2] | p[3] << 8);
            }
        case 0x98:
            return transfer(op, p, data);
        case ADDONS:
            return addons(op, p, data);
        case DEVICE_MODE:
            if (op == 1) {
                return frame(group, op, deviceMode, deviceModeList);
            }
            return set(group, op, (deviceModeList & p[1]) != 0, () -> deviceMode = p[1]);
        case SD_PLAYBACK:
            return sdPlayback(op);
        case SD_MEMORY: {
            long used = used(sdCard);
            return frame(group, concat(new int[] {op}, le(used, 4), le(sdCapacity - used, 4)));
        }
        case PRESET: {
            int mode = p[1];
            switch (op) {
            case 1:
                return frame(group, op, mode, presetCount[mode]);
            case 2:
                return frame(group, op, mode, activePreset[mode], activePreset[mode] >> 8);
            case 3:
                return set(group, op, p[2] < presetCount[mode], () -> activePreset[mode] = p[2] | p[3] << 8);
            case 4:
                return set(group, op, p[2] < presetCount[mode], () -> previewPreset[mode] = p[2] | p[3] << 8);
            case 5:
                return frame(group, op, mode, previewState[mode]);
            default:
                return set(group, op, p[2] <= 1, () -> previewState[mode] = p[2]);
            }
        }
        case SYSTEM:
            if (op == 1) {
                return frame(group, op, fwMajor, fwMinor, fwPhase);
            }
            if (op == 2) {
                return frame(group, op, shortcutPreset, shortcutPreset >> 8);
            }
            return set(group, op, (p[1] | p[2] << 8) < presetCount[2], () -> shortcutPreset = p[1] | p[2] << 8);
        case RELAY:
            if (p[7] == 1) {
                return relay(1, reverbEnabled, reverbDry, reverbWet, reverbRoom, reverbRt60, reverbRt60 >> 8);
            }
            if (!refuseSets) {
                reverbEnabled = p[8];
                reverbDry = p[9];
                reverbWet = p[10];
                reverbRoom = p[11];
                reverbRt60 = p[12] | p[13] << 8;
            }
            return relay(3);
        default:
            return ack(group, op, 1);
        }
    }

    private byte[] addons(int op, int[] p, byte[] data) {
        switch (op) {
        case 1: {
            List<Integer> list = new ArrayList<Integer>(Arrays.asList(op, addons.size()));
            for (Addon a : addons.values()) {
                list.addAll(Arrays.asList(a.id, a.id >> 8, a.version, a.version >> 8));
            }
            return frame(ADDONS, list.stream().mapToInt(Integer::intValue).toArray());
        }
        case 2: {
            Addon a = addons.get(p[2] | p[3] << 8);
            byte[] part = a == null ? new byte[0] : p[1] == 1 ? a.manifest
                    : concat(concat(new byte[] {(byte) a.manifest.length}, a.manifest), a.packed);
            // in blocks that fit the max payload: [op, sequence, part, id, version, data]
            byte[] reply = new byte[0];
            int size = maxPayload - 7;
            for (int at = 0; at == 0 || at < part.length; at += size) {
                boolean last = at + size >= part.length;
                int sequence = at == 0 ? (last ? 2 : 1) : (last ? 4 : 3);
                reply = concat(reply, frame(ADDONS, concat(new int[] {op, sequence}, Arrays.copyOfRange(p, 1, 6),
                        unsigned(Arrays.copyOfRange(part, at, Math.min(part.length, at + size))))));
            }
            return reply;
        }
        case 3:
            return install(p, data);
        case 4:
            return set(ADDONS, op, addons.containsKey(p[1] | p[2] << 8), () -> addons.remove(p[1] | p[2] << 8));
        case 5: {
            Map<Integer, Addon> reordered = new LinkedHashMap<Integer, Addon>();
            for (int i = 1; i + 1 < p.length; i += 2) {
                Addon a = addons.get(p[i] | p[i + 1] << 8);
                if (a != null) {
                    reordered.put(a.id, a);
                }
            }
            return set(ADDONS, op, reordered.size() == addons.size(), () -> {
                addons.clear();
                addons.putAll(reordered);
            });
        }
        case 6: {
            int pages = usedPages();
            return frame(ADDONS, op, pages, pages >> 8, addons.size(), addons.size() >> 8);
        }
        case 7: {
            int id = p[5] | p[6] << 8;
            if (!posted.containsKey(id)) {
                posted.put(id, new ByteArrayOutputStream());
            }
            posted.get(id).write(data, 7, data.length - 7);
            return p[1] == 2 ? ack(ADDONS, op, addons.containsKey(id) ? 0 : 1) : new byte[0];
        }
        case 8:
            return frame(ADDONS, op, activeAddon, activeAddon >> 8);
        case 9:
            return set(ADDONS, op, addons.containsKey(p[1] | p[2] << 8), () -> activeAddon = p[1] | p[2] << 8);
        case 10:
            return frame(ADDONS, op, (installing != null ? 1 : 0) | (addons.containsKey(activeAddon) ? 2 : 0));
        default:
            return ack(ADDONS, op, 0);
        }
    }

    /**
     * 1 announces a file's size, 2 carries a block of it (the last one flagged), 3 cancels it.
     * Each is acknowledged; the last block's acknowledgement is followed by the file's (4).
     */
    private byte[] transfer(int op, int[] p, byte[] data) {
        if (op == 1) {
            file.reset();
            fileSize = p[1] | p[2] << 8 | p[3] << 16 | p[4] << 24;
        } else if (op == 2 && fileSize >= 0) {
            file.write(data, 2, data.length - 2);
        } else if (op == 3) {
            fileSize = -1;
        }
        byte[] ack = ack(0x98, op, op == 2 && fileSize < 0 ? 1 : 0);
        if (op == 2 && p[1] == 1 && fileSize >= 0) {
            // after the last block, the speaker reports the whole file: 4, received in full or not
            return concat(ack, ack(0x98, 4, file.size() == fileSize ? 0 : 1));
        }
        return ack;
    }

    private void factoryReset() {
        activePreset[1] = activePreset[2] = shortcutPreset = buttonState = 0;
        btAutoConnect = voicePrompt = 1;
        level = 15;
    }

    /**
     * Block 1 or 2 opens an install (id, version, size), 3 and 4 carry data, 0 cancels it. Each
     * is acknowledged but a block that expects the next.
     */
    private byte[] install(int[] p, byte[] data) {
        int seq = p[1];
        if (seq == 1 || seq == 2) {
            installing = new ByteArrayOutputStream();
            installId = p[2] | p[3] << 8;
            installVersion = p[4] | p[5] << 8;
        } else if (installing != null && seq != 0) {
            installing.write(data, 2, data.length - 2);
        }
        if (seq == 0) {
            installing = null;
        }
        if (seq == 3) {
            return new byte[0];
        }
        if (seq != 2 && seq != 4) {
            return ack(ADDONS, 3, 0);
        }
        // The last block is acknowledged, then the install's result follows.
        boolean fits = usedPages() + (installing.size() + 255) / 256 <= addonMemoryPages;
        if (fits) {
            Addon a = new Addon(installId, installVersion);
            a.packed = installing.toByteArray();
            addons.put(a.id, a);
        }
        installing = null;
        return concat(ack(ADDONS, 3, 0), frame(ADDONS, 3, fits ? INSTALL_OK : INSTALL_NO_MEMORY));
    }

    /** Memory pages of 256 bytes that the installed add-ons take. */
    private int usedPages() {
        int pages = 0;
        for (Addon a : addons.values()) {
            pages += (a.manifest.length + a.packed.length + 255) / 256;
        }
        return pages;
    }

    private byte[] sdPlayback(int op) {
        File[] folders = sdCard == null ? null : sdCard.listFiles(File::isDirectory);
        if (folders != null) {
            Arrays.sort(folders);
        }
        switch (op) {
        case 1: case 2: case 3: case 4: {
            // The first folder plays, the second holds the recordings. File info: the playing track
            // after its five-character number; in the recordings, the first (playing) and the last
            // (recorded) file, separated by a space.
            File folder = folders == null || folders.length <= (op - 1) / 2 ? null : folders[(op - 1) / 2];
            String[] files = folder == null ? null : folder.list();
            String text = folder == null ? "" : op % 2 == 1 ? folder.getName()
                    : files == null || files.length == 0 ? ""
                    : op == 2 ? String.format("%04d ", 1) + sorted(files)[0]
                    : sorted(files)[0] + " " + files[files.length - 1];
            return frame(SD_PLAYBACK, concat(new int[] {op}, unsigned(text.getBytes(StandardCharsets.UTF_8))));
        }
        case 5:
            return frame(SD_PLAYBACK, concat(new int[] {op}, le(playbackElapsed, 4)));
        case 6:
            return frame(SD_PLAYBACK, concat(new int[] {op}, le(recordElapsed, 4)));
        case 7:
            return frame(SD_PLAYBACK, concat(new int[] {op}, le(recordRemaining, 4)));
        default:
            return frame(SD_PLAYBACK, op, playMode);
        }
    }

    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    private static long used(File file) {
        if (file == null) {
            return 0;
        }
        long total = file.isFile() ? file.length() : 0;
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            total += used(children[i]);
        }
        return total;
    }

    /** Applies a set request unless it is invalid or sets are refused, and acknowledges it. */
    private byte[] set(int group, int op, boolean valid, Runnable apply) {
        boolean ok = valid && !refuseSets;
        if (ok) {
            apply.run();
        }
        return ack(group, op, ok ? 0 : 1);
    }

    private static byte[] ack(int group, int op, int status) {
        return frame(ACK, group, op, status);
    }

    private static byte[] relay(int... opAndData) {
        return frame(RELAY, concat(new int[] {'R', 'L', 'Y', '0', 0, 0, opAndData.length}, opAndData));
    }

    static byte[] frame(int group, int... payload) {
        byte[] packet = new byte[3 + payload.length];
        packet[0] = 0x5A;
        packet[1] = (byte) group;
        packet[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            packet[3 + i] = (byte) payload[i];
        }
        return packet;
    }

    private static int[] le(long value, int n) {
        int[] bytes = new int[n];
        for (int i = 0; i < n; i++) {
            bytes[i] = (int) (value >> (8 * i));
        }
        return bytes;
    }

    private static int[] unsigned(byte[] bytes) {
        int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            values[i] = bytes[i] & 0xFF;
        }
        return values;
    }

    private static int[] concat(int[] a, int[]... more) {
        int[] all = a;
        for (int[] b : more) {
            int[] joined = Arrays.copyOf(all, all.length + b.length);
            System.arraycopy(b, 0, joined, all.length, b.length);
            all = joined;
        }
        return all;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }
}

/*
 * Covers firmware checks and firmware uploads. setUp connects a SpeakerRig, starts a
 * FirmwareServer rooted at a temporary folder and stores its fwupdate XML URL in the SbxConsole
 * preferences. offer rewrites that XML with one product entry, and check runs
 * FirmwareUpgradeManager.startFirmwareCheck and blocks until its listener answers. The upload
 * tests post message 36 with a file path to SbxBluetoothManager's handler, then inspect what the
 * rig's speaker received.
 */
package com.fennolor.logic.sbxapplogic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.fennolor.stubs.firmware.FirmwareServer;
import com.fennolor.testing.SpeakerRig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/** The online firmware check against the firmware server stand-in, and the upload to the speaker. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = SpeakerRig.SpeakerDevice.class)
public class FirmwareTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SpeakerRig rig;
    private FirmwareServer server;
    private File xml;

    @Before
    public void setUp() throws Exception {
        rig = new SpeakerRig("iRoar");
        rig.connect();
        File updates = folder.newFolder("fwupdate");
        xml = new File(updates, "SBAxx_FirmwareInfo.xml");
        server = new FirmwareServer(folder.getRoot());
        // The check reads its URL from this preference, so it must be written before any check
        // runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("SbxConsole", Context.MODE_PRIVATE).edit()
                .putString("firmware_server_url", server.url("/fwupdate/SBAxx_FirmwareInfo.xml")).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Overwrites the whole file each time, so the server offers exactly one entry: family as
     * ProductName, version as Version and fw/<version>.bin as Path.
     */
    private void offer(String family, String version) throws Exception {
        Files.write(xml.toPath(), ("<FirmwareInfo><ProductInfo ProductName=\"" + family + "\" Version=\"" + version
                + "\" Severity=\"1\" Language=\"en\" Path=\"fw/" + version + ".bin\" FileSize=\"4096\""
                + " DescriptionURL=\"http://127.0.0.1/notes\"/></FirmwareInfo>").getBytes());
    }

    /** Runs a check and returns whether it reported success. */
    private boolean check() throws Exception {
        // Stays null until onResult runs. await polls for a non-null value with a limit of 20000.
        AtomicReference<Boolean> result = new AtomicReference<Boolean>();
        FirmwareUpgradeManager.startFirmwareCheck(RuntimeEnvironment.getApplication(), true, new FirmwareListener() {
            @Override
            public void onResult(FirmwareThread thread, boolean firmwareOk, boolean cancelled) {
                // Success means the check reported the firmware as ok and was not cancelled.
                result.set(firmwareOk && !cancelled);
            }

            @Override
            public void onProgress(FirmwareThread thread, int progress, long defTimeStamp, int fileType) {
            }
        });
        SpeakerRig.await(() -> result.get() != null, 20000);
        return result.get();
    }

    @Test
    public void aNewerVersionForTheSpeakersFamilyIsAnUpdate() throws Exception {
        // The test expects this family to match the rig's speaker. Version 1.22.01 must then be
        // reported as an update, with its path stored in FirmwareInfo.
        offer("Wolf", "1.22.01");
        assertTrue(check());
        assertEquals(1, SbxDeviceManager.deviceState.updateAvailable);
        assertEquals("1.22.01", FirmwareInfo.version);
        assertEquals("fw/1.22.01.bin", FirmwareInfo.path);
    }

    @Test
    public void aSecondCheckWithinThreeDaysUsesTheCache() throws Exception {
        offer("Wolf", "1.22.01");
        assertTrue(check());
        // A lower version is offered for the second check. A single server request and the first
        // version remaining in FirmwareInfo show the cached result was used.
        offer("Wolf", "1.20.01");
        assertTrue(check());
        assertEquals(1, server.requests.get());
        assertEquals("1.22.01", FirmwareInfo.version);
    }

    @Test
    public void noEntryForTheFamilyIsNoUpdate() throws Exception {
        offer("Zebra", "9.99.99");
        assertTrue(check());
        assertEquals(0, SbxDeviceManager.deviceState.updateAvailable);
        assertEquals("", FirmwareInfo.productName);
    }

    @Test
    public void uploadSendsTheWholeFile() throws Exception {
        byte[] firmware = new byte[3000];
        // The seeded Random gives the same bytes on every run, and the byte-for-byte comparison
        // below checks both order and completeness.
        new Random(1).nextBytes(firmware);
        File file = folder.newFile("fw.bin");
        Files.write(file.toPath(), firmware);
        // Drives the handler directly with message 36, arguments 0 and 0, and the file path as
        // obj. settle is called before the speaker's copy is inspected.
        SbxBluetoothManager.handler.sendMessage(SbxBluetoothManager.handler.obtainMessage(36, 0, 0, file.getPath()));
        SpeakerRig.settle();

        assertEquals(3000, rig.speaker.fileSize);
        assertArrayEquals(firmware, rig.speaker.file.toByteArray());
        // lastStatus at 100 with firmwareUpdating false marks a finished upload.
        assertEquals(100, SbxBluetoothManager.lastStatus);
        assertFalse(SbxBluetoothManager.firmwareUpdating);
    }

    @Test
    public void cancelledUploadStops() throws Exception {
        File file = folder.newFile("fw.bin");
        Files.write(file.toPath(), new byte[40000]);
        SbxBluetoothManager.handler.sendMessage(SbxBluetoothManager.handler.obtainMessage(36, 0, 0, file.getPath()));
        // The file is large enough that the upload is still running when lastStatus first passes
        // 10, which is when the cancel is sent.
        SpeakerRig.await(() -> SbxBluetoothManager.lastStatus > 10, 10000);
        SbxBluetoothManager.cancelFirmwareUpdate();
        SpeakerRig.settle();

        // After the cancel, the speaker reports fileSize -1 and holds fewer than all 40000 bytes.
        assertEquals(-1, rig.speaker.fileSize);
        assertTrue(rig.speaker.file.size() < 40000);
        assertFalse(SbxBluetoothManager.firmwareUpdating);
    }
}

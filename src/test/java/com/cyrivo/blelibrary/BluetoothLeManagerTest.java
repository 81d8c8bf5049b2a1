/*
 * Tests BluetoothLeManager's public calls against a StubToothbrush through Robolectric's shadow
 * Bluetooth. Each reply callback appends a short string to got, and tests compare that list, or
 * the brush's fields, after the reply. on() builds a fresh manager with a three-second scan period
 * and connects, waiting for both a connected state and a protocol type before any command is sent.
 * await moves the main looper forward in 50 ms steps until its condition holds, and tearDown
 * disconnects, runs the queued work, then destroys the manager.
 */
package com.cyrivo.blelibrary;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.cyrivo.blelibrary.callback.BleConnectCallback;
import com.cyrivo.blelibrary.callback.BleScanCallback;
import com.cyrivo.blelibrary.callback.command.CalibrationTimeCallback;
import com.cyrivo.blelibrary.callback.command.ChildMusicCallback;
import com.cyrivo.blelibrary.callback.command.ClearDataCallback;
import com.cyrivo.blelibrary.callback.command.DeviceInfoCallback;
import com.cyrivo.blelibrary.callback.command.OtaUpgradeCallback;
import com.cyrivo.blelibrary.callback.command.OverPressureCallback;
import com.cyrivo.blelibrary.callback.command.ReadBatteryCallback;
import com.cyrivo.blelibrary.callback.command.ReadBrushDataCallback;
import com.cyrivo.blelibrary.callback.command.ReadDeviceInfoCallback;
import com.cyrivo.blelibrary.callback.command.SendLedAnimationCallback;
import com.cyrivo.blelibrary.callback.command.SendProjectCallback;
import com.cyrivo.blelibrary.callback.command.TestCallback;
import com.cyrivo.blelibrary.callback.command.WeatherCallback;
import com.cyrivo.blelibrary.entity.BrushSchemeStep;
import com.cyrivo.blelibrary.entity.DeviceInfoEntity;
import com.cyrivo.blelibrary.entity.WeatherEntity;
import com.cyrivo.blelibrary.exception.BleException;
import com.cyrivo.blelibrary.exception.BleResponseException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubbrush.StubToothbrush;
import unnamed.NotifyCallback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * BluetoothLeManager's public calls against the stand-in toothbrush.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replies in arrival order; awaitReplies counts them and assertions compare the list.
     */
    private final List<String> got = new ArrayList<>();
    /**
     * Created by on() or by the scan test; stays null if a test fails before that, which tearDown
     * checks.
     */
    private BluetoothLeManager<BluetoothLeDevice> manager;
    private StubToothbrush brush;

    /**
     * Polls up to 600 times, each step running 50 ms of main-looper time and pausing 2 ms, so a
     * condition gets at most 30 seconds of looper time before "timed out".
     */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupt during the pause fails the test instead of being ignored.
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * At least count replies, so an extra later reply is caught only by tests that compare the
     * whole list.
     */
    private void awaitReplies(int count) {
        await(() -> got.size() >= count);
    }

    private void on(String model, String software) {
        // Every brush here uses the same address; the model and last argument pick the device and
        // firmware.
        brush = new StubToothbrush("Stand-in " + model, "C0:11:22:33:44:55", model, "2.1.0", software).switchOn(app);
        // Drops the singleton left by an earlier test before create.
        BluetoothLeManager.instance = null;
        manager = BluetoothLeManager.options().setScanPeriod(3000).create(app);
        await(() -> manager.getBleService() != null);
        final List<BluetoothLeDevice> connected = new ArrayList<>();
        manager.connect(brush.address, new BleConnectCallback<BluetoothLeDevice>() {
            @Override
            public void onConnectionChanged(BluetoothLeDevice device) {
                // Only devices reporting state 2505 are collected; the wait below needs one.
                if (device.getConnectionState() == 2505) connected.add(device);
            }

            @Override
            public void onConnectException(BluetoothLeDevice device, int error) {
                // Connection errors go into got, so a test can assert on the error code.
                got.add("exception " + error);
            }
        });
        // Also waits for a nonzero protocol type, which tests compare, such as 5 for a Y3 and 2
        // for a Y2.
        await(() -> !connected.isEmpty() && manager.getBleDevice().getProtocolType() != 0);
    }

    @After
    public void tearDown() {
        if (manager != null) {
            // Disconnects and runs the queued work before destroy, so the disconnect is handled
            // while the manager still exists.
            manager.disConnect();
            shadowOf(Looper.getMainLooper()).idle();
            manager.destory(app);
        }
    }

    /**
     * One clear callback for the tests that clear records and for the timeout test.
     */
    private final ClearDataCallback<BluetoothLeDevice> clear = new ClearDataCallback<BluetoothLeDevice>() {
        @Override
        public void onResponse(BluetoothLeDevice device, boolean success, BleException exception) {
            got.add("clear " + success);
        }
    };

    /**
     * Shared records callback: success and the JSON string, or "null" when there is none.
     */
    private final ReadBrushDataCallback<BluetoothLeDevice> records = new ReadBrushDataCallback<BluetoothLeDevice>() {
        @Override
        public void onResponse(BluetoothLeDevice device, boolean success, String result) {
            got.add(success + " " + result);
        }
    };

    @Test
    public void scanFindsTheBrushAndConnectReadsItsDeviceInformation() {
        brush = new StubToothbrush("Stand-in Y3", "C0:11:22:33:44:55", "OCLEAN Y3", "2.1.0", "1.4.2").switchOn(app);
        BluetoothLeManager.instance = null;
        manager = BluetoothLeManager.options().setScanPeriod(3000).create(app);
        // No device information exists before a connection.
        assertNull(manager.getDeviceInfoBase());
        await(() -> manager.getBleService() != null);
        assertTrue(manager.isSupportBle(app));
        manager.startScan(new BleScanCallback<BluetoothLeDevice>() {
            @Override
            public void onLeScan(BluetoothLeDevice device, int rssi, byte[] scanRecord) {
                got.add(device.getBleName() + " " + device.getBleAddress());
            }

            @Override
            public void onStop() {
                got.add("stop");
            }
        });
        // The scan ends by itself after the three-second period and reports onStop.
        await(() -> got.contains("stop"));
        assertEquals("Stand-in Y3 C0:11:22:33:44:55", got.get(0));
        assertEquals("stop", got.get(got.size() - 1));
        // Clears got so that indexes start again for the replies after on().
        got.clear();

        on("OCLEAN Y3", "1.4.2");
        assertTrue(manager.isBleConnect());
        assertEquals(5, manager.getBleDevice().getProtocolType());
        assertEquals(4, manager.getBleDevice().getBleDeviceType());
        assertTrue(manager.getDeviceInfoBase(), manager.getDeviceInfoBase().contains("OCLEAN Y3"));
        manager.readDeviceFirmwareRevision(new ReadDeviceInfoCallback<BluetoothLeDevice>() {
            @Override
            public void onResponse(BluetoothLeDevice device, boolean ok, String value, BleException exception) {
                got.add(value);
            }
        });
        awaitReplies(1);
        // Returns the brush's fourth constructor argument, 2.1.0.
        assertEquals("2.1.0", got.get(0));
    }

    @Test
    public void aLinkThatFailsWhileConnectedIsReportedAsAConnectedDevicesException() {
        on("OCLEAN Y3", "1.4.2");
        // A GATT change to disconnected with status 133 while linked.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(brush.address)).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        awaitReplies(1);
        // Exactly one entry: the error 2523 reached onConnectException and nothing else was
        // reported.
        assertEquals("[exception 2523]", got.toString());
        assertFalse(manager.isBleConnect());
    }

    @Test
    public void batteryChangesAreNotifiedBatteryAndDeviceInfoComeFromTheBrushAndCalibrationSetsItsClock() {
        on("OCLEAN Y3", "1.4.2");
        // Notifications are started before the battery changes, so the change arrives as the first
        // reply.
        manager.startNotify(manager.getBleDevice(), new NotifyCallback<BluetoothLeDevice>() {
            @Override
            public void onChanged(BluetoothLeDevice device, byte[] value) {
                got.add("notified " + value[0]);
            }
        });
        brush.setBattery(42);
        // Each command waits for its reply before the next one, so got keeps this order.
        awaitReplies(1);
        manager.readBatteryLevel(new ReadBatteryCallback<BluetoothLeDevice>() {
            @Override
            public void onResponse(BluetoothLeDevice device, boolean ok, String level) {
                got.add("battery " + ok + " " + level);
            }
        });
        awaitReplies(2);
        manager.calibrationTime(new CalibrationTimeCallback<BluetoothLeDevice>() {
            @Override
            public void onResponse(BluetoothLeDevice device, boolean success, BleException exception) {
                got.add("calibrate " + success);
            }
        });
        awaitReplies(3);
        // Calibration set the brush's clock to the phone's year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), brush.clock.get(Calendar.YEAR));
        final List<DeviceInfoEntity> info = new ArrayList<>();
        manager.readDeviceInfo(new DeviceInfoCallback<BluetoothLeDevice>() {
            @Override
            public void onResponse(BluetoothLeDevice device, boolean success, DeviceInfoEntity entity) {
                got.add("info " + success);
                info.add(entity);
            }
        });
        awaitReplies(4);
        assertEquals("[notified 42, battery true 42, calibrate true, info true]", got.toString());
        assertTrue(info.get(0).dateTime.startsWith(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        // The information read back matches the brush's own scheme number and head minutes.
        assertEquals(brush.schemeNumber, info.get(0).projectPnum);
        assertEquals(brush.headMinutes, info.get(0).headUsageTime);
    }

    @Test
    public void brushRecordsAreReadAsJsonAcrossPacketsAndClearRemovesThem() {
        on("OCLEAN Y3", "1.4.2");
        // Two records, so the JSON must hold both durations.
        brush.brush(125);
        brush.brush(61);
        manager.readBrushDate(records);
        awaitReplies(1);
        // The records are read as one protocol-5 JSON string, whatever packets they came in.
        assertTrue(got.get(0), got.get(0).startsWith("true {\"protocol\":5, \"data\":[{\"date\":\"2020-01-01\""));
        assertTrue(got.get(0), got.get(0).contains("\"duration\":125") && got.get(0).contains("\"duration\":61"));
        manager.clearBurshDate(clear);
        awaitReplies(2);
        assertEquals("clear true", got.get(1));
        // The clear reply came and the brush holds no records.
        assertTrue(brush.records.isEmpty());
        manager.readBrushDate(records);
        awaitReplies(3);
        // Reading with no records left succeeds with a null result, so got shows "true null".
        assertEquals("true null", got.get(2));
    }

    @Test
    public void recordsOfTheFortyByteProtocolCarryTheirEpochTime() {
        // A Y2 on firmware 1.0.0 gets protocol 2, the other record layout.
        on("OCLEAN Y2", "1.0.0");
        assertEquals(2, manager.getBleDevice().getProtocolType());
        brush.brush(90);
        manager.readBrushDate(records);
        awaitReplies(1);
        assertTrue(got.get(0), got.get(0).startsWith("true {\"protocol\":2"));
        assertTrue(got.get(0), got.get(0).contains("\"duration\":90"));
    }

    /** A scheme of four 30-second steps at gears 1 to 4. */
    private static List<BrushSchemeStep> fourSteps(int pnum) {
        List<BrushSchemeStep> steps = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            BrushSchemeStep step = new BrushSchemeStep();
            step.setPnum(pnum);
            step.setGears(i + 1);
            step.setTime(30);
            steps.add(step);
        }
        return steps;
    }

    @Test
    public void schemeSyncSendsEveryPacketAndWaitsForEachAcknowledgement() {
        on("OCLEAN Y3", "1.4.2");
        // Scheme number 7 must end up as the brush's scheme number.
        manager.synchroBrushScheme(fourSteps(7), new SendProjectCallback() {
            @Override
            public void onError() {
                got.add("error");
            }

            @Override
            public void onComplete() {
                got.add("complete");
            }
        });
        awaitReplies(1);
        assertEquals("[complete]", got.toString());
        // Four steps leave two entries in brush.scheme, and onComplete comes once.
        assertEquals(2, brush.scheme.size());
        assertEquals(7, brush.schemeNumber);
    }

    @Test
    public void aCommandsCallbackGetsItsOwnReplyOnceThoughAnotherCommandsRepliesComeAroundIt() {
        on("OCLEAN Y3", "1.4.2");
        // The scheme sync and the battery read are started together, so the battery reply comes in
        // the middle of the sync's replies.
        manager.synchroBrushScheme(fourSteps(3), new SendProjectCallback() {
            @Override
            public void onError() {
                got.add("scheme error");
            }

            @Override
            public void onComplete() {
                got.add("scheme complete");
            }
        });
        manager.readBatteryLevel(new ReadBatteryCallback<BluetoothLeDevice>() {
            @Override
            public void onResponse(BluetoothLeDevice device, boolean ok, String level) {
                got.add("battery " + ok + " " + level);
            }
        });
        await(() -> got.contains("scheme complete"));
        // Five more seconds of looper time would show a late or repeated callback before the exact
        // comparison.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        // The battery reply comes first, and each callback fires once.
        assertEquals("[battery true 85, scheme complete]", got.toString());
    }

    @Test
    public void settingsWeatherAndPingAreAnsweredAndKeptByTheBrush() {
        on("OCLEAN Y3", "1.4.2");
        manager.setOverPressure(true, new OverPressureCallback<BluetoothLeDevice>() {
            @Override
            public void onResponse(BluetoothLeDevice device, boolean success, BleException exception) {
                got.add("pressure " + success);
            }
        });
        awaitReplies(1);
        WeatherEntity day = new WeatherEntity();
        day.setDay(1);
        day.setTemperatureDaytime(20);
        // One day of weather, with only the day and the daytime temperature set.
        manager.putWeatherInfo(Collections.singletonList(day), new WeatherCallback<BluetoothLeDevice>() {
            @Override
            public void onResponse(BluetoothLeDevice device, boolean ok, BleException exception) {
                got.add("weather " + ok);
            }
        });
        awaitReplies(2);
        manager.sendTextDate(new TestCallback<BluetoothLeDevice>() {
            @Override
            public void onResponse(BluetoothLeDevice device, boolean ok, BleException exception) {
                got.add("ping " + ok);
            }
        });
        awaitReplies(3);
        assertEquals("[pressure true, weather true, ping true]", got.toString());
        // brush.settings is keyed by command byte: the over-pressure entry holds {1}, and index 2
        // of the 0x14 entry holds 60.
        assertArrayEquals(new byte[]{1}, brush.settings.get(0x12));
        assertEquals(60, brush.settings.get(0x14)[2]);
    }

    @Test
    public void commandsTheDeviceTypeLacksAreRefusedByTheLibrary() {
        on("OCLEAN Y3", "1.4.2");
        // Child music on a Y3 fails in the library and is never sent.
        manager.setChildMusic(2, new ChildMusicCallback<BluetoothLeDevice>() {
            @Override
            public void onResponse(BluetoothLeDevice device, boolean success, BleException exception) {
                got.add(success + " " + exception.getMessage());
            }
        });
        awaitReplies(1);
        assertEquals("false The current device does not support this feature.", got.get(0));
        // Nothing was written to the brush.
        assertTrue(brush.settings.isEmpty());
    }

    @Test
    public void ledAnimationPacketsReachAK1() {
        on("OCLEAN K1", "2.0.1");
        // A K1 is device type 5, unlike the Y3's type 4.
        assertEquals(5, manager.getBleDevice().getBleDeviceType());
        manager.setChildLed(1, "00112233445566778899aabbccddeeff0011", new SendLedAnimationCallback() {
            @Override
            public void onUpgrading(int percent) {
            }

            @Override
            public void onError(BleResponseException e) {
                got.add("error");
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete() {
                got.add("complete");
            }
        });
        awaitReplies(1);
        assertEquals("[complete]", got.toString());
        // The animation reached the K1 as two packets before onComplete.
        assertEquals(2, brush.ledPackets);
    }

    @Test
    public void aBrushThatNeverAnswersTimesTheCommandOut() {
        on("OCLEAN Y3", "1.4.2");
        // The brush stays silent, so the clear can only end by timing out.
        brush.answering = false;
        manager.clearBurshDate(clear);
        awaitReplies(1);
        // The timeout is reported as a failed clear within await's 30 seconds.
        assertEquals("clear false", got.get(0));
    }

    @Test
    public void otaSendsTheWholeImageThroughTheSpotaStepsThenResets() throws IOException {
        on("OCLEAN Y3", "1.4.2");
        byte[] image = new byte[600];
        // 600 bytes of i cast to byte, so values wrap after 255 and every byte position can be
        // checked.
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        File file = new File(app.getCacheDir(), "firmware.img");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
        manager.otaUpgrade(file.getPath(), new OtaUpgradeCallback<BluetoothLeDevice>() {
            @Override
            public void onStart() {
                got.add("start");
            }

            @Override
            public void onUpgrading(int progress) {
                got.add(String.valueOf(progress));
            }

            @Override
            public void onError() {
                got.add("error");
            }

            @Override
            public void onComplete() {
                got.add("complete");
            }
        });
        await(() -> got.contains("complete") || got.contains("error"));
        // Start, three progress reports ending at 100, then complete, with no error.
        assertEquals("[start, 40, 80, 100, complete]", got.toString());
        // The brush received the whole image, byte for byte.
        assertTrue(Arrays.equals(image, brush.firmwareImage.toByteArray()));
    }
}

/*
 * Robolectric tests that run the app's MainActivity, its fragment pages and OCleanManager against
 * a StubToothbrush and TestServer, then check the brush's own fields, the server's call counts,
 * toasts and on-screen text. phoneWithBrush is the base of nearly every test: it logs in, switches
 * the brush on, grants location permissions, rebuilds the Bluetooth manager and waits for its
 * service before MainActivity is built. connected and brushOnce add a scan and a pick in the
 * dialog on top of it. Server checks take a count before acting and compare after, so they test
 * the change and not the total. tearDown dismisses the scan dialog and releases OCleanManager and
 * its Bluetooth manager, so the next test's phoneWithBrush starts again.
 */
package cn.fenvatec.yixuan.oclean;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import org.robolectric.shadows.ShadowActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.dalritec.core.base.BaseActivity;
import com.dalritec.core.base.dialog.SimpleConfirmDialog;
import org.robolectric.shadows.ShadowToast;
import cn.fenvatec.yixuan.base.YXFragmentContainer;
import cn.fenvatec.yixuan.main.MainHomeBrushHeadFragment;
import cn.fenvatec.yixuan.main.MainSchemeDescFragment;
import cn.fenvatec.yixuan.main.MainSchemeFragment;
import cn.fenvatec.yixuan.main.MainUserDeviceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.BluetoothLeManager;
import com.cyrivo.blelibrary.request.Rproxy;
import com.cyrivo.blelibrary.request.ScanRequest;
import com.dalritec.core.base.BaseApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;

import cn.fenvatec.yixuan.EventChannelTest;
import cn.fenvatec.yixuan.R;
import cn.fenvatec.yixuan.TestServer;
import cn.fenvatec.yixuan.base.SP;
import cn.fenvatec.yixuan.main.MainActivity;
import stubbrush.StubToothbrush;
import unnamed.OCleanManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J8, J9: the app finds the stand-in brush, binds it on the server, connects, reads it, corrects
 * its clock and uploads its records.
 */
@RunWith(RobolectricTestRunner.class)
public class BrushInAppTest {
    /**
     * Application used to switch the brush on, to grant permissions through its shadow, and to
     * read system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by phoneWithBrush, or directly by aBrushOnTheLatestFirmwareIsNotUpgraded; tests read its
     * state and change its range, answering and battery through it.
     */
    private StubToothbrush brush;

    /** A phone with Bluetooth LE on and the brush in range, before the app's manager starts. */
    private MainActivity phoneWithBrush(String mobile, String address) {
        // Each test logs in with its own mobile number and uses its own brush address.
        TestServer.logIn(mobile);
        // The last argument is the firmware that getFirmwareRevision later reports, as
        // theBoundBrushConnectsByItself asserts with 1.4.2.
        brush = new StubToothbrush("Stand-in Y3", address, "OCLEAN Y3", "2.1.0", "1.4.2").switchOn(app);
        // Both location permissions are granted before the manager starts;
        // aBrushOnTheLatestFirmwareIsNotUpgraded grants only the fine one.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The manager and its requests outlive Robolectric's per-test phone, whose looper drops
        // their pending stops; a fresh process starts without them.
        ((ScanRequest) Rproxy.s_instance.getRequest(ScanRequest.class)).stopScan();
        // Drops the BluetoothLeManager singleton left by an earlier test before init runs.
        BluetoothLeManager.instance = null;
        OCleanManager.getInstance().init((BaseApplication) app);
        // MainActivity is built only after the BLE service is bound, so the activity starts with a
        // usable manager.
        TestServer.await(() -> OCleanManager.getInstance().getBluetoothManager().getBleService() != null);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Picks the brush and waits until the app reports it connected, after the bind's scheme sync. */
    private MainActivity connected(String mobile, String address) {
        // Records events from here on, so the wait below sees the connection that this pick makes.
        MainActivity main = phoneWithBrush(mobile, address);
        EventChannelTest.Recording events = Robolectric.buildActivity(EventChannelTest.Recording.class).setup().get();
        // true shows the pick dialog; with false, as theBoundBrushConnectsByItself shows, the
        // bound brush is reconnected without a pick.
        OCleanManager.getInstance().startScanAndShowDialog(main, true);
        pickInDialog(main);
        // Waits for the event and not for isConnected, because the event comes after the bind's
        // scheme sync.
        TestServer.await(() -> events.events.stream().anyMatch(e -> e.startsWith("BluetoothLeDeviceConnected:")));
        return main;
    }

    /**
     * Opens one fragment inside a YXFragmentContainer, named by its class in EXTRA_FRAGMENT; args
     * may be null, and when given, such as PID for the scheme detail, they are copied into the
     * intent's extras.
     */
    private static YXFragmentContainer page(Class<? extends Fragment> fragment, Bundle args) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YXFragmentContainer.class)
                .putExtra(BaseActivity.EXTRA_FRAGMENT, fragment.getName());
        if (args != null) intent.putExtras(args);
        return Robolectric.buildActivity(YXFragmentContainer.class, intent).setup().get();
    }

    /**
     * Clicks OK on the SimpleConfirmDialog that the activity is showing; the idle lets a dialog
     * just shown be committed first, and with no such dialog the lookup returns null and the call
     * throws.
     */
    private static void confirm(BaseActivity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((SimpleConfirmDialog) activity.getSupportFragmentManager().findFragmentByTag("SimpleConfirmDialog"))
                .getView().findViewById(R.id.ok).performClick();
    }

    /**
     * Number of requests TestServer has received for the path; callers take it before acting and
     * compare after.
     */
    private static int calls(String path) {
        return TestServer.get().calls(path);
    }

    @After
    public void tearDown() {
        // Dismisses any open scan dialog before release, then destroys the Bluetooth manager, the
        // reverse of phoneWithBrush's setup.
        OCleanManager.getInstance().dismissScanDialog();
        OCleanManager.getInstance().release();
        OCleanManager.getInstance().getBluetoothManager().destory(app);
    }

    private void pickInDialog(MainActivity main) {
        // Runs pending main-thread work so the dialog that startScanAndShowDialog showed is added
        // and has a view.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        OCleanScanItemsDialog dialog = (OCleanScanItemsDialog) main.getSupportFragmentManager().findFragmentByTag("OCleanScanItemsDialog");
        RecyclerView list = dialog.getView().findViewById(R.id.list);
        // Waits until the scan has listed exactly one device, the brush.
        TestServer.await(() -> list.getAdapter().getItemCount() == 1);
        View root = dialog.getView(), ok = root.findViewById(R.id.ok), cancel = root.findViewById(R.id.cancel);
        // Lays the dialog out 600 px wide with at most 1000 px of height; the assertion then fails
        // if OK or Cancel ends with no size, that is, pushed off the dialog.
        root.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 600, root.getMeasuredHeight());
        assertTrue(ok.getWidth() > 0 && ok.getHeight() > 0 && cancel.getWidth() > 0 && cancel.getHeight() > 0);
        // Picks the first row's action, then confirms with OK; OK with no pick leaves the dialog
        // open with a tip, as the Bluetooth-off test shows.
        list.getChildAt(0).findViewById(R.id.action).performClick();
        ok.performClick();
    }

    @Test
    public void scanListsTheBrushPickingItBindsItOnTheServerConnectsOnceAndReadsItOnce() {
        // Only phoneWithBrush runs first, so the scan, pick and bind below all happen in this
        // test.
        MainActivity main = phoneWithBrush("13500135000", "C0:11:22:33:44:66");
        // One record waits on the brush, so connecting must lead to exactly one upload.
        brush.brush(125);
        EventChannelTest.Recording events = Robolectric.buildActivity(EventChannelTest.Recording.class).setup().get();
        // Baselines for the bind and upload counts checked after the pick.
        int binds = calls("/api/device/bind"), uploads = calls("/api/device/upload");
        // Returns true because Bluetooth is on; the Bluetooth-off test gets false.
        assertTrue(OCleanManager.getInstance().startScanAndShowDialog(main, true));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Scan pressed again while the dialog is open: the new dialog gets the scan's finds.
        assertTrue(OCleanManager.getInstance().startScanAndShowDialog(main, true));
        pickInDialog(main);
        // The bound address is saved locally once the pick succeeds.
        TestServer.await(() -> brush.address.equals(SP.getInstance().getBindDeviceAddress()));
        TestServer.await(() -> OCleanManager.getInstance().isConnected());
        // The pick binds once on the server, not once per scan call.
        assertEquals(binds + 1, calls("/api/device/bind"));
        TestServer.await(() -> calls("/api/device/upload") > uploads);
        TextView battery = main.findViewById(R.id.battery_label);
        // 85% is the brush's battery unless a test sets it.
        TestServer.await(() -> "85%".equals(battery.getText().toString()));
        // Time for a second connection notice and read chain, were there one.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(10, java.util.concurrent.TimeUnit.SECONDS);
        // Each prefix must appear once, so a second connection or a second read of the software
        // revision fails the test.
        assertEquals(1, events.events.stream().filter(e -> e.startsWith("BluetoothLeDeviceConnected:")).count());
        assertEquals(1, events.events.stream().filter(e -> e.startsWith("BluetoothLeDeviceSoftwareRevision:")).count());
        assertEquals("85%", ((TextView) main.findViewById(R.id.battery_label)).getText().toString());
        // Exactly one upload: the single record sent once.
        assertEquals(uploads + 1, calls("/api/device/upload"));
    }

    @Test
    public void aBindWhileAnotherSchemeSyncRunsStillEndsConnected() throws ReflectiveOperationException {
        // Tests with the manager field syncing forced true, as if a scheme sync were already
        // running when the bind starts.
        MainActivity main = phoneWithBrush("12000120000", "C0:11:22:33:44:00");
        EventChannelTest.Recording events = Robolectric.buildActivity(EventChannelTest.Recording.class).setup().get();
        // syncing is private, so it is set by reflection on the OCleanManager singleton.
        Field syncing = OCleanManager.class.getDeclaredField("syncing");
        syncing.setAccessible(true);
        syncing.set(OCleanManager.getInstance(), true);
        // try and finally reset syncing, so later tests using the same singleton do not start with
        // it set.
        try {
            OCleanManager.getInstance().startScanAndShowDialog(main, true);
            pickInDialog(main);
            // The user's pick is reported as such, not only by a later check of the link.
            TestServer.await(() -> {
                // events and extras share indexes, so the extras at i belong to the event at i; a
                // connected event whose AutoConnect extra is false is the one this waits for.
                for (int i = 0; i < events.events.size(); i++)
                    if (events.events.get(i).startsWith("BluetoothLeDeviceConnected:") && !events.extras.get(i).getBoolean("AutoConnect"))
                        return true;
                return false;
            });
        } finally {
            syncing.set(OCleanManager.getInstance(), false);
        }
    }

    @Test
    public void theBoundBrushConnectsByItselfIsReadCorrectedAndUploaded() {
        // First connect binds the brush; the disconnect after it leaves it bound but unlinked.
        MainActivity main = phoneWithBrush("13400134000", "C0:11:22:33:44:77");
        OCleanManager.getInstance().startScanAndShowDialog(main, true);
        pickInDialog(main);
        TestServer.await(() -> OCleanManager.getInstance().isConnected());
        OCleanManager.getInstance().disconnect();
        TestServer.await(() -> !OCleanManager.getInstance().isConnected());

        // Adds a record while unlinked, so the reconnect below has something new to upload.
        brush.brush(125);
        int uploads = TestServer.get().calls("/api/device/upload");
        // false reconnects to the bound brush with no dialog and no pick.
        OCleanManager.getInstance().startScanAndShowDialog(main, false);
        TestServer.await(() -> OCleanManager.getInstance().isConnected());
        TestServer.await(() -> TestServer.get().calls("/api/device/upload") > uploads);
        TextView score = main.findViewById(R.id.score);
        // The score shown for the uploaded record must reach 100.
        TestServer.await(() -> "100".equals(score.getText().toString()));
        TextView battery = main.findViewById(R.id.battery_label);
        TestServer.await(() -> "85%".equals(battery.getText().toString()));
        // The brush's clock year matching the phone's shows that the app set the brush's time.
        TestServer.await(() -> brush.clock.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR));
        // OCleanManager gives battery level and firmware as strings read from the brush, without a
        // percent sign.
        assertEquals("85", OCleanManager.getInstance().getBatteryLevel());
        assertEquals("1.4.2", OCleanManager.getInstance().getFirmwareRevision());
    }

    @Test
    public void brushHeadPageShowsTheServersFiguresAndResetClearsHeadAndRecords() {
        // brushOnce leaves the brush connected with one record already uploaded.
        brushOnce();
        YXFragmentContainer head = page(MainHomeBrushHeadFragment.class, null);
        TextView days = head.findViewById(R.id.days);
        // Non-empty days means the page has shown the server's figures.
        TestServer.await(() -> days.getText().length() > 0);
        int resets = calls("/api/head/reset");
        head.findViewById(R.id.reset).performClick();
        confirm(head);
        // One reset must reach both the server and the brush: a new server call and the head
        // minutes back at zero, then the brush's records cleared.
        TestServer.await(() -> calls("/api/head/reset") > resets && brush.headMinutes == 0);
        TestServer.await(() -> brush.records.isEmpty());

        OCleanManager.getInstance().disconnect();
        TestServer.await(() -> !OCleanManager.getInstance().isConnected());
        // Reset pressed while unlinked: the page reconnects first and only then shows its confirm
        // dialog.
        head.findViewById(R.id.reset).performClick();
        TestServer.await(() -> OCleanManager.getInstance().isConnected());
        // Checks isAdded as well as the tag, so confirm finds a dialog with a view.
        TestServer.await(() -> head.getSupportFragmentManager().findFragmentByTag("SimpleConfirmDialog") != null
                && head.getSupportFragmentManager().findFragmentByTag("SimpleConfirmDialog").isAdded());
        // Reset confirmed, then the page left before its loading tip changes.
        confirm(head);
        // Passes if no crash follows, while the page's work runs after its fragments are gone.
        leaveAtOnce(head);
    }

    /** The user leaves the page at once, before its loading tip's half second is up. */
    private static void leaveAtOnce(YXFragmentContainer page) {
        // Removes every fragment in one transaction, committed now and not deferred.
        FragmentTransaction leave = page.getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) leave.remove(fragment);
        leave.commitNow();
        // Runs one second of main-thread time, longer than the tip's half second, so the tip's
        // delayed work runs with no fragment left.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void pagesLeftWithinHalfASecondOfTurningBluetoothOnDoNotCrash() {
        // Only a phone with a brush is needed; nothing is scanned or connected.
        phoneWithBrush("11900119000", "C0:11:22:33:44:02");
        // Both the device page and the brush-head page are checked the same way.
        for (Class<? extends Fragment> fragment : Arrays.asList(MainUserDeviceFragment.class, MainHomeBrushHeadFragment.class)) {
            YXFragmentContainer page = page(fragment, null);
            // Delivers 1089 with RESULT_OK, the request code the app uses to ask for Bluetooth
            // (see the Bluetooth-off test), as if the user had just turned it on.
            shadowOf(page).callOnActivityResult(1089, Activity.RESULT_OK, null);
            leaveAtOnce(page);
        }
    }

    /** Connects a brush that holds one record and waits until the app has uploaded it. */
    private MainActivity brushOnce() {
        // Baseline taken before setup, so an upload during connection still counts as new.
        int uploads = calls("/api/device/upload");
        MainActivity main = phoneWithBrush("13300133000", "C0:11:22:33:44:88");
        // The record on the brush gives the connect an upload to wait for.
        brush.brush(90);
        OCleanManager.getInstance().startScanAndShowDialog(main, true);
        pickInDialog(main);
        // Returns only after connect and upload, so callers may change head and records without
        // racing the upload.
        TestServer.await(() -> OCleanManager.getInstance().isConnected() && calls("/api/device/upload") > uploads);
        return main;
    }

    /** The schemes tab once the brush's scheme is known, turned to the given pager page. */
    private static MainSchemeFragment schemeOnPage(MainActivity main, int page) {
        // The schemes tab is opened only after the brush's scheme number is known.
        TestServer.await(() -> !OCleanManager.getInstance().getSchemeNumber().isEmpty());
        main.findViewById(R.id.tab_ic).performClick();
        // Fragment index 1 is taken to be the schemes tab once tab_ic is clicked; the cast fails
        // if not.
        MainSchemeFragment schemes = (MainSchemeFragment) main.getSupportFragmentManager().getFragments().get(1);
        ViewPager pager = schemes.getView().findViewById(R.id.view_pager);
        // Waits for all five scheme pages to be set in the pager.
        TestServer.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 5);
        // Two seconds of main-thread time let the tab's pending work finish before the page is
        // turned.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(2, java.util.concurrent.TimeUnit.SECONDS);
        // false jumps straight to the page with no scroll, and the idle applies it.
        pager.setCurrentItem(page, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return schemes;
    }

    @Test
    public void schemesPageUsesAnotherSchemeOnTheBrushThenOnTheServerAndShowsItsSteps() {
        // connected waits past the bind's scheme sync, so the change below is the only sync
        // running.
        MainActivity main = connected("13200132000", "C0:11:22:33:44:99");
        MainSchemeFragment schemes = schemeOnPage(main, 3);
        int changes = calls("/api/scheme/change");
        schemes.getView().findViewById(R.id.use).performClick();
        confirm(main);
        // The server call comes after the brush has taken the scheme; both are checked.
        TestServer.await(() -> calls("/api/scheme/change") > changes);
        // Pager page 3 becomes scheme 3 on the brush.
        assertEquals(3, brush.schemeNumber);
        assertTrue(brush.scheme.size() > 0);

        Bundle args = new Bundle();
        // The detail page reads the scheme id from the PID extra that page copies into the intent.
        args.putString("PID", "2");
        YXFragmentContainer detail = page(MainSchemeDescFragment.class, args);
        LinearLayout steps = detail.findViewById(R.id.scheme_container);
        // Scheme 2 is shown as three step views.
        TestServer.await(() -> steps.getChildCount() == 3);
    }

    @Test
    public void aSchemeChangeTheServerCannotBeToldOfIsToldToTheUser() {
        MainActivity main = connected("11800118000", "C0:11:22:33:44:01");
        MainSchemeFragment schemes = schemeOnPage(main, 3);
        int changes = calls("/api/scheme/change");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the app sees itself offline when it goes to tell the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Clears earlier toasts so only this test's toast can match.
        ShadowToast.reset();
        schemes.getView().findViewById(R.id.use).performClick();
        confirm(main);
        // The brush still takes scheme 3 while offline.
        TestServer.await(() -> brush.schemeNumber == 3);
        TestServer.await(() -> ShadowToast.showedToast(main.getString(R.string.dialog_text_m2)));
        // No server call was made, and the user was shown dialog_text_m2.
        assertEquals(changes, calls("/api/scheme/change"));
    }

    @Test
    public void myDevicePageUpgradesTheFirmwareOverTheAirThenFindsItLatestThenUnbinds() {
        connected("13100131000", "C0:11:22:33:44:AA");
        YXFragmentContainer device = page(MainUserDeviceFragment.class, null);
        // The page shows the connected brush's name and address.
        assertEquals(brush.name, ((TextView) device.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) device.findViewById(R.id.mac)).getText().toString().contains(brush.address));
        device.findViewById(R.id.check_version).performClick();
        // The upgrade is complete once the brush holds 1024 bytes of firmware.
        TestServer.await(() -> brush.firmwareImage.size() == 1024);
        TestServer.await(() -> ShadowToast.showedToast(device.getString(R.string.tip_text_5)));
        // The brush now runs the server's latest firmware, so a second check finds nothing newer.
        device.findViewById(R.id.check_version).performClick();
        TestServer.await(() -> ShadowToast.showedToast(device.getString(R.string.main_text_36)));

        int unbinds = calls("/api/device/unbind");
        // Unbind comes from the toolbar menu and, like reset, needs confirming.
        device.getToolbar().getMenu().performIdentifierAction(R.id.menu_id_unbind, 0);
        confirm(device);
        // Waits for both the server call and the page closing.
        TestServer.await(() -> calls("/api/device/unbind") > unbinds && device.isFinishing());
        // The stored bound address is cleared to an empty string.
        assertEquals("", SP.getInstance().getBindDeviceAddress());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnThenScansAndNonePickedKeepsTheDialogWithItsTip() {
        MainActivity main = phoneWithBrush("13000130000", "C0:11:22:33:44:BB");
        // Bluetooth off before the scan, so the app asks the user to turn it on instead of
        // scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // false means no scan was started.
        assertFalse(OCleanManager.getInstance().startScanAndShowDialog(main, true));
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // 1089 is the request code the app uses for this request, the same one the page test
        // delivers.
        assertEquals(1089, ask.requestCode);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bluetooth on, then the result delivered to the activity, as if the user had accepted.
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        OCleanScanItemsDialog dialog = (OCleanScanItemsDialog) main.getSupportFragmentManager().findFragmentByTag("OCleanScanItemsDialog");
        RecyclerView list = dialog.getView().findViewById(R.id.list);
        TestServer.await(() -> list.getAdapter().getItemCount() == 1);
        // OK with no row picked shows dlg_text_4 and keeps the dialog open.
        dialog.getView().findViewById(R.id.ok).performClick();
        assertEquals(main.getString(R.string.dlg_text_4), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAdded());
    }

    @Test
    public void aBrushOutOfRangeTipsNoDeviceFoundAndAFailedConnect() {
        MainActivity main = connected("12900129000", "C0:11:22:33:44:CC");
        // Out of range, so the scan finds nothing and a connect cannot complete.
        brush.inRange = false;
        OCleanManager.getInstance().disconnect();
        TestServer.await(() -> !OCleanManager.getInstance().isConnected());
        OCleanManager.getInstance().startScanAndShowDialog(main, false);
        // 13 seconds of looper time let the scan run out before the no-device tip, tip_text_9.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(13, java.util.concurrent.TimeUnit.SECONDS);
        TestServer.await(() -> ShadowToast.showedToast(main.getString(R.string.tip_text_9)));
        // connectDevice returns true because the attempt started; the failure is reported later.
        assertTrue(OCleanManager.getInstance().connectDevice(new BluetoothLeDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(brush.address))));
        // After 11 more seconds the attempt fails and tip_text_10 is shown.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(11, java.util.concurrent.TimeUnit.SECONDS);
        TestServer.await(() -> ShadowToast.showedToast(main.getString(R.string.tip_text_10)));
    }

    @Test
    public void aBrushThatStopsAnsweringFailsTheSchemeSyncAndTheServerIsNotTold() {
        MainActivity main = connected("12800128000", "C0:11:22:33:44:DD");
        // The scheme the server sends at binding has reached the brush before it goes quiet.
        TestServer.await(() -> !brush.scheme.isEmpty());
        MainSchemeFragment schemes = schemeOnPage(main, 2);
        // The brush stops answering, so the sync to page 2's scheme must fail.
        brush.answering = false;
        int changes = calls("/api/scheme/change");
        schemes.getView().findViewById(R.id.use).performClick();
        confirm(main);
        TestServer.await(() -> ShadowToast.showedToast(main.getString(R.string.dlg_text_10)));
        // A failed sync on the brush is not reported to the server.
        assertEquals(changes, calls("/api/scheme/change"));
    }

    @Test
    public void latestFirmwareLowBatteryAndARefusedUnbindEachStopWithTheirMessage() {
        connected("12700127000", "C0:11:22:33:44:EE");
        YXFragmentContainer device = page(MainUserDeviceFragment.class, null);
        // Battery drops to 30; getOCleanData re-reads the brush so the app knows the new level
        // before the check.
        brush.setBattery(30);
        OCleanManager.getInstance().getOCleanData(null);
        TestServer.await(() -> "30".equals(OCleanManager.getInstance().getBatteryLevel()));
        device.findViewById(R.id.check_version).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The low-battery notice is a SimpleConfirmDialog with text dialog_text_14, and no
        // firmware bytes were sent.
        SimpleConfirmDialog low = (SimpleConfirmDialog) device.getSupportFragmentManager().findFragmentByTag("SimpleConfirmDialog");
        assertEquals(device.getString(R.string.dialog_text_14), ((TextView) low.getView().findViewById(R.id.text)).getText().toString());
        assertEquals(0, brush.firmwareImage.size());

        // A mid the server does not match, so the server refuses the unbind.
        SP.getInstance().setBindDeviceMid("not-this-brush");
        device.getToolbar().getMenu().performIdentifierAction(R.id.menu_id_unbind, 0);
        // The battery dialog has the same tag as the unbind dialog, so it is dismissed first for
        // confirm to find the unbind one.
        low.dismiss();
        confirm(device);
        // The server's refusal text is shown as a toast, and the bound address is kept.
        TestServer.await(() -> ShadowToast.showedToast("Missing or wrong mid"));
        assertEquals(brush.address, SP.getInstance().getBindDeviceAddress());
    }

    @Test
    public void aBrushOnTheLatestFirmwareIsNotUpgraded() {
        // phoneWithBrush's setup is done here by hand because this brush's last argument is 2.1.0,
        // not 1.4.2.
        TestServer.logIn("12600126000");
        brush = new StubToothbrush("Stand-in Y3", "C0:11:22:33:44:FF", "OCLEAN Y3", "2.1.0", "2.1.0").switchOn(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothLeManager.instance = null;
        OCleanManager.getInstance().init((BaseApplication) app);
        TestServer.await(() -> OCleanManager.getInstance().getBluetoothManager().getBleService() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        OCleanManager.getInstance().startScanAndShowDialog(main, true);
        pickInDialog(main);
        // Waits for the battery level as well, so the device page has the brush's readings when
        // the check starts.
        TestServer.await(() -> OCleanManager.getInstance().isConnected() && !OCleanManager.getInstance().getBatteryLevel().isEmpty());
        YXFragmentContainer device = page(MainUserDeviceFragment.class, null);
        device.findViewById(R.id.check_version).performClick();
        TestServer.await(() -> ShadowToast.showedToast(device.getString(R.string.main_text_36)));
        // main_text_36 is shown and no firmware byte reaches the brush.
        assertEquals(0, brush.firmwareImage.size());
    }
}

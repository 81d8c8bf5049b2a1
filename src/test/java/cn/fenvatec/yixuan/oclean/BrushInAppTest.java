package cn.fenvatec.yixuan.oclean;

import android.Manifest;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyrivo.blelibrary.BluetoothLeManager;
import com.dalritec.core.base.BaseApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import cn.fenvatec.yixuan.R;
import cn.fenvatec.yixuan.TestServer;
import cn.fenvatec.yixuan.base.SP;
import cn.fenvatec.yixuan.main.MainActivity;
import stubbrush.StubToothbrush;
import unnamed.OCleanManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J8, J9: the app finds the stand-in brush, binds it on the server, connects, reads it, corrects
 * its clock and uploads its records.
 */
@RunWith(RobolectricTestRunner.class)
public class BrushInAppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubToothbrush brush;

    /** A phone with Bluetooth LE on and the brush in range, before the app's manager starts. */
    private MainActivity phoneWithBrush(String mobile, String address) {
        TestServer.logIn(mobile);
        brush = new StubToothbrush("Stand-in Y3", address, "OCLEAN Y3", "2.1.0", "1.4.2").switchOn(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The manager outlives Robolectric's per-test phone; a fresh process starts without it.
        BluetoothLeManager.instance = null;
        OCleanManager.getInstance().init((BaseApplication) app);
        TestServer.await(() -> OCleanManager.getInstance().getBluetoothManager().getBleService() != null);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        OCleanManager.getInstance().release();
        OCleanManager.getInstance().getBluetoothManager().destory(app);
    }

    private void pickInDialog(MainActivity main) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        OCleanScanItemsDialog dialog = (OCleanScanItemsDialog) main.getSupportFragmentManager().findFragmentByTag("OCleanScanItemsDialog");
        RecyclerView list = dialog.getView().findViewById(R.id.list);
        TestServer.await(() -> list.getAdapter().getItemCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 600);
        list.getChildAt(0).findViewById(R.id.action).performClick();
        dialog.getView().findViewById(R.id.ok).performClick();
    }

    @Test
    public void scanListsTheBrushPickingItBindsItOnTheServerAndConnects() {
        MainActivity main = phoneWithBrush("13500135000", "C0:11:22:33:44:66");
        int binds = TestServer.get().calls("/api/device/bind");
        assertTrue(OCleanManager.getInstance().startScanAndShowDialog(main, true));
        pickInDialog(main);
        TestServer.await(() -> brush.address.equals(SP.getInstance2().getBindDeviceAddress()));
        TestServer.await(() -> OCleanManager.getInstance().isConnected());
        assertEquals(binds + 1, TestServer.get().calls("/api/device/bind"));
    }

    @Test
    public void theBoundBrushConnectsByItselfIsReadCorrectedAndUploaded() {
        MainActivity main = phoneWithBrush("13400134000", "C0:11:22:33:44:77");
        OCleanManager.getInstance().startScanAndShowDialog(main, true);
        pickInDialog(main);
        TestServer.await(() -> OCleanManager.getInstance().isConnected());
        OCleanManager.getInstance().disconnect();
        TestServer.await(() -> !OCleanManager.getInstance().isConnected());

        brush.brush(125);
        int uploads = TestServer.get().calls("/api/device/upload");
        OCleanManager.getInstance().startScanAndShowDialog(main, false);
        TestServer.await(() -> OCleanManager.getInstance().isConnected());
        TestServer.await(() -> TestServer.get().calls("/api/device/upload") > uploads);
        TestServer.await(() -> brush.clock.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR));
        assertEquals("85", OCleanManager.getInstance().getBatteryLevel());
        assertEquals("1.4.2", OCleanManager.getInstance().getFirmwareRevision());
    }
}

/*
 * Checks how MainActivity picks a printer driver, either from the Build fields set through
 * FlutterSide.setDevice or from the RskApi and PrintUtil SDK probes. It starts the matching driver
 * activity with a printer_driver extra and finishes itself. An unrecognised device instead gets a
 * dialog whose retry runs detection again and whose close finishes the activity.
 */
package com.example.mistoer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.example.lc_print_sdk.PrintUtil;
import com.rsk.api.RskApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * detectDriver consults RskApi and PrintUtil, which keep static state across tests; resetting
     * them stops one test's setDevice or setSupportPrint from choosing another test's driver.
     */
    @Before
    public void resetDevices() {
        FlutterSide.resetPrinters();
    }

    /**
     * setup() runs the activity to resumed; by then it has started the driver activity and is
     * finishing, and the intent it started is returned.
     */
    private static Intent launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensTheDriverActivityForEachDevice() {
        FlutterSide.setDevice("sunmi");
        Intent sunmi = launch();
        assertEquals(SunmiActivity.class.getName(), sunmi.getComponent().getClassName());
        assertEquals("sunmi", sunmi.getStringExtra("printer_driver"));

        FlutterSide.setDevice("nf5502");
        Intent nf5502 = launch();
        assertEquals(Nf5502Activity.class.getName(), nf5502.getComponent().getClassName());
        assertEquals("nf5502", nf5502.getStringExtra("printer_driver"));

        FlutterSide.setDevice("hipos");
        Intent hipos = launch();
        assertEquals(HiposActivity.class.getName(), hipos.getComponent().getClassName());
        assertEquals("hipos_k60", hipos.getStringExtra("printer_driver"));
    }

    @Test
    public void unknownDeviceShowsDialogWhoseRetryDetectsAgainAndCloseFinishes() {
        // Five Build fields that match no known device. The dialog message includes them joined by
        // |, and no activity is started.
        FlutterSide.setDevice("Acme|Acme|Phone 1|Phone 1|Phone 1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Acme|Acme|Phone 1|Phone 1|Phone 1"));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // The Build fields change before Retry is pressed, so the repeated detection sees the new
        // device and starts SunmiActivity once the main looper runs.
        FlutterSide.setDevice("sunmi");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity recreated = controller.get();
        Intent sunmi = shadowOf(recreated).getNextStartedActivity();
        assertEquals(SunmiActivity.class.getName(), sunmi.getComponent().getClassName());

        // A second unknown launch, whose Close button finishes the activity.
        FlutterSide.setDevice("Acme|Acme|Phone 1|Phone 1|Phone 1");
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
    }

    @Test
    public void vendorSdkProbesSelectADriverOnlyForTheirKnownAnswers() {
        // With unknown Build fields, only the SDK probes decide. RskApi device 9 yields no driver
        // and 7885 yields hipos_k60, while PrintUtil reporting support 1 yields nf5502 even though
        // RskApi still reports 7885.
        FlutterSide.setDevice("Acme|Acme|Phone 1|Phone 1|Phone 1");
        RskApi.setDevice(9);
        assertNull(MainActivity.detectDriver(RuntimeEnvironment.getApplication()));
        RskApi.setDevice(7885);
        assertEquals("hipos_k60", MainActivity.detectDriver(RuntimeEnvironment.getApplication()));
        PrintUtil.setSupportPrint(1);
        assertEquals("nf5502", MainActivity.detectDriver(RuntimeEnvironment.getApplication()));
    }
}

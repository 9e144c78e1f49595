/*
 * Robolectric tests that drive SunmiActivity the way Flutter would, through FlutterSide
 * method-channel calls, and then check three things: what the Sunmi printer service received, what
 * the prints table holds, and what each call answered. Setup resets the printers, opens the
 * database, seeds the prints row with id 1 and opens the activity under the "sunmi" flavour. Tests
 * steer the printer by setting fields such as printerMode and printerPaper on the shared service
 * object, and they read its received list afterwards. Teardown destroys the activity unless the
 * test already did, then closes the database.
 */
package com.example.mistoer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SunmiActivityTest {
    /**
     * InnerPrinterManager is a static singleton that keeps one final service object, so this is
     * the same object the activity gets on bind; its fields and received list outlive each test.
     */
    private final SunmiPrinterService printer = InnerPrinterManager.getInstance().getService();
    private SQLiteDatabase db;
    private ActivityController<SunmiActivity> controller;
    private SunmiActivity activity;

    @Before
    public void openOnSunmi() throws Exception {
        FlutterSide.resetPrinters();
        db = FlutterSide.database();
        // Row 1 is the only row that settings() updates and printMode() reads, and its store name
        // appears in every expected layout below.
        db.execSQL("INSERT INTO prints (id, store_name) VALUES (1, 'Tienda Sol')");
        controller = FlutterSide.open("sunmi");
        activity = controller.get();
    }

    @After
    public void close() {
        // withoutTheServiceNothingPrints destroys the activity itself, so the lifecycle steps are
        // skipped when that has already happened.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        db.close();
    }

    private void settings(String columns) {
        // The caller's text is spliced in as the SET list, so it must be comma-separated
        // assignments such as "small_labe = 2, label_40x30_mode = 0".
        db.execSQL("UPDATE prints SET " + columns + " WHERE id = 1");
    }

    /** What a label printed, as FlutterSide.outline gives it. */
    private String printLabel(int paperMode, String columns) {
        printer.printerMode = paperMode;
        settings(columns);
        // Cleared after the settings change so the outline holds only this label's commands.
        printer.received.clear();
        FlutterSide.Reply reply = FlutterSide.call(activity, "print", "printLabel", HiposActivityTest.label());
        // The whole answer list is compared, so a second answer or an error reply for one label
        // also fails here.
        assertEquals(Arrays.asList("success Label printed successfully."), reply.answers);
        return FlutterSide.outline(printer.received);
    }

    /** Each layout that the paper mode, small_labe and the mode columns choose. */
    @Test
    public void printLabelPrintsTheLayoutTheSettingsChoose() {
        // Each row holds a paper mode, a SET list and the expected outline, with entries split by
        // | and each bitmap shown as image; only the paper-mode 1 rows start with label locate.
        Object[][] cases = {
                // small label
                {1, "small_labe = 1",
                        "label locate|text align=0 size=24.0 font=default \\n|text align=1 size=30.0 font=default bold Tienda Sol\\n|text align=1 size=40.0 font=default 2.50\\n|label output"},
                // 40x30
                {1, "small_labe = 2, label_40x30_mode = 0",
                        "label locate|text align=1 size=26.0 font=default bold Tienda Sol\\n|text align=0 size=20.0 font=default Cafe molido\\n|text align=1 size=80.0 font=default bold 2.50\\n|bitmap align=1|image|barcode align=1 symbology=2 height=30 8412345678905|label output"},
                // 40x30 REF
                {1, "small_labe = 2, label_40x30_mode = 1",
                        "label locate|text align=1 size=60.0 font=default bold REF:A100\\n|text align=1 size=80.0 font=default bold 2.50\\n|label output"},
                // 58x40 standard
                {1, "small_labe = 3, discount_label_mode = 0, label_58x40_mode = 0",
                        "label locate|text align=1 size=30.0 font=default bold Tienda Sol\\n|text align=0 size=24.0 font=default Cafe molido\\n|text align=1 size=100.0 font=default bold 2.50\\n|bitmap align=0|image|label output"},
                // 58x40 discount
                {1, "small_labe = 3, discount_label_mode = 1, label_58x40_mode = 0",
                        "label locate|text align=0 size=20.0 font=default  |text align=1 size=30.0 font=default bold Tienda Sol\\n|text align=0 size=24.0 font=default Cafe molido\\n|bitmap align=0|image|text align=0 size=24.0 font=default \\n|bitmap align=0|image|barcode align=2 symbology=2 height=30 8412345678905|label output"},
                // 58x40 red
                {1, "small_labe = 3, discount_label_mode = 2, label_58x40_mode = 0",
                        "label locate|bitmap align=2|image|text align=1 size=45.0 font=default bold Tienda Sol\\n|text align=0 size=24.0 font=default Cafe molido\\n|text align=1 size=100.0 font=default bold 2.50\\n|bitmap align=0|image|barcode align=2 symbology=2 height=30 8412345678905|label output"},
                // 58x40 shelf reference
                {1, "small_labe = 3, discount_label_mode = 0, label_58x40_mode = 1",
                        "label locate|text align=0 size=20.0 font=default Cafe molido\\n|text align=1 size=50.0 font=default bold A100\\n|text align=1 size=40.0 font=default bold PVP2.50\\n|barcode align=1 symbology=8 height=60 8412345678905|label output"},
                // receipt paper standard
                {0, "small_labe = 3, discount_label_mode = 0, label_58x40_mode = 0",
                        "text align=1 size=30.0 font=default bold Tienda Sol\\n|text align=0 size=24.0 font=default Cafe molido\\n|text align=1 size=100.0 font=default bold 2.50\\n|bitmap align=0|image|text align=0 size=24.0 font=default \\n|feed 2"},
                // receipt paper discount
                {0, "small_labe = 3, discount_label_mode = 1, label_58x40_mode = 0",
                        "text align=1 size=30.0 font=default bold Tienda Sol\\n|text align=0 size=24.0 font=default Cafe molido\\n|bitmap align=0|image|text align=0 size=24.0 font=default \\n|bitmap align=0|image|barcode align=2 symbology=2 height=30 8412345678905|text align=2 size=24.0 font=default \\n|feed 1"},
                // receipt paper red
                {0, "small_labe = 3, discount_label_mode = 2, label_58x40_mode = 0",
                        "text align=1 size=45.0 font=default bold Tienda Sol\\n|text align=0 size=24.0 font=default Cafe molido\\n|text align=1 size=100.0 font=default bold 2.50\\n|bitmap align=0|image|barcode align=2 symbology=2 height=30 8412345678905|text align=2 size=100.0 font=default \\n|feed 1"},
                // receipt paper shelf reference
                {0, "small_labe = 3, discount_label_mode = 0, label_58x40_mode = 1",
                        "text align=0 size=20.0 font=default Cafe molido\\n|text align=1 size=50.0 font=default bold A100\\n|text align=1 size=40.0 font=default bold PVP2.50\\n|barcode align=1 symbology=8 height=60 8412345678905"}
        };
        for (Object[] layout : cases) {
            // The message names the settings and paper mode, because the loop stops at the first
            // row that differs.
            assertEquals(layout[1] + " on paper mode " + layout[0], layout[2],
                    printLabel((Integer) layout[0], (String) layout[1]));
        }
    }

    /** The print_mode follows the printer's own paper mode, and is written back. */
    @Test
    public void printLabelWritesThePrintersModeBack() {
        // The stored print_mode is 2 while the printer reports mode 0, so the test can see the
        // printer's mode win.
        settings("print_mode = 2, small_labe = 3");
        printer.printerMode = 0;
        assertEquals("success Label printed successfully.",
                FlutterSide.call(activity, "print", "printLabel", HiposActivityTest.label()).answers.get(0));
        // With printer mode 0 the label goes out without label locate, even though print_mode was
        // 2 before the call.
        assertFalse(FlutterSide.shape(printer.received).contains("label locate"));
        assertEquals(0, printMode());
        printer.printerMode = 1;
        FlutterSide.call(activity, "print", "printLabel", HiposActivityTest.label());
        // Traced mapping: printer mode 0 is written back as print_mode 0, and printer mode 1 as 2.
        assertEquals(2, printMode());
    }

    private int printMode() {
        // The cursor is closed by try-with-resources, and getInt relies on setup's row 1 being
        // there for moveToFirst to land on.
        try (Cursor cursor = db.rawQuery("SELECT print_mode FROM prints WHERE id = 1", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /** A receipt from the call's own arguments, committed in one buffer. */
    @Test
    public void printReceiptPrintsTheCallsOwnReceipt() {
        HashMap<String, Object> receipt = HiposActivityTest.receipt();
        assertEquals("打印成功", FlutterSide.call(activity, "print", "printReceipt", receipt).value);
        // The store name must come before the item line in the printed entries.
        assertTrue(indexOf("Cafe") > indexOf("Tienda Sol"));

        // Without totalAmount the same receipt fails with PRINT_ERROR instead of printing.
        receipt.remove("totalAmount");
        assertEquals("PRINT_ERROR", FlutterSide.call(activity, "print", "printReceipt", receipt).code);
    }

    /**
     * Returns the index of the first printed entry that contains the text, or -1 when none does.
     */
    private int indexOf(String text) {
        List<String> printed = FlutterSide.shape(printer.received);
        for (int i = 0; i < printed.size(); i++) {
            if (printed.get(i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** A sale's receipt from the database, on POSprint and listprint. */
    @Test
    public void posReceiptPrintsTheSaleInSequenceOrder() {
        HiposActivityTest.insertSale(db);
        Map<String, Object> sale = new HashMap<>();
        sale.put("saleOrderNumber", "S-001");
        assertEquals("Impresión exitosa", FlutterSide.call(activity, "POSprint", "printReceipt", sale).value);
        // The >= 0 check matters because a missing A100 would give -1, which is always less than
        // A200's index.
        assertTrue(indexOf("A100") >= 0 && indexOf("A100") < indexOf("A200"));
        // The sale total has to appear formatted with a trailing dollar sign.
        assertTrue(indexOf("11.25$") >= 0);
        // Cleared so the Tarta check sees only what the listprint channel printed.
        printer.received.clear();
        assertEquals("Impresión exitosa", FlutterSide.call(activity, "listprint", "printReceipt", sale).value);
        assertTrue(indexOf("Tarta") >= 0);

        sale.put("saleOrderNumber", "S-404");
        // An order number with no sale in the database answers NOT_FOUND rather than printing.
        assertEquals("NOT_FOUND", FlutterSide.call(activity, "POSprint", "printReceipt", sale).code);
    }

    /** Status and paper mode from the service. */
    @Test
    public void statusAndModeComeFromThePrinterService() {
        // The default service reports paper 1 and state 1, which reads as ready; setting paper to
        // 2 alone turns the answer false.
        assertEquals(true, FlutterSide.call(activity, "POSprint", "checkPrinterStatus").value);
        printer.printerPaper = 2;
        assertEquals(false, FlutterSide.call(activity, "POSprint", "checkPrinterStatus").value);
        printer.printerMode = 1;
        // getPrinterMode answers a map whose mode comes straight from the service and whose
        // description is text for that mode.
        Map<?, ?> mode = (Map<?, ?>) FlutterSide.call(activity, "POSprint", "getPrinterMode").value;
        assertEquals(1, mode.get("mode"));
        assertEquals("标签模式", mode.get("description"));
    }

    /** The service is bound on create and unbound on destroy; without it nothing prints. */
    @Test
    public void withoutTheServiceNothingPrints() {
        // Destroying the activity unbinds it, and unBindService calls onDisconnected at once, so
        // every call below runs with no service.
        controller.pause().stop().destroy();
        // Each method answers in its own way without the service: false, or an error code that
        // differs per method.
        assertEquals(false, FlutterSide.call(activity, "POSprint", "checkPrinterStatus").value);
        assertEquals("PRINTER_NOT_AVAILABLE", FlutterSide.call(activity, "POSprint", "getPrinterMode").code);
        assertEquals("PRINT_ERROR",
                FlutterSide.call(activity, "print", "printLabel", HiposActivityTest.label()).code);
        assertEquals("PRINTER_NOT_CONNECTED",
                FlutterSide.call(activity, "print", "printReceipt", HiposActivityTest.receipt()).code);
        // Nothing reached the printer, not even a partial receipt.
        assertTrue(printer.received.isEmpty());
    }

    /** ANDROID_ID, or UNAVAILABLE without one. */
    @Test
    public void serialIsAndroidId() {
        assertEquals("5f3a9c0d1e2b4a67", FlutterSide.call(activity, "serial", "getDeviceSerial").value);
        // Clearing ANDROID_ID makes the serial channel answer the UNAVAILABLE error; getSerial is
        // checked here after getDeviceSerial above.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("UNAVAILABLE", FlutterSide.call(activity, "serial", "getSerial").code);
    }

    /** The scanner app's code answers startScan. */
    @Test
    public void startScanAnswersWithTheScannedCode() {
        // The reply stays open until the scan activity's result comes back.
        FlutterSide.Reply reply = FlutterSide.call(activity, "scan", "startScan");
        // startScan has to launch an activity for result whose action is the scanner's.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.summi.scan", scan.getAction());
        // Sending RESULT_OK with a scanned code completes the pending startScan reply with that
        // code.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, HiposActivityTest.scannerResult("8412345678905"));
        assertEquals(Arrays.asList("success 8412345678905"), reply.answers);
        // A second answer to the same scan would fail this shared check.
        HiposActivityTest.assertScanAnsweredOnce(activity);
    }

    /** One multicast lock, held and released. */
    @Test
    public void multicastLockIsHeldOnceAndReleased() {
        // The shared check from HiposActivityTest expects exactly one multicast lock, held while
        // the activity runs and released after.
        HiposActivityTest.assertOneMulticastLock(activity);
    }
}

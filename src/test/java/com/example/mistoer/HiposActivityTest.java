/*
 * Drives HiposActivity through its Flutter method channels as the Dart side would, then checks the
 * replies, what the PrinterManager singleton recorded in its received list, and the Android state
 * that Robolectric shadows expose. Each test starts from reset printers, a wktech.db built from
 * the shipped schema with one prints row (id 1, store Tienda Sol), the all-files permission
 * granted, and the activity opened and resumed through FlutterSide.open. Print layouts are chosen
 * from prints columns at call time, so a test rewrites that row between calls instead of
 * restarting the activity. Several static helpers here are also used by Nf5502ActivityTest.
 */
package com.example.mistoer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.rsk.api.RskApi;
import com.rsk.printerlibrary.PrinterManager;

import io.flutter.embedding.android.FlutterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HiposActivityTest {
    /**
     * Held for the whole test; a check clears received first so that output from set-up or earlier
     * calls does not mix into the call under test.
     */
    private final PrinterManager printer = PrinterManager.getInstance();
    private SQLiteDatabase db;
    /**
     * Set from FlutterSide.open, which returns null when MainActivity opens no activity; on the
     * hipos fingerprint it opens HiposActivity, so get() yields that activity.
     */
    private ActivityController<HiposActivity> controller;
    private HiposActivity activity;

    /**
     * Order matters here. Printers are reset before the activity starts, so its resume works on
     * fresh printer state. The database and its prints row exist before the app can read them.
     * MANAGE_EXTERNAL_STORAGE is granted while prepareDevice leaves the app op at MODE_DEFAULT, so
     * label printing does not stop to ask for all-files access.
     */
    @Before
    public void openOnHipos() throws Exception {
        FlutterSide.resetPrinters();
        db = FlutterSide.database();
        db.execSQL("INSERT INTO prints (id, store_name) VALUES (1, 'Tienda Sol')");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        controller = FlutterSide.open("hipos");
        activity = controller.get();
    }

    @After
    public void close() {
        // printerIsReadyWhileResumedAndNormal destroys the activity itself, so teardown only runs
        // the lifecycle down for an activity that is still alive.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        db.close();
    }

    /**
     * A fresh, mutable map of the arguments print/printLabel takes: caption texts plus one
     * product. Its values surface in the outlines below. For example, articuloID A100 appears as
     * REF:A100 in the 40x30 REF layout, precioDetalle 2.50 appears as €2.50 on the compact label,
     * and codigoBarra is the code128 payload.
     */
    static Map<String, Object> label() {
        Map<String, Object> label = new HashMap<>();
        label.put("productNumberLabel", "Ref: ");
        label.put("productNameLabel", "");
        label.put("retailPriceLabel", "PVP");
        label.put("memberPriceLabel", "Socio");
        label.put("dualRetailPriceLabel", "PVP ");
        label.put("dualMemberPriceLabel", "Socio ");
        label.put("articuloID", "A100");
        label.put("nombreES", "Cafe molido");
        label.put("codigoBarra", "8412345678905");
        label.put("precioDetalle", "2.50");
        label.put("precioMayor", "2.10");
        label.put("precioEspecial", "1.99");
        label.put("unidadNombre", "ud");
        return label;
    }

    /**
     * The clause is pasted into SQL as given, so it must be valid SET syntax; only literal test
     * strings pass through here. The WHERE targets the row that openOnHipos inserts.
     */
    private void settings(String columns) {
        db.execSQL("UPDATE prints SET " + columns + " WHERE id = 1");
    }

    /** What a label printed, as FlutterSide.outline gives it. */
    private String printLabel(String columns) {
        // Clearing first makes the outline cover only this call, and a single success answer shows
        // the reply was sent once.
        settings(columns);
        printer.received.clear();
        FlutterSide.Reply reply = FlutterSide.call(activity, "print", "printLabel", label());
        assertEquals(Arrays.asList("success Label printed successfully."), reply.answers);
        return FlutterSide.outline(printer.received);
    }

    /** Each layout that print_mode, small_labe and the mode columns choose. */
    @Test
    public void printLabelPrintsTheLayoutTheSettingsChoose() {
        // Each pair is a SET clause and its expected outline, with entries joined by |, images
        // shown as image and newlines as \n. print_mode 2 uses black-mark label paper: it starts
        // with black mark search on and ends with go to black mark. print_mode 0 uses receipt
        // paper: it turns the search off, backs 100 dots, and ends with a feed of 90 or 120 dots.
        // With small_labe 3, discount_label_mode picks the 58x40 layout, while label_58x40_mode 1
        // with discount_label_mode 0 prints a single image.
        String[][] cases = {
                // compact label
                {"print_mode = 2, small_labe = 1",
                        "init|black mark search on|black mark search on|text \\n|align CENTER|init|size WIDTH_DOUBLE|bold 1|text Tienda Sol\\n|bold 0|align CENTER|init|size WIDTH_DOUBLE|text €2.50\\n|go to black mark"},
                // 40x30
                {"print_mode = 2, small_labe = 2, label_40x30_mode = 0",
                        "init|black mark search on|black mark search on|align CENTER|init|size NORMAL|bold 1|text Tienda Sol\\n|bold 0|align LEFT|init|size NORMAL|text Cafe molido\\n|align CENTER|color 0|image|text \\n|align CENTER|image|align CENTER|barcode height 30|barcode width 2|code128 8412345678905|go to black mark"},
                // 40x30 REF
                {"print_mode = 2, small_labe = 2, label_40x30_mode = 1",
                        "init|black mark search on|black mark search on|align CENTER|init|size HEIGHT_DOUBLE|bold 1|text REF:A100\\n|bold 0|align CENTER|align CENTER|color 0|image|text \\n|go to black mark"},
                // 58x40 standard
                {"print_mode = 2, small_labe = 3, discount_label_mode = 0, label_58x40_mode = 0",
                        "init|black mark search on|black mark search on|feed dots 12|align LEFT|image|text \\n|align CENTER|color 0|image|text \\n|align LEFT|image|text \\n|align CENTER|color 0|image|text \\n|feed lines 1|feed dots 12|go to black mark"},
                // 58x40 discount
                {"print_mode = 2, small_labe = 3, discount_label_mode = 1, label_58x40_mode = 0",
                        "init|black mark search on|black mark search on|align CENTER|color 0|image|text \\n|align LEFT|align LEFT|image|text \\n|align LEFT|image|text \\n|bold 0|align LEFT|image|text \\n|go to black mark"},
                // 58x40 red
                {"print_mode = 2, small_labe = 3, discount_label_mode = 2, label_58x40_mode = 0",
                        "init|black mark search on|black mark search on|image|align CENTER|color 0|image|text \\n|align LEFT|init|size NORMAL|text Cafe molido\\n|align CENTER|color 0|image|text \\n|align LEFT|image|align RIGHT|barcode height 30|barcode width 2|code128 8412345678905|go to black mark"},
                // 58x40 shelf reference
                {"print_mode = 2, small_labe = 3, discount_label_mode = 0, label_58x40_mode = 1",
                        "init|black mark search on|black mark search on|image|go to black mark"},
                // receipt paper standard
                {"print_mode = 0, small_labe = 3, discount_label_mode = 0, label_58x40_mode = 0",
                        "init|black mark search off|back dots 100|feed lines 1|align CENTER|color 0|image|text \\n|align LEFT|image|text \\n|align CENTER|color 0|image|text \\n|align LEFT|image|text \\n|feed dots 90"},
                // receipt paper discount
                {"print_mode = 0, small_labe = 3, discount_label_mode = 1, label_58x40_mode = 0",
                        "init|black mark search off|back dots 100|align CENTER|color 0|image|text \\n|align LEFT|align LEFT|image|text \\n|align LEFT|image|text \\n|bold 0|align LEFT|image|text \\n|feed dots 120"},
                // receipt paper red
                {"print_mode = 0, small_labe = 3, discount_label_mode = 2, label_58x40_mode = 0",
                        "init|black mark search off|back dots 100|image|align CENTER|color 0|image|text \\n|align LEFT|init|size NORMAL|text Cafe molido\\n|align CENTER|color 0|image|text \\n|align LEFT|image|align RIGHT|barcode height 30|barcode width 2|code128 8412345678905|feed dots 120"},
                // receipt paper shelf reference
                {"print_mode = 0, small_labe = 3, discount_label_mode = 0, label_58x40_mode = 1",
                        "init|black mark search off|back dots 100|image|feed dots 90"}
        };
        for (String[] layout : cases) {
            // The SET clause doubles as the failure message, so a mismatch names its layout. All
            // cases run against one activity, which shows that each call reads prints afresh.
            assertEquals(layout[0], layout[1], printLabel(layout[0]));
        }
    }

    /**
     * Without all-files access the call waits, settings open, and it prints on return;
     * a second call while one waits answers the first.
     */
    @Test
    public void printLabelWaitsForAllFilesAccessAndPrintsWhenTheUserComesBack() {
        // Denying here overrides the grant made in set-up; with the app op at MODE_DEFAULT, the
        // activity now sees no all-files access.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        FlutterSide.Reply first = FlutterSide.call(activity, "print", "printLabel", label());
        assertTrue(first.answers.isEmpty());
        FlutterSide.Reply reply = FlutterSide.call(activity, "print", "printLabel", label());
        // The second call takes the waiting slot: the first call is answered with
        // PERMISSION_DENIED, and the second now waits in its place.
        assertEquals("PERMISSION_DENIED", first.code);
        assertTrue(reply.answers.isEmpty());
        // Waiting comes with the system all-files access settings screen being started.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // Pausing and resuming plays the user leaving for settings and coming back. received is
        // cleared in between, so the check sees only what was printed on return.
        controller.pause();
        printer.received.clear();
        controller.resume();
        assertEquals(Arrays.asList("success Label printed successfully."), reply.answers);
        // The first call keeps its single PERMISSION_DENIED answer; the print on resume answers
        // only the call that was waiting.
        assertEquals(1, first.answers.size());
        // Checks only for the closing black-mark feed, the sign that the label went out on label
        // paper.
        assertTrue(FlutterSide.shape(printer.received).contains("go to black mark"));
    }

    /** A printer that failed to start on resume is started by the label; no paper is an error. */
    @Test
    public void printLabelStartsAStoppedPrinterButFailsWithoutPaper() {
        // portFails makes opening the port fail during this resume only. It is cleared before
        // printing, so the label call itself must start the printer that resume left stopped.
        controller.pause();
        printer.portFails = true;
        controller.resume();
        printer.portFails = false;
        assertEquals("success Label printed successfully.",
                FlutterSide.call(activity, "print", "printLabel", label()).answers.get(0));
        // With no paper the call fails with PRINT_ERROR before any command reaches the printer,
        // since received stays empty.
        printer.lackOfPaper = true;
        printer.received.clear();
        FlutterSide.Reply reply = FlutterSide.call(activity, "print", "printLabel", label());
        assertEquals("PRINT_ERROR", reply.code);
        assertTrue(printer.received.isEmpty());
    }

    /** A receipt from the call's own arguments. */
    @Test
    public void printReceiptPrintsTheCallsOwnReceipt() {
        HashMap<String, Object> receipt = receipt();
        // The receipt comes from the call's arguments, not the database, and success answers with
        // this fixed string.
        assertEquals("打印成功", FlutterSide.call(activity, "print", "printReceipt", receipt).value);
        List<Object> printed = printer.received;
        // Numbers print with two decimals. The item's quantity 2, price 2.5 and amount 5.0 become
        // the row 2, 2.50, 5.00 after the padded name.
        assertTrue(printed.contains("text Cafe       2     2.50     5.00\n"));
        assertTrue(printed.contains("text 找零: 5.00\n"));
        // Receipt mode is set before the header: black-mark search is off before the store name
        // prints.
        assertTrue(printed.indexOf("black mark search off") < printed.indexOf("text Tienda Sol\n"));

        // A receipt without totalAmount is answered with PRINT_ERROR.
        receipt.remove("totalAmount");
        assertEquals("PRINT_ERROR", FlutterSide.call(activity, "print", "printReceipt", receipt).code);
    }

    /** A receipt as the Flutter side sends it to print/printReceipt. */
    static HashMap<String, Object> receipt() {
        // Built fresh on each call from HashMap and ArrayList, so a test can remove keys, as
        // printReceiptPrintsTheCallsOwnReceipt does with totalAmount, without affecting other
        // tests.
        HashMap<String, Object> item = new HashMap<>();
        item.put("name", "Cafe");
        item.put("quantity", 2);
        item.put("price", 2.5);
        item.put("amount", 5.0);
        HashMap<String, Object> receipt = new HashMap<>();
        receipt.put("saleOrderNumber", "S-001");
        receipt.put("storeName", "Tienda Sol");
        receipt.put("dateTime", "2026-12-16 09:30");
        receipt.put("items", new ArrayList<>(Arrays.asList(item)));
        receipt.put("totalAmount", 5.0);
        receipt.put("paidAmount", 10.0);
        receipt.put("changeAmount", 5.0);
        receipt.put("operator", "Ana");
        return receipt;
    }

    /**
     * Inserts sale S-001 with its detail rows out of order: A200, with 2 in the second column,
     * goes in before A100, with 1. A receipt printed in A100, A200 order therefore shows sorting
     * rather than insertion order. The inserts are positional, so they follow the column order of
     * the shipped schema. The currency update needs the prints row from set-up; receipts then show
     * amounts such as 11.25$.
     */
    static void insertSale(SQLiteDatabase db) {
        db.execSQL("INSERT INTO possettings (id, store_name, show_store_name, show_order_number) VALUES (1, 'Tienda Sol', 1, 1)");
        db.execSQL("INSERT INTO sale_summary VALUES ('S-001', 12.5, 11.25, 20.0, 8.75, 'Ana', 10.0, '2026-12-16T09:30:00.000', 3)");
        db.execSQL("INSERT INTO sale_details VALUES ('S-001', 2, 'A200', 'Tarta', 1, 7.5, 10)");
        db.execSQL("INSERT INTO sale_details VALUES ('S-001', 1, 'A100', 'Cafe', 2, 2.5, 0)");
        db.execSQL("UPDATE prints SET currency_symbol = '$' WHERE id = 1");
    }

    /** A sale's receipt from the database, on POSprint and listprint. */
    @Test
    public void posReceiptPrintsTheSaleInSequenceOrder() {
        insertSale(db);
        Map<String, Object> sale = new HashMap<>();
        sale.put("saleOrderNumber", "S-001");
        // POSprint looks the sale up by saleOrderNumber in the database; the 11.25 from
        // sale_summary prints with the currency symbol after it.
        assertEquals("Impresión exitosa", FlutterSide.call(activity, "POSprint", "printReceipt", sale).value);
        List<Object> printed = printer.received;
        assertTrue(printed.indexOf("text A100 Cafe\n") < printed.indexOf("text A200 Tarta\n"));
        assertTrue(printed.contains("text Total final:  11.25$\n"));
        // printed is the same list object as printer.received, so after this clear it holds only
        // the listprint output checked below.
        printer.received.clear();
        assertEquals("Impresión exitosa", FlutterSide.call(activity, "listprint", "printReceipt", sale).value);
        assertTrue(printed.contains("text A200 Tarta\n"));

        // An order number with no sale inserted is answered with NOT_FOUND.
        sale.put("saleOrderNumber", "S-404");
        assertEquals("NOT_FOUND", FlutterSide.call(activity, "POSprint", "printReceipt", sale).code);
    }

    /** The port opens on resume and closes on pause; the status follows the printer. */
    @Test
    public void printerIsReadyWhileResumedAndNormal() {
        // After set-up the port is open on /dev/ttyMSM2, with RskApi's device at 0 as
        // resetPrinters leaves it.
        assertTrue(printer.isPortOpen());
        assertEquals("/dev/ttyMSM2", printer.portPath);
        assertEquals(true, FlutterSide.call(activity, "POSprint", "checkPrinterStatus").value);
        // checkPrinterStatus follows the printer: an open cover makes it false, and so does the
        // port being closed once the activity is paused.
        printer.coverOpen = true;
        assertEquals(false, FlutterSide.call(activity, "POSprint", "checkPrinterStatus").value);
        printer.coverOpen = false;
        controller.pause();
        assertFalse(printer.isPortOpen());
        assertEquals(false, FlutterSide.call(activity, "POSprint", "checkPrinterStatus").value);
        // The port path is chosen again on each resume from RskApi's device value; 12 gives
        // /dev/ttyS0.
        RskApi.setDevice(12);
        controller.resume();
        assertTrue(printer.isPortOpen());
        assertEquals("/dev/ttyS0", printer.portPath);
        // Destroying closes the port. The activity is then destroyed, so teardown skips its
        // lifecycle calls.
        controller.pause().stop().destroy();
        assertFalse(printer.isPortOpen());
    }

    /** The paper mode from prints, and setPaperMode switching black-mark search. */
    @Test
    public void paperModeIsReportedAndSet() {
        settings("print_mode = 2, small_labe = 2");
        // getPrinterMode reads the prints row: mode and small_labe come back as stored, with a
        // description of the 40x30mm label size.
        Map<?, ?> mode = (Map<?, ?>) FlutterSide.call(activity, "POSprint", "getPrinterMode").value;
        assertEquals(2, mode.get("mode"));
        assertEquals(2, mode.get("small_labe"));
        assertEquals("标签模式（40×30mm）", mode.get("description"));

        Map<String, Object> labelMode = new HashMap<>();
        labelMode.put("labelMode", true);
        // With labelMode true, setPaperMode sends exactly two commands: init, then black mark
        // search on.
        printer.received.clear();
        assertEquals(true, FlutterSide.call(activity, "POSprint", "setPaperMode", labelMode).value);
        assertEquals(Arrays.asList("init", "black mark search on"), printer.received);
        labelMode.put("labelMode", false);
        assertEquals(true, FlutterSide.call(activity, "POSprint", "setPaperMode", labelMode).value);
        assertTrue(printer.received.contains("black mark search off"));
        // A call without labelMode is answered with INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT",
                FlutterSide.call(activity, "POSprint", "setPaperMode", new HashMap<>()).code);
    }

    /** An image sent as PNG bytes, printed with its alignment. */
    @Test
    public void printImageBytesPrintsTheDecodedImage() {
        // A blank 40x20 ARGB bitmap compressed to PNG. The printed bitmap is still 40x20, so the
        // decoded image is not rescaled.
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Map<String, Object> args = new HashMap<>();
        args.put("imageBytes", png.toByteArray());
        // Alignment 2 appears as align RIGHT before the image, and the image is followed by back
        // dots 16.
        args.put("alignment", 2);
        printer.received.clear();
        assertEquals("success", FlutterSide.call(activity, "print", "printImageBytes", args).value);
        assertEquals(Arrays.asList("align RIGHT", "image 40x20", "back dots 16"), FlutterSide.shape(printer.received));

        // Empty bytes are refused with INVALID_ARGUMENT, and three bytes that are not an image
        // fail with DECODE_ERROR.
        args.put("imageBytes", new byte[0]);
        assertEquals("INVALID_ARGUMENT", FlutterSide.call(activity, "print", "printImageBytes", args).code);
        args.put("imageBytes", new byte[]{1, 2, 3});
        assertEquals("DECODE_ERROR", FlutterSide.call(activity, "print", "printImageBytes", args).code);
    }

    /** The hardware serial where there is one, else ANDROID_ID. */
    @Test
    public void serialIsTheHardwareSerialOrAndroidId() {
        // No hardware serial is set yet, so getSerial falls back to the ANDROID_ID that
        // prepareDevice stored; once Build reports a serial, getDeviceSerial returns it. Neither
        // call waits for a permission here, unlike on Nf5502Activity.
        assertEquals("5f3a9c0d1e2b4a67", FlutterSide.call(activity, "serial", "getSerial").value);
        ShadowBuild.setSerial("K60SN0001");
        assertEquals("K60SN0001", FlutterSide.call(activity, "serial", "getDeviceSerial").value);
    }

    /** The scanner app's code answers startScan. */
    @Test
    public void startScanAnswersWithTheScannedCode() {
        // startScan opens the scanner for a result and answers only when that result arrives, with
        // the VALUE of the first entry in the result's data extra.
        FlutterSide.Reply reply = FlutterSide.call(activity, "scan", "startScan");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.summi.scan", scan.getAction());
        assertTrue(reply.answers.isEmpty());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, scannerResult("8412345678905"));
        assertEquals(Arrays.asList("success 8412345678905"), reply.answers);
        assertScanAnsweredOnce(activity);
    }

    /** Two codes answer with the first, once; a cancelled scan answers "". */
    static void assertScanAnsweredOnce(FlutterActivity activity) {
        // With two entries, only the first code answers, and only once. A cancelled result with no
        // intent still answers success with an empty string, so the cancelled call is not left
        // pending.
        FlutterSide.Reply two = FlutterSide.call(activity, "scan", "startScan");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, scannerResult("8412345678905", "8410000000017"));
        assertEquals(Arrays.asList("success 8412345678905"), two.answers);
        FlutterSide.Reply cancelled = FlutterSide.call(activity, "scan", "startScan");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("success "), cancelled.answers);
    }

    /**
     * Builds the result the scanner returns: a data extra holding a list of maps, one per code,
     * each with the code under VALUE. ArrayList and HashMap are Serializable, which lets the list
     * go into the Intent.
     */
    static Intent scannerResult(String... codes) {
        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        for (String code : codes) {
            HashMap<String, String> entry = new HashMap<>();
            entry.put("VALUE", code);
            data.add(entry);
        }
        return new Intent().putExtra("data", data);
    }

    /** One multicast lock, held and released. */
    @Test
    public void multicastLockIsHeldOnceAndReleased() {
        assertOneMulticastLock(activity);
    }

    static void assertOneMulticastLock(FlutterActivity activity) {
        ShadowWifiManager wifi = shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class));
        // A second acquire while the lock is held still answers true but takes no second lock: the
        // active count stays at 1, and one release brings it to 0.
        assertEquals(true, FlutterSide.call(activity, "lan_discovery", "acquireMulticastLock").value);
        assertEquals(true, FlutterSide.call(activity, "lan_discovery", "acquireMulticastLock").value);
        assertEquals(1, wifi.getActiveLockCount());
        assertEquals(true, FlutterSide.call(activity, "lan_discovery", "releaseMulticastLock").value);
        assertEquals(0, wifi.getActiveLockCount());
    }

    /** Closing powers the printer down, answers, then ends the task and the process. */
    @Test
    public void closeApplicationPowersDownThenEndsTheTask() {
        // closeApplication answers true at once and has closed the printer port by the time the
        // call returns, but the task ends later. The activity only finishes after the main looper
        // runs 250 ms of delayed work, and then the process is killed too.
        assertEquals(true, FlutterSide.call(activity, "app_control", "closeApplication").value);
        assertFalse(printer.isPortOpen());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}

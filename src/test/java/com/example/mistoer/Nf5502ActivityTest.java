/*
 * Drives Nf5502Activity through its Flutter method channels and checks the replies and what
 * PrintUtil recorded in its static received list. The printer's report on a job reaches the
 * activity through the main looper, so calls go through a helper that idles the looper before the
 * reply is read. Set-up mirrors HiposActivityTest, except that no all-files permission is granted,
 * and the tests reuse that class's label, sale and multicast-lock helpers.
 */
package com.example.mistoer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;

import com.example.lc_print_sdk.PrintUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Nf5502ActivityTest {
    private SQLiteDatabase db;
    private ActivityController<Nf5502Activity> controller;
    private Nf5502Activity activity;

    @Before
    public void openOnNf5502() throws Exception {
        FlutterSide.resetPrinters();
        db = FlutterSide.database();
        // Unlike the HiposActivity set-up, no MANAGE_EXTERNAL_STORAGE grant is made, and label
        // printing still succeeds without it.
        db.execSQL("INSERT INTO prints (id, store_name) VALUES (1, 'Tienda Sol')");
        controller = FlutterSide.open("nf5502");
        activity = controller.get();
    }

    @After
    public void close() {
        // No test here destroys the activity, so teardown always runs the full lifecycle down.
        controller.pause().stop().destroy();
        db.close();
    }

    /** Sends a call and lets the printer's report arrive. */
    private FlutterSide.Reply call(String channel, String method, Object arguments) {
        FlutterSide.Reply reply = FlutterSide.call(activity, channel, method, arguments);
        // Idling lets the printer's report, passed through the main looper, answer the call before
        // the reply is read.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** What a label printed, as FlutterSide.outline gives it. */
    private String printLabel(String columns) {
        db.execSQL("UPDATE prints SET " + columns + " WHERE id = 1");
        // received is static on PrintUtil, so clearing it keeps the outline to this call.
        PrintUtil.received.clear();
        FlutterSide.Reply reply = call("print", "printLabel", HiposActivityTest.label());
        assertEquals(Arrays.asList("success 打印成功"), reply.answers);
        return FlutterSide.outline(PrintUtil.received);
    }

    /** Each layout that print_mode, small_labe and the mode columns choose. */
    @Test
    public void printLabelPrintsTheLayoutTheSettingsChoose() {
        // Each pair is a SET clause and its expected outline. print_mode 2 turns black mark on
        // with unwind 70 and ends with go to next mark. print_mode 0 turns it off with unwind 20
        // and ends with feed 3. print_mode 1 keeps black mark on with unwind 70 but ends with
        // neither. small_labe 0 prints as 58x40, and the 58x40 layouts send density and unwind
        // twice where 40x30 and 30x20 send them once.
        String[][] cases = {
                // 58x40 standard
                {"print_mode = 2, small_labe = 3, discount_label_mode = 0, label_58x40_mode = 0",
                        "black mark on|density 25|unwind 70|density 25|unwind 70|bitmap align=1|image|go to next mark"},
                // 58x40 discount
                {"print_mode = 2, small_labe = 3, discount_label_mode = 1, label_58x40_mode = 0",
                        "black mark on|density 25|unwind 70|density 25|unwind 70|bitmap align=1|image|bitmap align=1|image|bitmap align=1|image|bitmap align=1|image|text \\n\\n\\n|go to next mark"},
                // 58x40 red
                {"print_mode = 2, small_labe = 3, discount_label_mode = 2, label_58x40_mode = 0",
                        "black mark on|density 25|unwind 70|density 25|unwind 70|bitmap align=1|image|text align=2 size=3 bold Tienda Sol\\n|text align=1 size=1 Cafe molido\\n|bitmap align=2|image|bitmap align=1|image|bitmap align=3|image|go to next mark"},
                // 58x40 full width
                {"print_mode = 2, small_labe = 3, discount_label_mode = 0, label_58x40_mode = 1",
                        "black mark on|density 25|unwind 70|density 25|unwind 70|bitmap align=1|image|go to next mark"},
                // 40x30
                {"print_mode = 2, small_labe = 2",
                        "black mark on|density 25|unwind 70|text align=2 size=1 bold Tienda Sol\\n|text align=1 size=1 Cafe molido\\n|bitmap align=2|image|bitmap align=2|image|bitmap align=2|image|go to next mark"},
                // 30x20
                {"print_mode = 2, small_labe = 1",
                        "black mark on|density 25|unwind 70|text \\n|text align=2 size=1 bold Tienda Sol\\n|bitmap align=2|image|go to next mark"},
                // small_labe 0 prints as 58x40
                {"print_mode = 2, small_labe = 0, discount_label_mode = 0, label_58x40_mode = 0",
                        "black mark on|density 25|unwind 70|density 25|unwind 70|bitmap align=1|image|go to next mark"},
                // 58x40 on receipt paper
                {"print_mode = 0, small_labe = 3, discount_label_mode = 0, label_58x40_mode = 0",
                        "black mark off|density 25|unwind 20|density 25|unwind 20|bitmap align=1|image|feed 3"},
                // 58x40 on another paper mode
                {"print_mode = 1, small_labe = 3, discount_label_mode = 0, label_58x40_mode = 0",
                        "black mark on|density 25|unwind 70|density 25|unwind 70|bitmap align=1|image"}
        };
        for (String[] layout : cases) {
            assertEquals(layout[0], layout[1], printLabel(layout[0]));
        }
        // The standard and full-width 58x40 labels give the same outline, so their bitmaps tell
        // them apart. Index 6 is the first image, after black mark on, two density and unwind
        // pairs, and bitmap align=1. The first bitmap is kept by reference, so the next clear does
        // not lose it.
        printLabel("print_mode = 2, small_labe = 3, discount_label_mode = 0, label_58x40_mode = 0");
        Bitmap standard = (Bitmap) PrintUtil.received.get(6);
        printLabel("print_mode = 2, small_labe = 3, discount_label_mode = 0, label_58x40_mode = 1");
        assertFalse(standard.sameAs((Bitmap) PrintUtil.received.get(6)));
    }

    /** The printer's report answers the label, by its code. */
    @Test
    public void printLabelAnswersWithThePrintersReport() {
        // Codes and errors pair by index: report 3 answers PRINT_NOPAPER, 2 answers PRINT_HOT, 1
        // answers DEVICE_BUSY, 4 answers LOW_BATTERY, and the unlisted 99 answers the generic
        // PRINTER_ERROR. Each call gets exactly one answer.
        int[] codes = {3, 2, 1, 4, 99};
        String[] errors = {"PRINT_NOPAPER", "PRINT_HOT", "DEVICE_BUSY", "LOW_BATTERY", "PRINTER_ERROR"};
        for (int i = 0; i < codes.length; i++) {
            PrintUtil.resultCode = codes[i];
            FlutterSide.Reply reply = call("print", "printLabel", HiposActivityTest.label());
            assertEquals(1, reply.answers.size());
            assertEquals(errors[i], reply.code);
        }
    }

    /** Replies sent at once (unsupported size, no settings) are not answered again later. */
    @Test
    public void printLabelRefusalsAreAnsweredOnce() {
        // 40x30 and 30x20 labels on receipt paper are refused at once with UNSUPPORTED_MODE. A
        // receipt printed right after lets a later printer report arrive, yet the label still
        // holds only its one answer. With no prints row, the refusal is DB_ERROR, again answered
        // once.
        HiposActivityTest.insertSale(db);
        Map<String, Object> sale = new HashMap<>();
        sale.put("saleOrderNumber", "S-001");
        for (String columns : new String[]{"print_mode = 0, small_labe = 2", "print_mode = 0, small_labe = 1"}) {
            db.execSQL("UPDATE prints SET " + columns + " WHERE id = 1");
            FlutterSide.Reply label = call("print", "printLabel", HiposActivityTest.label());
            call("POSprint", "printReceipt", sale);
            assertEquals(Arrays.asList("error UNSUPPORTED_MODE: 40*30mm和30*20mm标签只能在标签模式打印，请切换到标签模式"),
                    label.answers);
        }
        db.execSQL("DELETE FROM prints");
        FlutterSide.Reply label = call("print", "printLabel", HiposActivityTest.label());
        call("POSprint", "printReceipt", sale);
        assertEquals(Arrays.asList("error DB_ERROR: Failed to retrieve print settings from database"), label.answers);
    }

    /** A sale's receipt on print, POSprint and listprint, in sequence order. */
    @Test
    public void receiptPrintsTheSaleInSequenceOrder() {
        HiposActivityTest.insertSale(db);
        Map<String, Object> sale = new HashMap<>();
        sale.put("saleOrderNumber", "S-001");
        // The same sale prints on all three channels. Joining shape with | gives one string to
        // search, in which A100 (second-column value 1) comes before A200.
        for (String channel : new String[]{"print", "POSprint", "listprint"}) {
            PrintUtil.received.clear();
            assertEquals("Impresión exitosa", call(channel, "printReceipt", sale).value);
            String printed = String.join("|", FlutterSide.shape(PrintUtil.received));
            assertTrue(printed.indexOf("A100") >= 0 && printed.indexOf("A100") < printed.indexOf("A200"));
            assertTrue(printed.contains("11.25$"));
        }
        // Without saleOrderNumber the call answers INVALID_ARGUMENT, and an unknown order number
        // answers NOT_FOUND.
        assertEquals("INVALID_ARGUMENT", call("POSprint", "printReceipt", new HashMap<>()).code);
        sale.put("saleOrderNumber", "S-404");
        assertEquals("NOT_FOUND", call("listprint", "printReceipt", sale).code);
    }

    /** The printer is ready once set up; startScan answers "" at once. */
    @Test
    public void statusIsReadyAndScanAnswersAtOnce() {
        assertEquals(true, call("POSprint", "checkPrinterStatus", null).value);
        // On this activity, startScan opens no scanner and answers success with an empty string
        // straight away.
        assertEquals(Arrays.asList("success "), call("scan", "startScan", null).answers);
    }

    /** The serial waits for READ_PHONE_STATE; granted or denied, the device id answers. */
    @Test
    public void serialWaitsForThePhonePermission() {
        // getSerial asks for READ_PHONE_STATE and stays unanswered until the result comes. A
        // result of 0 (granted) or -1 (denied) answers with the ANDROID_ID from prepareDevice
        // either way. The later calls reuse the first request's code, and the activity accepts it
        // for each pending serial call.
        FlutterSide.Reply granted = call("serial", "getSerial", null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList("android.permission.READ_PHONE_STATE"), Arrays.asList(request.requestedPermissions));
        assertTrue(granted.answers.isEmpty());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertEquals("5f3a9c0d1e2b4a67", granted.value);

        FlutterSide.Reply denied = call("serial", "getDeviceSerial", null);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertEquals("5f3a9c0d1e2b4a67", denied.value);

        // With ANDROID_ID cleared and the permission denied, no id is left, so the call answers
        // UNAVAILABLE.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        FlutterSide.Reply none = call("serial", "getSerial", null);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertEquals("UNAVAILABLE", none.code);
    }

    /** One multicast lock, held and released. */
    @Test
    public void multicastLockIsHeldOnceAndReleased() {
        // Runs the same multicast-lock checks as on HiposActivity.
        HiposActivityTest.assertOneMulticastLock(activity);
    }
}

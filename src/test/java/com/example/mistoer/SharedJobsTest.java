/*
 * Runs each device's driver activity under Robolectric and checks the jobs all three share: APK
 * install, scanner broadcasts and driver info, plus the K60 power-down when the task is swiped
 * away and the start-up migration of the prints table. Each test opens an activity with
 * FlutterSide.open, talks to it over its method channels with FlutterSide.call, and checks the
 * reply, the intents it started, whether the process was killed and what changed in the database.
 * Every test that opens an activity ends with close, so the kill that installApk and the cleanup
 * service record cannot carry over into the next device's checks.
 */
package com.example.mistoer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.rsk.printerlibrary.PrinterManager;

import io.flutter.embedding.android.FlutterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What all three driver activities share (install, scanner broadcasts, driver info), the K60 cleanup and the migration. */
@RunWith(RobolectricTestRunner.class)
public class SharedJobsTest {
    /**
     * The Robolectric application, used for the files dir, broadcasts, started-service intents and
     * the database.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetPrinters() {
        // Runs before every test, so each test starts from the printer state
        // FlutterSide.resetPrinters sets rather than from one an earlier test left behind.
        FlutterSide.resetPrinters();
    }

    private static void close(ActivityController<? extends FlutterActivity> controller) {
        // Follows the order Android uses when an activity finishes, so its pause, stop and destroy
        // handlers all run.
        controller.pause().stop().destroy();
        // Clears the recorded kills; without this, the next loop iteration's wasKilled check would
        // still see the previous device's kill.
        ShadowProcess.clearKilledProcesses();
    }

    /** An APK that exists goes to the system installer through the FileProvider. */
    @Test
    public void installApkHandsTheApkToTheSystemInstaller() throws Exception {
        // Only the file's existence matters to the checks; two bytes are enough to make it
        // non-empty.
        File apk = new File(app.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        for (String device : new String[]{"hipos", "sunmi", "nf5502"}) {
            ActivityController<FlutterActivity> controller = FlutterSide.open(device);
            // Drops anything started while the activity opened, so getNextStartedActivity returns
            // the installer intent.
            shadowOf(controller.get()).clearNextStartedActivities();
            Map<String, Object> args = new HashMap<>();
            args.put("filePath", apk.getPath());
            args.put("fileName", "update.apk");
            FlutterSide.Reply reply = FlutterSide.call(controller.get(), "install", "installApk", args);
            Intent installer = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(device, Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            // The file's name under getFilesDir turns up under the provider authority's files
            // path.
            assertEquals("content://com.example.mistoer.provider/files/update.apk", installer.getData().toString());
            assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // A successful hand-off kills the app's own process, which is why close clears the
            // kill record.
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
            // Success sends nothing back to Flutter, so the reply holds no answers.
            assertTrue(reply.answers.isEmpty());
            close(controller);
        }
    }

    @Test
    public void installApkAnswersFileNotFoundAndInstallError() throws Exception {
        ActivityController<FlutterActivity> controller = FlutterSide.open("sunmi");
        Map<String, Object> args = new HashMap<>();
        args.put("filePath", new File(app.getFilesDir(), "missing.apk").getPath());
        assertEquals("FILE_NOT_FOUND", FlutterSide.call(controller.get(), "install", "installApk", args).code);
        // This file exists, so the check passes FILE_NOT_FOUND, but it lies in the temp dir rather
        // than under getFilesDir, and the expected answer is INSTALL_ERROR.
        File outside = File.createTempFile("update", ".apk");
        args.put("filePath", outside.getPath());
        assertEquals("INSTALL_ERROR", FlutterSide.call(controller.get(), "install", "installApk", args).code);
        // Neither failure kills the process.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        outside.delete();
        close(controller);
    }

    /**
     * The extra's type follows the value: byte[] values go in as a byte array and anything else as
     * a String, because the test sends scanners of both kinds.
     */
    private void scannerBroadcast(String action, String key, Object code) {
        Intent intent = new Intent(action);
        if (code instanceof byte[]) {
            intent.putExtra(key, (byte[]) code);
        } else {
            intent.putExtra(key, (String) code);
        }
        app.sendBroadcast(intent);
        // The receiver runs on the main looper, so without idling the scans list would still be
        // empty when the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One expected scan event as Flutter receives it, e.g. scan("A100",
     * "nlscan.action.SCANNER_RESULT").
     */
    private static Map<String, String> scan(String code, String action) {
        Map<String, String> scan = new HashMap<>();
        scan.put("code", code);
        scan.put("action", action);
        return scan;
    }

    /** Scanner broadcasts reach Flutter while resumed; configure adds actions and keys. */
    @Test
    public void scannerBroadcastsReachFlutterWhileResumed() throws Exception {
        ActivityController<FlutterActivity> controller = FlutterSide.open("sunmi");
        List<Map<?, ?>> scans = FlutterSide.listenForScans(controller.get());
        // The padding is trimmed before the code reaches Flutter.
        scannerBroadcast("com.scanner.result", "data", " 8412345678905 ");
        // A byte-array extra arrives in Flutter as its UTF-8 text.
        scannerBroadcast("nlscan.action.SCANNER_RESULT", "barcode", "A100".getBytes(StandardCharsets.UTF_8));
        // The action is not configured yet, so this broadcast never reaches Flutter.
        scannerBroadcast("com.acme.SCAN", "data", "ignored");
        assertEquals(Arrays.asList(scan("8412345678905", "com.scanner.result"),
                scan("A100", "nlscan.action.SCANNER_RESULT")), scans);

        Map<String, Object> bad = new HashMap<>();
        // One empty action is enough for the whole configuration to be rejected.
        bad.put("actions", new ArrayList<>(Arrays.asList("com.acme.SCAN", "")));
        assertEquals("INVALID_SCANNER_CONFIGURATION",
                FlutterSide.call(controller.get(), "scanner_broadcast", "configure", bad).code);
        Map<String, Object> config = new HashMap<>();
        config.put("actions", new ArrayList<>(Arrays.asList("com.acme.SCAN")));
        config.put("extraKeys", new ArrayList<>(Arrays.asList("acme_code")));
        assertEquals(true, FlutterSide.call(controller.get(), "scanner_broadcast", "configure", config).value);
        scans.clear();
        scannerBroadcast("com.acme.SCAN", "acme_code", "B200");
        // The default actions still work after configure, so configure adds to the defaults rather
        // than replacing them.
        scannerBroadcast("com.scanner.result", "data", "C300");
        assertEquals(Arrays.asList(scan("B200", "com.acme.SCAN"), scan("C300", "com.scanner.result")), scans);

        scans.clear();
        // D400 arrives while paused and F600 after destroy; only E500, sent while resumed, reaches
        // Flutter.
        controller.pause();
        scannerBroadcast("com.scanner.result", "data", "D400");
        controller.resume();
        scannerBroadcast("com.scanner.result", "data", "E500");
        controller.pause().stop().destroy();
        scannerBroadcast("com.scanner.result", "data", "F600");
        assertEquals(Arrays.asList(scan("E500", "com.scanner.result")), scans);
    }

    /** The driver the activity registered, the fingerprint, and what detection finds now. */
    @Test
    public void printerDriverReportsRegisteredAndDetectedDrivers() throws Exception {
        // Each pair is the device name given to open and the driver name expected back.
        String[][] devices = {{"hipos", "hipos_k60"}, {"sunmi", "sunmi"}, {"nf5502", "nf5502"}};
        for (String[] device : devices) {
            ActivityController<FlutterActivity> controller = FlutterSide.open(device[0]);
            Map<?, ?> info = (Map<?, ?>) FlutterSide.call(controller.get(), "printer_driver", "getPrinterDriver").value;
            assertEquals(device[1], info.get("driver"));
            // Detection from the current fingerprint agrees with the registered driver on each
            // device.
            assertEquals(device[1], info.get("detected"));
            assertEquals(MainActivity.getDeviceFingerprint(), info.get("fingerprint"));
            // Sets a fingerprint (manufacturer|brand|model|device|product) that matches no device;
            // detection then reports unknown, while the driver registered at start is unchanged.
            FlutterSide.setDevice("Acme|Acme|Phone 1|p1|p1");
            info = (Map<?, ?>) FlutterSide.call(controller.get(), "printer_driver", "getPrinterDriver").value;
            assertEquals(device[1], info.get("driver"));
            assertEquals("unknown", info.get("detected"));
            assertEquals("Acme|Acme|Phone 1|p1|p1", info.get("fingerprint"));
            // A method the channel does not handle is answered with notImplemented.
            assertEquals(Arrays.asList("notImplemented"),
                    FlutterSide.call(controller.get(), "printer_driver", "getDriver").answers);
            close(controller);
        }
    }

    /** HiposActivity starts the cleanup service, which powers the K60 down when the task goes. */
    @Test
    public void swipingTheTaskAwayPowersTheK60Down() throws Exception {
        // Opening as hipos starts the cleanup service and opens the K60 port.
        ActivityController<FlutterActivity> controller = FlutterSide.open("hipos");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(K60TaskCleanupService.class.getName(), started.getComponent().getClassName());
        assertTrue(PrinterManager.getInstance().isPortOpen());
        // Builds the service from the intent the activity started and runs create and
        // startCommand, as Android would, before the task is removed.
        ServiceController<K60TaskCleanupService> service =
                Robolectric.buildService(K60TaskCleanupService.class, started).create().startCommand(0, 1);
        // Removing the task closes both printer libraries, stops the service and kills the
        // process.
        service.get().onTaskRemoved(new Intent());
        assertFalse(PrinterManager.getInstance().isPortOpen());
        assertFalse(PrinterUtils.getInstance().isOpened());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        close(controller);
    }

    /** An older prints table gets the missing columns with their defaults at start. */
    @Test
    public void startUpAddsMissingPrintsColumns() throws Exception {
        // The columns start-up must add; the defaults array below lists their values in this same
        // order.
        String[] added = {"store_name_font_size_40x30", "discount_label_mode", "show_store_name",
                "dual_price_label_font_size", "discount_wholesale_price_font_size",
                "standard_wholesale_price_font_size", "standard_retail_price_label_font_size",
                "standard_wholesale_price_label_font_size"};
        for (String device : new String[]{"hipos", "sunmi"}) {
            // Recreates an older prints table with only three columns and one row before the
            // activity starts.
            SQLiteDatabase db = app.openOrCreateDatabase("wktech.db", 0, null);
            db.execSQL("DROP TABLE IF EXISTS prints");
            db.execSQL("CREATE TABLE prints (id INTEGER PRIMARY KEY, store_name TEXT, print_mode INTEGER)");
            db.execSQL("INSERT INTO prints (id, store_name, print_mode) VALUES (1, 'Tienda Sol', 2)");
            // Closed so that the activity's start-up migration is the next to open the file.
            db.close();
            ActivityController<FlutterActivity> controller = FlutterSide.open(device);
            db = app.openOrCreateDatabase("wktech.db", 0, null);
            try (Cursor row = db.rawQuery("SELECT * FROM prints WHERE id = 1", null)) {
                row.moveToFirst();
                // Three original columns plus the eight added ones, eleven in all.
                assertEquals(3 + added.length, row.getColumnCount());
                // Expected defaults by position in added, e.g. store_name_font_size_40x30 is 24
                // and show_store_name is 1.
                int[] defaults = {24, 0, 1, 30, 40, 80, 30, 30};
                for (int i = 0; i < added.length; i++) {
                    assertEquals(device + " " + added[i], defaults[i], row.getInt(row.getColumnIndexOrThrow(added[i])));
                }
            }
            db.close();
            close(controller);
        }
    }

    @Test
    public void startUpLeavesADatabaseWithoutPrintsAlone() throws Exception {
        // No prints table is created first, so start-up finds the database without one.
        for (String device : new String[]{"hipos", "sunmi"}) {
            ActivityController<FlutterActivity> controller = FlutterSide.open(device);
            SQLiteDatabase db = app.openOrCreateDatabase("wktech.db", 0, null);
            // Counts tables named prints; zero means start-up did not create the table.
            try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'prints'", null)) {
                assertEquals(device, 0, tables.getCount());
            }
            db.close();
            close(controller);
        }
    }
}

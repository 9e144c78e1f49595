/*
 * Runs the app from a script: rows from its row lines are written into the database first, then
 * the activity for the chosen device is opened and each remaining line is carried out as one step,
 * such as a channel call, a broadcast, an answer to a scan or permission request, a file copy, a
 * printer field change, a lifecycle change or a task swipe. After open and after every step,
 * settle runs the main looper and collects the activities and services the app started,
 * remembering the scan request and the cleanup-service intent that later scan and swipe lines
 * answer. The run stops early once the app kills its own process. At the end it prints everything
 * the three printer libraries recorded and saves bitmaps as PNG files.
 */
package com.example.mistoer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.example.lc_print_sdk.PrintUtil;
import com.rsk.printerlibrary.PrinterManager;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import io.flutter.embedding.android.FlutterActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The app's start: runs the app as Android would, under Robolectric, on the device given as
 * -Ddevice (sunmi, nf5502, hipos, or a fingerprint manufacturer|brand|model|device|product), and
 * plays the Flutter side's part on the lines of the file given as -Dinput (see README.md).
 * Run as: mvn -q test -Dtest=Start -Ddevice=hipos -Dinput=examples/sample.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Action of the started activity that settle keeps as the waiting scan request.
     */
    private static final String SCAN_ACTION = "com.summi.scan";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set once in run and used by the lifecycle lines; pause, stop and destroy each pause first,
     * because the controller must follow the activity lifecycle order.
     */
    private ActivityController<? extends FlutterActivity> controller;
    private FlutterActivity activity;
    /**
     * The latest scan activity intent; null when no scan is waiting, and cleared once a scan line
     * answers it.
     */
    private Intent scanRequest;
    /**
     * The intent that started the cleanup service, kept so that a swipe line can build the service
     * from it.
     */
    private Intent cleanupService;

    @Test
    public void run() throws Exception {
        // The device defaults to hipos; -Dinput has no default, and without it new File(null)
        // throws NullPointerException.
        String device = System.getProperty("device", "hipos");
        List<String> lines = Files.readAllLines(new File(System.getProperty("input")).toPath());
        // The database is filled before the activity opens, so its start-up sees these rows and
        // tables.
        createDatabase(lines);
        controller = FlutterSide.open(device);
        // A null controller is taken as a start that ended in a dialog; its title and message are
        // printed and no line runs.
        if (controller == null) {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            return;
        }
        activity = controller.get();
        System.out.println("opened " + activity.getClass().getSimpleName()
                + " with printer_driver=" + activity.getIntent().getStringExtra("printer_driver"));
        // Prints every call the app sends to Flutter on the scanner_broadcast channel, e.g. each
        // scan event.
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().setFlutterHandler(
                FlutterSide.PREFIX + "scanner_broadcast",
                (call, result) -> System.out.println("flutter got " + call.method + " " + call.arguments));
        // Runs what the activity posted while it opened and collects the intents it started.
        settle();

        for (String line : lines) {
            String trimmed = line.trim();
            // Row lines were already used by createDatabase, so they are skipped here along with
            // blank and # lines.
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("row ")) {
                continue;
            }
            System.out.println("> " + trimmed);
            // $FILES stands for the app's files dir, so a script can point at files that a
            // download line copied there.
            step(trimmed.replace("$FILES", app.getFilesDir().getPath()));
            settle();
            // Nothing more can happen after a kill, e.g. after installApk hands the APK to the
            // installer.
            if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
                System.out.println("the app's process was killed");
                break;
            }
        }
        printReceived(device);
    }

    private void step(String line) throws Exception {
        // At most four parts, so JSON containing spaces stays whole: "call install installApk
        // {"filePath": "$FILES/a.apk"}" gives call, install, installApk and the JSON.
        String[] parts = line.split("\\s+", 4);
        switch (parts[0]) {
            case "call": {
                // A leading [ means a JSON array; with no fourth part the call carries null
                // arguments.
                Object arguments = parts.length > 3 ? fromJson(parts[3].startsWith("[")
                        ? new JSONArray(parts[3]) : new JSONObject(parts[3])) : null;
                String label = parts[1] + "/" + parts[2];
                FlutterSide.Reply reply = FlutterSide.send(activity, parts[1], parts[2], arguments,
                        new FlutterSide.Reply(label) {
                            @Override
                            void answered(String answer) {
                                super.answered(answer);
                                System.out.println("reply to " + label + ": " + answer);
                            }
                        });
                settle();
                // No answer yet after settling; if one arrives later, the override above still
                // prints it.
                if (reply.answers.isEmpty()) {
                    System.out.println("no reply yet to " + label);
                }
                break;
            }
            case "broadcast": {
                Intent intent = new Intent(parts[1]);
                if (parts.length > 2) {
                    // A broadcast line has no method part, so its JSON starts at the third token
                    // and is split out again with a limit of 3.
                    JSONObject extras = new JSONObject(line.split("\\s+", 3)[2]);
                    for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        Object value = fromJson(extras.get(key));
                        // Only the utf8 and file forms become byte arrays; other values, numbers
                        // included, go in as text through String.valueOf.
                        if (value instanceof byte[]) {
                            intent.putExtra(key, (byte[]) value);
                        } else {
                            intent.putExtra(key, String.valueOf(value));
                        }
                    }
                }
                app.sendBroadcast(intent);
                break;
            }
            case "scan": {
                if (scanRequest == null) {
                    System.out.println("no scan is waiting");
                    break;
                }
                ArrayList<HashMap<String, String>> data = new ArrayList<>();
                // Each token after scan becomes one result entry of type CODE_128, e.g. "scan A1
                // B2" gives two entries.
                for (int i = 1; i < parts.length; i++) {
                    HashMap<String, String> entry = new HashMap<>();
                    entry.put("VALUE", parts[i]);
                    entry.put("TYPE", "CODE_128");
                    data.add(entry);
                }
                // A bare scan line answers with RESULT_CANCELED and no data.
                shadowOf(activity).receiveResult(scanRequest, data.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        data.isEmpty() ? null : new Intent().putExtra("data", data));
                // Cleared so that a second scan line with no new request prints "no scan is
                // waiting".
                scanRequest = null;
                break;
            }
            case "permission": {
                // Any word other than grant denies.
                boolean grant = "grant".equals(parts[1]);
                // With a permission name the app's permission state changes; without one, the last
                // permission request the activity made is answered.
                if (parts.length > 2) {
                    String name = "android.permission." + parts[2];
                    if (grant) {
                        shadowOf(app).grantPermissions(name);
                    } else {
                        shadowOf(app).denyPermissions(name);
                    }
                    break;
                }
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request == null) {
                    System.out.println("no permission request is waiting");
                    break;
                }
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    // 0 and -1 are the values of PackageManager.PERMISSION_GRANTED and
                    // PERMISSION_DENIED.
                    results[i] = grant ? 0 : -1;
                }
                // Granting also updates the app's permission state, so later permission checks
                // agree with the result that was delivered.
                if (grant) {
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            }
            case "download": {
                File source = new File(parts[1]);
                // Copies the file into the app's files dir under its own name, where $FILES paths
                // in later lines can find it.
                File target = new File(app.getFilesDir(), source.getName());
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.out.println("downloaded to " + target.getPath());
                break;
            }
            case "printer": {
                // Indexed in step with types; PrintUtil has no instance here, and a null target
                // works with Field.set only for a static field.
                Object[] printers = {PrinterManager.getInstance(), InnerPrinterManager.getInstance().getService(), null};
                Class<?>[] types = {PrinterManager.class, SunmiPrinterService.class, PrintUtil.class};
                for (int i = 0; i < types.length; i++) {
                    try {
                        // getField finds public fields only; a printer class without the field
                        // throws NoSuchFieldException and is skipped, so one line sets a field of
                        // that name on every printer class that has one.
                        Field field = types[i].getField(parts[1]);
                        // Boolean fields take parseBoolean, so any text but true gives false;
                        // every other field takes Integer.parseInt, which throws on a value that
                        // is not a number.
                        field.set(printers[i], field.getType() == boolean.class
                                ? (Object) Boolean.parseBoolean(parts[2]) : (Object) Integer.parseInt(parts[2]));
                        System.out.println(types[i].getSimpleName() + "." + parts[1] + " = " + parts[2]);
                    } catch (NoSuchFieldException notThisPrinter) {
                        // the field belongs to another printer stand-in
                    }
                }
                break;
            }
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            case "stop":
                controller.pause().stop();
                break;
            case "destroy":
                controller.pause().stop().destroy();
                break;
            case "swipe":
                // Without a recorded cleanup-service intent, the line only prints that no service
                // was running.
                if (cleanupService == null) {
                    System.out.println("task removed; no service of the app was running");
                } else {
                    // A fresh service is created from the recorded intent, and onTaskRemoved is
                    // called on it directly.
                    Robolectric.buildService(K60TaskCleanupService.class, cleanupService).create().get()
                            .onTaskRemoved(new Intent());
                }
                break;
            default:
                System.out.println("unknown line: " + line);
        }
    }

    /** Lets a second pass on the main thread, then prints the intents the app started. */
    private void settle() {
        // Advances the clock by one second, so work posted with a delay up to then also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Each call removes one intent from the queue, so every started activity is printed once.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (SCAN_ACTION.equals(started.getAction())) {
                scanRequest = started;
            }
            System.out.println("started activity " + describe(started));
        }
        // Started services are drained the same way, and the cleanup service's intent is kept for
        // a later swipe line.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (K60TaskCleanupService.class.getName().equals(started.getComponent().getClassName())) {
                cleanupService = started;
            }
            System.out.println("started service " + describe(started));
        }
    }

    /**
     * Adds each extra as key=value after the intent's own text.
     */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(' ').append(key).append('=')
                        .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
        }
        return text.toString();
    }

    /** wktech.db from the schema the app ships, plus the input's "row TABLE {json}" lines. */
    private void createDatabase(List<String> lines) throws Exception {
        // FlutterSide.database gives a database that already has the schema the app ships.
        SQLiteDatabase db = FlutterSide.database();
        for (String line : lines) {
            // "row prints {"id": 1}" splits into row, the table name and the JSON.
            String[] parts = line.trim().split("\\s+", 3);
            if (!"row".equals(parts[0])) {
                continue;
            }
            JSONObject row = new JSONObject(parts[2]);
            ContentValues values = new ContentValues();
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = row.get(key);
                // JSON integers are stored as long and other numbers as double; booleans and null
                // become the text "true", "false" and "null", e.g. {"id":1,"price":2.5} stores 1
                // and 2.5.
                if (value instanceof Integer || value instanceof Long) {
                    values.put(key, ((Number) value).longValue());
                } else if (value instanceof Number) {
                    values.put(key, ((Number) value).doubleValue());
                } else {
                    values.put(key, String.valueOf(value));
                }
            }
            // A row that breaks a constraint or names an unknown table or column throws and ends
            // the run.
            db.insertOrThrow(parts[1], null, values);
        }
        // Closed before the activity opens the same database.
        db.close();
    }

    /** JSON as Flutter's codec hands it over; {"utf8": text} and {"file": path} become byte[]. */
    static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            // Only an object with exactly one key takes these forms; {"utf8": "a", "x": 1} stays a
            // map.
            if (object.length() == 1 && object.has("utf8")) {
                return object.getString("utf8").getBytes(StandardCharsets.UTF_8);
            }
            if (object.length() == 1 && object.has("file")) {
                return Files.readAllBytes(new File(object.getString("file")).toPath());
            }
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        if (json == JSONObject.NULL) {
            return null;
        }
        // A Long that fits in an int becomes an Integer, e.g. 5L gives 5, while 3000000000L stays
        // a Long.
        if (json instanceof Long && (Long) json == ((Long) json).intValue()) {
            return ((Long) json).intValue();
        }
        // Any other Number, such as a Double, becomes a double.
        if (json instanceof Number && !(json instanceof Integer) && !(json instanceof Long)) {
            return ((Number) json).doubleValue();
        }
        // Strings, booleans and Integers pass through unchanged.
        return json;
    }

    private void printReceived(String device) throws Exception {
        // Each library's recorded output in turn: PrinterManager, then PrintUtil, then the Sunmi
        // service.
        List<Object> received = new ArrayList<>(PrinterManager.getInstance().received);
        received.addAll(PrintUtil.received);
        received.addAll(InnerPrinterManager.getInstance().getService().received);
        // Characters outside letters, digits, _ and - become _, e.g. "Acme|Acme|Phone 1|p1|p1"
        // gives Acme_Acme_Phone_1_p1_p1.
        File folder = new File("target/start-output/" + device.replaceAll("[^A-Za-z0-9_-]", "_"));
        folder.mkdirs();
        // Removes files from an earlier run on the same device, so only this run's images remain.
        for (File old : folder.listFiles()) {
            old.delete();
        }
        System.out.println("printer received:");
        int images = 0;
        for (Object entry : received) {
            if (entry instanceof Bitmap) {
                Bitmap bitmap = (Bitmap) entry;
                // Images are numbered in the order received, starting at image-01.png.
                File png = new File(folder, String.format("image-%02d.png", ++images));
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  image " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + png.getPath());
            } else {
                // Newlines are escaped so each entry prints on one line.
                System.out.println("  " + String.valueOf(entry).replace("\n", "\\n"));
            }
        }
        System.out.println("images saved in " + folder.getPath());
    }
}

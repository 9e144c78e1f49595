package com.example.mistoer;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.example.lc_print_sdk.PrintUtil;
import com.rsk.api.RskApi;
import com.rsk.printerlibrary.PrinterManager;
import com.sunmi.peripheral.printer.InnerPrinterManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Plays the Flutter side: sends method calls to the app's channels and keeps the replies. */
final class FlutterSide {
    static final String PREFIX = "com.example.mistoer/";

    private FlutterSide() {
    }

    /** One call's replies, in the order they came; a Result is to be answered once. */
    static class Reply implements MethodChannel.Result {
        final String label;
        final List<String> answers = new ArrayList<>();
        Object value;
        String code;
        String message;

        Reply(String label) {
            this.label = label;
        }

        void answered(String answer) {
            answers.add(answer);
        }

        @Override
        public void success(Object result) {
            value = result;
            answered("success " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            answered("error " + errorCode + ": " + errorMessage);
        }

        @Override
        public void notImplemented() {
            answered("notImplemented");
        }
    }

    /**
     * As on a device: it has an ANDROID_ID and external storage, the package manager knows the
     * app's own uid, and all-files access follows the MANAGE_EXTERNAL_STORAGE grant, which a new
     * install lacks. The app's folders are new for each test, so FileProvider forgets the roots it
     * read for the last one.
     */
    static void prepareDevice() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d1e2b4a67");
        ShadowEnvironment.addExternalDir(new File(app.getFilesDir(), "sdcard").getPath());
        Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        Shadows.shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_DEFAULT);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Sets the Build fields of a sunmi, nf5502 or hipos device, or of a fingerprint a|b|c|d|e. */
    static void setDevice(String device) {
        String[] fields;
        switch (device) {
            case "sunmi":
                fields = new String[]{"SUNMI", "SUNMI", "V2s", "V2s", "V2s"};
                break;
            case "nf5502":
                fields = new String[]{"LC", "LC", "NF5502", "NF5502", "NF5502"};
                break;
            case "hipos":
                fields = new String[]{"HIPOS", "HIPOS", "SPDA-PRO", "SPDA-PRO", "SPDA-PRO"};
                break;
            default:
                fields = (device + "||||").split("\\|", -1);
        }
        ShadowBuild.setManufacturer(fields[0]);
        ShadowBuild.setBrand(fields[1]);
        ShadowBuild.setModel(fields[2]);
        ShadowBuild.setDevice(fields[3]);
        ShadowBuild.setProduct(fields[4]);
    }

    /** The printer stand-ins as new, and the K60 port closed. */
    static void resetPrinters() {
        PrinterUtils.getInstance().destroy();
        PrinterManager.getInstance().reset();
        PrintUtil.reset();
        InnerPrinterManager.getInstance().getService().reset();
        RskApi.setDevice(0);
    }

    /** wktech.db as the Flutter side creates it, from the schema the app ships. */
    static SQLiteDatabase database() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = app.openOrCreateDatabase("wktech.db", 0, null);
        try (InputStream schema = app.getAssets().open("wktech.sql")) {
            for (String statement : new String(schema.readAllBytes(), StandardCharsets.UTF_8)
                    .replaceAll("--[^\n]*", "").split(";")) {
                if (!statement.trim().isEmpty()) {
                    db.execSQL(statement);
                }
            }
        }
        return db;
    }

    /**
     * Starts the app on the device as the launcher does and follows MainActivity to the activity it
     * opens, up to resumed, with the start-up migration done; null when MainActivity opens none.
     */
    @SuppressWarnings("unchecked")
    static <A extends FlutterActivity> ActivityController<A> open(String device) throws Exception {
        setDevice(device);
        prepareDevice();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
        if (opened == null) {
            return null;
        }
        Class<A> driver = (Class<A>) Class.forName(opened.getComponent().getClassName());
        ActivityController<A> controller = Robolectric.buildActivity(driver, opened).create().start();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("wktech-db-migration".equals(thread.getName())) {
                thread.join();
            }
        }
        controller.resume();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** What a printer stand-in received, each image as "image WxH". */
    static List<String> shape(List<Object> received) {
        List<String> shape = new ArrayList<>();
        for (Object entry : received) {
            shape.add(entry instanceof Bitmap
                    ? "image " + ((Bitmap) entry).getWidth() + "x" + ((Bitmap) entry).getHeight()
                    : (String) entry);
        }
        return shape;
    }

    /** What a printer stand-in received, on one line: entries joined by "|", each image as "image". */
    static String outline(List<Object> received) {
        List<String> printed = new ArrayList<>();
        for (Object entry : received) {
            printed.add(entry instanceof Bitmap ? "image" : (String) entry);
        }
        return String.join("|", printed).replace("\n", "\\n");
    }

    static BinaryMessenger messenger(FlutterActivity activity) {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    static <R extends Reply> R send(FlutterActivity activity, String channel, String method, Object arguments, R reply) {
        messenger(activity).send(PREFIX + channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    static Reply call(FlutterActivity activity, String channel, String method, Object arguments) {
        return send(activity, channel, method, arguments, new Reply(channel + "/" + method));
    }

    static Reply call(FlutterActivity activity, String channel, String method) {
        return call(activity, channel, method, null);
    }

    /** What native code sends to Flutter on scanner_broadcast (onScan), in order. */
    static List<Map<?, ?>> listenForScans(FlutterActivity activity) {
        List<Map<?, ?>> scans = new ArrayList<>();
        messenger(activity).setFlutterHandler(PREFIX + "scanner_broadcast", (call, result) -> {
            if ("onScan".equals(call.method)) {
                scans.add((Map<?, ?>) call.arguments);
            }
        });
        return scans;
    }
}

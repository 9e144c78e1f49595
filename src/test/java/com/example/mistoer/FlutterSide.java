package com.example.mistoer;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Process;
import android.provider.Settings;

import java.io.File;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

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
     * install lacks.
     */
    static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d1e2b4a67");
        ShadowEnvironment.addExternalDir(new File(app.getFilesDir(), "sdcard").getPath());
        Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        Shadows.shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_DEFAULT);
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

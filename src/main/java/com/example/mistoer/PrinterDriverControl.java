/*
 * Exposes printer-driver information to Flutter through a method channel. The channel reports the
 * driver the activity was started with alongside a fresh detection result, so the two can be
 * compared. The class has only static members and cannot be instantiated.
 */
package com.example.mistoer;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public final class PrinterDriverControl {
    private static final String CHANNEL = "com.example.mistoer/printer_driver";

    private PrinterDriverControl() {
    }

    public static void register(FlutterActivity activity, BinaryMessenger messenger, String driver) {
        // The handler captures activity and driver, so every call answers for the activity that
        // registered it.
        new MethodChannel(messenger, CHANNEL).setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "getPrinterDriver":
                    Map<String, Object> data = new HashMap<>();
                    data.put("driver", driver);
                    data.put("fingerprint", MainActivity.getDeviceFingerprint());
                    // Detection runs again on each call and probes the vendor SDKs every time. A
                    // null result is reported as "unknown".
                    String detected = MainActivity.detectDriver(activity);
                    data.put("detected", detected == null ? "unknown" : detected);
                    result.success(data);
                    break;
                default:
                    // Any method name other than getPrinterDriver gets a not-implemented reply.
                    result.notImplemented();
                    break;
            }
        });
    }
}

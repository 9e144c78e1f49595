/*
 * Relays barcode text from Android broadcast intents to Dart over a method channel. One receiver
 * listens for a set of intent actions. When a matching broadcast arrives while the host is
 * resumed, the first nonempty string or byte-array extra among the configured keys is sent as an
 * onScan call carrying the code and the action. The host calls onResume and onPause to register
 * and unregister the receiver, and dispose to stop it for good. Dart may call configure at any
 * time to add actions and extra keys on top of the defaults, which re-registers the receiver with
 * the new filter.
 */
package com.example.mistoer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Forwards vendor scanner broadcasts to Flutter. */
final class ScannerBroadcastBridge {
    private static final String CHANNEL = "com.example.mistoer/scanner_broadcast";
    private static final String TAG = "ScannerBroadcast";
    private static final List<String> DEFAULT_ACTIONS = Arrays.asList(
        "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED", "com.scanner.result",
        "nlscan.action.SCANNER_RESULT", "android.intent.ACTION_DECODE_DATA",
        "com.android.server.scannerservice.broadcast", "scan.rcv.message",
        "com.scanner.broadcast", "android.intent.action.SCANRESULT",
        "com.honeywell.decode.intent.action.SCAN_RESULT",
        "com.honeywell.aidc.action.ACTION_BARCODE_DATA",
        "com.datalogic.decode.intent.action.SCAN");
    private static final List<String> DEFAULT_EXTRA_KEYS = Arrays.asList(
        "data", "barcode", "SCAN_BARCODE1", "SCAN_BARCODE2", "scannerdata",
        "value", "code", "barcodeData", "scanCode");
    private final Context context;
    private final MethodChannel channel;
    private Set<String> actions = new LinkedHashSet<>(DEFAULT_ACTIONS);
    /**
     * Iteration order matters here: extractCode tries keys in insertion order, so configured keys
     * are checked before the defaults.
     */
    private Set<String> extraKeys = new LinkedHashSet<>(DEFAULT_EXTRA_KEYS);
    private boolean resumed;
    private boolean registered;
    private boolean disposed;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context receiverContext, Intent intent) {
            // The resumed and disposed checks also drop any broadcast that is delivered after
            // onPause or dispose has run.
            if (!resumed || disposed || intent == null || !actions.contains(intent.getAction())) return;
            String code = extractCode(intent);
            if (code == null) return;
            Map<String, Object> event = new HashMap<>();
            event.put("code", code);
            event.put("action", intent.getAction());
            // Delivery failures only drop this one broadcast.
            try {
                channel.invokeMethod("onScan", event);
            } catch (RuntimeException error) {
                // Only the exception type is logged so payload text stays out of the logs.
                Log.w(TAG, "Could not deliver scanner result (" + error.getClass().getSimpleName() + ")");
            }
        }
    };

    ScannerBroadcastBridge(Context context, BinaryMessenger messenger) {
        this.context = context;
        channel = new MethodChannel(messenger, CHANNEL);
        channel.setMethodCallHandler((call, result) -> {
            if (!"configure".equals(call.method)) {
                result.notImplemented();
                return;
            }
            if (disposed) {
                result.error("SCANNER_DISPOSED", "Scanner receiver is no longer active", null);
                return;
            }
            try {
                // Both lists are validated before any field changes, so a rejected argument leaves
                // actions, extra keys and registration as they were.
                Set<String> configuredActions = mergeConfiguration(call.argument("actions"), DEFAULT_ACTIONS);
                Set<String> configuredExtraKeys = mergeConfiguration(call.argument("extraKeys"), DEFAULT_EXTRA_KEYS);
                Set<String> previousActions = actions;
                Set<String> previousExtraKeys = extraKeys;
                // Unregistering first is required because register returns early while registered
                // is true, so the new filter would otherwise never be applied.
                unregister();
                actions = configuredActions;
                extraKeys = configuredExtraKeys;
                // When paused, the new sets are only stored and take effect at the next onResume.
                // If registration fails, the old sets are restored and registered again so the
                // receiver keeps listening with its previous filter.
                if (resumed && !register()) {
                    actions = previousActions;
                    extraKeys = previousExtraKeys;
                    register();
                    result.error("SCANNER_REGISTRATION_FAILED", "Could not register scanner broadcasts", null);
                    return;
                }
                result.success(true);
            } catch (IllegalArgumentException error) {
                result.error("INVALID_SCANNER_CONFIGURATION", error.getMessage(), null);
            } catch (RuntimeException error) {
                result.error("INVALID_SCANNER_CONFIGURATION", "Invalid scanner configuration", null);
            }
        });
    }

    /**
     * Returns the caller's entries trimmed, deduplicated and in order, followed by any defaults
     * not already present. A null value yields only the defaults. For example, [" a ", "data"] for
     * extra keys gives a, data, barcode, SCAN_BARCODE1 and so on, with data kept in second place.
     */
    private static Set<String> mergeConfiguration(Object value, List<String> defaults) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (value != null) {
            if (!(value instanceof List<?>)) {
                throw new IllegalArgumentException("Scanner configuration must contain at most 32 strings");
            }
            List<?> configured = (List<?>) value;
            if (configured.size() > 32) throw new IllegalArgumentException("Scanner configuration must contain at most 32 strings");
            for (Object entry : configured) {
                // The 256-character limit is checked on the untrimmed entry, so surrounding spaces
                // count toward it.
                if (!(entry instanceof String) || ((String) entry).trim().isEmpty() || ((String) entry).length() > 256) {
                    throw new IllegalArgumentException(
                        "Scanner action and extra names must be nonempty strings of at most 256 characters");
                }
                result.add(((String) entry).trim());
            }
        }
        result.addAll(defaults);
        return result;
    }

    /**
     * Returns the first extra, in extraKeys order, whose trimmed text is nonempty. Byte arrays are
     * decoded as UTF-8, and other types are passed over. If the extras bundle cannot be read at
     * all, the result is null.
     */
    private String extractCode(Intent intent) {
        final Bundle extras;
        try {
            extras = intent.getExtras();
        } catch (RuntimeException error) {
            return null;
        }
        if (extras == null) return null;
        for (String key : extraKeys) {
            try {
                Object raw = extras.get(key);
                String value = raw instanceof String ? (String) raw
                    : raw instanceof byte[] ? new String((byte[]) raw, StandardCharsets.UTF_8) : null;
                if (value != null) {
                    String trimmed = value.trim();
                    if (!trimmed.isEmpty()) return trimmed;
                }
            } catch (RuntimeException ignored) {
                // Extras that cannot be read are skipped.
            }
        }
        return null;
    }

    /**
     * A registration failure is not reported here. Because resumed stays true, a later configure
     * call retries registration.
     */
    void onResume() {
        if (disposed) return;
        resumed = true;
        register();
    }

    void onPause() {
        resumed = false;
        unregister();
    }

    /**
     * disposed is set before onPause, so the receiver and configure both refuse work from this
     * point on. Clearing the handler stops further calls from Dart.
     */
    void dispose() {
        disposed = true;
        onPause();
        channel.setMethodCallHandler(null);
    }

    /**
     * Returns true without rebuilding the filter when the receiver is already registered. On
     * Android 13 and later the exported flag has to be given, and RECEIVER_EXPORTED lets
     * broadcasts sent by other apps reach the receiver.
     */
    private boolean register() {
        if (registered) return true;
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            registered = true;
            return true;
        } catch (RuntimeException error) {
            Log.w(TAG, "Could not register scanner receiver (" + error.getClass().getSimpleName() + ")");
            return false;
        }
    }

    private void unregister() {
        if (!registered) return;
        try {
            context.unregisterReceiver(receiver);
        } catch (RuntimeException error) {
            Log.w(TAG, "Could not unregister scanner receiver (" + error.getClass().getSimpleName() + ")");
        } finally {
            // Clearing the flag in finally means a failed unregister cannot block a later
            // register.
            registered = false;
        }
    }
}

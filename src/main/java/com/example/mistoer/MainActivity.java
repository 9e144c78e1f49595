/*
 * Entry activity that picks a printer driver from Build fields and vendor SDK probes. It then
 * starts the matching driver activity and finishes itself. If nothing matches, it shows a dialog
 * that cannot be dismissed and offers a retry. detectDriver and getDeviceFingerprint are static
 * and public, so PrinterDriverControl can call them again later without an activity instance.
 */
package com.example.mistoer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.example.lc_print_sdk.PrintUtil;
import com.rsk.api.RskApi;

import java.util.Locale;

public class MainActivity extends Activity {

    public static final String DRIVER_SUNMI = "sunmi";
    public static final String DRIVER_HIPOS = "hipos_k60";
    public static final String DRIVER_NF5502 = "nf5502";

    private static final String TAG = "PrinterSelector";
    private static final String SUNMI_SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String driver = detectDriver(this);
        if (driver == null) {
            showUnsupportedDevice();
        } else {
            launchDriver(driver);
        }
    }

    /**
     * Joins five trimmed Build fields with "|". A null field becomes empty, leaving adjacent
     * separators such as "a||c|d|e". The result is shown in the unsupported dialog, written to the
     * log and returned over the Flutter channel.
     */
    public static String getDeviceFingerprint() {
        return safe(Build.MANUFACTURER)
                + "|" + safe(Build.BRAND)
                + "|" + safe(Build.MODEL)
                + "|" + safe(Build.DEVICE)
                + "|" + safe(Build.PRODUCT);
    }

    /**
     * The checks run in a fixed order and the first match wins. Sunmi comes first, then NF5502 by
     * SDK and then by name, then HIPOS by model and then by RSK device type. A device that matches
     * more than one check gets the earliest driver. All fields are lower-cased with Locale.ROOT,
     * so matching does not depend on the device's language.
     */
    public static String detectDriver(Context context) {
        String manufacturer = safe(Build.MANUFACTURER).toLowerCase(Locale.ROOT);
        String brand = safe(Build.BRAND).toLowerCase(Locale.ROOT);
        String model = safe(Build.MODEL).toLowerCase(Locale.ROOT);
        String device = safe(Build.DEVICE).toLowerCase(Locale.ROOT);
        String product = safe(Build.PRODUCT).toLowerCase(Locale.ROOT);

        if (manufacturer.contains("sunmi")
                || brand.contains("sunmi")
                || model.contains("sunmi")
                || isPackageInstalled(context, SUNMI_SERVICE_PACKAGE)) {
            return DRIVER_SUNMI;
        }

        // NF5502: check the LC Print SDK first.
        try {
            // Any positive return from the LC Print SDK selects NF5502 before name matching.
            // Throwable is caught so that an Error from the SDK call, such as a missing native
            // library, only logs a warning and detection continues.
            if (PrintUtil.getSupportPrint() > 0) {
                return DRIVER_NF5502;
            }
        } catch (Throwable e) {
            Log.w(TAG, "LC Print capability check failed", e);
        }

        // The bare "5502" test matches any model containing those digits, for example "x5502a".
        if (model.contains("nf5502")
                || model.contains("5502")
                || device.contains("nf5502")
                || product.contains("nf5502")) {
            return DRIVER_NF5502;
        }

        if (model.contains("spda-pro") || model.contains("spda_pro")) {
            return DRIVER_HIPOS;
        }

        // Only the listed RSK device type codes select HIPOS. They are the same codes that
        // PrinterUtils.init maps to specific serial ports.
        try {
            int rskDeviceType = RskApi.GetDevice();
            if (rskDeviceType == 8
                    || rskDeviceType == 11
                    || rskDeviceType == 12
                    || rskDeviceType == 14
                    || rskDeviceType == 15
                    || rskDeviceType == 2290
                    || rskDeviceType == 6225
                    || rskDeviceType == 7885) {
                Log.i(TAG, "Detected RSK device type " + rskDeviceType);
                return DRIVER_HIPOS;
            }
        } catch (Throwable e) {
            Log.w(TAG, "RSK capability check failed", e);
        }

        // No check matched; callers treat null as an unsupported device.
        return null;
    }

    /**
     * An absent package and any other RuntimeException from the package manager both count as not
     * installed; only the second is logged.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to inspect package " + packageName, e);
            return false;
        }
    }

    private void showUnsupportedDevice() {
        String fingerprint = getDeviceFingerprint();
        // The dialog cannot be cancelled, so the user must choose. Retry calls recreate(), which
        // runs onCreate and detectDriver again; close finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle("无法识别打印设备")
                .setMessage("此设备未匹配 HIPOS、Sunmi 或 NF5502 打印模块。\n"
                        + "设备：" + fingerprint)
                .setCancelable(false)
                .setPositiveButton("重新检测", (dialog, which) -> recreate())
                .setNegativeButton("关闭", (dialog, which) -> finish())
                .show();
    }

    /**
     * An unknown driver string falls back to the unsupported dialog rather than starting an
     * activity.
     */
    private void launchDriver(String driver) {
        Class<?> activityClass;
        if (DRIVER_HIPOS.equals(driver)) {
            activityClass = HiposActivity.class;
        } else if (DRIVER_SUNMI.equals(driver)) {
            activityClass = SunmiActivity.class;
        } else if (DRIVER_NF5502.equals(driver)) {
            activityClass = Nf5502Activity.class;
        } else {
            showUnsupportedDevice();
            return;
        }

        Log.i(TAG, "Selected " + driver + " for " + getDeviceFingerprint());
        Intent intent = new Intent(this, activityClass);
        // The chosen driver is passed to the target activity under "printer_driver".
        intent.putExtra("printer_driver", driver);
        startActivity(intent);
        // Finishing removes the selector from the back stack, so Back from the driver activity
        // does not rerun detection.
        finish();
    }

    /**
     * Maps null to an empty string and trims, so the contains checks never see null or stray
     * whitespace.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}

/*
 * Bridges a Flutter app to a built-in label and receipt printer and to a few device services, each
 * exposed through a named MethodChannel registered in onCreate. Label printing reads settings row
 * id 1 of the prints table in the local wktech.db, sets paper options on PrintUtil, builds text
 * lines or bitmaps for the configured label size and layout mode, then feeds the paper. Its
 * Flutter result is kept in currentPrintResult and answered later by the printer event listener.
 * Receipt printing reads one sale from sale_summary and sale_details and replies as soon as the
 * lines are queued. Every printing path must call ensurePrinterReady first, because that call both
 * creates PrintUtil and registers the listener.
 */
package com.example.mistoer;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.example.lc_print_sdk.PrintUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.EnumMap;
import java.util.List;

public class Nf5502Activity extends FlutterActivity {
    /**
     * Channel names must match, character for character, the names the Dart side opens. CHANNEL
     * and POS_PRINT_CHANNEL both route printReceipt to the same receipt handler.
     */
    private static final String CHANNEL = "com.example.mistoer/print";
    private static final String POS_PRINT_CHANNEL = "com.example.mistoer/POSprint";
    private static final String LIST_PRINT_CHANNEL = "com.example.mistoer/listprint";
    private static final String SERIAL_CHANNEL = "com.example.mistoer/serial";
    private static final String LAN_DISCOVERY_CHANNEL = "com.example.mistoer/lan_discovery";
    private static final String INSTALL_CHANNEL = "com.example.mistoer/install";
    private static final String SCAN_CHANNEL = "com.example.mistoer/scan";
    /**
     * Request code passed to requestPermissions for READ_PHONE_STATE. onRequestPermissionsResult
     * compares against it so that a reply to any other request never touches pendingSerialResult.
     */
    private static final int REQUEST_READ_PHONE_STATE = 1001;
    
    /**
     * Created lazily by ensurePrinterReady. Null means the printer has not been set up yet or the
     * last attempt threw; the next print request then tries again.
     */
    private PrintUtil printUtil;
    /**
     * The single slot for a label print that is waiting on the printer callback. handlePrintLabel
     * fills it, the listener answers it and then sets it to null. A second printLabel that arrives
     * before the callback replaces the first result.
     */
    private MethodChannel.Result currentPrintResult;
    /**
     * Flutter result of a getSerial call that is waiting on the permission dialog. It is answered
     * and cleared in onRequestPermissionsResult. There is one slot, so a newer call replaces an
     * older one.
     */
    private MethodChannel.Result pendingSerialResult;
    /**
     * Created on first use by getOrCreateLanDiscoveryLock and kept for the life of the activity,
     * so acquire and release always act on the same lock object.
     */
    private WifiManager.MulticastLock lanDiscoveryLock;
    /**
     * Receives this activity's lifecycle events from onResume, onPause and onDestroy. It is null
     * only before onCreate has run.
     */
    private ScannerBroadcastBridge scannerBroadcastBridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate, because FlutterActivity sets up the engine there, and the
        // bridge and every channel below need that engine's binary messenger.
        scannerBroadcastBridge = new ScannerBroadcastBridge(
            this,
            getFlutterEngine().getDartExecutor().getBinaryMessenger()
        );

        // 打印机在首次使用时才初始化
        Log.d("PrintDebug", "Deferring PrintUtil initialization until first use");

        // printLabel replies only later, when the printer reports a result through the listener.
        // printReceipt replies as soon as its lines are queued.
        new MethodChannel(
                getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                CHANNEL)
                .setMethodCallHandler(
                        new MethodChannel.MethodCallHandler() {
                            @Override
                            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                                if (call.method.equals("printLabel")) {
                                    handlePrintLabel(call, result);
                                } else if (call.method.equals("printReceipt")) {
                                    handlePOSPrintReceipt(call, result);
                                } else {
                                    result.notImplemented();
                                }
                            }
                        }
                );
                
        // 设置POS打印机通道
        new MethodChannel(
                getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                POS_PRINT_CHANNEL)
                .setMethodCallHandler(
                        new MethodChannel.MethodCallHandler() {
                            @Override
                            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                                // The receipt path here is the same one the print and list
                                // channels use, so all three produce identical receipts.
                                if (call.method.equals("printReceipt")) {
                                    handlePOSPrintReceipt(call, result);
                                } else if (call.method.equals("checkPrinterStatus")) {
                                    // The answer is true whenever PrintUtil initializes. It is
                                    // false only when initialization fails or an exception
                                    // escapes.
                                    checkPrinterStatus(result);
                                } else {
                                    result.notImplemented();
                                }
                            }
                        }
                );
                
        // 设置列表打印机通道
        new MethodChannel(
                getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                LIST_PRINT_CHANNEL)
                .setMethodCallHandler(
                        new MethodChannel.MethodCallHandler() {
                            @Override
                            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                                if (call.method.equals("printReceipt")) {
                                    // The list channel calls handlePOSPrintReceipt directly, so a
                                    // list print is the same database-driven receipt that is keyed
                                    // by saleOrderNumber.
                                    handlePOSPrintReceipt(call, result);
                                } else {
                                    result.notImplemented();
                                }
                            }
                        }
                );
                
        // 设置序列号通道
        new MethodChannel(
                getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                SERIAL_CHANNEL)
                .setMethodCallHandler(
                        new MethodChannel.MethodCallHandler() {
                            @Override
                            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                                // Both method names resolve to the same identifier lookup, which
                                // may return an IMEI, an ANDROID_ID or a build serial, depending
                                // on API level and permission.
                                if (call.method.equals("getSerial") || call.method.equals("getDeviceSerial")) {
                                    // 检查并请求READ_PHONE_STATE权限（仅在Android 6.0+需要）
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // On API 23 and later, READ_PHONE_STATE is a runtime
                                        // permission. Without it, the result is parked and the
                                        // dialog is shown, and the reply comes from
                                        // onRequestPermissionsResult.
                                        if (ContextCompat.checkSelfPermission(Nf5502Activity.this,
                                                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                            // 没有权限，请求权限
                                            pendingSerialResult = result;
                                            ActivityCompat.requestPermissions(Nf5502Activity.this,
                                                    new String[]{Manifest.permission.READ_PHONE_STATE},
                                                    REQUEST_READ_PHONE_STATE);
                                            // Returning without answering is intentional. The
                                            // parked result in pendingSerialResult is answered
                                            // once the user responds to the dialog.
                                            return;
                                        }
                                    }
                                    
                                    // 有权限或不需要权限，直接获取IMEI
                                    String deviceId = getDeviceIMEI();
                                    // getDeviceIMEI may return null or an empty string after all
                                    // of its fallbacks fail. Both cases are reported to Flutter as
                                    // UNAVAILABLE.
                                    if (deviceId != null && !deviceId.isEmpty()) {
                                        result.success(deviceId);
                                    } else {
                                        result.error("UNAVAILABLE", "Failed to get Device IMEI", null);
                                    }
                                } else {
                                    result.notImplemented();
                                }
                            }
                        }
                );
                
        // 设置APK安装通道
        new MethodChannel(
                getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                INSTALL_CHANNEL)
                .setMethodCallHandler(
                        (call, result) -> {
                            if (call.method.equals("installApk")) {
                                // Either argument may be null if Dart omits it. A null filePath
                                // makes new File throw inside installApk, which then replies
                                // INSTALL_ERROR.
                                String filePath = call.argument("filePath");
                                String fileName = call.argument("fileName");
                                installApk(this, filePath, fileName, result);
                            } else {
                                result.notImplemented();
                            }
                        }
                );

        // 设置扫码通道
        new MethodChannel(
                getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                SCAN_CHANNEL)
                .setMethodCallHandler(
                        (call, result) -> {
                            if (call.method.equals("startScan")) {
                                // Answers at once with an empty string. Nothing is started from
                                // this handler.
                                result.success("");
                            } else {
                                result.notImplemented();
                            }
                        }
                );

        // 设置局域网发现MulticastLock通道
        new MethodChannel(
                getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                LAN_DISCOVERY_CHANNEL)
                .setMethodCallHandler(
                        (call, result) -> {
                            if (call.method.equals("acquireMulticastLock")) {
                                // Acquiring twice is harmless: acquireLanDiscoveryMulticastLock
                                // only calls acquire when the lock is not already held, and it
                                // answers true in both cases.
                                acquireLanDiscoveryMulticastLock(result);
                            } else if (call.method.equals("releaseMulticastLock")) {
                                releaseLanDiscoveryMulticastLock();
                                // Always answers true, even when no lock exists or the release
                                // threw; such errors are only logged inside
                                // releaseLanDiscoveryMulticastLock.
                                result.success(true);
                            } else {
                                result.notImplemented();
                            }
                        }
                );

        // 注册统一打印控制通道（nf5502 专用）
        PrinterDriverControl.register(this,
            getFlutterEngine().getDartExecutor().getBinaryMessenger(),
            MainActivity.DRIVER_NF5502);
    }

    /**
     * Synchronized, so concurrent first prints cannot create the instance or register the listener
     * twice. After one success, later calls return true at once. After a failure the field is
     * reset, so the next call starts over.
     */
    private synchronized boolean ensurePrinterReady() {
        if (printUtil != null) {
            return true;
        }

        try {
            // Any Throwable from the library, including errors raised while loading it, lands in
            // the catch below instead of crashing the activity.
            printUtil = PrintUtil.getInstance(this);
            if (printUtil == null) {
                Log.w("PrintDebug", "PrintUtil instance is null");
                return false;
            }

            // 注册打印结果回调监听
            PrintUtil.setPrintEventListener(new PrintUtil.PrinterBinderListener() {
                @Override
                public void onPrintCallback(int code) {
                    // Only handlePrintLabel fills currentPrintResult, so callbacks that arrive
                    // while no label print is waiting are dropped. Clearing the field after use
                    // means one callback answers one Flutter call.
                    if (currentPrintResult != null) {
                        handlePrintCallback(code, currentPrintResult);
                        currentPrintResult = null;
                    }
                }

                @Override
                public void onVersion(String version) {
                    Log.d("PrintDebug", "Printer version: " + version);
                }
            });

            return true;
        } catch (Throwable throwable) {
            Log.e("PrintDebug", "Failed to initialize PrintUtil", throwable);
            // Clearing the field means the next call to ensurePrinterReady retries instead of
            // treating a half-initialized instance as ready.
            printUtil = null;
            return false;
        }
    }

    /**
     * Lazily builds one multicast lock from the application context, which outlives this activity.
     * It returns null only when the Wi-Fi system service is unavailable, and callers must handle
     * that null.
     */
    private WifiManager.MulticastLock getOrCreateLanDiscoveryLock() {
        if (lanDiscoveryLock != null) {
            return lanDiscoveryLock;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }

        lanDiscoveryLock = wifiManager.createMulticastLock("mistoer_lan_discovery");
        // With reference counting off, a single release frees the lock however many times acquire
        // ran. That matches the isHeld checks in the acquire and release helpers.
        lanDiscoveryLock.setReferenceCounted(false);
        return lanDiscoveryLock;
    }

    /**
     * Replies true once the lock is held, whether this call acquired it or it was already held. A
     * SecurityException is reported with code SECURITY and any other failure with code ERROR, so
     * Dart can tell the two apart.
     */
    private void acquireLanDiscoveryMulticastLock(MethodChannel.Result result) {
        try {
            WifiManager.MulticastLock lock = getOrCreateLanDiscoveryLock();
            if (lock == null) {
                result.error("UNAVAILABLE", "WifiManager unavailable", null);
                return;
            }

            if (!lock.isHeld()) {
                lock.acquire();
                Log.d("LanDiscovery", "MulticastLock acquired");
            }

            result.success(true);
        } catch (SecurityException e) {
            Log.e("LanDiscovery", "Failed to acquire MulticastLock", e);
            result.error("SECURITY", "Failed to acquire MulticastLock: " + e.getMessage(), null);
        } catch (Exception e) {
            Log.e("LanDiscovery", "Unexpected error acquiring MulticastLock", e);
            result.error("ERROR", "Failed to acquire MulticastLock: " + e.getMessage(), null);
        }
    }

    /**
     * Does nothing when the lock was never created or is not held, so it can be called both from
     * the channel and from onDestroy. Failures are logged and never thrown.
     */
    private void releaseLanDiscoveryMulticastLock() {
        try {
            if (lanDiscoveryLock != null && lanDiscoveryLock.isHeld()) {
                lanDiscoveryLock.release();
                Log.d("LanDiscovery", "MulticastLock released");
            }
        } catch (Exception e) {
            Log.e("LanDiscovery", "Failed to release MulticastLock", e);
        }
    }

    /**
     * Returns the first usable identifier in order of preference. On API 29 and later it uses
     * ANDROID_ID. On API 26 to 28 it uses TelephonyManager.getImei, and below that getDeviceId.
     * Then it falls back to ANDROID_ID, and last to the build serial. A SecurityException at any
     * telephony step falls through to the next step, and any other exception yields null.
     */
    private String getDeviceIMEI() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用 android_id 作为替代
                String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                // ANDROID_ID is accepted only when it is non-empty and differs from one specific
                // fixed value. Otherwise control continues to the shared fallbacks after the
                // version branches.
                if (androidId != null && !androidId.isEmpty() && !"9774d56d682e549c".equals(androidId)) {
                    return androidId;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8-9 尝试获取 IMEI
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    try {
                        // getImei exists from API 26, which is why this branch is limited to
                        // Android 8 and 9. Without READ_PHONE_STATE it throws SecurityException,
                        // which is caught so the ANDROID_ID fallback still runs.
                        String imei = telephonyManager.getImei();
                        if (imei != null && !imei.isEmpty()) {
                            return imei;
                        }
                    } catch (SecurityException e) {
                        // 如果没有权限，使用 android_id 作为替代
                        Log.w("DeviceId", "No permission to get IMEI, using ANDROID_ID");
                    }
                }
            } else {
                // Android 7及以下尝试获取Device ID（IMEI）
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    try {
                        String deviceId = telephonyManager.getDeviceId();
                        if (deviceId != null && !deviceId.isEmpty()) {
                            return deviceId;
                        }
                    } catch (SecurityException e) {
                        // 如果没有权限，使用 android_id 作为替代
                        Log.w("DeviceId", "No permission to get IMEI, using ANDROID_ID");
                    }
                }
            }
            
            // 如果都无法获取，使用 Settings.Secure.ANDROID_ID 作为替代
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // The generic fallback for every API level once the version-specific lookup produced
            // nothing.
            if (androidId != null && !androidId.isEmpty()) {
                return androidId;
            }
            
            // 最后的备选方案：使用设备序列号
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // On API 26 and later, getSerial can throw SecurityException without
                    // phone-state permission. In that case the method ends with null, and the
                    // caller reports UNAVAILABLE.
                    String serial = Build.getSerial();
                    return serial;
                } catch (SecurityException e) {
                    Log.w("DeviceId", "No permission to get serial number");
                }
            } else {
                return Build.SERIAL;
            }
        } catch (Exception e) {
            Log.e("DeviceId", "Error getting device ID: " + e.getMessage());
        }
        return null;
    }
    
    /**
     * Completes a getSerial call that was parked while the permission dialog was shown. An empty
     * grantResults array, which occurs when the request is interrupted, is treated as a denial. A
     * denial skips the telephony lookups and answers with ANDROID_ID only.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == REQUEST_READ_PHONE_STATE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限被授予，获取IMEI
                if (pendingSerialResult != null) {
                    // Now that the permission is granted, the full fallback chain runs again, so
                    // on API 28 and below the IMEI or device ID can be returned.
                    String deviceId = getDeviceIMEI();
                    if (deviceId != null && !deviceId.isEmpty()) {
                        pendingSerialResult.success(deviceId);
                    } else {
                        pendingSerialResult.error("UNAVAILABLE", "Failed to get Device IMEI", null);
                    }
                    // Cleared after answering so that a second permission callback cannot reply to
                    // the same Flutter call twice.
                    pendingSerialResult = null;
                }
            } else {
                // 权限被拒绝，直接使用 ANDROID_ID 作为替代
                if (pendingSerialResult != null) {
                    Log.w("DeviceId", "READ_PHONE_STATE permission denied, using ANDROID_ID as fallback");
                    // When the user denies, ANDROID_ID alone is used, because every
                    // telephony-based lookup would throw SecurityException anyway.
                    String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (androidId != null && !androidId.isEmpty()) {
                        pendingSerialResult.success(androidId);
                    } else {
                        pendingSerialResult.error("UNAVAILABLE", "Failed to get Device ID", null);
                    }
                    pendingSerialResult = null;
                }
            }
        }
    }

    
    /**
     * Opens the system package installer for an APK already on disk. When the file exists and the
     * intent starts, the process is killed right away, so Flutter only ever receives a reply on
     * the error paths.
     */
    static void installApk(Context context, String filePath, String fileName, MethodChannel.Result result) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                Log.d("APK Install", "Installing APK from: " + filePath + " with file name: " + fileName);
                
                // 安装APK
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkUri = FileProvider.getUriForFile(
                        context,
                        context.getPackageName() + ".provider",
                        file
                    );
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    // The installer reads the APK through the content Uri, so it needs this
                    // temporary read grant. Without it, the installer cannot open the file.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                }
                // NEW_TASK lets the installer keep running in its own task after this process is
                // killed right afterwards.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                
                // 终止当前进程
                android.os.Process.killProcess(android.os.Process.myPid());

            } else {
                // The path is echoed back so the Dart side can show which download location was
                // missing.
                result.error("FILE_NOT_FOUND", "APK file not found at " + filePath, null);
            }
        } catch (Exception e) {
            Log.e("APK Install", "Failed to install APK: " + e.getMessage(), e);
            result.error("INSTALL_ERROR", "Failed to install APK: " + e.getMessage(), null);
        }
    }
    
    /**
     * Kills every running process of this app whose process name equals the package name, which
     * includes the current process.
     */
    private void terminateAppProcesses() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
        
        for (ActivityManager.RunningAppProcessInfo processInfo : processList) {
            if (processInfo.processName.equals(getPackageName())) {
                android.os.Process.killProcess(processInfo.pid);
            }
        }
    }

    /**
     * Prints one product label. It checks the printer, parks the Flutter result, reads the label
     * settings row, sets the paper options, calls PrintUtil.start, and renders the layout chosen
     * by small_labe and the mode columns. It then finishes with a feed that depends on print_mode.
     * The reply usually arrives through the printer listener, while database errors, unsupported
     * sizes and exceptions reply directly.
     */
    private void handlePrintLabel(MethodCall call, MethodChannel.Result result) {
        try {
            // Initialization must succeed before currentPrintResult is stored, since the listener
            // that answers it is registered inside ensurePrinterReady.
            if (!ensurePrinterReady()) {
                result.error("PRINTER_ERROR", "NF5502打印机初始化失败", null);
                return;
            }

            // 保存当前的打印结果回调
            currentPrintResult = result;

            // 从Flutter获取标签数据
            String productNameLabel = call.argument("productNameLabel");
            // Any of these arguments may be null when Dart omits them. The layout helpers guard
            // with safeText, singleLine or explicit null checks before drawing.
            String retailPriceLabel = call.argument("retailPriceLabel");
            String memberPriceLabel = call.argument("memberPriceLabel");
            String dualRetailPriceLabel = call.argument("dualRetailPriceLabel");
            String dualMemberPriceLabel = call.argument("dualMemberPriceLabel");
            String articuloID = call.argument("articuloID");
            String nombreES = call.argument("nombreES");
            String codigoBarra = call.argument("codigoBarra");
            String precioDetalle = call.argument("precioDetalle");
            String precioMayor = call.argument("precioMayor");

            // 特价与单位参数
            String precioEspecial = call.argument("precioEspecial");
            // The special price and unit name are drawn only in the info rows of the 40x30 and red
            // 58x40 layouts, and only when the article ID is hidden there.
            String unidadNombre = call.argument("unidadNombre");

            // 从数据库获取打印设置
            SQLiteDatabase db = openOrCreateDatabase("wktech.db", MODE_PRIVATE, null);
            
            try {
                // If any column in the SELECT is missing from the prints table, rawQuery throws.
                // The inner catch then answers PRINT_ERROR.
                Cursor cursor = null;
                
                // 获取完整的打印设置
                cursor = db.rawQuery("SELECT store_name, labe1, labe2, print_mode, beizhu, " +
                        "small_labe, font, discount_label_mode, standard_label_labe1, standard_label_labe2, " +
                        "double_row_label_labe1, double_row_label_labe2, dual_price_label_font_size, " +
                        "price_font_size_58x40, price_font_size_40x30, line_spacing_40x30, " +
                        "store_name_font_size_58x40, standard_price_font_size, standard_wholesale_price_font_size, " +
                        "standard_retail_price_label_font_size, standard_wholesale_price_label_font_size, " +
                        "standard_store_name_font_size, standard_product_name_font_size, " +
                        "discount_price_font_size, discount_wholesale_price_font_size, " +
                        "discount_store_name_font_size, discount_product_name_font_size, " +
                        "double_row_price_font_size, double_row_store_name_font_size, " +
                        "show_store_name, show_articulo_id, label_40x30_mode, currency_symbol, currency_symbol_position, " +
                        "label_58x40_mode, hide_product_name_in_shelf_mode, hide_price_in_shelf_mode, " +
                        "shelf_mode_barcode_height, shelf_mode_top_blank_lines, shelf_mode_article_font_size " +
                        "FROM prints WHERE id = 1", null);
                
                // All settings come from the single row with id 1. With no such row, nothing is
                // printed and DB_ERROR is returned.
                if (cursor != null && cursor.moveToFirst()) {
                    // 获取打印设置
                    String storeName = cursor.getString(cursor.getColumnIndex("store_name"));
                    int labe1 = cursor.getInt(cursor.getColumnIndex("labe1"));
                    int labe2 = cursor.getInt(cursor.getColumnIndex("labe2"));
                    int printMode = cursor.getInt(cursor.getColumnIndex("print_mode"));
                    String beizhu = cursor.getString(cursor.getColumnIndex("beizhu"));
                    // small_labe picks the label size. In the dispatch below, 1 is 30x20, 2 is
                    // 40x30 and 3 is 58x40, and any other value falls back to the 58x40 standard
                    // layout.
                    int sizeSetting = cursor.getInt(cursor.getColumnIndex("small_labe"));
                    int fontSize = cursor.getInt(cursor.getColumnIndex("font"));
                    int price_font_size_40x30 = cursor.getInt(cursor.getColumnIndex("price_font_size_40x30"));
                    int line_spacing_40x30 = cursor.getInt(cursor.getColumnIndex("line_spacing_40x30"));

                    // 兼容旧版本：small_labe=0 自动迁移为3（58x40mm）
                    if (sizeSetting == 0) {
                        // The update is written back so that later reads see 3. The local variable
                        // is set as well, so this print already uses the 58x40 path.
                        db.execSQL("UPDATE prints SET small_labe = 3 WHERE id = 1");
                        Log.d("PrintService", "旧版small_labe=0已自动迁移为58x40mm");
                        sizeSetting = 3;
                    }

                    // 58*40mm专用参数
                    int discountLabelMode = cursor.getInt(cursor.getColumnIndex("discount_label_mode"));
                    // These four columns are read as strings and parsed to ints later. A null or
                    // non-numeric value throws NumberFormatException, which ends the print with
                    // PRINT_ERROR.
                    String standardLabelLabel1Str = cursor.getString(cursor.getColumnIndex("standard_label_labe1"));
                    String standardLabelLabel2Str = cursor.getString(cursor.getColumnIndex("standard_label_labe2"));
                    String doubleRowLabelLabel1Str = cursor.getString(cursor.getColumnIndex("double_row_label_labe1"));
                    String doubleRowLabelLabel2Str = cursor.getString(cursor.getColumnIndex("double_row_label_labe2"));
                    int priceFontSize58x40 = cursor.getInt(cursor.getColumnIndex("price_font_size_58x40"));

                    // 字体大小参数
                    int storeNameFontSize58x40 = cursor.getInt(cursor.getColumnIndex("store_name_font_size_58x40"));
                    int standardPriceFontSize = cursor.getInt(cursor.getColumnIndex("standard_price_font_size"));
                    int standardWholesalePriceFontSize = cursor.getInt(cursor.getColumnIndex("standard_wholesale_price_font_size"));
                    int standardRetailPriceLabelFontSize = cursor.getInt(cursor.getColumnIndex("standard_retail_price_label_font_size"));
                    int standardWholesalePriceLabelFontSize = cursor.getInt(cursor.getColumnIndex("standard_wholesale_price_label_font_size"));
                    int standardStoreNameFontSize = cursor.getInt(cursor.getColumnIndex("standard_store_name_font_size"));
                    int standardProductNameFontSize = cursor.getInt(cursor.getColumnIndex("standard_product_name_font_size"));
                    int discountPriceFontSize = cursor.getInt(cursor.getColumnIndex("discount_price_font_size"));
                    int discountWholesalePriceFontSize = cursor.getInt(cursor.getColumnIndex("discount_wholesale_price_font_size"));
                    int discountStoreNameFontSize = cursor.getInt(cursor.getColumnIndex("discount_store_name_font_size"));
                    int discountProductNameFontSize = cursor.getInt(cursor.getColumnIndex("discount_product_name_font_size"));
                    // 限制名称字体大小范围 (16-36)
                    discountProductNameFontSize = Math.max(16, Math.min(discountProductNameFontSize, 36));

                    // The double-row sizes feed only the red 58x40 layout. doubleRowPriceFontSize
                    // also drives the big right-hand value of the dual-price bitmap there.
                    int doubleRowPriceFontSize = cursor.getInt(cursor.getColumnIndex("double_row_price_font_size"));
                    int doubleRowStoreNameFontSize = cursor.getInt(cursor.getColumnIndex("double_row_store_name_font_size"));
                    // 58x40专用：双价标签字体大小（仅用于58x40多价标签模式）
                    int dual_price_label_font_size = cursor.getInt(cursor.getColumnIndex("dual_price_label_font_size"));

                    // 显示控制
                    boolean show_store_name = cursor.getInt(cursor.getColumnIndex("show_store_name")) == 1;
                    boolean show_articulo_id = cursor.getInt(cursor.getColumnIndex("show_articulo_id")) == 1;

                    // 40x30专用模式
                    int label_40x30_mode = cursor.getInt(cursor.getColumnIndex("label_40x30_mode"));
                    // label_58x40_mode values 1 and 2 select the full-width shelf and product
                    // bitmaps, which take priority over discount_label_mode inside
                    // print58x40Label.
                    int labelSizeMode = cursor.getInt(cursor.getColumnIndex("label_58x40_mode"));

                    // 58*40 货架/商品满宽标签参数
                    int hideProductNameInShelfMode = cursor.getInt(cursor.getColumnIndex("hide_product_name_in_shelf_mode"));
                    int hidePriceInShelfMode = cursor.getInt(cursor.getColumnIndex("hide_price_in_shelf_mode"));
                    // Stored values are clamped before use, so a barcode height of 150 becomes
                    // 100, a blank line count of -2 becomes 0, and an article font of 20 becomes
                    // 30.
                    int shelfModeBarcodeHeight = Math.max(30, Math.min(100, cursor.getInt(cursor.getColumnIndex("shelf_mode_barcode_height"))));
                    int shelfModeTopBlankLines = Math.max(0, Math.min(10, cursor.getInt(cursor.getColumnIndex("shelf_mode_top_blank_lines"))));
                    int shelfModeArticleFontSize = Math.max(30, Math.min(160, cursor.getInt(cursor.getColumnIndex("shelf_mode_article_font_size"))));

                    // 货币设置
                    String currencySymbol = cursor.getString(cursor.getColumnIndex("currency_symbol"));
                    // In createSunmi40x30InfoRow, position 1 puts the symbol before the price, and
                    // any other value puts it after.
                    int currencySymbolPosition = cursor.getInt(cursor.getColumnIndex("currency_symbol_position"));

                    // 转换价格标签字符串为整数
                    int displayLabel1 = labe1;
                    int displayLabel2 = labe2;

                    // 根据58x40折扣模式选择价格类型
                    if (discountLabelMode == 0) { // 标准模式
                        // In standard mode (0) and red mode (2) the per-mode string columns
                        // replace labe1 and labe2, while discount mode (1) keeps the raw columns.
                        // The parsing runs whatever the label size, so an unparsable string fails
                        // even 30x20 and 40x30 prints. The resulting displayLabel values are used
                        // only by those two sizes.
                        displayLabel1 = Integer.parseInt(standardLabelLabel1Str);
                        displayLabel2 = Integer.parseInt(standardLabelLabel2Str);
                    } else if (discountLabelMode == 2) { // 红色标签模式（双价格）
                        displayLabel1 = Integer.parseInt(doubleRowLabelLabel1Str);
                        displayLabel2 = Integer.parseInt(doubleRowLabelLabel2Str);
                    }

                    // The cursor is closed here because every value has been copied into locals.
                    // Nothing after this point reads it.
                    cursor.close();
                    
                    // 根据打印模式调用相应的纸张控制方法
                    if (printMode == 0) {
                        // 小票纸模式（热敏）
                        PrintUtil.printEnableMark(false);  // 关闭黑标检测
                        // Print mode 0 is plain thermal roll, with black-mark detection off and an
                        // unwind of 20. Mode 2 and any unknown mode are treated as label stock,
                        // with the mark on and an unwind of 70. All modes use concentration 25.
                        PrintUtil.printConcentration(25);  // 设置浓度为25
                        PrintUtil.setUnwindPaperLen(20);  // 设置回纸距离2行
                        Log.d("PrintService", "小票纸模式：关闭黑标检测，设置回纸2行");
                    } else if (printMode == 2) {
                        // 标签纸模式
                        PrintUtil.printEnableMark(true);  // 开启黑标检测
                        PrintUtil.printConcentration(25);  // 设置浓度为25
                        PrintUtil.setUnwindPaperLen(70);  // 设置回纸距离70，标签模式
                        Log.d("PrintService", "标签纸模式：开启黑标检测");
                    } else {
                        // 其他打印模式按标签模式处理
                        PrintUtil.printEnableMark(true);  // 开启黑标检测
                        PrintUtil.printConcentration(25);  // 设置浓度为25
                        PrintUtil.setUnwindPaperLen(70);  // 设置回纸距离70
                        Log.w("PrintService", "未知打印模式: " + printMode + "，默认使用标签模式");
                    }
                    
                    // 开始打印数据
                    PrintUtil.start();
                    // start() runs once here, before any content. At the end, modes other than 2
                    // call start() again, while mode 2 calls printGoToNextMark on the instance
                    // instead.
                    Log.d("PrintService", "标签打印开始：执行回纸操作");

                    // 根据标签尺寸设置选择打印布局
                    if (sizeSetting == 3) {
                        // 58*40mm专用逻辑
                        print58x40Label(storeName, nombreES, articuloID, precioDetalle, precioMayor,
                                beizhu, codigoBarra, discountLabelMode, labe1, labe2,
                                standardLabelLabel1Str, standardLabelLabel2Str, doubleRowLabelLabel1Str, doubleRowLabelLabel2Str,
                                retailPriceLabel, memberPriceLabel,
                                priceFontSize58x40, storeNameFontSize58x40,
                                standardPriceFontSize, standardWholesalePriceFontSize, standardRetailPriceLabelFontSize,
                                standardWholesalePriceLabelFontSize, standardStoreNameFontSize, standardProductNameFontSize,
                                discountPriceFontSize, discountWholesalePriceFontSize, discountStoreNameFontSize,
                                discountProductNameFontSize,
                                doubleRowPriceFontSize, doubleRowStoreNameFontSize, dual_price_label_font_size,
                                productNameLabel, dualRetailPriceLabel, dualMemberPriceLabel,
                                precioEspecial, unidadNombre, show_store_name, show_articulo_id, printMode, labelSizeMode,
                                hideProductNameInShelfMode, hidePriceInShelfMode, shelfModeBarcodeHeight,
                                shelfModeTopBlankLines, shelfModeArticleFontSize);
                        // 58x40mm热敏模式：内容打印完毕后原生走纸3行
                        if (printMode == 0) {
                            // Only the size-3 branch adds this three-line feed. The unknown-size
                            // fallback below also prints 58x40 content but has no such feed.
                            PrintUtil.printLine(3);
                            Log.d("PrintService", "NF5502 58x40热敏打印：内容结束后原生走纸3行");
                        }
                    } else if (sizeSetting == 2) {
                        // 40*30mm标签 - 仅标签模式下打印
                        if (printMode != 0) {
                            // 40x30 is allowed only on label stock. On plain thermal roll the
                            // branch replies UNSUPPORTED_MODE instead.
                            printSunmi40x30Label(
                                    storeName, show_store_name, nombreES, articuloID,
                                    precioDetalle, precioMayor, precioEspecial, unidadNombre,
                                    beizhu, codigoBarra, displayLabel1, displayLabel2,
                                    label_40x30_mode, price_font_size_40x30, line_spacing_40x30,
                                    show_articulo_id, currencySymbol, currencySymbolPosition
                            );
                        } else {
                            Log.w("PrintService", "40*30mm和30*20mm标签只能在标签模式打印，热敏模式不支持");
                            // The paper settings and the first start() have already been sent at
                            // this point, but no label content has.
                            currentPrintResult = null;
                            result.error("UNSUPPORTED_MODE", "40*30mm和30*20mm标签只能在标签模式打印，请切换到标签模式", null);
                            return;
                        }
                        
                    } else if (sizeSetting == 1) {
                        // 30*20mm标签 - 仅标签模式下打印
                        if (printMode != 0) {
                            // 30x20 takes its price size from the generic font column, raised to
                            // at least 30 inside printSunmi30x20Label.
                            printSunmi30x20Label(storeName, show_store_name, 
                                precioDetalle, precioMayor, displayLabel1, displayLabel2, fontSize);
                        } else {
                            Log.w("PrintService", "40*30mm和30*20mm标签只能在标签模式打印，热敏模式不支持");
                            currentPrintResult = null;
                            result.error("UNSUPPORTED_MODE", "40*30mm和30*20mm标签只能在标签模式打印，请切换到标签模式", null);
                            return;
                        }
                    } else {
                        // 未知标签尺寸，默认使用58x40mm标准标签
                        Log.w("PrintService", "未知标签尺寸: " + sizeSetting + "，按58x40标准标签处理");
                        // The fallback forces discount mode 0 but passes labelSizeMode unchanged,
                        // so a shelf or product mode of 1 or 2 still selects the full-width bitmap
                        // inside print58x40Label.
                        print58x40Label(storeName, nombreES, articuloID, precioDetalle, precioMayor,
                                beizhu, codigoBarra, 0, labe1, labe2,
                                standardLabelLabel1Str, standardLabelLabel2Str, doubleRowLabelLabel1Str, doubleRowLabelLabel2Str,
                                retailPriceLabel, memberPriceLabel,
                                priceFontSize58x40, storeNameFontSize58x40,
                                standardPriceFontSize, standardWholesalePriceFontSize, standardRetailPriceLabelFontSize,
                                standardWholesalePriceLabelFontSize, standardStoreNameFontSize, standardProductNameFontSize,
                                discountPriceFontSize, discountWholesalePriceFontSize, discountStoreNameFontSize,
                                discountProductNameFontSize,
                                doubleRowPriceFontSize, doubleRowStoreNameFontSize, dual_price_label_font_size,
                                productNameLabel, dualRetailPriceLabel, dualMemberPriceLabel,
                                precioEspecial, unidadNombre, show_store_name, show_articulo_id, printMode, labelSizeMode,
                                hideProductNameInShelfMode, hidePriceInShelfMode, shelfModeBarcodeHeight,
                                shelfModeTopBlankLines, shelfModeArticleFontSize);
                    }
                    
                    // 根据打印模式处理走纸
                    if (printMode == 0) {
                        // 小票纸模式：提交内容+末尾走纸
                        PrintUtil.start();
                        Log.d("PrintService", "小票纸模式：提交打印内容和末尾走纸");
                    } else if (printMode == 2) {
                        // 标签模式：使用黑标走纸
                        printUtil.printGoToNextMark();
                        // Label stock (mode 2) finishes by advancing to the next black mark, so
                        // the following label starts aligned with its mark. The other modes finish
                        // with another start().
                        Log.d("PrintService", "标签纸模式走纸：使用printGoToNextMark()方法");
                    } else {
                        // 未知模式，使用start()提交数据
                        PrintUtil.start();
                        Log.w("PrintService", "未知打印模式: " + printMode + "，使用默认走纸方式");
                    }
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    // The result is answered directly here, and the slot is cleared so that a
                    // later printer callback does not answer it again.
                    currentPrintResult = null;
                    result.error("DB_ERROR", "Failed to retrieve print settings from database", null);
                    return;
                }
            } catch (Exception e) {
                Log.e("PrintError", "Failed to print label: " + e.getMessage(), e);
                // Clearing the slot before replying keeps a late printer callback from answering
                // this already-failed call a second time.
                currentPrintResult = null;
                result.error("PRINT_ERROR", "Failed to print label: " + e.getMessage(), null);
            } finally {
                db.close();
            }
            
        } catch (Exception e) {
            Log.e("PrintError", "Failed to print label: " + e.getMessage(), e);
            // The outer catch covers failures before the database block, such as an exception from
            // openOrCreateDatabase.
            currentPrintResult = null;
            result.error("PRINT_ERROR", "Failed to print label: " + e.getMessage(), null);
        }
    }

    /**
     * Minimal 30x20 layout: a leading blank line, an optional store name, and one price bitmap.
     * With both price labels set to 1 no price is chosen, so only the store name prints.
     */
    private void printSunmi30x20Label(String storeName, boolean showStoreName, 
                                      String precioDetalle, String precioMayor,
                                      int labe1, int labe2, int priceFontSize) {
        PrintUtil.printText("\n");

        if (showStoreName && storeName != null && !storeName.trim().isEmpty()) {
            // convertToNF5502FontSize(30) gives printer size 1, the smallest.
            PrintUtil.printText(
                2,
                convertToNF5502FontSize(30),
                true,
                false,
                storeName.trim() + "\n"
            );
        }

        // The preferRetail argument is false here, so labe1 = labe2 = 1 yields an empty price. For
        // example, labe1 = 2 and labe2 = 1 gives precioDetalle.
        String priceText = selectSinglePrice(precioDetalle, precioMayor, labe1, labe2, false);
        if (!priceText.isEmpty()) {
            // Sizes below 30 are raised, so a font column of 24 draws at 30 while 48 stays 48.
            Bitmap priceBitmap = createSinglePriceBitmap(priceText, Math.max(30, priceFontSize));
            if (priceBitmap != null) {
                PrintUtil.printBitmap(2, priceBitmap);
            }
        }

        Log.d("PrintService", "NF5502 30x20使用Sunmi排版：店名+单价");
    }

    /**
     * Builds a 40x30 label from printer text lines and bitmaps. Mode 1 is a reference layout
     * showing only REF and a price. Any other mode prints the store name, product name, price, an
     * info row and a barcode.
     */
    private void printSunmi40x30Label(String storeName, boolean showStoreName,
                                      String nombreES, String articuloID,
                                      String precioDetalle, String precioMayor,
                                      String precioEspecial, String unidadNombre,
                                      String beizhu, String codigoBarra,
                                      int labe1, int labe2,
                                      int label40x30Mode, int priceFontSize40x30,
                                      int lineSpacing40x30, boolean showArticuloId,
                                      String currencySymbol, int currencySymbolPosition) {
        String articleText = articuloID == null ? "" : articuloID.trim();

        // In the reference layout the REF font shrinks as the article gets longer. IDs of 12
        // characters or fewer stay on one line, and longer ones go on a second line below a
        // separate large "REF:" line.
        if (label40x30Mode == 1) {
            int articleLen = articleText.length();

            if (articleLen <= 12) {
                // 短货号单行显示，字体随长度缩小
                int refFont = 50;
                // Sizes by length: up to 5 characters use 60, 6 uses 55, 7 or 8 use 50, 9 or 10
                // use 40, and 11 or 12 use 35. A 7-character ID gives 50, which maps to printer
                // size 3.
                if (articleLen <= 5) {
                    refFont = 60;
                } else if (articleLen == 6) {
                    refFont = 55;
                } else if (articleLen > 8) {
                    refFont = articleLen <= 10 ? 40 : 35;
                }
                // Any W or M lowers a size above 40 by 5. For example "MW1234" is 6 characters, so
                // it goes from 55 to 50, and its printer size drops from 4 to 3.
                if (articleText.matches(".*[WMwm].*") && refFont > 40) {
                    refFont -= 5;
                }
                PrintUtil.printText(
                    2,
                    convertToNF5502FontSize(refFont),
                    true,
                    false,
                    "REF:" + articleText + "\n"
                );
            } else {
                // 长货号分两行显示
                int refFont = 26;
                // Long IDs: 13 to 15 characters use 50, 16 to 18 use 30, 19 or 20 keep 26, and
                // more than 20 use 24. The "REF:" header always uses 60, which is printer size 4.
                if (articleLen > 20) {
                    refFont = 24;
                } else if (articleLen <= 18) {
                    refFont = articleLen > 15 ? 30 : 50;
                }
                PrintUtil.printText(
                    2,
                    convertToNF5502FontSize(60),
                    true,
                    false,
                    "REF:\n"
                );
                PrintUtil.printText(
                    2,
                    convertToNF5502FontSize(refFont),
                    true,
                    false,
                    articleText + "\n"
                );
            }

            // A negative spacing setting is treated as 0, so no blank lines are added.
            int spacingLines = Math.max(0, lineSpacing40x30);
            for (int i = 0; i < spacingLines; i++) {
                PrintUtil.printText("\n");
            }

            // preferRetail is true only here, so with both labels set to 1 the reference layout
            // still shows the retail price.
            String priceText = selectSinglePrice(precioDetalle, precioMayor, labe1, labe2, true);
            if (!priceText.isEmpty()) {
                Bitmap priceBitmap = createSinglePriceBitmap(priceText, priceFontSize40x30);
                if (priceBitmap != null) {
                    PrintUtil.printBitmap(2, priceBitmap);
                }
            }

            Log.d("PrintService", "NF5502 40x30简化模式使用Sunmi排版：REF+价格");
            return;
        }

        if (showStoreName && storeName != null && !storeName.trim().isEmpty()) {
            PrintUtil.printText(
                2,
                convertToNF5502FontSize(26),
                true,
                false,
                storeName.trim() + "\n"
            );
        }

        // truncateText caps the name at 28 characters, so a 30-character name prints as its first
        // 25 characters plus "...".
        String nameText = truncateText(nombreES == null ? "" : nombreES, 28);
        if (!nameText.isEmpty()) {
            PrintUtil.printText(
                1,
                convertToNF5502FontSize(20),
                false,
                false,
                nameText + "\n"
            );
        }

        String priceText = selectSinglePrice(precioDetalle, precioMayor, labe1, labe2, false);
        if (!priceText.isEmpty()) {
            Bitmap priceBitmap = createSinglePriceBitmap(priceText, priceFontSize40x30);
            if (priceBitmap != null) {
                PrintUtil.printBitmap(2, priceBitmap);
            }
        }

        // The article and barcode may swap roles. If the article is longer than 10 characters and
        // the barcode shorter than 10, the barcode text is shown and the article is encoded. If
        // both are longer than 10, nothing is shown and the barcode is encoded. A barcode of
        // exactly 10 characters matches neither rule, so no swap happens.
        boolean specialLongCodes = articleText.length() > 10 && codigoBarra != null && codigoBarra.length() < 10;
        boolean bothCodesLong = articleText.length() > 10 && codigoBarra != null && codigoBarra.length() > 10;
        String displayText = bothCodesLong ? "" : (specialLongCodes ? codigoBarra : articleText);
        String barcodeText = specialLongCodes ? articleText : codigoBarra;

        // When both codes are long, the article is forced hidden, which lets the row fall back to
        // the unit-price text instead.
        Bitmap infoBitmap = createSunmi40x30InfoRow(displayText, beizhu, !bothCodesLong && showArticuloId, precioEspecial, unidadNombre, currencySymbol, currencySymbolPosition);
        if (infoBitmap != null) {
            PrintUtil.printBitmap(2, infoBitmap);
        }

        // A null or blank barcode text makes createScannableBarcodeBitmap return null, so no
        // barcode is printed.
        Bitmap barcodeBitmap = createScannableBarcodeBitmap(barcodeText, 240, 54);
        if (barcodeBitmap != null) {
            PrintUtil.printBitmap(2, barcodeBitmap);
        }

        Log.d("PrintService", "NF5502 40x30标准模式使用Sunmi排版：店名/商品/价格/信息行/条码");
    }

    /**
     * Chooses one price from the two label flags. labe1 = 2 (with labe2 not 2) gives retail, and
     * labe2 = 2 (with labe1 not 2) gives wholesale. With preferRetailWhenBothOne set, both equal
     * to 1 gives retail. Every other combination, including both 2 or both 0, returns "", and
     * callers then skip the price.
     */
    private String selectSinglePrice(String precioDetalle, String precioMayor,
                                     int labe1, int labe2,
                                     boolean preferRetailWhenBothOne) {
        if (labe1 == 2 && labe2 != 2) {
            return precioDetalle == null ? "" : precioDetalle;
        }
        if (labe2 == 2 && labe1 != 2) {
            return precioMayor == null ? "" : precioMayor;
        }
        if (preferRetailWhenBothOne && labe1 == 1 && labe2 == 1) {
            return precioDetalle == null ? "" : precioDetalle;
        }
        return "";
    }

    /**
     * Draws a 320x26 row: left text bold and left-aligned, the note right-aligned against the
     * right edge. It returns null when both sides are empty, and the caller then prints nothing.
     */
    private Bitmap createSunmi40x30InfoRow(String article, String beizhu, boolean showArticuloId,
                                            String precioEspecial, String unidadNombre,
                                            String currencySymbol, int currencySymbolPosition) {
        final int labelWidth = 320;
        final int rowHeight = 26;

        String leftText = "";
        // The unit-price text appears only when showArticuloId is false. With the flag true but
        // the article blank, the left side stays empty.
        if (showArticuloId && article != null && !article.trim().isEmpty()) {
            // 显示货号/条码
            leftText = article.trim();
        } else if (!showArticuloId && unidadNombre != null && !unidadNombre.trim().isEmpty()) {
            // 显示 "价格/单位"
            leftText = unidadNombre.trim();
            if (precioEspecial != null && !precioEspecial.trim().isEmpty()) {
                String pricePart = precioEspecial.trim();
                try {
                    double priceValue = Double.parseDouble(pricePart);
                    // A numeric special price is formatted to two decimals, so "3.5" becomes
                    // "3.50". Non-numeric text is used as given. With symbol "€", position 0 and
                    // unit "kg", the left text is "3.50€/kg".
                    pricePart = String.format("%.2f", priceValue);
                } catch (NumberFormatException ignored) {
                }
                String currencyValue = currencySymbol == null ? "" : currencySymbol;
                String styledPrice = currencySymbolPosition == 1 ? (currencyValue + pricePart) : (pricePart + currencyValue);
                leftText = styledPrice + "/" + leftText;
            }
        }

        String rightText = beizhu == null ? "" : beizhu.trim();
        if (leftText.isEmpty() && rightText.isEmpty()) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(labelWidth, rowHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        Paint leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        leftPaint.setColor(Color.BLACK);
        leftPaint.setTextSize(18f);
        leftPaint.setTypeface(Typeface.DEFAULT_BOLD);
        leftPaint.setTextAlign(Paint.Align.LEFT);
        // The left text is ellipsized to 176 px and the note to 134.4 px, so even at full width
        // the two stay apart on the 320-px row.
        canvas.drawText(ellipsizeToWidth(leftText, leftPaint, 176f), 0, centeredBaseline(leftPaint, 0, rowHeight), leftPaint);

        Paint rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightPaint.setColor(Color.BLACK);
        rightPaint.setTextSize(18f);
        rightPaint.setTypeface(Typeface.DEFAULT);
        rightPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(ellipsizeToWidth(rightText, rightPaint, 134.4f), labelWidth, centeredBaseline(rightPaint, 0, rowHeight), rightPaint);
        return bitmap;
    }

    /**
     * Turns a printer callback code into the Flutter reply plus a toast. Only codes 1 (busy), 2
     * (hot), 3 (no paper), 4 (low battery) and codes not listed here set errorCode. Codes 0, 165,
     * 7, 5, 18 and 19 reach Flutter as success "打印成功", even though the toast shows the matching
     * error text.
     */
    private void handlePrintCallback(int code, MethodChannel.Result result) {
        String message = "";
        String errorCode = null;
        Log.d("PrintDebug", "Print callback state: " + code);

        if (code == 0) {              // 成功
            message = "Label printed successfully";
            Log.d("PrintDebug", message);
        } else if (code == 165) {     // 165: 打印数据错误
            message = "打印数据错误";
            Log.e("PrintError", message);
        } else if (code == 7) {       // 7: 黑标检测错误
            message = "黑标检测错误";
            Log.e("PrintError", message);
        } else if (code == 3) {       // 3: 缺纸
            message = "打印机缺纸，请检查打印纸";
            errorCode = "PRINT_NOPAPER";
            Log.e("PrintError", message);
        } else if (code == 2) {       // 2: 温度高/过热
            message = "打印机温度过高，请等待冷却后再试";
            errorCode = "PRINT_HOT";
            Log.e("PrintError", message);
        } else if (code == 1) {       // 1: 忙
            message = "设备忙，请稍后再试";
            errorCode = "DEVICE_BUSY";
            Log.e("PrintError", message);
        } else if (code == 4) {       // 4: 低电量
            message = "电量不足，请充电";
            errorCode = "LOW_BATTERY";
            Log.e("PrintError", message);
        } else if (code == 5) {       // 5: 走纸错误
            message = "走纸错误";
            Log.e("PrintError", message);
        } else if (code == 18) {      // 18: 无效打印数据
            message = "无效的打印数据";
            Log.e("PrintError", message);
        } else if (code == 19) {      // 19: 打印命令错误
            message = "打印命令错误";
            Log.e("PrintError", message);
        } else {                      // 其他错误码
            message = "打印机错误: " + code;
            errorCode = "PRINTER_ERROR";
            Log.e("PrintError", message);
        }

        // Whether Flutter sees success or error depends only on errorCode, not on whether a
        // message was logged as an error.
        if (errorCode != null) {
            result.error(errorCode, message, null);
        } else {
            result.success("打印成功");
        }

        // The printer callback may run off the UI thread. showToast goes through runOnUiThread,
        // which runs at once on the UI thread and otherwise posts the toast there.
        showToast(message);
    }
    
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Nf5502Activity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Prints a sale receipt looked up by saleOrderNumber. It sets receipt paper options and calls
     * start(), then reads the sale summary, the lines in sequence order, the POS display flags and
     * the currency symbol, queues the text lines, and replies success once the last start() is
     * issued. It never touches currentPrintResult, so printer callbacks do not answer it.
     */
    private void handlePOSPrintReceipt(MethodCall call, MethodChannel.Result result) {
        try {
            Log.d("PrintDebug", "handlePOSPrintReceipt called with arguments: " + call.arguments);
            
            if (!ensurePrinterReady()) {
                Log.e("PrintError", "Printer not initialized");
                result.error("PRINTER_ERROR", "打印机未初始化", null);
                return;
            }

            // A null or empty order number replies INVALID_ARGUMENT without opening the database
            // or touching the printer.
            String saleOrderNumber = call.argument("saleOrderNumber");
            if (saleOrderNumber != null && !saleOrderNumber.isEmpty()) {
                Log.d("PrintDebug", "Sale order number: " + saleOrderNumber);
                
                // 打开数据库
                SQLiteDatabase db = openOrCreateDatabase("wktech.db", MODE_PRIVATE, null);
                
                // 设置小票打印参数
                PrintUtil.printEnableMark(false);  // 关闭黑标检测
                // Receipts use concentration 30 and an unwind of 90, compared with 25 and 20 or 70
                // for labels, with black-mark detection off.
                PrintUtil.printConcentration(30);  // 设置浓度为30
                PrintUtil.setUnwindPaperLen(90);  // 设置回纸距离90
                
                PrintUtil.start();
                Log.d("PrintService", "小票打印开始：执行回纸操作");
                
                // 查询销售汇总
                Cursor summaryCursor = db.rawQuery(
                    "SELECT * FROM sale_summary WHERE sale_order_number = ?", 
                    new String[]{saleOrderNumber}
                );
                
                // When no summary row exists, the reply is NOT_FOUND, even though the paper
                // settings and start() have already been sent.
                if (summaryCursor.moveToFirst()) {
                    Log.d("PrintDebug", "Sale summary found for order number: " + saleOrderNumber);
                    
                    // 查询销售详情
                    Cursor detailsCursor = db.rawQuery(
                        "SELECT * FROM sale_details WHERE sale_order_number = ? ORDER BY sequence ASC",
                        new String[]{saleOrderNumber}
                    );
                    
                    // 查询打印设置
                    Cursor settingsCursor = db.rawQuery(
                        "SELECT store_name, show_store_name, show_order_number FROM possettings WHERE id = 1", 
                        null
                    );
                    
                    // 查询货币符号（从prints表）
                    Cursor currencyCursor = db.rawQuery(
                        "SELECT currency_symbol FROM prints WHERE id = 1",
                        null
                    );
                    // The symbol comes from the label settings table. It falls back to "€" when
                    // the row is missing or the value is null or empty.
                    String currencySymbol = "€"; // 默认货币符号
                    if (currencyCursor.moveToFirst()) {
                        currencySymbol = currencyCursor.getString(currencyCursor.getColumnIndex("currency_symbol"));
                        if (currencySymbol == null || currencySymbol.isEmpty()) {
                            currencySymbol = "€";
                        }
                    }
                    currencyCursor.close();
                    
                    String storeName = "";
                    boolean showStoreName = false;
                    // With no possettings row, the defaults apply: no store name, but the order
                    // number is shown.
                    boolean showOrderNumber = true;
                    if (settingsCursor.moveToFirst()) {
                        storeName = settingsCursor.getString(settingsCursor.getColumnIndex("store_name"));
                        showStoreName = settingsCursor.getInt(settingsCursor.getColumnIndex("show_store_name")) == 1;
                        showOrderNumber = settingsCursor.getInt(settingsCursor.getColumnIndex("show_order_number")) == 1;
                    }
                    settingsCursor.close();
                    
                    // 获取销售主单信息
                    double originalAmount = summaryCursor.getDouble(summaryCursor.getColumnIndex("original_amount"));
                    double finalAmount = summaryCursor.getDouble(summaryCursor.getColumnIndex("final_amount"));
                    double totalPayment = summaryCursor.getDouble(summaryCursor.getColumnIndex("total_payment"));
                    double changeAmount = summaryCursor.getDouble(summaryCursor.getColumnIndex("change_amount"));
                    String operator = summaryCursor.getString(summaryCursor.getColumnIndex("operator"));
                    double discountPercentage = summaryCursor.getDouble(summaryCursor.getColumnIndex("discount_percentage"));
                    String createdAt = summaryCursor.getString(summaryCursor.getColumnIndex("created_at"));
                    int totalQuantity = summaryCursor.getInt(summaryCursor.getColumnIndex("total_quantity"));
                    
                    // The Fecha line replaces "T" with a space and keeps the first 19 characters,
                    // which drops anything after the seconds. A null date prints empty, and a date
                    // shorter than 19 characters throws, which ends the receipt with PRINT_ERROR.
                    Log.d("PrintDebug", "Starting to print receipt...");
                    
                    // 打印店名
                    if (showStoreName && storeName != null && !storeName.isEmpty()) {
                        PrintUtil.printText(2, 5, true, false, storeName + "\n\n");
                    }
                    
                    // 打印交易信息
                    PrintUtil.printText(1, 3, false, false, "Fecha: " + (createdAt != null ? createdAt.replace("T", " ").substring(0, 19) : "") + "\n");
                    if (showOrderNumber) {
                        PrintUtil.printText(1, 3, false, false, "No.POS" + saleOrderNumber + "\n");
                    }
                    PrintUtil.printText(1, 3, false, false, "Operador: " + operator + "\n");
                    PrintUtil.printText(1, 3, false, false, "Total piezas: " + totalQuantity + "\n");
                    PrintUtil.printText("--------------------------------\n");
                    
                    // 打印商品列表标题（加粗）
                    PrintUtil.printText(1, 3, true, false, "Producto\n");
                    // 打印列标题（加粗）
                    PrintUtil.printText(1, 3, true, false, "Cant.  Precio  Desc.  Importe\n");
                    
                    PrintUtil.printText("--------------------------------\n");
                    
                    // 打印商品明细
                    while (detailsCursor.moveToNext()) {
                        String articleId = detailsCursor.getString(detailsCursor.getColumnIndex("article_id"));
                        String name = detailsCursor.getString(detailsCursor.getColumnIndex("name"));
                        int quantity = detailsCursor.getInt(detailsCursor.getColumnIndex("quantity"));
                        double unitPrice = detailsCursor.getDouble(detailsCursor.getColumnIndex("unit_price"));
                        double discount = detailsCursor.getDouble(detailsCursor.getColumnIndex("discount"));
                        // Line total after a percentage discount. For example, 3 units at 2.50
                        // with discount 10 give 3 × 2.50 × 0.9 = 6.75.
                        double total = quantity * unitPrice * (1 - discount/100);
                        
                        // 商品货号最多13个字符
                        if (articleId != null && articleId.length() > 13) {
                            // Article IDs are cut to 13 characters, and the name gets the rest of
                            // a 31-character budget. An 8-character ID leaves 23 characters for
                            // the name, so the ID, the space and the name together stay within 32
                            // characters. A null name throws here and ends with PRINT_ERROR.
                            articleId = articleId.substring(0, 13);
                        }
                        
                        // 商品名称可用长度：31 - 货号长度
                        int maxNameLength = Math.max(0, 31 - (articleId != null ? articleId.length() : 0));
                        if (name.length() > maxNameLength) {
                            name = name.substring(0, maxNameLength);
                        }
                        
                        // 打印商品货号和名称（加粗，左对齐）
                        PrintUtil.printText(1, 3, true, false, 
                            String.format("%s %s\n", 
                                articleId != null ? articleId : "", 
                                name));
                        
                        // 仅当折扣>0时显示折扣
                        String discountStr = discount > 0 ? String.format("%.0f%%", discount) : "";
                        
                        // 打印数量、单价、折扣和总价
                        PrintUtil.printText(1, 3, false, false,
                            String.format("%2d     %6.2f%s  %3s  %6.2f%s\n",
                                quantity, 
                                unitPrice, 
                                currencySymbol,
                                discountStr,
                                total,
                                currencySymbol));
                        
                        // 每个商品后空一行
                        PrintUtil.printText("\n");
                    }
                    
                    PrintUtil.printText("--------------------------------\n");
                    
                    // 打印总计信息（加粗）
                    PrintUtil.printText(1, 3, true, false, 
                        String.format("Total:        %.2f%s\n", originalAmount, currencySymbol));
                    
                    // The discount amount is original minus final, and the percentage is truncated
                    // by the int cast. For example, 12.5 on a 100.00 sale with final 87.50 prints
                    // "Descuento(12%): -12.50".
                    if (discountPercentage > 0) {
                        PrintUtil.printText(1, 3, true, false, 
                            String.format("Descuento(%d%%): -%.2f%s\n", 
                                (int)discountPercentage, 
                                originalAmount - finalAmount, 
                                currencySymbol));
                        PrintUtil.printText(1, 3, true, false, 
                            String.format("Total final:  %.2f%s\n", 
                                finalAmount, 
                                currencySymbol));
                    }
                    
                    // 打印付款信息（加粗）
                    PrintUtil.printText(1, 3, true, false, 
                        String.format("Pagado:        %.2f%s\n", totalPayment, currencySymbol));
                    // Change is printed only when positive, so exact payments show just the Pagado
                    // line.
                    if (changeAmount > 0) {
                        PrintUtil.printText(1, 3, true, false, 
                            String.format("Cambio:        -%.2f%s\n", 
                                changeAmount, 
                                currencySymbol));
                    }
                    
                    // 打印结尾（加粗）
                    PrintUtil.printText("--------------------------------");
                    PrintUtil.printText(2, 4, true, false, "\n¡Gracias por su compra!\n");
                    PrintUtil.printText(2, 4, true, false, "¡Bienvenido de nuevo!\n\n\n");
                    
                    // 打印结束处理
                    PrintUtil.printLine(2); // 走纸2行
                    PrintUtil.start();
                    
                    // 清理资源
                    summaryCursor.close();
                    detailsCursor.close();
                    db.close();
                    
                    Log.d("PrintDebug", "Receipt printing completed successfully");
                    // Success means the lines were handed to PrintUtil without an exception. It
                    // does not wait for the printer to report a result.
                    result.success("Impresión exitosa");
                } else {
                    Log.e("PrintDebug", "No sale summary found for order number: " + saleOrderNumber);
                    summaryCursor.close();
                    db.close();
                    result.error("NOT_FOUND", "Registro de venta no encontrado", null);
                }
            } else {
                Log.e("PrintError", "Sale order number is null or empty");
                result.error("INVALID_ARGUMENT", "销售单号不能为空", null);
            }
        } catch (Exception e) {
            Log.e("PrintError", "Error printing receipt", e);
            Log.e("PrintError", "Stack trace: " + Log.getStackTraceString(e));
            result.error("PRINT_ERROR", "Error de impresión: " + e.getMessage(), null);
        }
    }
    
    /**
     * Delegates to the shared receipt handler, so list prints also need saleOrderNumber and read
     * from the database.
     */
    private void handleListPrintReceipt(MethodCall call, MethodChannel.Result result) {
        // 使用统一的处理逻辑，基于saleOrderNumber从数据库检索数据
        handlePOSPrintReceipt(call, result);
    }
    
    /**
     * Reports whether a print can be attempted. False comes only from failed initialization or an
     * escaped exception. Otherwise the answer is true without querying paper, heat or battery, and
     * those states are reported later by print callbacks.
     */
    private void checkPrinterStatus(MethodChannel.Result result) {
        try {
            if (!ensurePrinterReady()) {
                Log.w("PrinterService", "PrintUtil未初始化");
                result.success(false);
                return;
            }

            // 检查打印机状态
            StringBuilder statusMessage = new StringBuilder();
            
            try {
                // 打印机就绪状态固定为true
                boolean isReady = true;
                Log.d("PrinterService", "打印机状态检查完成，就绪状态: " + isReady);
                
                if (statusMessage.length() > 0) {
                    Log.w("PrinterService", "打印机状态警告: " + statusMessage.toString());
                }
            } catch (Exception e) {
                Log.w("PrinterService", "无法获取详细状态信息: " + e.getMessage());
            }
            
            // 返回打印机状态（目前返回true，表示可以尝试打印）
            result.success(true);
            
        } catch (Exception e) {
            Log.e("PrinterService", "检查打印机状态时出错: " + e.getMessage());
            result.success(false);
        }
    }
    
    /**
     * 58*40mm标签打印方法
     */
    private void print58x40Label(String storeName, String nombreES, String articuloID, 
                                String precioDetalle, String precioMayor, String beizhu, String codigoBarra,
                                int discountLabelMode, int labe1, int labe2, 
                                String standardLabelLabel1, String standardLabelLabel2,
                                String doubleRowLabelLabel1, String doubleRowLabelLabel2,
                                String priceLabelLabel1, String priceLabelLabel2,
                                int priceFontSize58x40, int storeNameFontSize58x40,
                                int standardPriceFontSize, int standardWholesalePriceFontSize,
                                int standardRetailPriceLabelFontSize, int standardWholesalePriceLabelFontSize,
                                int standardStoreNameFontSize, int standardProductNameFontSize,
                                int discountPriceFontSize, int discountWholesalePriceFontSize,
                                int discountStoreNameFontSize, int discountProductNameFontSize,
                                int doubleRowPriceFontSize, int doubleRowStoreNameFontSize,
                                int dual_price_label_font_size,
                                String productNameLabel, String fullRetailPriceText, String fullMemberPriceText,
                                String precioEspecial, String unidadNombre,
                                boolean show_store_name, boolean show_articulo_id, int printMode, int labelSizeMode,
                                int hideProductNameInShelfMode, int hidePriceInShelfMode, int shelfModeBarcodeHeight,
                                int shelfModeTopBlankLines, int shelfModeArticleFontSize) {
        // A failure here is logged and rethrown, so handlePrintLabel skips its final feed and
        // answers PRINT_ERROR.
        try {
            Log.d("PrintService", "开始打印58*40mm标签，折扣模式=" + discountLabelMode + ", 内容模式=" + labelSizeMode);

            // 设置58*40mm标签专用参数
            setup58x40LabelParameters(printMode);

            // Shelf mode (1) and product mode (2) print one full-width bitmap and skip
            // discount_label_mode entirely. They always read the standard-mode label strings,
            // whichever discount mode is set.
            if (labelSizeMode == 1 || labelSizeMode == 2) {
                Bitmap contentBitmap = createReferenceContentLabelBitmap58x40(
                        labelSizeMode,
                        nombreES,
                        articuloID,
                        precioDetalle,
                        precioMayor,
                        codigoBarra,
                        Integer.parseInt(standardLabelLabel1),
                        Integer.parseInt(standardLabelLabel2),
                        priceLabelLabel1,
                        priceLabelLabel2,
                        hideProductNameInShelfMode,
                        hidePriceInShelfMode,
                        shelfModeBarcodeHeight,
                        shelfModeTopBlankLines,
                        shelfModeArticleFontSize
                );
                // contentBitmap cannot be null here. createReferenceContentLabelBitmap58x40 either
                // returns a bitmap or throws into this method's catch.
                PrintUtil.printBitmap(1, contentBitmap);
                Log.d("PrintService", "NF5502 58x40货架/商品满宽标签已发送: "
                        + contentBitmap.getWidth() + "x" + contentBitmap.getHeight());
                return;
            }

            // Each case draws its own layout and ignores the font sizes meant for the other modes.
            switch (discountLabelMode) {
                case 0: // 标准模式
                    printStandardLabel58x40(storeName, nombreES, articuloID, precioDetalle, precioMayor, 
                                          beizhu, codigoBarra, 
                                          standardLabelLabel1, standardLabelLabel2,
                                          priceLabelLabel1, priceLabelLabel2,
                                          standardPriceFontSize, standardWholesalePriceFontSize,
                                          standardRetailPriceLabelFontSize, standardWholesalePriceLabelFontSize,
                                          standardStoreNameFontSize, standardProductNameFontSize,
                                          show_articulo_id, printMode);
                    break;
                case 1: // 折扣模式
                    printDiscountLabel58x40(storeName, nombreES, articuloID, precioDetalle, precioMayor, 
                                          beizhu, codigoBarra,
                                          discountPriceFontSize, discountWholesalePriceFontSize,
                                          discountStoreNameFontSize, discountProductNameFontSize,
                                          show_articulo_id, printMode);
                    break;
                case 2: // 双列模式（红色标签）
                    printRedLabel58x40(storeName, nombreES, articuloID, precioDetalle, precioMayor, 
                                     beizhu, codigoBarra, doubleRowLabelLabel1, doubleRowLabelLabel2,
                                     productNameLabel, fullRetailPriceText, fullMemberPriceText,
                                     doubleRowPriceFontSize, dual_price_label_font_size,
                                     doubleRowStoreNameFontSize,
                                     precioEspecial, unidadNombre,
                                     show_store_name, show_articulo_id, printMode);
                    break;
                default:
                    Log.w("PrintService", "未知的58*40mm标签模式: " + discountLabelMode + "，使用标准模式");
                    printStandardLabel58x40(storeName, nombreES, articuloID, precioDetalle, precioMayor, 
                                          beizhu, codigoBarra, 
                                          standardLabelLabel1, standardLabelLabel2,
                                          priceLabelLabel1, priceLabelLabel2,
                                          standardPriceFontSize, standardWholesalePriceFontSize,
                                          standardRetailPriceLabelFontSize, standardWholesalePriceLabelFontSize,
                                          standardStoreNameFontSize, standardProductNameFontSize,
                                          show_articulo_id, printMode);
                    break;
            }
            
        } catch (Exception e) {
            Log.e("PrintError", "58*40mm标签打印失败: " + e.getMessage(), e);
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
    
    /**
     * 设置58*40mm标签专用参数
     */
    private void setup58x40LabelParameters(int printMode) {
        // Applies concentration 25 and an unwind of 20 on thermal roll or 70 on label stock. These
        // are the same values handlePrintLabel set before start(), so they are sent again here
        // after start(). Black-mark detection is left as handlePrintLabel set it.
        try {
            Log.d("PrintService", "设置58*40mm标签专用参数");
            
            PrintUtil.printConcentration(25);   // 设置浓度为25
            if (printMode == 0) { // 热敏/小票模式
                PrintUtil.setUnwindPaperLen(20); // 热敏回纸距离：约2行
                Log.d("PrintService", "58x40热敏参数：回纸距离20");
            } else {
                // 标签纸模式
                PrintUtil.setUnwindPaperLen(70);  // 设置回纸距离70，标签模式
                Log.d("PrintService", "58x40标签参数：回纸距离70");
            }
            
            Log.d("PrintService", "58*40mm参数设置完成（黑标检测和回纸距离由纸张模式控制）");
        } catch (Exception e) {
            Log.e("PrintService", "设置58*40mm标签参数失败: " + e.getMessage(), e);
        }
    }

    /**
     * Draws the whole 384x280 shelf (mode 1) or product (mode 2) label into one bitmap, top to
     * bottom: an optional product line, the article in large bold, a price or product name, and a
     * CODE_128 barcode pinned near the bottom. Encoding errors propagate to print58x40Label.
     */
    private Bitmap createReferenceContentLabelBitmap58x40(int labelSizeMode,
                                                          String nombreES,
                                                          String articuloID,
                                                          String precioDetalle,
                                                          String precioMayor,
                                                          String codigoBarra,
                                                          int labe1,
                                                          int labe2,
                                                          String retailPriceText,
                                                          String memberPriceText,
                                                          int hideProductNameInShelfMode,
                                                          int hidePriceInShelfMode,
                                                          int shelfModeBarcodeHeight,
                                                          int shelfModeTopBlankLines,
                                                          int shelfModeArticleFontSize) throws Exception {
        final int width = 384;
        final int height = 280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        String productName = singleLine(nombreES);
        String articleText = singleLine(articuloID);
        String barcodeText = singleLine(codigoBarra);
        String retailText = retailPriceText == null ? "" : retailPriceText;
        String memberText = memberPriceText == null ? "" : memberPriceText;
        String precioDetalleClean = precioDetalle == null ? "" : precioDetalle;
        String precioMayorClean = precioMayor == null ? "" : precioMayor;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);

        // Shelf mode starts lower by 12 px per configured blank line, capped at 10. Three lines
        // give 8 + 36 = 44. Product mode always starts at 28.
        float y = labelSizeMode == 1 ? 8 + Math.min(10, shelfModeTopBlankLines) * 12 : 28;
        if (labelSizeMode == 1 && hideProductNameInShelfMode == 0 && !productName.isEmpty()) {
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(20f);
            // The name is cut to 32 characters, then ellipsized to 376 px, so it always fits on
            // one 20-px line.
            String productLine = ellipsizeToWidth(productName.length() > 32 ? productName.substring(0, 32) : productName, paint, width - 8);
            y += 22;
            canvas.drawText(productLine, width / 2f, y, paint);
        }

        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // Shelf mode uses the configured article size capped at 100, so the effective range is 30
        // to 100 after the earlier clamp. Product mode starts at 50. Either way the text shrinks
        // one step at a time, down to 22, until it fits 376 px.
        float articleSize = labelSizeMode == 1 ? Math.min(shelfModeArticleFontSize, 100) : 50f;
        articleSize = fitReferenceContentText(paint, articleText, articleSize, 22f, width - 8);
        // The running y becomes the baseline of each line. The next line is placed by adding the
        // current text size plus a 4-px gap.
        y += paint.getTextSize() + 4;
        canvas.drawText(articleText, width / 2f, y, paint);

        if (labelSizeMode == 1 && hidePriceInShelfMode == 0) {
            String priceText;
            // Both labels set to 1 show retail and member prices side by side, each with its
            // caption prefix. A lone 2 shows that single price. Any other pair gives an empty line
            // that still takes vertical space.
            if (labe1 == 1 && labe2 == 1) {
                priceText = retailText + precioDetalleClean + "  " + memberText + precioMayorClean;
            } else if (labe1 == 2 && labe2 != 2) {
                priceText = retailText + precioDetalleClean;
            } else if (labe2 == 2 && labe1 != 2) {
                priceText = memberText + precioMayorClean;
            } else {
                priceText = "";
            }
            paint.setTextSize(fitReferenceContentText(paint, priceText, 40f, 18f, width - 8));
            y += paint.getTextSize() + 4;
            canvas.drawText(priceText, width / 2f, y, paint);
        } else if (labelSizeMode == 2 && !productName.isEmpty()) {
            paint.setTypeface(Typeface.DEFAULT);
            // Names over 32 characters start at 25 px, and shorter ones at 30 px. Either shrinks
            // to as little as 16 to fit. The paint keeps the fitted size, and the next line
            // measures from it.
            float productSize = fitReferenceContentText(paint, productName, productName.length() > 32 ? 25f : 30f, 16f, width - 8);
            y += paint.getTextSize() + 4;
            canvas.drawText(productName, width / 2f, y, paint);
        }

        if (!barcodeText.isEmpty()) {
            int barcodeHeight = labelSizeMode == 1 ? clamp(shelfModeBarcodeHeight, 30, 100) : 50;
            int barcodeBottom = 264;
            // The barcode sits as low as possible, ending near 264, but never starts within 6 px
            // of the text above. In product mode with y = 116, the top is max(122, 212) = 212 and
            // the height stays 50. If text pushes the top past 240, the height is raised back to
            // 24 and the bars can run lower.
            int barcodeTop = Math.max((int) y + 6, 262 - barcodeHeight);
            barcodeHeight = Math.max(24, Math.min(barcodeHeight, barcodeBottom - barcodeTop));
            BitMatrix matrix = new MultiFormatWriter().encode(
                    barcodeText,
                    BarcodeFormat.CODE_128,
                    364,
                    barcodeHeight
            );
            Paint barcodePaint = new Paint();
            barcodePaint.setColor(Color.BLACK);
            barcodePaint.setAntiAlias(false);
            for (int py = 0; py < barcodeHeight; py++) {
                for (int px = 0; px < 364; px++) {
                    if (matrix.get(px, py)) {
                        // Bars are drawn point by point from the bit matrix with a 10-px left
                        // offset, so the 364-px-wide code spans x = 10 to 373.
                        canvas.drawPoint(10 + px, barcodeTop + py, barcodePaint);
                    }
                }
            }
            Paint codePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            codePaint.setColor(Color.BLACK);
            codePaint.setTypeface(Typeface.MONOSPACE);
            codePaint.setTextAlign(Paint.Align.CENTER);
            codePaint.setTextSize(14f);
            // The caption is drawn 14 px below the bars. In the product-mode example it lands at
            // 276, inside the 280-px bitmap.
            canvas.drawText(barcodeText, width / 2f, barcodeTop + barcodeHeight + 14, codePaint);
        }

        return bitmap;
    }

    /**
     * Shrinks the paint one pixel at a time until the text fits maxWidth or minSize is reached. It
     * returns the final size and leaves the paint set to it. At minSize the text may still be
     * wider than maxWidth. A null text measures as empty.
     */
    private float fitReferenceContentText(Paint paint, String text, float startSize, float minSize, float maxWidth) {
        float size = startSize;
        paint.setTextSize(size);
        String content = text == null ? "" : text;
        while (size > minSize && paint.measureText(content) > maxWidth) {
            size -= 1f;
            paint.setTextSize(size);
        }
        return size;
    }
    
    /**
     * 打印标准标签（58*40mm）
     */
    private void printStandardLabel58x40(String storeName, String nombreES, String articuloID, 
                                        String precioDetalle, String precioMayor, String beizhu, String codigoBarra,
                                        String standardLabelLabel1, String standardLabelLabel2,
                                        String priceLabelLabel1, String priceLabelLabel2,
                                        int priceFontSize58x40, int wholesalePriceFontSize,
                                        int retailPriceLabelFontSize, int wholesalePriceLabelFontSize,
                                        int storeNameFontSize58x40, int standardProductNameFontSize,
                                        boolean show_articulo_id,
                                        int printMode) {
        // Renders the standard label as one bitmap and sends it in a single printBitmap call. Any
        // failure is logged and swallowed.
        try {
            Log.d("PrintService", "绘制标准58*40mm整张标签");
            Bitmap labelBitmap = createStandardLabelBitmap58x40(
                storeName, nombreES, articuloID, precioDetalle, precioMayor, beizhu, codigoBarra,
                standardLabelLabel1, standardLabelLabel2, priceLabelLabel1, priceLabelLabel2,
                priceFontSize58x40, wholesalePriceFontSize, retailPriceLabelFontSize,
                wholesalePriceLabelFontSize, storeNameFontSize58x40, standardProductNameFontSize,
                show_articulo_id);
            if (labelBitmap == null) {
                throw new IllegalStateException("无法生成58*40mm标准标签位图");
            }
            PrintUtil.printBitmap(1, labelBitmap);
            Log.d("PrintService", "标准58*40mm满宽零边距标签已发送: "
                    + labelBitmap.getWidth() + "x" + labelBitmap.getHeight());
        } catch (Exception e) {
            Log.e("PrintService", "打印标准标签失败: " + e.getMessage(), e);
        }
    }

    /**
     * 生成58*40mm标准标签的完整位图。
     */
    private Bitmap createStandardLabelBitmap58x40(String storeName, String nombreES, String articuloID,
                                                  String precioDetalle, String precioMayor, String beizhu, String codigoBarra,
                                                  String standardLabelLabel1, String standardLabelLabel2,
                                                  String priceLabelLabel1, String priceLabelLabel2,
                                                  int priceFontSize58x40, int wholesalePriceFontSize,
                                                  int retailPriceLabelFontSize, int wholesalePriceLabelFontSize,
                                                  int storeNameFontSize58x40, int standardProductNameFontSize,
                                                  boolean show_articulo_id) {
        // Fills a 384x280 canvas in fixed bands: the store name centered near the top, the product
        // name in 34 to 66, the price area in 62 to 188, and the 55-px bottom section drawn at
        // 187.
        final int width = 384;
        final int height = 280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        String cleanStoreName = singleLine(storeName);
        if (!cleanStoreName.isEmpty()) {
            Paint storePaint = createLabelTextPaint(true, Paint.Align.CENTER);
            float size = clamp(storeNameFontSize58x40, 20, 50);
            // The store name starts at its clamped size of 20 to 50. It shrinks, to no less than
            // 16, until it is at most 384 px wide and 36 px tall.
            fitTextSizeInBounds(storePaint, cleanStoreName, size, 16f, width, 36f);
            canvas.drawText(cleanStoreName, width / 2f, centeredBaseline(storePaint, -5f, 31f), storePaint);
        }

        String cleanProductName = singleLine(nombreES);
        if (!cleanProductName.isEmpty()) {
            Paint namePaint = createLabelTextPaint(false, Paint.Align.LEFT);
            // The product size is clamped to 16 to 36, fitted to 384 px wide and 32 px tall with a
            // floor of 14, and ellipsized if it is still too wide.
            fitTextSizeInBounds(namePaint, cleanProductName, clamp(standardProductNameFontSize, 16, 36), 14f, width, 32f);
            canvas.drawText(ellipsizeToWidth(cleanProductName, namePaint, width), 0, centeredBaseline(namePaint, 34f, 66f), namePaint);
        }

        // Unparsable label strings fall back to 2 and 1, which selects the retail price alone.
        int priceLabel1 = parseIntOrDefault(standardLabelLabel1, 2);
        int priceLabel2 = parseIntOrDefault(standardLabelLabel2, 1);
        boolean showDualPrice = priceLabel1 == 1 && priceLabel2 == 1;
        // Unlike selectSinglePrice, this choice never yields an empty price from the flags. Both
        // labels set to 2, or both to 0, print the retail price.
        String priceToPrint = priceLabel2 == 2 && priceLabel1 != 2 ? safeText(precioMayor) : safeText(precioDetalle);

        if (showDualPrice) {
            drawStandardDualPriceInBounds(
                    canvas,
                    safeText(priceLabelLabel2),
                    safeText(precioMayor),
                    safeText(priceLabelLabel1),
                    safeText(precioDetalle),
                    0,
                    width,
                    62f,
                    188f,
                    clamp(wholesalePriceFontSize, 40, 100),
                    clamp(priceFontSize58x40, 70, 120),
                    clamp(wholesalePriceLabelFontSize, 12, 60),
                    clamp(retailPriceLabelFontSize, 12, 60)
            );
        } else if (!priceToPrint.isEmpty()) {
            // The wholesale size is used only when wholesale was chosen. After the clamp of 40 to
            // 120, sizes under 48 are kept as they are, because the shrink loop runs only while
            // the size exceeds its minimum of 48.
            int actualFontSize = priceLabel2 == 2 && priceLabel1 != 2
                    ? wholesalePriceFontSize
                    : priceFontSize58x40;
            Paint pricePaint = createLabelTextPaint(true, Paint.Align.CENTER);
            fitTextSizeInBounds(pricePaint, priceToPrint, clamp(actualFontSize, 40, 120), 48f, width, 120f);
            canvas.drawText(priceToPrint, width / 2f, centeredBaseline(pricePaint, 62f, 188f), pricePaint);
        }

        Bitmap bottomSection = createStandardBottomSectionBitmap58x40(articuloID, beizhu, codigoBarra, show_articulo_id);
        if (bottomSection != null) {
            canvas.drawBitmap(bottomSection, 0, 187f, null);
        }

        return bitmap;
    }

    /**
     * Returns a black anti-aliased paint. It sets no text size, so callers size it through
     * setTextSize or the fit helpers before measuring or drawing.
     */
    private Paint createLabelTextPaint(boolean bold, Paint.Align align) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(align);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return paint;
    }

    /**
     * 标准标签底部区域：左侧货号+备注，右侧条码，整合为一张位图。
     */
    private Bitmap createStandardBottomSectionBitmap58x40(String articuloID, String beizhu, String codigoBarra,
                                                          boolean show_articulo_id) {
        // Draws a 384x55 strip. A 106-px left column holds the article (bold, 22 px, rows 0 to 24)
        // and the note (18 px, rows 24 to 50), and a 278x54 barcode fills x = 106 to 384. It
        // always returns a bitmap, even when every part is empty.
        final int width = 384;
        final int height = 55;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        String articleText = safeText(articuloID);
        String barcodeText = safeText(codigoBarra);
        boolean hideArticlePrimary = false;
        // Example: article "ABCDEFGHIJK" (11 characters) with barcode "1234" swaps them, so the
        // barcode encodes the article and "1234" appears on the left. If both are longer than 10,
        // the article text is dropped entirely.
        if (articleText.length() > 10 && barcodeText.length() > 10) {
            hideArticlePrimary = true;
            show_articulo_id = false;
        } else if (articleText.length() > 10 && barcodeText.length() < 10) {
            String temp = barcodeText;
            barcodeText = articleText;
            articleText = temp;
        }

        Paint leftPrimary = createLabelTextPaint(true, Paint.Align.LEFT);
        leftPrimary.setTextSize(22f);
        Paint leftSecondary = createLabelTextPaint(false, Paint.Align.LEFT);
        leftSecondary.setTextSize(18f);

        String line1 = hideArticlePrimary || !show_articulo_id ? "" : articleText;
        String line2 = safeText(beizhu);
        String truncatedLine1 = ellipsizeToWidth(line1, leftPrimary, 106f);
        String truncatedLine2 = ellipsizeToWidth(line2, leftSecondary, 106f);

        if (!truncatedLine1.isEmpty()) {
            canvas.drawText(truncatedLine1, 0f, centeredBaseline(leftPrimary, 0f, 24f), leftPrimary);
        }
        if (!truncatedLine2.isEmpty()) {
            canvas.drawText(truncatedLine2, 0f, centeredBaseline(leftSecondary, 24f, 50f), leftSecondary);
        }

        if (!barcodeText.isEmpty()) {
            Bitmap barcodeBitmap = createScannableBarcodeBitmap(barcodeText, 278, 54);
            if (barcodeBitmap != null) {
                // The barcode is placed one pixel below the top of the strip, and its width of 278
                // plus x = 106 reaches exactly the 384-px edge.
                canvas.drawBitmap(barcodeBitmap, 106f, 1f, null);
            }
        }

        return bitmap;
    }

    /**
     * Prints the same bottom strip as a separate bitmap, for layouts built line by line instead of
     * as one canvas.
     */
    private void printStandardBottomSection58x40(String articuloID, String beizhu, String codigoBarra,
                                                 boolean show_articulo_id) {
        Bitmap bottomBitmap = createStandardBottomSectionBitmap58x40(articuloID, beizhu, codigoBarra, show_articulo_id);
        if (bottomBitmap != null) {
            PrintUtil.printBitmap(1, bottomBitmap);
        }
    }

    /**
     * Returns a 384x31 bitmap with the store name centered in a band from -5 to 31, which pulls
     * the text toward the top edge. It returns null for a null or blank name, and the caller then
     * skips it.
     */
    private Bitmap createTopAlignedStoreNameBitmap58x40(String storeName, int storeNameFontSize) {
        String cleanStoreName = singleLine(storeName);
        if (cleanStoreName.isEmpty()) {
            return null;
        }

        final int width = 384;
        final int height = 31;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        Paint storePaint = createLabelTextPaint(true, Paint.Align.CENTER);
        fitTextSizeInBounds(storePaint, cleanStoreName, clamp(storeNameFontSize, 20, 50), 16f, width, 36f);
        canvas.drawText(cleanStoreName, width / 2f, centeredBaseline(storePaint, -5f, height), storePaint);
        return bitmap;
    }

    /**
     * The bitmap height follows the fitted font (descent minus ascent plus 4), so a smaller size
     * gives a shorter strip. Placing the baseline at 2 − ascent leaves a 2-px top margin.
     */
    private Bitmap createDiscountProductNameBitmap58x40(String productName, int productNameFontSize) {
        String cleanName = singleLine(productName);
        if (cleanName.isEmpty()) {
            return null;
        }

        final int width = 384;
        Paint namePaint = createLabelTextPaint(false, Paint.Align.LEFT);
        fitTextSize(namePaint, cleanName, clamp(productNameFontSize, 16, 36), 14f, width);
        String line = ellipsizeToWidth(cleanName, namePaint, width);
        Paint.FontMetrics metrics = namePaint.getFontMetrics();
        int height = (int) Math.ceil(metrics.descent - metrics.ascent) + 4;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawText(line, 0f, 2f - metrics.ascent, namePaint);
        return bitmap;
    }

    /**
     * Splits the area into two columns 12 px apart. Over 0 to 384 each column is 186 px wide, and
     * the right column starts at 198. Captions sit left-aligned in the top 44 px. Values are
     * centered at x = 93 and 291 in a region starting 40 px below the top, so the two regions
     * overlap by 4 px.
     */
    private void drawStandardDualPriceInBounds(Canvas canvas,
                                               String wholesaleLabel,
                                               String wholesaleValue,
                                               String retailLabel,
                                               String retailValue,
                                               float left,
                                               float right,
                                               float top,
                                               float bottom,
                                               int wholesaleValueFontSize,
                                               int retailValueFontSize,
                                               int wholesaleLabelFontSize,
                                               int retailLabelFontSize) {
        float labelGap = 12f;
        float totalWidth = right - left;
        float columnWidth = (totalWidth - labelGap) / 2f;
        float labelRegionHeight = 44f;

        float leftColumnLeft = left;
        float rightColumnLeft = left + columnWidth + labelGap;
        float labelRegionBottom = top + labelRegionHeight;
        float valueRegionTop = top + 40f;

        Paint wholesaleLabelPaint = createLabelTextPaint(false, Paint.Align.LEFT);
        fitTextSizeInBounds(wholesaleLabelPaint, wholesaleLabel, wholesaleLabelFontSize, 10f, columnWidth, labelRegionBottom - top);

        Paint retailLabelPaint = createLabelTextPaint(false, Paint.Align.LEFT);
        fitTextSizeInBounds(retailLabelPaint, retailLabel, retailLabelFontSize, 10f, columnWidth, labelRegionBottom - top);

        Paint wholesaleValuePaint = createLabelTextPaint(true, Paint.Align.CENTER);
        // The value floors are 34 for wholesale and 40 for retail, so the retail price never
        // shrinks below the wholesale one.
        fitTextSizeInBounds(wholesaleValuePaint, wholesaleValue, wholesaleValueFontSize, 34f, columnWidth, bottom - valueRegionTop);

        Paint retailValuePaint = createLabelTextPaint(true, Paint.Align.CENTER);
        fitTextSizeInBounds(retailValuePaint, retailValue, retailValueFontSize, 40f, columnWidth, bottom - valueRegionTop);

        canvas.drawText(wholesaleLabel, leftColumnLeft, centeredBaseline(wholesaleLabelPaint, top, labelRegionBottom), wholesaleLabelPaint);
        canvas.drawText(retailLabel, rightColumnLeft, centeredBaseline(retailLabelPaint, top, labelRegionBottom), retailLabelPaint);
        canvas.drawText(wholesaleValue, leftColumnLeft + columnWidth / 2f, centeredBaseline(wholesaleValuePaint, valueRegionTop, bottom), wholesaleValuePaint);
        canvas.drawText(retailValue, rightColumnLeft + columnWidth / 2f, centeredBaseline(retailValuePaint, valueRegionTop, bottom), retailValuePaint);
    }

    /**
     * Strips all whitespace, then tries the format that matches the digit count: 13 digits EAN-13,
     * 8 digits EAN-8, 12 digits UPC-A. If that encoding fails, or the text is anything else, it
     * falls back to CODE_128. It returns null only for empty input or when CODE_128 also fails.
     */
    private Bitmap createScannableBarcodeBitmap(String content, int width, int barcodeHeight) {
        String barcodeText = safeText(content).replaceAll("\\s+", "");
        if (barcodeText.isEmpty()) {
            return null;
        }

        if (barcodeText.matches("\\d{13}")) {
            Bitmap ean13 = createBarcodeBitmapWithFormat(barcodeText, BarcodeFormat.EAN_13, width, barcodeHeight);
            if (ean13 != null) {
                return ean13;
            }
        } else if (barcodeText.matches("\\d{8}")) {
            Bitmap ean8 = createBarcodeBitmapWithFormat(barcodeText, BarcodeFormat.EAN_8, width, barcodeHeight);
            if (ean8 != null) {
                return ean8;
            }
        } else if (barcodeText.matches("\\d{12}")) {
            Bitmap upca = createBarcodeBitmapWithFormat(barcodeText, BarcodeFormat.UPC_A, width, barcodeHeight);
            if (upca != null) {
                return upca;
            }
        }

        return createBarcodeBitmapWithFormat(barcodeText, BarcodeFormat.CODE_128, width, barcodeHeight);
    }

    /**
     * The bars take the top max(32, height − 18) rows and the caption fills what is left. A height
     * of 54 gives 36 bar rows and an 18-px caption band. A height of 40 gives 32 bar rows and an
     * 8-px band. Any encoding exception returns null, so createScannableBarcodeBitmap can try
     * CODE_128.
     */
    private Bitmap createBarcodeBitmapWithFormat(String barcodeText, BarcodeFormat format, int width, int barcodeHeight) {
        final int labelHeight = 18;
        final int sideMargin = 4;
        int drawableHeight = Math.max(32, barcodeHeight - labelHeight);

        try {
            EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // A margin hint of 8 asks the writer for a quiet zone on each side of the bars.
            hints.put(EncodeHintType.MARGIN, 8);

            BitMatrix matrix = new MultiFormatWriter().encode(barcodeText, format, width, drawableHeight, hints);
            Bitmap bitmap = Bitmap.createBitmap(width, barcodeHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            for (int y = 0; y < drawableHeight; y++) {
                for (int x = 0; x < width; x++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }

            Paint textPaint = createLabelTextPaint(true, Paint.Align.CENTER);
            // The caption starts at 14 px and shrinks to no less than 10 to fit within the width
            // minus 4-px side margins.
            fitTextSize(textPaint, barcodeText, 14f, 10f, width - sideMargin * 2f);
            canvas.drawText(barcodeText, width / 2f, centeredBaseline(textPaint, drawableHeight, barcodeHeight), textPaint);

            Log.d("PrintService", "条码绘制完成: format=" + format + ", length=" + barcodeText.length() + ", size=" + width + "x" + barcodeHeight);
            return bitmap;
        } catch (Exception e) {
            Log.w("PrintService", "生成" + format + "条码失败，尝试兼容格式: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reduces the size one pixel at a time while the text is wider than maxWidth and the size is
     * above minSize. An initial size already below minSize is left unchanged.
     */
    private void fitTextSize(Paint paint, String text, float initialSize, float minSize, float maxWidth) {
        paint.setTextSize(initialSize);
        while (paint.getTextSize() > minSize && paint.measureText(text) > maxWidth) {
            paint.setTextSize(paint.getTextSize() - 1f);
        }
    }

    /**
     * Fits the width first, then keeps shrinking while the line height (descent − ascent) exceeds
     * maxHeight. Shrinking for height only narrows the text, so the width fit still holds.
     */
    private void fitTextSizeInBounds(Paint paint, String text, float initialSize, float minSize, float maxWidth, float maxHeight) {
        fitTextSize(paint, text, initialSize, minSize, maxWidth);
        while (paint.getTextSize() > minSize) {
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float textHeight = metrics.descent - metrics.ascent;
            if (textHeight <= maxHeight) {
                break;
            }
            paint.setTextSize(paint.getTextSize() - 1f);
        }
    }

    /**
     * Returns the baseline that vertically centers one text line in the band. With ascent −28 and
     * descent 7 the line is 35 px tall. In 62 to 188 its top is 62 + (126 − 35) / 2 = 107.5, so
     * the baseline is 107.5 + 28 = 135.5.
     */
    private float centeredBaseline(Paint paint, float top, float bottom) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        float centerY = top + (bottom - top - textHeight) / 2f;
        return centerY - metrics.ascent;
    }

    /**
     * Returns the single-line text unchanged when it fits. Otherwise it keeps as many leading
     * characters as fit in maxWidth minus the width of "..." and appends "...". If not even one
     * character fits, it returns "".
     */
    private String ellipsizeToWidth(String text, Paint paint, float maxWidth) {
        String clean = singleLine(text);
        if (clean.isEmpty() || paint.measureText(clean) <= maxWidth) {
            return clean;
        }

        float ellipsisWidth = paint.measureText("...");
        int count = paint.breakText(clean, true, Math.max(0f, maxWidth - ellipsisWidth), null);
        if (count <= 0) {
            return "";
        }
        return clean.substring(0, count) + "...";
    }

    /**
     * Null becomes "" and runs of CR or LF become one space, so multi-line database text is drawn
     * on one line.
     */
    private String singleLine(String text) {
        return safeText(text).replaceAll("[\\r\\n]+", " ").trim();
    }

    private String safeText(String text) {
        return text == null ? "" : text.trim();
    }

    /**
     * Null, blank or non-numeric input all return the fallback, because every exception from
     * parseInt is caught.
     */
    private int parseIntOrDefault(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }
    
    /**
     * 打印折扣标签（58*40mm）
     */
    private void printDiscountLabel58x40(String storeName, String nombreES, String articuloID, 
                                       String precioDetalle, String precioMayor, String beizhu, String codigoBarra,
                                       int discountPriceFontSize, int wholesalePriceFontSize,
                                       int discountStoreNameFontSize, int discountProductNameFontSize,
                                       boolean show_articulo_id,
                                       int printMode) {
        // Prints the discount layout as separate bitmaps: the store name at the top, the product
        // name, a price block with precioMayor struck through and precioDetalle as the final
        // price, the standard bottom strip, then three blank lines.
        try {
            Log.d("PrintService", "打印折扣58*40mm标签");
            
            // 店名贴在纸张最上方
            Bitmap storeNameBitmap = createTopAlignedStoreNameBitmap58x40(storeName, discountStoreNameFontSize);
            if (storeNameBitmap != null) {
                PrintUtil.printBitmap(1, storeNameBitmap);
            }
            
            // 1. 商品名称 - 使用折扣专用字体大小
            Bitmap nameBitmap = createDiscountProductNameBitmap58x40(nombreES, discountProductNameFontSize);
            if (nameBitmap != null) {
                PrintUtil.printBitmap(1, nameBitmap);
            }
            
            // 2. 价格行：左侧划线价，右侧最终价 - 使用折扣专用字体大小
            printDiscountPriceBitmap58x40(precioMayor, precioDetalle, discountPriceFontSize, wholesalePriceFontSize);
            
            // 3. 底部布局：货号+备注（左侧），条码（右侧）
            printStandardBottomSection58x40(articuloID, beizhu, codigoBarra, show_articulo_id);
            
            // 走纸
            PrintUtil.printText("\n\n\n");
            
        } catch (Exception e) {
            Log.e("PrintService", "打印折扣标签失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 打印红色标签（58*40mm）- 使用图位+文本混合布局
     */
private void printRedLabel58x40(String storeName, String nombreES, String articuloID, 
                              String precioDetalle, String precioMayor, String beizhu, String codigoBarra,
                              String doubleRowLabelLabel1, String doubleRowLabelLabel2,
                              String productNameLabel, String dualRetailPriceLabel, String dualMemberPriceLabel,
                              int doubleRowPriceFontSize, int dual_price_label_font_size,
                              int doubleRowStoreNameFontSize,
                              String precioEspecial, String unidadNombre,
                              boolean show_store_name, boolean show_articulo_id, int printMode) {
    // Mixes printer text lines and bitmaps. A NumberFormatException from the label strings is
    // caught here, after the store name may already have printed, and the rest of the label is
    // skipped.
    try {
        Log.d("PrintService", "NF5502红色58x40使用Sunmi排版");

        // 非热敏模式下先输出一行空白位图
        if (printMode != 0) {
            // On label stock a 1-px-high white bitmap is sent before any content.
            Bitmap tailReservedBitmap = Bitmap.createBitmap(384, 1, Bitmap.Config.ARGB_8888);
            Canvas tailCanvas = new Canvas(tailReservedBitmap);
            tailCanvas.drawColor(Color.WHITE);
            PrintUtil.printBitmap(1, tailReservedBitmap);
        }

        // 1) 店名
        if (show_store_name && storeName != null && !storeName.trim().isEmpty()) {
            PrintUtil.printText(
                    2,
                    convertToNF5502FontSize(doubleRowStoreNameFontSize),
                    true,
                    false,
                    storeName.trim() + "\n"
            );
        }

        // 2) 商品名（非双价模式）
        int priceLabel1 = Integer.parseInt(doubleRowLabelLabel1);
        int priceLabel2 = Integer.parseInt(doubleRowLabelLabel2);
        // Both label flags equal to 1 switch to the dual layout, which drops the plain product
        // line and prints a header with both prices side by side.
        boolean isDualOneOne = priceLabel1 == 1 && priceLabel2 == 1;

        if (!isDualOneOne && nombreES != null && !nombreES.trim().isEmpty()) {
            String safeLabel = productNameLabel == null ? "" : productNameLabel;
            String fullProductName = safeLabel + nombreES.trim();
            // The prefix from productNameLabel counts toward the 32-character limit, so a long
            // prefix leaves less room for the name.
            String truncated = truncateText(fullProductName, 32);
            PrintUtil.printText(
                    1,
                    convertToNF5502FontSize(24),
                    false,
                    false,
                    truncated + "\n"
            );
        }

        if (isDualOneOne) {
            // 双价排版：商品名行 + 左右大字价格
            String primaryHeaderText = sanitizeSunmiProductHeader(articuloID, nombreES);
            if (!primaryHeaderText.isEmpty()) {
                PrintUtil.printText(
                        1,
                        convertToNF5502FontSize(24),
                        true,
                        false,
                        primaryHeaderText + "\n"
                );
            }

            // The left column shows dualMemberPriceLabel over precioMayor, and the right column
            // shows dualRetailPriceLabel over precioDetalle in the larger font.
            Bitmap dualSunmiPriceBitmap = createSunmiPhotoStyleDualPriceBitmap(
                    dualMemberPriceLabel,
                    precioMayor,
                    dualRetailPriceLabel,
                    precioDetalle,
                    doubleRowPriceFontSize,
                    dual_price_label_font_size
            );
            if (dualSunmiPriceBitmap != null) {
                PrintUtil.printBitmap(1, dualSunmiPriceBitmap);
                PrintUtil.printText("\n");
            }
        } else {
            // 单价位图
            String priceToPrint = selectSinglePrice(precioDetalle, precioMayor, priceLabel1, priceLabel2, false);
            if (!priceToPrint.isEmpty()) {
                Bitmap priceBitmap = createSinglePriceBitmap(priceToPrint, doubleRowPriceFontSize);
                if (priceBitmap != null) {
                    PrintUtil.printBitmap(2, priceBitmap);
                }
            }
        }

        // 3) 信息行：左侧货号或价格/单位，下方备注
        String firstCode = safeText(articuloID);
        String secondCode = safeText(codigoBarra);
        String displayText;
        String barcodeText;
        boolean useFirstCodeInfoRow;
        // Applies the same swap rules as the 40x30 and standard strips. When both codes are long,
        // the info row loses the article and can show the unit price instead.
        if (firstCode.length() > 10 && secondCode.length() > 10) {
            displayText = "";
            barcodeText = secondCode;
            useFirstCodeInfoRow = false;
        } else if (firstCode.length() > 10 && secondCode.length() < 10) {
            displayText = secondCode;
            barcodeText = firstCode;
            useFirstCodeInfoRow = true;
        } else {
            displayText = firstCode;
            barcodeText = secondCode;
            useFirstCodeInfoRow = true;
        }

        Bitmap infoRowBitmap = createSunmiRedInfoBlock(
                displayText,
                beizhu,
                useFirstCodeInfoRow && show_articulo_id,
                precioEspecial,
                unidadNombre
        );
        if (infoRowBitmap != null) {
            PrintUtil.printBitmap(1, infoRowBitmap);
        }

        // 4) 条码
        if (!barcodeText.isEmpty()) {
            // The barcode is 210 px wide and 58 tall, with an 18-px caption band under 40 rows of
            // bars.
            Bitmap redLabelBarcodeBitmap = createScannableBarcodeBitmap(barcodeText, 210, 58);
            if (redLabelBarcodeBitmap != null) {
                PrintUtil.printBitmap(3, redLabelBarcodeBitmap);
            }
        }

    } catch (Exception e) {
        Log.e("PrintService", "打印红色标签失败: " + e.getMessage(), e);
    }
}

/**
 * Builds the dual-layout header. It strips a leading "REF:" (any case) from the name, returns ""
 * when the remainder equals the article, and removes a leading article copy along with separators.
 * "REF: A100 - Taza" with article "A100" becomes "Taza". When the name or the article is blank,
 * the name is only truncated to 32 characters.
 */
private String sanitizeSunmiProductHeader(String articuloID, String nombreES) {
    String name = nombreES == null ? "" : nombreES.trim();
    String article = articuloID == null ? "" : articuloID.trim();
    if (name.isEmpty() || article.isEmpty()) {
        return truncateText(name, 32);
    }

    if (name.toUpperCase().startsWith("REF:")) {
        name = name.substring(4).trim();
    }

    if (name.equals(article)) {
        return "";
    }

    if (name.startsWith(article)) {
        String suffix = name.substring(article.length());
        while (!suffix.isEmpty()) {
            char c = suffix.charAt(0);
            // Only whitespace, '-', '_', ':', '/' and '|' are stripped after the article prefix.
            // "A100.Taza" therefore keeps ".Taza".
            if (Character.isWhitespace(c) || c == '-' || c == '_' || c == ':' || c == '/' || c == '|') {
                suffix = suffix.substring(1);
            } else {
                break;
            }
        }
        return truncateText(suffix.trim(), 32);
    }

    return truncateText(name, 32);
}

// 双价位图：左右两列，上方价格标签，下方大字价格
private Bitmap createSunmiPhotoStyleDualPriceBitmap(String topLeft,
                                                    String leftRetailValue,
                                                    String topRight,
                                                    String rightWholesaleValue,
                                                    int bottomFontSize,
                                                    int topFontSize) {
    // Draws a 384x118 two-column price bitmap. It returns null only if drawing throws, and
    // printRedLabel58x40 then prints nothing for the prices.
    try {
        final int width = 384;
        final int height = 118;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        String topLeftText = topLeft == null ? "" : topLeft.trim();
        String topRightText = topRight == null ? "" : topRight.trim();
        String valueLeftText = leftRetailValue == null ? "" : leftRetailValue;
        String valueRightText = rightWholesaleValue == null ? "" : rightWholesaleValue;

        // Captions start at 16 to 44. The left caption fits 184 px with a floor of 20 and the
        // right one fits 170 px with a floor of 22. A start size under the floor is kept as it is,
        // because fitTextSize never grows text.
        int safeTopSize = Math.max(16, Math.min(topFontSize, 44));
        Paint topPaint = createLabelTextPaint(false, Paint.Align.LEFT);
        fitTextSize(topPaint, topLeftText, safeTopSize, 20f, 184f);

        Paint bottomPaint = createLabelTextPaint(true, Paint.Align.LEFT);
        // The left value uses bottomFontSize − 18, clamped to 52 to 72. The right value uses
        // bottomFontSize, clamped to 64 to 96. With 80 that gives 62 on the left and 80 on the
        // right.
        int safeBottomSize = Math.max(52, Math.min(bottomFontSize - 18, 72));
        fitTextSize(bottomPaint, valueLeftText, safeBottomSize, 42f, 184f);

        Paint topRightPaint = createLabelTextPaint(false, Paint.Align.LEFT);
        fitTextSize(topRightPaint, topRightText, safeTopSize, 22f, 170f);

        Paint bottomRightPaint = createLabelTextPaint(true, Paint.Align.LEFT);
        int rightBottomSize = Math.max(64, Math.min(bottomFontSize, 96));
        fitTextSize(bottomRightPaint, valueRightText, rightBottomSize, 52f, 170f);

        // 左列：上标签 + 下价格
        canvas.drawText(topLeftText, 0, Math.max(30f, topPaint.getTextSize() + 3f), topPaint);
        canvas.drawText(valueLeftText, 0, 95f, bottomPaint);

        // 右列：上标签 + 更大的下价格
        canvas.drawText(topRightText, 212, Math.max(48f, topRightPaint.getTextSize() + 12f), topRightPaint);
        canvas.drawText(valueRightText, 212, 110f, bottomRightPaint);

        return bitmap;
    } catch (Exception e) {
        Log.e("PrintService", "创建Sunmi双价排版位图失败: " + e.getMessage(), e);
        return null;
    }
}

/**
 * Draws a 190x48 block: a left line at baseline 19 and the note at baseline 43, each shrunk from
 * 18 to no less than 12 to fit 188 px. The paint is reused, so the second fit starts again from
 * 18. It returns null when both texts are empty.
 */
private Bitmap createSunmiRedInfoBlock(String firstCode,
                                       String secondText,
                                       boolean showFirstCode,
                                       String priceValue,
                                       String unitName) {
    String leftText;
    if (showFirstCode && firstCode != null && !firstCode.trim().isEmpty()) {
        leftText = firstCode.trim();
    } else if (!showFirstCode && unitName != null && !unitName.trim().isEmpty()) {
        if (priceValue != null && !priceValue.trim().isEmpty()) {
            // Unlike the 40x30 row, the price is not reformatted and has no currency symbol. For
            // example "2.5" and "kg" give "2.5/kg".
            leftText = priceValue.trim() + "/" + unitName.trim();
        } else {
            leftText = unitName.trim();
        }
    } else {
        leftText = "";
    }
    String rightText = secondText == null ? "" : secondText.trim();
    if (leftText.isEmpty() && rightText.isEmpty()) {
        return null;
    }

    Bitmap infoBitmap = Bitmap.createBitmap(190, 48, Bitmap.Config.ARGB_8888);
    Canvas infoCanvas = new Canvas(infoBitmap);
    infoCanvas.drawColor(Color.WHITE);

    Paint textPaint = createLabelTextPaint(false, Paint.Align.LEFT);
    fitTextSize(textPaint, leftText, 18f, 12f, 188f);
    infoCanvas.drawText(leftText, 0, 19f, textPaint);

    fitTextSize(textPaint, rightText, 18f, 12f, 188f);
    infoCanvas.drawText(rightText, 0, 43f, textPaint);

    return infoBitmap;
}

    /**
     * 打印价格部分（加粗文本），需要原始字符串参数
     */
private void printPriceSection(String labe1Raw, String labe2Raw, String displayPrice1, String displayPrice2, int baseFontSize) {
    // A parse failure in either label string falls to the catch, which prints displayPrice1 alone.
    try {
        int labe1 = Integer.parseInt(labe1Raw);
        int labe2 = Integer.parseInt(labe2Raw);
        
        PrintUtil.printText("\n");
        
        // The branches follow selectSinglePrice, except that both labels set to 1 print both
        // prices and any other pair prints the retail price.
        if (labe1 == 2 && labe2 != 2) {
            // 仅显示零售价
            PrintUtil.printText(2, 8, true, false, displayPrice1 + "\n");
        } else if (labe2 == 2 && labe1 != 2) {
            // 仅显示批发价
            PrintUtil.printText(2, 8, true, false, displayPrice2 + "\n");
        } else if (labe1 == 1 && labe2 == 1) {
            // 双价格模式：零售价在前，批发价在后
            PrintUtil.printText(1, 8, true, false, displayPrice1 + "   ");
            PrintUtil.printText(3, 8, true, false, displayPrice2 + "\n");
        } else {
            // 其他情况显示零售价
            PrintUtil.printText(2, 8, true, false, displayPrice1 + "\n");
        }
    } catch (Exception e) {
        Log.e("PrintService", "打印价格部分失败: " + e.getMessage(), e);
        PrintUtil.printText(2, 8, true, false, displayPrice1 + "\n");
    }
}
    
    /**
     * 打印折扣价格部分（划线价 + 最终价）
     */
    private void printDiscountPriceSection(String strikethroughPrice, String finalPrice, int baseFontSize) {
        // The struck price prints with the fourth printText flag set, and the final price prints
        // at size 8.
        try {
            PrintUtil.printText("\n");
            
            // 打印划线价格
            PrintUtil.printText(1, 3, false, true, strikethroughPrice + "\n");
            
            // 打印最终价格
            PrintUtil.printText(2, 8, true, false, finalPrice + "\n");
            
        } catch (Exception e) {
            Log.e("PrintService", "打印折扣价格失败: " + e.getMessage(), e);
            PrintUtil.printText(1, 3, false, true, strikethroughPrice + "\n");
            PrintUtil.printText(2, 8, true, false, finalPrice + "\n");
        }
    }
    
    /**
     * 打印小票纸底部布局（货号+备注+条码）
     */
    private void printBottomSectionForReceipt(String articuloId, String beizhu, String barcodeValue, boolean showArticuloId) {
        // Both IDs must be non-null, because length() is called on them. A null throws, is caught
        // and logged, and nothing is printed.
        try {
            Log.d("PrintService", "打印小票纸底部布局");
            
            String displayText;  // 条码上方显示的值
            String barcodeText;  // 用于生成条码的值
            
            // Applies the same long-code rule as the bitmap layouts. If both codes are longer than
            // 10, the article is hidden. If only the article is long and the barcode is under 10,
            // they swap. Anything else is left as is.
            if (articuloId.length() > 10 && barcodeValue.length() > 10) {
                // 货号和条码都大于10位：隐藏货号
                Log.d("PrintService", "小票纸模式：货号和条码都大于10位，隐藏货号显示");
                displayText = "";
                barcodeText = barcodeValue;
                showArticuloId = false;
            } else if (articuloId.length() > 10 && barcodeValue.length() < 10) {
                // 货号长、条码短：调换显示
                Log.d("PrintService", "小票纸模式：货号长度>10且条码长度<10，调换显示值");
                displayText = barcodeValue;
                barcodeText = articuloId;
            } else {
                displayText = articuloId;
                barcodeText = barcodeValue;
            }
            
            // 调用共用的底部布局方法（小票纸模式）
            printBottomLayout58x40(displayText, beizhu, barcodeText, showArticuloId, true);
        } catch (Exception e) {
            Log.e("PrintService", "打印小票纸底部布局失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 打印58*40mm标签底部布局（货号+备注+条码）
     */
    private void printBottomSection58x40(String articuloId, String beizhu, String barcodeValue, boolean showArticuloId) {
        try {
            Log.d("PrintService", "打印58*40mm标签底部布局");
            
            String displayText;  // 条码上方显示的值
            String barcodeText;  // 用于生成条码的值
            
            // The same rule as printBottomSectionForReceipt, but passing false, so the barcode
            // height becomes 40.
            if (articuloId.length() > 10 && barcodeValue.length() > 10) {
                // 货号和条码都大于10位：隐藏货号
                Log.d("PrintService", "标签模式：货号和条码都大于10位，隐藏货号显示");
                displayText = "";
                barcodeText = barcodeValue;
                showArticuloId = false;
            } else if (articuloId.length() > 10 && barcodeValue.length() < 10) {
                // 货号长、条码短：调换显示
                Log.d("PrintService", "标签模式：货号长度>10且条码长度<10，调换显示值");
                displayText = barcodeValue;
                barcodeText = articuloId;
            } else {
                displayText = articuloId;
                barcodeText = barcodeValue;
            }
            
            // 调用共用的底部布局方法（标准标签模式）
            printBottomLayout58x40(displayText, beizhu, barcodeText, showArticuloId, false);
        } catch (Exception e) {
            Log.e("PrintService", "打印底部布局失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 共用的58*40mm底部布局打印方法
     * @param displayBarcodeValue 条码上方显示的货号
     * @param beizhu 备注
     * @param barcodeText 用于生成条码的值
     * @param showArticuloId 是否显示货号
     * @param isReceiptPaper true-小票纸模式（条码高度35），false-标签模式（条码高度40）
     */
    private void printBottomLayout58x40(String displayBarcodeValue, String beizhu, String barcodeText, 
                                       boolean showArticuloId, boolean isReceiptPaper) {
        try {
            createLeftSectionBitmap58x40(displayBarcodeValue, beizhu, showArticuloId);
            // The left-section bitmap is built and then discarded. Only the top bitmap and the
            // library barcode below are printed.
            int barcodeHeight = isReceiptPaper ? 35 : 40;
            
            // 1. 先打印条码上方的货号+备注图位
            Bitmap topBitmap = createTopSectionBitmap58x40(displayBarcodeValue, beizhu, showArticuloId);
            if (topBitmap != null) {
                PrintUtil.printBitmap(2, topBitmap);
                Log.d("PrintService", "条码上方货号+备注图位打印完成");
            }
            
            // 2. 打印原生条码
            if (barcodeText != null && !barcodeText.isEmpty()) {
                // Passes the height chosen above and the barcode text to the library's own barcode
                // command. The three blank lines that follow are printed only when a barcode was
                // printed.
                PrintUtil.printBarcode(3, barcodeHeight, barcodeText, 73, 3);
                Log.d("PrintService", "原生文本条码打印完成 - 靠右侧");
                
                // 条码下方空行分隔
                PrintUtil.printText("\n\n\n");
                
                Log.d("PrintService", "热敏条码下方2个空行打印完成");
            }
            
        } catch (Exception e) {
            // Any exception in the top bitmap or the barcode switches to the fallback layout,
            // which can print parts that were already sent a second time.
            Log.e("PrintService", "打印58*40mm底部布局失败: " + e.getMessage(), e);
            // 发生错误时使用简化布局
            printBottomLayoutFallback(displayBarcodeValue, beizhu, barcodeText, showArticuloId, isReceiptPaper);
        }
    }
    
    /**
     * 备用布局方法（当底部布局失败时使用）
     */
    private void printBottomLayoutFallback(String displayBarcodeValue, String beizhu, String barcodeText, 
                                          boolean showArticuloId, boolean isReceiptPaper) {
        // Prints the article and note as text, each truncated to 15 characters, then a barcode
        // from createBarcodeBitmap58x40. If that returns null, the library barcode command is used
        // instead. Failures are only logged.
        try {
            // 备用布局：1. 先打印文本信息
            if (showArticuloId && displayBarcodeValue != null && !displayBarcodeValue.isEmpty()) {
                PrintUtil.printText(1, 2, false, false, truncateText(displayBarcodeValue, 15) + "\n");
            }
            
            if (beizhu != null && !beizhu.isEmpty()) {
                String displayBeizhu = truncateText(beizhu, 15);
                PrintUtil.printText(1, 2, false, false, displayBeizhu + "\n");
            }
            
            // 2. 然后打印条码
            if (barcodeText != null && !barcodeText.isEmpty()) {
                PrintUtil.printText("\n");
                
                int fallbackOptimalHeight = isReceiptPaper ? 35 : 40;
                
                // 生成并打印条码图位
                Bitmap barcodeBitmap = createBarcodeBitmap58x40(barcodeText, fallbackOptimalHeight);
                if (barcodeBitmap != null) {
                    PrintUtil.printBitmap(3, barcodeBitmap);
                } else {
                    // 备用方案：打印原生条码
                    PrintUtil.printBarcode(3, fallbackOptimalHeight, barcodeText, 73, 3);
                }
                
                PrintUtil.printText("\n\n");  // 条码下方空行分隔
                Log.d("PrintService", "备用布局热敏条码下方2个空行打印完成");
            }
        } catch (Exception fallbackError) {
            Log.e("PrintService", "备用底部布局失败: " + fallbackError.getMessage(), fallbackError);
        }
    }
    
    /**
     * 安全的文本截断方法
     */
private String truncateText(String text, int maxLength) {
    // Null or empty input returns "". Line breaks become spaces, and text longer than maxLength
    // keeps maxLength − 3 characters plus "...". For example, maxLength 28 turns a 30-character
    // name into 25 characters plus "...". The text is not trimmed.
    if (text == null || text.isEmpty()) {
        return "";
    }
    // 清理换行符
    String cleaned = text.replaceAll("[\\r\\n]+", " ");
    if (cleaned.length() <= maxLength) {
        return cleaned;
    }
    return cleaned.substring(0, maxLength - 3) + "...";
}

/**
 * 将Flutter端的字体大小映射为NF5502打印机字号（1-8）
 */
private int convertToNF5502FontSize(int flutterFontSize) {
    // Maps a pixel-style size onto printer sizes 1 to 8 with inclusive upper bounds. For example
    // 26 gives 1, 45 gives 3, 100 gives 7 and 120 gives 8.
    if (flutterFontSize <= 30) return 1;
    if (flutterFontSize <= 40) return 2;
    if (flutterFontSize <= 50) return 3;
    if (flutterFontSize <= 60) return 4;
    if (flutterFontSize <= 70) return 5;
    if (flutterFontSize <= 80) return 6;
    if (flutterFontSize <= 100) return 7;
    return 8;
}
    
/**
 * 字体大小转换方法
 */
private int convertFontSize(int fontSize) {
    // Same mapping as convertToNF5502FontSize.
    return convertToNF5502FontSize(fontSize);
}
    
    /**
     * 打印价格部分的图位版本
     */
private void printPriceBitmap58x40(String labe1Raw, String labe2Raw, String displayPrice1, String displayPrice2, int baseFontSize) {
    // Parses both label strings and prints one bitmap. A single price uses baseFontSize. Both
    // labels set to 1 use max(base − 20, 70), so 100 gives 80 and 80 gives 70. If the bitmap is
    // null or parsing fails, it prints displayPrice1 as text at size 8.
    try {
        int labe1 = Integer.parseInt(labe1Raw);
        int labe2 = Integer.parseInt(labe2Raw);
        
        Bitmap priceBitmap = null;
        
        // 根据价格模式创建不同的图位
        if (labe1 == 2 && labe2 != 2) {
            // 仅显示零售价
            priceBitmap = createSinglePriceBitmap(displayPrice1, baseFontSize);
        } else if (labe2 == 2 && labe1 != 2) {
            // 仅显示批发价
            priceBitmap = createSinglePriceBitmap(displayPrice2, baseFontSize);
        } else if (labe1 == 1 && labe2 == 1) {
            // 双价格模式
            int doubleFontSize = Math.max(baseFontSize - 20, 70); // 双价模式适当减小
            priceBitmap = createDualPriceBitmap(displayPrice1, displayPrice2, doubleFontSize, doubleFontSize);
        } else {
            // 其他情况显示零售价
            priceBitmap = createSinglePriceBitmap(displayPrice1, baseFontSize);
        }
        
        if (priceBitmap != null) {
            PrintUtil.printBitmap(2, priceBitmap);
            Log.d("PrintService", "价格图位打印完成");
        } else {
            // 备用方案：使用文本打印
            PrintUtil.printText(2, 8, true, false, displayPrice1 + "\n");
        }
        
    } catch (Exception e) {
        Log.e("PrintService", "创建价格图位失败: " + e.getMessage(), e);
        PrintUtil.printText(2, 8, true, false, displayPrice1 + "\n");
    }
}
    
    /**
     * 打印折扣价格图位版本（左侧划线价 + 右侧最终价）
     * @param strikethroughPrice 划线价格文本
     * @param finalPrice 最终价格文本
     * @param retailFontSize 最终价格字体大小
     * @param wholesaleFontSize 划线价格字体大小
     */
    private void printDiscountPriceBitmap58x40(String strikethroughPrice, String finalPrice, int retailFontSize, int wholesaleFontSize) {
        // On a null bitmap or an exception, falls back to two text lines, with the struck price
        // first.
        try {
            Bitmap priceBitmap = createDiscountPriceBitmap58x40(strikethroughPrice, finalPrice, retailFontSize, wholesaleFontSize);
            if (priceBitmap != null) {
                PrintUtil.printBitmap(1, priceBitmap);
                Log.d("PrintService", "折扣价格图位打印完成，零售价字体=" + retailFontSize + "，批发价字体=" + wholesaleFontSize);
            } else {
                // 备用方案：使用文本打印
                PrintUtil.printText(1, 3, false, true, strikethroughPrice + "\n");
                PrintUtil.printText(3, 8, true, false, finalPrice + "\n");
            }
        } catch (Exception e) {
            Log.e("PrintService", "创建折扣价格图位失败: " + e.getMessage(), e);
            PrintUtil.printText(1, 3, false, true, strikethroughPrice + "\n");
            PrintUtil.printText(3, 8, true, false, finalPrice + "\n");
        }
    }
    
    /**
     * 创建单价格图位
     */
    private Bitmap createSinglePriceBitmap(String priceText, int fontSize) {
        // The height is font × 1.2 + 2, so 60 gives 74. The text is centered horizontally and does
        // not shrink, so a price wider than 384 px starts at a negative x and is clipped on both
        // sides.
        try {
            // 计算文本尺寸
            Paint paint = new Paint();
            paint.setTextSize(fontSize);
            paint.setAntiAlias(true);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setColor(Color.BLACK);
            
            float textWidth = paint.measureText(priceText);
            int textHeight = (int) (fontSize * 1.2f + 2);
            
            // 创建图位
            Bitmap bitmap = Bitmap.createBitmap(384, textHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            // 白色背景
            canvas.drawColor(Color.WHITE);
            
            // 绘制文本居中
            float startX = (384 - textWidth) / 2f;
            // The baseline is half the height (integer division) plus 0.3 × font. For 60 that is
            // 37 + 18 = 55.
            float startY = (textHeight / 2) + (fontSize * 0.3f);
            
            canvas.drawText(priceText, startX, startY, paint);
            
            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建单价格图位失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 创建双价格图位
     */
    private Bitmap createDualPriceBitmap(String leftPrice, String rightPrice, int fontSize1, int fontSize2) {
        // The left price starts 20 px from the left edge, and the right price ends 20 px before
        // the 384-px edge. The height follows the larger font, and the texts are not measured
        // against each other, so long prices can overlap.
        try {
            // 计算文本尺寸
            Paint paint1 = new Paint();
            paint1.setTextSize(fontSize1);
            paint1.setAntiAlias(true);
            paint1.setTypeface(Typeface.DEFAULT_BOLD);
            paint1.setColor(Color.BLACK);
            
            Paint paint2 = new Paint();
            paint2.setTextSize(fontSize2);
            paint2.setAntiAlias(true);
            paint2.setTypeface(Typeface.DEFAULT_BOLD);
            paint2.setColor(Color.BLACK);
            
            float width2 = paint2.measureText(rightPrice);
            int maxHeight = Math.max(fontSize1, fontSize2);
            int textHeight = (int) (maxHeight * 1.2f + 2);
            
            // 创建图位
            Bitmap bitmap = Bitmap.createBitmap(384, textHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            // 白色背景
            canvas.drawColor(Color.WHITE);
            
            // 绘制左侧价格（零售价）
            float leftStartX = 20;
            float leftStartY = (textHeight / 2) + (fontSize1 * 0.3f);
            canvas.drawText(leftPrice, leftStartX, leftStartY, paint1);
            
            // 绘制右侧价格（批发价）
            float rightStartX = 384 - width2 - 20;
            float rightStartY = (textHeight / 2) + (fontSize2 * 0.3f);
            canvas.drawText(rightPrice, rightStartX, rightStartY, paint2);
            
            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建双价格图位失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 创建折扣价格图位（左上划线价 + 右下最终价）
     * @param strikethroughText 划线价格文本
     * @param priceText 最终价格文本  
     * @param retailFontSize 最终价格字体大小
     * @param wholesaleFontSize 划线价格字体大小（限制在20-80）
     */
    private Bitmap createDiscountPriceBitmap58x40(String strikethroughText, String priceText, int retailFontSize, int wholesaleFontSize) {
        // The struck price is clamped to 20 to 80, while the final price uses retailFontSize
        // unclamped. The height is 0.8 × struck + 0.8 × final + 12, so 40 and 80 give 32 + 64 + 12
        // = 108.
        try {
            // 划线价字体大小：使用wholesaleFontSize (20-80)
            int strikethroughFontSize = wholesaleFontSize;
            strikethroughFontSize = Math.max(20, Math.min(80, strikethroughFontSize));
            
            // 最终价字体大小：使用retailFontSize
            int finalPriceFontSize = retailFontSize;
            
            // 划线价样式
            Paint strikethroughPaint = new Paint();
            strikethroughPaint.setTextSize(strikethroughFontSize);
            strikethroughPaint.setAntiAlias(true);
            strikethroughPaint.setTypeface(Typeface.DEFAULT_BOLD);
            strikethroughPaint.setColor(Color.BLACK);
            
            // 最终价样式
            Paint finalPricePaint = new Paint();
            finalPricePaint.setTextSize(finalPriceFontSize);
            finalPricePaint.setAntiAlias(true);
            finalPricePaint.setTypeface(Typeface.DEFAULT_BOLD);
            finalPricePaint.setColor(Color.BLACK);
            finalPricePaint.setTextAlign(Paint.Align.RIGHT);
            
            float strikethroughWidth = strikethroughPaint.measureText(strikethroughText);
            int totalHeight = (int) (strikethroughFontSize * 0.8f + finalPriceFontSize * 0.8f + 8 + 4);
            
            // 创建图位
            Bitmap bitmap = Bitmap.createBitmap(384, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            // 白色背景
            canvas.drawColor(Color.WHITE);
            
            // 绘制上方划线价格（左对齐）
            float strikethroughStartX = 20;
            // The struck baseline is 3 + 0.7 × size, which is 31 for 40. The cross is centered 0.3
            // × size above it, at y = 19, and its two diagonals run from 10 px above to 10 px
            // below that point.
            float strikethroughStartY = 3 + strikethroughFontSize * 0.7f;
            canvas.drawText(strikethroughText, strikethroughStartX, strikethroughStartY, strikethroughPaint);
            
            // 在划线价上绘制交叉线
            Paint linePaint = new Paint();
            linePaint.setColor(Color.BLACK);
            linePaint.setStrokeWidth(4);
            linePaint.setAntiAlias(true);
            
            float line1StartX = strikethroughStartX - 5;
            // The cross extends 5 px past each end of the measured struck text, so it covers the
            // whole price.
            float line1EndX = line1StartX + strikethroughWidth + 10;
            float line1Y = strikethroughStartY - strikethroughFontSize * 0.3f;
            canvas.drawLine(line1StartX, line1Y - 10, line1EndX, line1Y + 10, linePaint);
            canvas.drawLine(line1StartX, line1Y + 10, line1EndX, line1Y - 10, linePaint);
            
            // 绘制最终价格（右对齐到右边缘）
            float priceStartX = 384;
            // The final price is right-aligned to x = 384, with its baseline 2 px above the bottom
            // edge.
            float priceStartY = totalHeight - 2;
            canvas.drawText(priceText, priceStartX, priceStartY, finalPricePaint);
            
            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建折扣价格图位失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 左侧部分图位（货号+备注两行布局）
     */
    private Bitmap createLeftSectionBitmap58x40(String articuloText, String remarkText, boolean hasArticulo) {
        // Builds a left-aligned two-line bitmap, with the article cut to 8 characters and the note
        // to 10. The width is the longer text plus 20, capped at 180. The height adds 28 for the
        // article line, 24 for the note, 8 between them and 20 of padding. It returns null when
        // both lines are empty.
        try {
            // 货号文字样式
            Paint articuloPaint = new Paint();
            int articuloFontSize = 24;
            articuloPaint.setTextSize(articuloFontSize);
            articuloPaint.setAntiAlias(true);
            articuloPaint.setTypeface(Typeface.DEFAULT);
            articuloPaint.setColor(Color.BLACK);
            
            // 备注文字样式（较小字体）
            Paint remarkPaint = new Paint();
            int remarkFontSize = 20; // 比货号稍小
            remarkPaint.setTextSize(remarkFontSize);
            remarkPaint.setAntiAlias(true);
            remarkPaint.setTypeface(Typeface.DEFAULT);
            remarkPaint.setColor(Color.BLACK);
            
            // 截断文本
            String truncatedArticulo = hasArticulo && articuloText != null && !articuloText.isEmpty() ? 
                truncateText(articuloText, 8) : "";
            String truncatedRemark = remarkText != null && !remarkText.isEmpty() ? 
                truncateText(remarkText, 10) : "";
            
            if (truncatedArticulo.isEmpty() && truncatedRemark.isEmpty()) {
                return null;
            }
            
            // 计算所需尺寸
            int articuloWidth = hasArticulo ? (int) articuloPaint.measureText(truncatedArticulo) : 0;
            int remarkWidth = (int) remarkPaint.measureText(truncatedRemark);
            int maxWidth = Math.max(articuloWidth, remarkWidth);
            int totalWidth = Math.min(maxWidth + 20, 180); // 宽度上限180
            int articuloLineHeight = hasArticulo ? (int) (articuloFontSize * 1.2f) : 0;
            int remarkLineHeight = !truncatedRemark.isEmpty() ? (int) (remarkFontSize * 1.2f) : 0;
            int lineGap = hasArticulo && !truncatedRemark.isEmpty() ? 8 : 0;
            int totalHeight = remarkLineHeight + articuloLineHeight + lineGap + 20;
            
            // 创建图位
            Bitmap bitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            // 白色背景
            canvas.drawColor(Color.WHITE);
            
            float leftMargin = 10;
            float currentY = 15; // 顶部边距15像素
            
            // 绘制货号
            if (hasArticulo && !truncatedArticulo.isEmpty()) {
                canvas.drawText(truncatedArticulo, leftMargin, currentY + articuloFontSize * 0.8f, articuloPaint);
                // After the article, the note baseline moves down by the article line height plus
                // the gap, keeping the 15-px top offset.
                currentY = articuloLineHeight + lineGap + 15;
            }
            
            // 绘制备注
            if (!truncatedRemark.isEmpty()) {
                canvas.drawText(truncatedRemark, leftMargin, currentY + remarkFontSize * 0.8f, remarkPaint);
            }
            
            Log.d("PrintService", "左侧货号+备注图位创建完成 - 尺寸:" + totalWidth + "x" + totalHeight);
            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建左侧图位失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 条码上方的货号+备注单行布局（货号居左，备注居右）
     */
    private Bitmap createTopSectionBitmap58x40(String articuloText, String remarkText, boolean hasArticulo) {
        // Builds a 350x23 strip with the bold article at x = 5, cut to 12 characters, and the note
        // right-aligned 5 px from the edge, cut to 18 characters. It returns null when both are
        // empty.
        try {
            // 货号文字样式（加粗）
            Paint articuloPaint = new Paint();
            int articuloFontSize = 24;
            articuloPaint.setTextSize(articuloFontSize);
            articuloPaint.setAntiAlias(true);
            articuloPaint.setTypeface(Typeface.DEFAULT_BOLD);
            articuloPaint.setColor(Color.BLACK);
            
            // 备注文字样式（较小字体）
            Paint remarkPaint = new Paint();
            int remarkFontSize = 20; // 比货号稍小
            remarkPaint.setTextSize(remarkFontSize);
            remarkPaint.setAntiAlias(true);
            remarkPaint.setTypeface(Typeface.DEFAULT);
            remarkPaint.setColor(Color.BLACK);
            
            // 截断文本
            String truncatedArticulo = hasArticulo && articuloText != null && !articuloText.isEmpty() ? 
                truncateText(articuloText, 12) : "";
            String truncatedRemark = remarkText != null && !remarkText.isEmpty() ? 
                truncateText(remarkText, 18) : "";
            
            if (truncatedArticulo.isEmpty() && truncatedRemark.isEmpty()) {
                return null;
            }
            
            int totalWidth = 350;
            int totalHeight = (int)(articuloFontSize * 0.9f) + 2;
            
            // 创建图位
            Bitmap bitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            // 白色背景
            canvas.drawColor(Color.WHITE);
            
            // 计算文字y位置（居中）
            float articuloY = totalHeight / 2 + (articuloFontSize * 0.3f);
            // totalHeight / 2 is integer division (11), so the baselines are 11 + 7.2 for the
            // article and 11 + 6 for the note, which lines up the two sizes.
            float remarkY = totalHeight / 2 + (remarkFontSize * 0.3f);
            
            // 绘制货号（加粗，居左）
            if (hasArticulo && !truncatedArticulo.isEmpty()) {
                float x = 5; // 左对齐，有小边距
                canvas.drawText(truncatedArticulo, x, articuloY, articuloPaint);
            }
            
            // 绘制备注（居右）
            if (!truncatedRemark.isEmpty()) {
                float remarkWidth = remarkPaint.measureText(truncatedRemark);
                float x = totalWidth - remarkWidth - 5; // 居右缩进5像素
                canvas.drawText(truncatedRemark, x, remarkY, remarkPaint);
            }
            
            Log.d("PrintService", "条码上方图位创建完成 - 尺寸:" + totalWidth + "x" + totalHeight + 
                  ", 货号(加粗):" + truncatedArticulo + ", 备注(缩小):" + truncatedRemark);
            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建条码上方图位失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 创建文本+条码混合布局打印（文本图位左侧，条码右侧）
     */
    private void printMixedBottomLayout58x40(Bitmap textBitmap, String barcodeText, int barcodeHeight) {
        // Tries to put the text bitmap and a 160-px barcode area on one 384-px row. When the text
        // width plus 170 exceeds 384, the text and the barcode are printed one after the other
        // instead.
        try {
            // 计算布局尺寸
            int textWidth = textBitmap.getWidth();
            int textHeight = textBitmap.getHeight();
            int barcodeWidth = 160;
            int barcodeAreaHeight = barcodeHeight + 20;
            int totalHeight = Math.max(textHeight, barcodeAreaHeight) + 10;
            int totalWidth = 384; // 58mm热敏打印机标准宽度
            
            // 检查空间是否足够
            if (textWidth + barcodeWidth + 10 > totalWidth) {
                Log.w("PrintService", "空间不足，使用分离式布局");
                // 如果空间不足，先打印文本，再打印条码
                PrintUtil.printBitmap(1, textBitmap);
                Bitmap barcodeBitmap = createBarcodeBitmap58x40(barcodeText, barcodeHeight);
                if (barcodeBitmap != null) {
                    PrintUtil.printBitmap(3, barcodeBitmap);
                } else {
                    PrintUtil.printBarcode(3, barcodeHeight, barcodeText, 73, 3);
                }
                return;
            }
            
            // 创建合并后的混合图位
            Bitmap mixedBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mixedBitmap);
            
            // 白色背景
            canvas.drawColor(Color.WHITE);
            
            // 绘制文本图位（左侧）
            canvas.drawBitmap(textBitmap, 5, totalHeight - textHeight, null);
            
            // 绘制条码位置预留（右侧）
            Paint paint = new Paint();
            paint.setColor(Color.LTGRAY);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            
            int barcodeBoxWidth = 140;
            // The outlined box starts at least at x = 239, so the 140-px box ends by x = 379. It
            // moves right when the text is wider.
            float barcodeStartX = Math.max(textWidth + 20, 239);
            float barcodeStartY = totalHeight - barcodeAreaHeight;
            
            // 绘制条码边界框（帮助定位）
            canvas.drawRect(barcodeStartX, barcodeStartY, barcodeStartX + barcodeBoxWidth, barcodeStartY + barcodeHeight, paint);
            
            // 绘制条码占位文字
            Paint placeholderPaint = new Paint();
            placeholderPaint.setTextSize(16);
            placeholderPaint.setColor(Color.GRAY);
            placeholderPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("条码区域", barcodeStartX + barcodeBoxWidth / 2, barcodeStartY + barcodeHeight / 2, placeholderPaint);
            
            PrintUtil.printBitmap(2, mixedBitmap);
            
            // 然后打印实际条码
            Bitmap barcodeBitmap = createBarcodeBitmap58x40(barcodeText, barcodeHeight);
            if (barcodeBitmap != null) {
                PrintUtil.printBitmap(3, barcodeBitmap);
            } else {
                PrintUtil.printBarcode(3, barcodeHeight, barcodeText, 73, 3);
            }
            
            Log.d("PrintService", "混合底部布局打印完成 - 左侧图位 + 右侧文本条码");
        } catch (Exception e) {
            Log.e("PrintService", "打印混合底部布局失败: " + e.getMessage(), e);
            // 备用方案：基本打印
            PrintUtil.printBitmap(1, textBitmap);
            Bitmap barcodeBitmap = createBarcodeBitmap58x40(barcodeText, barcodeHeight);
            if (barcodeBitmap != null) {
                PrintUtil.printBitmap(3, barcodeBitmap);
            } else {
                PrintUtil.printBarcode(3, barcodeHeight, barcodeText, 73, 3);
            }
        }
    }
    
    /**
     * 创建底部布局图位（货号+备注在左，条码在右）
     */
    private Bitmap createBottomLayoutBitmap58x40(String articuloText, String remarkText, String barcodeText, 
                                               boolean hasArticulo, boolean isReceiptPaper) {
        // Builds a 384-px-wide strip with the article and note drawn bottom-up on the left and a
        // barcode bitmap at x = 194. The content height is the larger of the text stack and the
        // barcode area plus 20. Without receipt paper and with an article: max(33 + 28 + 5, 60) =
        // 66, so the total is 86.
        try {
            // 货号文字样式
            Paint articuloPaint = new Paint();
            int articuloFontSize = 28;
            articuloPaint.setTextSize(articuloFontSize);
            articuloPaint.setAntiAlias(true);
            articuloPaint.setTypeface(Typeface.DEFAULT);
            articuloPaint.setColor(Color.BLACK);
            
            // 备注文字样式（较小字体）
            Paint remarkPaint = new Paint();
            int remarkFontSize = 24; // 比货号稍小
            remarkPaint.setTextSize(remarkFontSize);
            remarkPaint.setAntiAlias(true);
            remarkPaint.setTypeface(Typeface.DEFAULT);
            remarkPaint.setColor(Color.BLACK);
            
            // 截断文本
            String truncatedArticulo = hasArticulo && articuloText != null && !articuloText.isEmpty() ? 
                truncateText(articuloText, 12) : "";
            String truncatedRemark = remarkText != null && !remarkText.isEmpty() ? 
                truncateText(remarkText, 15) : "";
            
            int barcodeHeight = isReceiptPaper ? 35 : 40; // 根据模式调整条码高度
            int barcodeAreaHeight = barcodeHeight + 20;
            int remarkLineHeight = (int) (remarkFontSize * 1.2f);
            int contentHeight = Math.max((hasArticulo ? (int) (articuloFontSize * 1.2f) : 0)
                + remarkLineHeight + (hasArticulo ? 5 : 0), barcodeAreaHeight);
            int totalHeight = contentHeight + 20;
            
            // 创建图位
            Bitmap bitmap = Bitmap.createBitmap(384, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            // 白色背景
            canvas.drawColor(Color.WHITE);
            
            // 自下而上绘制：先备注，再货号
            float currentY = contentHeight + 10;
            
            // The note is drawn first, on the lowest line, and the article line is then placed one
            // note line plus 5 px above it.
            if (!truncatedRemark.isEmpty()) {
                canvas.drawText(truncatedRemark, 10, currentY - remarkFontSize * 0.2f, remarkPaint);
                currentY -= remarkLineHeight + 5;
            }
            
            if (hasArticulo && !truncatedArticulo.isEmpty()) {
                canvas.drawText(truncatedArticulo, 10, currentY - articuloFontSize * 0.2f, articuloPaint);
            }
            
            // 条码绘制在右侧
            if (barcodeText != null && !barcodeText.isEmpty()) {
                Bitmap barcodeBitmap = createBarcodeBitmap(barcodeText, 180, barcodeHeight);
                if (barcodeBitmap != null) {
                    // The barcode bitmap is anchored 5 px above where the barcode area ends at the
                    // bottom.
                    canvas.drawBitmap(barcodeBitmap, 194, totalHeight - barcodeAreaHeight - 5, null);
                }
            }
            
            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建底部布局图位失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 创建条码图位
     */
    private Bitmap createBarcodeBitmap(String barcodeText, int barcodeWidth, int barcodeHeight) {
        // The bitmap is barcodeHeight + 20 tall, and the bottom 20 rows hold the caption, cut to
        // 12 characters.
        try {
            // 创建条码图位
            Bitmap barcodeBitmap = Bitmap.createBitmap(barcodeWidth, barcodeHeight + 20, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(barcodeBitmap);
            
            // 白色背景
            canvas.drawColor(Color.WHITE);
            
            // 绘制条码线条
            Paint barcodePaint = new Paint();
            barcodePaint.setColor(Color.BLACK);
            barcodePaint.setAntiAlias(false);
            
            // 简单的条码样式（黑色竖线）
            boolean drawLine = true;
            // The loop steps 3 px and fills a 2-px bar on every other step, so bars start at x =
            // 0, 6, 12 and so on.
            for (int i = 0; i < barcodeWidth - 2; i += 3) {
                if (drawLine) {
                    canvas.drawRect(i, 0, i + 2, barcodeHeight, barcodePaint);
                }
                drawLine = !drawLine;
            }
            
            // 绘制条码下方的数字
            Paint numberPaint = new Paint();
            numberPaint.setTextSize(16);
            numberPaint.setAntiAlias(true);
            numberPaint.setColor(Color.BLACK);
            numberPaint.setTextAlign(Paint.Align.CENTER);
            
            String displayText = barcodeText.length() > 12 ? barcodeText.substring(0, 12) : barcodeText;
            canvas.drawText(displayText, barcodeWidth / 2, barcodeHeight + 16, numberPaint);
            
            return barcodeBitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建条码图位失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 创建58*40mm专用条码图位
     */
    private Bitmap createBarcodeBitmap58x40(String barcodeText, int barcodeHeight) {
        // Returns null for null or empty text. Otherwise it builds a 160-px-wide bitmap that is 34
        // px taller than the bars, with a 5-px top margin and an 18-px caption cut to 15
        // characters, its baseline at 5 + height + 16.8.
        try {
            if (barcodeText == null || barcodeText.isEmpty()) {
                return null;
            }
            
            int barcodeWidth = 160;
            int totalHeight = barcodeHeight + 34;  // 条码高度加上下边距与数字区域
            
            // 创建条码图位
            Bitmap barcodeBitmap = Bitmap.createBitmap(barcodeWidth, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(barcodeBitmap);
            
            // 白色背景
            canvas.drawColor(Color.WHITE);
            
            // 绘制条码线条
            Paint barcodePaint = new Paint();
            barcodePaint.setColor(Color.BLACK);
            barcodePaint.setAntiAlias(false);
            
            // 简单的条码样式（黑色竖线）
            boolean drawLine = true;
            int lineWidth = 2;
            int lineSpacing = 3;
            int topMargin = 5;      // 距离顶部边距
            
            // Same 2-px bars on a 6-px period as createBarcodeBitmap, but shifted down by the top
            // margin.
            for (int i = 0; i < barcodeWidth - 2; i += lineSpacing) {
                if (drawLine) {
                    canvas.drawRect(i, topMargin, i + lineWidth, barcodeHeight + topMargin, barcodePaint);
                }
                drawLine = !drawLine;
            }
            
            // 绘制条码下方的数字
            Paint numberPaint = new Paint();
            numberPaint.setTextSize(18);
            numberPaint.setAntiAlias(true);
            numberPaint.setColor(Color.BLACK);
            numberPaint.setTextAlign(Paint.Align.CENTER);
            numberPaint.setTypeface(Typeface.DEFAULT);
            
            // 条码文字最多15个字符
            String displayText = barcodeText.length() > 15 ? barcodeText.substring(0, 15) : barcodeText;
            float numberBaseline = topMargin + barcodeHeight + 24 * 0.7f;
            canvas.drawText(displayText, barcodeWidth / 2, numberBaseline, numberPaint);
            
            Log.d("PrintService", "58*40mm条码图位创建完成 - 尺寸:" + barcodeWidth + 
                  "x" + totalHeight + ", 内容:" + displayText);
            
            return barcodeBitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建58*40mm条码图位失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause are forwarded only after the bridge exists, so an early lifecycle call
        // before onCreate finishes cannot dereference null.
        if (scannerBroadcastBridge != null) {
            scannerBroadcastBridge.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The bridge is paused before super.onPause, so it stops while the activity is still in
        // the resumed state.
        if (scannerBroadcastBridge != null) {
            scannerBroadcastBridge.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The bridge is disposed before super.onDestroy tears down the activity. The multicast
        // lock is released afterwards, covering the case where Dart never called
        // releaseMulticastLock.
        if (scannerBroadcastBridge != null) {
            scannerBroadcastBridge.dispose();
        }
        super.onDestroy();
        releaseLanDiscoveryMulticastLock();
    }
}

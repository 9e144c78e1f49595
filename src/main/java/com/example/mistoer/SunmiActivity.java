/*
 * Hosts the Flutter UI and connects it to native device features through a set of named method
 * channels: label and receipt printing, device serial, APK install, scanning, POS and list
 * printing, and LAN discovery. onCreate wires everything in a fixed order. It creates the scanner
 * bridge, starts a background schema migration of the local prints table, binds the built-in
 * printer service, then registers each channel handler. The printer service object arrives later
 * through a connection callback and is shared with the print handlers, so it may still be null
 * when the first calls come in. A single non-reference-counted multicast lock is created lazily
 * and shared by the acquire and release calls from Dart.
 */
package com.example.mistoer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class SunmiActivity extends FlutterActivity {
    private static final String CHANNEL = "com.example.mistoer/print";
    private static final String SERIAL_CHANNEL = "com.example.mistoer/serial";
    private static final String INSTALL_CHANNEL = "com.example.mistoer/install";
    private static final String SCAN_CHANNEL = "com.example.mistoer/scan";
    private static final String POS_PRINT_CHANNEL = "com.example.mistoer/POSprint";
    private static final String LIST_PRINT_CHANNEL = "com.example.mistoer/listprint";
    private static final String LAN_DISCOVERY_CHANNEL = "com.example.mistoer/lan_discovery";


    /**
     * Written only by innerPrinterCallback. It is null until the service connects and again after
     * a disconnect, so any handler that prints must check it for null rather than assume the bind
     * succeeded.
     */
    private SunmiPrinterService sunmiPrinterService; // 全局保存服务对象

    private MethodChannel.Result scanResult;

    private ScannerBroadcastBridge scannerBroadcastBridge;

    /**
     * Created on the first acquire request and reused after that, so a release always acts on the
     * same lock object that was acquired.
     */
    private WifiManager.MulticastLock lanDiscoveryLock;

    /**
     * Binding is asynchronous, so this callback is the only place the service reference is set or
     * cleared; bindPrinterService just starts the process.
     */
    private final InnerPrinterCallback innerPrinterCallback = new InnerPrinterCallback() {
        @Override
        protected void onConnected(SunmiPrinterService service) {
            sunmiPrinterService = service;
            Log.d("PrinterService", "Sunmi Printer Service connected.");
        }

        @Override
        protected void onDisconnected() {
            sunmiPrinterService = null;
            Log.d("PrinterService", "Sunmi Printer Service disconnected.");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerBroadcastBridge = new ScannerBroadcastBridge(
                this,
                getFlutterEngine().getDartExecutor().getBinaryMessenger()
        );

        // The migration runs on its own thread so database I/O stays off the main thread. Because
        // it runs alongside Flutter startup, the prints table may not exist yet; in that case the
        // method skips the work, and the migration will run again the next time the activity is
        // created.
        new Thread(this::updateDatabaseSchema, "wktech-db-migration").start();

        // 绑定打印机服务
        bindPrinterService();

        // 打印通道
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), CHANNEL)
                .setMethodCallHandler((call, result) -> {
                    if (call.method.equals("printLabel")) {
                        handlePrintLabel(call, result);
                    } else if (call.method.equals("printReceipt")) {
                        handlePrintReceipt(call, result);
                    } else {
                        result.notImplemented();
                    }
                });

        // 序列号通道
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), SERIAL_CHANNEL)
                .setMethodCallHandler((call, result) -> {
                    // Both method names are treated the same and return the same Android ID value;
                    // a null value becomes an UNAVAILABLE error, not an empty success.
                    if (call.method.equals("getSerial") || call.method.equals("getDeviceSerial")) {
                        String serial = getAndroidId();
                        if (serial != null) {
                            result.success(serial);
                        } else {
                            result.error("UNAVAILABLE", "Failed to get Android ID", null);
                        }
                    } else {
                        result.notImplemented();
                    }
                });

        // 安装通道
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), INSTALL_CHANNEL)
                .setMethodCallHandler((call, result) -> {
                    if (call.method.equals("installApk")) {
                        // call.argument returns null for a missing key, and both values are passed
                        // to installApk unchecked.
                        String filePath = call.argument("filePath");
                        String fileName = call.argument("fileName");
                        installApk(filePath, fileName, result);
                    } else {
                        result.notImplemented();
                    }
                });

        // 扫描通道
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), SCAN_CHANNEL)
                .setMethodCallHandler((call, result) -> {
                    if (call.method.equals("startScan")) {
                        startScan(result);
                    } else {
                        result.notImplemented();
                    }
                });
        // Routes receipt printing, printer status and printer mode queries; each branch must
        // answer result exactly once, and unknown methods fall through to notImplemented.
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), POS_PRINT_CHANNEL)
                .setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                        if (call.method.equals("printReceipt")) {
                            handlePOSPrintReceipt(call, result);
                        } else if (call.method.equals("checkPrinterStatus")) {
                            checkPrinterStatus(result);
                        } else if (call.method.equals("getPrinterMode")) {
                            Log.d("PrinterService", "收到getPrinterMode调用");
                            getPrinterMode(result);
                        } else {
                            result.notImplemented();
                        }
                    }
                });

        // 列表打印通道
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), LIST_PRINT_CHANNEL)
                .setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                        // Shares handlePOSPrintReceipt with the POS channel, so printReceipt
                        // behaves the same on both channels.
                        if (call.method.equals("printReceipt")) {
                            handlePOSPrintReceipt(call, result);
                        } else {
                            result.notImplemented();
                        }
                    }
                });

        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), LAN_DISCOVERY_CHANNEL)
                .setMethodCallHandler((call, result) -> {
                    if (call.method.equals("acquireMulticastLock")) {
                        acquireLanDiscoveryMulticastLock(result);
                    } else if (call.method.equals("releaseMulticastLock")) {
                        // Always reports true, even when no lock was held or the release failed,
                        // because releaseLanDiscoveryMulticastLock swallows its own errors.
                        releaseLanDiscoveryMulticastLock();
                        result.success(true);
                    } else {
                        result.notImplemented();
                    }
                });
        // Registers another handler on the same messenger, passing the string "sunmi" as its last
        // argument.
        PrinterDriverControl.register(
                this,
                getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                "sunmi");
    }

    /**
     * Uses the application context to look up the Wi-Fi service. If that service is unavailable,
     * it returns null and caches nothing, so a later call tries again.
     */
    private WifiManager.MulticastLock getOrCreateLanDiscoveryLock() {
        if (lanDiscoveryLock != null) {
            return lanDiscoveryLock;
        }
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return null;
        }
        lanDiscoveryLock = wifi.createMulticastLock("mistoer_lan_discovery");
        // Reference counting is off, so any number of acquire calls are undone by one release. For
        // example, Dart calling acquire twice and release once leaves the lock not held.
        lanDiscoveryLock.setReferenceCounted(false);
        return lanDiscoveryLock;
    }

    private void acquireLanDiscoveryMulticastLock(MethodChannel.Result result) {
        try {
            WifiManager.MulticastLock lock = getOrCreateLanDiscoveryLock();
            if (lock == null) {
                result.error("UNAVAILABLE", "WifiManager unavailable", null);
                return;
            }
            // The isHeld check makes repeated acquire requests harmless and keeps the log from
            // repeating.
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

    private void releaseLanDiscoveryMulticastLock() {
        try {
            // Does nothing if no acquire ever created the lock or it is not currently held, which
            // keeps release safe to call at any time.
            if (lanDiscoveryLock != null && lanDiscoveryLock.isHeld()) {
                lanDiscoveryLock.release();
                Log.d("LanDiscovery", "MulticastLock released");
            }
        } catch (Exception e) {
            Log.e("LanDiscovery", "Failed to release MulticastLock", e);
        }
    }


    private void updateDatabaseSchema() {
        try {
            SQLiteDatabase db = openOrCreateDatabase("wktech.db", Context.MODE_PRIVATE, null);
            Log.d("DatabaseUpdate", "成功打开数据库");

            // prints 表尚未由 Flutter 创建时跳过字段迁移
            boolean hasPrintsTable = false;
            Cursor tableCursor = null;
            try {
                tableCursor = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name='prints' LIMIT 1", null);
                // moveToFirst is true only if the query returned a row, so an empty result means
                // the table is absent.
                hasPrintsTable = tableCursor != null && tableCursor.moveToFirst();
            } finally {
                if (tableCursor != null) {
                    tableCursor.close();
                }
            }
            if (!hasPrintsTable) {
                Log.d("DatabaseUpdate", "prints表尚未由Flutter创建，跳过原生字段迁移");
                // The database is closed here because this early return skips the close at the end
                // of the method.
                db.close();
                return;
            }

            boolean hasStoreNameFontSize = false;
            boolean hasDiscountLabelMode = false;
            boolean hasShowStoreName = false;
            boolean hasDualPriceLabelFontSize = false;
            boolean hasDiscountWholesalePriceFontSize = false;

            try {
                Cursor cursor = db.rawQuery("PRAGMA table_info(prints)", null);
                Log.d("DatabaseUpdate", "成功执行PRAGMA查询");

                if (cursor != null) {
                    // getColumnIndex returns -1 when the column is missing, which is why the loop
                    // runs only when the index is found.
                    int nameIndex = cursor.getColumnIndex("name");
                    if (nameIndex != -1) {
                        Log.d("DatabaseUpdate", "开始检查列名");
                        while (cursor.moveToNext()) {
                            String columnName = cursor.getString(nameIndex);
                            Log.d("DatabaseUpdate", "找到列: " + columnName);

                            if ("store_name_font_size_40x30".equals(columnName)) {
                                hasStoreNameFontSize = true;
                                Log.d("DatabaseUpdate", "已存在 store_name_font_size_40x30 列");
                            }
                            if ("discount_label_mode".equals(columnName)) {
                                hasDiscountLabelMode = true;
                                Log.d("DatabaseUpdate", "已存在 discount_label_mode 列");
                            }
                            if ("show_store_name".equals(columnName)) {
                                hasShowStoreName = true;
                                Log.d("DatabaseUpdate", "已存在 show_store_name 列");
                            }
                            if ("dual_price_label_font_size".equals(columnName)) {
                                hasDualPriceLabelFontSize = true;
                                Log.d("DatabaseUpdate", "已存在 dual_price_label_font_size 列");
                            }
                            if ("discount_wholesale_price_font_size".equals(columnName)) {
                                hasDiscountWholesalePriceFontSize = true;
                                Log.d("DatabaseUpdate", "已存在 discount_wholesale_price_font_size 列");
                            }
                        }
                    } else {
                        Log.e("DatabaseUpdate", "PRAGMA查询结果中没有name列");
                    }
                    cursor.close();
                } else {
                    Log.e("DatabaseUpdate", "PRAGMA查询返回空游标");
                }
            } catch (Exception e) {
                Log.e("DatabaseUpdate", "PRAGMA查询失败: " + e.getMessage(), e);
            }

            // 如果列不存在，则添加
            if (!hasStoreNameFontSize) {
                try {
                    Log.d("DatabaseUpdate", "尝试添加 store_name_font_size_40x30 列");
                    // Existing rows get the DEFAULT value. A table with ten rows ends up with
                    // store_name_font_size_40x30 set to 24 in all ten.
                    db.execSQL("ALTER TABLE prints ADD COLUMN store_name_font_size_40x30 INTEGER DEFAULT 24");
                    Log.d("DatabaseUpdate", "成功添加 store_name_font_size_40x30 列");
                } catch (Exception e) {
                    Log.e("DatabaseUpdate", "添加 store_name_font_size_40x30 列失败: " + e.getMessage(), e);
                }
            }
            if (!hasDiscountLabelMode) {
                try {
                    Log.d("DatabaseUpdate", "尝试添加 discount_label_mode 列");
                    db.execSQL("ALTER TABLE prints ADD COLUMN discount_label_mode INTEGER DEFAULT 0");
                    Log.d("DatabaseUpdate", "成功添加 discount_label_mode 列");
                } catch (Exception e) {
                    Log.e("DatabaseUpdate", "添加 discount_label_mode 列失败: " + e.getMessage(), e);
                }
            }
            if (!hasShowStoreName) {
                try {
                    Log.d("DatabaseUpdate", "尝试添加 show_store_name 列");
                    // The default of 1 means existing rows get show_store_name set on, not off.
                    db.execSQL("ALTER TABLE prints ADD COLUMN show_store_name INTEGER DEFAULT 1");
                    Log.d("DatabaseUpdate", "成功添加 show_store_name 列");
                } catch (Exception e) {
                    Log.e("DatabaseUpdate", "添加 show_store_name 列失败: " + e.getMessage(), e);
                }
            }
            if (!hasDualPriceLabelFontSize) {
                try {
                    Log.d("DatabaseUpdate", "尝试添加 dual_price_label_font_size 列");
                    db.execSQL("ALTER TABLE prints ADD COLUMN dual_price_label_font_size INTEGER DEFAULT 30");
                    Log.d("DatabaseUpdate", "成功添加 dual_price_label_font_size 列");
                } catch (Exception e) {
                    Log.e("DatabaseUpdate", "添加 dual_price_label_font_size 列失败: " + e.getMessage(), e);
                }
            }
            if (!hasDiscountWholesalePriceFontSize) {
                try {
                    Log.d("DatabaseUpdate", "尝试添加 discount_wholesale_price_font_size 列");
                    db.execSQL("ALTER TABLE prints ADD COLUMN discount_wholesale_price_font_size INTEGER DEFAULT 40");
                    Log.d("DatabaseUpdate", "成功添加 discount_wholesale_price_font_size 列");
                } catch (Exception e) {
                    Log.e("DatabaseUpdate", "添加 discount_wholesale_price_font_size 列失败: " + e.getMessage(), e);
                }
            }
            ensurePrintsColumn(db, "standard_wholesale_price_font_size", "INTEGER DEFAULT 80");
            ensurePrintsColumn(db, "standard_retail_price_label_font_size", "INTEGER DEFAULT 30");
            ensurePrintsColumn(db, "standard_wholesale_price_label_font_size", "INTEGER DEFAULT 30");

            db.close();
            Log.d("DatabaseUpdate", "数据库操作完成并关闭");

        } catch (Exception e) {
            Log.e("DatabaseUpdate", "检查或更新数据库结构时出错: " + e.getMessage(), e);
        }
    }

    private void ensurePrintsColumn(SQLiteDatabase db, String columnName, String definition) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(prints)", null);
            // If the name column were missing, nameIndex would be -1 and getString would throw.
            // The catch block logs that, and no column is added.
            int nameIndex = cursor.getColumnIndex("name");
            boolean exists = false;
            while (cursor.moveToNext()) {
                // Stops at the first matching name; the match is an exact, case-sensitive string
                // comparison.
                if (columnName.equals(cursor.getString(nameIndex))) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                // For example, columnName "standard_wholesale_price_font_size" with definition
                // "INTEGER DEFAULT 80" runs ALTER TABLE prints ADD COLUMN
                // standard_wholesale_price_font_size INTEGER DEFAULT 80.
                db.execSQL("ALTER TABLE prints ADD COLUMN " + columnName + " " + definition);
                Log.d("DatabaseUpdate", "成功添加 " + columnName + " 列");
            }
        } catch (Exception e) {
            Log.e("DatabaseUpdate", "添加 " + columnName + " 列失败: " + e.getMessage(), e);
        } finally {
            // The cursor is closed in finally so it is released on the success path, the
            // already-present path and the exception path.
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Starts binding to the built-in printer. The service reference arrives later through
     * innerPrinterCallback. A false return or an InnerPrinterException is only logged, so the
     * activity keeps running with sunmiPrinterService left null.
     */
    private void bindPrinterService() {
        try {
            boolean result = InnerPrinterManager.getInstance().bindService(this, innerPrinterCallback);
            if (result) {
                Log.d("PrinterService", "Successfully bound to Sunmi Printer Service.");
            } else {
                Log.e("PrinterService", "Failed to bind to Sunmi Printer Service.");
            }
        } catch (InnerPrinterException e) {
            Log.e("PrinterService", "Failed to bind printer service: " + e.getMessage(), e);
        }
    }
}

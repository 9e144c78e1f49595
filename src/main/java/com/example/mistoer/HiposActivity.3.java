/*
 * Hosts the Flutter engine and connects native device services to it. onCreate registers method
 * channels for label and receipt printing, the device serial, APK install, scanning, POS and list
 * printing, a LAN multicast lock and app shutdown. It also starts a cleanup service, schedules a
 * storage-permission request and runs a background migration that adds missing columns to the
 * prints table in wktech.db. onResume opens the printer through PrinterUtils if it is not open
 * yet, then replays a print call held in pendingPrintCall and pendingPrintResult. The held call
 * and its Result are shared state: executePendingPrintTask and cancelPendingPrintTask each answer
 * it at most once and then clear both fields.
 */
package com.example.mistoer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.rsk.printerlibrary.PrinterManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class HiposActivity extends FlutterActivity {

    /**
     * Created lazily by getOrCreateLanDiscoveryLock and kept here, so the acquire and release
     * requests from Dart act on the same lock instance.
     */
    private WifiManager.MulticastLock lanDiscoveryLock;
    /**
     * Taken from PrinterUtils.getManager() in onResume when the printer is already open.
     */
    private PrinterManager manager; // 打印机管理器引用
    /**
     * Set to true here only in onResume's already-open branch.
     */
    private boolean isPrinterPoweredOn = false; // 标记打印机是否已上电

    /**
     * Paired with pendingPrintResult: a replay happens only when both are non-null, and both are
     * cleared together after the call is answered.
     */
    private MethodCall pendingPrintCall; // 存储待执行的打印任务
    private MethodChannel.Result pendingPrintResult; // 存储打印任务的Result回调

    private ScannerBroadcastBridge scannerBroadcastBridge;

    @Override
    protected void onResume() {
        super.onResume();

        if (scannerBroadcastBridge != null) {
            scannerBroadcastBridge.onResume();
        }

        // 进入前台时按官方流程初始化打印机
        if (!PrinterUtils.getInstance().isOpened()) {
            Log.d("PrintService", "K60进入前台，按官方流程初始化打印机");
            initPrinterService();
        } else {
            // The printer is already open, so its existing manager is reused instead of running
            // initPrinterService again.
            manager = PrinterUtils.getManager();
            isPrinterPoweredOn = true;
        }

        // 检查是否从权限设置页面返回且有待执行的打印任务
        if (pendingPrintCall != null && pendingPrintResult != null) {
            // 从设置页面返回后，重新检查权限
            if (hasStoragePermission()) {
                Log.d("PrintService", "用户已从设置页面返回并授予权限，执行打印任务");
                // 直接执行之前存储的打印任务
                executePendingPrintTask();
            } else {
                Log.w("PrintService", "用户从设置页面返回但未授予权限");
                // 权限是可选的，继续打印
                Log.d("PrintService", "即使没有权限也继续执行打印（权限是可选的）");
                // Both branches replay the held call. The storage permission only changes what is
                // logged, so returning from settings without granting it still prints.
                executePendingPrintTask();
            }
        }
    }
    /**
     * 执行等待中的打印任务
     */
    private void executePendingPrintTask() {
        // Requires both the call and its Result. Both fields are cleared after dispatch, even when
        // the pre-check throws, so a later resume cannot replay the call or answer the same Result
        // twice.
        if (pendingPrintCall != null && pendingPrintResult != null) {
            Log.d("PrintService", "执行等待中的打印任务");
            try {
                // The pre-check runs before dispatch. If it throws, no internal handler runs and
                // the held Result is answered with PRINTER_NOT_READY and the exception message.
                checkPrinterBeforePrint();
                // 根据方法类型调用对应的内部方法
                if (pendingPrintCall.method.equals("printImageBytes")) {
                    // Dispatch uses the original channel method name. Only printImageBytes and
                    // printLabel are replayed through their internal handlers.
                    handlePrintImageBytesInternal(pendingPrintCall, pendingPrintResult);
                } else if (pendingPrintCall.method.equals("printLabel")) {
                    handlePrintLabelInternal(pendingPrintCall, pendingPrintResult);
                }
            } catch (Exception e) {
                Log.e("PrintService", "等待中的打印任务预检失败: " + e.getMessage(), e);
                pendingPrintResult.error("PRINTER_NOT_READY", e.getMessage(), null);
            }
            // 清空暂存的参数
            pendingPrintCall = null;
            pendingPrintResult = null;
        }
    }

    /**
     * 取消等待中的打印任务
     */
    private void cancelPendingPrintTask(String reason) {
        // Keyed on the Result alone. It answers PERMISSION_DENIED with the given reason and drops
        // the held call, and does nothing when no call is held.
        if (pendingPrintResult != null) {
            pendingPrintResult.error("PERMISSION_DENIED", reason, null);
            // 清空暂存的参数
            pendingPrintCall = null;
            pendingPrintResult = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first: FlutterActivity.onCreate sets up the engine whose binary messenger every
        // channel and bridge below uses.
        super.onCreate(savedInstanceState);

        scannerBroadcastBridge = new ScannerBroadcastBridge(
            this,
            getFlutterEngine().getDartExecutor().getBinaryMessenger()
        );
        // 启动清理服务
        Intent cleanupIntent = new Intent(this, K60TaskCleanupService.class);
        // Started on every onCreate, so the service is running whenever this activity is
        // recreated.
        startService(cleanupIntent);
        // 未授予存储权限时，延迟600ms后再请求
        Log.d("PrintService", "应用启动，存储权限状态: " + (hasStoragePermission() ? "已授予" : "未授予"));
        if (!hasStoragePermission()) {
            // When the 600 ms delay fires, the code checks again both whether the activity is
            // finishing and whether the permission is granted. If the permission was granted in
            // the meantime, or the activity is closing, no request is made.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!isFinishing() && !hasStoragePermission()) {
                    requestStoragePermission();
                }
            }, 600);
        }
        initPrinterPowerManagement();
        ensurePrinterDebugDirectory();
        // The migration runs on its own named thread, so opening the database and the ALTER TABLE
        // statements stay off the main thread. Channel registration below does not wait for it to
        // finish.
        new Thread(this::updateDatabaseSchema, "wktech-db-migration").start();

        Log.d("PrintService", "K60打印机将在Activity进入前台时初始化");

        // The print channel routes three method names. Any other name is answered with
        // notImplemented, so Dart sees a MissingPluginException rather than no reply.
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "com.example.mistoer/print")
                .setMethodCallHandler((call, result) -> {
                    if (call.method.equals("printLabel")) {
                        handlePrintLabel(call, result);
                    } else if (call.method.equals("printReceipt")) {
                        handlePrintReceipt(call, result);
                    } else if (call.method.equals("printImageBytes")) {
                        handlePrintImageBytes(call, result);
                    } else {
                        result.notImplemented();
                    }
                });

        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "com.example.mistoer/serial")
                .setMethodCallHandler((call, result) -> {
                    // getSerial and getDeviceSerial are aliases that both return getAndroidId(). A
                    // null id is reported as UNAVAILABLE rather than as a null success.
                    if (call.method.equals("getSerial") || call.method.equals("getDeviceSerial")) {
                        String androidId = getAndroidId();
                        if (androidId != null) {
                            result.success(androidId);
                        } else {
                            result.error("UNAVAILABLE", "Failed to get Android ID", null);
                        }
                    } else {
                        result.notImplemented();
                    }
                });

        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "com.example.mistoer/install")
                .setMethodCallHandler((call, result) -> {
                    if (call.method.equals("installApk")) {
                        // Both arguments are passed through unchecked and are null if Dart did not
                        // supply them.
                        String filePath = call.argument("filePath");
                        String fileName = call.argument("fileName");
                        installApk(filePath, fileName, result);
                    } else {
                        result.notImplemented();
                    }
                });

        // 设置扫码通道
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "com.example.mistoer/scan").setMethodCallHandler(
                new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                        if (call.method.equals("startScan")) {
                            startScan(result);
                        } else {
                            result.notImplemented();
                        }
                    }
                }
        );
        // 设置POS打印通道
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "com.example.mistoer/POSprint")
                .setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                        if (call.method.equals("printReceipt")) {
                            // printReceipt on this channel goes to handlePOSPrintReceipt, unlike
                            // printReceipt on the print channel, which goes to handlePrintReceipt.
                            handlePOSPrintReceipt(call, result);
                        } else if (call.method.equals("checkPrinterStatus")) {
                            checkPrinterStatus(result);
                        } else if (call.method.equals("getPrinterMode")) {
                            Log.d("PrinterService", "收到getPrinterMode调用");
                            getPrinterMode(result);
                        }else if (call.method.equals("setPaperMode")) {
                            setPaperMode(call,result);
                        } else {
                            result.notImplemented();
                        }
                    }
                });

        // 列表打印通道
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "com.example.mistoer/listprint")
                .setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                        if (call.method.equals("printReceipt")) {
                            // 调用相同的处理逻辑
                            handlePOSPrintReceipt(call, result);
                        } else {
                            result.notImplemented();
                        }
                    }
                });

        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "com.example.mistoer/lan_discovery")
                .setMethodCallHandler((call, result) -> {
                    if (call.method.equals("acquireMulticastLock")) {
                        acquireLanDiscoveryMulticastLock(result);
                    } else if (call.method.equals("releaseMulticastLock")) {
                        releaseLanDiscoveryMulticastLock();
                        result.success(true);
                    } else {
                        result.notImplemented();
                    }
                });

        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "com.example.mistoer/app_control")
                .setMethodCallHandler((call, result) -> {
                    if (call.method.equals("closeApplication")) {
                        closeK60Application(result);
                    } else {
                        result.notImplemented();
                    }
                });

        // The printer driver control is registered on the same messenger under the identifier
        // hipos_k60.
        PrinterDriverControl.register(
                this,
                getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                "hipos_k60"
        );
    }

    /**
     * Returns the cached lock if there is one. When the application context has no WifiManager it
     * returns null without caching anything, so the next call tries again.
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
        // Not reference-counted: however many times Dart asks to acquire, a single release frees
        // the lock.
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

            // Acquires only when the lock is not held, so repeated acquire requests simply reply
            // true.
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
            // A no-op when the lock was never created or is not currently held.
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
            // 数据库文件名
            String dbPath = "wktech.db";
            // Opens or creates wktech.db in the app's private database directory. The same file is
            // shared with whatever other code reads the prints table.
            SQLiteDatabase db = openOrCreateDatabase(dbPath, MODE_PRIVATE, null);
            Log.d("DatabaseUpdate", "成功打开数据库");

            // 检查表结构
            Cursor cursor = null;
            boolean columnExists = false;
            boolean discountColumnExists = false;
            boolean showStoreNameColumnExists = false;
            boolean dualPriceFontSizeColumnExists = false;
            boolean discountWholesaleFontSizeExists = false;

            try {
                // 使用PRAGMA table_info获取表结构信息
                cursor = db.rawQuery("PRAGMA table_info(prints)", null);
                Log.d("DatabaseUpdate", "成功执行PRAGMA查询");

                // 检查列是否存在
                if (cursor != null) {
                    int nameIndex = cursor.getColumnIndex("name");

                    // 检查列索引是否有效
                    if (nameIndex != -1) {
                        Log.d("DatabaseUpdate", "开始检查列名");

                        while (cursor.moveToNext()) {
                            String columnName = cursor.getString(nameIndex);
                            Log.d("DatabaseUpdate", "找到列: " + columnName);

                            // The checks are separate ifs, not else-ifs, but each row matches at
                            // most one name. A column found twice would only set the same flag
                            // again.
                            if ("store_name_font_size_40x30".equals(columnName)) {
                                columnExists = true;
                                Log.d("DatabaseUpdate", "已存在 store_name_font_size_40x30 列");
                            }
                            if ("discount_label_mode".equals(columnName)) {
                                discountColumnExists = true;
                                Log.d("DatabaseUpdate", "已存在 discount_label_mode 列");
                            }
                            if ("show_store_name".equals(columnName)) {
                                showStoreNameColumnExists = true;
                                Log.d("DatabaseUpdate", "已存在 show_store_name 列");
                            }
                            if ("dual_price_label_font_size".equals(columnName)) {
                                dualPriceFontSizeColumnExists = true;
                                Log.d("DatabaseUpdate", "已存在 dual_price_label_font_size 列");
                            }
                            if ("discount_wholesale_price_font_size".equals(columnName)) {
                                discountWholesaleFontSizeExists = true;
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

            // 添加必要的列
            if (!columnExists) {
                try {
                    Log.d("DatabaseUpdate", "尝试添加 store_name_font_size_40x30 列");
                    // ADD COLUMN with DEFAULT fills every existing row with 24. SQLite rejects
                    // adding a column that already exists, which is why each ALTER is gated by its
                    // flag.
                    db.execSQL("ALTER TABLE prints ADD COLUMN store_name_font_size_40x30 INTEGER DEFAULT 24");
                    Log.d("DatabaseUpdate", "成功添加 store_name_font_size_40x30 列");
                } catch (Exception e) {
                    Log.e("DatabaseUpdate", "添加 store_name_font_size_40x30 列失败: " + e.getMessage(), e);
                }
            }

            if (!discountColumnExists) {
                try {
                    Log.d("DatabaseUpdate", "尝试添加 discount_label_mode 列");
                    db.execSQL("ALTER TABLE prints ADD COLUMN discount_label_mode INTEGER DEFAULT 0");
                    Log.d("DatabaseUpdate", "成功添加 discount_label_mode 列");
                } catch (Exception e) {
                    Log.e("DatabaseUpdate", "添加 discount_label_mode 列失败: " + e.getMessage(), e);
                }
            }

            if (!showStoreNameColumnExists) {
                try {
                    Log.d("DatabaseUpdate", "尝试添加 show_store_name 列");
                    db.execSQL("ALTER TABLE prints ADD COLUMN show_store_name INTEGER DEFAULT 1");
                    Log.d("DatabaseUpdate", "成功添加 show_store_name 列");
                } catch (Exception e) {
                    Log.e("DatabaseUpdate", "添加 show_store_name 列失败: " + e.getMessage(), e);
                }
            }

            if (!dualPriceFontSizeColumnExists) {
                try {
                    Log.d("DatabaseUpdate", "尝试添加 dual_price_label_font_size 列");
                    db.execSQL("ALTER TABLE prints ADD COLUMN dual_price_label_font_size INTEGER DEFAULT 30");
                    Log.d("DatabaseUpdate", "成功添加 dual_price_label_font_size 列");
                } catch (Exception e) {
                    Log.e("DatabaseUpdate", "添加 dual_price_label_font_size 列失败: " + e.getMessage(), e);
                }
            }

            if (!discountWholesaleFontSizeExists) {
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

    /**
     * columnName and definition are concatenated straight into the SQL, so callers pass only fixed
     * literals like the ones in updateDatabaseSchema. Any failure is logged and swallowed, and the
     * finally block closes the cursor on every path.
     */
    private void ensurePrintsColumn(SQLiteDatabase db, String columnName, String definition) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(prints)", null);
            int nameIndex = cursor.getColumnIndex("name");
            boolean exists = false;
            while (cursor.moveToNext()) {
                // Stops at the first matching row. For example, standard_wholesale_price_font_size
                // already present means exists is true and no ALTER runs.
                if (columnName.equals(cursor.getString(nameIndex))) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                // The definition supplies both the type and the default, so with INTEGER DEFAULT
                // 80 existing rows read 80 after the column is added.
                db.execSQL("ALTER TABLE prints ADD COLUMN " + columnName + " " + definition);
                Log.d("DatabaseUpdate", "成功添加 " + columnName + " 列");
            }
        } catch (Exception e) {
            Log.e("DatabaseUpdate", "添加 " + columnName + " 列失败: " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}

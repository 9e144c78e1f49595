/*
 * Hosts the Flutter UI and connects it to native device features through a set of named method
 * channels: label and receipt printing, device serial, APK install, scanning, POS and list
 * printing, and LAN discovery. onCreate wires everything in a fixed order. It creates the scanner
 * bridge, starts a background schema migration of the local prints table, binds the built-in
 * printer service, then registers each channel handler. The printer service object arrives later
 * through a connection callback and is shared with the print handlers, so it may still be null
 * when the first calls come in. A single non-reference-counted multicast lock is created lazily
 * and shared by the acquire and release calls from Dart.
 *
 * Prints one product price label on a Sunmi printer in answer to a Flutter method call, with every
 * command queued inside one printer buffer that is entered at the start and exited at the end.
 * handlePrintLabel reads label captions and product fields from the call arguments. It then loads
 * layout flags and font sizes from row id 1 of the prints table in the local wktech.db database,
 * keeping built-in defaults for anything it cannot read. A resolved print mode and the small_labe
 * setting choose one layout: a small label, a 40x30 label, a 58x40 label in shelf, discount, red
 * or standard style, or those 58x40 styles on receipt paper. The method replies once, either with
 * success after the buffer is committed or with PRINT_ERROR from its outer catch.
 *
 * Turns Flutter method-channel requests into work on a Sunmi device. It prints sales receipts from
 * call arguments or from rows in a local SQLite database, reports printer readiness, and starts a
 * scanner activity whose result comes back through onActivityResult. Everything printer-related
 * goes through the shared sunmiPrinterService field. When that field is null, the receipt handlers
 * reply with an error and the status and mode helpers fall back. Each receipt is built between
 * enterPrinterBuffer and exitPrinterBuffer, so nothing is committed until every line has been
 * queued. Lifecycle callbacks pass resume, pause and destroy on to the scanner bridge and unbind
 * the printer service on destroy.
 *
 * Android activity hosting a Flutter engine that drives a Sunmi printer: it reports the printer
 * mode back through a MethodChannel result, prints 58x40 shelf and product labels as text and
 * barcode commands, and renders text into white ARGB bitmaps for store names, article IDs and
 * crossed-out prices. All printing goes through the single sunmiPrinterService field, and each
 * block sets alignment, font size and style before its text, so the order of calls decides how a
 * line looks. Bitmap builders return null instead of throwing, and the dual-price printers then
 * fall back to plain text. Product names are passed through sanitizeProductNameForPrint before
 * printing.
 *
 * Draws price-label and product-info layouts onto white ARGB_8888 bitmaps using Android Canvas and
 * Paint, inside a FlutterActivity subclass. Each builder picks font sizes, often clamped to a
 * range, and may shrink them with shrinkPaintToFit so a string fits a column. It then draws at
 * fixed or computed baselines. The 384x118 dual-price builders use a left column at x 0 and a
 * right column at x 205 or 212; the other builders size the bitmap from measured text. Any
 * exception is logged under the PrintService tag and returned as null, so callers must check for
 * null. No state is shared; every call creates its own Paint and Bitmap objects.
 *
 * Builds printable label content for a Sunmi printer inside a Flutter activity. One helper renders
 * a two-line text bitmap for the left side of a label. Two others send a barcode through the
 * shared printer service. The bitmap helper picks each line's text from the goods-number, barcode
 * and price settings, measures it with its paints, then sizes and draws a white bitmap to fit.
 * Both barcode helpers set alignment on the service before printing, so they rely on the service
 * field being set. All failures are caught and logged rather than thrown.
 *
 * Renders label images for a 384-dot-wide Sunmi printer inside a Flutter activity. There are two
 * 58×40 mm bottom layouts that put the product code and remark on the left and a barcode on the
 * right, a standalone barcode image drawn from a fixed pattern table, and a blank white spacer
 * strip. The standard layout encodes its barcode with ZXing and shortens its text through
 * ellipsizeStandardText. The other layout and the custom barcode draw bars straight onto a Canvas,
 * and the custom barcode takes its bars from getBarPattern. Each builder creates its own Paints
 * and Bitmap, shares no fields and needs no call order, and every one catches exceptions and
 * returns null, so callers must check for null before printing.
 */
package com.example.mistoer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Flutter activity hosting the label printing handler; every print step goes through its one
 * printer service.
 *
 * All builders are private and stateless, so they are called from within this class and can run in
 * any order.
 *
 * SunmiActivity - Sunmi打印机管理Activity
 */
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
     * a disconnect.
     *
     * The receipt handlers answer PRINTER_NOT_CONNECTED, checkPrinterStatus false and
     * getPrinterMode PRINTER_NOT_AVAILABLE when it is null. handlePrintLabel and its layout and
     * barcode helpers use it without a null check: it must be bound before a label request
     * arrives, because any call on a null service throws and ends as a PRINT_ERROR reply or a
     * failure that the helper's catch logs.
     */
    private SunmiPrinterService sunmiPrinterService; // 全局保存服务对象
    /**
     * The channel reply that startScan leaves pending; onActivityResult answers it later, so it is
     * only meaningful while a scan with request code 1 is outstanding.
     */
    private MethodChannel.Result scanResult;
    /**
     * Receives onResume, onPause and dispose from the activity lifecycle, and is null-checked at
     * each call.
     */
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
        // Registers another handler on the same messenger, passing DRIVER_SUNMI as its last
        // argument.
        PrinterDriverControl.register(
                this,
                getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                MainActivity.DRIVER_SUNMI);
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

    /**
     * Builds and prints one label from the call arguments and the stored settings, replying on
     * result exactly once. Settings are read in two separate queries on the prints row id 1, so
     * that a table lacking the newer 58x40 shelf columns still keeps the main settings read by the
     * first query.
     */
    private void handlePrintLabel(MethodCall call, MethodChannel.Result result) {
        try {
            Log.d("PrintService", "handlePrintLabel called with arguments: " + call.arguments + " at " + System.currentTimeMillis());
            // Every printer command from here to exitPrinterBuffer near the end is queued in the
            // same buffer, so the whole label is sent as one job.
            sunmiPrinterService.enterPrinterBuffer(true);

            // resetSunmiTextStyle is also called just before the buffer is exited, so each label
            // begins and ends from the same text style state.
            resetSunmiTextStyle();

            // Any argument is null when the Dart side omits it; only the four price captions are
            // null-checked below, while articuloID, nombreES and codigoBarra are later used with
            // length(), so a missing one ends in the outer catch and a PRINT_ERROR reply.
            String productNumberLabel = call.argument("productNumberLabel");
            String productNameLabel = call.argument("productNameLabel");
            String retailPriceLabel = call.argument("retailPriceLabel");
            String memberPriceLabel = call.argument("memberPriceLabel");
            String dualRetailPriceLabel = call.argument("dualRetailPriceLabel");
            String dualMemberPriceLabel = call.argument("dualMemberPriceLabel");
            String articuloID = call.argument("articuloID");
            String nombreES = call.argument("nombreES");
            String codigoBarra = call.argument("codigoBarra");
            String precioDetalle = call.argument("precioDetalle");
            String precioMayor = call.argument("precioMayor");
            String precioEspecial = call.argument("precioEspecial");
            String unidadNombre = call.argument("unidadNombre");

            // A null or blank retail caption becomes the fixed default text, and any other value
            // is trimmed, so "  X " becomes "X". The wholesale caption below follows the same rule
            // with its own default; both are only passed to the shelf-mode printer.
            if (retailPriceLabel == null || retailPriceLabel.trim().isEmpty()) {
                retailPriceLabel = "零售价";
            } else {
                retailPriceLabel = retailPriceLabel.trim();
            }

            if (memberPriceLabel == null || memberPriceLabel.trim().isEmpty()) {
                memberPriceLabel = "批发价";
            } else {
                memberPriceLabel = memberPriceLabel.trim();
            }

            // Unlike the single-price captions, the dual-price captions default to an empty
            // string, so a blank argument reaches the dual-price printers as "".
            if (dualRetailPriceLabel == null || dualRetailPriceLabel.trim().isEmpty()) {
                dualRetailPriceLabel = "";
            } else {
                dualRetailPriceLabel = dualRetailPriceLabel.trim();
            }

            if (dualMemberPriceLabel == null || dualMemberPriceLabel.trim().isEmpty()) {
                dualMemberPriceLabel = "";
            } else {
                dualMemberPriceLabel = dualMemberPriceLabel.trim();
            }
            // After trimming, the exact values Menudeo and Mayoreo are also cleared to empty; the
            // comparison is case-sensitive, so "menudeo" passes through unchanged.
            if (dualRetailPriceLabel.equals("Menudeo")) dualRetailPriceLabel = "";
            if (dualMemberPriceLabel.equals("Mayoreo")) dualMemberPriceLabel = "";

            // The same handle serves both settings queries, the 40x30 mode query and
            // resolveSunmiPrintMode, and is closed just before success is reported.
            SQLiteDatabase db = openOrCreateDatabase("wktech.db", SQLiteDatabase.OPEN_READWRITE, null);
            // These locals are the defaults used when row id 1 is absent or a query fails; each
            // one is replaced only by a query that actually reads its column.
            String store_name = "";
            // labe1 and labe2 are the generic flag pair, used only when discount_label_mode is
            // neither 0 nor 2.
            int labe1 = 2;
            int labe2 = 1;
            // print_mode is not used directly; it is passed to resolveSunmiPrintMode, whose result
            // drives the layout dispatch.
            int print_mode = 0;
            // small_labe_type selects the small (1) or 40x30 (2) layout when the effective mode is
            // 2; any other value falls through to the 58x40 layouts.
            int small_labe_type = 3;
            String beizhu = "";
            int font = 40;
            int dualPriceLabelFontSize = 30;
            // Price size and extra blank lines for the 40x30 label; the spacing count is used as a
            // loop bound, so 0 adds no lines.
            int price_font_size_40x30 = 80;
            int line_spacing_40x30 = 0;

            // Separate flag pairs per layout style; after the mode switch below,
            // standardLabelLabe1 and standardLabelLabe2 hold whichever pair applies, and every
            // later price choice reads only these two.
            int standardLabelLabe1 = 2;
            int standardLabelLabe2 = 1;
            int doubleRowLabelLabe1 = 2;
            int doubleRowLabelLabe2 = 1;
            // 0 selects the standard style, 1 the discount style, 2 the red style; it also decides
            // which flag pair is copied into the standard pair.
            int discount_label_mode = 0;

            // Per-style font sizes; the basic fallback query does not read these columns, so after
            // a failed full query they keep whatever the failed pass had already set or these
            // defaults.
            int standardPriceFontSize = 100;
            int standardWholesalePriceFontSize = 80;
            int standardRetailPriceLabelFontSize = 30;
            int standardWholesalePriceLabelFontSize = 30;
            int standardStoreNameFontSize = 30;
            int discountPriceFontSize = 70;
            int discountWholesalePriceFontSize = 40;
            int discountStoreNameFontSize = 30;
            int discountProductNameFontSize = 24;
            int doubleRowPriceFontSize = 100;
            int doubleRowStoreNameFontSize = 45;
            // Font type 1, 2 or 3 chooses which printer styles are switched on around the
            // red-style store name; 0 switches none.
            int doubleRowStoreNameFontType = 0;
            String doubleRowStoreNameFontFamily = "default";
            // showArticuloId can still be forced to false inside a layout branch when both
            // articuloID and codigoBarra are longer than 10 characters.
            boolean showStoreName = true;
            boolean showArticuloId = true;
            // currencySymbol and currencySymbolPosition are only handed on to the left-section
            // bitmap builders.
            String currencySymbol = "€";
            int currencySymbolPosition = 1;

            // The full query names every newer column; if any of them is missing from the table,
            // rawQuery throws and the catch below retries with the older column set.
            try {
                Cursor cursor = db.rawQuery("SELECT store_name, labe1, labe2, print_mode, beizhu, small_labe, font, dual_price_label_font_size, price_font_size_58x40, price_font_size_40x30, line_spacing_40x30, store_name_font_size_58x40, discount_label_mode, standard_label_labe1, standard_label_labe2, double_row_label_labe1, double_row_label_labe2, show_store_name, show_articulo_id, standard_price_font_size, standard_wholesale_price_font_size, standard_retail_price_label_font_size, standard_wholesale_price_label_font_size, standard_store_name_font_size, discount_price_font_size, discount_wholesale_price_font_size, discount_store_name_font_size, discount_product_name_font_size, double_row_price_font_size, double_row_store_name_font_size, double_row_store_name_font_type, double_row_store_name_font_family, currency_symbol, currency_symbol_position FROM prints WHERE id = 1", null);
                // With no row for id 1, every default above is kept and the mode switch after this
                // block still runs on those defaults.
                if (cursor != null && cursor.moveToFirst()) {
                    store_name = cursor.getString(cursor.getColumnIndex("store_name"));
                    labe1 = cursor.getInt(cursor.getColumnIndex("labe1"));
                    labe2 = cursor.getInt(cursor.getColumnIndex("labe2"));
                    print_mode = cursor.getInt(cursor.getColumnIndex("print_mode"));
                    beizhu = cursor.getString(cursor.getColumnIndex("beizhu"));
                    small_labe_type = cursor.getInt(cursor.getColumnIndex("small_labe"));
                    font = cursor.getInt(cursor.getColumnIndex("font"));
                    dualPriceLabelFontSize = cursor.getInt(cursor.getColumnIndex("dual_price_label_font_size"));
                    cursor.getInt(cursor.getColumnIndex("price_font_size_58x40"));
                    price_font_size_40x30 = cursor.getInt(cursor.getColumnIndex("price_font_size_40x30"));
                    line_spacing_40x30 = cursor.getInt(cursor.getColumnIndex("line_spacing_40x30"));
                    cursor.getInt(cursor.getColumnIndex("store_name_font_size_58x40"));
                    discount_label_mode = cursor.getInt(cursor.getColumnIndex("discount_label_mode"));

                    // Both per-style flag pairs are read even though only one of them ends up in
                    // standardLabelLabe1/2 after the switch below.
                    standardLabelLabe1 = cursor.getInt(cursor.getColumnIndex("standard_label_labe1"));
                    standardLabelLabe2 = cursor.getInt(cursor.getColumnIndex("standard_label_labe2"));
                    doubleRowLabelLabe1 = cursor.getInt(cursor.getColumnIndex("double_row_label_labe1"));
                    doubleRowLabelLabe2 = cursor.getInt(cursor.getColumnIndex("double_row_label_labe2"));

                    standardPriceFontSize = cursor.getInt(cursor.getColumnIndex("standard_price_font_size"));
                    standardWholesalePriceFontSize = cursor.getInt(cursor.getColumnIndex("standard_wholesale_price_font_size"));
                    standardRetailPriceLabelFontSize = cursor.getInt(cursor.getColumnIndex("standard_retail_price_label_font_size"));
                    standardWholesalePriceLabelFontSize = cursor.getInt(cursor.getColumnIndex("standard_wholesale_price_label_font_size"));
                    standardStoreNameFontSize = cursor.getInt(cursor.getColumnIndex("standard_store_name_font_size"));
                    discountPriceFontSize = cursor.getInt(cursor.getColumnIndex("discount_price_font_size"));
                    discountWholesalePriceFontSize = cursor.getInt(cursor.getColumnIndex("discount_wholesale_price_font_size"));
                    discountStoreNameFontSize = cursor.getInt(cursor.getColumnIndex("discount_store_name_font_size"));
                    discountProductNameFontSize = cursor.getInt(cursor.getColumnIndex("discount_product_name_font_size"));
                    // Only the discount product name size is clamped, to 16..36: a stored 40
                    // becomes 36 and a stored 10 becomes 16; every other size is used as stored.
                    discountProductNameFontSize = Math.max(16, Math.min(discountProductNameFontSize, 36));
                    doubleRowPriceFontSize = cursor.getInt(cursor.getColumnIndex("double_row_price_font_size"));
                    doubleRowStoreNameFontSize = cursor.getInt(cursor.getColumnIndex("double_row_store_name_font_size"));
                    doubleRowStoreNameFontType = cursor.getInt(cursor.getColumnIndex("double_row_store_name_font_type"));
                    doubleRowStoreNameFontFamily = cursor.getString(cursor.getColumnIndex("double_row_store_name_font_family"));
                    // A NULL family becomes "default", which the red-style branches treat as the
                    // printer's built-in font and skip the font file lookup.
                    if (doubleRowStoreNameFontFamily == null) doubleRowStoreNameFontFamily = "default";
                    // Flags are stored as integers and only exactly 1 turns them on; 0, 2 or any
                    // other value hides the store name or article id.
                    showStoreName = cursor.getInt(cursor.getColumnIndex("show_store_name")) == 1;
                    showArticuloId = cursor.getInt(cursor.getColumnIndex("show_articulo_id")) == 1;
                    currencySymbol = cursor.getString(cursor.getColumnIndex("currency_symbol"));
                    // A NULL currency column keeps the euro sign default instead of passing null
                    // to the bitmap builders.
                    if (currencySymbol == null) currencySymbol = "€";
                    currencySymbolPosition = cursor.getInt(cursor.getColumnIndex("currency_symbol_position"));

                    Log.d("PrintService", "读取独立标签设置 - 标准标签: labe1=" + standardLabelLabe1 + ", labe2=" + standardLabelLabe2);
                    Log.d("PrintService", "读取独立标签设置 - 红色标签: labe1=" + doubleRowLabelLabe1 + ", labe2=" + doubleRowLabelLabe2);
                    Log.d("PrintService", "读取各模式字号 - 标准: 零售价=" + standardPriceFontSize + ", 批发价=" + standardWholesalePriceFontSize + ", 零售价名称=" + standardRetailPriceLabelFontSize + ", 批发价名称=" + standardWholesalePriceLabelFontSize + ", 店铺=" + standardStoreNameFontSize);
                    Log.d("PrintService", "读取各模式字体大小 - 折扣: 零售价=" + discountPriceFontSize + ", 批发价=" + discountWholesalePriceFontSize + ", 店铺=" + discountStoreNameFontSize + ", 商品名称=" + discountProductNameFontSize);
                    Log.d("PrintService", "读取各模式字体大小 - 双排: 价格=" + doubleRowPriceFontSize + ", 店铺=" + doubleRowStoreNameFontSize);
                    Log.d("PrintService", "读取双价价格名称字体大小: " + dualPriceLabelFontSize);
                    Log.d("PrintService", "读取店名显示设置: " + showStoreName);
                    Log.d("PrintService", "读取货号显示设置: " + showArticuloId);
                }
                if (cursor != null) cursor.close();

                // The label flags in effect depend on the configured label mode
                if (discount_label_mode == 0) {
                    Log.d("PrintService", "使用标准标签设置: labe1=" + standardLabelLabe1 + ", labe2=" + standardLabelLabe2);
                } else if (discount_label_mode == 2) {
                    Log.d("PrintService", "使用红色标签设置: labe1=" + doubleRowLabelLabe1 + ", labe2=" + doubleRowLabelLabe2);
                    // Red mode copies the double-row pair over the standard pair, so a stored
                    // double-row pair of 1 and 1 makes every later check take the dual-price path.
                    standardLabelLabe1 = doubleRowLabelLabe1;
                    standardLabelLabe2 = doubleRowLabelLabe2;
                } else {
                    Log.d("PrintService", "使用折扣标签设置: labe1=" + labe1 + ", labe2=" + labe2);
                    // Mode 1 and any unrecognized value use the generic labe1/labe2 columns as the
                    // flag pair.
                    standardLabelLabe2 = labe2;
                    standardLabelLabe1 = labe1;
                }
            } catch (Exception e) {
                // Reached when the full query or one of its column reads fails; values assigned
                // before the failure are kept, and the basic query below overwrites only the older
                // columns.
                String errorMsg = e.getMessage();
                Log.e("PrintService", "查询包含discount_label_mode的SQL失败，尝试使用基本查询: " + errorMsg);
                // This query reads only the older columns, so the per-style sizes, visibility
                // flags, currency values and discount_label_mode keep their defaults or earlier
                // values, and the flag pair is not remapped by mode here.
                Cursor cursor = db.rawQuery("SELECT store_name, labe1, labe2, print_mode, beizhu, small_labe, font, price_font_size_58x40, price_font_size_40x30, line_spacing_40x30, store_name_font_size_58x40 FROM prints WHERE id = 1", null);
                if (cursor != null && cursor.moveToFirst()) {
                    store_name = cursor.getString(cursor.getColumnIndex("store_name"));
                    cursor.getInt(cursor.getColumnIndex("labe1"));
                    cursor.getInt(cursor.getColumnIndex("labe2"));
                    print_mode = cursor.getInt(cursor.getColumnIndex("print_mode"));
                    beizhu = cursor.getString(cursor.getColumnIndex("beizhu"));
                    small_labe_type = cursor.getInt(cursor.getColumnIndex("small_labe"));
                    font = cursor.getInt(cursor.getColumnIndex("font"));
                    cursor.getInt(cursor.getColumnIndex("price_font_size_58x40"));
                    price_font_size_40x30 = cursor.getInt(cursor.getColumnIndex("price_font_size_40x30"));
                    line_spacing_40x30 = cursor.getInt(cursor.getColumnIndex("line_spacing_40x30"));
                    cursor.getInt(cursor.getColumnIndex("store_name_font_size_58x40"));
                }
                if (cursor != null) cursor.close();

                Log.d("PrintService", "基本查询模式，使用默认标准标签设置: labe1=" + standardLabelLabe1 + ", labe2=" + standardLabelLabe2 + ", showArticuloID=" + showArticuloId);
            }
            // 58x40 shelf settings come from their own query, so a table without these columns
            // only disables shelf mode while the settings read above stay in effect.
            int label58x40Mode = 0;
            int hide_product_name_in_shelf_mode = 0;
            int hide_price_in_shelf_mode = 0;
            int shelf_mode_barcode_height = 60;
            int shelf_mode_top_blank_lines = 0;
            int shelf_mode_article_font_size = 50;
            // try-with-resources closes this cursor whether the reads succeed or throw.
            try (Cursor c = db.rawQuery("SELECT label_58x40_mode, hide_product_name_in_shelf_mode, hide_price_in_shelf_mode, shelf_mode_barcode_height, shelf_mode_top_blank_lines, shelf_mode_article_font_size FROM prints WHERE id = 1", null)) {
                if (c.moveToFirst()) {
                    label58x40Mode = c.getInt(c.getColumnIndex("label_58x40_mode"));
                    hide_product_name_in_shelf_mode = c.getInt(c.getColumnIndex("hide_product_name_in_shelf_mode"));
                    hide_price_in_shelf_mode = c.getInt(c.getColumnIndex("hide_price_in_shelf_mode"));
                    shelf_mode_barcode_height = Math.max(30, Math.min(100, c.getInt(c.getColumnIndex("shelf_mode_barcode_height"))));
                    shelf_mode_top_blank_lines = Math.max(0, Math.min(10, c.getInt(c.getColumnIndex("shelf_mode_top_blank_lines"))));
                    shelf_mode_article_font_size = Math.max(30, Math.min(160, c.getInt(c.getColumnIndex("shelf_mode_article_font_size"))));
                }
            } catch (Exception ex) {
                Log.w("PrintService", "读取58x40货架/商品标签设置失败，继续使用标准标签: " + ex.getMessage());
                // Forcing mode 0 after a failure makes the 58x40 branches use the discount, red or
                // standard style instead of the shelf layout.
                label58x40Mode = 0;
            }

            // Dispatch: mode 2 with small_labe 1 prints the small label, mode 2 with small_labe 2
            // the 40x30 label, mode 2 with any other small_labe the 58x40 label, and mode 0 the
            // 58x40 styles on receipt paper. Any other mode matches no branch, so nothing is
            // printed yet success is still reported.
            int effectivePrintMode = resolveSunmiPrintMode(db, print_mode);
            if (small_labe_type == 1 && effectivePrintMode == 2) {
                // Every label-mode branch is bracketed by labelLocate at its start and labelOutput
                // at its end; the receipt-paper branch uses neither.
                sunmiPrinterService.labelLocate();
                sunmiPrinterService.printText("\n", null);
                sunmiPrinterService.setAlignment(1, null);
                sunmiPrinterService.setFontSize(30, null);
                // Style 1002 is set to 1 around the store name and back to 2 after it, the same
                // pairing used around every emphasized line in this method.
                sunmiPrinterService.setPrinterStyle(1002, 1);
                printStoreNameIfVisible(store_name, showStoreName);
                sunmiPrinterService.setPrinterStyle(1002, 2);

                sunmiPrinterService.setAlignment(1, null);
                sunmiPrinterService.setFontSize(font, null);
                // Price rule used in every layout: labe1==2 with labe2!=2 prints precioDetalle,
                // labe2==2 with labe1!=2 prints precioMayor. In this small label a pair of 1 and
                // 1, or 2 and 2, prints no price line.
                if (standardLabelLabe1 == 2 && standardLabelLabe2 != 2) {
                    sunmiPrinterService.printText(precioDetalle + "\n", null);
                } else if (standardLabelLabe2 == 2 && standardLabelLabe1 != 2) {
                    sunmiPrinterService.printText(precioMayor + "\n", null);
                }

                sunmiPrinterService.labelOutput();
            } else if (small_labe_type == 2 && effectivePrintMode == 2) {
                // label_40x30_mode is read in a query of its own without a fallback, so a missing
                // column throws and the outer catch replies with PRINT_ERROR.
                Cursor label40x30Cursor = db.rawQuery("SELECT label_40x30_mode FROM prints WHERE id = 1", null);
                int label40x30Mode = 0;
                if (label40x30Cursor != null && label40x30Cursor.moveToFirst()) {
                    label40x30Mode = label40x30Cursor.getInt(label40x30Cursor.getColumnIndex("label_40x30_mode"));
                }
                if (label40x30Cursor != null) label40x30Cursor.close();
                sunmiPrinterService.labelLocate();

                // Mode 1 prints only a REF line and a price; any other value prints the fuller
                // 40x30 layout with store name, product name, price, left-section bitmap and
                // barcode.
                if (label40x30Mode == 1) {
                    Log.d("PrintService", "40*30mm使用简化模式打印: REF:" + articuloID);

                    // Ids of up to 12 characters fit on one "REF:" line with a size chosen by
                    // length; longer ids print "REF:" alone and the id on a second line.
                    int refLength = articuloID.length();
                    int fontSize = 60;

                    if (refLength <= 12) {
                        sunmiPrinterService.setAlignment(1, null);
                        String refText = "REF:" + articuloID;
                        int textLength = refText.length();

                        // Size by id length: up to 5 gives 60, 6 gives 55, 7 or 8 give 50, 9 or 10
                        // give 40, 11 or 12 give 35. For example "1234567" (7 characters) prints
                        // "REF:1234567" at 50.
                        if (refLength <= 5) {
                            fontSize = 60;
                        } else if (refLength == 6) {
                            fontSize = 55;
                            Log.d("PrintService", "检测到6位货号，设置特殊字体大小: " + fontSize);
                        } else if (refLength <= 8) {
                            fontSize = 50;
                        } else if (refLength <= 10) {
                            fontSize = 40;
                        } else {
                            fontSize = 35;
                        }

                        // Any W, M, m or w in the id lowers a size above 40 by 5, so "AM1234" (6
                        // characters) goes from 55 to 50; sizes of 40 or below are left as they
                        // are.
                        boolean containsSpecialChars = false;
                        for (char c : articuloID.toCharArray()) {
                            if (c == 'W' || c == 'M' || c == 'm' || c == 'w') {
                                containsSpecialChars = true;
                                break;
                            }
                        }

                        if (containsSpecialChars && fontSize > 40) {
                            fontSize -= 5;
                            Log.d("PrintService", "货号包含宽字符，字体调整为: " + fontSize);
                        }

                        // textLength counts the "REF:" prefix too, so it is always refLength plus
                        // 4; it is only logged.
                        Log.d("PrintService", "REF行长度: " + textLength + ", 货号长度: " + refLength + ", 使用字体大小: " + fontSize);

                        sunmiPrinterService.setFontSize(fontSize, null);
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                        sunmiPrinterService.printText(refText + "\n", null);
                        sunmiPrinterService.setPrinterStyle(1002, 2);
                    } else {
                        Log.d("PrintService", "货号较长，使用两行模式");
                        sunmiPrinterService.setAlignment(1, null);
                        sunmiPrinterService.setFontSize(60, null);
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                        // The header line is printed at 60 and the emphasis style stays on for the
                        // id line, which is switched off only after the id prints.
                        sunmiPrinterService.printText("REF:" + "\n", null);

                        // Second-line size by id length: 13 to 15 characters keep 50, 16 to 18 use
                        // 30, 19 or 20 use 26, more than 20 use 24; a 19-character id therefore
                        // prints at 26.
                        int secondLineSize = 50;
                        if (refLength > 20) {
                            secondLineSize = 24;
                        } else if (refLength > 18) {
                            secondLineSize = 26;
                        } else if (refLength > 15) {
                            secondLineSize = 30;
                        }
                        Log.d("PrintService", "两行模式货号长度: " + refLength + ", 第二行字体大小: " + secondLineSize);

                        sunmiPrinterService.setFontSize(secondLineSize, null);
                        sunmiPrinterService.printText(articuloID + "\n", null);
                        sunmiPrinterService.setPrinterStyle(1002, 2);
                    }

                    sunmiPrinterService.setAlignment(1, null);

                    // line_spacing_40x30 blank lines separate the REF text from the price; 0 or a
                    // negative value adds none.
                    for (int i = 0; i < line_spacing_40x30; i++) {
                        sunmiPrinterService.printText("\n", null);
                    }

                    sunmiPrinterService.setFontSize(price_font_size_40x30, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);
                    // Unlike the 40x30 standard layout, a flag pair of 1 and 1 here still prints
                    // precioDetalle on its own.
                    if (standardLabelLabe1 == 2 && standardLabelLabe2 != 2) {
                        sunmiPrinterService.printText(precioDetalle + "\n", null);
                    } else if (standardLabelLabe2 == 2 && standardLabelLabe1 != 2) {
                        sunmiPrinterService.printText(precioMayor + "\n", null);
                    } else if (standardLabelLabe1 == 1 && standardLabelLabe2 == 1) {
                        sunmiPrinterService.printText(precioDetalle + "\n", null);
                    }
                    sunmiPrinterService.setPrinterStyle(1002, 2);
                } else {
                    Log.d("PrintService", "40*30mm使用标准模式打印");
                    sunmiPrinterService.setAlignment(1, null);
                    // The 40x30 standard layout uses fixed sizes of 26 for the store name and 20
                    // for the product name; only the price size comes from the settings.
                    sunmiPrinterService.setFontSize(26, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);
                    printStoreNameIfVisible(store_name, showStoreName);
                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    sunmiPrinterService.setAlignment(0, null);
                    sunmiPrinterService.setFontSize(20, null);
                    // The product name is cut to its first 28 characters to fit the 40x30 width;
                    // names of 28 or fewer characters print whole.
                    if (nombreES.length() > 28) {
                        nombreES = nombreES.substring(0, 28);
                    }
                    sunmiPrinterService.printText(nombreES + "\n", null);

                    sunmiPrinterService.setPrinterStyle(1002, 1);
                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setFontSize(price_font_size_40x30, null);
                    if (standardLabelLabe1 == 2 && standardLabelLabe2 != 2) {
                        sunmiPrinterService.printText(precioDetalle + "\n", null);
                    } else if (standardLabelLabe2 == 2 && standardLabelLabe1 != 2) {
                        sunmiPrinterService.printText(precioMayor + "\n", null);
                    }
                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    // Placement rule shared by every bitmap layout: when articuloID has more than
                    // 10 characters and codigoBarra fewer than 10, the two swap so the longer id
                    // becomes the printed barcode. An 11-character id with an 8-digit code gives
                    // left=code, barcode=id; a code of exactly 10 characters never triggers the
                    // swap.
                    boolean articuloID40Mode = false;
                    if (articuloID.length() > 10 && codigoBarra.length() < 10) {
                        articuloID40Mode = true;
                    }
                    String leftSideValue;
                    String rightSideValue;
                    // When both values exceed 10 characters, the left text is blanked and
                    // showArticuloId is cleared, so only the barcode carries codigoBarra and the
                    // id is not printed.
                    if (articuloID.length() > 10 && codigoBarra.length() > 10) {
                        Log.d("PrintService", "40*30标准模式：货号和条码都大于10位，隐藏货号显示");
                        leftSideValue = "";
                        rightSideValue = codigoBarra;
                        showArticuloId = false;
                    } else if (articuloID40Mode) {
                        Log.d("PrintService", "40*30标准模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                        leftSideValue = codigoBarra;
                        rightSideValue = articuloID;
                    } else {
                        leftSideValue = articuloID;
                        rightSideValue = codigoBarra;
                    }

                    // The 40x30 layout uses the horizontal builder; if it returns null, only the
                    // left-section image is skipped and the barcode is still printed.
                    Bitmap layoutBitmap = createHorizontalLayoutBitmap(leftSideValue, beizhu,
                        showArticuloId,
                        precioEspecial, unidadNombre, currencySymbol, currencySymbolPosition);

                    if (layoutBitmap != null) {
                        sunmiPrinterService.setAlignment(1, null);
                        sunmiPrinterService.printBitmap(layoutBitmap, null);
                    }
                    // The right-side value is always printed through printLabelBarcodeAuto; the
                    // second argument is 1 in this 40x30 layout and 2 in every 58x40 layout, with
                    // 30 in every call.
                    printLabelBarcodeAuto(rightSideValue, 1, 30);

                }

                sunmiPrinterService.labelOutput();
            } else if (effectivePrintMode == 2) {
                sunmiPrinterService.labelLocate();
                // Shelf modes 1 and 2 hand the whole 58x40 body to printSunmiReference58x40Mode
                // and take precedence over discount_label_mode.
                if (label58x40Mode == 1 || label58x40Mode == 2) {
                    printSunmiReference58x40Mode(label58x40Mode, nombreES, articuloID, precioDetalle, precioMayor, codigoBarra,
                            standardLabelLabe1, standardLabelLabe2, retailPriceLabel, memberPriceLabel,
                            hide_product_name_in_shelf_mode, hide_price_in_shelf_mode,
                            shelf_mode_barcode_height, shelf_mode_top_blank_lines, shelf_mode_article_font_size);
                } else if (discount_label_mode == 1) {
                    Log.d("PrintService", "58*40mm使用折扣标签模式打印，强制双价显示");

                    // The discount label starts with one space printed at size 20 and then turns
                    // on style 1002 before the store name.
                    sunmiPrinterService.setFontSize(20, null);
                    sunmiPrinterService.printText(" ", null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);

                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setFontSize(discountStoreNameFontSize, null);
                    printStoreNameIfVisible(store_name, showStoreName);

                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    sunmiPrinterService.setAlignment(0, null);
                    sunmiPrinterService.setFontSize(discountProductNameFontSize, null);
                    // Every 58x40 style cuts the product name to 32 characters; this truncated
                    // nombreES is also what the dual-price printers receive later.
                    if (nombreES.length() > 32) {
                        nombreES = nombreES.substring(0, 32);
                    }
                    // productNameLabel is joined directly to the name with no separator between
                    // them.
                    sunmiPrinterService.printText(productNameLabel+nombreES + "\n", null);

                    // Discount prices: the bitmap builder receives precioMayor and precioDetalle
                    // with their two sizes; if it returns null, the text fallback prints
                    // precioMayor between ✗ marks at the wholesale size, then precioDetalle at the
                    // discount size with alignment 2.
                    Bitmap priceBitmap = createStrikethroughPriceBitmap(precioMayor, precioDetalle, discountPriceFontSize, discountWholesalePriceFontSize);
                    if (priceBitmap != null) {
                        sunmiPrinterService.setAlignment(0, null);
                        sunmiPrinterService.printBitmap(priceBitmap, null);
                        sunmiPrinterService.printText("\n", null);
                    } else {
                        sunmiPrinterService.setAlignment(0, null);
                        sunmiPrinterService.setFontSize(discountWholesalePriceFontSize, null);
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                        String strikethroughWholesale = "✗" + precioMayor + "✗";
                        sunmiPrinterService.printText(strikethroughWholesale + "\n", null);

                        sunmiPrinterService.setFontSize(discountPriceFontSize, null);
                        sunmiPrinterService.setAlignment(2, null);
                        sunmiPrinterService.printText(precioDetalle + "\n", null);
                    }

                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    // Same swap rule as the 40x30 layout, evaluated on the untruncated articuloID
                    // and codigoBarra, so name truncation never changes which value becomes the
                    // barcode.
                    boolean shouldSwapLabelsDiscount = false;
                    if (articuloID.length() > 10 && codigoBarra.length() < 10) {
                        shouldSwapLabelsDiscount = true;
                    }
                    String leftSideValueDiscount;
                    String rightSideValueDiscount;
                    if (articuloID.length() > 10 && codigoBarra.length() > 10) {
                        Log.d("PrintService", "折扣标签模式：货号和条码都大于10位，隐藏货号显示");
                        leftSideValueDiscount = "";
                        rightSideValueDiscount = codigoBarra;
                        showArticuloId = false;
                    } else if (shouldSwapLabelsDiscount) {
                        Log.d("PrintService", "折扣标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                        leftSideValueDiscount = codigoBarra;
                        rightSideValueDiscount = articuloID;
                    } else {
                        leftSideValueDiscount = articuloID;
                        rightSideValueDiscount = codigoBarra;
                    }

                    // The discount style draws the left section with createLeftSectionVertical,
                    // then prints the barcode separately whether or not that bitmap was produced.
                    Bitmap layoutBitmapDiscount = createLeftSectionVertical(leftSideValueDiscount, beizhu,
                        showArticuloId,
                        precioEspecial, unidadNombre, currencySymbol, currencySymbolPosition);
                    if (layoutBitmapDiscount != null) {
                        sunmiPrinterService.setAlignment(0, null);
                        sunmiPrinterService.printBitmap(layoutBitmapDiscount, null);
                    }
                    printLabelBarcodeAuto(rightSideValueDiscount, 2, 30);
                } else if (discount_label_mode == 2) {
                    Log.d("PrintService", "58*40mm使用红色标签模式打印");

                    // The red style begins with a spacer bitmap from makeTopSpacer(1) instead of
                    // the leading space printed in discount mode.
                    sunmiPrinterService.printBitmap(makeTopSpacer(1), null);


                    sunmiPrinterService.setFontSize(20, null);
                    sunmiPrinterService.setAlignment(1, null);
                    Log.d("PrintService", "红色标签店铺名称字体设置 - 大小: " + doubleRowStoreNameFontSize + ", 类型: " + doubleRowStoreNameFontType + ", 字体家族: " + doubleRowStoreNameFontFamily);

                    // A non-default family is looked up with getFontFileName; a null result falls
                    // back to the configured size plus style 1002 alone, ignoring the font type
                    // setting.
                    if (!"default".equals(doubleRowStoreNameFontFamily)) {
                        String fontFileName = getFontFileName(doubleRowStoreNameFontFamily);
                        if (fontFileName != null) {
                            Log.d("PrintService", "设置自定义字体: " + fontFileName);
                            sunmiPrinterService.setFontName(fontFileName, null);
                            sunmiPrinterService.setFontSize(doubleRowStoreNameFontSize, null);
                            // Font type selects styles: 1 sets 1002, 2 sets 1006, 3 sets both, and
                            // any other value sets neither; both styles are reset to 2 after the
                            // store name whatever was set.
                            switch(doubleRowStoreNameFontType) {
                                case 1:
                                    sunmiPrinterService.setPrinterStyle(1002, 1);
                                    break;
                                case 2:
                                    sunmiPrinterService.setPrinterStyle(1006, 1);
                                    break;
                                case 3:
                                    sunmiPrinterService.setPrinterStyle(1002, 1);
                                    sunmiPrinterService.setPrinterStyle(1006, 1);
                                    break;
                            }
                            printStoreNameIfVisible(store_name, showStoreName);
                            sunmiPrinterService.setPrinterStyle(1002, 2);
                            sunmiPrinterService.setPrinterStyle(1006, 2);
                            // Restoring the "default" font name keeps the custom store-name font
                            // from carrying into the product name and prices that follow.
                            sunmiPrinterService.setFontName("default", null);
                        } else {
                            Log.w("PrintService", "未找到字体文件，使用默认字体: " + doubleRowStoreNameFontFamily);
                            sunmiPrinterService.setFontSize(doubleRowStoreNameFontSize, null);
                            sunmiPrinterService.setPrinterStyle(1002, 1);
                            printStoreNameIfVisible(store_name, showStoreName);
                            sunmiPrinterService.setPrinterStyle(1002, 2);
                        }
                    } else {
                        sunmiPrinterService.setFontSize(doubleRowStoreNameFontSize, null);
                        switch(doubleRowStoreNameFontType) {
                            case 0:
                                break;
                            case 1:
                                sunmiPrinterService.setPrinterStyle(1002, 1);
                                break;
                            case 2:
                                sunmiPrinterService.setPrinterStyle(1006, 1);
                                break;
                            case 3:
                                sunmiPrinterService.setPrinterStyle(1002, 1);
                                sunmiPrinterService.setPrinterStyle(1006, 1);
                                break;
                        }
                        printStoreNameIfVisible(store_name, showStoreName);
                        sunmiPrinterService.setPrinterStyle(1002, 2);
                        sunmiPrinterService.setPrinterStyle(1006, 2);
                    }

                    sunmiPrinterService.setAlignment(0, null);
                    sunmiPrinterService.setFontSize(24, null);
                    if (nombreES.length() > 32) {
                        nombreES = nombreES.substring(0, 32);
                    }
                    // With a flag pair of 1 and 1 the name line is skipped here, because the
                    // dual-price printer below receives articuloID and nombreES itself.
                    if (!(standardLabelLabe1 == 1 && standardLabelLabe2 == 1)) {
                        sunmiPrinterService.printText(productNameLabel+nombreES + "\n", null);
                    }

                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setFontSize(doubleRowPriceFontSize, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);

                    // Style 1002 is set to 2 before the dual-price call and back to 1 after it;
                    // the shared reset after the if-chain then sets it to 2 on every path.
                    if (standardLabelLabe1 == 1 && standardLabelLabe2 == 1) {
                        sunmiPrinterService.setPrinterStyle(1002, 2);
                        printPhotoStyleDualPrice(articuloID, nombreES, dualRetailPriceLabel, precioDetalle, dualMemberPriceLabel, precioMayor, doubleRowPriceFontSize, dualPriceLabelFontSize);
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                    } else if (standardLabelLabe1 == 2 && standardLabelLabe2 != 2) {
                        sunmiPrinterService.printText(precioDetalle + "\n", null);
                    } else if (standardLabelLabe2 == 2 && standardLabelLabe1 != 2) {
                        sunmiPrinterService.printText(precioMayor + "\n", null);
                    }

                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    // Same swap and hide rule as the other layouts, evaluated again because each
                    // branch keeps its own copies of the left and right values.
                    boolean shouldSwapLabelsRed = false;
                    if (articuloID.length() > 10 && codigoBarra.length() < 10) {
                        shouldSwapLabelsRed = true;
                    }
                    String leftSideValueRed;
                    String rightSideValueRed;
                    if (articuloID.length() > 10 && codigoBarra.length() > 10) {
                        Log.d("PrintService", "红色标签模式：货号和条码都大于10位，隐藏货号显示");
                        leftSideValueRed = "";
                        rightSideValueRed = codigoBarra;
                        showArticuloId = false;
                    } else if (shouldSwapLabelsRed) {
                        Log.d("PrintService", "红色标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                        leftSideValueRed = codigoBarra;
                        rightSideValueRed = articuloID;
                    } else {
                        leftSideValueRed = articuloID;
                        rightSideValueRed = codigoBarra;
                    }

                    Bitmap layoutBitmapRed = createLeftSectionVertical(leftSideValueRed, beizhu,
                        showArticuloId,
                        precioEspecial, unidadNombre, currencySymbol, currencySymbolPosition);
                    if (layoutBitmapRed != null) {
                        sunmiPrinterService.setAlignment(0, null);
                        sunmiPrinterService.printBitmap(layoutBitmapRed, null);
                    }
                    printLabelBarcodeAuto(rightSideValueRed, 2, 30);
                } else {
                    // Default 58x40 style, used when discount_label_mode is 0 or any value other
                    // than 1 or 2.
                    sunmiPrinterService.setPrinterStyle(1002, 1);
                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setFontSize(standardStoreNameFontSize, null);
                    printStoreNameIfVisible(store_name, showStoreName);
                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    sunmiPrinterService.setAlignment(0, null);
                    sunmiPrinterService.setFontSize(24, null);
                    if (nombreES.length() > 32) {
                        nombreES = nombreES.substring(0, 32);
                    }
                    if (!(standardLabelLabe1 == 1 && standardLabelLabe2 == 1)) {
                        sunmiPrinterService.printText(productNameLabel+nombreES + "\n", null);
                    }

                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setFontSize(standardPriceFontSize, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);

                    if (standardLabelLabe1 == 1 && standardLabelLabe2 == 1) {
                        sunmiPrinterService.setPrinterStyle(1002, 2);
                        // The standard dual-price printer takes both price sizes and both caption
                        // sizes, whereas the red style passes one price size and
                        // dualPriceLabelFontSize.
                        printStandardDualPriceWithLabelsAbove(
                            articuloID, nombreES,
                            dualRetailPriceLabel, precioDetalle, dualMemberPriceLabel, precioMayor,
                            standardPriceFontSize, standardWholesalePriceFontSize,
                            standardRetailPriceLabelFontSize, standardWholesalePriceLabelFontSize
                        );
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                    } else if (standardLabelLabe1 == 2 && standardLabelLabe2 != 2) {
                        sunmiPrinterService.printText(precioDetalle + "\n", null);
                    } else if (standardLabelLabe2 == 2 && standardLabelLabe1 != 2) {
                        // A wholesale-only price switches to standardWholesalePriceFontSize
                        // instead of the retail price size set a few lines above.
                        sunmiPrinterService.setFontSize(standardWholesalePriceFontSize, null);
                        sunmiPrinterService.printText(precioMayor + "\n", null);
                    }

                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    boolean articuloID58Mode = false;

                    if (articuloID.length() > 10 && codigoBarra.length() < 10) {
                        articuloID58Mode = true;
                    }

                    String leftSideValue58Std;
                    String rightSideValue58Std;

                    if (articuloID.length() > 10 && codigoBarra.length() > 10) {
                        Log.d("PrintService", "标准标签模式：货号和条码都大于10位，隐藏货号显示");
                        leftSideValue58Std = "";
                        rightSideValue58Std = codigoBarra;
                        showArticuloId = false;
                    } else if (articuloID58Mode) {
                        Log.d("PrintService", "标准标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                        leftSideValue58Std = codigoBarra;
                        rightSideValue58Std = articuloID;
                    } else {
                        leftSideValue58Std = articuloID;
                        rightSideValue58Std = codigoBarra;
                    }

                    // The standard style first tries one combined bottom bitmap of the left text
                    // (blanked when showArticuloId is false), beizhu and the right value; only if
                    // that returns null does it print the left section and a separate barcode.
                    Bitmap layoutBitmap58Std = createStandardBottomLayout58x40(
                        showArticuloId ? leftSideValue58Std : "", beizhu, rightSideValue58Std
                    );

                    if (layoutBitmap58Std != null) {
                        sunmiPrinterService.setAlignment(0, null);
                        sunmiPrinterService.printBitmap(layoutBitmap58Std, null);
                    } else {
                        Bitmap layoutBitmap = createLeftSectionVertical(leftSideValue58Std, beizhu,
                            showArticuloId,
                            precioEspecial, unidadNombre, currencySymbol, currencySymbolPosition);
                        if (layoutBitmap != null) {
                            sunmiPrinterService.setAlignment(0, null);
                            sunmiPrinterService.printBitmap(layoutBitmap, null);
                        }
                        printLabelBarcodeAuto(rightSideValue58Std, 2, 30);
                    }
                }
                // labelOutput closes every 58x40 label style, including the shelf modes handled
                // before the style checks.
                sunmiPrinterService.labelOutput();
            } else if (effectivePrintMode == 0) {
                // Receipt-paper (thermal) mode: no label locate/output
                if (label58x40Mode == 1 || label58x40Mode == 2) {
                    // Receipt paper reuses the same shelf call as label mode; the difference is
                    // only the missing labelLocate and labelOutput bracket.
                    printSunmiReference58x40Mode(label58x40Mode, nombreES, articuloID, precioDetalle, precioMayor, codigoBarra,
                            standardLabelLabe1, standardLabelLabe2, retailPriceLabel, memberPriceLabel,
                            hide_product_name_in_shelf_mode, hide_price_in_shelf_mode,
                            shelf_mode_barcode_height, shelf_mode_top_blank_lines, shelf_mode_article_font_size);
                } else if (discount_label_mode == 1) {
                    Log.d("PrintService", "58*40mm小票纸模式使用折扣标签模式打印，强制启用双价显示");
                    // The receipt discount style prints no leading space, and sets alignment and
                    // style before the store name size.
                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);
                    sunmiPrinterService.setFontSize(discountStoreNameFontSize, null);
                    printStoreNameIfVisible(store_name, showStoreName);
                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    sunmiPrinterService.setAlignment(0, null);
                    sunmiPrinterService.setFontSize(discountProductNameFontSize, null);
                    if (nombreES.length() > 32) {
                        nombreES = nombreES.substring(0, 32);
                    }
                    sunmiPrinterService.printText(productNameLabel+nombreES + "\n", null);

                    // Same discount price bitmap and ✗ text fallback as the label version above,
                    // with the same sizes.
                    Bitmap priceBitmap = createStrikethroughPriceBitmap(precioMayor, precioDetalle, discountPriceFontSize, discountWholesalePriceFontSize);
                    if (priceBitmap != null) {
                        sunmiPrinterService.setAlignment(0, null);
                        sunmiPrinterService.printBitmap(priceBitmap, null);
                        sunmiPrinterService.printText("\n", null);
                    } else {
                        sunmiPrinterService.setAlignment(0, null);
                        sunmiPrinterService.setFontSize(discountWholesalePriceFontSize, null);
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                        String strikethroughWholesale = "✗" + precioMayor + "✗";
                        sunmiPrinterService.printText(strikethroughWholesale + "\n", null);

                        sunmiPrinterService.setFontSize(discountPriceFontSize, null);
                        sunmiPrinterService.setAlignment(2, null);
                        sunmiPrinterService.printText(precioDetalle + "\n", null);
                    }

                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    // Same swap and hide rule as the label branches, applied to the receipt
                    // discount style.
                    boolean shouldSwapLabelsThermalDiscount = false;
                    if (articuloID.length() > 10 && codigoBarra.length() < 10) {
                        shouldSwapLabelsThermalDiscount = true;
                    }
                    String leftSideValueThermalDiscount;
                    String rightSideValueThermalDiscount;
                    if (articuloID.length() > 10 && codigoBarra.length() > 10) {
                        Log.d("PrintService", "热敏折扣标签模式：货号和条码都大于10位，隐藏货号显示");
                        leftSideValueThermalDiscount = "";
                        rightSideValueThermalDiscount = codigoBarra;
                        showArticuloId = false;
                    } else if (shouldSwapLabelsThermalDiscount) {
                        Log.d("PrintService", "热敏折扣标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                        leftSideValueThermalDiscount = codigoBarra;
                        rightSideValueThermalDiscount = articuloID;
                    } else {
                        leftSideValueThermalDiscount = articuloID;
                        rightSideValueThermalDiscount = codigoBarra;
                    }

                    Bitmap layoutBitmapThermalDiscount = createLeftSectionVertical(leftSideValueThermalDiscount, beizhu,
                        showArticuloId,
                        precioEspecial, unidadNombre, currencySymbol, currencySymbolPosition);
                    if (layoutBitmapThermalDiscount != null) {
                        sunmiPrinterService.setAlignment(0, null);
                        sunmiPrinterService.printBitmap(layoutBitmapThermalDiscount, null);
                    }
                    printLabelBarcodeAuto(rightSideValueThermalDiscount, 2, 30);
                    // Receipt styles end with a newline plus lineWrap to feed paper past the
                    // barcode: 1 line for the discount and red styles, 2 for the standard style.
                    sunmiPrinterService.printText("\n", null);
                    sunmiPrinterService.lineWrap(1, null);
                } else if (discount_label_mode == 2) {
                    Log.d("PrintService", "58*40mm小票纸模式使用红色标签模式打印");
                    // The receipt red style prints no spacer bitmap and omits the size-20 step;
                    // the store-name font handling below otherwise matches the label red style.
                    sunmiPrinterService.setAlignment(1, null);
                    Log.d("PrintService", "红色标签小票纸模式店铺名称字体设置 - 大小: " + doubleRowStoreNameFontSize + ", 类型: " + doubleRowStoreNameFontType + ", 字体家族: " + doubleRowStoreNameFontFamily);

                    if (!"default".equals(doubleRowStoreNameFontFamily)) {
                        String fontFileName = getFontFileName(doubleRowStoreNameFontFamily);
                        if (fontFileName != null) {
                            Log.d("PrintService", "小票纸模式设置自定义字体: " + fontFileName);
                            sunmiPrinterService.setFontName(fontFileName, null);
                            sunmiPrinterService.setFontSize(doubleRowStoreNameFontSize, null);
                            switch(doubleRowStoreNameFontType) {
                                case 1:
                                    sunmiPrinterService.setPrinterStyle(1002, 1);
                                    break;
                                case 2:
                                    sunmiPrinterService.setPrinterStyle(1006, 1);
                                    break;
                                case 3:
                                    sunmiPrinterService.setPrinterStyle(1002, 1);
                                    sunmiPrinterService.setPrinterStyle(1006, 1);
                                    break;
                            }
                            printStoreNameIfVisible(store_name, showStoreName);
                            sunmiPrinterService.setPrinterStyle(1002, 2);
                            sunmiPrinterService.setPrinterStyle(1006, 2);
                            sunmiPrinterService.setFontName("default", null);
                        } else {
                            Log.w("PrintService", "小票纸模式未找到字体文件，使用默认字体: " + doubleRowStoreNameFontFamily);
                            sunmiPrinterService.setFontSize(doubleRowStoreNameFontSize, null);
                            sunmiPrinterService.setPrinterStyle(1002, 1);
                            printStoreNameIfVisible(store_name, showStoreName);
                            sunmiPrinterService.setPrinterStyle(1002, 2);
                        }
                    } else {
                        sunmiPrinterService.setFontSize(doubleRowStoreNameFontSize, null);
                        // In this default-font switch a font type of 0 simply matches no case, so
                        // the store name prints without either style.
                        switch(doubleRowStoreNameFontType) {
                            case 1:
                                sunmiPrinterService.setPrinterStyle(1002, 1);
                                break;
                            case 2:
                                sunmiPrinterService.setPrinterStyle(1006, 1);
                                break;
                            case 3:
                                sunmiPrinterService.setPrinterStyle(1002, 1);
                                sunmiPrinterService.setPrinterStyle(1006, 1);
                                break;
                        }
                        printStoreNameIfVisible(store_name, showStoreName);
                        sunmiPrinterService.setPrinterStyle(1002, 2);
                        sunmiPrinterService.setPrinterStyle(1006, 2);
                    }

                    sunmiPrinterService.setAlignment(0, null);
                    sunmiPrinterService.setFontSize(24, null);
                    if (nombreES.length() > 32) {
                        nombreES = nombreES.substring(0, 32);
                    }
                    // As in the label red style, a flag pair of 1 and 1 leaves the product name to
                    // the dual-price printer.
                    if (!(standardLabelLabe1 == 1 && standardLabelLabe2 == 1)) {
                        sunmiPrinterService.printText(productNameLabel+nombreES + "\n", null);
                    }

                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setFontSize(doubleRowPriceFontSize, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);

                    if (standardLabelLabe1 == 1 && standardLabelLabe2 == 1) {
                        sunmiPrinterService.setPrinterStyle(1002, 2);
                        printPhotoStyleDualPrice(articuloID, nombreES, dualRetailPriceLabel, precioDetalle, dualMemberPriceLabel, precioMayor, doubleRowPriceFontSize, dualPriceLabelFontSize);
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                    } else if (standardLabelLabe1 == 2 && standardLabelLabe2 != 2) {
                        sunmiPrinterService.printText(precioDetalle + "\n", null);
                    } else if (standardLabelLabe2 == 2 && standardLabelLabe1 != 2) {
                        sunmiPrinterService.printText(precioMayor + "\n", null);
                    }

                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    // Same swap and hide rule as the label branches, applied to the receipt red
                    // style.
                    boolean shouldSwapLabelsThermalRed = false;
                    if (articuloID.length() > 10 && codigoBarra.length() < 10) {
                        shouldSwapLabelsThermalRed = true;
                    }
                    String leftSideValueThermalRed;
                    String rightSideValueThermalRed;
                    if (articuloID.length() > 10 && codigoBarra.length() > 10) {
                        Log.d("PrintService", "热敏红色标签模式：货号和条码都大于10位，隐藏货号显示");
                        leftSideValueThermalRed = "";
                        rightSideValueThermalRed = codigoBarra;
                        showArticuloId = false;
                    } else if (shouldSwapLabelsThermalRed) {
                        Log.d("PrintService", "热敏红色标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                        leftSideValueThermalRed = codigoBarra;
                        rightSideValueThermalRed = articuloID;
                    } else {
                        leftSideValueThermalRed = articuloID;
                        rightSideValueThermalRed = codigoBarra;
                    }

                    Bitmap layoutBitmapThermalRed = createLeftSectionVertical(leftSideValueThermalRed, beizhu,
                        showArticuloId,
                        precioEspecial, unidadNombre, currencySymbol, currencySymbolPosition);
                    if (layoutBitmapThermalRed != null) {
                        sunmiPrinterService.setAlignment(0, null);
                        sunmiPrinterService.printBitmap(layoutBitmapThermalRed, null);
                    }
                    printLabelBarcodeAuto(rightSideValueThermalRed, 2, 30);
                    sunmiPrinterService.printText("\n", null);
                    sunmiPrinterService.lineWrap(1, null);
                } else {
                    // Receipt standard style, used when discount_label_mode is 0 or any value
                    // other than 1 or 2; it mirrors the label standard style apart from the final
                    // paper feed.
                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);
                    sunmiPrinterService.setFontSize(standardStoreNameFontSize, null);
                    printStoreNameIfVisible(store_name, showStoreName);
                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    sunmiPrinterService.setAlignment(0, null);
                    sunmiPrinterService.setFontSize(24, null);
                    if (nombreES.length() > 32) {
                        nombreES = nombreES.substring(0, 32);
                    }
                    if (!(standardLabelLabe1 == 1 && standardLabelLabe2 == 1)) {
                        sunmiPrinterService.printText(productNameLabel+nombreES + "\n", null);
                    }

                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setFontSize(standardPriceFontSize, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);

                    if (standardLabelLabe1 == 1 && standardLabelLabe2 == 1) {
                        sunmiPrinterService.setPrinterStyle(1002, 2);
                        printStandardDualPriceWithLabelsAbove(
                            articuloID, nombreES,
                            dualRetailPriceLabel, precioDetalle, dualMemberPriceLabel, precioMayor,
                            standardPriceFontSize, standardWholesalePriceFontSize,
                            standardRetailPriceLabelFontSize, standardWholesalePriceLabelFontSize
                        );
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                    } else if (standardLabelLabe1 == 2 && standardLabelLabe2 != 2) {
                        sunmiPrinterService.printText(precioDetalle + "\n", null);
                    } else if (standardLabelLabe2 == 2 && standardLabelLabe1 != 2) {
                        // As in the label standard style, a wholesale-only price prints at the
                        // wholesale size.
                        sunmiPrinterService.setFontSize(standardWholesalePriceFontSize, null);
                        sunmiPrinterService.printText(precioMayor + "\n", null);
                    }

                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    // Same swap and hide rule as the label branches, applied to the receipt
                    // standard style.
                    boolean shouldSwapLabelsThermalStd = false;
                    if (articuloID.length() > 10 && codigoBarra.length() < 10) {
                        shouldSwapLabelsThermalStd = true;
                    }
                    String leftSideValueThermalStd;
                    String rightSideValueThermalStd;
                    if (articuloID.length() > 10 && codigoBarra.length() > 10) {
                        Log.d("PrintService", "热敏标准模式：货号和条码都大于10位，隐藏货号显示");
                        leftSideValueThermalStd = "";
                        rightSideValueThermalStd = codigoBarra;
                        showArticuloId = false;
                    } else if (shouldSwapLabelsThermalStd) {
                        Log.d("PrintService", "热敏标准模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                        leftSideValueThermalStd = codigoBarra;
                        rightSideValueThermalStd = articuloID;
                    } else {
                        leftSideValueThermalStd = articuloID;
                        rightSideValueThermalStd = codigoBarra;
                    }

                    // Same fallback order as the label standard style: combined bottom bitmap
                    // first, then left section plus separate barcode when it returns null.
                    Bitmap layoutBitmapThermalStd = createStandardBottomLayout58x40(
                        showArticuloId ? leftSideValueThermalStd : "", beizhu, rightSideValueThermalStd
                    );

                    if (layoutBitmapThermalStd != null) {
                        sunmiPrinterService.setAlignment(0, null);
                        sunmiPrinterService.printBitmap(layoutBitmapThermalStd, null);
                    } else {
                        Bitmap layoutBitmap = createLeftSectionVertical(leftSideValueThermalStd, beizhu,
                            showArticuloId,
                            precioEspecial, unidadNombre, currencySymbol, currencySymbolPosition);
                        if (layoutBitmap != null) {
                            sunmiPrinterService.setAlignment(0, null);
                            sunmiPrinterService.printBitmap(layoutBitmap, null);
                        }
                        printLabelBarcodeAuto(rightSideValueThermalStd, 2, 30);
                    }

                    // The closing newline is printed at size 24, then two more lines are fed.
                    sunmiPrinterService.setFontSize(24, null);
                    sunmiPrinterService.printText("\n", null);
                    sunmiPrinterService.lineWrap(2, null);

                    Log.d("PrintService", "Sunmi标准热敏组合图完成，换行并走纸2行");
                }
            }

            // Reached only when no step above threw; after a failure the catch below sends the
            // error reply instead and these closing steps do not run.
            resetSunmiTextStyle();
            // Commits the queued commands; success is sent to Flutter only after this call
            // returns.
            sunmiPrinterService.exitPrinterBuffer(true);
            db.close();
            // This is the only success reply, sent once after the buffer is exited and the
            // database is closed.
            result.success("Label printed successfully.");
        } catch (Exception e) {
            // Any exception from argument use, the database or the printer ends here and becomes
            // one PRINT_ERROR reply carrying the exception message.
            Log.e("PrintError", "Failed to print label: " + e.getMessage(), e);
            result.error("PRINT_ERROR", "Failed to print label: " + e.getMessage(), null);
        }
    }

    /**
     * Builds a receipt entirely from channel arguments, so no database is read here. Each call
     * ends in exactly one reply: success after commit, or an error from the null check or the
     * catch.
     */
    private void handlePrintReceipt(MethodCall call, MethodChannel.Result result) {
        try {
            String saleOrderNumber = call.argument("saleOrderNumber");
            String storeName = call.argument("storeName");
            String dateTime = call.argument("dateTime");
            ArrayList<HashMap<String, Object>> items = call.argument("items");
            // The amounts are unboxed into primitives, so a missing or null argument throws here,
            // before any printing starts, and the catch reports it as PRINT_ERROR.
            double totalAmount = call.argument("totalAmount");
            double paidAmount = call.argument("paidAmount");
            double changeAmount = call.argument("changeAmount");
            String operator = call.argument("operator");

            if (sunmiPrinterService != null) {
                // 使用缓冲模式
                sunmiPrinterService.enterPrinterBuffer(true);

                // 设置居中对齐
                sunmiPrinterService.setAlignment(1, null);

                // 打印商店名称（使用大号字体）
                sunmiPrinterService.setFontSize(24, null);
                sunmiPrinterService.printText(storeName + "\n", null);

                // 设置左对齐
                sunmiPrinterService.setAlignment(0, null);
                sunmiPrinterService.setFontSize(18, null);

                // 打印其他信息
                sunmiPrinterService.printText("日期: " + dateTime + "\n", null);
                sunmiPrinterService.printText("单号: " + saleOrderNumber + "\n", null);
                sunmiPrinterService.printText("----------------------------------------\n", null);

                // 打印商品列表标题
                sunmiPrinterService.printText("商品          数量    单价    金额\n", null);
                sunmiPrinterService.printText("----------------------------------------\n", null);

                // 打印商品明细
                if (items != null) {
                    // Each map must contain name, quantity, price and amount; the Number casts
                    // accept either integer or floating values from the channel, while a missing
                    // key throws and ends up in the catch.
                    for (HashMap<String, Object> item : items) {
                        String name = (String) item.get("name");
                        int quantity = ((Number) item.get("quantity")).intValue();
                        double price = ((Number) item.get("price")).doubleValue();
                        double amount = ((Number) item.get("amount")).doubleValue();

                        // 格式化商品信息，名称最多8个字符
                        if (name.length() > 8) {
                            name = name.substring(0, 8);
                        }
                        // The row is 8+1+3+1+8+1+8 = 30 characters wide, so "Apple", 3, 1.5, 4.5
                        // prints as "Apple      3     1.50     4.50"; the amount is printed as
                        // given and never recomputed from quantity and price.
                        String itemText = String.format("%-8s %3d %8.2f %8.2f\n",
                            name, quantity, price, amount);
                        sunmiPrinterService.printText(itemText, null);
                    }
                }

                // 打印合计信息
                sunmiPrinterService.printText("----------------------------------------\n", null);
                sunmiPrinterService.setAlignment(2, null); // 设置为右对齐
                sunmiPrinterService.printText(String.format("合计: %.2f\n", totalAmount), null);
                sunmiPrinterService.printText(String.format("实收: %.2f\n", paidAmount), null);
                // The change line is left out when the change is zero or negative.
                if (changeAmount > 0) {
                    sunmiPrinterService.printText(String.format("找零: %.2f\n", changeAmount), null);
                }

                // 打印操作员信息（使用中等号字体）
                sunmiPrinterService.setAlignment(0, null); // 设置回左对齐
                sunmiPrinterService.setFontSize(16, null);
                sunmiPrinterService.printText("\n操作员: " + operator + "\n", null);

                // 打印结尾
                sunmiPrinterService.setAlignment(1, null); // 设置为居中对齐
                sunmiPrinterService.printText("\n谢谢惠顾，欢迎再次光临！\n\n", null);

                // 走纸
                sunmiPrinterService.lineWrap(6, null);

                // 提交打印
                sunmiPrinterService.exitPrinterBuffer(true);
                // Success is sent only after exitPrinterBuffer returns; if any earlier call
                // throws, the buffer is never committed and the caller receives PRINT_ERROR
                // instead.
                result.success("打印成功");
            } else {
                result.error("PRINTER_NOT_CONNECTED", "打印机未连接", null);
            }
        } catch (Exception e) {
            Log.e("PrintError", "打印失败: " + e.getMessage(), e);
            result.error("PRINT_ERROR", "打印失败: " + e.getMessage(), null);
        }
    }

    /**
     * Launches the scanner activity with request code 1, which must match the check in
     * onActivityResult, or the pending reply is never answered.
     */
    private void startScan(MethodChannel.Result result) {
        Intent intent = new Intent("com.summi.scan");
        intent.putExtra("PLAY_SOUND", true);
        intent.putExtra("PLAY_VIBRATE", false);
        intent.putExtra("IS_SHOW_SETTING", true);
        intent.putExtra("IS_SHOW_ALBUM", false);
        intent.putExtra("SCAN_MODE", false);
        startActivityForResult(intent, 1);
        // The reply is stored rather than answered, because the scan value only arrives later
        // through onActivityResult.
        scanResult = result;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code are ignored. The stored reply is answered once and
        // then cleared: a cancelled scan, or one without data, answers "".
        if (requestCode == 1 && scanResult != null) {
            // The "data" extra is read as a list of string maps, and the VALUE entry of the first
            // map is handed to the stored reply.
            ArrayList<HashMap<String, String>> list = data != null ? (ArrayList<HashMap<String, String>>) data.getExtras().getSerializable("data") : null;
            scanResult.success(list != null && !list.isEmpty() ? list.get(0).get("VALUE") : "");
            scanResult = null;
        }
    }

    /**
     * Reads the device's Settings.Secure.ANDROID_ID through the activity's content resolver.
     */
    private String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bridge is resumed after super.onResume but paused before super.onPause, so its
        // active period sits inside the activity's resumed state.
        if (scannerBroadcastBridge != null) {
            scannerBroadcastBridge.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (scannerBroadcastBridge != null) {
            scannerBroadcastBridge.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The bridge is disposed before super.onDestroy; the multicast lock release and the
        // printer unbind run afterwards.
        if (scannerBroadcastBridge != null) {
            scannerBroadcastBridge.dispose();
        }
        super.onDestroy();
        releaseLanDiscoveryMulticastLock();
        try {
            // A failed unbind is only logged, so destruction always completes.
            InnerPrinterManager.getInstance().unBindService(this, innerPrinterCallback);
            Log.d("PrinterService", "Successfully unbound from Sunmi Printer Service.");
        } catch (InnerPrinterException e) {
            Log.e("PrinterService", "Failed to unbind printer service: " + e.getMessage(), e);
        }
    }

    /**
     * Prints a Spanish-language receipt for one sale, looked up by saleOrderNumber, from the
     * sale_summary, sale_details, prints and possettings tables. The replies are NOT_FOUND when no
     * summary row exists, PRINTER_NOT_CONNECTED when the service is null, PRINT_ERROR on any
     * exception, and success once the buffer is committed.
     */
    private void handlePOSPrintReceipt(MethodCall call, MethodChannel.Result result) {
        try {
            String saleOrderNumber = call.argument("saleOrderNumber");

            // 从数据库获取数据
            SQLiteDatabase db = openOrCreateDatabase("wktech.db", MODE_PRIVATE, null);
            Cursor saleCursor = db.rawQuery(
                "SELECT * FROM sale_summary WHERE sale_order_number = ?",
                new String[]{saleOrderNumber}
            );

            // Only the first matching summary row is used; its values are read after the other
            // queries, while the cursor still sits on that row.
            if (saleCursor.moveToFirst()) {
                Cursor detailsCursor = db.rawQuery(
                    "SELECT * FROM sale_details WHERE sale_order_number = ? ORDER BY sequence ASC",
                    new String[]{saleOrderNumber}
                );

                // 获取货币符号，默认€
                Cursor printsCursor = db.rawQuery(
                    "SELECT currency_symbol FROM prints WHERE id = 1",
                    null
                );
                // The default symbol stays in place when the prints table has no row with id 1 or
                // its symbol is null or empty.
                String currencySymbol = "€";
                if (printsCursor.moveToFirst()) {
                    String symbol = printsCursor.getString(printsCursor.getColumnIndex("currency_symbol"));
                    if (symbol != null && !symbol.isEmpty()) {
                        currencySymbol = symbol;
                    }
                }
                printsCursor.close();

                Cursor settingsCursor = db.rawQuery(
                    "SELECT store_name, show_store_name, show_order_number FROM possettings WHERE id = 1",
                    null
                );

                // 获取所有POS设置
                boolean showStoreName = false;
                String storeName = "";
                boolean showOrderNumber = true;
                if (settingsCursor.moveToFirst()) {
                    storeName = settingsCursor.getString(settingsCursor.getColumnIndex("store_name"));
                    // The flags are true only when the stored integer is exactly 1; any other
                    // value, such as 2, turns them off.
                    showStoreName = settingsCursor.getInt(settingsCursor.getColumnIndex("show_store_name")) == 1;
                    showOrderNumber = settingsCursor.getInt(settingsCursor.getColumnIndex("show_order_number")) == 1;
                }
                settingsCursor.close();

                // 获取销售记录数据
                double originalAmount = saleCursor.getDouble(saleCursor.getColumnIndex("original_amount"));
                double finalAmount = saleCursor.getDouble(saleCursor.getColumnIndex("final_amount"));
                double paidAmount = saleCursor.getDouble(saleCursor.getColumnIndex("total_payment"));
                double changeAmount = saleCursor.getDouble(saleCursor.getColumnIndex("change_amount"));
                String operator = saleCursor.getString(saleCursor.getColumnIndex("operator"));
                double discountPercentage = saleCursor.getDouble(saleCursor.getColumnIndex("discount_percentage"));
                String createdAt = saleCursor.getString(saleCursor.getColumnIndex("created_at"));

                if (sunmiPrinterService != null) {
                    sunmiPrinterService.enterPrinterBuffer(true);

                    // 1. 打印商店名称（使用粗体和大字体）
                    if (showStoreName && storeName != null && !storeName.isEmpty()) {

                        sunmiPrinterService.setAlignment(1, null);
                        sunmiPrinterService.setFontSize(40, null);
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                        sunmiPrinterService.printText(storeName + "\n\n", null);
                        sunmiPrinterService.setPrinterStyle(1002, 2);
                    }

                    // 2. 设置标准字体并打印基本信息
                    sunmiPrinterService.setAlignment(0, null);
                    sunmiPrinterService.setFontSize(24, null);
                    // "T" is replaced by a space and the first 19 characters are kept; a null
                    // timestamp prints as empty, and a value shorter than 19 characters throws,
                    // which is reported as PRINT_ERROR.
                    String formattedDate = createdAt != null ?
                        createdAt.replace("T", " ").substring(0, 19) : "";
                    sunmiPrinterService.printText("Fecha: " + formattedDate + "\n", null);
                    if (showOrderNumber) {
                        sunmiPrinterService.printText("No.POS" + saleOrderNumber + "\n", null);
                    }
                    sunmiPrinterService.printText("Operador: " + operator + "\n", null);

                    // 3. 打印总件数
                    int totalQuantity = saleCursor.getInt(saleCursor.getColumnIndex("total_quantity"));
                    sunmiPrinterService.printText("Total piezas: " + totalQuantity + "\n", null);
                    sunmiPrinterService.printText("--------------------------------\n", null);

                    // 4. 打印表头
                    sunmiPrinterService.setPrinterStyle(1002, 1);
                    sunmiPrinterService.setFontSize(24, null);
                    sunmiPrinterService.printText("Producto\n", null);
                    sunmiPrinterService.printText("Cant.  Precio  Desc.  Importe\n", null);
                    sunmiPrinterService.setPrinterStyle(1002, 2);
                    sunmiPrinterService.printText("--------------------------------\n", null);

                    // 5. 打印商品明细
                    sunmiPrinterService.setFontSize(24, null);
                    // The details cursor starts before its first row, so moveToNext visits every
                    // row in ascending sequence order.
                    while (detailsCursor.moveToNext()) {
                        String barcode = detailsCursor.getString(detailsCursor.getColumnIndex("article_id"));
                        String name = detailsCursor.getString(detailsCursor.getColumnIndex("name"));
                        int quantity = detailsCursor.getInt(detailsCursor.getColumnIndex("quantity"));
                        double unitPrice = detailsCursor.getDouble(detailsCursor.getColumnIndex("unit_price"));
                        double itemDiscount = detailsCursor.getDouble(detailsCursor.getColumnIndex("discount"));
                        // Line totals are recomputed from a percentage discount, for example 2 ×
                        // 10.00 × (1 − 15/100) = 17.00.
                        double itemAmount = quantity * unitPrice * (1 - (itemDiscount / 100));

                        if (barcode != null && barcode.length() > 13) {
                            barcode = barcode.substring(0, 13);
                        }

                        // Barcode, space and name together stay within 32 characters, matching the
                        // separator width: a 13-character barcode leaves 31 − 13 = 18 characters
                        // for the name, and a null barcode leaves 31. A null name throws here.
                        int remainingWidth = 31 - (barcode != null ? barcode.length() : 0);
                        if (name.length() > remainingWidth) {
                            name = name.substring(0, remainingWidth);
                        }

                        // 打印商品名称行
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                        String firstLine = String.format("%s %s\n",
                            barcode != null ? barcode : "",
                            name);
                        sunmiPrinterService.printText(firstLine, null);

                        // 打印数据行
                        sunmiPrinterService.setPrinterStyle(1002, 2);
                        // A 15 discount prints as "15%" in a 3-wide column; a zero or negative
                        // discount leaves the column blank.
                        String discountStr = itemDiscount > 0 ? String.format("%.0f%%", itemDiscount) : "";
                        String dataLine = String.format("%2d     %6.2f%s  %3s  %6.2f%s\n",
                            quantity, unitPrice, currencySymbol,
                            discountStr,
                            itemAmount, currencySymbol);
                        sunmiPrinterService.printText(dataLine, null);

                        sunmiPrinterService.printText("\n", null); // 添加一个空行
                    }

                    // 6. 打印总金额部分
                    sunmiPrinterService.setPrinterStyle(1002, 2);
                    sunmiPrinterService.printText("--------------------------------\n", null);
                    sunmiPrinterService.setAlignment(0, null); // 左对齐
                    sunmiPrinterService.setFontSize(24, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);
                    // "Total" shows the pre-discount originalAmount; the discounted figure is
                    // printed only by the branch below.
                    sunmiPrinterService.printText(String.format("Total:        %.2f%s\n",
                        originalAmount, currencySymbol), null);

                    // 7. 打印折扣和最终金额（如果有）
                    if (discountPercentage > 0) {
                        // The percentage is truncated for display while the amount is a
                        // difference, so 12.5% with 100.00 and 87.50 prints "Descuento(12%):
                        // -12.50€".
                        sunmiPrinterService.printText(String.format("Descuento(%d%%): -%.2f%s\n",
                            (int)discountPercentage,
                            (originalAmount - finalAmount),
                            currencySymbol), null);
                        sunmiPrinterService.printText(String.format("Total final:  %.2f%s\n",
                            finalAmount, currencySymbol), null);
                    }

                    // 8. 打印支付和找零信息
                    sunmiPrinterService.printText(String.format("Pagado:        %.2f%s\n",
                        paidAmount, currencySymbol), null);
                    // Change is printed with a leading minus sign and is omitted when it is zero
                    // or negative.
                    if (changeAmount > 0) {
                        sunmiPrinterService.printText(String.format("Cambio:        -%.2f%s\n",
                            changeAmount, currencySymbol), null);
                    }

                    // 9. 打印结尾信息（使用中等字体）
                    sunmiPrinterService.setPrinterStyle(1002, 2);
                    // This separator has no trailing newline, so the following thank-you text
                    // starts with "\n" to move onto a new line.
                    sunmiPrinterService.printText("--------------------------------", null);
                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setFontSize(28, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);
                    sunmiPrinterService.printText("\n¡Gracias por su compra!\n", null);
                    sunmiPrinterService.printText("¡Bienvenido de nuevo!\n\n\n", null);

                    // Each setPrinterStyle(1002, 1) in this method is later followed by (1002, 2),
                    // so the buffer is committed with 1002 left at 2.
                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    sunmiPrinterService.lineWrap(2, null);
                    sunmiPrinterService.exitPrinterBuffer(true);
                    result.success("Impresión exitosa");
                } else {
                    result.error("PRINTER_NOT_CONNECTED", "Impresora no conectada", null);
                }

                // Both cursors are closed after the reply on this path, including when the printer
                // is missing.
                saleCursor.close();
                detailsCursor.close();
            } else {
                saleCursor.close();
                // Only the summary cursor is open on this path; the details and settings queries
                // never ran.
                result.error("NOT_FOUND", "Sale record not found", null);
            }

            db.close();
        } catch (Exception e) {
            Log.e("PrintError", "Error de impresión: " + e.getMessage(), e);
            result.error("PRINT_ERROR", "Error de impresión: " + e.getMessage(), null);
        }
    }

    /**
     * Left-pads with spaces up to the given length, so "7" with length 4 gives "   7"; text
     * already that long or longer is returned unchanged.
     */
    private String padLeft(String text, int length) {
        StringBuilder result = new StringBuilder();
        for (int i = text.length(); i < length; i++) {
            result.append(' ');
        }
        result.append(text);
        return result.toString();
    }

    // 检查打印机状态
    private void checkPrinterStatus(MethodChannel.Result result) {
        // Always answers with a boolean and never with an error reply, even when the service is
        // null or a call throws.
        try {
            if (sunmiPrinterService == null) {
                result.success(false);
                return;
            }

            int paperState = sunmiPrinterService.getPrinterPaper();
            int printerState = sunmiPrinterService.updatePrinterState();
            // Ready only when both the paper query and the state query return 1; any other
            // combination answers false.
            boolean isReady = paperState == 1 && printerState == 1;
            result.success(isReady);
        } catch (Exception e) {
            Log.e("PrinterService", "检查打印机状态时出错: " + e.getMessage());
            result.success(false);
        }
    }

    /**
     * Reconciles the stored print_mode with the printer hardware and returns the mode to use. It
     * may write the detected value back to the prints row with id 1 in the given database.
     */
    private int resolveSunmiPrintMode(SQLiteDatabase db, int fallbackPrintMode) {
        try {
            if (sunmiPrinterService == null) {
                Log.w("PrintService", "SUNMI打印服务不可用，保留数据库打印模式: " + fallbackPrintMode);
                return fallbackPrintMode;
            }

            int paperMode = sunmiPrinterService.getPrinterMode();
            int detectedMode;
            // Hardware mode 0 maps to 0, modes 1 and 2 both map to 2, and any other value keeps
            // the fallback without touching the database.
            if (paperMode == 0) {
                detectedMode = 0;
            } else if (paperMode == 1 || paperMode == 2) {
                detectedMode = 2;
            } else {
                Log.w("PrintService", "SUNMI返回未知纸张模式 " + paperMode + "，保留数据库打印模式: " + fallbackPrintMode);
                return fallbackPrintMode;
            }

            // The row is updated only when the modes differ; for example, a fallback of 0 with
            // hardware mode 1 writes 2 and returns 2.
            if (detectedMode != fallbackPrintMode) {
                db.execSQL("UPDATE prints SET print_mode = ? WHERE id = 1", new Object[]{detectedMode});
                Log.d("PrintService", "已按SUNMI硬件模式自动修正 print_mode: " + fallbackPrintMode + " -> " + detectedMode);
            } else {
                Log.d("PrintService", "SUNMI硬件模式与数据库一致: " + detectedMode);
            }
            return detectedMode;
        } catch (Exception e) {
            Log.w("PrintService", "自动识别SUNMI纸张模式失败，保留数据库模式: " + fallbackPrintMode, e);
            return fallbackPrintMode;
        }
    }

    /**
     * Requires a non-null sunmiPrinterService; otherwise the first call throws to the caller,
     * since this method catches nothing.
     */
    private void resetSunmiTextStyle() throws Exception {
        sunmiPrinterService.setPrinterStyle(1002, 2);
        sunmiPrinterService.setPrinterStyle(1006, 2);
        sunmiPrinterService.setFontName("default", null);
    }

    /**
     * Replies through the Flutter result exactly once: an error when the service is null or a call
     * throws, otherwise a map holding the numeric "mode" and a Chinese "description".
     */
    private void getPrinterMode(MethodChannel.Result result) {
        try {
            if (sunmiPrinterService == null) {
                result.error("PRINTER_NOT_AVAILABLE", "打印机服务不可用", null);
                return;
            }

            int mode = sunmiPrinterService.getPrinterMode();
            Map<String, Object> response = new HashMap<>();
            response.put("mode", mode);

            String modeDesc;
            // Mode 0 is reported as normal receipt-paper mode, 1 and 2 both as label mode, and any
            // other value as unknown; the raw number is still sent alongside.
            switch (mode) {
                case 0:
                    modeDesc = "普通模式（小票纸）";
                    break;
                case 1:
                case 2:
                    modeDesc = "标签模式";
                    break;
                default:
                    modeDesc = "未知模式";
                    break;
            }
            response.put("description", modeDesc);

            Log.d("PrinterService", "获取打印模式: " + mode + " - " + modeDesc);
            result.success(response);
        } catch (Exception e) {
            Log.e("PrinterService", "获取打印模式失败: " + e.getMessage(), e);
            result.error("GET_MODE_FAILED", "获取打印模式失败: " + e.getMessage(), null);
        }
    }

    /**
     * Draws text in the default typeface at fontSizePx onto a canvas sized to fit it, returning
     * null if anything throws. For fontSizePx 30 and a measured width of 100, the bitmap is 120x36
     * with the baseline at 28.8.
     */
    private Bitmap createArticuloIDBitmap(String text, int fontSizePx) {
        try {
            Paint paint = new Paint();
            paint.setTextSize(fontSizePx);
            paint.setAntiAlias(true);
            paint.setTypeface(Typeface.DEFAULT);

            float textWidth = paint.measureText(text);

            int padding = 20;
            // 20 px of padding gives 10 px on each side, matching textX = 10 below.
            int width = (int) (textWidth + padding);
            int height = (int) (fontSizePx * 1.2f);

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            canvas.drawColor(Color.WHITE);

            paint.setColor(Color.BLACK);
            float textX = 10;
            float textY = height * 0.8f;
            canvas.drawText(text, textX, textY, paint);

            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建articuloID图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Resolves a typeface from a family name and a style code, always returning a typeface.
     * Bundled families load from assets as-is and ignore fontStyle. "Righteous", unknown names and
     * any load failure use the default typeface, where 1 is bold, 2 is italic, 3 is bold italic
     * and anything else is regular.
     */
    private Typeface getTypefaceByFontFamily(String fontFamily, int fontStyle) {
        try {
            String assetPath = null;

            // A null fontFamily makes this String switch throw NullPointerException, which the
            // catch below handles, so the method still ends on the default-typeface fallback.
            switch (fontFamily) {
                case "CinzelDecorative":
                    assetPath = "font/CinzelDecorative-Bold.ttf";
                    break;
                case "Quattrocento":
                    assetPath = "font/Quattrocento-Bold.ttf";
                    break;
                case "Righteous":
                    Log.w("PrintService", "Righteous字体文件不存在，使用默认字体");
                    // "Righteous" returns here directly, so it never reaches the asset-loading
                    // step.
                    switch (fontStyle) {
                        case 1:
                            return Typeface.DEFAULT_BOLD;
                        case 2:
                            return Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
                        case 3:
                            return Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
                        default:
                            return Typeface.DEFAULT;
                    }
                case "AveriaSerif":
                    assetPath = "font/AveriaSerif-Bold.ttf";
                    break;
                default:
                    assetPath = null;
                    break;
            }

            if (assetPath != null) {
                Log.d("PrintService", "尝试加载字体文件: " + assetPath);
                Typeface typeface = Typeface.createFromAsset(getAssets(), assetPath);
                Log.d("PrintService", "成功加载字体: " + fontFamily + ", 路径: " + assetPath);
                return typeface;
            }
        } catch (Exception e) {
            Log.e("PrintService", "加载字体失败: " + fontFamily + ", 错误: " + e.getMessage(), e);
            Log.w("PrintService", "字体加载失败，使用默认字体: " + fontFamily);
        }

        // Reached for unknown families (assetPath stays null) and after a caught load failure.
        switch (fontStyle) {
            case 1:
                return Typeface.DEFAULT_BOLD;
            case 2:
                return Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
            case 3:
                return Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
            default:
                return Typeface.DEFAULT;
        }
    }

    /**
     * Maps the same three bundled families to bare file names without the "font/" folder; every
     * other name, including "Righteous", logs a warning and yields null.
     */
    private String getFontFileName(String fontFamily) {
        switch (fontFamily) {
            case "CinzelDecorative":
                return "CinzelDecorative-Bold.ttf";
            case "Quattrocento":
                return "Quattrocento-Bold.ttf";
            case "AveriaSerif":
                return "AveriaSerif-Bold.ttf";
            default:
                Log.w("PrintService", "未知字体家族: " + fontFamily);
                return null;
        }
    }

    /**
     * Same layout as createArticuloIDBitmap, but with a selectable typeface and a taller 1.3
     * height factor. For fontSizePx 40 the bitmap is 52 px high with the baseline at 41.6. Returns
     * null on any exception.
     */
    private Bitmap createStoreNameBitmap(String storeName, int fontSizePx, String fontFamily, int fontStyle) {
        try {
            Typeface typeface = getTypefaceByFontFamily(fontFamily, fontStyle);

            Paint paint = new Paint();
            paint.setTextSize(fontSizePx);
            paint.setAntiAlias(true);
            paint.setTypeface(typeface);
            paint.setColor(Color.BLACK);

            float textWidth = paint.measureText(storeName);

            int padding = 20;
            int width = (int) (textWidth + padding);
            int height = (int) (fontSizePx * 1.3f);

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            canvas.drawColor(Color.WHITE);

            float textX = 10;
            float textY = height * 0.8f;
            canvas.drawText(storeName, textX, textY, paint);

            Log.d("PrintService", "成功创建店铺名称图片 - 字体: " + fontFamily + ", 类型: " + fontStyle + ", 大小: " + fontSizePx);
            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建店铺名称图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Renders the original price with an X drawn across it, and below it the new price centred
     * across a fixed 384 px width. Only originalPriceSize is clamped to 20..80; afterPriceSize is
     * used as given.
     */
    private Bitmap createStrikethroughPriceBitmap(String originalPrice, String afterPrice, int afterPriceSize, int originalPriceSize) {
        try {
            int minSize = 20;
            int maxSize = 80;

            if (originalPriceSize < minSize) originalPriceSize = minSize;
            if (originalPriceSize > maxSize) originalPriceSize = maxSize;

            Paint originalPaint = new Paint();
            originalPaint.setTextSize(originalPriceSize);
            originalPaint.setAntiAlias(true);
            originalPaint.setTypeface(Typeface.DEFAULT_BOLD);
            float originalWidth = originalPaint.measureText(originalPrice);

            Paint afterPaint = new Paint();
            afterPaint.setTextSize(afterPriceSize);
            afterPaint.setAntiAlias(true);
            afterPaint.setTypeface(Typeface.DEFAULT_BOLD);
            float afterWidth = afterPaint.measureText(afterPrice);

            int padding = 30;
            int spacing = 15;
            int width = 384;
            // Height stacks both font sizes plus padding and spacing. For original 40 and after 60
            // that is 40 + 60 + 30 + 15 = 145.
            int height = (int) (originalPriceSize * 1.0f + afterPriceSize * 1.0f + padding + spacing);

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            canvas.drawColor(Color.WHITE);

            originalPaint.setColor(Color.BLACK);
            float originalX = 1;
            float originalY = originalPriceSize * 0.8f;
            canvas.drawText(originalPrice, originalX, originalY, originalPaint);

            Paint linePaint = new Paint();
            linePaint.setColor(Color.BLACK);
            linePaint.setStrokeWidth(3);
            linePaint.setAntiAlias(true);
            linePaint.setStrokeCap(Paint.Cap.ROUND);

            // The X covers the middle 80% of the text width, centred on the text and raised 0.3 of
            // the font size above the baseline. With size 40 and baseline 32 the centre is at y
            // 20, and the two strokes run between y 10 and y 30.
            float lineLength = originalWidth * 0.8f;
            float lineCenterX = originalX + originalWidth / 2;
            float lineCenterY = originalY - originalPriceSize * 0.3f;

            float leftX = lineCenterX - lineLength / 2;
            float leftY = lineCenterY - originalPriceSize * 0.25f;
            float rightX = lineCenterX + lineLength / 2;
            float rightY = lineCenterY + originalPriceSize * 0.25f;

            canvas.drawLine(leftX, leftY, rightX, rightY, linePaint);

            // The second stroke swaps the y values of the first, which crosses it into an X.
            float crossLeftX = leftX;
            float crossLeftY = rightY;
            float crossRightX = rightX;
            float crossRightY = leftY;
            canvas.drawLine(crossLeftX, crossLeftY, crossRightX, crossRightY, linePaint);

            afterPaint.setColor(Color.BLACK);
            float afterX = (width - afterWidth) / 2;
            // Continuing the example, afterY = 32 + 8 + 30 + 15 + 24 = 109. A 120 px wide after
            // price starts at x 132, so it sits centred in the 384 px width.
            float afterY = originalY + originalPriceSize * 0.2f + padding + spacing + afterPriceSize * 0.4f;
            canvas.drawText(afterPrice, afterX, afterY, afterPaint);

            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建带X线价格图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Prints a 58x40 label as a sequence of printer commands. modeType 1 gives a shelf label, and
     * any other value a product label. For showStoreName and showPrice, 0 means print. It expects
     * sunmiPrinterService to be set and does no null check itself, so printer failures propagate
     * through throws Exception.
     */
    private void printSunmiReference58x40Mode(
            int modeType,
            String storeName,
            String article,
            String afterPrice,
            String refText,
            String articuloId,
            int originalPriceMode,
            int referencePriceMode,
            String originalPrice,
            String referencePrice,
            int showStoreName,
            int showPrice,
            int barcodeHeight,
            int refMarginTop,
            int articleFontSize) throws Exception {

        // Nulls become empty strings so that the isEmpty checks below can decide whether a line is
        // printed at all.
        storeName = storeName == null ? "" : storeName.trim();
        article = article == null ? "" : article.trim();
        articuloId = articuloId == null ? "" : articuloId.trim();

        if (modeType == 1) {
            Log.d("PrintService", "Sunmi 58x40货架标签: article=" + article);

            // refMarginTop blank lines act as a top margin; zero or a negative value prints none.
            for (int i = 0; i < refMarginTop; i++) {
                sunmiPrinterService.printText("\n", null);
            }

            if (showStoreName == 0 && !storeName.isEmpty()) {
                sunmiPrinterService.setAlignment(0, null);
                sunmiPrinterService.setFontSize(20f, null);

                // Names longer than 32 characters are cut to their first 32 characters before the
                // newline is added.
                String displayStore = storeName.length() > 32 ? storeName.substring(0, 32) + "\n" : storeName + "\n";
                sunmiPrinterService.printText(displayStore, null);
            }

            sunmiPrinterService.setAlignment(1, null);
            sunmiPrinterService.setFontSize(articleFontSize, null);
            // Style 1002 is set to 1 just before the article line and back to 2 right after it;
            // the price block below brackets its text the same way, so keep these calls paired.
            sunmiPrinterService.setPrinterStyle(1002, 1);
            sunmiPrinterService.printText(article + "\n", null);
            sunmiPrinterService.setPrinterStyle(1002, 2);

            if (showPrice == 0) {
                sunmiPrinterService.setFontSize(40f, null);
                sunmiPrinterService.setPrinterStyle(1002, 1);

                // Both modes equal to 1 print original and reference on one line, separated by two
                // spaces. Original mode 2 alone prints only the original pair, and reference mode
                // 2 alone prints only the reference pair. Any other combination, such as both 2 or
                // 1 with 0, prints no price line.
                if (originalPriceMode == 1 && referencePriceMode == 1) {
                    String printText =
                        originalPrice + afterPrice +
                        "  " +
                        referencePrice + refText + "\n";
                    sunmiPrinterService.printText(printText, null);
                } else if (originalPriceMode == 2 && referencePriceMode != 2) {
                    sunmiPrinterService.printText(originalPrice + afterPrice + "\n", null);
                } else if (referencePriceMode == 2 && originalPriceMode != 2) {
                    sunmiPrinterService.printText(referencePrice + refText + "\n", null);
                }

                sunmiPrinterService.setPrinterStyle(1002, 2);
            }

            // The barcode is skipped when articuloId is empty; on shelf labels its height comes
            // from barcodeHeight.
            if (!articuloId.isEmpty()) {
                sunmiPrinterService.setAlignment(1, null);
                sunmiPrinterService.printBarCode(articuloId, 8, barcodeHeight, 2, 2, null);
            }
        } else {
            Log.d("PrintService", "Sunmi 58x40商品标签: article=" + article);

            sunmiPrinterService.printText("\n", null);

            sunmiPrinterService.setAlignment(1, null);
            sunmiPrinterService.setFontSize(50f, null);
            sunmiPrinterService.setPrinterStyle(1002, 1);
            sunmiPrinterService.printText(article + "\n", null);
            sunmiPrinterService.setPrinterStyle(1002, 2);

            if (!storeName.isEmpty()) {
                // Store names longer than 32 characters print smaller, at 25 instead of 30, but
                // are not truncated on this branch.
                float storeFontSize = storeName.length() > 32 ? 25f : 30f;
                sunmiPrinterService.setFontSize(storeFontSize, null);
                sunmiPrinterService.printText(storeName + "\n", null);
            }

            if (!articuloId.isEmpty()) {
                sunmiPrinterService.printBarCode(articuloId, 8, 50, 2, 2, null);
            }

            sunmiPrinterService.printText("\n", null);
        }
    }

    /**
     * Prints a left-aligned header taken from the reference (minus the product name), then the two
     * prices as one bitmap built from both sizes. When that bitmap is null, a single text line at
     * a clamped size is printed instead.
     */
    private void printPhotoStyleDualPrice(
            String productName,
            String reference,
            String refLabel,
            String refPrice,
            String artLabel,
            String artPrice,
            int originalPriceSize,
            int refPriceSize) throws Exception {

        // The header comes from the reference, with a repeated product name removed, and is cut to
        // 32 characters; an empty result skips the header line.
        String safeStoreName = sanitizeProductNameForPrint(productName, reference);
        if (safeStoreName.length() > 32) {
            safeStoreName = safeStoreName.substring(0, 32);
        }

        if (!safeStoreName.isEmpty()) {
            sunmiPrinterService.setAlignment(0, null);
            sunmiPrinterService.setFontSize(24f, null);
            sunmiPrinterService.setPrinterStyle(1002, 1);
            sunmiPrinterService.printText(safeStoreName + "\n", null);
            sunmiPrinterService.setPrinterStyle(1002, 2);
        }

        Bitmap priceBitmap = createPhotoStyleDualPriceBitmap(
            artLabel,
            artPrice,
            refLabel,
            refPrice,
            originalPriceSize,
            refPriceSize
        );

        if (priceBitmap != null) {
            sunmiPrinterService.setAlignment(0, null);
            sunmiPrinterService.printBitmap(priceBitmap, null);
            sunmiPrinterService.printText("\n", null);
        } else {
            sunmiPrinterService.setAlignment(0, null);
            // The fallback size is clamped to 40..80: 100 becomes 80 and 20 becomes 40.
            // refPriceSize only affects the bitmap path.
            float fallbackSize = Math.max(40, Math.min(originalPriceSize, 80));
            sunmiPrinterService.setFontSize(fallbackSize, null);
            sunmiPrinterService.setPrinterStyle(1002, 1);

            String priceText = artLabel + artPrice + "  " + refLabel + refPrice + "\n";
            sunmiPrinterService.printText(priceText, null);

            sunmiPrinterService.setPrinterStyle(1002, 2);
        }
    }

    /**
     * Like printPhotoStyleDualPrice, but each price has its own label above it. The text fallback
     * prints label, price, label, price on separate lines, each at its own clamped size.
     */
    private void printStandardDualPriceWithLabelsAbove(
            String productName,
            String reference,
            String refLabel,
            String refPrice,
            String artLabel,
            String artPrice,
            int refPriceSize,
            int artPriceSize,
            int refLabelSize,
            int artLabelSize) throws Exception {

        String safeStoreName = sanitizeProductNameForPrint(productName, reference);
        if (safeStoreName.length() > 32) {
            safeStoreName = safeStoreName.substring(0, 32);
        }

        if (!safeStoreName.isEmpty()) {
            sunmiPrinterService.setAlignment(0, null);
            sunmiPrinterService.setFontSize(24f, null);
            sunmiPrinterService.setPrinterStyle(1002, 1);
            sunmiPrinterService.printText(safeStoreName + "\n", null);
            sunmiPrinterService.setPrinterStyle(1002, 2);
        }

        Bitmap priceBitmap = createStandardDualPriceLabelsAboveBitmap(
            artLabel,
            artPrice,
            refLabel,
            refPrice,
            refPriceSize,
            artPriceSize,
            refLabelSize,
            artLabelSize
        );

        if (priceBitmap != null) {
            sunmiPrinterService.setAlignment(0, null);
            sunmiPrinterService.printBitmap(priceBitmap, null);
            sunmiPrinterService.printText("\n", null);
        } else {
            sunmiPrinterService.setAlignment(0, null);

            // Fallback clamps are labels 12..60, article price 40..100 and reference price
            // 70..120. For example, refPriceSize 50 prints at 70. Blank labels are skipped, and
            // null prices print as empty lines.
            float artLabelClamped = Math.max(12, Math.min(artLabelSize, 60));
            sunmiPrinterService.setFontSize(artLabelClamped, null);
            if (artLabel != null && !artLabel.trim().isEmpty()) {
                sunmiPrinterService.printText(artLabel.trim() + "\n", null);
            }
            float artPriceClamped = Math.max(40, Math.min(artPriceSize, 100));
            sunmiPrinterService.setFontSize(artPriceClamped, null);
            sunmiPrinterService.setPrinterStyle(1002, 1);
            sunmiPrinterService.printText((artPrice != null ? artPrice : "") + "\n", null);
            sunmiPrinterService.setPrinterStyle(1002, 2);

            float refLabelClamped = Math.max(12, Math.min(refLabelSize, 60));
            sunmiPrinterService.setFontSize(refLabelClamped, null);
            if (refLabel != null && !refLabel.trim().isEmpty()) {
                sunmiPrinterService.printText(refLabel.trim() + "\n", null);
            }
            float refPriceClamped = Math.max(70, Math.min(refPriceSize, 120));
            sunmiPrinterService.setFontSize(refPriceClamped, null);
            sunmiPrinterService.setPrinterStyle(1002, 1);

            String priceText = (refPrice != null ? refPrice : "") + "\n";
            sunmiPrinterService.printText(priceText, null);

            sunmiPrinterService.setPrinterStyle(1002, 2);
        }
    }

    /**
     * Returns the reference text to print, with any "REF:" prefix and a leading copy of the
     * product name removed. For name "ABC" and reference "REF: ABC - 123" the result is "123"; if
     * what remains equals the name, the result is empty.
     */
    private String sanitizeProductNameForPrint(String name, String reference) {
        String safeRef = reference == null ? "" : reference.trim();
        String safeName = name == null ? "" : name.trim();

        // With an empty name or reference, the trimmed reference is returned unchanged, including
        // any "REF:" prefix.
        if (safeRef.isEmpty() || safeName.isEmpty()) {
            return safeRef;
        }

        // The prefix check is case-insensitive through toUpperCase, while the name comparisons
        // below are case-sensitive.
        if (safeRef.toUpperCase().startsWith("REF:")) {
            safeRef = safeRef.substring(4).trim();
        }

        String normalizedRef = safeRef;

        if (normalizedRef.equals(safeName)) {
            return "";
        }
        if (normalizedRef.startsWith(safeName)) {
            // Drop leading separators left after removing the name prefix
            String remainder = normalizedRef.substring(safeName.length());
            // Strips whitespace and the characters - _ : / | one at a time, so a mixed run such as
            // " - " is removed entirely.
            while (!remainder.isEmpty() && Character.isWhitespace(remainder.charAt(0))
                    || !remainder.isEmpty() && (remainder.charAt(0) == '-' || remainder.charAt(0) == '_'
                    || remainder.charAt(0) == ':' || remainder.charAt(0) == '/' || remainder.charAt(0) == '|')) {
                remainder = remainder.substring(1);
            }
            return remainder.trim();
        }

        return safeRef;
    }

    /**
     * Prints the store name only when the boolean is true and the name is non-empty. Here true
     * means show, unlike the 0-means-show integers used by the 58x40 printer. It sets no alignment
     * or font size of its own.
     */
    private void printStoreNameIfVisible(String storeName, boolean showStoreName) throws Exception {
        if (showStoreName && storeName != null && !storeName.isEmpty()) {
            sunmiPrinterService.printText(storeName + "\n", null);
        }
    }

    /**
     * Builds a fixed 384x118 image with two stacked strings per column: left text over
     * rightPrimary on the left, rightSuffix over rightSecondary from x 212. Null strings become
     * empty.
     */
    private Bitmap createPhotoStyleDualPriceBitmap(
            String leftPrimary,
            String rightPrimary,
            String rightSuffix,
            String rightSecondary,
            int rightPrimaryTextSizePx,
            int rightSecondaryTextSizePx) {
        try {
            int bitmapWidth = 384;
            int bitmapHeight = 118;
            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            String left = leftPrimary == null ? "" : leftPrimary.trim();
            String rightMain = rightPrimary == null ? "" : rightPrimary;
            String rightUnit = rightSuffix == null ? "" : rightSuffix.trim();
            String rightSmall = rightSecondary == null ? "" : rightSecondary;

            // Clamps the secondary size to 16..44 for the small top-row text. For example, 10
            // becomes 16 and 60 becomes 44.
            float bodySize = Math.max(16, Math.min(rightSecondaryTextSizePx, 44));

            Paint barcodeTextPaint = new Paint();
            barcodeTextPaint.setTextSize(bodySize);
            barcodeTextPaint.setAntiAlias(true);
            barcodeTextPaint.setTypeface(Typeface.DEFAULT);
            barcodeTextPaint.setColor(Color.BLACK);
            // Each column is 184px wide. Fitting stops at the given minimum, so very long text may
            // still overflow into the other column.
            shrinkPaintToFit(barcodeTextPaint, left, 184f, 20f);

            Paint rightMainPaint = new Paint();
            // Uses the primary size minus 18, clamped to 52..72. For example, 80 gives 62 and 100
            // gives 72.
            rightMainPaint.setTextSize(Math.max(52, Math.min(rightPrimaryTextSizePx - 18, 72)));
            rightMainPaint.setAntiAlias(true);
            rightMainPaint.setTypeface(Typeface.DEFAULT_BOLD);
            rightMainPaint.setColor(Color.BLACK);
            shrinkPaintToFit(rightMainPaint, rightMain, 184f, 42f);

            Paint rightUnitPaint = new Paint();
            rightUnitPaint.setTextSize(bodySize);
            rightUnitPaint.setAntiAlias(true);
            rightUnitPaint.setTypeface(Typeface.DEFAULT);
            rightUnitPaint.setColor(Color.BLACK);
            shrinkPaintToFit(rightUnitPaint, rightUnit, 170f, 22f);

            Paint rightSmallPaint = new Paint();
            // Clamps the primary size to 64..96 for the large right-column figure, with a 52px
            // fitting floor.
            rightSmallPaint.setTextSize(Math.max(64, Math.min(rightPrimaryTextSizePx, 96)));
            rightSmallPaint.setAntiAlias(true);
            rightSmallPaint.setTypeface(Typeface.DEFAULT_BOLD);
            rightSmallPaint.setColor(Color.BLACK);
            shrinkPaintToFit(rightSmallPaint, rightSmall, 170f, 52f);

            // The baseline is at least 30 and otherwise 3px below the body size. For example, body
            // 24 gives 30 and body 40 gives 43.
            canvas.drawText(left, 0, Math.max(30, 3 + bodySize), barcodeTextPaint);
            canvas.drawText(rightMain, 0, 95, rightMainPaint);

            // Starting at 212 leaves a 28px gap after the 184px left column.
            int rightBlockStartX = 212;
            // Uses a baseline of at least 48, so the unit sits lower than the left text's minimum
            // of 30.
            canvas.drawText(rightUnit, rightBlockStartX, Math.max(48, bodySize + 12), rightUnitPaint);
            canvas.drawText(rightSmall, rightBlockStartX, 110, rightSmallPaint);

            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建图片样式双价布局失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Builds the same 384x118 canvas, with the label and unit on top and two bold prices below,
     * left at x 0 and right at x 205. Null strings become empty.
     */
    private Bitmap createStandardDualPriceLabelsAboveBitmap(
            String leftPrimary,
            String rightPrimary,
            String rightSuffix,
            String rightSecondary,
            int rightPrimaryTextSizePx,
            int rightSecondaryTextSizePx,
            int rightSuffixTextSizePx,
            int leftLabelTextSizePx) {
        try {
            int bitmapWidth = 384;
            int bitmapHeight = 118;
            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            String priceLabel = leftPrimary == null ? "" : leftPrimary.trim();
            String priceUnit = rightSuffix == null ? "" : rightSuffix.trim();
            String mainPrice = rightPrimary == null ? "" : rightPrimary;
            String subPrice = rightSecondary == null ? "" : rightSecondary;

            Paint priceLabelPaint = new Paint();
            // The label and unit sizes are clamped to 12..60 before fitting to 178px, with a floor
            // of 16.
            priceLabelPaint.setTextSize(Math.max(12, Math.min(leftLabelTextSizePx, 60)));
            priceLabelPaint.setAntiAlias(true);
            priceLabelPaint.setTypeface(Typeface.DEFAULT);
            priceLabelPaint.setColor(Color.BLACK);
            shrinkPaintToFit(priceLabelPaint, priceLabel, 178f, 16f);

            Paint priceUnitPaint = new Paint();
            priceUnitPaint.setTextSize(Math.max(12, Math.min(rightSuffixTextSizePx, 60)));
            priceUnitPaint.setAntiAlias(true);
            priceUnitPaint.setTypeface(Typeface.DEFAULT);
            priceUnitPaint.setColor(Color.BLACK);
            shrinkPaintToFit(priceUnitPaint, priceUnit, 178f, 16f);

            Paint subPricePaint = new Paint();
            subPricePaint.setTextSize(Math.max(40, Math.min(rightSecondaryTextSizePx, 100)));
            subPricePaint.setAntiAlias(true);
            subPricePaint.setTypeface(Typeface.DEFAULT_BOLD);
            subPricePaint.setColor(Color.BLACK);
            // The paint named subPricePaint starts at the secondary size clamped to 40..100. It is
            // fitted to mainPrice and later draws mainPrice. Likewise, mainPricePaint, clamped to
            // 70..120, is fitted to and draws subPrice. Each paint is therefore measured against
            // the same string it renders.
            shrinkPaintToFit(subPricePaint, mainPrice, 178f, 42f);

            Paint mainPricePaint = new Paint();
            mainPricePaint.setTextSize(Math.max(70, Math.min(rightPrimaryTextSizePx, 120)));
            mainPricePaint.setAntiAlias(true);
            mainPricePaint.setTypeface(Typeface.DEFAULT_BOLD);
            mainPricePaint.setColor(Color.BLACK);
            shrinkPaintToFit(mainPricePaint, subPrice, 178f, 46f);

            // The top baselines follow the final fitted size plus 10, with 38 as a minimum. For
            // example, size 20 gives 38 and size 40 gives 50.
            float topBaseline = Math.max(38, priceLabelPaint.getTextSize() + 10);
            float topRightBaseline = Math.max(38, priceUnitPaint.getTextSize() + 10);
            canvas.drawText(priceLabel, 0, topBaseline, priceLabelPaint);
            // x 205 keeps the right column clear of the left column's 178px fitting width.
            canvas.drawText(priceUnit, 205, topRightBaseline, priceUnitPaint);
            canvas.drawText(mainPrice, 0, 94, subPricePaint);
            canvas.drawText(subPrice, 205, 104, mainPricePaint);

            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建标准双价名称在上布局失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Reduces the paint's text size in 2px steps until the text measures within maxWidth or the
     * size reaches minSizePx. Null or empty text leaves the size unchanged.
     */
    private void shrinkPaintToFit(Paint paint, String text, float maxWidth, float minSizePx) {
        if (text == null) {
            return;
        }
        // Because the step is 2, the result can end up to 2px under the floor. For example, start
        // 53 with min 42 runs 53, 51 … 43, 41 and stops at 41. Starting at or below the floor,
        // nothing changes.
        while (paint.measureText(text) > maxWidth && paint.getTextSize() > minSizePx) {
            paint.setTextSize(paint.getTextSize() - 2);
        }
    }

    /**
     * Draws the product name (20px bold) over the type (18px) in a bitmap of the caller's width.
     * The height is (int)24 + (int)21.6 + 10 = 55, and text wider than leftSectionWidth is
     * clipped.
     */
    private Bitmap createLeftSectionBitmap(String truncatedProductName, String truncatedType, int leftSectionWidth) {
        try {
            Paint productNamePaint = new Paint();
            productNamePaint.setTextSize(20); // 20px
            productNamePaint.setAntiAlias(true);
            productNamePaint.setTypeface(Typeface.DEFAULT_BOLD);
            productNamePaint.setColor(Color.BLACK);

            Paint typePaint = new Paint();
            typePaint.setTextSize(18); // 18px
            typePaint.setAntiAlias(true);
            typePaint.setTypeface(Typeface.DEFAULT);
            typePaint.setColor(Color.BLACK);

            productNamePaint.measureText(truncatedProductName);
            typePaint.measureText(truncatedType);

            // 实际文本高度
            int actualTextHeight = (int)(20 * 1.2f) + (int)(18 * 1.2f) + 10; // 两行文本加间距

            // 图片宽度使用分配的宽度
            Bitmap leftSectionBitmap = Bitmap.createBitmap(leftSectionWidth, actualTextHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(leftSectionBitmap);

            // 填充白色背景
            canvas.drawColor(Color.WHITE);

            // 绘制文本，从左上角开始
            int productNameHeight = (int)(20 * 1.2f);
            // The baseline is 24 * 0.8 = 19.2, so ascenders stay inside the first 24px line.
            canvas.drawText(truncatedProductName, 1, productNameHeight * 0.8f, productNamePaint);
            // The second baseline is 24 + 5 + 21 * 0.8 = 45.8, placed below the first line plus a
            // 5px gap.
            canvas.drawText(truncatedType, 1, productNameHeight + 5 + (int)(18 * 1.2f) * 0.8f, typePaint);

            return leftSectionBitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建左侧部分图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 为水平布局创建动态宽度的左侧部分图片（只有一行文本）
     */
    private Bitmap createLeftSectionForHorizontal(String labelText, String valueText, int maxWidth, boolean includeLabel) {
        // Renders one 18px line, optionally prefixed with the label and a space. A null label or
        // value is concatenated as the text "null".
        try {
            // 计算文本需要的宽度
            Paint textPaint = new Paint();
            textPaint.setTextSize(18); // 18px
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setColor(Color.BLACK);

            String displayText = (includeLabel ? labelText + " " : "") + valueText;
            float textWidth = textPaint.measureText(displayText);

            // 基于文本宽度计算实际需要的宽度
            int actualTextWidth = (int) textWidth;
            // The width is the truncated measured width plus 2, then capped at maxWidth. A
            // maxWidth of 0 or less makes createBitmap throw, which returns null.
            int actualLeftSectionWidth = actualTextWidth + 2; // +2px缓冲

            // 确保左侧部分图片不超过原始分配的宽度
            actualLeftSectionWidth = Math.min(actualLeftSectionWidth, maxWidth);

            // 实际文本高度（单行文本）
            int actualTextHeight = (int)(18 * 1.5f);

            // 创建实际需要的左侧部分图片
            Bitmap leftSectionBitmap = Bitmap.createBitmap(actualLeftSectionWidth, actualTextHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(leftSectionBitmap);

            // 填充白色背景
            canvas.drawColor(Color.WHITE);

            // 绘制文本，垂直居中
            float textHeight = actualTextHeight;
            // The height is (int)(18 * 1.5) = 27. Because ascent is negative, this centres the
            // glyph box. For example, with ascent −17 and descent 4 the baseline is (27 + 13) / 2
            // = 20.
            float textY = (textHeight - (textPaint.descent() + textPaint.ascent())) / 2f;
            canvas.drawText(displayText, 1, textY, textPaint);

            return leftSectionBitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建左侧部分图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 创建垂直布局的左侧部分图片
     */
    private Bitmap createLeftSectionVertical(String productName, String type, boolean includeLabels, String labelProductName, String productNameValue, String typeLabel, int maxWidth) {
        // Delegates to createLeftSectionVerticalWithBarcode with a null third argument and false
        // as the fifth, passing the rest through. Exceptions from it are logged and give null.
        try {
            return createLeftSectionVerticalWithBarcode(productName, type, null, includeLabels, false, labelProductName, productNameValue, typeLabel, maxWidth);
        } catch (Exception e) {
            Log.e("PrintService", "创建左侧垂直部分图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 创建水平布局图片：左侧为标签或单价信息，右侧为右对齐的文本
     * layoutType为1时货币符号在单价前，否则在单价后
     */
    private Bitmap createHorizontalLayoutBitmap(String leftText, String rightText, boolean includeLeftLabel,
                                               String priceValue, String priceUnit, String currencySymbol, int layoutType) {
        // Renders one 30px-high row: a 20px bold left string, and an 18px right string flush
        // against the right edge.
        try {
            // 左侧文字使用较大的加粗字体
            Paint leftTextPaint = new Paint();
            leftTextPaint.setTextSize(20);
            leftTextPaint.setAntiAlias(true);
            leftTextPaint.setTypeface(Typeface.DEFAULT_BOLD); // 使用加粗字体
            leftTextPaint.setColor(Color.BLACK);

            Paint rightTextPaint = new Paint();
            rightTextPaint.setTextSize(18);
            rightTextPaint.setAntiAlias(true);
            rightTextPaint.setTypeface(Typeface.DEFAULT);
            rightTextPaint.setColor(Color.BLACK);

            // 构建左侧显示内容
            String leftDisplayText;
            // The left string is chosen as follows. With includeLeftLabel, it is the trimmed
            // leftText. Without it, it is a price/unit string built from priceValue and priceUnit.
            // Otherwise, or when the chosen source is blank, it is empty.
            if (includeLeftLabel && leftText != null && !leftText.trim().isEmpty()) {
                leftDisplayText = leftText.trim();
            } else if (!includeLeftLabel && priceUnit != null && !priceUnit.trim().isEmpty()) {
                if (priceValue != null && !priceValue.trim().isEmpty()) {
                    try {
                        // 确保单价值是有效的数字格式
                        double priceNum = Double.parseDouble(priceValue.trim());
                        // String.format without a Locale uses the default locale, so the decimal
                        // separator follows device settings.
                        String formattedPrice = String.format("%.2f", priceNum);

                        // For example, priceValue "12.5", unit "kg" and symbol "$" give
                        // "$12.50/kg" for layoutType 1, and "12.50$/kg" for any other value. A
                        // non-numeric value such as "abc" gives "abc/kg".
                        if (layoutType == 1) {
                            leftDisplayText = currencySymbol + formattedPrice + "/" + priceUnit.trim();
                        } else {
                            leftDisplayText = formattedPrice + currencySymbol + "/" + priceUnit.trim();
                        }
                    } catch (NumberFormatException e) {
                        // 如果单价值不是有效数字，直接使用原值
                        leftDisplayText = priceValue.trim() + "/" + priceUnit.trim();
                    }
                } else {
                    // 没有单价值，只显示单价单位
                    leftDisplayText = priceUnit.trim();
                }
            } else {
                leftDisplayText = "";
            }

            String rightDisplayText = rightText != null ? rightText.trim() : "";

            // 计算文本宽度用于确定布局，基于实际文本内容
            float leftTextWidth = leftDisplayText.isEmpty() ? 0 : leftTextPaint.measureText(leftDisplayText);
            float rightTextWidth = rightDisplayText.isEmpty() ? 0 : rightTextPaint.measureText(rightDisplayText);

            // 计算实际需要的总宽度
            int totalWidth = (int) (leftTextWidth + rightTextWidth + 20); // 左右文字间隔20px
            // The width is left + right + 20, raised to at least 200. When it is raised, the extra
            // space widens the gap between the texts.
            if (totalWidth < 200) { // 最小宽度200px
                totalWidth = 200;
            }

            // 实际文本高度（使用较大的字体高度作为基准）
            int textHeight = (int) (Math.max(20, 18) * 1.5f);

            // 创建实际需要的图片
            Bitmap bitmap = Bitmap.createBitmap(totalWidth, textHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);

            // 填充白色背景
            canvas.drawColor(Color.WHITE);

            // 文本基准线位置
            float textY = textHeight * 0.7f;

            // 绘制左侧文本（如果不为空）
            if (!leftDisplayText.isEmpty()) {
                canvas.drawText(leftDisplayText, 0, textY, leftTextPaint);
            }

            // 绘制右侧文本（如果不为空）- 右对齐
            if (!rightDisplayText.isEmpty()) {
                // Drawing at totalWidth minus the measured width puts the right text's end at the
                // bitmap edge. Its baseline is 30 * 0.7 = 21.
                float rightX = totalWidth - rightTextWidth;
                canvas.drawText(rightDisplayText, rightX, textY, rightTextPaint);
            }

            Log.d("PrintService", "创建水平布局图片 - 左侧: " + leftDisplayText +
                               ", 右侧: " + rightDisplayText + ", 尺寸: " + totalWidth + "x" + textHeight);

            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建水平布局图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 创建支持产品信息和条码的左侧部分图片
     */
    private Bitmap createLeftSectionWithBarcode(String productName, String typeText, String barcodeText, boolean showBarcode) {
        // Draws the type text, with the product name above it only when showBarcode is set,
        // followed by a bar pattern with barcodeText centred beneath. Every call draws bars,
        // whatever showBarcode is.
        try {
            // 计算文本需要的宽度
            Paint productNamePaint = new Paint();
            productNamePaint.setTextSize(20); // 20px
            productNamePaint.setAntiAlias(true);
            productNamePaint.setTypeface(Typeface.DEFAULT_BOLD);
            productNamePaint.setColor(Color.BLACK);

            Paint typePaint = new Paint();
            typePaint.setTextSize(18); // 18px
            typePaint.setAntiAlias(true);
            typePaint.setTypeface(Typeface.DEFAULT);
            typePaint.setColor(Color.BLACK);

            // The name's width counts toward layout only when showBarcode is set, matching the
            // condition for drawing it.
            float nameWidth = showBarcode ? productNamePaint.measureText(productName) : 0;
            float typeWidth = typePaint.measureText(typeText);
            float textWidth = Math.max(nameWidth, typeWidth);

            // The bar area is at least 250px and otherwise 5px per character. For example, 13
            // characters give 250 and 60 characters give 300.
            int barcodeWidth = Math.max(250, barcodeText.length() * 5); // 根据条码长度调整宽度

            // 文本宽度加条码宽度
            int actualTextWidth = (int) (textWidth + barcodeWidth + 15); // +15px缓冲

            // 产品名文本高度 + 条码高度30 + 间距2
            int textHeight = (int)(20 * 1.2f) + 32;

            // 确保高度足够容纳条形码和条码下方的文本
            int actualTextHeight = showBarcode ? (int)(20 * 1.2f) + 5 + (int)(18 * 1.2f) : (int)(18 * 1.2f);
            // Both branches are below 24 + 42, so the height is always 66. With textHeight 56, the
            // bars start at y = (66 − 56) / 2 = 5.
            actualTextHeight = Math.max(actualTextHeight, (int)(20 * 1.2f) + 42);

            // 创建实际需要的图片（增加宽度以容纳条码）
            Bitmap leftSectionBitmap = Bitmap.createBitmap(actualTextWidth, actualTextHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(leftSectionBitmap);

            // 填充白色背景
            canvas.drawColor(Color.WHITE);

            int currY = 0;
            if (showBarcode && !productName.isEmpty()) {
                canvas.drawText(productName, 1, (int)(20 * 1.2f) * 0.8f, productNamePaint);
                currY = (int)(20 * 1.2f) + 5;
            }
            if (!typeText.isEmpty()) {
                // 绘制类型标签
                canvas.drawText(typeText, 1, currY + (int)(18 * 1.2f) * 0.8f, typePaint);
            }

            // 在文本右侧绘制条形码
            float barcodeX = textWidth + 10; // 与文本的间距
            // Integer division happens before the float assignment. The bars run from y 5 to 35.
            float barcodeY = (actualTextHeight - textHeight) / 2;

            Paint barcodePaint = new Paint();
            barcodePaint.setColor(Color.BLACK);
            barcodePaint.setAntiAlias(false);

            // 绘制条形码（简化版本）
            float charWidth = (float) barcodeWidth / barcodeText.length();
            // Each character gets an equal slice of the bar area. For example, 13 characters
            // across 250px get about 19.23px each.
            for (int i = 0; i < barcodeText.length(); i++) {
                char ch = barcodeText.charAt(i);
                float startX = barcodeX + i * charWidth;

                // 简单的条形码编码：数字转换为条形码模式
                int digit = Character.isDigit(ch) ? (ch - '0') : (ch % 10);
                // A non-digit maps through its char code mod 10, so 'A' (65) uses digit 5. The
                // argument is therefore always 0..9 here.
                boolean[] pattern = generateBarcodePattern(digit);

                // Each slice is split into seven modules, about 2.75px each in the 13-character
                // example, and a dark bar is filled wherever the pattern is true.
                float barWidth = charWidth / pattern.length;
                for (int j = 0; j < pattern.length; j++) {
                    if (pattern[j]) {
                        float barX = startX + j * barWidth;
                        canvas.drawRect(barX, barcodeY, barX + barWidth, barcodeY + 30, barcodePaint);
                    }
                }
            }

            // 条形码下方的文本
            Paint textPaint = new Paint();
            textPaint.setTextSize(20);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(Paint.Align.CENTER);

            // 在条形码下方添加文本（居中于条形码区域）
            float barcodeCenterX = barcodeX + barcodeWidth / 2;
            // With Align.CENTER, x is the bar area's midpoint. The baseline is 5 + 30 + 24 * 0.8 =
            // 54.2, inside the 66px height.
            canvas.drawText(barcodeText, barcodeCenterX, barcodeY + 30 + (int)(20 * 1.2f) * 0.8f, textPaint);

            return leftSectionBitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建货号备注条码组合图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 生成条形码模式
     */
    private boolean[] generateBarcodePattern(int digit) {
        // 每个数字对应的7位条纹模式
        boolean[][] patterns = {
            {true, true, false, false, true, false, true},   // 0
            {true, false, true, true, false, false, true},   // 1
            {true, false, false, true, true, false, true},   // 2
            {false, true, true, true, false, false, true},   // 3
            {true, true, false, false, false, true, true},   // 4
            {false, true, true, false, false, true, true},   // 5
            {false, false, true, true, false, true, true},   // 6
            {true, false, true, false, false, true, true},   // 7
            {true, false, false, false, true, true, true},   // 8
            {false, true, false, false, true, true, true}    // 9
        };

        // The table is rebuilt on every call, so a caller that modifies a returned row affects no
        // other call.
        if (digit >= 0 && digit <= 9) {
            return patterns[digit];
        }
        // Any digit outside 0..9 falls back to the row for 0.
        return patterns[0]; // 默认返回0的模式
    }

    /**
     * 创建左侧垂直部分图片：第一行为货号（或价格信息），第二行为备注
     */
    private Bitmap createLeftSectionVerticalWithBarcode(String goodsNo, String goodsName, String barcode,
            boolean goodsNoEnabled, boolean barcodeEnabled, String priceString, String unidadNombre, String currencySymbol, int currencyPosition) {
        // Any exception returns null, so callers must handle a null bitmap. This includes a null
        // goodsNo when the goods number is enabled, or a null goodsName in the branches that read
        // it.
        try {
            // actualNameFontSize goes to barcodePaint, which draws the first line, and
            // actualBarcodeFontSize goes to namePaint, which draws the second. Each line's height
            // is 1.2 times its size, truncated.
            int actualNameFontSize = 20;
            int actualBarcodeFontSize = 18;

            // 判断是否进行动态字体缩小：
            // 当货号和条码都存在且都大于13位时，进一步缩小字体
            boolean useReducedFontSize = false;
            // This is reached only when both goods number and barcode are on and barcode is
            // non-null; goodsNo itself is not null-checked. Example: a 14-character goods number
            // with a 15-character barcode drops the first-line size from 20 to 14, so its line
            // height becomes 16 instead of 24.
            if (barcodeEnabled && barcode != null && goodsNoEnabled) {
                useReducedFontSize = goodsNo.length() > 13 && barcode.length() > 13;
                if (useReducedFontSize) {
                    Log.d("PrintService", "货号和条码都大于13位，进一步缩小货号字体从14到14");
                    actualNameFontSize = 14;
                }
            }

            // 创建画笔
            Paint barcodePaint = new Paint();
            barcodePaint.setTextSize(actualNameFontSize);
            barcodePaint.setAntiAlias(true);
            barcodePaint.setTypeface(Typeface.DEFAULT_BOLD);
            barcodePaint.setColor(Color.BLACK);

            Paint namePaint = new Paint();
            namePaint.setTextSize(actualBarcodeFontSize);
            namePaint.setAntiAlias(true);
            namePaint.setTypeface(Typeface.DEFAULT);
            namePaint.setColor(Color.BLACK);

            // 检查是否需要调换显示（条码模式开启且条码不为空，货号开启且货号超过10位、条码不足10位）
            boolean shouldSwapDisplay = false;
            // Swapping needs a barcode shorter than 10, while the reduced font needs one longer
            // than 13, so the two never both hold. Example: a 12-character goods number with an
            // 8-character barcode sets this true; a 10-character barcode leaves it false.
            if (barcodeEnabled && barcode != null && goodsNoEnabled) {
                shouldSwapDisplay = !useReducedFontSize && goodsNo.length() > 10 && barcode.length() < 10;
                Log.d("PrintService", "货号长度: " + goodsNo.length() + ", 条码长度: " + barcode.length() + ", 是否调换: " + shouldSwapDisplay + ", 是否缩小字体: " + useReducedFontSize);
            }

            // namePaintHeight is the first line's height and nameLineHeight the second's. Every
            // branch below must assign both heights and both texts before measuring.
            int namePaintHeight, nameLineHeight;
            String firstLineText, secondLineText;

            // The first line matches the plain goods-number branch; the difference is the second
            // line. It starts with the barcode and adds goodsName after a space only when
            // goodsName is non-empty, e.g. barcode 12345 with name Red gives "12345 Red".
            if (shouldSwapDisplay) {
                // 调换显示位置：货号在上，条码+备注在下
                barcodePaint = new Paint(barcodePaint);
                barcodePaint.setTextSize(actualNameFontSize);
                namePaintHeight = (int)(actualNameFontSize * 1.2f);
                firstLineText = goodsNo;
                secondLineText = barcode + (!goodsName.isEmpty() ? " " + goodsName : "");
                namePaint = new Paint(namePaint);
                namePaint.setTextSize(actualBarcodeFontSize);
                nameLineHeight = (int)(actualBarcodeFontSize * 1.2f);
                Log.d("PrintService", "位置和内容调换：货号在上，条码+备注在下");
            } else if (goodsNoEnabled) {
                // 单货号模式：货号信息在第一行，备注在第二行
                firstLineText = goodsNo;
                secondLineText = goodsName;
                barcodePaint = new Paint(barcodePaint);
                namePaintHeight = (int)(actualNameFontSize * 1.2f);
                namePaint = new Paint(namePaint);
                nameLineHeight = (int)(actualBarcodeFontSize * 1.2f);
            } else {
                // 货号关闭，显示格式化的价格信息
                if (unidadNombre != null && !unidadNombre.trim().isEmpty()) {
                    if (priceString != null && !priceString.trim().isEmpty()) {
                        try {
                            // 格式化数字（保留两位小数）
                            double number = Double.parseDouble(priceString.trim());
                            // String.format uses the default locale here, so the decimal separator
                            // follows the device locale.
                            String formattedNumber = String.format("%.2f", number);

                            // 格式化货币
                            String formattedUnit;
                            if (currencyPosition == 1) {
                                // 前置：符号作为前缀
                                formattedUnit = currencySymbol + formattedNumber;
                            } else {
                                // 后置：符号作为后缀
                                formattedUnit = formattedNumber + currencySymbol;
                            }

                            // 拼接价格和单位名称（价格/单位）
                            firstLineText = formattedUnit + "/" + unidadNombre.trim();
                        } catch (NumberFormatException e) {
                            // 如果解析失败，直接拼接
                            firstLineText = priceString.trim() + "/" + unidadNombre.trim();
                        }
                    } else {
                        // 没有价格时只显示单位名称
                        firstLineText = unidadNombre.trim();
                    }
                } else {
                    firstLineText = "";
                }

                // With no first line, barcodePaint becomes null and its height 0. This later skips
                // measuring and drawing that line and drops the 3-pixel gap, so the second line
                // starts at the top.
                if (!firstLineText.isEmpty()) {
                    barcodePaint = new Paint(barcodePaint);
                    namePaintHeight = (int)(actualNameFontSize * 1.2f);
                    Log.d("PrintService", "货号关闭，显示格式化的价格信息: " + firstLineText);
                } else {
                    Log.d("PrintService", "货号关闭，unidadNombre为空，不显示任何替代信息");
                    firstLineText = "";
                    barcodePaint = null;
                    namePaintHeight = 0;
                }
                // goodsName is used as given here; a null fails at the isEmpty check below and the
                // method returns null.
                secondLineText = goodsName;
                namePaint = new Paint(namePaint);
                nameLineHeight = (int)(actualBarcodeFontSize * 1.2f);
            }

            // 计算图片尺寸：宽度取两行中较宽的一行
            float firstLineWidth = (barcodePaint != null && !firstLineText.isEmpty()) ? barcodePaint.measureText(firstLineText) : 0;
            float secondLineWidth = !secondLineText.isEmpty() ? namePaint.measureText(secondLineText) : 0;
            int maxWidth = (int)Math.max(firstLineWidth, secondLineWidth);
            int totalHeight = namePaintHeight + nameLineHeight + (namePaintHeight > 0 ? 3 : 0);

            // 只确保最小宽度，不设置上限
            if (maxWidth < 10) {
                maxWidth = 10;
            }

            // 创建位图
            Bitmap bitmap = Bitmap.createBitmap(maxWidth, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            // 绘制文本
            int currentY = 0;

            if (barcodePaint != null && !firstLineText.isEmpty()) {
                // drawText takes y as the baseline, so 0.8 of the line height keeps the text
                // inside its line. The second line is offset by the first line's height plus the
                // 3-pixel gap.
                canvas.drawText(firstLineText, 0, namePaintHeight * 0.8f, barcodePaint);
                currentY = namePaintHeight + 3;
            }

            if (!secondLineText.isEmpty()) {
                canvas.drawText(secondLineText, 0, currentY + nameLineHeight * 0.8f, namePaint);
            }

            return bitmap;

        } catch (Exception e) {
            // Reached for any failure in measuring, allocating or drawing; the method then returns
            // null.
            Log.e("PrintService", "创建左侧垂直部分图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 打印标签标准条码
     */
    private void printLabelBarcodeAuto(String barcodeData, int alignment, int printerWidth) {
        // Alignment is set first so the barcode uses it. Any exception, including one from a null
        // service, is only logged, so the caller never learns that the print failed.
        try {
            sunmiPrinterService.setAlignment(alignment, null);

            // 不超过8位的纯数字使用EAN-8格式（条码类型3），不足8位自动补零
            if (barcodeData != null && !barcodeData.isEmpty() &&
                barcodeData.length() <= 8 && barcodeData.matches("\\d+")) {
                // Data of at most eight digits is left-padded with zeros, e.g. "1234" becomes
                // "00001234"; parsing as long cannot overflow at that length. All other data,
                // including null or empty, goes to type 2 unchanged. printerWidth is the third
                // printBarCode argument in both cases.
                String paddedBarcode = String.format("%08d", Long.parseLong(barcodeData));
                Log.d("PrintService", "使用EAN-8打印条码: " + paddedBarcode + " (原始: " + barcodeData + ")");
                sunmiPrinterService.printBarCode(paddedBarcode, 3, printerWidth, 2, 2, null);
            } else {
                // 其他数据使用条码类型2
                sunmiPrinterService.printBarCode(barcodeData, 2, printerWidth, 2, 2, null);
            }
        } catch (Exception e) {
            Log.e("PrintService", "printLabelBarcodeAuto失败: " + e.getMessage(), e);
        }
    }

    /**
     * 打印条码（带降级处理）
     */
    private void printBarcodeWithFallback(String barcodeData, int alignment) {
        // Formats are tried in a fixed order, stopping at the first print call that returns
        // without an exception. barcodePrinted gates every later step, so reordering the steps
        // changes which format wins.
        try {
            if (barcodeData == null || barcodeData.isEmpty()) {
                Log.w("PrintService", "条码数据为空，跳过打印");
                return;
            }

            Log.d("PrintService", "准备打印条码: " + barcodeData + ", 长度: " + barcodeData.length());

            // 设置对齐方式
            sunmiPrinterService.setAlignment(alignment, null);

            // 依次尝试不同的条码格式
            boolean barcodePrinted = false;

            // 1. CODE128格式 - 优先
            try {
                // CODE128 is tried for every input, so the digit-specific formats below run only
                // when this call throws.
                sunmiPrinterService.printBarCode(barcodeData, 4, 30, 2, 2, null);
                Log.d("PrintService", "成功使用CODE128格式打印条码: " + barcodeData);
                barcodePrinted = true;
            } catch (Exception e) {
                Log.w("PrintService", "CODE128格式打印失败: " + e.getMessage());
            }

            // 2. EAN13格式（13位数字）
            if (!barcodePrinted && barcodeData.length() == 13 && barcodeData.matches("\\d+")) {
                try {
                    sunmiPrinterService.printBarCode(barcodeData, 1, 30, 2, 2, null);
                    Log.d("PrintService", "成功使用EAN13格式打印条码: " + barcodeData);
                    barcodePrinted = true;
                } catch (Exception e) {
                    Log.w("PrintService", "EAN13格式打印失败: " + e.getMessage());
                }
            }

            // 3. EAN8格式（8位数字）
            if (!barcodePrinted && barcodeData.length() == 8 && barcodeData.matches("\\d+")) {
                try {
                    sunmiPrinterService.printBarCode(barcodeData, 3, 30, 2, 2, null);
                    Log.d("PrintService", "成功使用EAN8格式打印条码: " + barcodeData);
                    barcodePrinted = true;
                } catch (Exception e) {
                    Log.w("PrintService", "EAN8格式打印失败: " + e.getMessage());
                }
            }

            // 4. UPC-A格式（12位数字）
            if (!barcodePrinted && barcodeData.length() == 12 && barcodeData.matches("\\d+")) {
                try {
                    sunmiPrinterService.printBarCode(barcodeData, 0, 30, 2, 2, null);
                    Log.d("PrintService", "成功使用UPC-A格式打印条码: " + barcodeData);
                    barcodePrinted = true;
                } catch (Exception e) {
                    Log.w("PrintService", "UPC-A格式打印失败: " + e.getMessage());
                }
            }

            // 5. 截取方案：当条码长度 >= 13位且都是纯数字
            // 截取前13位数字作为EAN13打印，并在下面显示完整数字
            if (!barcodePrinted && barcodeData.length() >= 13 && barcodeData.matches("\\d+")) {
                Log.d("PrintService", "尝试截取方案：检测到13位及以上纯数字条码（" + barcodeData.length() + "位）");
                // Example: for 20 digits, the first 13 are sent as EAN13 and all 20 are printed as
                // text below at size 16. Exactly 13 digits that already failed as EAN13 are sent
                // again, with no text added.
                String truncatedBarcode = barcodeData.substring(0, 13);

                try {
                    Log.d("PrintService", "截取前13位打印EAN13: " + truncatedBarcode + " (原始: " + barcodeData + ")");
                    sunmiPrinterService.printBarCode(truncatedBarcode, 1, 30, 2, 2, null);

                    // 在条码下方显示完整数字
                    if (barcodeData.length() > 13) {
                        sunmiPrinterService.setFontSize(16, null);
                        sunmiPrinterService.printText(barcodeData + "\n", null);
                        Log.d("PrintService", "显示完整条码数字: " + barcodeData);
                    }

                    barcodePrinted = true;
                    Log.d("PrintService", "成功使用截取EAN13方式打印条码");
                } catch (Exception e) {
                    Log.w("PrintService", "截取EAN13方式失败: " + e.getMessage());
                }
            }

            // 6. 尝试原有格式（类型2）
            if (!barcodePrinted) {
                try {
                    // This applies to any data no earlier step printed, whatever its length or
                    // characters.
                    sunmiPrinterService.printBarCode(barcodeData, 2, 30, 2, 2, null);
                    Log.d("PrintService", "成功使用原有格式(type 2)打印条码: " + barcodeData);
                    barcodePrinted = true;
                } catch (Exception e) {
                    Log.w("PrintService", "原有格式打印失败: " + e.getMessage());
                }
            }

            // 7. 再次尝试UPC-A格式（12位数字）
            if (!barcodePrinted && barcodeData.length() == 12 && barcodeData.matches("\\d+")) {
                try {
                    sunmiPrinterService.printBarCode(barcodeData, 0, 30, 2, 2, null);
                    Log.d("PrintService", "成功使用UPC-A格式打印条码: " + barcodeData);
                    barcodePrinted = true;
                } catch (Exception e) {
                    Log.w("PrintService", "UPC-A格式打印失败: " + e.getMessage());
                }
            }

            // 8. 如果所有方案都失败，尝试生成自定义条码图像
            if (!barcodePrinted) {
                Log.w("PrintService", "所有标准条码格式都无法打印，尝试自定义条码图像");
                try {
                    // This is tried only after every service barcode call threw. A null bitmap
                    // leaves barcodePrinted false, and the method falls through to the text
                    // output.
                    Bitmap barcodeBitmap = createCustomBarcodeBitmap(barcodeData);
                    if (barcodeBitmap != null) {
                        sunmiPrinterService.printBitmap(barcodeBitmap, null);
                        Log.d("PrintService", "成功使用自定义条码图像打印: " + barcodeData);
                        barcodePrinted = true;
                    }
                } catch (Exception e) {
                    Log.w("PrintService", "自定义条码图像创建失败: " + e.getMessage());
                }
            }

            // 9. 最终备用方案：显示文本
            if (!barcodePrinted) {
                Log.e("PrintService", "所有条码格式都无法打印数据: " + barcodeData);
                try {
                    // The last resort prints the data as readable text at size 20. The text is
                    // bracketed by two setPrinterStyle calls on the same key, with values 1 and 2.
                    sunmiPrinterService.setFontSize(20, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);
                    sunmiPrinterService.printText("条码: " + barcodeData + "\n", null);
                    sunmiPrinterService.setPrinterStyle(1002, 2);
                    Log.d("PrintService", "使用文本格式作为最终备用方案: " + barcodeData);
                } catch (Exception e) {
                    Log.e("PrintService", "文本备用方案也失败: " + e.getMessage());
                }
            }

        } catch (Exception e) {
            // This catches what the inner blocks do not, such as a failing setAlignment, so the
            // method never throws to its caller.
            Log.e("PrintService", "打印条码时发生未预期错误: " + e.getMessage(), e);
        }
    }

    /**
     * 标准格式：创建58*40mm的底部组合图（左上角货号、左下角备注、右侧为条码图片）
     * 打印机型号：Sunmi内置打印机
     * 图像尺寸：384 * 66 像素
     *
     * @param productCode 货号
     * @param remark 备注
     * @param barcode 条码内容
     * @return 创建的Bitmap对象，如果失败返回null
     */
    private Bitmap createStandardBottomLayout58x40(String productCode, String remark, String barcode) {
        // The bitmap is a fixed 384×66 strip: text stays within roughly x 0–140 and the barcode
        // covers x 144–383, so the two never overlap. Any exception, including a failed fallback
        // encode, ends in the outer catch and returns null.
        try {
            final int width = 384;  // 58mm = 384dots
            final int height = 66;

            // 创建画笔对象
            Paint titlePaint = new Paint();
            titlePaint.setTextSize(20f); // 货号文字大小20px
            titlePaint.setAntiAlias(true); // 启用抗锯齿
            titlePaint.setTypeface(Typeface.DEFAULT_BOLD); // 加粗字体
            titlePaint.setColor(Color.BLACK);

            Paint notePaint = new Paint();
            notePaint.setTextSize(18f); // 备注文字大小18px
            notePaint.setAntiAlias(true);
            notePaint.setTypeface(Typeface.DEFAULT);
            notePaint.setColor(Color.BLACK);

            // 条码数字显示画笔
            Paint barcodeTextPaint = new Paint();
            barcodeTextPaint.setTextSize(14f); // 条码数字字体大小
            barcodeTextPaint.setAntiAlias(true);
            barcodeTextPaint.setTypeface(Typeface.MONOSPACE); // 等宽字体
            barcodeTextPaint.setTextAlign(Paint.Align.CENTER);
            barcodeTextPaint.setColor(Color.BLACK);

            // 创建底部内容Bitmap（横向版面：左侧文字 / 右侧条码）
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Filling white first means every pixel not drawn later is white rather than
            // transparent.
            canvas.drawColor(Color.WHITE);

            // 横向布局参数
            int leftPadding = 0;
            int topPadding = 0;

            // Null and surrounding whitespace both collapse to an empty string, which the
            // emptiness checks below turn into drawing nothing instead of a NullPointerException.
            String normalizedProductCode = productCode == null ? "" : productCode.trim();
            String normalizedRemark = remark == null ? "" : remark.trim();

            // 先按宽度计算，必要时裁剪并追加...
            String drawProductCode = ellipsizeStandardText(normalizedProductCode, titlePaint, 140);
            // Both lines are capped at 140 px so they end before the barcode begins at x=144.
            String drawRemark = ellipsizeStandardText(normalizedRemark, notePaint, 140);

            // 绘制货号与备注（保持在上方）
            if (!drawProductCode.isEmpty()) {
                // Baseline 26 leaves room for the 20 px bold glyphs above it; the remark baseline
                // sits at 60, the same height as the barcode digits.
                canvas.drawText(drawProductCode, leftPadding, topPadding + 26, titlePaint);
            }
            if (!drawRemark.isEmpty()) {
                canvas.drawText(drawRemark, leftPadding, topPadding + 50 + 10, notePaint);
            }

            // 生成并绘制条码（EAN-13/EAN-8/UPC优先，回退CODE128）
            String normalizedBarcode = barcode == null ? "" : barcode.trim();
            // The format is picked from digit count alone: "12345678" becomes EAN_8, a 12-digit
            // string UPC_A, a 13-digit string EAN_13, and anything else, such as "A12-5", stays
            // CODE_128.
            BarcodeFormat barcodeFormat = BarcodeFormat.CODE_128;
            // With an empty barcode nothing is drawn on the right, and the log still reports
            // CODE_128, the initial value.
            if (!normalizedBarcode.isEmpty()) {
                if (normalizedBarcode.matches("\\d{13}")) {
                    barcodeFormat = BarcodeFormat.EAN_13;
                } else if (normalizedBarcode.matches("\\d{8}")) {
                    barcodeFormat = BarcodeFormat.EAN_8;
                } else if (normalizedBarcode.matches("\\d{12}")) {
                    barcodeFormat = BarcodeFormat.UPC_A;
                }

                int barcodeWidth = 240; // 横向块：更宽条码
                int barcodeHeight = 44;

                BitMatrix bitMatrix;
                try {
                    MultiFormatWriter writer = new MultiFormatWriter();
                    // ZXing rejects EAN/UPC digits whose last digit is not a valid check digit, so
                    // the catch retries the same text as CODE_128; if that second encode also
                    // throws, nothing catches it here and the whole method returns null.
                    bitMatrix = writer.encode(normalizedBarcode, barcodeFormat, barcodeWidth, barcodeHeight);
                } catch (Exception barcodeError) {
                    Log.w("PrintService", "Sunmi标准组合图条码格式回退CODE128: " + barcodeError.getMessage());
                    barcodeFormat = BarcodeFormat.CODE_128;
                    MultiFormatWriter writer = new MultiFormatWriter();
                    bitMatrix = writer.encode(normalizedBarcode, barcodeFormat, barcodeWidth, barcodeHeight);
                }

                // 绘制条码到Bitmap（居右，上方留点间隔）
                Paint barcodePaint = new Paint();
                barcodePaint.setColor(Color.BLACK);
                barcodePaint.setStyle(Paint.Style.FILL);
                // Antialiasing is off so each drawn point stays a solid black pixel without grey
                // edges.
                barcodePaint.setAntiAlias(false);

                int barcodeStartX = 144; // 从中右偏移开始
                int barcodeStartY = 2;
                // The encoder returns a matrix at least 240×44 with modules scaled to fill the
                // requested width; only those cells are read, and each set cell becomes one pixel
                // offset by (144, 2), so the bars cover x 144–383 and y 2–45, reaching the
                // bitmap's right edge.
                for (int y = 0; y < barcodeHeight; y++) {
                    for (int x = 0; x < barcodeWidth; x++) {
                        if (bitMatrix.get(x, y)) {
                            canvas.drawPoint(barcodeStartX + x, barcodeStartY + y, barcodePaint);
                        }
                    }
                }

                // 条码数字居中绘制在条码下方
                int barcodeTextY = barcodeStartY + barcodeHeight + 14;
                // Baseline 2 + 44 + 14 = 60, and because the paint is centre aligned, x = 144 +
                // 240 / 2 = 264 is the middle of the bars.
                canvas.drawText(normalizedBarcode, barcodeStartX + barcodeWidth / 2, barcodeTextY, barcodeTextPaint);
            }

            // The log shows the shortened texts actually drawn, not the raw inputs.
            Log.d("PrintService", "Sunmi 58x40标准底部组合图: 货号=" + drawProductCode + ", 备注=" + drawRemark
                    + ", 条码=" + normalizedBarcode + ", 格式=" + barcodeFormat + ", 尺寸=" + width + "x" + height);
            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建Sunmi 58x40标准底部组合图失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 固定格式：文本超出最大宽度时裁剪并追加三个点
     */
    private String ellipsizeStandardText(String text, Paint paint, float maxWidth) {
        // Returns text unchanged when it fits maxWidth under the given paint, otherwise a
        // shortened copy ending in "...", and an empty string for null or empty input.
        if (text == null || text.isEmpty()) {
            return "";
        }
        if (paint.measureText(text) <= maxWidth) {
            return text;
        }

        String clipped = text;
        // Removes one trailing character per pass and re-measures with "..." attached, so a
        // 20-character code 160 px wide might end as its first 15 characters plus "..." once that
        // totals 140 px or less; each removed character costs one measureText call.
        while (!clipped.isEmpty() && paint.measureText(clipped + "...") > maxWidth) {
            clipped = clipped.substring(0, clipped.length() - 1);
        }
        // Reached when even "..." alone exceeds maxWidth; returning an empty string makes the
        // caller skip drawing that line.
        if (clipped.isEmpty()) {
            return "";
        }
        return clipped + "...";
    }

    /**
     * 创建58*40mm尺寸的底部布局Bitmap
     *
     * 打印机型号：Sunmi内置打印机
     *
     * @param productCode 货号
     * @param description 备注
     * @param barcode 条码内容
     * @param showProductCode 是否绘制货号
     * @return 创建的Bitmap对象，如果失败返回null
     */
    private Bitmap createBottomLayout58x40(String productCode, String description, String barcode, boolean showProductCode) {
        // Unlike the standard layout, the height is computed from the font sizes, and the right
        // side is a bar pattern drawn per character by a fixed width rule instead of a ZXing
        // encoder. A null barcode, or a null productCode while showProductCode is true, throws
        // inside the try and the method returns null.
        try {
            final int width = 384;  // 58mm

            // 设置原始文字大小
            float originalProductCodeSize = 20; // 货号字号
            float originalDescriptionSize = 18; // 备注字号
            float originalBarcodeSize = 14;     // 条码文字字号

            // 保持原始字号，不再强制放大
            float productCodeTextSize = originalProductCodeSize;
            float descriptionTextSize = originalDescriptionSize;
            float barcodeTextSize = originalBarcodeSize;

            // 创建文本画笔 - 货号
            Paint productCodePaint = new Paint();
            productCodePaint.setTextSize(productCodeTextSize);
            productCodePaint.setAntiAlias(true);
            // 始终使用加粗字体，确保货号更醒目
            productCodePaint.setTypeface(Typeface.DEFAULT_BOLD);
            productCodePaint.setColor(Color.BLACK);

            // 创建文本画笔 - 备注
            Paint descriptionPaint = new Paint();
            descriptionPaint.setTextSize(descriptionTextSize);
            descriptionPaint.setAntiAlias(true);
            descriptionPaint.setTypeface(Typeface.DEFAULT);
            descriptionPaint.setColor(Color.BLACK);

            // 条码文字画笔
            Paint barcodeTextPaint = new Paint();
            barcodeTextPaint.setTextSize(barcodeTextSize);
            barcodeTextPaint.setAntiAlias(true);
            barcodeTextPaint.setTypeface(Typeface.MONOSPACE); // 使用等宽字体，数字更清晰
            barcodeTextPaint.setColor(Color.BLACK);

            // 计算内容尺寸（不绘制货号时货号高度为0）
            int productCodeHeight = showProductCode ? (int)(productCodeTextSize * 1.2f) : 0;
            int descriptionHeight = (int)(descriptionTextSize * 1.2f);
            int barcodeTextHeight = (int)(barcodeTextSize * 1.2f);

            // 计算整体高度
            int barcodeHeight = 55;
            int barcodeAreaHeight = barcodeHeight + barcodeTextHeight; // 包含条码和文字的总高度
            int contentHeight = productCodeHeight + descriptionHeight + 5; // 商品信息高度

            // 确保整体高度足够容纳所有内容
            int effectiveHeight = Math.max(contentHeight, barcodeAreaHeight) + 10; // 10像素上下边距

            // 创建Bitmap
            Bitmap bitmap = Bitmap.createBitmap(width, effectiveHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            // 定义左侧内容区域(内点)
            int leftPadding = 10;

            // 左侧文字区域最大宽度
            float maxWidth = 164;

            // 1. 绘制货号(第一行)
            int descriptionStartY;
            if (showProductCode) {
                String drawProductCode = productCode;
                float textWidth = productCodePaint.measureText(productCode);

                // 确保文本不超出可用宽度
                if (textWidth > maxWidth) {
                    // The first comparison uses the width without "...", and every later one
                    // includes it. If every character is stripped, the loop ends with an empty
                    // string and the line below yields "..." alone, unlike ellipsizeStandardText,
                    // which returns an empty string.
                    while (textWidth > maxWidth && drawProductCode.length() > 0) {
                        drawProductCode = drawProductCode.substring(0, drawProductCode.length() - 1);
                        textWidth = productCodePaint.measureText(drawProductCode + "...");
                    }
                    drawProductCode += "..."; // 添加省略号表示内容被截断
                }

                // leftPadding doubles as the top margin: the baseline is 24 × 0.8 + 10 = 29.2, and
                // the description block then starts at 24 + 15 = 39 with its baseline at 39 + 16.8
                // = 55.8.
                canvas.drawText(drawProductCode, leftPadding, productCodeHeight * 0.8f + leftPadding, productCodePaint);
                descriptionStartY = productCodeHeight + 15;
            } else {
                // Without a product code the description rises to the top margin, with its
                // baseline at 10 + 21 × 0.8 = 26.8.
                descriptionStartY = leftPadding;
            }

            // 2. 绘制备注(第二行)
            if (description != null && !description.isEmpty()) {
                // Reached only for non-empty text; truncation follows the same rules as the
                // product code above, using the 18 px paint and the same 164 px limit.
                String drawDescription = description;
                float textWidth = descriptionPaint.measureText(description);

                // 确保文本不超出可用宽度
                if (textWidth > maxWidth) {
                    while (textWidth > maxWidth && drawDescription.length() > 0) {
                        drawDescription = drawDescription.substring(0, drawDescription.length() - 1);
                        textWidth = descriptionPaint.measureText(drawDescription + "...");
                    }
                    drawDescription += "..."; // 添加省略号表示内容被截断
                }

                canvas.drawText(drawDescription, leftPadding, descriptionStartY + (descriptionHeight * 0.8f), descriptionPaint);
            }

            // 条码区域垂直居中
            int barcodeStartY = (effectiveHeight - barcodeAreaHeight) / 2;
            // With effectiveHeight 81 the barcode block starts at (81 − 71) / 2 = 5, so the bars
            // run from y 10 to 60 and the digits sit below 60.
            int barcodeZoneStartY = barcodeStartY + 5; // 条码线条顶部向下微调
            int barcodeZoneEndY = barcodeStartY + barcodeHeight;

            // 右侧绘制条码
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);

            // 从右侧开始绘制条码
            float startX = 224;
            float endX = 374;
            // Each character draws three bars of 2 px (thin) or 4 px (thick) with 2 px gaps, and
            // the loop header adds another 2 px. A character therefore takes 16 px (patterns 0 and
            // 2) or 18 px (1 and 3), so the 150 px span from 224 to 374 holds about eight or nine
            // characters and later ones are not drawn. The limit is checked only before a
            // character starts, so the last one can extend past 374.
            float currentX = startX;

            // 每个字符之后额外留2像素间隔
            for (int i = 0; i < barcode.length() && currentX < endX; i++, currentX += 2) {
                char c = barcode.charAt(i);
                // Digits give 0–9, and other characters give their offset from '0': for example,
                // 'A' gives 17 and 17 % 4 = 1. Characters below '0' give a negative remainder that
                // matches no branch, so they only advance x by 2.
                int value = c - '0'; // 将数字字符转换为数值

                int patternIndex = value % 4; // 使用4种不同的绘制模式，负值不绘制

                // Example: '7' gives 7 % 4 = 3 (thick, thick, thin) and '4' gives 0 (thin, thick,
                // thin).
                if (patternIndex == 0) {
                    // 模式0: 细线-粗线-细线模式
                    canvas.drawRect(currentX, barcodeZoneStartY, currentX + 2, barcodeZoneEndY, paint);
                    currentX += 2 + 2;

                    canvas.drawRect(currentX, barcodeZoneStartY, currentX + 4, barcodeZoneEndY, paint);
                    currentX += 4 + 2;

                    canvas.drawRect(currentX, barcodeZoneStartY, currentX + 2, barcodeZoneEndY, paint);
                    currentX += 2 + 2;
                } else if (patternIndex == 1) {
                    // 模式1: 粗线-细线-粗线模式
                    canvas.drawRect(currentX, barcodeZoneStartY, currentX + 4, barcodeZoneEndY, paint);
                    currentX += 4 + 2;

                    canvas.drawRect(currentX, barcodeZoneStartY, currentX + 2, barcodeZoneEndY, paint);
                    currentX += 2 + 2;

                    canvas.drawRect(currentX, barcodeZoneStartY, currentX + 4, barcodeZoneEndY, paint);
                    currentX += 4 + 2;
                } else if (patternIndex == 2) {
                    // 模式2: 细线-细线-粗线模式
                    canvas.drawRect(currentX, barcodeZoneStartY, currentX + 2, barcodeZoneEndY, paint);
                    currentX += 2 + 2;

                    canvas.drawRect(currentX, barcodeZoneStartY, currentX + 2, barcodeZoneEndY, paint);
                    currentX += 2 + 2;

                    canvas.drawRect(currentX, barcodeZoneStartY, currentX + 4, barcodeZoneEndY, paint);
                    currentX += 4 + 2;
                } else if (patternIndex == 3) {
                    // 模式3: 粗线-粗线-细线模式
                    canvas.drawRect(currentX, barcodeZoneStartY, currentX + 4, barcodeZoneEndY, paint);
                    currentX += 4 + 2;
                    canvas.drawRect(currentX, barcodeZoneStartY, currentX + 4, barcodeZoneEndY, paint);
                    currentX += 4 + 2;

                    canvas.drawRect(currentX, barcodeZoneStartY, currentX + 2, barcodeZoneEndY, paint);
                    currentX += 2 + 2;
                }
            }


            // 在条码下方绘制数字
            String barcodeText = barcode;
            // The left edge is 214 + (180 − width) / 2, which centres the text over a 180 px span
            // starting at 214 under the default left alignment; a 100 px wide string starts at x
            // 254. The baseline is 60 + 16 × 0.8 = 72.8.
            float textWidth = barcodeTextPaint.measureText(barcodeText);
            float textX = 214 + (180 - textWidth) / 2; // 居中显示在条码下方
            float textY = barcodeZoneEndY + (barcodeTextHeight * 0.8f);
            canvas.drawText(barcodeText, textX, textY, barcodeTextPaint);


            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建58*40mm底部布局失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 不使用zxing库，直接创建自定义条码图像
     * @param content 条码内容
     * @return 生成的条码图像
     */
    private Bitmap createCustomBarcodeBitmap(String content) {
        // Draws a 300×115 image. For each character, an 8-cell row from getBarPattern becomes
        // vertical bars from y 5 to 75, followed by a half-cell gap, and the content string is
        // printed centred underneath. A null content throws and the method returns null.
        try {
            // 条码宽度和高度
            int width = 300;
            int height = 115;

            // 创建位图
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE); // 使用白色背景，确保条码可见

            // 创建画笔
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);

            // 创建文字画笔
            Paint textPaint = new Paint();
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(16);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(Typeface.MONOSPACE); // 等宽字体更适合条码数字
            textPaint.setTextAlign(Paint.Align.CENTER);

            // 简化版条码生成 - 将每个字符转换为8位二进制代码

            // 每个字符的条码宽度（像素）- 使条码更宽，填充水平空间
            float charWidth = (width - 10) / (content.length() * 8.5f);

            // 绘制起始位置 - 从左边空出一点空间开始
            float startX = 5;

            // 对于每个字符
            for (int i = 0; i < content.length() && startX < width - 5; i++) {
                // charWidth = 290 / (length × 8.5), as each character uses 8 cells and a half-cell
                // gap, so every character fits between x 5 and 295. For 13 characters, charWidth
                // ≈ 2.62 px and each character takes about 22.3 px. Empty content makes charWidth
                // infinite by float division, both loops are skipped and only an empty string is
                // drawn.
                char c = content.charAt(i);
                int value;

                // 将字符转换为对应的条码模式值
                if (Character.isDigit(c)) {
                    // Digits map to 0–9, while the else branch maps letters case-insensitively
                    // from 10 ('A' or 'a') up to 35 ('Z'); punctuation gives values outside the
                    // table, which getBarPattern wraps.
                    value = c - '0';
                } else {
                    // 字母映射到0-9之外的值
                    value = (Character.toUpperCase(c) - 'A' + 10);
                }

                // 每个值的条码模式
                int[] pattern = getBarPattern(value);

                // 绘制条码模式
                for (int j = 0; j < pattern.length && startX < width - 5; j++) {
                    // 1表示黑条，0表示空白
                    if (pattern[j] == 1) {
                        // A 1 cell draws a bar charWidth wide from y 5 to 75, while a 0 cell
                        // leaves white; both advance x by one cell.
                        canvas.drawRect(startX, 5, startX + charWidth, 75, paint);
                    }
                    startX += charWidth;
                }

                // 在字符之间添加一点空间
                startX += charWidth * 0.5f;
            }

            // 在条码下方绘制文字
            float textY = 100;
            // Centre-aligned at x 150 with baseline 100, below the bars that end at y 75,
            // regardless of how many bars were drawn.
            canvas.drawText(content, width / 2f, textY, textPaint);

            Log.d("PrintService", "成功创建自定义条码图像，数据: " + content);
            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建自定义条码图像失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 获取字符的条码模式
     * 简化版编码，用于演示
     */
    private int[] getBarPattern(int value) {
        // 简化的模式，每个值用一个8位模式表示（1=黑条，0=白空）
        int[][] patterns = {
            // 数字0-9的模式
            {1,1,0,1,0,0,1,0}, // 0
            {1,0,1,1,0,1,0,0}, // 1
            {1,0,0,1,1,1,0,0}, // 2
            {1,1,1,1,0,0,0,1}, // 3
            {1,0,1,0,0,1,1,0}, // 4
            {1,1,0,0,0,1,0,1}, // 5
            {1,0,0,0,1,1,0,1}, // 6
            {1,0,0,0,1,0,1,1}, // 7
            {1,1,0,0,1,0,0,1}, // 8
            {1,0,1,0,1,0,0,1}, // 9
            // 字母A-F模式（10-15）
            {1,1,0,1,0,1,0,0}, // A
            {1,0,0,1,0,1,1,0}, // B
            {1,1,1,0,0,0,1,0}, // C
            {1,0,1,1,1,0,0,0}, // D
            {1,1,0,0,1,1,0,0}, // E
            {1,0,0,0,0,1,1,1}  // F
        };

        // 使用模式数组中的可用模式
        if (value >= 0 && value < patterns.length) {
            // The table is built on every call, so the returned row is never shared between calls.
            // Values 0–15 index it directly, and the branch below uses floorMod so negatives and
            // larger values still land in 0–15: 20 gives 4, 35 gives 3, and −10 gives 6.
            return patterns[value];
        } else {
            // 超出范围的值循环映射到模式表
            return patterns[Math.floorMod(value, patterns.length)];
        }
    }

    /**
     * 创建顶部间距Bitmap（白色画布），用于Sunmi打印前补偿第一行空白。
     * @param heightPx 间距高度（像素）
     * @return 创建的Bitmap，失败返回null
     */
    private Bitmap makeTopSpacer(int heightPx) {
        try {
            // The 384 px width matches the other bitmaps. A heightPx of zero or less makes
            // createBitmap throw IllegalArgumentException, which is caught, and the method returns
            // null.
            Bitmap bitmap = Bitmap.createBitmap(384, heightPx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            Log.d("PrintService", "成功创建顶部间距Bitmap，高度: " + heightPx + "px");
            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建顶部间距Bitmap失败: " + e.getMessage(), e);
            return null;
        }
    }

    // ==================== APK安装 ====================

    /**
     * APK安装（交给 Nf5502Activity.installApk）
     */
    private void installApk(String apkPath, String jsonData, MethodChannel.Result result) {
        Nf5502Activity.installApk(this, apkPath, jsonData, result);
    }

    /**
     * The cast to the type parameter is erased and unchecked, so the throwable leaves unchanged
     * even when it is a checked exception that no throws clause declares. The RuntimeException
     * return type lets a caller write throw rethrow(e) so that the statement ends that path.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

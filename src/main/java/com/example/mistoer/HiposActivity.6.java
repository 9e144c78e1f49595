/*
 * Connects a Flutter front end to a built-in thermal printer, a scanner activity and the local
 * SQLite database wktech.db on a point-of-sale device. The print handlers take their data either
 * from method-call arguments or from database tables. Each one runs the printer check and
 * paper-mode setup first, then drives the shared manager line by line, setting alignment, font
 * size and bold before each block. A scan keeps its Result in a field until the scanner activity
 * returns. The printer is powered down on pause, stop and destroy, and the close handler does the
 * same before it ends the task and the process.
 */
package com.example.mistoer;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import com.rsk.printerlibrary.PrinterManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the printer manager, the pending scan reply and the power-off timer, which the channel
 * handlers and the lifecycle callbacks share.
 */
public class HiposActivity extends FlutterActivity {

    /**
     * Reply held open from startScan until onActivityResult delivers the scanned values; each new
     * scan overwrites it.
     */
    private MethodChannel.Result scanResult;
    /**
     * A null manager means no printer: both receipt handlers check it and answer
     * PRINTER_NOT_CONNECTED instead of printing.
     */
    private PrinterManager manager;
    private ScannerBroadcastBridge scannerBroadcastBridge;
    /**
     * Handler and runnable pair for a delayed printer power-off; closeK60Application and onDestroy
     * cancel the pending runnable so it cannot fire after the printer has already been shut down.
     */
    private Handler printerPowerHandler;
    private Runnable printerPowerOffRunnable;

    /**
     * Prints a receipt entirely from the call arguments, without touching the database; any
     * exception, including a failed checkPrinterBeforePrint, lands in the catch and becomes a
     * PRINT_ERROR reply.
     */
    private void handlePrintReceipt(MethodCall call, MethodChannel.Result result) {
        try {
            checkPrinterBeforePrint();
            configureHiposPaperMode(false);
            String saleOrderNumber = call.argument("saleOrderNumber");
            String storeName = call.argument("storeName");
            String dateTime = call.argument("dateTime");
            ArrayList<HashMap> items = call.argument("items");
            Double totalAmount = call.argument("totalAmount");
            // Unboxing makes a missing totalAmount or paidAmount throw NullPointerException before
            // any text is sent to the printer, so the caller gets PRINT_ERROR.
            totalAmount.doubleValue();
            Double paidAmount = call.argument("paidAmount");
            paidAmount.doubleValue();
            Double changeAmount = call.argument("changeAmount");
            // changeAmount is unboxed the same way, and changeValue drives the test below.
            double changeValue = changeAmount;
            String operator = call.argument("operator");

            if (manager != null) {
                setAlignment(1);
                setFontSize(24.0f);
                manager.PrintChars(storeName + "\n");
                setAlignment(0);
                setFontSize(18.0f);
                manager.PrintChars("日期: " + dateTime + "\n");
                manager.PrintChars("单号: " + saleOrderNumber + "\n");
                manager.PrintChars("----------------------------------------\n");
                manager.PrintChars("商品          数量    单价    金额\n");
                manager.PrintChars("----------------------------------------\n");
                if (items != null) {
                    // Each item map needs numeric quantity, price and amount; casting to Number
                    // accepts both Integer and Double values, and a missing key throws into the
                    // catch.
                    for (HashMap item : items) {
                        String name = (String) item.get("name");
                        int quantity = ((Number) item.get("quantity")).intValue();
                        double price = ((Number) item.get("price")).doubleValue();
                        double amount = ((Number) item.get("amount")).doubleValue();
                        // Names are cut to 8 characters to fit the %-8s column: a 12-character
                        // name prints only its first 8, and shorter names are padded with spaces
                        // by the format.
                        if (name.length() > 8) {
                            name = name.substring(0, 8);
                        }
                        String line = String.format("%-8s %3d %8.2f %8.2f\n", name, quantity, price, amount);
                        manager.PrintChars(line);
                    }
                }
                manager.PrintChars("----------------------------------------\n");
                setAlignment(2);
                manager.PrintChars(String.format("合计: %.2f\n", totalAmount));
                manager.PrintChars(String.format("实收: %.2f\n", paidAmount));
                // The change line is left out for an exact payment, where change is 0.
                if (changeValue > 0) {
                    manager.PrintChars(String.format("找零: %.2f\n", changeAmount));
                }
                setAlignment(0);
                setFontSize(16.0f);
                manager.PrintChars("\n操作员: " + operator + "\n");
                setAlignment(1);
                manager.PrintChars("\n谢谢惠顾，欢迎再次光临！\n\n");
                // Feeds six lines after the footer; success is returned only after every output
                // call has returned without throwing.
                manager.PrintLines(6);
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
     * Launches the scanner activity with request code 1, which onActivityResult matches on; the
     * Result is stored and answered later.
     */
    private void startScan(MethodChannel.Result scanResult) {
        Intent intent = new Intent("com.summi.scan");
        intent.putExtra("PLAY_SOUND", true);
        intent.putExtra("PLAY_VIBRATE", false);
        intent.putExtra("IS_SHOW_SETTING", true);
        intent.putExtra("IS_SHOW_ALBUM", false);
        intent.putExtra("SCAN_MODE", false);
        startActivityForResult(intent, 1);
        this.scanResult = scanResult;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 with a returned Intent is handled here; a result without data sends no
        // reply.
        if (requestCode == 1 && data != null) {
            // The extras hold a serializable list of maps, each with a VALUE string, and each
            // entry's value is passed to the stored Result in list order.
            ArrayList<HashMap> scanData = (ArrayList<HashMap>) data.getExtras().getSerializable("data");
            if (scanData != null && scanResult != null) {
                for (HashMap entry : scanData) {
                    String value = (String) entry.get("VALUE");
                    scanResult.success(value);
                }
            }
        }
    }

    /**
     * Returns a device identifier from the first source that gives a usable value: the vendor
     * helper loaded by reflection, then the hardware serial, then ANDROID_ID from Settings.Secure.
     */
    private String getAndroidId() {
        try {
            String sunmiSerial = getSunmiSerial();
            if (sunmiSerial != null && !sunmiSerial.isEmpty()) {
                Log.d("DeviceSerial", "使用 Sunmi 硬件序列号");
                return sunmiSerial;
            }
        } catch (Exception e) {
            Log.e("DeviceSerial", "无法获取 Sunmi 序列号: " + e.getMessage());
        }
        try {
            // From API 26 the serial comes from Build.getSerial(), which needs a permission the
            // app may not hold and then throws SecurityException; that exception is caught so the
            // ANDROID_ID fallback still runs.
            if (Build.VERSION.SDK_INT >= 26) {
                String serial = Build.getSerial();
                // An empty serial or the literal "unknown" counts as no serial and falls through
                // to the next source.
                if (serial != null && !serial.isEmpty() && !serial.equals("unknown")) {
                    Log.d("DeviceSerial", "使用 Build.getSerial() 硬件序列号");
                    return serial;
                }
            } else {
                String serial = Build.SERIAL;
                if (serial != null && !serial.isEmpty() && !serial.equals("unknown")) {
                    Log.d("DeviceSerial", "使用 Build.SERIAL 硬件序列号");
                    return serial;
                }
            }
        } catch (SecurityException e) {
            Log.e("DeviceSerial", "没有权限获取硬件序列号: " + e.getMessage());
        }
        Log.w("DeviceSerial", "无法获取硬件序列号，使用 ANDROID_ID 作为降级方案");
        // Last resort, with no exception handling around it.
        return Settings.Secure.getString(getContentResolver(), "android_id");
    }

    /**
     * Calls a static no-argument getSerial method on the vendor helper class by reflection, so
     * there is no compile-time dependency on that class; any failure, such as the class being
     * absent, is logged and returns null.
     */
    private String getSunmiSerial() {
        try {
            // 通过反射调用 Sunmi 的序列号接口
            Object serial = Class.forName("sunmi.sunmiui.utils.SunmiHelper")
                    .getMethod("getSerial")
                    .invoke(null);
            if (serial != null) {
                return serial.toString();
            }
        } catch (Exception e) {
            Log.e("SunmiSerial", "无法获取 Sunmi 序列号: " + e.getMessage());
        }
        return null;
    }

    /**
     * Powers the printer down, releases the LAN multicast lock and cancels any pending power-off
     * before replying true; the task finish and process kill run afterwards on the main looper.
     */
    private void closeK60Application(MethodChannel.Result result) {
        try {
            shutdownPrinter();
            releaseLanDiscoveryMulticastLock();
            if (printerPowerHandler != null && printerPowerOffRunnable != null) {
                printerPowerHandler.removeCallbacks(printerPowerOffRunnable);
            }
            Log.d("PrintService", "用户关闭程序，K60打印机已断电");
            result.success(true);
            // 稍作延迟，让结果先返回给 Flutter
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    finishAndRemoveTask();
                } finally {
                    // Placed in finally so the process is killed even if finishAndRemoveTask
                    // throws.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 250L);
        } catch (Exception e) {
            // Only failures in the synchronous shutdown steps reach this catch; an error inside
            // the delayed runnable happens after the reply has been sent.
            Log.e("PrinterService", "关闭K60程序失败: " + e.getMessage(), e);
            result.error("CLOSE_APP_ERROR", "关闭程序失败: " + e.getMessage(), null);
        }
    }

    /**
     * Pauses the scanner bridge, then shuts the printer down; super.onPause() sits in finally
     * because Android requires the super call even when the shutdown throws.
     */
    @Override
    protected void onPause() {
        if (scannerBroadcastBridge != null) {
            scannerBroadcastBridge.onPause();
        }
        try {
            shutdownPrinter();
            Log.d("PrintService", "Activity暂停，K60打印机已断电");
        } catch (Exception e) {
            Log.e("PrinterService", "Activity暂停时关闭K60打印机失败: " + e.getMessage(), e);
        } finally {
            super.onPause();
        }
    }

    /**
     * Shuts the printer down again on stop, so shutdownPrinter runs in both onPause and onStop;
     * super.onStop() is in finally for the same reason.
     */
    @Override
    protected void onStop() {
        try {
            shutdownPrinter();
            Log.d("PrintService", "Activity进入后台，K60打印机已断电");
        } catch (Exception e) {
            Log.e("PrinterService", "Activity进入后台时关闭K60打印机失败: " + e.getMessage(), e);
        } finally {
            super.onStop();
        }
    }

    /**
     * Disposes the scanner bridge before super.onDestroy(), then releases the multicast lock,
     * cancels the pending power-off and shuts the printer down; errors there are only logged.
     */
    @Override
    protected void onDestroy() {
        if (scannerBroadcastBridge != null) {
            scannerBroadcastBridge.dispose();
        }
        super.onDestroy();
        try {
            releaseLanDiscoveryMulticastLock();
            if (printerPowerHandler != null && printerPowerOffRunnable != null) {
                printerPowerHandler.removeCallbacks(printerPowerOffRunnable);
            }
            shutdownPrinter();
            Log.d("PrintService", "Activity销毁，打印机资源已清理");
        } catch (Exception e) {
            Log.e("PrinterService", "销毁时出错: " + e.getMessage(), e);
        }
    }
    /**
     * Prints the receipt for one sale read from wktech.db: the summary row, its detail rows in
     * sequence order, the currency symbol from prints and the header switches from possettings. An
     * unknown order number closes the cursor and database and answers NOT_FOUND; missing prints or
     * possettings rows keep the defaults set below.
     */
    private void handlePOSPrintReceipt(MethodCall call, MethodChannel.Result result) {
        try {
            // The printer check and paper-mode setup run before the database is opened, so a
            // failed check answers PRINT_ERROR without running any query.
            checkPrinterBeforePrint();
            configureHiposPaperMode(false);
            String saleOrderNumber = call.argument("saleOrderNumber");

            // 从数据库查询营收详情+商品明细
            SQLiteDatabase db = openOrCreateDatabase("wktech.db", MODE_PRIVATE, null);

            // 查询营收主表
            Cursor cursor = db.rawQuery(
                    "SELECT * FROM sale_summary WHERE sale_order_number = ?",
                    new String[]{saleOrderNumber}
            );

            if (!cursor.moveToFirst()) {
                cursor.close();
                db.close();
                result.error("NOT_FOUND", "Sale record not found", null);
                return;
            }

            // 查询商品明细
            Cursor itemsCursor = db.rawQuery(
                    "SELECT * FROM sale_details WHERE sale_order_number = ? ORDER BY sequence ASC",
                    new String[]{saleOrderNumber}
            );

            // 读取货币符号
            Cursor currencyCursor = db.rawQuery("SELECT currency_symbol FROM prints WHERE id = 1", null);
            // The default is kept when the prints row is missing or its symbol is null or empty.
            String currencySymbol = "€"; // 默认值
            if (currencyCursor.moveToFirst()) {
                String dbSymbol = currencyCursor.getString(currencyCursor.getColumnIndex("currency_symbol"));
                if (dbSymbol != null && !dbSymbol.isEmpty()) {
                    currencySymbol = dbSymbol;
                }
            }
            currencyCursor.close();

            // 读取打印设置
            Cursor settingsCursor = db.rawQuery(
                    "SELECT store_name, show_store_name, show_order_number FROM possettings WHERE id = 1",
                    null
            );
            String storeName = "";
            boolean showStoreName = false;
            // Without a settings row, no store-name header is printed and the order number is
            // shown; stored flags count as true only when they equal 1.
            boolean showOrderNumber = true;
            if (settingsCursor.moveToFirst()) {
                storeName = settingsCursor.getString(settingsCursor.getColumnIndex("store_name"));
                showStoreName = settingsCursor.getInt(settingsCursor.getColumnIndex("show_store_name")) == 1;
                showOrderNumber = settingsCursor.getInt(settingsCursor.getColumnIndex("show_order_number")) == 1;
            }
            settingsCursor.close();

            // 读取营收数据
            double totalAmount = cursor.getDouble(cursor.getColumnIndex("original_amount"));
            // original_amount is printed as Total and final_amount as the total after the sale
            // discount; their difference becomes the discount line below.
            double finalAmount = cursor.getDouble(cursor.getColumnIndex("final_amount"));
            double paidAmount = cursor.getDouble(cursor.getColumnIndex("total_payment"));
            double changeAmount = cursor.getDouble(cursor.getColumnIndex("change_amount"));
            String operator = cursor.getString(cursor.getColumnIndex("operator"));
            double discountPct = cursor.getDouble(cursor.getColumnIndex("discount_percentage"));
            String createdAt = cursor.getString(cursor.getColumnIndex("created_at"));

            if (manager != null) {
                // 打印店铺名称（如果启用显示）
                if (showStoreName) {
                    // An enabled header with a null or empty store name prints nothing, so no
                    // blank title line appears.
                    if (storeName != null && !storeName.isEmpty()) {
                        setAlignment(1);
                        setFontSize(40.0f);  // 调整为40号字体
                        setBold(true);
                        manager.PrintChars(storeName + "\n\n");
                        setBold(false);
                    }
                }

                setAlignment(0);
                setFontSize(24.0f);  // 设置基础字体大小为24号，适合58mm热敏纸

                // 打印单据信息（整洁格式）
                String formattedDate = (createdAt != null) ? createdAt.replace("T", " ").substring(0, 19) : "";
                // formattedDate swaps the T separator for a space and keeps the first 19
                // characters, which drops fractional seconds or a zone suffix from an ISO-style
                // timestamp; a null created_at prints an empty date.
                manager.PrintChars("Fecha: " + formattedDate + "\n");

                // 根据设置决定是否打印单号
                if (showOrderNumber) {
                    manager.PrintChars("No.POS" + saleOrderNumber + "\n");
                }

                // 打印操作员和商品总数
                manager.PrintChars("Operador: " + operator + "\n");
                // The piece count comes from the summary row's total_quantity, not from adding up
                // the detail rows.
                int totalPieces = cursor.getInt(cursor.getColumnIndex("total_quantity"));
                manager.PrintChars("Total piezas: " + totalPieces + "\n");

                manager.PrintChars("--------------------------------\n");

                // 打印商品明细表头（整洁格式）
                setBold(true);
                setFontSize(24.0f);  // 表头使用标准大小
                manager.PrintChars("Producto\n");
                manager.PrintChars("Cant.  Precio  Desc.  Importe\n");
                setBold(false);
                manager.PrintChars("--------------------------------\n");

                // 打印每个商品（完整信息）
                setFontSize(24.0f);  // 商品明细使用标准大小

                // Each detail row prints a bold barcode-and-name line, then a quantity, price,
                // discount and amount line, then a blank line.
                while (itemsCursor.moveToNext()) {
                    String barcode = itemsCursor.getString(itemsCursor.getColumnIndex("article_id"));
                    String productName = itemsCursor.getString(itemsCursor.getColumnIndex("name"));
                    int quantity = itemsCursor.getInt(itemsCursor.getColumnIndex("quantity"));
                    double price = itemsCursor.getDouble(itemsCursor.getColumnIndex("unit_price"));
                    double discountPercent = itemsCursor.getDouble(itemsCursor.getColumnIndex("discount"));
                    // The line amount is computed from quantity, unit price and percentage
                    // discount rather than read from the row: 2 × 3.50 at 10% gives 2 × 3.50 ×
                    // 0.90 = 6.30.
                    double lineAmount = quantity * price * (1 - discountPercent / 100);

                    // 准备各项内容
                    String barcodeDisplay = (barcode != null && barcode.length() > 13) ? barcode.substring(0, 13) : barcode;
                    // 动态计算可用于名称的最大长度，总宽度约31个字符
                    int maxNameLength = 31 - (barcodeDisplay != null ? barcodeDisplay.length() : 0);
                    // The barcode is cut to 13 characters and the name gets the rest of a
                    // 31-character budget: a 13-character barcode leaves 18 for the name, and a
                    // null barcode leaves 31.
                    String productNameDisplay = (productName.length() > maxNameLength) ? productName.substring(0, maxNameLength) : productName;

                    // 打印条码和商品名称（加粗或更醒目）
                    setBold(true);  // 条码和商品名加粗
                    // A null barcode prints as an empty string, so the line then starts with a
                    // single space.
                    String barcodeAndName = String.format("%s %s\n", (barcodeDisplay != null ? barcodeDisplay : ""), productNameDisplay);
                    manager.PrintChars(barcodeAndName);
                    setBold(false);  // 其他行取消加粗

                    // 打印数量、单价、折扣和小计（格式：数量 单价 折扣 小计，用货币符号）
                    String discountDisplay = (discountPercent > 0) ? String.format("%.0f%%", discountPercent) : "";
                    // The discount shows with no decimals and is blank when there is none; %.0f
                    // rounds half up, so 12.5 prints 13%, and %3s pads it to at least three
                    // characters.
                    String qtyPriceLine = String.format("%2d     %6.2f%s  %3s  %6.2f%s\n",
                            quantity, price, currencySymbol, discountDisplay, lineAmount, currencySymbol);
                    manager.PrintChars(qtyPriceLine);

                    manager.PrintChars("\n");  // 每个商品后换行
                }

                setBold(false);
                manager.PrintChars("--------------------------------\n");

                // 打印总计区域（整洁格式）
                setAlignment(0);
                setFontSize(24.0f);  // 总计使用标准大小
                setBold(true);

                // 打印总计、折扣、最终金额（如果有折扣）
                String totalLine = String.format("Total:        %.2f%s\n", totalAmount, currencySymbol);
                manager.PrintChars(totalLine);

                // The discount and final-total lines print only when the sale-level
                // discount_percentage is positive; otherwise Total is the only amount line before
                // Pagado.
                if (discountPct > 0) {
                    // The percentage is truncated for display, so 12.5 prints as 12, while the
                    // amount is original minus final: 50.00 − 45.00 prints -5.00.
                    int discPct_int = (int)discountPct;
                    double discAmt = totalAmount - finalAmount;
                    String discLine = String.format("Descuento(%d%%): -%.2f%s\n", discPct_int, discAmt, currencySymbol);
                    manager.PrintChars(discLine);
                    String finalLine = String.format("Total final:  %.2f%s\n", finalAmount, currencySymbol);
                    manager.PrintChars(finalLine);
                }

                // 打印支付和找零
                String paidLine = String.format("Pagado:        %.2f%s\n", paidAmount, currencySymbol);
                manager.PrintChars(paidLine);
                // Change prints only when positive, with a leading minus sign.
                if (changeAmount > 0) {
                    String changeLine = String.format("Cambio:        -%.2f%s\n", changeAmount, currencySymbol);
                    manager.PrintChars(changeLine);
                }

                setBold(false);
                manager.PrintChars("--------------------------------");

                // 打印感谢语（更大更醒目）
                setAlignment(1);
                setFontSize(28.0f);  // 感谢语使用28号字体
                setBold(true);
                manager.PrintChars("\n¡Gracias por su compra!\n");
                manager.PrintChars("¡Bienvenido de nuevo!\n\n\n");
                setBold(false);

                // 走纸（打印2行空行）
                manager.PrintLines(2);

                // Success is reported before the cursors and the database are closed below.
                result.success("Impresión exitosa");
            } else {
                result.error("PRINTER_NOT_CONNECTED", "Impresora no conectada", null);
            }

            // Reached after both the success branch and the not-connected branch, so the summary
            // cursor, the detail cursor and the database are closed in either case.
            cursor.close();
            itemsCursor.close();
            db.close();

        } catch (Exception e) {
            Log.e("PrintError", "Error de impresión: " + e.getMessage(), e);
            result.error("PRINT_ERROR", "Error de impresión: " + e.getMessage(), null);
        }
    }

    // 辅助方法：左侧补空格至指定长度
    private String padLeft(String str, int maxLength) {
        StringBuilder sb = new StringBuilder();
        int padLength = maxLength - str.length();
        for (int i = 0; i < padLength; i++) {
            sb.append(" ");
        }
        sb.append(str);
        return sb.toString();
    }

    /**
     * 检查打印机状态（可选的健康检查）
     */
    private void checkPrinterStatus(MethodChannel.Result result) {
        // Reports printer health as a boolean rather than an error: any exception from
        // checkPrinterBeforePrint becomes success(false).
        try {
            // 检查失败会抛出异常
            checkPrinterBeforePrint();
            result.success(true);
        } catch (Exception e) {
            Log.e("PrinterService", "检查打印机状态时出错: " + e.getMessage());
            result.success(false);
        }
    }

    /**
     * Reads print_mode and small_labe from the prints row with id 1 and replies with a map of
     * mode, small_labe and description; the reply uses the error path only if building it throws.
     */
    private void getPrinterMode(MethodChannel.Result result) {
        try {
            // 直接从数据库读取打印模式
            int printMode = 0;
            // The query runs in its own try, so a missing table or row is only logged and the
            // defaults 0 and 3 are returned with the 58×40 receipt-paper description.
            SQLiteDatabase db = openOrCreateDatabase("wktech.db", MODE_PRIVATE, null);
            int smallLabe = 3;
            try {
                Cursor cursor = db.rawQuery("SELECT print_mode, small_labe FROM prints WHERE id = 1", null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex("print_mode");
                    printMode = cursor.getInt(columnIndex);
                    int smallLabeIndex = cursor.getColumnIndex("small_labe");
                    smallLabe = cursor.getInt(smallLabeIndex);
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e("PrintService", "读取打印模式失败: " + e.getMessage());
            }

            Map<String, Object> modeInfo = new HashMap<>();
            modeInfo.put("mode", printMode);
            modeInfo.put("small_labe", smallLabe);  // ← 返回给 Flutter

            String modeDescription = "";
            // Mode 0 is receipt paper, with the 58×40 size added only when small_labe is 3; mode 2
            // maps small_labe 1, 2 and 3 to the 30×20, 40×30 and 58×40 label sizes, so mode 2 with
            // small_labe 1 gives the 30×20 label text; any other mode is unknown.
            if (printMode == 0) {
                if (smallLabe == 3) {
                    modeDescription = "小票纸模式（58×40mm标签）";
                } else {
                    modeDescription = "小票纸模式";
                }
            } else if (printMode == 2) {
                switch (smallLabe) {
                    case 1:
                        modeDescription = "标签模式（30×20mm）";
                        break;
                    case 2:
                        modeDescription = "标签模式（40×30mm）";
                        break;
                    case 3:
                        modeDescription = "标签模式（58×40mm）";
                        break;
                    default:
                        modeDescription = "标签模式（未知尺寸）";
                }
            } else {
                modeDescription = "未知模式";
            }
            modeInfo.put("description", modeDescription);

            Log.d("PrinterService", "获取打印模式: " + printMode + " - " + modeDescription);
            result.success(modeInfo);
        } catch (Exception e) {
            Log.e("PrinterService", "获取打印模式失败: " + e.getMessage(), e);
            result.error("GET_MODE_FAILED", "获取打印模式失败: " + e.getMessage(), null);
        }
    }

}

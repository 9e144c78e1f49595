/*
 * Turns Flutter method-channel requests into work on a Sunmi device. It prints sales receipts from
 * call arguments or from rows in a local SQLite database, reports printer readiness, and starts a
 * scanner activity whose result comes back through onActivityResult. Everything printer-related
 * goes through the shared sunmiPrinterService field. When that field is null, the receipt handlers
 * reply with an error and the status and mode helpers fall back. Each receipt is built between
 * enterPrinterBuffer and exitPrinterBuffer, so nothing is committed until every line has been
 * queued. Lifecycle callbacks pass resume, pause and destroy on to the scanner bridge and unbind
 * the printer service on destroy.
 */
package com.example.mistoer;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.util.Log;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;

public class SunmiActivity extends FlutterActivity {

    /**
     * Every printing and status path checks this for null before use; a null value yields
     * PRINTER_NOT_CONNECTED from the receipt handlers and false from checkPrinterStatus.
     */
    private SunmiPrinterService sunmiPrinterService;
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
        // Results with any other request code, or with no data intent, are ignored, and no reply
        // is sent for them.
        if (requestCode == 1 && data != null) {
            // The "data" extra is read as a list of string maps, and the VALUE entry of each map
            // is handed to the stored reply in list order.
            ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) data.getExtras().getSerializable("data");
            if (list != null && scanResult != null) {
                for (HashMap<String, String> map : list) {
                    String value = map.get("VALUE");
                    scanResult.success(value);
                }
            }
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

}

/*
 * Prints one product label on a Hipos device in answer to a Flutter method-channel call. The
 * handler reads the product strings from the call and loads layout settings from the row with id 1
 * in the prints table of the app's private SQLite database. It then drives the shared
 * PrinterManager through one of several layouts, setting alignment, size and bold before each text
 * or image it sends. The layout is chosen first by print_mode and small_labe, then by the 58x40
 * shelf mode and discount_label_mode. The call is answered exactly once: success after the last
 * printer command, or PRINT_ERROR when anything throws.
 */
package com.example.mistoer;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;
import com.rsk.printerlibrary.PrinterManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Flutter activity whose manager field is the single printer handle that every print step in this
 * class writes through.
 */
public class HiposActivity extends FlutterActivity {

    /**
     * Every branch below calls this without a null check, so it must be assigned before
     * handlePrintLabelInternal runs; a null here becomes a NullPointerException that the outer
     * catch reports as PRINT_ERROR.
     */
    private PrinterManager manager;

    // 打印标签核心逻辑
    private void handlePrintLabelInternal(MethodCall call, MethodChannel.Result result) {
        // The outer try wraps the whole handler so that any exception becomes one result.error
        // call instead of escaping to the channel. articuloID, nombreES and codigoBarra have their
        // length read without null checks in most layouts, so callers must always send them.
        try {
            // 提取参数
            String productNumberLabel = call.argument("productNumberLabel");
            String productNameLabel = call.argument("productNameLabel");
            String retailPriceLabel = call.argument("retailPriceLabel");
            String memberPriceLabel = call.argument("memberPriceLabel");
            String dualRetailPriceLabel = call.argument("dualRetailPriceLabel");
            String dualMemberPriceLabel = call.argument("dualMemberPriceLabel");
            
            // 双价标签名称（去掉首尾空格，null 时为空）
            String dualRetailPriceLabelTrimmed;
            // Null becomes the empty string so that later concatenations such as
            // dualRetailPriceLabelTrimmed + formattedRetailPrice print just the price instead of
            // the text "null". For example, "  PVP " becomes "PVP", and the caption then runs
            // straight into the price with no separator.
            if (dualRetailPriceLabel == null) {
                dualRetailPriceLabelTrimmed = "";
            } else {
                dualRetailPriceLabelTrimmed = dualRetailPriceLabel.trim(); // 去掉首尾空格
            }
            String dualMemberPriceLabelTrimmed;
            if (dualMemberPriceLabel == null) {
                dualMemberPriceLabelTrimmed = "";
            } else {
                dualMemberPriceLabelTrimmed = dualMemberPriceLabel.trim(); // 去掉首尾空格
            }
            
            // All values arrive as strings. The two main prices are formatted later through
            // formatPriceWithCurrency; precioEspecial is parsed locally with Double.parseDouble
            // only when building the special-price/unit text.
            String articuloID = call.argument("articuloID");
            String nombreES = call.argument("nombreES");
            String codigoBarra = call.argument("codigoBarra");
            String precioDetalle = call.argument("precioDetalle");
            String precioMayor = call.argument("precioMayor");
            String precioEspecial = call.argument("precioEspecial");
            String unidadNombre = call.argument("unidadNombre");

            // 打开 SQLite 数据库，获取打印设置
            SQLiteDatabase db = openOrCreateDatabase("wktech.db", MODE_PRIVATE, null);
            // small_labe only matters when print_mode is 2. Value 1 selects the compact label, 2
            // selects the 40x30 layouts, and any other value, including this default of 3, falls
            // through to the 58x40 layouts.
            int smallLabe = 3; // 初始化默认值

            // notes holds the stored beizhu text that is printed beside the article id in the
            // bottom blocks. storeName can end up null when the column is NULL, which is why every
            // store-name print checks for null first.
            String storeName = "", notes = ""; // 初始化变量
            boolean showStoreName = true; // 店名显示设置，默认显示
            boolean showArticuloID = true; // 货号显示设置，默认显示
            // print_mode 2 means label stock with black-mark search, and 0 means receipt paper.
            // Any other value matches neither branch, so nothing reaches the printer, yet success
            // is still returned. font is used only by the compact label's price line.
            int printMode = 0, font = 40, priceFontSize40x30 = 80, lineSpacing40x30 = 0;
            // Only the values 0 and 2 are treated specially when choosing the labe pair. Any other
            // value takes the discount pair, but only 1 selects the discount layout in the 58x40
            // branches; for example, a stored 3 prints the standard layout using the discount
            // pair.
            int discountLabelMode = 0; // 标签显示模式：0-标准，1-折扣，2-红色
            String currencySymbol = "€"; // 默认货币符号
            // The special-price text built further down applies the same test. For example, symbol
            // € with position 1 gives "€2.50", and position 2 gives "2.50€".
            int currencySymbolPosition = 1; // 默认货币符号位置：1-前置，其他-后置
            
            // 折扣标签设置（labe1/labe2 列）
            int labe1 = 2, labe2 = 1;
            // 标准标签设置，根据标签模式替换为当前生效的标签设置
            int selectedLabe1 = 2, selectedLabe2 = 1;
            // This red-label pair is copied into selectedLabe1/selectedLabe2 only when
            // discount_label_mode is 2 and the full settings query succeeded.
            int doubleRowLabelLabe1 = 2, doubleRowLabelLabe2 = 1;
            
            // 各模式字号参数（默认值）
            int standardPriceFontSize = 100;
            int standardWholesalePriceFontSize = 80; // 批发价字号，独立控制
            int standardRetailPriceLabelFontSize = 30; // 零售价名称字号
            int standardWholesalePriceLabelFontSize = 30; // 批发价名称字号
            int standardStoreNameFontSize = 30;
            int standardProductNameFontSize = 27;
            int discountPriceFontSize = 70;
            int discountWholesalePriceFontSize = 40;
            int discountStoreNameFontSize = 30;
            int discountProductNameFontSize = 24;
            int doubleRowPriceFontSize = 100;
            int doubleRowStoreNameFontSize = 45;
            int dualPriceLabelFontSize = 30; // 初始化默认值
            // 0 keeps the normal layouts. Exactly 1 or 2 sends both the label-stock 58x40 branch
            // and the receipt branch to printHiposReference58x40Mode with the shelf settings
            // below.
            int shelfLabel58x40Mode = 0; // K60货架/商品标签模式，默认标准打印方式
            int hideProductNameInShelfMode = 0;
            int hidePriceInShelfMode = 0;
            // These shelf defaults apply only when the shelf query finds no row. Values that are
            // read are clamped: barcode height to 30..100, top blank lines to 0..10, and article
            // font to 30..160.
            int shelfBarcodeHeight = 60;
            int shelfTopBlankLines = 0;
            int shelfArticleFontSize = 50;

            // 读取完整打印设置，失败时改用基本查询
            try {
                // One query names every known column. If any of them is absent from the table,
                // rawQuery throws, and control moves to the reduced query in the catch. Columns
                // are looked up by name below, so their order in this SELECT does not matter.
                String safeQuery = "SELECT store_name, labe1, labe2, print_mode, beizhu, small_labe, font, dual_price_label_font_size, " +
                                   "price_font_size_58x40, price_font_size_40x30, line_spacing_40x30, store_name_font_size_58x40, " +
                                   "discount_label_mode, standard_label_labe1, standard_label_labe2, " +
                                   "double_row_label_labe1, double_row_label_labe2, show_store_name, " + 
                                   "show_articulo_id, " +
                                   "standard_price_font_size, standard_wholesale_price_font_size, " +
                                   "standard_retail_price_label_font_size, standard_wholesale_price_label_font_size, " +
                                   "standard_store_name_font_size, standard_product_name_font_size, " +
                                   "discount_price_font_size, discount_wholesale_price_font_size, " +
                                   "discount_store_name_font_size, discount_product_name_font_size, " +
                                   "double_row_price_font_size, double_row_store_name_font_size, " +
                                   "double_row_store_name_font_type, double_row_store_name_font_family, " +
                                   "currency_symbol, currency_symbol_position " +
                                   "FROM prints WHERE id = 1";
                Cursor safeCursor = db.rawQuery(safeQuery, null);
                // Only the first row is read. If the row is missing, every variable keeps its
                // default, but the mode selection after this block still runs with
                // discountLabelMode at 0.
                if (safeCursor != null && safeCursor.moveToFirst()) {
                    storeName = safeCursor.getString(safeCursor.getColumnIndex("store_name"));
                    labe1 = safeCursor.getInt(safeCursor.getColumnIndex("labe1"));
                    labe2 = safeCursor.getInt(safeCursor.getColumnIndex("labe2"));
                    printMode = safeCursor.getInt(safeCursor.getColumnIndex("print_mode"));
                    notes = safeCursor.getString(safeCursor.getColumnIndex("beizhu"));
                    smallLabe = safeCursor.getInt(safeCursor.getColumnIndex("small_labe"));
                    font = safeCursor.getInt(safeCursor.getColumnIndex("font"));
                    dualPriceLabelFontSize = safeCursor.getInt(safeCursor.getColumnIndex("dual_price_label_font_size"));
                    safeCursor.getInt(safeCursor.getColumnIndex("price_font_size_58x40"));
                    priceFontSize40x30 = safeCursor.getInt(safeCursor.getColumnIndex("price_font_size_40x30"));
                    lineSpacing40x30 = safeCursor.getInt(safeCursor.getColumnIndex("line_spacing_40x30"));
                    safeCursor.getInt(safeCursor.getColumnIndex("store_name_font_size_58x40"));
                    discountLabelMode = safeCursor.getInt(safeCursor.getColumnIndex("discount_label_mode"));
                    selectedLabe1 = safeCursor.getInt(safeCursor.getColumnIndex("standard_label_labe1"));
                    selectedLabe2 = safeCursor.getInt(safeCursor.getColumnIndex("standard_label_labe2"));
                    doubleRowLabelLabe1 = safeCursor.getInt(safeCursor.getColumnIndex("double_row_label_labe1"));
                    doubleRowLabelLabe2 = safeCursor.getInt(safeCursor.getColumnIndex("double_row_label_labe2"));
                    standardPriceFontSize = safeCursor.getInt(safeCursor.getColumnIndex("standard_price_font_size"));
                    standardWholesalePriceFontSize = safeCursor.getInt(safeCursor.getColumnIndex("standard_wholesale_price_font_size"));
                    standardRetailPriceLabelFontSize = safeCursor.getInt(safeCursor.getColumnIndex("standard_retail_price_label_font_size"));
                    standardWholesalePriceLabelFontSize = safeCursor.getInt(safeCursor.getColumnIndex("standard_wholesale_price_label_font_size"));
                    standardStoreNameFontSize = safeCursor.getInt(safeCursor.getColumnIndex("standard_store_name_font_size"));
                    standardProductNameFontSize = safeCursor.getInt(safeCursor.getColumnIndex("standard_product_name_font_size"));
                    // 确保standardProductNameFontSize在16-36范围内
                    standardProductNameFontSize = Math.max(16, Math.min(standardProductNameFontSize, 36));
                    discountPriceFontSize = safeCursor.getInt(safeCursor.getColumnIndex("discount_price_font_size"));
                    discountWholesalePriceFontSize = safeCursor.getInt(safeCursor.getColumnIndex("discount_wholesale_price_font_size"));
                    discountStoreNameFontSize = safeCursor.getInt(safeCursor.getColumnIndex("discount_store_name_font_size"));
                    discountProductNameFontSize = safeCursor.getInt(safeCursor.getColumnIndex("discount_product_name_font_size"));
                    // 确保discountProductNameFontSize在16-36范围内
                    discountProductNameFontSize = Math.max(16, Math.min(discountProductNameFontSize, 36));
                    doubleRowPriceFontSize = safeCursor.getInt(safeCursor.getColumnIndex("double_row_price_font_size"));
                    doubleRowStoreNameFontSize = safeCursor.getInt(safeCursor.getColumnIndex("double_row_store_name_font_size"));
                    safeCursor.getInt(safeCursor.getColumnIndex("double_row_store_name_font_type"));
                    safeCursor.getString(safeCursor.getColumnIndex("double_row_store_name_font_family"));
                    // Both flags are stored as integers, and only exactly 1 counts as true, so a
                    // stored 0 or 2 hides the store name or the article id.
                    showStoreName = safeCursor.getInt(safeCursor.getColumnIndex("show_store_name")) == 1;
                    showArticuloID = safeCursor.getInt(safeCursor.getColumnIndex("show_articulo_id")) == 1;
                    // 读取货币符号和位置设置
                    String readCurrencySymbol = safeCursor.getString(safeCursor.getColumnIndex("currency_symbol"));
                    // A NULL currency_symbol keeps the euro default. Any stored text, including
                    // symbols placed after the number, is used as given.
                    if (readCurrencySymbol != null) {
                        currencySymbol = readCurrencySymbol;
                    }
                    currencySymbolPosition = safeCursor.getInt(safeCursor.getColumnIndex("currency_symbol_position"));
                    Log.d("PrintService", "读取独立标签设置 - 标准标签: labe1=" + selectedLabe1 + ", labe2=" + selectedLabe2);
                    Log.d("PrintService", "读取独立标签设置 - 红色标签: labe1=" + doubleRowLabelLabe1 + ", labe2=" + doubleRowLabelLabe2);
                    Log.d("PrintService", "读取各模式字号 - 标准: 零售价=" + standardPriceFontSize + ", 批发价=" + standardWholesalePriceFontSize + ", 零售价名称=" + standardRetailPriceLabelFontSize + ", 批发价名称=" + standardWholesalePriceLabelFontSize + ", 店铺=" + standardStoreNameFontSize + ", 商品名称=" + standardProductNameFontSize);
                    Log.d("PrintService", "读取各模式字体大小 - 折扣: 零售价=" + discountPriceFontSize + ", 批发价=" + discountWholesalePriceFontSize + ", 店铺=" + discountStoreNameFontSize + ", 商品名称=" + discountProductNameFontSize);
                    Log.d("PrintService", "读取各模式字体大小 - 双排: 价格=" + doubleRowPriceFontSize + ", 店铺=" + doubleRowStoreNameFontSize);
                    Log.d("PrintService", "读取红色标签双价名称字号: " + dualPriceLabelFontSize);
                    Log.d("PrintService", "读取店名显示设置: " + showStoreName);
                    Log.d("PrintService", "读取货号显示设置: " + showArticuloID);
                    safeCursor.close();
                }
                
                // 根据标签模式选择生效的标签设置
                if (discountLabelMode == 0) {
                    Log.d("PrintService", "使用标准标签设置: labe1=" + selectedLabe1 + ", labe2=" + selectedLabe2);
                } else if (discountLabelMode == 2) {
                    Log.d("PrintService", "使用红色标签设置: labe1=" + doubleRowLabelLabe1 + ", labe2=" + doubleRowLabelLabe2);
                    selectedLabe1 = doubleRowLabelLabe1;
                    selectedLabe2 = doubleRowLabelLabe2;
                } else {
                    Log.d("PrintService", "使用折扣标签设置: labe1=" + labe1 + ", labe2=" + labe2);
                    selectedLabe1 = labe1;
                    selectedLabe2 = labe2;
                }
            } catch (Exception e) {
                // In this fallback discountLabelMode stays 0 and selectedLabe1/selectedLabe2 stay
                // 2 and 1, so the standard single retail-price layout runs. Only the store name,
                // print mode, notes, small_labe, font and the 40x30 price size and spacing are
                // refreshed.
                Log.e("PrintService", "查询包含discount_label_mode的SQL失败，尝试使用基本查询: " + e.getMessage());
                String basicQuery = "SELECT store_name, labe1, labe2, print_mode, beizhu, small_labe, font, " +
                                   "price_font_size_58x40, price_font_size_40x30, line_spacing_40x30, store_name_font_size_58x40 " +
                                   "FROM prints WHERE id = 1";
                // This query has no catch of its own. If it also fails, the exception goes to the
                // outer handler and the call ends with PRINT_ERROR before anything is printed.
                Cursor basicCursor = db.rawQuery(basicQuery, null);
                if (basicCursor != null && basicCursor.moveToFirst()) {
                    storeName = basicCursor.getString(basicCursor.getColumnIndex("store_name"));
                    basicCursor.getInt(basicCursor.getColumnIndex("labe1"));
                    basicCursor.getInt(basicCursor.getColumnIndex("labe2"));
                    printMode = basicCursor.getInt(basicCursor.getColumnIndex("print_mode"));
                    notes = basicCursor.getString(basicCursor.getColumnIndex("beizhu"));
                    smallLabe = basicCursor.getInt(basicCursor.getColumnIndex("small_labe"));
                    font = basicCursor.getInt(basicCursor.getColumnIndex("font"));
                    basicCursor.getInt(basicCursor.getColumnIndex("price_font_size_58x40"));
                    priceFontSize40x30 = basicCursor.getInt(basicCursor.getColumnIndex("price_font_size_40x30"));
                    lineSpacing40x30 = basicCursor.getInt(basicCursor.getColumnIndex("line_spacing_40x30"));
                    basicCursor.getInt(basicCursor.getColumnIndex("store_name_font_size_58x40"));
                    basicCursor.close();
                }
                // 基本查询模式下沿用标准标签设置
                Log.d("PrintService", "基本查询模式，使用默认标准标签设置: labe1=" + selectedLabe1 + ", labe2=" + selectedLabe2 + ", showArticuloID=" + showArticuloID);
            }
            
            // 读取 58x40 K60 货架/商品标签设置
            try (Cursor shelfCursor = db.rawQuery(
                    "SELECT label_58x40_mode, hide_product_name_in_shelf_mode, hide_price_in_shelf_mode, " +
                        "shelf_mode_barcode_height, shelf_mode_top_blank_lines, shelf_mode_article_font_size " +
                        "FROM prints WHERE id = 1",
                    null)) {
                if (shelfCursor.moveToFirst()) {
                    shelfLabel58x40Mode = shelfCursor.getInt(shelfCursor.getColumnIndex("label_58x40_mode"));
                    hideProductNameInShelfMode = shelfCursor.getInt(shelfCursor.getColumnIndex("hide_product_name_in_shelf_mode"));
                    hidePriceInShelfMode = shelfCursor.getInt(shelfCursor.getColumnIndex("hide_price_in_shelf_mode"));
                    // Math.max(lo, Math.min(hi, v)) clamps the value into [lo, hi]. For example, a
                    // barcode height of 120 becomes 100, 10 becomes 30, and 60 stays 60.
                    shelfBarcodeHeight = Math.max(30, Math.min(100, shelfCursor.getInt(shelfCursor.getColumnIndex("shelf_mode_barcode_height"))));
                    shelfTopBlankLines = Math.max(0, Math.min(10, shelfCursor.getInt(shelfCursor.getColumnIndex("shelf_mode_top_blank_lines"))));
                    shelfArticleFontSize = Math.max(30, Math.min(160, shelfCursor.getInt(shelfCursor.getColumnIndex("shelf_mode_article_font_size"))));
                }
            } catch (Exception shelfEx) {
                android.util.Log.w("PrintService", "读取K60 58x40货架/商品标签设置失败: " + shelfEx.getMessage());
                // The reset forces the normal layouts even if the exception happened after
                // label_58x40_mode had already been assigned.
                shelfLabel58x40Mode = 0;
            }

            // Called before any print command. It receives true only for label stock (print_mode
            // 2); receipt paper and any other mode pass false.
            configureHiposPaperMode(printMode == 2);

            // Compact label: an optional bold store name at size 30, then one price at the
            // configured font size. When both or neither labe values are 2, the price line is
            // skipped and only the store name is printed.
            if (smallLabe == 1 && printMode == 2) {
                // 打开黑标寻址
                manager.OpenBlackSearch();
                
                // 发送走纸命令
                manager.PrintChars("\n");
                
                setAlignment(1); // 居中对齐
                setFontSize(30); // 设置字体大小为 30

                // Bold is turned off right after the store name so the price is not bold. The
                // store line is skipped when the name is null or empty, or when show_store_name is
                // not 1.
                setBold(true);
                // 店铺名
                if (showStoreName && storeName != null && !storeName.isEmpty()) {
                    manager.PrintChars(storeName + "\n");
                }
                setBold(false);

                // 价格
                setAlignment(1); // 居中对齐
                setFontSize(font); // 设置字体

                // 格式化价格显示
                String formattedPriceDetalle = formatPriceWithCurrency(precioDetalle, currencySymbol, currencySymbolPosition);
                String formattedPriceMayor = formatPriceWithCurrency(precioMayor, currencySymbol, currencySymbolPosition);
                
                // Exactly one side must be 2. For example, labe1=2 with labe2=1 prints the retail
                // price, while labe1=2 with labe2=2 prints nothing.
                if (selectedLabe1 == 2 && selectedLabe2 != 2) {
                    manager.PrintChars(formattedPriceDetalle + "\n");
                } else if (selectedLabe2 == 2 && selectedLabe1 != 2) {
                    manager.PrintChars(formattedPriceMayor + "\n");
                }
                
                // 关闭黑标寻址
                manager.PrintBlackSearch();

            } else if (smallLabe == 2 && printMode == 2) {
                // 获取40*30mm标签渲染模式
                int label40x30Mode;
                // label_40x30_mode is read only here and outside any inner try. A missing column
                // therefore throws straight to the outer handler before black-mark search is
                // opened. With no row, the standard 40x30 layout is used.
                String modeQuery = "SELECT label_40x30_mode FROM prints WHERE id = 1";
                Cursor modeCursor = db.rawQuery(modeQuery, null);
                if (modeCursor != null && modeCursor.moveToFirst()) {
                    label40x30Mode = modeCursor.getInt(modeCursor.getColumnIndex("label_40x30_mode"));
                    modeCursor.close();
                } else {
                    label40x30Mode = 0; // 默认标准模式
                }
                
                // 打开黑标寻址
                manager.OpenBlackSearch();
                
                // 根据模式选择不同的打印逻辑
                if (label40x30Mode == 1) {
                    // 简化模式：只打印商品编码和价格，适合大字体
                    Log.d("PrintService", "40*30mm使用简化模式打印: REF:" + articuloID);
                    
                    // 第一行：商品编码 (居中，大字体加粗)
                    int addressLen = articuloID.length();
                    // Up to 12 characters fit on one REF line, and the font steps down with
                    // length: up to 5 gives 60, exactly 6 gives 55, 7–8 gives 50, 9–10 gives 40,
                    // and 11–12 gives 35. For example, "AB1234" (6 characters) prints "REF:AB1234"
                    // at size 55.
                    if (addressLen <= 12) {
                        setAlignment(1); // 居中对齐
                        
                        // 构建REF显示文本
                        String refText = "REF:" + articuloID;
                        int refLength = refText.length();
                        
                        // 根据货号长度动态调整字体大小
                        int dynamicFontSize;
                        if (addressLen <= 5) {
                            dynamicFontSize = 60; // 货号短，使用大字体
                        } else if (addressLen == 6) {
                            dynamicFontSize = 55;
                            Log.d("PrintService", "检测到6位货号，设置特殊字体大小: " + dynamicFontSize);
                        } else if (addressLen <= 8) {
                            dynamicFontSize = 50; // 货号中等
                        } else if (addressLen <= 10) {
                            dynamicFontSize = 40; // 货号较长
                        } else {
                            dynamicFontSize = 35; // 货号很长
                        }
                        
                        // 检测宽字符，如果有则适当缩小字体
                        boolean hasWideChar = false;
                        for (char c : articuloID.toCharArray()) {
                            if (c == 'W' || c == 'M' || c == 'm' || c == 'w') {
                                hasWideChar = true;
                                break;
                            }
                        }
                        if (hasWideChar && dynamicFontSize > 40) {
                            dynamicFontSize = Math.max(40, dynamicFontSize - 5);
                            Log.d("PrintService", "货号包含宽字符，字体调整为: " + dynamicFontSize);
                        }
                        
                        Log.d("PrintService", "REF行长度: " + refLength + ", 货号长度: " + addressLen + ", 使用字体大小: " + dynamicFontSize);
                        
                        setFontSize(dynamicFontSize);
                        setBold(true);
                        
                        manager.PrintChars(refText + "\n");
                        
                        setBold(false);
                    } else {
                        // 货号超过12个字符时，使用两行模式
                        Log.d("PrintService", "货号较长，使用两行模式");
                        
                        // 第一行：REF (居中，大字体)
                        setAlignment(1);
                        setFontSize(60);
                        setBold(true);
                        manager.PrintChars("REF:" + "\n");
                        
                        // 第二行：货号，字体随长度缩小
                        int secondLineFontSize;
                        if (addressLen > 20) {
                            secondLineFontSize = 24; // 极长货号
                        } else if (addressLen > 18) {
                            secondLineFontSize = 26; // 超长货号
                        } else if (addressLen > 15) {
                            secondLineFontSize = 30; // 很长货号
                        } else {
                            secondLineFontSize = 50; // 13-15位货号
                        }
                        Log.d("PrintService", "两行模式货号长度: " + addressLen + ", 第二行字体大小: " + secondLineFontSize);
                        setFontSize(secondLineFontSize);
                        manager.PrintChars(articuloID + "\n");
                        setBold(false);
                    }
                    
                    setAlignment(1); // 确保居中对齐
                    
                    // 使用用户自定义的行间距参数
                    for (int i = 0; i < lineSpacing40x30; i++) {
                        manager.PrintChars("\n");
                    }
                    
                    // 价格显示模式
                    String formattedPriceDetalle = formatPriceWithCurrency(precioDetalle, currencySymbol, currencySymbolPosition);
                    String formattedPriceMayor = formatPriceWithCurrency(precioMayor, currencySymbol, currencySymbolPosition);
                    
                    // 选择要打印的价格（如果两个价格标签都选中，默认使用零售价）
                    String priceToPrint = "";
                    if (selectedLabe1 == 2 && selectedLabe2 != 2) {
                        // 只选中零售价标签
                        priceToPrint = formattedPriceDetalle;
                    } else if (selectedLabe2 == 2 && selectedLabe1 != 2) {
                        // 只选中批发价标签
                        priceToPrint = formattedPriceMayor;
                    } else if (selectedLabe1 == 1 && selectedLabe2 == 1) {
                        // 两个标签都选中时，默认使用零售价
                        priceToPrint = formattedPriceDetalle;
                    }
                    
                    if (!priceToPrint.isEmpty()) {
                        printPriceAsImage(priceToPrint, priceFontSize40x30);
                    }
                    
                } else {
                    // 标准模式 - 横向排版：左侧货号，右侧信息
                    Log.d("PrintService", "40*30mm使用标准模式打印");
                    
                    // 第一行：店铺名（居中，加粗）
                    setAlignment(1);
                    setFontSize(26);
                    setBold(true);
                    if (showStoreName && storeName != null && !storeName.isEmpty()) {
                        manager.PrintChars(storeName + "\n");
                    }
                    setBold(false);
                    
                    // 第二行：商品名称
                    setAlignment(0);
                    setFontSize(20);
                    String productName = nombreES;
                    // The product name is cut to its first 28 characters. For example, a
                    // 35-character name loses its last 7. The check also means nombreES must not
                    // be null.
                    if (productName.length() > 28) {
                        productName = productName.substring(0, 28);
                    }
                    manager.PrintChars(productName + "\n");
                    
                    // 第三行：价格 - 统一使用图像打印
                    String formattedPriceDetalle = formatPriceWithCurrency(precioDetalle, currencySymbol, currencySymbolPosition);
                    String formattedPriceMayor = formatPriceWithCurrency(precioMayor, currencySymbol, currencySymbolPosition);
                    String priceToPrint = "";
                    // Only a single selected price prints here. Both labe values set to 1 leave
                    // priceToPrint empty, so this layout never shows two prices.
                    if (selectedLabe1 == 2 && selectedLabe2 != 2) {
                        priceToPrint = formattedPriceDetalle;
                    } else if (selectedLabe2 == 2 && selectedLabe1 != 2) {
                        priceToPrint = formattedPriceMayor;
                    }
                    
                    if (!priceToPrint.isEmpty()) {
                        printPriceAsImage(priceToPrint, priceFontSize40x30);
                    }
                    
                    // 判断是否需要调换显示（货号>10位数，条码<10位数）
                    boolean needSwapInStandard = articuloID.length() > 10 && codigoBarra.length() < 10;
                    
                    // 只有当货号和条码都大于10位数时才隐藏货号显示
                    boolean finalShowArticuloID = showArticuloID;
                    String finalArticuloID = articuloID;
                    String finalCodigoBarra = codigoBarra;
                    
                    if (articuloID.length() > 10 && codigoBarra.length() > 10) {
                        // 货号和条码都大于10位数，隐藏货号显示，只显示备注
                        finalShowArticuloID = false;
                        finalArticuloID = "";
                        Log.d("PrintService", "40*30标准模式：货号和条码都大于10位，隐藏货号显示");
                    } else if (needSwapInStandard) {
                        // 货号>10位数且条码<10位数：调换条码和货号的显示值
                        finalArticuloID = codigoBarra;
                        Log.d("PrintService", "40*30标准模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + finalArticuloID + ", 右侧显示:" + articuloID);
                        finalCodigoBarra = articuloID;
                    }
                    
                    // The raw, untrimmed notes are passed along with the special price, unit and
                    // currency settings. If the returned bitmap is null, this block is skipped and
                    // the barcode still prints.
                    Bitmap topLayoutBitmap = createHorizontalLayoutBitmap(finalArticuloID, notes, finalShowArticuloID, precioEspecial, unidadNombre, currencySymbol, currencySymbolPosition);
                    if (topLayoutBitmap != null) {
                        setAlignment(1); // 居中对齐
                        manager.PrintBitmap(topLayoutBitmap);
                    }
                    
                    // 最下方：条码（居中）- 使用最终的条码值
                    setAlignment(1); // 居中对齐
                    // Height 30 and type 2 are the barcode arguments used by every layout in this
                    // handler. After a swap, this is the long article id.
                    printBarCode(finalCodigoBarra, 30, 2); // 高度30，条码类型2
                }
                
                // 关闭黑标寻址
                manager.PrintBlackSearch();

            } else if (printMode == 2) {
                // 58*40mm 标签纸打印
                manager.OpenBlackSearch();

                // Shelf modes 1 and 2 bypass all normal 58x40 layouts. Any other value, including
                // 0 after a failed shelf read, routes by discount_label_mode.
                if (shelfLabel58x40Mode != 1 && shelfLabel58x40Mode != 2) {
                    // Discount layout: the store name image (printed even when show_store_name is
                    // off), the product name with its caption, then one bitmap holding both the
                    // member and retail prices, whatever labe1/labe2 say. The bottom block
                    // follows.
                    if (discountLabelMode == 1) {
                        Log.d("PrintService", "58*40mm使用折扣标签模式打印，强制双价显示");
                        
                        // 打印店铺名（折扣模式固定顶部）
                        printStoreNameAsImage(storeName, discountStoreNameFontSize);
                        
                        // 商品名称使用图片打印，保证中文显示
                        setAlignment(0); // 左对齐
                        String processedProductName = nombreES;
                        // The product name is limited to 32 characters in all 58x40 and receipt
                        // layouts. For example, a 40-character name keeps its first 32.
                        if (processedProductName.length() > 32) {
                            processedProductName = processedProductName.substring(0, 32);
                        }
                        printProductNameAsImage(productNameLabel + processedProductName, discountProductNameFontSize);
                        
                        // 根据设置格式化价格（支持货币符号位置）
                        String formattedRetailPrice = formatPriceWithCurrency(precioDetalle, currencySymbol, currencySymbolPosition);
                        String formattedMemberPrice = formatPriceWithCurrency(precioMayor, currencySymbol, currencySymbolPosition);
                        // 使用删除线打印折扣价格
                        Bitmap strikethroughBitmap = createStrikethroughPriceBitmap(dualMemberPriceLabelTrimmed + formattedMemberPrice, 
                                                                                    dualRetailPriceLabelTrimmed + formattedRetailPrice, 
                                                                                    discountPriceFontSize, 
                                                                                    discountWholesalePriceFontSize);
                        if (strikethroughBitmap != null) {
                            setAlignment(0); // 左对齐
                            manager.PrintBitmap(strikethroughBitmap);
                            manager.PrintChars("\n");
                        } else {
                            // 位图生成失败时改用文字分行打印
                            setAlignment(0); // 左对齐
                            setFontSize(discountWholesalePriceFontSize);
                            setBold(true);
                            String strikethroughLine = "✗" + dualMemberPriceLabelTrimmed + formattedMemberPrice + "✗";
                            manager.PrintChars(strikethroughLine + "\n");
                            
                            setFontSize(discountPriceFontSize);
                            setAlignment(2); // 右对齐
                            manager.PrintChars(dualRetailPriceLabelTrimmed + formattedRetailPrice + "\n");
                        }
                        setBold(false);
                        
                        // 判断是否需要调换显示（货号>10位数，条码<10位数）
                        boolean needSwapInDiscount = articuloID.length() > 10 && codigoBarra.length() < 10;
                        
                        // 只有当货号和条码都大于10位数时才隐藏货号显示
                        boolean finalShowArticuloID = showArticuloID;
                        String finalArticuloID = articuloID;
                        String finalCodigoBarra = codigoBarra;
                        
                        if (articuloID.length() > 10 && codigoBarra.length() > 10) {
                            // 货号和条码都大于10位数，隐藏货号显示，只显示备注
                            Log.d("PrintService", "折扣标签模式：货号和条码都大于10位，隐藏货号显示");
                            finalArticuloID = "";
                            finalShowArticuloID = false;
                        } else if (needSwapInDiscount) {
                            // 货号>10位数且条码<10位数：调换条码和货号的显示值
                            Log.d("PrintService", "折扣标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                            finalArticuloID = codigoBarra;
                            finalCodigoBarra = articuloID;
                        }
                        
                        // Builds the text left of the barcode. It is the trimmed id when the id is
                        // shown and not blank. Otherwise, only when the id is hidden and a unit
                        // exists, it becomes special price/unit or just the unit. For example, a
                        // hidden id with precioEspecial "2.5", unit "kg", € and position 1 gives
                        // "€2.50/kg", while "oferta" gives "oferta/kg". A shown but blank id
                        // leaves the text empty.
                        String finalNotes = (notes != null) ? notes.trim() : "";
                        String finalArticuloBeizhu = "";
                        if (finalShowArticuloID && finalArticuloID != null && !finalArticuloID.trim().isEmpty()) {
                            finalArticuloBeizhu = finalArticuloID.trim();
                        } else if (!finalShowArticuloID && unidadNombre != null && !unidadNombre.trim().isEmpty()) {
                            // 不显示货号时，显示特价/单位
                            if (precioEspecial != null && !precioEspecial.trim().isEmpty()) {
                                try {
                                    double specialPriceValue = Double.parseDouble(precioEspecial.trim());
                                    // String.format without a Locale uses the device default
                                    // locale, so the decimal separator can be a comma, as in
                                    // "2,50".
                                    String formattedSpecialPrice = String.format("%.2f", specialPriceValue);
                                    String specialPriceWithCurrency = currencySymbolPosition == 1 ? 
                                            currencySymbol + formattedSpecialPrice : 
                                            formattedSpecialPrice + currencySymbol;
                                    finalArticuloBeizhu = specialPriceWithCurrency + "/" + unidadNombre.trim();
                                } catch (NumberFormatException e) {
                                    // 如果不是有效数字，按原样使用
                                    finalArticuloBeizhu = precioEspecial.trim() + "/" + unidadNombre.trim();
                                }
                            } else {
                                finalArticuloBeizhu = unidadNombre.trim();
                            }
                        }
                        
                        // 底部组合图（货号/备注 + 条码）
                        Bitmap bottomLayoutBitmap = createStandardBottomLayout58x40(finalArticuloBeizhu, finalNotes, finalCodigoBarra);
                        if (bottomLayoutBitmap != null) {
                            setAlignment(0); // 左对齐（组合图已包含内部排版）
                            // The return code of PrintBitmap is only logged; a failure code does
                            // not change the flow or the result sent to Dart.
                            int ret = manager.PrintBitmap(bottomLayoutBitmap);
                            manager.PrintChars("\n");
                            Log.d("PrintService", "标签纸折扣底部组合图位打印结果: " + ret);
                        } else {
                            // 回退到逐个打印方式
                            if (!finalArticuloBeizhu.isEmpty() || !finalNotes.isEmpty()) {
                                printArticuloBeizhuAsImage(finalArticuloBeizhu, finalNotes, 18);
                            }
                            
                            setAlignment(1); // 居中对齐
                            printBarCode(finalCodigoBarra, 30, 2);
                        }
                    } else if (discountLabelMode == 2) {
                        // Red-label layout: a one-unit top spacer, the store name only if shown,
                        // then the product name and prices. The id/notes bitmap and a
                        // right-aligned barcode follow.
                        Log.d("PrintService", "58*40mm红色标签使用Sunmi排版");
                        // 顶部空行
                        manager.PrintBitmap(makeTopSpacer(1));
                        if (showStoreName && storeName != null && !storeName.isEmpty()) {
                            printStoreNameAsImage(storeName, doubleRowStoreNameFontSize);
                        }
                        
                        String processedProductName = nombreES;
                        if (processedProductName.length() > 32) {
                            processedProductName = processedProductName.substring(0, 32);
                        }
                        
                        if (selectedLabe1 == 1 && selectedLabe2 == 1) {
                            // 双价模式
                            printPhotoStyleDualPriceHipos(articuloID, processedProductName, dualRetailPriceLabel, precioDetalle, dualMemberPriceLabel, precioMayor, doubleRowPriceFontSize, dualPriceLabelFontSize);
                        } else {
                            // A single price prints the product name as text at size 24, then the
                            // price string as received, without formatPriceWithCurrency, as an
                            // image at the red-label price size.
                            setAlignment(0); // 左对齐
                            setFontSize(24);
                            manager.PrintChars(productNameLabel + processedProductName + "\n");
                            
                            if (selectedLabe1 == 2 && selectedLabe2 != 2) {
                                printPriceAsImage(precioDetalle, doubleRowPriceFontSize);
                            } else if (selectedLabe2 == 2 && selectedLabe1 != 2) {
                                printPriceAsImage(precioMayor, doubleRowPriceFontSize);
                            }
                        }
                        
                        // 判断是否需要调换显示（货号>10位数，条码<10位数）
                        boolean needSwapInRed = articuloID.length() > 10 && codigoBarra.length() < 10;
                        
                        boolean finalShowArticuloID = showArticuloID;
                        String finalArticuloID = articuloID;
                        String finalCodigoBarra = codigoBarra;
                        
                        if (articuloID.length() > 10 && codigoBarra.length() > 10) {
                            // 货号和条码都大于10位数，隐藏货号显示，只显示备注
                            Log.d("PrintService", "红色标签模式：货号和条码都大于10位，隐藏货号显示");
                            finalArticuloID = "";
                            finalShowArticuloID = false;
                        } else if (needSwapInRed) {
                            // 货号>10位数且条码<10位数：调换条码和货号的显示值
                            Log.d("PrintService", "红色标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                            finalArticuloID = codigoBarra;
                            finalCodigoBarra = articuloID;
                        }
                        
                        // 左侧组合图（货号 + 备注）
                        Bitmap leftSectionBitmap = createLeftSectionVertical(finalArticuloID, notes, finalShowArticuloID, precioEspecial, unidadNombre, currencySymbol, currencySymbolPosition);
                        if (leftSectionBitmap != null) {
                            setAlignment(0); // 居左对齐
                            manager.PrintBitmap(leftSectionBitmap);
                        }
                        // 条码独立打印
                        setAlignment(2); // 居右对齐
                        printBarCode(finalCodigoBarra, 30, 2);
                    } else {
                        // Standard label-stock layout. The parts are sent in the reverse order of
                        // the receipt-paper standard layout further down: a short feed, the bottom
                        // block, the price or prices, the product name, the store name, a blank
                        // line and a final feed.
                        String processedProductName = nombreES;
                        if (processedProductName.length() > 32) {
                            processedProductName = processedProductName.substring(0, 32);
                        }
                        
                        String retailPriceWithCurrency = formatPriceWithCurrency(precioDetalle, currencySymbol, currencySymbolPosition);
                        String memberPriceWithCurrency = formatPriceWithCurrency(precioMayor, currencySymbol, currencySymbolPosition);
                        
                        // 判断是否需要调换显示（货号>10位数，条码<10位数）
                        boolean needSwapInStandardExclusion = articuloID.length() > 10 && codigoBarra.length() < 10;
                        
                        boolean finalShowArticuloID = showArticuloID;
                        String finalArticuloID = articuloID;
                        String finalCodigoBarra = codigoBarra;
                        
                        // 只有当货号和条码都大于10位数时才隐藏货号显示
                        if (articuloID.length() > 10 && codigoBarra.length() > 10) {
                            // 货号和条码都大于10位数，隐藏货号显示，只显示备注
                            Log.d("PrintService", "标准标签模式：货号和条码都大于10位，隐藏货号显示");
                            finalArticuloID = "";
                            finalShowArticuloID = false;
                        } else if (needSwapInStandardExclusion) {
                            // 货号>10位数且条码<10位数：调换条码和货号的显示值
                            Log.d("PrintService", "标准标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                            finalArticuloID = codigoBarra;
                            finalCodigoBarra = articuloID;
                        }
                        
                        String finalNotes = (notes != null) ? notes.trim() : "";
                        String finalArticuloBeizhu = "";
                        if (finalShowArticuloID && finalArticuloID != null && !finalArticuloID.trim().isEmpty()) {
                            finalArticuloBeizhu = finalArticuloID.trim();
                        } else if (!finalShowArticuloID && unidadNombre != null && !unidadNombre.trim().isEmpty()) {
                            // 不显示货号时，显示特价/单位
                            if (precioEspecial != null && !precioEspecial.trim().isEmpty()) {
                                try {
                                    double specialPriceValue = Double.parseDouble(precioEspecial.trim());
                                    String formattedSpecialPrice = String.format("%.2f", specialPriceValue);
                                    String specialPriceWithCurrency = currencySymbolPosition == 1 ? 
                                            currencySymbol + formattedSpecialPrice : 
                                            formattedSpecialPrice + currencySymbol;
                                    finalArticuloBeizhu = specialPriceWithCurrency + "/" + unidadNombre.trim();
                                } catch (NumberFormatException e) {
                                    // 如果不是有效数字，按原样使用
                                    finalArticuloBeizhu = precioEspecial.trim() + "/" + unidadNombre.trim();
                                }
                            } else {
                                finalArticuloBeizhu = unidadNombre.trim();
                            }
                        }
                        
                        // 在底部打印前添加少量走纸
                        manager.PrintDotLines(12);
                        
                        // 按底部组合图、价格、商品名称、店铺名的顺序打印
                        Bitmap bottomLayoutBitmap = createStandardBottomLayout58x40(finalArticuloBeizhu, finalNotes, finalCodigoBarra);
                        if (bottomLayoutBitmap != null) {
                            setAlignment(0); // 左对齐（组合图已包含内部排版）
                            int ret = manager.PrintBitmap(bottomLayoutBitmap);
                            manager.PrintChars("\n");
                            Log.d("PrintService", "标签纸标准底部组合图位打印结果: " + ret);
                        } else {
                            // 回退到逐个打印方式
                            setAlignment(1); // 居中对齐
                            printBarCode(finalCodigoBarra, 30, 2);
                            
                            if (!finalArticuloBeizhu.isEmpty() || !finalNotes.isEmpty()) {
                                printArticuloBeizhuAsImage(finalArticuloBeizhu, finalNotes, 18);
                            }
                        }
                        
                        // Both labe values set to 1 print one dual-price image with separate value
                        // and caption sizes. A single 2 prints only that price with its trimmed
                        // caption prefixed. For example, labe1=2 and labe2=1 prints the retail
                        // caption plus the retail price at standardPriceFontSize. Both 2 prints no
                        // price.
                        if (selectedLabe1 == 1 && selectedLabe2 == 1) {
                            printStandardDualPriceAsImage(dualMemberPriceLabelTrimmed, memberPriceWithCurrency, dualRetailPriceLabelTrimmed, retailPriceWithCurrency, 
                                                        standardWholesalePriceFontSize, standardPriceFontSize, 
                                                        standardWholesalePriceLabelFontSize, standardRetailPriceLabelFontSize);
                        } else if (selectedLabe1 == 2 && selectedLabe2 != 2) {
                            printPriceAsImage(dualRetailPriceLabelTrimmed + retailPriceWithCurrency, standardPriceFontSize);
                        } else if (selectedLabe2 == 2 && selectedLabe1 != 2) {
                            printPriceAsImage(dualMemberPriceLabelTrimmed + memberPriceWithCurrency, standardWholesalePriceFontSize);
                        }
                        
                        printProductNameAsImage(productNameLabel + processedProductName, standardProductNameFontSize);
                        // The store name is printed whatever show_store_name says; the blank line
                        // after it is added only when the name is non-empty.
                        printStoreNameAsImage(storeName, standardStoreNameFontSize);
                        if (storeName != null && !storeName.isEmpty()) {
                            manager.PrintLines(1);
                            Log.d("PrintService", "K60标准标签：店铺名上方增加一行空白");
                        }
                        manager.PrintDotLines(12);
                    }
                } else {
                    // 货架/商品标签模式
                    printHiposReference58x40Mode(shelfLabel58x40Mode, nombreES, articuloID, precioDetalle, precioMayor,
                        codigoBarra, selectedLabe1, selectedLabe2, retailPriceLabel, memberPriceLabel,
                        hideProductNameInShelfMode, hidePriceInShelfMode, shelfBarcodeHeight, shelfTopBlankLines, shelfArticleFontSize, printMode);
                }

                // 关闭黑标寻址
                manager.PrintBlackSearch();
            } else if (printMode == 0) {
                // 小票纸打印：先回退纸张
                Log.d("PrintService", "小票纸打印前回退 100 dots，结果: " + manager.PrintBackDot(100));
                
                if (shelfLabel58x40Mode != 1 && shelfLabel58x40Mode != 2) {
                    // The receipt discount layout matches the label-stock one except for the extra
                    // true argument to the price bitmap and the 120-dot feed at the end.
                    if (discountLabelMode == 1) {
                        Log.d("PrintService", "58*40mm小票纸模式使用折扣标签模式打印（标签排版），强制启用双价显示");
                        
                        printStoreNameAsImage(storeName, discountStoreNameFontSize);
                        
                        setAlignment(0); // 左对齐
                        String processedProductName = nombreES;
                        if (processedProductName.length() > 32) {
                            processedProductName = processedProductName.substring(0, 32);
                        }
                        printProductNameAsImage(productNameLabel + processedProductName, discountProductNameFontSize);
                        
                        String formattedRetailPrice = formatPriceWithCurrency(precioDetalle, currencySymbol, currencySymbolPosition);
                        String formattedMemberPrice = formatPriceWithCurrency(precioMayor, currencySymbol, currencySymbolPosition);
                        // This is the same two-price bitmap as the label-stock discount layout,
                        // with a fifth argument of true; all other arguments match.
                        Bitmap strikethroughBitmap = createStrikethroughPriceBitmap(dualMemberPriceLabelTrimmed + formattedMemberPrice, 
                                                                                    dualRetailPriceLabelTrimmed + formattedRetailPrice, 
                                                                                    discountPriceFontSize, 
                                                                                    discountWholesalePriceFontSize, true);
                        if (strikethroughBitmap != null) {
                            setAlignment(0); // 左对齐
                            manager.PrintBitmap(strikethroughBitmap);
                            manager.PrintChars("\n");
                        } else {
                            // 位图生成失败时改用文字分行打印
                            setAlignment(0); // 左对齐
                            setFontSize(discountWholesalePriceFontSize);
                            setBold(true);
                            String strikethroughLine = "✗" + dualMemberPriceLabelTrimmed + formattedMemberPrice + "✗";
                            manager.PrintChars(strikethroughLine + "\n");
                            
                            setFontSize(discountPriceFontSize);
                            setAlignment(2); // 右对齐
                            manager.PrintChars(dualRetailPriceLabelTrimmed + formattedRetailPrice + "\n");
                        }
                        setBold(false);
                        
                        // 判断是否需要调换显示（货号>10位数，条码<10位数）
                        boolean needSwapInDiscount = articuloID.length() > 10 && codigoBarra.length() < 10;
                        
                        boolean finalShowArticuloID = showArticuloID;
                        String finalArticuloID = articuloID;
                        String finalCodigoBarra = codigoBarra;
                        
                        // The same long-id rules as the label-stock layouts: hide the id when both
                        // values exceed 10 characters, swap them when only the id exceeds 10 and
                        // the barcode is under 10.
                        if (articuloID.length() > 10 && codigoBarra.length() > 10) {
                            // 货号和条码都大于10位数，隐藏货号显示，只显示备注
                            Log.d("PrintService", "热敏折扣标签模式：货号和条码都大于10位，隐藏货号显示");
                            finalArticuloID = "";
                            finalShowArticuloID = false;
                        } else if (needSwapInDiscount) {
                            // 货号>10位数且条码<10位数：调换条码和货号的显示值
                            finalArticuloID = codigoBarra;
                            finalCodigoBarra = articuloID;
                            Log.d("PrintService", "热敏折扣标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + finalArticuloID + ", 右侧显示:" + finalCodigoBarra);
                        }
                        
                        // The special-price/unit text is built exactly as in the label-stock
                        // discount layout, including the fallback to the raw text when parsing
                        // fails.
                        String finalNotes = (notes != null) ? notes.trim() : "";
                        String finalArticuloBeizhu = "";
                        if (finalShowArticuloID && finalArticuloID != null && !finalArticuloID.trim().isEmpty()) {
                            finalArticuloBeizhu = finalArticuloID.trim();
                        } else if (!finalShowArticuloID && unidadNombre != null && !unidadNombre.trim().isEmpty()) {
                            // 不显示货号时，显示特价/单位
                            if (precioEspecial != null && !precioEspecial.trim().isEmpty()) {
                                try {
                                    double specialPriceValue = Double.parseDouble(precioEspecial.trim());
                                    String formattedSpecialPrice = String.format("%.2f", specialPriceValue);
                                    String specialPriceWithCurrency = currencySymbolPosition == 1 ? 
                                            currencySymbol + formattedSpecialPrice : 
                                            formattedSpecialPrice + currencySymbol;
                                    finalArticuloBeizhu = specialPriceWithCurrency + "/" + unidadNombre.trim();
                                } catch (NumberFormatException e) {
                                    // 如果不是有效数字，按原样使用
                                    finalArticuloBeizhu = precioEspecial.trim() + "/" + unidadNombre.trim();
                                }
                            } else {
                                finalArticuloBeizhu = unidadNombre.trim();
                            }
                        }
                        
                        Bitmap bottomLayoutBitmap = createStandardBottomLayout58x40(finalArticuloBeizhu, finalNotes, finalCodigoBarra);
                        if (bottomLayoutBitmap != null) {
                            setAlignment(0); // 左对齐（组合图已包含内部排版）
                            int ret = manager.PrintBitmap(bottomLayoutBitmap);
                            manager.PrintChars("\n");
                            Log.d("PrintService", "小票纸折扣底部组合图位打印结果: " + ret);
                        } else {
                            // 回退到逐个打印方式
                            if (!finalArticuloBeizhu.isEmpty() || !finalNotes.isEmpty()) {
                                printArticuloBeizhuAsImage(finalArticuloBeizhu, finalNotes, 18);
                            }
                            
                            setAlignment(1); // 居中对齐
                            printBarCode(finalCodigoBarra, 30, 2);
                        }
                        // The 120 dot lines of feed end the receipt discount layout in place of
                        // the PrintBlackSearch used on label stock.
                        manager.PrintDotLines(120);
                        Log.d("PrintService", "小票纸折扣模式：多走纸 (28 dots)");
                    } else if (discountLabelMode == 2) {
                        // The receipt red-label layout is identical to the label-stock red-label
                        // layout, followed by a 120-dot feed.
                        Log.d("PrintService", "58*40mm小票纸红色标签使用Sunmi排版");
                        // 顶部空行
                        manager.PrintBitmap(makeTopSpacer(1));
                        if (showStoreName && storeName != null && !storeName.isEmpty()) {
                            printStoreNameAsImage(storeName, doubleRowStoreNameFontSize);
                        }
                        
                        String processedProductName = nombreES;
                        if (processedProductName.length() > 32) {
                            processedProductName = processedProductName.substring(0, 32);
                        }
                        
                        if (selectedLabe1 == 1 && selectedLabe2 == 1) {
                            // 双价模式
                            printPhotoStyleDualPriceHipos(articuloID, processedProductName, dualRetailPriceLabel, precioDetalle, dualMemberPriceLabel, precioMayor, doubleRowPriceFontSize, dualPriceLabelFontSize);
                        } else {
                            setAlignment(0); // 左对齐
                            setFontSize(24);
                            manager.PrintChars(productNameLabel + processedProductName + "\n");
                            
                            if (selectedLabe1 == 2 && selectedLabe2 != 2) {
                                printPriceAsImage(precioDetalle, doubleRowPriceFontSize);
                            } else if (selectedLabe2 == 2 && selectedLabe1 != 2) {
                                printPriceAsImage(precioMayor, doubleRowPriceFontSize);
                            }
                        }
                        
                        // 判断是否需要调换显示（货号>10位数，条码<10位数）
                        boolean needSwapInRed = articuloID.length() > 10 && codigoBarra.length() < 10;
                        
                        boolean finalShowArticuloID = showArticuloID;
                        String finalArticuloID = articuloID;
                        String finalCodigoBarra = codigoBarra;
                        
                        if (articuloID.length() > 10 && codigoBarra.length() > 10) {
                            // 货号和条码都大于10位数，隐藏货号显示，只显示备注
                            Log.d("PrintService", "小票纸红色标签模式：货号和条码都大于10位，隐藏货号显示");
                            finalArticuloID = "";
                            finalShowArticuloID = false;
                        } else if (needSwapInRed) {
                            // 货号>10位数且条码<10位数：调换条码和货号的显示值
                            Log.d("PrintService", "小票纸红色标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                            finalArticuloID = codigoBarra;
                            finalCodigoBarra = articuloID;
                        }
                        
                        // 左侧组合图（货号 + 备注）
                        Bitmap leftSectionBitmap = createLeftSectionVertical(finalArticuloID, notes, finalShowArticuloID, precioEspecial, unidadNombre, currencySymbol, currencySymbolPosition);
                        if (leftSectionBitmap != null) {
                            setAlignment(0); // 居左对齐
                            manager.PrintBitmap(leftSectionBitmap);
                        }
                        // 条码独立打印
                        setAlignment(2); // 居右对齐
                        printBarCode(finalCodigoBarra, 30, 2);
                        // The receipt red-label layout ends with the same 120-dot feed as the
                        // receipt discount layout.
                        manager.PrintDotLines(120);
                        Log.d("PrintService", "小票纸红色标签模式：多走纸 (28 dots)");
                    } else {
                        // Receipt standard layout, top to bottom: a blank line, store name,
                        // product name, price or prices, the bottom block, and a 90-dot feed.
                        Log.d("PrintService", "58*40mm小票纸模式使用标准模式打印（标签排版）");
                        
                        // Here the blank line comes before the store name, whereas the label-stock
                        // standard layout adds it after. Like that layout, the store name prints
                        // regardless of show_store_name.
                        if (storeName != null && !storeName.isEmpty()) {
                            manager.PrintLines(1);
                            Log.d("PrintService", "K60热敏标准模式：店铺名上方增加一行空白");
                        }
                        printStoreNameAsImage(storeName, standardStoreNameFontSize);
                        
                        String processedProductName_standard = nombreES;
                        if (processedProductName_standard.length() > 32) {
                            processedProductName_standard = processedProductName_standard.substring(0, 32);
                        }
                        printProductNameAsImage(productNameLabel + processedProductName_standard, standardProductNameFontSize);
                        
                        String retailPriceWithCurrency = formatPriceWithCurrency(precioDetalle, currencySymbol, currencySymbolPosition);
                        String memberPriceWithCurrency = formatPriceWithCurrency(precioMayor, currencySymbol, currencySymbolPosition);
                        
                        Log.d("PrintService", "打印价格 - 零售价: " + retailPriceWithCurrency + ", 批发价: " + memberPriceWithCurrency);
                        
                        // 使用图像方式打印价格（支持货币符号位置）
                        if (selectedLabe1 == 1 && selectedLabe2 == 1) {
                            printStandardDualPriceAsImage(dualMemberPriceLabelTrimmed, memberPriceWithCurrency, dualRetailPriceLabelTrimmed, retailPriceWithCurrency, 
                                                        standardWholesalePriceFontSize, standardPriceFontSize, 
                                                        standardWholesalePriceLabelFontSize, standardRetailPriceLabelFontSize);
                        } else if (selectedLabe1 == 2 && selectedLabe2 != 2) {
                            printPriceAsImage(dualRetailPriceLabelTrimmed + retailPriceWithCurrency, standardPriceFontSize);
                        } else if (selectedLabe2 == 2 && selectedLabe1 != 2) {
                            printPriceAsImage(dualMemberPriceLabelTrimmed + memberPriceWithCurrency, standardWholesalePriceFontSize);
                        }
                        
                        // 判断是否需要调换显示（货号>10位数，条码<10位数）
                        boolean needSwapInStandardExclusion = articuloID.length() > 10 && codigoBarra.length() < 10;
                        
                        boolean finalShowArticuloID = showArticuloID;
                        String finalArticuloID = articuloID;
                        String finalCodigoBarra = codigoBarra;
                        
                        // 只有当货号和条码都大于10位数时才隐藏货号显示
                        if (articuloID.length() > 10 && codigoBarra.length() > 10) {
                            // 货号和条码都大于10位数，隐藏货号显示，只显示备注
                            Log.d("PrintService", "热敏标准模式：货号和条码都大于10位，隐藏货号显示");
                            finalArticuloID = "";
                            finalShowArticuloID = false;
                        } else if (needSwapInStandardExclusion) {
                            // 货号>10位数且条码<10位数：调换条码和货号的显示值
                            Log.d("PrintService", "热敏标准模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                            finalArticuloID = codigoBarra;
                            finalCodigoBarra = articuloID;
                        }
                        
                        String finalNotes = (notes != null) ? notes.trim() : "";
                        String finalArticuloBeizhu = "";
                        if (finalShowArticuloID && finalArticuloID != null && !finalArticuloID.trim().isEmpty()) {
                            finalArticuloBeizhu = finalArticuloID.trim();
                        } else if (!finalShowArticuloID && unidadNombre != null && !unidadNombre.trim().isEmpty()) {
                            // 不显示货号时，显示特价/单位
                            if (precioEspecial != null && !precioEspecial.trim().isEmpty()) {
                                try {
                                    double specialPriceValue = Double.parseDouble(precioEspecial.trim());
                                    String formattedSpecialPrice = String.format("%.2f", specialPriceValue);
                                    String specialPriceWithCurrency = currencySymbolPosition == 1 ? 
                                            currencySymbol + formattedSpecialPrice : 
                                            formattedSpecialPrice + currencySymbol;
                                    finalArticuloBeizhu = specialPriceWithCurrency + "/" + unidadNombre.trim();
                                } catch (NumberFormatException e) {
                                    // 如果不是有效数字，按原样使用
                                    finalArticuloBeizhu = precioEspecial.trim() + "/" + unidadNombre.trim();
                                }
                            } else {
                                finalArticuloBeizhu = unidadNombre.trim();
                            }
                        }
                        
                        Bitmap bottomLayoutBitmap = createStandardBottomLayout58x40(finalArticuloBeizhu, finalNotes, finalCodigoBarra);
                        if (bottomLayoutBitmap != null) {
                            setAlignment(0); // 左对齐（组合图已包含内部排版）
                            int ret = manager.PrintBitmap(bottomLayoutBitmap);
                            manager.PrintChars("\n");
                            Log.d("PrintService", "小票纸标准底部组合图位打印结果: " + ret);
                        } else {
                            // 回退到逐个打印方式
                            if (!finalArticuloBeizhu.isEmpty() || !finalNotes.isEmpty()) {
                                printArticuloBeizhuAsImage(finalArticuloBeizhu, finalNotes, 18);
                            }
                            
                            setAlignment(1); // 居中对齐
                            printBarCode(finalCodigoBarra, 30, 2);
                        }
                        // The receipt standard layout uses 90 dots of final feed, less than the
                        // 120 used by the receipt discount and red-label layouts.
                        manager.PrintDotLines(90);
                        Log.d("PrintService", "K60热敏标准模式：底部走纸 90 dots（减少一行）");
                    }
                } else {
                    // 货架/商品标签模式
                    printHiposReference58x40Mode(shelfLabel58x40Mode, nombreES, articuloID, precioDetalle, precioMayor,
                        codigoBarra, selectedLabe1, selectedLabe2, retailPriceLabel, memberPriceLabel,
                        hideProductNameInShelfMode, hidePriceInShelfMode, shelfBarcodeHeight, shelfTopBlankLines, shelfArticleFontSize, printMode);
                }
            }

            // 返回成功消息
            result.success("Label printed successfully.");

        } catch (Exception e) {
            // Any exception from the queries, the argument handling or the printer calls ends
            // here. Commands already sent are not undone, and the Dart side gets PRINT_ERROR with
            // the exception message.
            Log.e("PrintError", "Failed to print label: " + e.getMessage(), e);
            result.error("PRINT_ERROR", "Failed to print label: " + e.getMessage(), null);
        }
    }
}

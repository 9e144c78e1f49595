/*
 * Prints one product price label on a Sunmi printer in answer to a Flutter method call, with every
 * command queued inside one printer buffer that is entered at the start and exited at the end.
 * handlePrintLabel reads label captions and product fields from the call arguments. It then loads
 * layout flags and font sizes from row id 1 of the prints table in the local wktech.db database,
 * keeping built-in defaults for anything it cannot read. A resolved print mode and the small_labe
 * setting choose one layout: a small label, a 40x30 label, a 58x40 label in shelf, discount, red
 * or standard style, or those 58x40 styles on receipt paper. The method replies once, either with
 * success after the buffer is committed or with PRINT_ERROR from its outer catch.
 */
package com.example.mistoer;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Flutter activity hosting the label printing handler; its only state is the printer service that
 * every print step goes through.
 */
public class SunmiActivity extends FlutterActivity {

    /**
     * Printer connection shared by every step of handlePrintLabel; it must be bound before a print
     * request arrives, because any call on a null service throws and ends as a PRINT_ERROR reply.
     */
    private SunmiPrinterService sunmiPrinterService;
    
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
                    cursor.close();
                }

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
                    cursor.close();
                }
                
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
                    label40x30Cursor.close();
                }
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
    
}

/*
 * Android activity hosting a Flutter engine that drives a Sunmi printer: it reports the printer
 * mode back through a MethodChannel result, prints 58x40 shelf and product labels as text and
 * barcode commands, and renders text into white ARGB bitmaps for store names, article IDs and
 * crossed-out prices. All printing goes through the single sunmiPrinterService field, and each
 * block sets alignment, font size and style before its text, so the order of calls decides how a
 * line looks. Bitmap builders return null instead of throwing, and the dual-price printers then
 * fall back to plain text. Product names are passed through sanitizeProductNameForPrint before
 * printing.
 */
package com.example.mistoer;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;

public class SunmiActivity extends FlutterActivity {
    /**
     * Shared printer handle used by every print method; getPrinterMode is the only method here
     * that checks it for null before use.
     */
    private SunmiPrinterService sunmiPrinterService;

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

}

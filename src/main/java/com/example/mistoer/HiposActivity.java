/*
 * Turns label text into thermal-printer output on a 384-pixel-wide surface. Small helpers map
 * numeric alignment, size and bold settings onto PrinterManager and the ESC singleton. The draw
 * and create methods render a price, a store name or a two-column dual-price layout into white
 * bitmaps. The print methods pass those bitmaps through convertToBlackWhite, then call PrintBitmap
 * and print a newline. Bitmap heights come from font metrics or from fixed layouts, and
 * shrinkTextToWidth lowers text sizes until each column fits. Every print helper needs manager to
 * be set first, and each one logs and swallows exceptions instead of reporting them to its caller.
 */
package com.example.mistoer;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Handler;
import com.rsk.printerlibrary.ESC;
import com.rsk.printerlibrary.PrinterManager;
import com.rsk.printerlibrary.common.Printer_Params;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class HiposActivity extends FlutterActivity {
    /**
     * Channel name strings, all namespaced under the package name; the Flutter side must use the
     * identical string to reach the same channel.
     */
    private static final String CHANNEL = "com.example.mistoer/print";
    private static final String SERIAL_CHANNEL = "com.example.mistoer/serial";
    private static final String SCAN_CHANNEL = "com.example.mistoer/scan";
    private static final String INSTALL_CHANNEL = "com.example.mistoer/install";
    private static final String APP_CONTROL_CHANNEL = "com.example.mistoer/app_control";
    private static final String POS_PRINT_CHANNEL = "com.example.mistoer/POSprint";
    private static final String LIST_PRINT_CHANNEL = "com.example.mistoer/listprint";
    private static final String LAN_DISCOVERY_CHANNEL = "com.example.mistoer/lan_discovery";
    private static final int PERMISSION_REQUEST_STORAGE = 100;
    private ScannerBroadcastBridge scannerBroadcastBridge;
    
    /**
     * Printer handle that every helper below uses with no null check, so it must be assigned
     * before any of them runs.
     */
    private PrinterManager manager;
    private boolean isPrinterPoweredOn = false;
    private Handler printerPowerHandler;
    private Runnable printerPowerOffRunnable;

    private WifiManager.MulticastLock lanDiscoveryLock;

    private MethodCall pendingPrintCall;
    private MethodChannel.Result pendingPrintResult;
    private MethodChannel.Result scanResult;

    // 打印对齐方式：1=居中, 2=居右, 其他=居左
    private void setAlignment(int align) {
        Printer_Params.ALIGN paLayout;
        
        // Any value other than 1 or 2 falls through to LEFT, including the 0 that the dual-price
        // printers pass.
        switch (align) {
            case 1:
                paLayout = Printer_Params.ALIGN.CENTER;
                break;
            case 2:
                paLayout = Printer_Params.ALIGN.RIGHT;
                break;
            default:
                paLayout = Printer_Params.ALIGN.LEFT;
                break;
        }
        
        manager.PrintSetLayout(paLayout);
    }

    // 打印字体大小和宽度
    private void setFontSize(float size) {
        // The thresholds are inclusive lower bounds checked from the largest down: 80 or more
        // doubles both axes, 50 to 79 doubles height, 30 to 49 doubles width, and anything lower
        // is NORMAL, so the 24 used for the photo-style title prints NORMAL.
        Printer_Params.TEXT_ENLARGE heightEnlarge;
        
        // 根据size选择HEIGHT_WIDTH_DOUBLE, HEIGHT_DOUBLE, WIDTH_DOUBLE, NORMAL
        if (size >= 80) {
            heightEnlarge = Printer_Params.TEXT_ENLARGE.HEIGHT_WIDTH_DOUBLE;
        } else if (size >= 50) {
            heightEnlarge = Printer_Params.TEXT_ENLARGE.HEIGHT_DOUBLE;
        } else if (size >= 30) {
            heightEnlarge = Printer_Params.TEXT_ENLARGE.WIDTH_DOUBLE;
        } else {
            heightEnlarge = Printer_Params.TEXT_ENLARGE.NORMAL;
        }
        
        // PrintInit is issued on manager on every call, and only then is the enlargement applied
        // through the ESC singleton rather than through manager.
        manager.PrintInit();
        ESC.getInstance().setFontEnlarge(heightEnlarge);
    }

    /**
     * Height and width are set before PrintCode128 so the barcode uses them; both values pass
     * through with no range checks.
     */
    private void printBarCode(String data, int height, int width) {
        manager.PrintSet1DHeight(height);
        manager.PrintSet1DWidth(width);
        manager.PrintCode128(data);
    }

    
    private void setBold(boolean bold) {
        // The ESC bold command takes 1 or 0, and printPhotoStyleDualPriceHipos turns bold back off
        // right after its title line.
        ESC.getInstance().setBold(bold ? 1 : 0);
    }
    
    
    
    /**
     * 生成价格图位（用于打印大字体价格）
     * 白底黑字，文本过宽时缩小字体
     */
    private Bitmap drawPriceImage(String price, float fontSize, int width) {
        // Any failure during measuring or drawing is caught below and turned into a null bitmap,
        // which printPriceAsImage checks for.
        try {
            android.util.Log.d("PrintService", "drawPriceImage 开始绘制: text=" + price + ", fontSize=" + fontSize + ", width=" + width);
            
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(fontSize);
            paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setDither(true);
            paint.setTextAlign(Paint.Align.CENTER);
            
            // 文本宽度超出（宽度-32px）时按比例缩小字体
            float textWidth = paint.measureText(price);
            // Keeps a 16 px margin on each side; at width 384 the text gets 352 px, so text
            // measuring 440 px at size 100 becomes 100 * 352 / 440 = 80, since measured width
            // scales roughly with size.
            if (textWidth > width - 32) {
                float newSize = fontSize * (width - 32) / textWidth;
                paint.setTextSize(newSize);
                textWidth = paint.measureText(price);
                android.util.Log.d("PrintService", "价格文本过宽，字体自适应为: " + newSize);
            }
            
            android.util.Log.d("PrintService", "文本宽度: " + textWidth + "px");
            
            Paint.FontMetrics fm = paint.getFontMetrics();
            float textHeight = fm.descent - fm.ascent;
            // The ascent-to-descent span is rounded up, then 8 px are added: 4 above the text
            // (matching startY) and about 4 below.
            int height = (int) Math.ceil(textHeight) + 8; // 加8px边距
            
            android.util.Log.d("PrintService", "FontMetrics - ascent: " + fm.ascent + ", descent: " + fm.descent);
            android.util.Log.d("PrintService", "文本实际高度: " + textHeight + "px, 图位高度: " + height + "px");
            
            // 创建画布（白底黑字）
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.WHITE); // 白色背景
            
            // Ascent is negative, so subtracting it puts the baseline one ascent below a 4 px top
            // margin; for example, an ascent of -74 gives a baseline of 78.
            float startY = 4 - fm.ascent; // 上边距4px
            // With CENTER alignment the x coordinate marks the text's midpoint, so width / 2
            // centers it on the bitmap.
            canvas.drawText(price, width / 2.0f, startY, paint);
            
            android.util.Log.d("PrintService", "drawPriceImage 完成: 图片尺寸=" + width + "x" + height + ", 文字基线Y=" + startY);
            return bmp;
        } catch (Exception e) {
            android.util.Log.e("PrintService", "drawPriceImage 异常: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Renders like drawPriceImage but with the default bold face, no shrink-to-fit, and a 10 px
     * blank band above the text with no bottom margin, so text wider than the bitmap is cut off at
     * both edges.
     */
    private Bitmap drawStoreNameWithTopSpace(String text, float fontSize, int width) {
        try {
            android.util.Log.d("PrintService", "drawStoreNameWithTopSpace 开始绘制: text=" + text + ", fontSize=" + fontSize + ", width=" + width);
            
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(fontSize);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.CENTER);
            
            Paint.FontMetrics fm = paint.getFontMetrics();
            float textHeight = fm.descent - fm.ascent;
            
            int topMargin = 10;
            int height = (int) Math.ceil(textHeight) + topMargin;
            
            android.util.Log.d("PrintService", "上方空白高度: " + topMargin + "px, 文本高度: " + textHeight + "px, 图位总高度: " + height + "px");
            
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.WHITE);
            
            // The baseline sits the ascent depth below the 10 px band; for example, an ascent of
            // -30 gives a baseline of 40, which fits within a height of ceil(descent - ascent) +
            // 10.
            float startY = topMargin + (-fm.ascent);
            canvas.drawText(text, width / 2.0f, startY, paint);
            
            android.util.Log.d("PrintService", "drawStoreNameWithTopSpace 完成: 图片尺寸=" + width + "x" + height + ", 文字基线Y=" + startY);
            return bmp;
        } catch (Exception e) {
            android.util.Log.e("PrintService", "drawStoreNameWithTopSpace 异常: " + e.getMessage(), e);
            return null;
        }
    }
    
    private void printStandardDualPriceAsImage(String line1Normal, String line2Bold,
                                               String line3Normal, String line4Bold,
                                               int px2, int px4, int px1, int px3) {
        try {
            Bitmap bitmap = createStandardDualPriceBitmap(
                    line1Normal,
                    line2Bold,
                    line3Normal,
                    line4Bold,
                    px2,
                    px4,
                    px1,
                    px3
            );

            // A null bitmap skips the conversion, and either failure logs and returns before
            // anything reaches the printer.
            Bitmap finalBitmap = bitmap == null ? null : convertToBlackWhite(bitmap);
            if (finalBitmap == null) {
                android.util.Log.e("PrintService", "标准标签独立双价图位创建失败");
                return;
            }

            setAlignment(0);
            // The PrintBitmap result is only logged here; no fallback call is tried on failure.
            int result = manager.PrintBitmap(finalBitmap);
            manager.PrintChars("\n");
            android.util.Log.d("PrintService", "标准标签独立双价图位打印结果: " + result);
        } catch (Exception e) {
            android.util.Log.e("PrintService", "打印标准标签独立双价失败: " + e.getMessage(), e);
        }
    }

    /**
     * Draws onto a fixed 384x150 canvas split into two columns: the left starts at x 0, the right
     * at 197 (halfWidth 187 plus 10 of padding). Normal lines sit on baseline 48 and bold lines on
     * baseline 138.
     */
    private Bitmap createStandardDualPriceBitmap(String line1Normal, String line2Bold,
                                                 String line3Normal, String line4Bold,
                                                 int px2, int px4, int px1, int px3) {
        int width = 384;
        int height = 150;
        int halfWidth = 187;
        int sidePadding = 10;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        Paint paintNormal1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintNormal1.setColor(Color.BLACK);
        paintNormal1.setTypeface(Typeface.DEFAULT);
        // Sizes are clamped before shrinking: the normal lines to 12 to 60, the first bold line to
        // 40 to 100, the second to 70 to 120. Shrinking can then go down to the floor given to
        // shrinkTextToWidth, so a px4 of 150 starts at 120 and can drop as low as 42.
        paintNormal1.setTextSize(Math.max(12, Math.min(px1, 60)));
        shrinkTextToWidth(paintNormal1, line1Normal, halfWidth, 12);

        Paint paintNormal2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintNormal2.setColor(Color.BLACK);
        paintNormal2.setTypeface(Typeface.DEFAULT);
        paintNormal2.setTextSize(Math.max(12, Math.min(px3, 60)));
        shrinkTextToWidth(paintNormal2, line3Normal, halfWidth, 12);

        Paint paintBold1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBold1.setColor(Color.BLACK);
        paintBold1.setTypeface(Typeface.DEFAULT_BOLD);
        paintBold1.setTextSize(Math.max(40, Math.min(px2, 100)));
        shrinkTextToWidth(paintBold1, line2Bold, halfWidth, 36);

        Paint paintBold2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBold2.setColor(Color.BLACK);
        paintBold2.setTypeface(Typeface.DEFAULT_BOLD);
        paintBold2.setTextSize(Math.max(70, Math.min(px4, 120)));
        shrinkTextToWidth(paintBold2, line4Bold, halfWidth, 42);

        // The paints keep the default LEFT alignment, so x is the left edge. A null line is drawn
        // as empty text, and text is trimmed, matching what shrinkTextToWidth measured.
        canvas.drawText(line1Normal == null ? "" : line1Normal.trim(), 0, 48, paintNormal1);
        canvas.drawText(line3Normal == null ? "" : line3Normal.trim(), halfWidth + sidePadding, 48, paintNormal2);
        canvas.drawText(line2Bold == null ? "" : line2Bold.trim(), 0, 138, paintBold1);
        // Starting at x 197 leaves exactly 187 px up to the 384 edge, the same halfWidth that the
        // right-column text was shrunk to.
        canvas.drawText(line4Bold == null ? "" : line4Bold.trim(), halfWidth + sidePadding, 138, paintBold2);

        return bitmap;
    }

    /**
     * Prints an optional text title line, then a two-column price bitmap. The lines are handed to
     * the builder as 1, 2, 3, 4, whatever the order in which this method declares them.
     */
    private void printPhotoStyleDualPriceHipos(String titleLeft, String titleRight,
                                               String line3Normal, String line4Bold,
                                               String line1Normal, String line2Bold,
                                               int px2, int px1) {
        try {
            String left = titleLeft == null ? "" : titleLeft.trim();
            String right = titleRight == null ? "" : titleRight.trim();
            // A space is inserted only when both sides are non-empty: "A" and "" give "A", while
            // "A" and "B" give "A B". The joined title is then cut to its first 32 characters.
            String topLine = (left + (!left.isEmpty() && !right.isEmpty() ? " " : "") + right).trim();
            if (topLine.length() > 32) {
                topLine = topLine.substring(0, 32);
            }
            // An empty title is skipped entirely, so no blank line is printed above the bitmap.
            if (!topLine.isEmpty()) {
                setAlignment(0);
                setFontSize(24);
                setBold(true);
                manager.PrintChars(topLine + "\n");
                setBold(false);
            }

            Bitmap bitmap = createPhotoStyleDualPriceBitmapHipos(
                    line1Normal,
                    line2Bold,
                    line3Normal,
                    line4Bold,
                    px2,
                    px1
            );
            // When the bitmap or its conversion fails, nothing is logged here and only the title,
            // if any, is printed.
            Bitmap finalBitmap = bitmap == null ? null : convertToBlackWhite(bitmap);
            if (finalBitmap != null) {
                setAlignment(0);
                manager.PrintBitmap(finalBitmap);
                manager.PrintChars("\n");
            }
        } catch (Exception e) {
            android.util.Log.e("PrintService", "K60打印Sunmi照片式双价失败: " + e.getMessage(), e);
        }
    }

    /**
     * Draws onto a 384x118 canvas: the left column runs from x 0 with 184 px, and the right column
     * starts at x 212 with 170 px, leaving a 28 px gap between them.
     */
    private Bitmap createPhotoStyleDualPriceBitmapHipos(String line1Normal, String line2Bold,
                                                        String line3Normal, String line4Bold,
                                                        int px2, int px1) {
        try {
            int width = 384;
            int height = 118;
            int leftColumnWidth = 184;
            int rightColumnX = 212;
            int rightColumnWidth = 170;

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            line1Normal = line1Normal == null ? "" : line1Normal.trim();
            line3Normal = line3Normal == null ? "" : line3Normal.trim();
            // The bold lines are only null-guarded, while the normal lines are also trimmed before
            // drawing.
            line2Bold = line2Bold == null ? "" : line2Bold;
            line4Bold = line4Bold == null ? "" : line4Bold;

            // px1 sizes both normal lines, clamped to 16 to 44. px2 sizes both bold lines: the
            // left one as px2 - 18 within 52 to 72, the right one as px2 within 64 to 96. For
            // example, px2 = 80 gives 62 and 80, while px2 = 60 gives 52 (42 raised to the floor)
            // and 64.
            int linePx2 = Math.max(16, Math.min(px1, 44));
            int linePx4 = Math.max(
                    52,
                    Math.min(
                            px2 - 18,
                            72
                    )
            );
            int linePx3 = Math.max(64, Math.min(px2, 96));

            Paint paintLine1 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintLine1.setColor(Color.BLACK);
            paintLine1.setTypeface(Typeface.DEFAULT);
            paintLine1.setTextSize(linePx2);
            shrinkTextToWidth(paintLine1, line1Normal, leftColumnWidth, 20);

            Paint paintLine2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintLine2.setColor(Color.BLACK);
            paintLine2.setTypeface(Typeface.DEFAULT_BOLD);
            paintLine2.setTextSize(linePx4);
            shrinkTextToWidth(paintLine2, line2Bold, leftColumnWidth, 42);

            Paint paintLine3 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintLine3.setColor(Color.BLACK);
            paintLine3.setTypeface(Typeface.DEFAULT);
            paintLine3.setTextSize(linePx2);
            shrinkTextToWidth(paintLine3, line3Normal, rightColumnWidth, 22);

            Paint paintLine4 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintLine4.setColor(Color.BLACK);
            paintLine4.setTypeface(Typeface.DEFAULT_BOLD);
            paintLine4.setTextSize(linePx3);
            shrinkTextToWidth(paintLine4, line4Bold, rightColumnWidth, 52);

            canvas.drawText(line1Normal, 0, Math.max(30.0f, paintLine1.getTextSize() + 3), paintLine1);

            // The bold baselines are fixed at 95 and 110 whatever size the shrink step leaves.
            canvas.drawText(line2Bold, 0, 95, paintLine2);

            canvas.drawText(line3Normal, rightColumnX, Math.max(48.0f, paintLine3.getTextSize() + 12), paintLine3);

            canvas.drawText(line4Bold, rightColumnX, 110, paintLine4);

            return bitmap;
        } catch (Exception e) {
            android.util.Log.e("PrintService", "创建K60 Sunmi照片式双价位图失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Lowers the size one pixel per pass while it is above the floor and the trimmed text (null
     * counts as empty) is still too wide. It stops at minTextSize even if the text still
     * overflows, and it never enlarges a paint. For example, a 60 px paint measuring 200 px
     * against a 187 px limit steps down until it measures 187 or less.
     */
    private void shrinkTextToWidth(Paint paint, String text, float maxWidth, float minTextSize) {
        String safeText = text == null ? "" : text.trim();
        while (paint.getTextSize() > minTextSize && paint.measureText(safeText) > maxWidth) {
            paint.setTextSize(paint.getTextSize() - 1);
        }
    }

    
    /**
     * 打印价格为图位（用于打印大字体）
     */
    private void printPriceAsImage(String priceText, float fontSize) {
        // The whole path runs on the calling thread, including the blocking sleep below, and it
        // reports nothing back to its caller.
        try {
            android.util.Log.d("PrintService", "========== 开始打印价格图位 ==========");
            android.util.Log.d("PrintService", "价格文本: " + priceText + ", 字体大小: " + fontSize);
            
            // Null or empty text stops here, before any bitmap is created.
            if (priceText == null || priceText.isEmpty()) {
                android.util.Log.e("PrintService", "价格文本为空，无法打印！");
                return;
            }
            
            // 生成价格图位（宽度384px）
            Bitmap bitmap = drawPriceImage(priceText, fontSize, 384);
            // drawPriceImage returns null on any drawing exception; 384 is the canvas width that
            // every bitmap builder in this class uses.
            if (bitmap == null) {
                android.util.Log.e("PrintService", "价格图位创建失败，bitmap为null");
                return;
            }


            android.util.Log.d("PrintService", "Canvas价格图片尺寸: " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", 格式: " + bitmap.getConfig());
            
            // 转换为黑白格式
            Bitmap blackWhiteBitmap = convertToBlackWhite(bitmap);
            if (blackWhiteBitmap == null) {
                android.util.Log.e("PrintService", "价格图位转换为黑白失败");
                return;
            }
            
            android.util.Log.d("PrintService", "价格图位已转换为黑白格式: " + blackWhiteBitmap.getWidth() + "x" + blackWhiteBitmap.getHeight());
            
            // 等待打印机缓存
            try {
                // Blocks the calling thread for 100 ms before printing. An interrupt is logged and
                // printing continues without the interrupt flag being restored.
                Thread.sleep(100); // 等待100ms，让打印机缓存准备就绪
                android.util.Log.d("PrintService", "已等待100ms，让打印机缓存准备就绪");
            } catch (InterruptedException e) {
                android.util.Log.w("PrintService", "等待被中断: " + e.getMessage());
            }
            
            // Hipos打印（居中对齐）
            setAlignment(1); // 居中
            
            // 禁用反白（确保打印正常黑字白底）
            try {
                // A failing color call is logged as a warning and does not stop the print.
                manager.PrintSetColor(0); // 0=正常模式（黑字白底）
                android.util.Log.d("PrintService", "已禁用反白打印模式");
            } catch (Exception e) {
                android.util.Log.w("PrintService", "设置反白模式失败: " + e.getMessage());
            }
            
            int ret = manager.PrintBitmap(blackWhiteBitmap); // 使用转换后的黑白图片
            android.util.Log.d("PrintService", "Canvas价格图片打印结果: " + ret);
            
            // A negative return counts as failure and triggers one retry with PrintBitmapScale;
            // the newline after it is printed either way.
            if (ret < 0) {
                android.util.Log.w("PrintService", "PrintBitmap失败(返回" + ret + ")，尝试使用PrintBitmapScale");
                ret = manager.PrintBitmapScale(blackWhiteBitmap);
                android.util.Log.d("PrintService", "PrintBitmapScale结果: " + ret);
            }
            
            manager.PrintChars("\n");
            
            // The final return code is only logged; no failure is passed back to the caller.
            if (ret < 0) {
                android.util.Log.e("PrintService", "Canvas价格打印失败，返回码: " + ret);
            } else {
                android.util.Log.d("PrintService", "========== 价格图位打印成功 ==========");
            }
        } catch (Exception e) {
            android.util.Log.e("PrintService", "Canvas价格图片打印异常: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }

}

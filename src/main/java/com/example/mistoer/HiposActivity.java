/*
 * Turns label text into thermal-printer output on a 384-pixel-wide surface. Small helpers map
 * numeric alignment, size and bold settings onto PrinterManager and the ESC singleton. The draw
 * and create methods render a price, a store name or a two-column dual-price layout into white
 * bitmaps. The print methods pass those bitmaps through convertToBlackWhite, then call PrintBitmap
 * and print a newline. Bitmap heights come from font metrics or from fixed layouts, and
 * shrinkTextToWidth lowers text sizes until each column fits. Every print helper needs manager to
 * be set first, and each one logs and swallows exceptions instead of reporting them to its caller.
 *
 * Draws store names, product names and article-number/remark lines onto white Canvas bitmaps,
 * turns them into pure black-and-white pixels and prints them through the shared PrinterManager.
 * Each print method runs the same steps in order: check the text, draw, convert, set alignment and
 * colour mode, print, then feed a newline so the next item starts on a fresh line. The store-name
 * and article prints retry once with PrintBitmapScale when PrintBitmap returns a negative code,
 * while the product-name print does not. The storage-permission helpers branch on API level, and
 * only the runtime request on API 23–29 reports back through onRequestPermissionsResult.
 *
 * Hosts the Flutter engine and connects native device services to it. onCreate registers method
 * channels for label and receipt printing, the device serial, APK install, scanning, POS and list
 * printing, a LAN multicast lock and app shutdown. It also starts a cleanup service, schedules a
 * storage-permission request and runs a background migration that adds missing columns to the
 * prints table in wktech.db. onResume opens the printer through PrinterUtils if it is not open
 * yet, then replays a print call held in pendingPrintCall and pendingPrintResult. The held call
 * and its Result are shared state: executePendingPrintTask and cancelPendingPrintTask each answer
 * it at most once and then clear both fields.
 *
 * Drives a K60/HIPOS receipt and label printer from a Flutter activity. It powers the printer up
 * on demand, keeps it on, and checks state before each job. Flutter requests such as setPaperMode
 * and handlePrintLabel first bring the printer to a ready state. They then configure it or print,
 * and answer through the MethodChannel.Result. The fields manager and isPrinterPoweredOn are
 * shared state: initPrinterService sets both, shutdownPrinter clears both, and most checks read
 * them together with PrinterUtils.isOpened().
 *
 * Prints one product label on a Hipos device in answer to a Flutter method-channel call. The
 * handler reads the product strings from the call and loads layout settings from the row with id 1
 * in the prints table of the app's private SQLite database. It then drives the shared
 * PrinterManager through one of several layouts, setting alignment, size and bold before each text
 * or image it sends. The layout is chosen first by print_mode and small_labe, then by the 58x40
 * shelf mode and discount_label_mode. The call is answered exactly once: success after the last
 * printer command, or PRINT_ERROR when anything throws.
 *
 * Connects a Flutter front end to a built-in thermal printer, a scanner activity and the local
 * SQLite database wktech.db on a point-of-sale device. The print handlers take their data either
 * from method-call arguments or from database tables. Each one runs the printer check and
 * paper-mode setup first, then drives the shared manager line by line, setting alignment, font
 * size and bold before each block. A scan keeps its Result in a field until the scanner activity
 * returns. The printer is powered down on pause, stop and destroy, and the close handler does the
 * same before it ends the task and the process.
 *
 * Renders the pieces of a printed label as white-background, black-text ARGB_8888 bitmaps from
 * inside a Flutter host activity: a store name in a bundled or default font, an item ID, an
 * original price crossed out above a new price, a one-line name or price-per-unit row, and a text
 * column beside a drawn barcode. Store-name rendering goes through getTypefaceByFontFamily, which
 * maps a family name to an asset font or to a default-font style. The price-per-unit text is built
 * the same way in two builders. No state is shared, because each call creates its own Paint
 * objects, so the helpers can run in any order. Every builder catches all exceptions, logs them
 * under the "PrintService" tag and returns null, so callers must check for null.
 *
 * Builds and prints product labels from an Android activity that hosts a Flutter engine. Text
 * helpers assemble price, unit and note strings. Bitmap helpers lay those strings out on an
 * Android Canvas, and all output goes through the shared PrinterManager field. The 58x40 reference
 * path draws everything onto one 384-pixel-wide bitmap: article name, a large bold note line, an
 * optional price line and a ZXing CODE_128 barcode. It then sends the bitmap with PrintBitmap and
 * may feed blank dot lines. The barcode fallback path walks through ordered attempts, and a single
 * success flag lets each step run only when every earlier one failed.
 *
 * Draws 384-pixel-wide white label bitmaps and sends image bytes from Flutter to a PrinterManager.
 * The layout helpers draw text on the left and a barcode on the right. The barcode comes from a
 * ZXing BitMatrix or from hand-made bar patterns, and any failure returns null. The print path
 * runs in a fixed order: handlePrintImageBytes does a printer pre-check, then a storage-permission
 * gate, then hands off to handlePrintImageBytesInternal. That method decodes the bytes, sets
 * alignment, prints, steps the paper back and answers the MethodChannel.Result exactly once. The
 * class shares state through the manager field and the pendingPrintCall/pendingPrintResult pair,
 * which holds a deferred request.
 */
package com.example.mistoer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.rsk.printerlibrary.ESC;
import com.rsk.printerlibrary.PrinterManager;
import com.rsk.printerlibrary.PrinterPort;
import com.rsk.printerlibrary.common.Printer_Params;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Flutter activity whose manager field is the single printer handle that every print step in this
 * class writes through.
 *
 * Holds the printer manager, the pending scan reply and the power-off timer, which the channel
 * handlers and the lifecycle callbacks share.
 */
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
    private ScannerBroadcastBridge scannerBroadcastBridge;
    /**
     * Printer handle that every print call in this class goes through, so alignment and colour
     * settings made by one method stay in effect for the next.
     *
     * Taken from PrinterUtils.getManager() in onResume when the printer is already open and in
     * initPrinterService, and set back to null whenever the printer is shut down or fails to
     * start.
     *
     * The label and image paths and their helpers use it with no null check: a null here throws,
     * and handlePrintLabelInternal answers PRINT_ERROR, handlePrintImageBytesInternal EXCEPTION.
     * Both receipt handlers check it and answer PRINTER_NOT_CONNECTED instead of printing.
     */
    private PrinterManager manager; // 打印机管理器引用
    /**
     * Set true in onResume's already-open branch, or after PrinterUtils.init() succeeds in
     * initPrinterService, so it can disagree with isOpened() after an external close;
     * initPrinterService checks for that mismatch.
     */
    private boolean isPrinterPoweredOn = false; // 标记打印机是否已上电 / 跟踪打印机电源状态
    // K60打印机电源管理
    /**
     * Handler and runnable pair for a delayed printer power-off; closeK60Application and onDestroy
     * cancel the pending runnable so it cannot fire after the printer has already been shut down.
     */
    private Handler printerPowerHandler;
    /**
     * The runnable only logs, so the removeCallbacks in resetPrinterPowerOffTimer just drops any
     * queued copy of it.
     */
    private Runnable printerPowerOffRunnable;
    /**
     * Created lazily by getOrCreateLanDiscoveryLock and kept here, so the acquire and release
     * requests from Dart act on the same lock instance.
     */
    private WifiManager.MulticastLock lanDiscoveryLock;
    /**
     * Paired with pendingPrintResult: a replay happens only when both are non-null, and both are
     * cleared together after the call is answered.
     *
     * When storage permission is missing, the deferred Flutter call and its unanswered Result are
     * stored here. handlePrintImageBytes returns without replying on that path, so this Result is
     * the only handle left for answering Flutter.
     */
    private MethodCall pendingPrintCall; // 存储待执行的打印任务
    /**
     * Holds the reply of a print request parked while storage permission is requested; only one
     * request is held, and a later one replaces it.
     */
    private MethodChannel.Result pendingPrintResult; // 存储打印任务的Result回调
    /**
     * Reply held open from startScan until onActivityResult answers it with the scanned value;
     * each new scan overwrites it.
     */
    private MethodChannel.Result scanResult;
    /**
     * Matched in onRequestPermissionsResult to pick out the answer to the request made by
     * requestStoragePermission.
     */
    private static final int STORAGE_REQUEST_CODE = 100; // 存储权限请求码
    /**
     * Canvas width in pixels of one printed line; every full-width label image here is drawn at
     * this width.
     */
    private static final int LINE_WIDTH = 384;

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
            Log.d("PrintService", "drawPriceImage 开始绘制: text=" + price + ", fontSize=" + fontSize + ", width=" + width);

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
                Log.d("PrintService", "价格文本过宽，字体自适应为: " + newSize);
            }

            Log.d("PrintService", "文本宽度: " + textWidth + "px");

            Paint.FontMetrics fm = paint.getFontMetrics();
            float textHeight = fm.descent - fm.ascent;
            // The ascent-to-descent span is rounded up, then 8 px are added: 4 above the text
            // (matching startY) and about 4 below.
            int height = (int) Math.ceil(textHeight) + 8; // 加8px边距

            Log.d("PrintService", "FontMetrics - ascent: " + fm.ascent + ", descent: " + fm.descent);
            Log.d("PrintService", "文本实际高度: " + textHeight + "px, 图位高度: " + height + "px");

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

            Log.d("PrintService", "drawPriceImage 完成: 图片尺寸=" + width + "x" + height + ", 文字基线Y=" + startY);
            return bmp;
        } catch (Exception e) {
            Log.e("PrintService", "drawPriceImage 异常: " + e.getMessage(), e);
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
            Log.d("PrintService", "drawStoreNameWithTopSpace 开始绘制: text=" + text + ", fontSize=" + fontSize + ", width=" + width);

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

            Log.d("PrintService", "上方空白高度: " + topMargin + "px, 文本高度: " + textHeight + "px, 图位总高度: " + height + "px");

            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.WHITE);

            // The baseline sits the ascent depth below the 10 px band; for example, an ascent of
            // -30 gives a baseline of 40, which fits within a height of ceil(descent - ascent) +
            // 10.
            float startY = topMargin + (-fm.ascent);
            canvas.drawText(text, width / 2.0f, startY, paint);

            Log.d("PrintService", "drawStoreNameWithTopSpace 完成: 图片尺寸=" + width + "x" + height + ", 文字基线Y=" + startY);
            return bmp;
        } catch (Exception e) {
            Log.e("PrintService", "drawStoreNameWithTopSpace 异常: " + e.getMessage(), e);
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
                Log.e("PrintService", "标准标签独立双价图位创建失败");
                return;
            }

            setAlignment(0);
            // The PrintBitmap result is only logged here; no fallback call is tried on failure.
            int result = manager.PrintBitmap(finalBitmap);
            manager.PrintChars("\n");
            Log.d("PrintService", "标准标签独立双价图位打印结果: " + result);
        } catch (Exception e) {
            Log.e("PrintService", "打印标准标签独立双价失败: " + e.getMessage(), e);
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
        int width = LINE_WIDTH;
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
            Log.e("PrintService", "K60打印Sunmi照片式双价失败: " + e.getMessage(), e);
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
            int width = LINE_WIDTH;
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
            int normalLinePx = Math.max(16, Math.min(px1, 44));
            int line2Px = Math.max(
                    52,
                    Math.min(
                            px2 - 18,
                            72
                    )
            );
            int line4Px = Math.max(64, Math.min(px2, 96));

            Paint paintLine1 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintLine1.setColor(Color.BLACK);
            paintLine1.setTypeface(Typeface.DEFAULT);
            paintLine1.setTextSize(normalLinePx);
            shrinkTextToWidth(paintLine1, line1Normal, leftColumnWidth, 20);

            Paint paintLine2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintLine2.setColor(Color.BLACK);
            paintLine2.setTypeface(Typeface.DEFAULT_BOLD);
            paintLine2.setTextSize(line2Px);
            shrinkTextToWidth(paintLine2, line2Bold, leftColumnWidth, 42);

            Paint paintLine3 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintLine3.setColor(Color.BLACK);
            paintLine3.setTypeface(Typeface.DEFAULT);
            paintLine3.setTextSize(normalLinePx);
            shrinkTextToWidth(paintLine3, line3Normal, rightColumnWidth, 22);

            Paint paintLine4 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintLine4.setColor(Color.BLACK);
            paintLine4.setTypeface(Typeface.DEFAULT_BOLD);
            paintLine4.setTextSize(line4Px);
            shrinkTextToWidth(paintLine4, line4Bold, rightColumnWidth, 52);

            canvas.drawText(line1Normal, 0, Math.max(30.0f, paintLine1.getTextSize() + 3), paintLine1);

            // The bold baselines are fixed at 95 and 110 whatever size the shrink step leaves.
            canvas.drawText(line2Bold, 0, 95, paintLine2);

            canvas.drawText(line3Normal, rightColumnX, Math.max(48.0f, paintLine3.getTextSize() + 12), paintLine3);

            canvas.drawText(line4Bold, rightColumnX, 110, paintLine4);

            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建K60 Sunmi照片式双价位图失败: " + e.getMessage(), e);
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
            Log.d("PrintService", "========== 开始打印价格图位 ==========");
            Log.d("PrintService", "价格文本: " + priceText + ", 字体大小: " + fontSize);

            // Null or empty text stops here, before any bitmap is created.
            if (priceText == null || priceText.isEmpty()) {
                Log.e("PrintService", "价格文本为空，无法打印！");
                return;
            }

            // 生成价格图位（宽度384px）
            Bitmap bitmap = drawPriceImage(priceText, fontSize, LINE_WIDTH);
            // drawPriceImage returns null on any drawing exception; 384 is the canvas width that
            // every bitmap builder in this class uses.
            if (bitmap == null) {
                Log.e("PrintService", "价格图位创建失败，bitmap为null");
                return;
            }


            Log.d("PrintService", "Canvas价格图片尺寸: " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", 格式: " + bitmap.getConfig());

            // 转换为黑白格式
            Bitmap blackWhiteBitmap = convertToBlackWhite(bitmap);
            if (blackWhiteBitmap == null) {
                Log.e("PrintService", "价格图位转换为黑白失败");
                return;
            }

            Log.d("PrintService", "价格图位已转换为黑白格式: " + blackWhiteBitmap.getWidth() + "x" + blackWhiteBitmap.getHeight());

            // 等待打印机缓存
            try {
                // Blocks the calling thread for 100 ms before printing. An interrupt is logged and
                // printing continues without the interrupt flag being restored.
                Thread.sleep(100); // 等待100ms，让打印机缓存准备就绪
                Log.d("PrintService", "已等待100ms，让打印机缓存准备就绪");
            } catch (InterruptedException e) {
                Log.w("PrintService", "等待被中断: " + e.getMessage());
            }

            // Hipos打印（居中对齐）
            setAlignment(1); // 居中

            // 禁用反白（确保打印正常黑字白底）
            try {
                // A failing color call is logged as a warning and does not stop the print.
                manager.PrintSetColor(0); // 0=正常模式（黑字白底）
                Log.d("PrintService", "已禁用反白打印模式");
            } catch (Exception e) {
                Log.w("PrintService", "设置反白模式失败: " + e.getMessage());
            }

            int ret = manager.PrintBitmap(blackWhiteBitmap); // 使用转换后的黑白图片
            Log.d("PrintService", "Canvas价格图片打印结果: " + ret);

            // A negative return counts as failure and triggers one retry with PrintBitmapScale;
            // the newline after it is printed either way.
            if (ret < 0) {
                Log.w("PrintService", "PrintBitmap失败(返回" + ret + ")，尝试使用PrintBitmapScale");
                ret = manager.PrintBitmapScale(blackWhiteBitmap);
                Log.d("PrintService", "PrintBitmapScale结果: " + ret);
            }

            manager.PrintChars("\n");

            // The final return code is only logged; no failure is passed back to the caller.
            if (ret < 0) {
                Log.e("PrintService", "Canvas价格打印失败，返回码: " + ret);
            } else {
                Log.d("PrintService", "========== 价格图位打印成功 ==========");
            }
        } catch (Exception e) {
            Log.e("PrintService", "Canvas价格图片打印异常: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * 将 Canvas 绘制的店铺名称图片居中打印到热敏纸上
     */
    private void printStoreNameAsImage(String storeName, float storeNameFontSize) {
        try {
            Log.d("PrintService", "========== 开始打印店铺名称图位 ==========");
            Log.d("PrintService", "店铺名称: " + storeName + ", 字体大小: " + storeNameFontSize);

            // A null or empty name returns before any printer command, so nothing is printed and
            // no line is fed.
            if (storeName == null || storeName.isEmpty()) {
                Log.e("PrintService", "店铺名称为空，无法打印！");
                return;
            }

            // 使用 Canvas 绘制店铺名称图片
            Bitmap storeNameBitmap = drawStoreNameWithTopSpace(storeName, storeNameFontSize, LINE_WIDTH);
            // The drawing helper may return null, so the result is checked before conversion and a
            // failure ends the method without printing.
            if (storeNameBitmap == null) {
                Log.e("PrintService", "店铺名称图位创建失败，bitmap为null");
                return;
            }

            Log.d("PrintService", "Canvas店铺名称图片尺寸: " + storeNameBitmap.getWidth() + "x" + storeNameBitmap.getHeight());

            // 转换为黑白格式
            Bitmap bwStoreNameBitmap = convertToBlackWhite(storeNameBitmap);
            if (bwStoreNameBitmap == null) {
                Log.e("PrintService", "店铺名称图位转换为黑白失败");
                return;
            }

            Log.d("PrintService", "店铺名称图位已转换为黑白格式: " + bwStoreNameBitmap.getWidth() + "x" + bwStoreNameBitmap.getHeight());

            // 短暂等待
            try {
                // Pauses 50 ms before sending printer commands; an interruption is only logged and
                // printing continues.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Log.w("PrintService", "等待被中断: " + e.getMessage());
            }

            // 居中对齐，并禁用反白打印模式
            setAlignment(1);
            // A failure to turn off reverse printing is logged but does not stop the bitmap from
            // printing.
            try {
                manager.PrintSetColor(0); // 关闭反白
                Log.d("PrintService", "已禁用反白打印模式");
            } catch (Exception e) {
                Log.w("PrintService", "设置反白模式失败: " + e.getMessage());
            }

            // A negative return code counts as failure here; zero or positive counts as success.
            int ret = manager.PrintBitmap(bwStoreNameBitmap);
            Log.d("PrintService", "Canvas店铺名称图片打印结果: " + ret);

            // 若返回负值，回退一次到带缩放的版本
            if (ret < 0) {
                // The fallback runs at most once, and its result replaces ret, so the final log
                // reports the scaled attempt.
                Log.w("PrintService", "PrintBitmap失败(返回" + ret + ")，尝试使用PrintBitmapScale");
                ret = manager.PrintBitmapScale(bwStoreNameBitmap);
                Log.d("PrintService", "PrintBitmapScale结果: " + ret);
            }

            // The newline is sent whether or not either print call succeeded.
            manager.PrintChars("\n");

            if (ret < 0) {
                Log.e("PrintService", "Canvas店铺名称打印失败，返回码: " + ret);
            } else {
                Log.d("PrintService", "========== 店铺名称图位打印成功 ==========");
            }
        } catch (Exception e) {
            Log.e("PrintService", "Canvas店铺名称图片打印异常: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * 标签商品名称作为图位打印
     * 规则：字体大小限制在 16-36 之间；自动缩小以适配纸宽
     */
    private void printProductNameAsImage(String productName, float productNameFontSize) {
        try {
            // Null becomes an empty string and surrounding whitespace is trimmed, so a null or
            // blank name prints nothing.
            String clean = productName == null ? "" : productName.trim();
            if (clean.isEmpty()) {
                return;
            }
            // Clamps the requested size into 16–36: a request of 40 becomes 36, and 10 becomes 16.
            float safeFontSize = Math.max(16.0f, Math.min(productNameFontSize, 36.0f));

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(safeFontSize);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setDither(true);
            paint.setTextAlign(Paint.Align.LEFT);
            // The paint's text size is read back in the final log as the actual size, so whatever
            // size this call leaves on the paint is the one drawn.
            shrinkTextToWidth(paint, clean, LINE_WIDTH, 16.0f);

            Paint.FontMetrics fm = paint.getFontMetrics();
            // Height is the font's ascent-to-descent span rounded up plus 4 px; with ascent -20
            // and descent 5 that gives 25 + 4 = 29 px.
            int imageHeight = (int) Math.ceil(fm.descent - fm.ascent) + 4;
            Bitmap bitmap = Bitmap.createBitmap(
                LINE_WIDTH, imageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            float x = 0;
            // ascent is negative, so the baseline sits 2 px plus the ascent depth below the top;
            // with ascent -20 the baseline is at y = 22, leaving a 2 px top margin.
            float y = 2 - fm.ascent;
            canvas.drawText(clean, x, y, paint);

            Bitmap bwBitmap = convertToBlackWhite(bitmap);
            if (bwBitmap == null) {
                // The exception is caught below and logged, so a failed conversion prints nothing
                // and feeds no line.
                throw new IllegalStateException("商品名称图位转换失败");
            }

            // Left-aligned with no reverse-mode reset and no scaled retry, unlike the other two
            // print methods.
            setAlignment(0);
            int ret = manager.PrintBitmap(bwBitmap);
            manager.PrintChars("\n");
            Log.d("PrintService", "标签商品名称图位打印结果: " + ret
                    + ", 配置字号=" + productNameFontSize
                    + ", 实际字号=" + paint.getTextSize());
        } catch (Exception e) {
            Log.e("PrintService", "打印标签商品名称图位失败: " + e.getMessage(), e);
        }
    }

    /**
     * 使用 Canvas 绘制货号备注图片（用于打印到纸质）
     * @param leftText 左侧文字（货号）
     * @param rightText 右侧文字（备注）
     * @param textSizePx 字体大小
     * @param widthPx 图片宽度
     * @return 生成的图片 Bitmap
     */
    private Bitmap drawArticuloBeizhuImage(String leftText, String rightText, float textSizePx, int widthPx) {
        try {
            Log.d("PrintService", "drawArticuloBeizhuImage 开始绘制: left=" + leftText + ", right=" + rightText + ", fontSize=" + textSizePx);

            // 缩小图位高度：字体像素 + 极小上下内边距(3px)
            int padding = 3;
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(textSizePx);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setDither(true);

            Paint.FontMetrics fm = paint.getFontMetrics();
            // Rounds the font's full height up to whole pixels; with 3 px padding on each side a
            // 25 px text line gives a 31 px image.
            int textHeight = (int) Math.ceil(fm.descent - fm.ascent);
            int imageHeight = textHeight + padding * 2;
            Log.d("PrintService", "图位高度: " + imageHeight + "px");

            // 创建 Bitmap
            Bitmap bitmap = Bitmap.createBitmap(widthPx, imageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            // 计算基线位置
            float baseline = padding - fm.ascent;

            // 绘制左侧文字（货号）
            int paddingLeft = 12;
            // Each side is drawn only when its text is non-empty, so a line may carry just the
            // article number or just the remark.
            if (leftText != null && !leftText.isEmpty()) {
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(leftText, paddingLeft, baseline, paint);
                Log.d("PrintService", "绘制左侧货号: " + leftText);
            }

            // 绘制右侧文字（备注）
            int paddingRight = 12;
            if (rightText != null && !rightText.isEmpty()) {
                paint.setTextAlign(Paint.Align.RIGHT);
                // With right alignment the x coordinate is where the text ends; for the 380 px
                // width used by the caller that is x = 368.
                canvas.drawText(rightText, widthPx - paddingRight, baseline, paint);
                Log.d("PrintService", "绘制右侧备注: " + rightText);
            }

            Log.d("PrintService", "drawArticuloBeizhuImage 完成: 图片尺寸=" + widthPx + "x" + imageHeight);
            return bitmap;

        } catch (Exception e) {
            Log.e("PrintService", "drawArticuloBeizhuImage 异常: " + e.getMessage(), e);
            // Returning null instead of throwing lets the caller log the failure and skip
            // printing.
            return null;
        }
    }

    /**
     * 货号备注使用图位打印
     */
    private void printArticuloBeizhuAsImage(String leftText, String rightText, float fontSize) {
         try {
            Log.d("PrintService", "========== 开始打印货号备注图位 ==========");
            Log.d("PrintService", "货号: " + leftText + ", 备注: " + rightText + ", 字体大小: " + fontSize);

            // Returns only when both texts are missing; if one side has text, the line is still
            // printed.
            if ((leftText == null || leftText.isEmpty()) && (rightText == null || rightText.isEmpty())) {
                Log.e("PrintService", "货号和备注都为空，无需打印！");
                return;
            }

            // Draws on a 380 px canvas, 4 px narrower than LINE_WIDTH.
            Bitmap beizhuImage = drawArticuloBeizhuImage(leftText, rightText, fontSize, 380);
            if (beizhuImage == null) {
                Log.e("PrintService", "货号备注图位创建失败，bitmap为null");
                return;
            }

            Log.d("PrintService", "Canvas货号备注图片尺寸: " + beizhuImage.getWidth() + "x" + beizhuImage.getHeight());

            // 转换为黑白格式
            Bitmap bwBeizhuImage = convertToBlackWhite(beizhuImage);
            if (bwBeizhuImage == null) {
                Log.e("PrintService", "货号备注图位转换为黑白失败");
                return;
            }

            Log.d("PrintService", "货号备注图位已转换为黑白格式: " + bwBeizhuImage.getWidth() + "x" + bwBeizhuImage.getHeight());

            // 短暂等待
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Log.w("PrintService", "等待被中断: " + e.getMessage());
            }

            setAlignment(0); // 左对齐

            try {
                manager.PrintSetColor(0); // 关闭反白
                Log.d("PrintService", "已禁用反白打印模式");
            } catch (Exception e) {
                Log.w("PrintService", "设置反白模式失败: " + e.getMessage());
            }

            int ret = manager.PrintBitmap(bwBeizhuImage);
            Log.d("PrintService", "Canvas货号备注图片打印结果: " + ret);

            // 若返回负值，回退一次到带缩放的版本
            if (ret < 0) {
                Log.w("PrintService", "PrintBitmap失败(返回" + ret + ")，尝试使用PrintBitmapScale");
                ret = manager.PrintBitmapScale(bwBeizhuImage);
                Log.d("PrintService", "PrintBitmapScale结果: " + ret);
            }

            manager.PrintChars("\n");

            if (ret < 0) {
                Log.e("PrintService", "Canvas货号备注打印失败，返回码: " + ret);
            } else {
                Log.d("PrintService", "========== 货号备注图位打印成功 ==========");
            }
        } catch (Exception e) {
            Log.e("PrintService", "Canvas货号备注图片打印异常: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * 将图片转换为黑白格式（灰度值大于阈值为白色，否则为黑色）
     * 转换失败时返回 null
     */
    private Bitmap convertToBlackWhite(Bitmap originalBitmap) {
      try {
        // A null bitmap throws here and is caught below, so the method returns null rather than
        // throwing.
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();

        // 灰度阈值
        int threshold = 190;

        // 创建像素数组
        int[] pixels = new int[width * height];
        // Reads all pixels in row-major order with a stride of width, so pixel (x, y) is at index
        // y * width + x.
        originalBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // 逐像素转换为不透明的纯白或纯黑
        for (int y = 0; y < height; y++) {
          for (int x = 0; x < width; x++) {
            int index = y * width + x;
            int color = pixels[index];
            // Only the RGB bytes are read and alpha is ignored, so a transparent pixel is judged
            // by its colour bits alone. Gray uses weights 0.299/0.587/0.114 and must be strictly
            // above 190 to become white: pure red (255,0,0) gives 76 and turns black, while yellow
            // (255,255,0) gives 225 and turns white.
            int red = (color & 0x00FF0000) >> 16;
            int green = (color & 0x0000FF00) >> 8;
            int blue = (color & 0x000000FF);

            // 灰度转换公式 (RGB权重)
            int gray = (int)(0.299 * red + 0.587 * green + 0.114 * blue);

            // 阈值判定：如果灰度值大于阈值，转换为白色，否则为黑色
            if (gray > threshold) {
              // 转换为纯白色
              pixels[index] = 0xFFFFFFFF;
            } else {
              // 转换为纯黑色，保持完全不透明
              pixels[index] = 0xFF000000;
            }
          }
        }

        // 创建新的Bitmap
        Bitmap bwBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The result is a new ARGB_8888 bitmap; the input bitmap's pixels are left unchanged.
        bwBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        Log.d("PrintService", "成功将图片转换为黑白格式");
        return bwBitmap;

      } catch (Exception e) {
        Log.e("PrintService", "转换黑白图片失败: " + e.getMessage(), e);
        return null;
      }
    }

    /**
     * 将图片转换为灰度的RGB565格式
     */
    private Bitmap convertToRGB565(Bitmap originalBitmap) {
      // Has no try/catch, so any exception, including one from a null input, reaches the caller.
      int width = originalBitmap.getWidth();
      int height = originalBitmap.getHeight();
      int[] pixels = new int[width * height];
      originalBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          int index = y * width + x;
          int color = pixels[index];
          int red = (color & 0x00FF0000) >> 16;
          int green = (color & 0x0000FF00) >> 8;
          int blue = (color & 0x000000FF);
          // Uses weights 0.3/0.59/0.11 and writes the same gray value into all three channels with
          // full opacity.
          int gray = (int)(0.3 * red + 0.59 * green + 0.11 * blue);
          pixels[index] = 0xFF000000 | (gray << 16) | (gray << 8) | gray;
        }
      }
      // RGB_565 keeps only 5 or 6 bits per channel, so the 256 gray levels computed above are
      // reduced when stored.
      Bitmap rgb565Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
      rgb565Bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
      return rgb565Bitmap;
    }

    /**
     * 检查应用是否已获得存储权限
     */
    private boolean hasStoragePermission() {
        // On API 30 and above only all-files access is checked; the runtime WRITE_EXTERNAL_STORAGE
        // grant is not consulted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 (API R) 及以上：检查所有文件访问权限
            return android.os.Environment.isExternalStorageManager();
        } else {
            // Android 6-10：检查传统存储权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED;
            }
            // Below API 23 storage is treated as always granted.
            return true; // Android 6 以下无需权限
        }
    }

    /**
     * 请求存储权限
     */
    private void requestStoragePermission() {
        Log.d("PrintService", "正在请求存储权限...");

        // On API 30 and above the user grants access on a Settings screen, so
        // onRequestPermissionsResult is not called. Only the API 23–29 branch produces that
        // callback with STORAGE_REQUEST_CODE, and below API 23 nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 (API R) 及以上：跳转到"所有文件访问权限"设置页面
            try {
                Intent intent = new Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())
                );
                startActivity(intent);
                Log.d("PrintService", "已跳转到当前应用的所有文件访问授权页面");
            } catch (Exception e) {
                // 打开失败时改用通用的所有文件访问列表页面
                Log.e("PrintService", "无法打开应用专用授权页面，改用所有文件访问列表: " + e.getMessage());
                // This fallback is outside any try block, so an exception from this startActivity
                // reaches the caller.
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6-10：请求传统存储权限
            ActivityCompat.requestPermissions(
                this,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                STORAGE_REQUEST_CODE
            );
        }
    }

    /**
     * 在应用专用外部目录下创建 printer_debug 目录
     */
    private void ensurePrinterDebugDirectory() {
        try {
            // 使用应用包内的专用目录，不依赖sdcard权限
            java.io.File appDir = getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is unavailable, and in that
            // case no directory is created.
            if (appDir != null) {
                java.io.File printerDir = new java.io.File(appDir, "printer_debug");
                if (!printerDir.exists()) {
                    // The mkdirs result is only logged; a false result does not stop the method.
                    boolean created = printerDir.mkdirs();
                    Log.d("PrintService", "创建打印调试目录: " + printerDir.getAbsolutePath() + ", 结果: " + created);
                } else {
                    Log.d("PrintService", "打印调试目录已存在: " + printerDir.getAbsolutePath());
                }
            }

            Log.d("PrintService", "注意：打印库可能会因为 sdcard/test.bin 写入失败产生警告，但不影响实际打印");
        } catch (Exception e) {
            Log.e("PrintService", "创建打印调试目录失败: " + e.getMessage());
        }
    }

    /**
     * 处理权限请求结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for other request codes are left to the superclass call above.
        if (requestCode == STORAGE_REQUEST_CODE) {
            // Only the first result is checked; an empty array, as when the request is cancelled,
            // is treated as a denial and cancels the pending task.
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                Log.d("PrintService", "存储权限已授予（Android 6-10）");
                // 授权后执行挂起的打印任务
                executePendingPrintTask();
            } else {
                Log.e("PrintService", "存储权限被拒绝（Android 6-10）");
                // 取消挂起的打印任务
                cancelPendingPrintTask("存储权限被拒绝");
            }
        }
    }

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
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), CHANNEL)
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

        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), SERIAL_CHANNEL)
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

        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), INSTALL_CHANNEL)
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
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), SCAN_CHANNEL).setMethodCallHandler(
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
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), POS_PRINT_CHANNEL)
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
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), LIST_PRINT_CHANNEL)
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

        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), LAN_DISCOVERY_CHANNEL)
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

        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), APP_CONTROL_CHANNEL)
                .setMethodCallHandler((call, result) -> {
                    if (call.method.equals("closeApplication")) {
                        closeK60Application(result);
                    } else {
                        result.notImplemented();
                    }
                });

        // The printer driver control is registered on the same messenger under the identifier
        // DRIVER_HIPOS.
        PrinterDriverControl.register(
                this,
                getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                MainActivity.DRIVER_HIPOS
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

    private void initPrinterPowerManagement() {
        // Bound to the main looper, so any posted runnable runs on the UI thread.
        printerPowerHandler = new Handler(Looper.getMainLooper());

        // 空闲断电已停用，旧的断电任务只记录日志
        printerPowerOffRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("PrintService", "已忽略旧的K60空闲断电任务");
            }
        };

        Log.d("PrintService", "K60电源管理初始化完成：应用运行期间保持打印机开启");
    }

    private void resetPrinterPowerOffTimer() {
        if (printerPowerHandler != null && printerPowerOffRunnable != null) {
            printerPowerHandler.removeCallbacks(printerPowerOffRunnable);

            Log.d("PrintService", "K60打印机保持开启，已取消空闲自动断电");
        }
    }

    /**
     * Returns false when the port is closed, the status map is null or the query fails.
     * Overheating is rethrown as an IllegalStateException rather than reported as false.
     */
    private boolean isPrinterResponsive() {
        if (manager == null || !PrinterUtils.getInstance().isOpened()) {
            return false;
        }
        try {
            HashMap<String, Boolean> hashMap = manager.getStatus();
            if (hashMap == null) {
                Log.w("PrintService", "K60状态查询无响应");
                return false;
            }

            // 只检查真正影响打印的错误状态
            boolean overheating = Boolean.TRUE.equals(hashMap.get("overheating"));
            boolean lackOfPaper = Boolean.TRUE.equals(hashMap.get("lackOfPaper"));

            Log.d("PrintService", "K60真实状态: overheating=" + overheating + ", lackOfPaper=" + lackOfPaper);

            // 过热直接抛出异常，缺纸只记录警告
            if (overheating) {
                throw new IllegalStateException("K60打印头过热，请稍候再打印");
            }
            if (lackOfPaper) {
                Log.w("PrintService", "K60报告缺纸或盖未合好，继续交由打印控制器确认");
            }

            return true;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            Log.w("PrintService", "K60状态查询异常: " + e.getMessage(), e);
            return false;
        }
    }

    private boolean checkPaper() {
        byte[] data = new byte[50];
        int length = ESC.getInstance().getStatusInfo(data, 50);
        // Paper is reported missing only when exactly one byte comes back and it equals 0x0c. Two
        // bytes, or a read of 0 or less, gives false.
        boolean lackOfPaper = length == 1 && (data[0] & 0xFF) == 0x0c;
        Log.d("PrintService", "K60官方缺纸检查: length=" + length
                + ", status=" + (length > 0 ? (data[0] & 0xFF) : -1)
                + ", lackOfPaper=" + lackOfPaper);
        return lackOfPaper;
    }

    private Integer queryK60OfflineCauseStatus() {
        byte[] data = new byte[16];
        try {
            // Sends a three-byte control command and then polls for the reply. sendResult is only
            // logged, not checked.
            int sendResult = PrinterPort.sendCtl(new byte[]{0x10, 0x04, 0x02}, 3);
            int length = 0;
            // Up to 8 reads with 5 ms sleeps between them, so it waits about 35 ms at most before
            // giving up.
            for (int i = 0; i < 8 && length <= 0; i++) {
                if (i > 0) {
                    Thread.sleep(5);
                }
                length = PrinterPort.readData(data, 16);
            }
            if (length <= 0) {
                Log.w("PrintService", "K60实时开盖状态查询无响应, sendResult=" + sendResult);
                return null;
            }
            // Only the first reply byte is used, masked to the range 0–255.
            int offlineCause = data[0] & 0xFF;
            Log.d("PrintService", "K60实时离线原因状态: 0x" + Integer.toHexString(offlineCause) + ", length=" + length);
            return offlineCause;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w("PrintService", "K60实时开盖状态查询被中断", e);
        } catch (Exception e) {
            Log.w("PrintService", "K60实时开盖状态查询失败: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Checks run in a fixed order and the first failure throws. Order: port and power state,
     * single-byte paper status, offline-cause bits, then the manager status map as a fallback.
     */
    private void checkPrinterBeforePrint() {
        if (!PrinterUtils.getInstance().isOpened() || manager == null || !isPrinterPoweredOn) {
            Log.w("PrintService", "K60打印已取消：打印机串口未打开");
            throw new IllegalStateException("K60打印机未打开");
        }
        if (checkPaper()) {
            Log.w("PrintService", "K60打印已取消：打印机缺纸");
            throw new IllegalStateException("打印机后盖被开启或缺纸");
        }
        Integer offlineCause = queryK60OfflineCauseStatus();
        // A successful offline-cause reply is final: the getStatus fallback below runs only when
        // that query returned null.
        if (offlineCause != null) {
            // Bits are tested in priority order. For example, 0x24 has both 0x04 and 0x20 set and
            // is reported by the 0x04 branch.
            if ((offlineCause & 0x04) != 0) {
                Log.w("PrintService", "K60打印已取消：打印机盖未合好");
                throw new IllegalStateException("打印机后盖被开启或缺纸");
            }
            if ((offlineCause & 0x20) != 0) {
                Log.w("PrintService", "K60打印已取消：缺纸导致打印停止");
                throw new IllegalStateException("打印机后盖被开启或缺纸");
            }
            if ((offlineCause & 0x40) != 0) {
                Log.w("PrintService", "K60打印已取消：打印机报告硬件错误");
                throw new IllegalStateException("K60打印机状态异常，请检查纸张和打印机盖");
            }
            return;
        }
        HashMap<String, Boolean> status = manager.getStatus();
        if (status == null) {
            throw new IllegalStateException("K60打印机状态无响应，请检查打印机盖和纸张");
        }
        if (Boolean.TRUE.equals(status.get("overheating"))) {
            throw new IllegalStateException("K60打印头过热，请稍候再打印");
        }
        if (Boolean.TRUE.equals(status.get("lackOfPaper"))) {
            throw new IllegalStateException("打印机后盖被开启或缺纸");
        }
    }

    private void restartPrinterService() {
        Log.w("PrintService", "K60控制器无响应，执行一次完整断电重启");
        // shutdownPrinter clears manager and the power flag, so initPrinterService starts from a
        // clean state; the 500 ms pause separates the two.
        shutdownPrinter();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        initPrinterService();
    }

    // 确保打印机已开启
    private void ensurePrinterReady() {
        // initPrinterService never throws and reports failure only through the fields, so the same
        // condition is tested again afterwards.
        if (!isPrinterPoweredOn || manager == null || !PrinterUtils.getInstance().isOpened()) {
            Log.d("PrintService", "检测到打印机未开启，正在开启并初始化...");
            initPrinterService();
        }
        if (!isPrinterPoweredOn || manager == null || !PrinterUtils.getInstance().isOpened()) {
            throw new IllegalStateException("K60打印机启动失败");
        }

        // A single full restart is tried. An overheating exception from isPrinterResponsive passes
        // straight up to the caller.
        if (!isPrinterResponsive()) {
            restartPrinterService();
            if (!isPrinterPoweredOn || manager == null || !PrinterUtils.getInstance().isOpened() ||
                    !isPrinterResponsive()) {
                throw new IllegalStateException("K60打印机无响应，请检查打印机盖和纸张");
            }
        }

        // K60保持开启，取消空闲断电计时
        resetPrinterPowerOffTimer();
    }

    private void configureHiposPaperMode(boolean isLabelMode) {
        if (manager == null || !isPrinterPoweredOn) {
            throw new IllegalStateException("HIPOS打印机未就绪");
        }

        // PrintInit runs before the black-mark search setting is changed, so the new mode is
        // applied after the printer is reset.
        manager.PrintInit();
        if (isLabelMode) {
            manager.OpenBlackSearch();
            Log.d("PrintService", "HIPOS纸张模式：标签纸，已开启黑标搜索");
        } else {
            manager.closeBlackSearch();
            Log.d("PrintService", "HIPOS纸张模式：小票纸，已关闭黑标搜索");
        }
    }

    private void setPaperMode(MethodCall call, MethodChannel.Result result) {
        try {
            Boolean isLabelMode = call.argument("labelMode");
            // A missing labelMode is rejected before the printer is touched or powered up.
            if (isLabelMode == null) {
                result.error("INVALID_ARGUMENT", "labelMode不能为空", null);
                return;
            }
            ensurePrinterReady();
            configureHiposPaperMode(isLabelMode);
            result.success(true);
        } catch (Exception e) {
            Log.e("PrintService", "切换HIPOS纸张模式失败: " + e.getMessage(), e);
            result.error("PAPER_MODE_ERROR", "切换纸张模式失败: " + e.getMessage(), null);
        }
    }



    // 立即关闭打印机电源并复位状态
    private void shutdownPrinter() {
        try {
            PrinterUtils printerUtils = PrinterUtils.getInstance();
            // 仅在打印机存在或串口已打开时才执行销毁操作
            if (manager != null || printerUtils.isOpened()) {
                printerUtils.destroy();
                Log.d("PrintService", "打印机电源已关闭");
            }
        } catch (Exception e) {
            Log.e("PrintService", "关闭打印机电源失败: " + e.getMessage(), e);
        } finally {
            isPrinterPoweredOn = false;
            manager = null;
        }
    }

    private void initPrinterService() {
        try {
            PrinterUtils printerUtils = PrinterUtils.getInstance();

            // 检查打印机是否需要完全重启
            if (!isPrinterPoweredOn && printerUtils.isOpened()) {
                Log.w("PrintService", "检测到打印机状态不同步，正在重新启动打印机...");
                printerUtils.destroy();
                manager = null;
            }

            boolean initSuccess = printerUtils.init();
            if (!initSuccess) {
                throw new IllegalStateException("打印机串口初始化失败");
            }
            manager = PrinterUtils.getManager();
            // The flag is set before PrintInit and printConcentration. If either throws, the catch
            // below resets both fields, so a half-configured printer is never left marked as on.
            isPrinterPoweredOn = true;

            // 初始化打印机参数
            manager.PrintInit();
            // 设置打印浓度
            manager.printConcentration(0x25);

            Log.d("PrintService", "K60打印机初始化成功");
        } catch (Exception e) {
            Log.e("PrintService", "初始化K60打印服务失败: " + e.getMessage(), e);

            // 释放打印机资源
            try {
                // Resources are released even if init() itself failed, so a later attempt begins
                // from a closed port.
                PrinterUtils.getInstance().destroy();
            } catch (Exception ex) {
                Log.e("PrintService", "清理失败的打印机启动状态时出错: " + ex.getMessage(), ex);
            }

            manager = null;
            isPrinterPoweredOn = false;
        }
    }

    // 处理打印标签请求。在进入底层打印前，会先校验打印机状态。
    private void handlePrintLabel(MethodCall call, MethodChannel.Result result) {
        try {
            Log.d("PrintService", "handlePrintLabel called with arguments: " + call.arguments +
                    " at " + System.currentTimeMillis());
            // A printer that is off is started first. State is checked before the permission
            // check, so a printer that is not ready fails at once and no request is parked.
            ensurePrinterReady();
            checkPrinterBeforePrint();

            // 未授权时先保存本次打印请求，再请求存储权限。
            if (!hasStoragePermission()) {
                Log.w("PrintService", "K60缺少所有文件访问权限，暂停打印并引导授权");
                // An earlier request still waiting is answered before this one takes its place.
                cancelPendingPrintTask("已被新的打印请求取代");
                pendingPrintCall = call;
                pendingPrintResult = result;
                requestStoragePermission();
                // The result is not answered here; it stays in pendingPrintResult to be completed
                // later.
                return;
            }

            handlePrintLabelInternal(call, result);
        } catch (Exception e) {
            Log.e("PrintService", "handlePrintLabel异常: " + e.getMessage(), e);
            result.error("PRINT_ERROR", "打印异常: " + e.getMessage(), null);
        }
    }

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
                }
                if (safeCursor != null) safeCursor.close();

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
                }
                if (basicCursor != null) basicCursor.close();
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
                Log.w("PrintService", "读取K60 58x40货架/商品标签设置失败: " + shelfEx.getMessage());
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
                } else {
                    label40x30Mode = 0; // 默认标准模式
                }
                if (modeCursor != null) modeCursor.close();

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

            db.close();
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
        // Only request 1 is handled here. The stored Result is answered once and then cleared: a
        // cancelled scan, or one without data, answers "".
        if (requestCode == 1 && scanResult != null) {
            // The extras hold a serializable list of maps, each with a VALUE string; the first
            // entry's value answers the stored Result.
            ArrayList<HashMap> scanData = data != null ? (ArrayList<HashMap>) data.getExtras().getSerializable("data") : null;
            scanResult.success(scanData != null && !scanData.isEmpty() ? (String) scanData.get(0).get("VALUE") : "");
            scanResult = null;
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
                }
                if (cursor != null) cursor.close();
            } catch (Exception e) {
                Log.e("PrintService", "读取打印模式失败: " + e.getMessage());
            } finally {
                db.close();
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

    /**
     * 字体家族对应的字体文件名
     *
     * 支持的字体：CinzelDecorative、Quattrocento、AveriaSerif
     *
     * @param fontFamily 字体家族名称（用户选择的字体）
     * @return 对应的字体文件名，未知字体家族返回null
     */
    private String getFontFileName(String fontFamily) {
        fontFamily.hashCode();
        // String switch matching is exact and case-sensitive, so "averiaserif" falls to the
        // default branch; a null fontFamily throws NullPointerException here, since this method
        // has no catch.
        switch (fontFamily) {
            case "AveriaSerif":
                return "AveriaSerif-Bold.ttf";
            case "Quattrocento":
                return "Quattrocento-Bold.ttf";
            case "CinzelDecorative":
                return "CinzelDecorative-Bold.ttf";
            // Returns null instead of a file name, so a caller must not build an asset path from
            // the result without checking it.
            default:
                // 未知字体家族
                Log.w("PrintService", "未知字体家族: " + fontFamily);
                return null;
        }
    }

    /**
     * 根据字体家族和类型获取对应的Typeface
     *
     * 【字体加载流程】
     * 1. 根据字体家族名确定assets/font/下的字体文件
     * 2. 从assets加载字体文件并直接返回
     * 3. Righteous、未知字体或加载失败时使用系统默认字体，并按字体类型选择样式
     *
     * 【默认字体样式】
     * - 1: 粗体
     * - 2: 斜体
     * - 3: 粗斜体
     * - 其他: 常规
     *
     * @param fontFamily 字体家族名称
     * @param fontType 字体样式类型（仅在使用默认字体时生效）
     * @return 对应的Typeface对象
     */
    private Typeface getTypefaceByFontFamily(String fontFamily, int fontType) {
        try {
            String fontPath;
            // The switch sits inside the try, so a null fontFamily throws NullPointerException
            // into the catch and gets a default style instead of crashing. For the three bundled
            // families fontType is ignored and the asset is returned as it is, so asking for
            // italic CinzelDecorative still gives that file's bold face.
            switch (fontFamily) {
                case "CinzelDecorative":
                    fontPath = "font/CinzelDecorative-Bold.ttf";
                    break;
                case "Quattrocento":
                    fontPath = "font/Quattrocento-Bold.ttf";
                    break;
                case "AveriaSerif":
                    fontPath = "font/AveriaSerif-Bold.ttf";
                    break;
                // Righteous gets the same default-style mapping as an unknown family and differs
                // only in the warning it logs.
                case "Righteous":
                    Log.w("PrintService", "Righteous字体文件不存在，使用默认字体");
                    // 使用默认字体
                    switch (fontType) {
                        case 1: return Typeface.DEFAULT_BOLD;  // 粗体
                        case 2: return Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);  // 斜体
                        case 3: return Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);  // 粗斜体
                        default: return Typeface.DEFAULT;      // 常规
                    }
                default:
                    // 未知字体家族，使用默认字体
                    switch (fontType) {
                        case 1: return Typeface.DEFAULT_BOLD;  // 粗体
                        case 2: return Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);  // 斜体
                        case 3: return Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);  // 粗斜体
                        default: return Typeface.DEFAULT;      // 常规
                    }
            }

            Log.d("PrintService", "尝试加载字体文件: ".concat(fontPath));

            // 尝试从assets加载字体
            Typeface baseTypeface = Typeface.createFromAsset(getAssets(), fontPath);
            Log.d("PrintService", "成功加载字体: " + fontFamily + ", 路径: " + fontPath);

            return baseTypeface;

        } catch (Exception e) {
            Log.e("PrintService", "加载字体失败: " + fontFamily + ", 错误: " + e.getMessage(), e);
            Log.w("PrintService", "字体加载失败，使用默认字体: " + fontFamily);

            // 使用默认字体
            switch (fontType) {
                case 1: return Typeface.DEFAULT_BOLD;  // 粗体
                case 2: return Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);  // 斜体
                case 3: return Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);  // 粗斜体
                default: return Typeface.DEFAULT;      // 常规
            }
        }
    }

    /**
     * 将价格格式化为两位小数并添加货币符号
     * @param price 价格字符串
     * @param currency 货币符号
     * @param currencyPosition 货币符号位置（1=前，其他=后）
     * @return 带货币符号的价格字符串，价格为空时返回"0.00"
     */
    private String formatPriceWithCurrency(String price, String currency, int currencyPosition) {
        // A blank price returns "0.00" with no currency symbol attached, whatever currency and
        // position were passed.
        if (price == null || price.trim().isEmpty()) {
            return "0.00";
        }

        // 移除所有可能的货币符号
        String cleanPrice = price.replace("€", "").replace("EUR", "")
                .replace("$", "").replace("¥", "").trim();

        try {
            // 解析数字
            double priceValue = Double.parseDouble(cleanPrice);
            // 格式化为两位小数
            String formattedPrice = String.format("%.2f", priceValue);

            // 根据位置添加货币符号
            if (currencyPosition == 1) {
                // 符号在前，不加空格
                return currency + formattedPrice;
            } else {
                // 符号在后，不加空格
                return formattedPrice + currency;
            }
        } catch (NumberFormatException e) {
            // Unparsable input is returned unformatted, so "12,5" with "€" in front gives "€12,5"
            // instead of a two-decimal value.
            Log.e("PrintService", "价格格式错误: " + price, e);
            // 如果解析失败，返回清理后的价格加货币符号
            if (currencyPosition == 1) {
                return currency + cleanPrice;
            } else {
                return cleanPrice + currency;
            }
        }
    }

    /**
     * 创建articuloID文字图片（白底黑字）
     * @param articuloID 要绘制的文字
     * @param fontSize 字号
     * @return 图片的Bitmap，失败返回null
     */
    private Bitmap createArticuloIDBitmap(String articuloID, int fontSize) {
        try {
            Paint paint = new Paint();
            float textSize = fontSize;
            paint.setTextSize(textSize);
            paint.setAntiAlias(true);
            paint.setTypeface(Typeface.DEFAULT);

            // 文字宽度加左右各10px边距
            int bitmapWidth = (int) (paint.measureText(articuloID) + 20);
            // The height is 1.2 times the font size and the baseline sits at 0.8 of the height.
            // For fontSize 30 that gives a 36px bitmap with its baseline at 28.8, leaving about
            // 7px below it for descenders. A fontSize of 0 gives a zero height, so createBitmap
            // throws and the method returns null.
            int bitmapHeight = (int) (textSize * 1.2f);

            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            // x = 10 matches the left margin included in the +20 width, so the text is inset
            // equally on both sides.
            canvas.drawText(articuloID, 10, bitmapHeight * 0.8f, paint);

            return bitmap;

        } catch (Exception e) {
            Log.e("PrintService", "创建articuloID图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 创建店铺名称图片（使用指定字体家族）
     * @param storeName 店铺名称
     * @param fontSize 字号
     * @param fontFamily 字体家族名称
     * @param fontType 字体样式类型
     * @return 图片的Bitmap，失败返回null
     */
    private Bitmap createStoreNameBitmap(String storeName, int fontSize, String fontFamily, int fontType) {
        try {
            // Typeface resolution falls back internally instead of throwing for a bad name, so
            // this method returns null only when measuring or bitmap creation fails.
            Typeface typeface = getTypefaceByFontFamily(fontFamily, fontType);

            Paint paint = new Paint();
            float textSize = fontSize;
            paint.setTextSize(textSize);
            paint.setAntiAlias(true);
            paint.setTypeface(typeface);
            paint.setColor(Color.BLACK);

            // 文字宽度加左右各10px边距
            int bitmapWidth = (int) (paint.measureText(storeName) + 20);
            // A 1.3 factor instead of 1.2 gives decorative fonts more room. For fontSize 40 the
            // bitmap is 52px tall with its baseline at 41.6.
            int bitmapHeight = (int) (textSize * 1.3f);

            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawText(storeName, 10, bitmapHeight * 0.8f, paint);

            Log.d("PrintService", "成功创建店铺名称图片 - 字体: " + fontFamily + ", 类型: " + fontType + ", 大小: " + fontSize);

            return bitmap;

        } catch (Exception e) {
            Log.e("PrintService", "创建店铺名称图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 创建带X线的原价图片，下方居中显示新价格（原价左侧留边距）
     */
    private Bitmap createStrikethroughPriceBitmap(String originalPrice, String newPrice, int newPriceFontSize,
                                                  int originalPriceFontSize) {
        // Passes alignLeft false, so the original price is drawn 20px in from the left edge.
        return createStrikethroughPriceBitmap(originalPrice, newPrice, newPriceFontSize, originalPriceFontSize, false);
    }

    /**
     * 创建带X线的原价图片，下方居中显示新价格
     * @param originalPrice 原价文字（画X线）
     * @param newPrice 新价格文字
     * @param newPriceFontSize 新价格字号
     * @param originalPriceFontSize 原价字号（限制在20~80之间）
     * @param alignLeft true=原价贴左边绘制，false=原价左侧留边距
     * @return 图片的Bitmap，失败返回null
     */
    private Bitmap createStrikethroughPriceBitmap(String originalPrice, String newPrice, int newPriceFontSize,
                                                  int originalPriceFontSize, boolean alignLeft) {
        try {
            // 原价字号限制在20~80之间
            int oldFontSize = Math.max(20, Math.min(originalPriceFontSize, 80));

            Paint oldPricePaint = new Paint();
            float oldTextSize = oldFontSize;
            oldPricePaint.setTextSize(oldTextSize);
            oldPricePaint.setAntiAlias(true);
            oldPricePaint.setTypeface(Typeface.DEFAULT_BOLD);
            oldPricePaint.setColor(Color.BLACK);

            Paint newPricePaint = new Paint();
            float newTextSize = newPriceFontSize;
            newPricePaint.setTextSize(newTextSize);
            newPricePaint.setAntiAlias(true);
            newPricePaint.setTypeface(Typeface.DEFAULT_BOLD);
            newPricePaint.setColor(Color.BLACK);

            float oldPriceWidth = oldPricePaint.measureText(originalPrice);
            float newPriceWidth = newPricePaint.measureText(newPrice);

            // Stacks about 0.8 of each text size plus 12px of padding. With sizes 40 and 50 the
            // height is (int)(32 + 40 + 12) = 84.
            int bitmapHeight = (int) (oldTextSize * 0.8f + newTextSize * 0.8f + 8 + 4f);

            // 固定宽度384
            Bitmap bitmap = Bitmap.createBitmap(LINE_WIDTH, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            // 绘制原价
            float oldPriceY = 0.7f * oldTextSize + 3;
            canvas.drawText(originalPrice, alignLeft ? 0f : 20f, oldPriceY, oldPricePaint);

            // 在原价上画X线
            Paint linePaint = new Paint();
            linePaint.setColor(Color.BLACK);
            linePaint.setStrokeWidth(4);
            linePaint.setAntiAlias(true);

            // With alignLeft false and a 100px-wide price drawn from x = 20, the cross runs from
            // 15 to 125, overhanging the text by 5px on each side. With alignLeft true it spans
            // exactly 0 to the text width.
            float lineStartX = alignLeft ? 0f : 15f;
            float lineEndX = alignLeft ? oldPriceWidth : oldPriceWidth + 25;
            // The cross is centred 0.3 × size above the baseline and always spans 20px vertically,
            // whatever the font size. For size 40 it is centred at 19 and runs from 9 to 29.
            float lineCenterY = oldPriceY - oldTextSize * 0.3f;
            float lineTopY = lineCenterY - 10;
            float lineBottomY = lineCenterY + 10;
            canvas.drawLine(lineStartX, lineTopY, lineEndX, lineBottomY, linePaint);
            canvas.drawLine(lineStartX, lineBottomY, lineEndX, lineTopY, linePaint);

            // 新价格水平居中，贴近底部
            canvas.drawText(newPrice, (LINE_WIDTH - newPriceWidth) / 2, bitmapHeight - 2, newPricePaint);

            return bitmap;

        } catch (Exception e) {
            Log.e("PrintService", "创建带X线价格图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 创建水平布局图片：左边名称或价格/单位，右边文字（强制黑白二色）
     * @param name 物品名称
     * @param rightContent 右侧显示的文字
     * @param showName 是否显示名称（true=左边显示名称，false=左边显示价格/单位）
     * @param price 价格
     * @param unit 单位
     * @param currency 货币符号
     * @param currencyPosition 货币符号位置（1=前，其他=后）
     * @return 图片的Bitmap，失败返回null
     */
    private Bitmap createHorizontalLayoutBitmap(String name, String rightContent, boolean showName, String price,
                                                String unit, String currency, int currencyPosition) {
        try {
            // 创建画笔 - 黑色粗体用于左边内容
            Paint leftPaint = new Paint();
            float leftFontSize = 20;
            leftPaint.setTextSize(leftFontSize);
            leftPaint.setAntiAlias(true);
            leftPaint.setTypeface(Typeface.DEFAULT_BOLD); // 粗体
            leftPaint.setColor(Color.BLACK);

            // 创建画笔 - 右边内容用
            Paint rightPaint = new Paint();
            float rightFontSize = 18;
            rightPaint.setTextSize(rightFontSize);
            rightPaint.setAntiAlias(true);
            rightPaint.setTypeface(Typeface.DEFAULT);
            rightPaint.setColor(Color.BLACK);

            // 准备文本内容
            String rightText = "";
            String leftText;
            // Order matters here. With showName true and a blank name the left side stays empty
            // and does not fall back to price/unit. Price/unit is used only when showName is false
            // and the unit is non-blank.
            if (showName && name != null && !name.trim().isEmpty()) {
                // 显示名称
                leftText = name.trim();
            } else if (!showName && unit != null && !unit.trim().isEmpty()) {
                // 不显示名称时，显示价格/单位
                if (price != null && !price.trim().isEmpty()) {
                    try {
                        // The price is parsed after trimming only, without stripping symbols, so
                        // "€3.5" falls into the catch and shows as "€3.5/kg". With "3.5", "kg",
                        // "€" and position 1 the text is "€3.50/kg".
                        double priceValue = Double.parseDouble(price.trim());
                        String formattedPrice = String.format("%.2f", priceValue);

                        if (currencyPosition == 1) {
                            // 货币符号在前
                            leftText = currency + formattedPrice + "/" + unit.trim();
                        } else {
                            // 货币符号在后
                            leftText = formattedPrice + currency + "/" + unit.trim();
                        }
                    } catch (NumberFormatException e) {
                        // 价格格式错误，显示原始价格/单位
                        leftText = price.trim() + "/" + unit.trim();
                    }
                } else {
                    // 没有价格，只显示单位
                    leftText = unit.trim();
                }
            } else {
                leftText = "";
            }

            if (rightContent != null) {
                rightText = rightContent.trim();
            }

            // 计算文本尺寸
            float leftTextWidth = 0;
            if (!leftText.isEmpty()) {
                leftTextWidth = leftPaint.measureText(leftText);
            }

            float rightTextWidth = 0;
            if (!rightText.isEmpty()) {
                rightTextWidth = rightPaint.measureText(rightText);
            }

            // 计算实际所需的最小宽度
            int bitmapWidth = (int) (leftTextWidth + rightTextWidth + leftFontSize);
            // (int)(20 × 1.5) gives 30px of height, and 0.7 of that puts the shared baseline at
            // 21.
            int bitmapHeight = (int) (Math.max(leftFontSize, rightFontSize) * 1.5f); // 增加下边距

            // 如果计算出的宽度小于200，设置一个最小值
            if (bitmapWidth < 200) {
                bitmapWidth = 200;
            }

            // 创建位图
            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE); // 白色背景（强制黑白二色）

            // 绘制左边文字
            float baseY = bitmapHeight * 0.7f; // 基线位置
            if (!leftText.isEmpty()) {
                canvas.drawText(leftText, 0, baseY, leftPaint);
            }

            // 绘制右边文字（右对齐，同一基线）
            if (!rightText.isEmpty()) {
                // The right text ends flush with the right edge, so any width added by the 200
                // minimum appears as space between the two texts.
                float rightX = bitmapWidth - rightTextWidth;
                canvas.drawText(rightText, rightX, baseY, rightPaint);
            }

            Log.d("PrintService", "创建水平布局图片 - 左侧: " + leftText + ", 右侧: " + rightText + ", 尺寸: " + bitmapWidth + "x" + bitmapHeight);

            return bitmap;

        } catch (Exception e) {
            Log.e("PrintService", "创建水平布局图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 创建左侧文字与右侧条码的组合图片
     * @param leftText1 物品名称
     * @param leftText2 第二行文字
     * @param barcode 条码内容
     * @param showName 是否显示名称（true=第一行显示名称，false=第一行显示价格/单位）
     * @param price 价格
     * @param unit 单位
     * @param currency 货币符号
     * @param currencyPosition 货币符号位置（1=前，其他=后）
     * @return 图片的Bitmap，失败返回null
     */
    private Bitmap createLeftSectionWithBarcode(String leftText1, String leftText2, String barcode,
                                                boolean showName, String price, String unit,
                                                String currency, int currencyPosition) {
        try {
            // 创建画笔 - 黑色粗体用于第一行文本
            Paint textPaint = new Paint();
            float textFontSize = 20;
            textPaint.setTextSize(textFontSize);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD); // 粗体
            textPaint.setColor(Color.BLACK);

            // 创建画笔 - 第二行文本用
            Paint unitPaint = new Paint();
            float unitFontSize = 18;
            unitPaint.setTextSize(unitFontSize);
            unitPaint.setAntiAlias(true);
            unitPaint.setTypeface(Typeface.DEFAULT);
            unitPaint.setColor(Color.BLACK);

            // 准备文本内容
            String text1;
            String text2 = "";

            if (showName && leftText1 != null && !leftText1.trim().isEmpty()) {
                // 显示名称时的第一行
                text1 = leftText1.trim();
            } else if (!showName && unit != null && !unit.trim().isEmpty()) {
                // 不显示名称时，第一行显示价格/单位
                if (price != null && !price.trim().isEmpty()) {
                    try {
                        double priceValue = Double.parseDouble(price.trim());
                        String formattedPrice = String.format("%.2f", priceValue);

                        if (currencyPosition == 1) {
                            // 货币符号在前
                            text1 = currency + formattedPrice + "/" + unit.trim();
                        } else {
                            // 货币符号在后
                            text1 = formattedPrice + currency + "/" + unit.trim();
                        }
                    } catch (NumberFormatException e) {
                        // 价格格式错误，显示原始价格/单位
                        text1 = price.trim() + "/" + unit.trim();
                    }
                } else {
                    // 没有价格，只显示单位
                    text1 = unit.trim();
                }
            } else {
                text1 = "";
            }

            if (leftText2 != null) {
                text2 = leftText2.trim();
            }

            // 计算文本宽度
            float maxTextWidth = Math.max(!text1.isEmpty() ? textPaint.measureText(text1) : 0,
                    !text2.isEmpty() ? unitPaint.measureText(text2) : 0);

            // 条码尺寸
            int barcodeHeight = 30;
            // A 13-character code gives max(250, 65) = 250, while a 60-character code gives 300. A
            // null barcode throws here and the method returns null.
            int barcodeWidth = Math.max(250, barcode.length() * 5);

            // lineHeight is (int)(20 × 1.2) = 24, so the barcode area is 56 tall: 30px of bars
            // plus room for the digits below.
            int lineHeight = (int) (textFontSize * 1.2f);
            // 条码区域总高度（条码加下方数字）
            int barcodeAreaHeight = lineHeight + 32;

            // 计算所需宽度：文本宽度 + 条码宽度 + 间距
            int totalWidth = (int) (maxTextWidth + barcodeWidth + 15);

            int textHeight1 = !text1.isEmpty() ? lineHeight : 0;
            int textHeight2 = !text2.isEmpty() ? (int) (unitFontSize * 1.2f) : 0;
            // With both lines present the text needs 24 + 21 + 5 = 50, which is less than the
            // floor of 24 + 42 = 66, so the height is 66 in the usual case.
            int totalHeight = Math.max(textHeight1 + textHeight2 + (textHeight1 > 0 && textHeight2 > 0 ? 5 : 0),
                    lineHeight + 42);

            // 创建位图
            Bitmap bitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE); // 白色背景

            // 绘制第一行文字
            int currentY;
            if (!text1.isEmpty()) {
                canvas.drawText(text1, 1, textHeight1 * 0.8f, textPaint);
                // The 5px gap here matches the gap counted in totalHeight, so the second line ends
                // inside the bitmap.
                currentY = textHeight1 + 5; // 行间距
            } else {
                currentY = 0;
            }

            // 绘制第二行文字
            if (!text2.isEmpty()) {
                canvas.drawText(text2, 1, currentY + textHeight2 * 0.8f, unitPaint);
            }

            // 条码放在文本右侧，整体垂直居中
            float barcodeStartX = maxTextWidth + 10;
            // Both operands are ints, so the division truncates before widening to float. With 66
            // and 56 the bars start at y = 5 and end at 35.
            float barcodeY = (totalHeight - barcodeAreaHeight) / 2;

            Paint codePaint = new Paint();
            codePaint.setColor(Color.BLACK);
            codePaint.setAntiAlias(false); // 条码绘制不需要抗锯齿

            // Each character gets an equal slice. 250 / 13 is about 19.23px per character.
            float moduleWidth = (float) barcodeWidth / barcode.length();

            for (int i = 0; i < barcode.length(); i++) {
                char digit = barcode.charAt(i);
                float startX = i * moduleWidth + barcodeStartX;

                // 将字符转换为0-9的数字
                int digitValue;
                if (Character.isDigit(digit)) {
                    digitValue = digit - '0';
                } else {
                    // A non-digit maps through its char code, so 'A' (65) becomes 5 and is drawn
                    // like the digit 5.
                    digitValue = digit % 10; // 对非数字字符取模
                }

                // 绘制条码纹理
                boolean[] pattern = generateBarcodePattern(digitValue);
                // The slice is split evenly across the pattern entries, and only entries that are
                // true are filled in black.
                float barWidth = moduleWidth / pattern.length;

                for (int j = 0; j < pattern.length; j++) {
                    if (pattern[j]) {
                        canvas.drawRect(
                                startX + j * barWidth,
                                barcodeY,
                                startX + (j + 1) * barWidth,
                                barcodeY + barcodeHeight,
                                codePaint
                        );
                    }
                }
            }

            // 在条码下方居中绘制条码数字
            Paint barcodeTextPaint = new Paint();
            barcodeTextPaint.setTextSize(textFontSize);
            barcodeTextPaint.setAntiAlias(true);
            barcodeTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
            barcodeTextPaint.setColor(Color.BLACK);
            barcodeTextPaint.setTextAlign(Paint.Align.CENTER);

            // The digits are centred under the bars with the same size and baseline ratio as the
            // first text line. In the 66px case the baseline is 5 + 30 + 19.2 = 54.2. barcodeWidth
            // / 2 is integer division.
            float barcodeTextY = barcodeY + barcodeHeight + lineHeight * 0.8f;
            canvas.drawText(barcode, barcodeStartX + barcodeWidth / 2, barcodeTextY, barcodeTextPaint);

            return bitmap;

        } catch (Exception e) {
            Log.e("PrintService", "创建货号备注条码组合图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 创建左侧部分（名称和货号两行）图片（强制黑白二色）
     * @param name 物品名称
     * @param number 货号
     * @param labelWidth 图片宽度
     * @return 图片的Bitmap，失败返回null
     */
    private Bitmap createLeftSectionBitmap(String name, String number, int labelWidth) {
        try {
            // 创建画笔 - 黑色粗体用于名称
            Paint namePaint = new Paint();
            float nameFontSize = 20;
            namePaint.setTextSize(nameFontSize);
            namePaint.setAntiAlias(true);
            namePaint.setTypeface(Typeface.DEFAULT_BOLD); // 黑色粗体
            namePaint.setColor(Color.BLACK); // 强制黑色（黑白二色模式）

            // 创建画笔 - 黑色常规用于货号
            Paint numberPaint = new Paint();
            float numberFontSize = 18;
            numberPaint.setTextSize(numberFontSize);
            numberPaint.setAntiAlias(true);
            numberPaint.setTypeface(Typeface.DEFAULT);
            numberPaint.setColor(Color.BLACK); // 强制黑色（黑白二色模式）

            namePaint.measureText(name);
            numberPaint.measureText(number);

            // 计算每行高度
            int nameHeight = (int) (nameFontSize * 1.2f);
            int numberHeight = (int) (numberFontSize * 1.2f);

            // 创建位图，宽度使用传入宽度，高度为两行加10px边距
            Bitmap bitmap = Bitmap.createBitmap(labelWidth, nameHeight + numberHeight + 10, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // 白色背景（强制黑白二色）
            canvas.drawColor(Color.WHITE);

            float x = 1; // 左边距
            // 绘制名称（第一行）
            canvas.drawText(name, x, nameHeight * 0.8f, namePaint);
            // 绘制货号（第二行，留5px间距）
            canvas.drawText(number, x, nameHeight + 5 + numberHeight * 0.8f, numberPaint);

            return bitmap;

        } catch (Exception e) {
            Log.e("PrintService", "创建左侧部分图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 创建左侧部分用于水平布局（单行显示名称和货号）
     */
    private Bitmap createLeftSectionForHorizontal(String name, String number, int remainingWidth, boolean showName) {
        try {

            Paint leftPaint = new Paint();
            float fontSize = 18;
            leftPaint.setTextSize(fontSize);
            leftPaint.setAntiAlias(true);
            leftPaint.setTypeface(Typeface.DEFAULT);
            leftPaint.setColor(Color.BLACK);

            // 构建完整文本：显示名称时为“名称 货号”，否则只有货号
            String fullText = (showName ? name + " " : "") + number;

            // 计算文本宽度
            float textWidth = leftPaint.measureText(fullText);

            // 对于左侧内容使用实际宽度并添加缓冲，避免截断
            int actualWidth = Math.min(remainingWidth, (int) textWidth + 2);
            int bitmapHeight = (int) (fontSize * 1.5f); // 增加高度以避免截断

            // 创建位图
            Bitmap bitmap = Bitmap.createBitmap(actualWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            // 绘制文本 - 垂直居中
            float x = 1; // 最小边距避免截断
            // ascent is negative, so subtracting (descent + ascent) centres the glyph box
            // vertically in the 27px bitmap.
            float y = (bitmapHeight - (leftPaint.descent() + leftPaint.ascent())) / 2;
            canvas.drawText(fullText, x, y, leftPaint);

            return bitmap;

        } catch (Exception e) {
            Log.e("PrintService", "创建左侧部分图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 创建左侧部分（垂直排列）图片（不含条码）
     * @param name 物品名称
     * @param number 货号
     * @param showName 是否显示名称
     * @param price 价格
     * @param unit 单位
     * @param currency 货币符号
     * @param currencyPosition 货币符号位置
     * @return 图片的Bitmap，失败返回null
     */
    private Bitmap createLeftSectionVertical(String name, String number, boolean showName,
                                             String price, String unit, String currency, int currencyPosition) {
        try {
            // Delegates with a null barcode and false for the flag parameter. The catch also
            // covers anything thrown by the callee, so the result is either a bitmap or null.
            return createLeftSectionVerticalWithBarcode(name, number, null, showName,
                    false, price, unit, currency, currencyPosition);
        } catch (Exception e) {
            Log.e("PrintService", "创建左侧垂直部分图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns one label line with a price or description on the left and the trimmed fenQianNombre
     * on the right, padded to about 24 characters. If incluirDescripcion is true but
     * articuloNombre is blank, the left part stays empty, because the unit/price branch only runs
     * when incluirDescripcion is false.
     */
    private String createArticuloBeizhuText(
            String articuloNombre,
            String fenQianNombre,
            boolean incluirDescripcion,
            String precio,
            String unidadNombre,
            String monedaSimbolo,
            int etiquetaMoneda
    ) {
        String precioMostrar = "";
        String fenQianMostrar = fenQianNombre != null && !fenQianNombre.trim().isEmpty()
                ? fenQianNombre.trim()
                : "";

        if (incluirDescripcion && articuloNombre != null && !articuloNombre.trim().isEmpty()) {
            precioMostrar = articuloNombre.trim();
        } else if (!incluirDescripcion && unidadNombre != null && !unidadNombre.trim().isEmpty()) {
            // The price only shows when a unit is present. With a blank unit and
            // incluirDescripcion false, the left part stays empty even if precio is set.
            if (precio != null && !precio.trim().isEmpty()) {
                try {
                    // String.format uses the device's default locale, so the decimal separator
                    // follows it.
                    double precioValue = Double.parseDouble(precio.trim());
                    String precioFormatted = String.format("%.2f", precioValue);
                    // etiquetaMoneda 1 puts the symbol first, and any other value puts it after.
                    // For example, precio "3.5", symbol "€" and unit "kg" give "€3.50/kg" or
                    // "3.50€/kg".
                    precioMostrar = (etiquetaMoneda == 1
                            ? monedaSimbolo + precioFormatted
                            : precioFormatted + monedaSimbolo) + "/" + unidadNombre.trim();
                } catch (NumberFormatException e) {
                    // A price that does not parse as a number is kept verbatim, so "abc" with unit
                    // "kg" becomes "abc/kg".
                    precioMostrar = precio.trim() + "/" + unidadNombre.trim();
                }
            } else {
                precioMostrar = unidadNombre.trim();
            }
        }

        // Three short cases: nothing to show gives "", only the right part gives a fixed 30-space
        // indent plus that text, and only the left part gives it without padding.
        if (precioMostrar.isEmpty() && fenQianMostrar.isEmpty()) {
            return "";
        }
        if (precioMostrar.isEmpty()) {
            return "                              " + fenQianMostrar;
        }
        if (fenQianMostrar.isEmpty()) {
            return precioMostrar;
        }

        // Padding makes the two parts total 24 characters. For example, "€3.50/kg" (8) and "AB"
        // (2) get 14 spaces. When the parts already reach 24 or more, one space is kept and the
        // line runs longer than 24.
        int spaces = 24 - precioMostrar.length() - fenQianMostrar.length();
        if (spaces < 1) {
            spaces = 1;
        }
        StringBuilder result = new StringBuilder(precioMostrar);
        for (int i = 0; i < spaces; i++) {
            result.append(" ");
        }
        result.append(fenQianMostrar);
        return result.toString();
    }

    /**
     * Returns one seven-element row of the table below, picked by digit. A new table is built on
     * every call, so a caller that changes the returned array does not affect later calls.
     */
    private boolean[] generateBarcodePattern(int digit) {
        // 数字0-9的条形码编码模式
        boolean[][] patterns = {
                // 0
                {true, true, false, false, true, false, true},
                // 1
                {true, false, true, true, false, false, true},
                // 2
                {true, false, false, true, true, false, true},
                // 3
                {false, true, true, true, false, false, true},
                // 4
                {true, true, false, false, false, true, true},
                // 5
                {false, true, true, false, false, true, true},
                // 6
                {false, false, true, true, false, true, true},
                // 7
                {true, false, true, false, false, true, true},
                // 8
                {true, false, false, false, true, true, true},
                // 9
                {false, true, false, false, true, true, true}
        };

        // Any value outside 0..9, such as -1 or 10, falls back to row 0 instead of throwing.
        if (digit < 0 || digit > 9) {
            return patterns[0]; // 默认返回0
        }
        return patterns[digit];
    }

    /**
     * Renders a two-line, left-aligned text block into a white bitmap sized to the wider line. The
     * top line is the article number or a formatted price, and the bottom line is the note,
     * optionally prefixed by the barcode text. Any exception, including a null articuloNombre
     * reaching isEmpty, is caught and turns into a null return, so callers must check for null.
     */
    private Bitmap createLeftSectionVerticalWithBarcode(String articuloNo, String articuloNombre, String fenCodigo, boolean productoCodigo, boolean adjustBarcodeFontSize, String precio, String unidadNombre, String monedaSimbolo, int etiquetaMoneda) {
        try {
            // 根据adjustBarcodeFontSize参数动态调整字体大小
            int goodsFontSize = 20;
            boolean bothOver13Digits = false;

            // Both lengths are only checked when font adjustment, the product-code switch and a
            // non-null fenCodigo all hold. articuloNo must then be non-null.
            if (adjustBarcodeFontSize && fenCodigo != null && productoCodigo) {
                // 检查货号和条码是否都大于13位
                bothOver13Digits = articuloNo.length() > 13 && fenCodigo.length() > 13;

                if (bothOver13Digits) {
                    // 两者都大于13位，进一步缩小货号字体
                    goodsFontSize = 14;
                    Log.d("PrintService", "货号和条码都大于13位，进一步缩小货号字体从14到14");
                }
            }

            // 创建货号文本画笔（加粗，动态字体大小）
            Paint goodsNoPaint = new Paint();
            goodsNoPaint.setTextSize(goodsFontSize);
            goodsNoPaint.setAntiAlias(true);
            goodsNoPaint.setTypeface(Typeface.DEFAULT_BOLD); // 加粗显示
            goodsNoPaint.setColor(Color.BLACK);

            // 创建备注文本画笔（保持原有大小）
            Paint goodsNamePaint = new Paint();
            goodsNamePaint.setTextSize(18);
            goodsNamePaint.setAntiAlias(true);
            goodsNamePaint.setTypeface(Typeface.DEFAULT);
            goodsNamePaint.setColor(Color.BLACK);

            // 根据adjustBarcodeFontSize参数和条码长度来判断是否需要交换位置
            boolean shouldSwapPositions = false;
            // Outside the both-over-13 case, the lines swap when the article number is long and
            // the barcode short. For example, a 12-character articuloNo with an 8-character
            // fenCodigo swaps, while 12 and 10 do not.
            if (adjustBarcodeFontSize && fenCodigo != null && productoCodigo) {
                // 如果货号和条码都大于13位，已经缩小了货号字体，不再交换位置
                if (bothOver13Digits) {
                    shouldSwapPositions = false;
                } else {
                    // 检查货号和条码的长度
                    boolean articuloNoLong = articuloNo.length() > 10;
                    boolean fenCodigoShort = fenCodigo.length() < 10;

                    // 如果货号长而条码短，则交换位置
                    shouldSwapPositions = articuloNoLong && fenCodigoShort;
                }
                Log.d("PrintService", "货号长度: " + articuloNo.length() + ", 条码长度: " + fenCodigo.length() + ", 是否调换: " + shouldSwapPositions + ", 是否缩小字体: " + bothOver13Digits);
            }

            // 计算文本宽度和高度
            String topText, bottomText;
            Paint topPaint, bottomPaint;
            int topHeight, bottomHeight;

            if (shouldSwapPositions) {
                // 位置和内容都调换：货号在上，条码在下
                topText = articuloNo;
                // The paints are copied so the swapped layout can change sizes without touching
                // goodsNoPaint and goodsNamePaint.
                topPaint = new Paint(goodsNoPaint);
                topPaint.setTextSize(goodsFontSize);
                // Line height is 1.2 times the font size, truncated: 20 gives 24, 14 gives 16, and
                // 18 gives 21.
                topHeight = (int)(goodsFontSize * 1.2f);

                // In the swapped layout the barcode text moves to the bottom line, followed by the
                // note when one exists.
                bottomText = fenCodigo + (articuloNombre.isEmpty() ? "" : " " + articuloNombre);
                bottomPaint = new Paint(goodsNamePaint);
                bottomPaint.setTextSize(18);
                bottomHeight = (int)(18 * 1.2f);

                Log.d("PrintService", "位置和内容调换：货号在上，条码+备注在下");
            } else {
                // 根据产品条码开关决定显示内容
                if (productoCodigo) {
                    // 产品条码开启：货号在上（加粗，动态字体大小），备注在下（保持原有大小）
                    topText = articuloNo;
                    topPaint = goodsNoPaint;
                    topHeight = (int)(goodsFontSize * 1.2f);
                    bottomText = articuloNombre;
                    bottomPaint = goodsNamePaint;
                    bottomHeight = (int)(18 * 1.2f);
                } else {
                    // 产品条码关闭：显示格式化的价格信息，unidadNombre为空则不显示
                    String priceStr = "";
                    // Same price/unit rule as createArticuloBeizhuText: a unit is required, a
                    // numeric price gets two decimals and the symbol on the side chosen by
                    // etiquetaMoneda, and a non-numeric price is kept as typed.
                    if (unidadNombre != null && !unidadNombre.trim().isEmpty()) {
                        if (precio != null && !precio.trim().isEmpty()) {
                            try {
                                double priceValue = Double.parseDouble(precio.trim());
                                String priceFormatted = String.format("%.2f", priceValue);
                                priceStr = (etiquetaMoneda == 1 ? monedaSimbolo + priceFormatted : priceFormatted + monedaSimbolo) + "/" + unidadNombre.trim();
                            } catch (NumberFormatException e) {
                                priceStr = precio.trim() + "/" + unidadNombre.trim();
                            }
                        } else {
                            priceStr = unidadNombre.trim();
                        }
                    }
                    if (!priceStr.isEmpty()) {
                        topText = priceStr;
                        topPaint = new Paint(goodsNoPaint);
                        topHeight = (int)(goodsFontSize * 1.2f);
                        Log.d("PrintService", "货号关闭，显示格式化的价格信息: " + priceStr);
                    } else {
                        // With no price text, the top paint is null and the height is 0, so later
                        // steps measure, size and draw only the bottom line.
                        topText = "";
                        topPaint = null;
                        topHeight = 0;
                        Log.d("PrintService", "货号关闭，unidadNombre为空，不显示任何替代信息");
                    }
                    bottomText = articuloNombre;
                    bottomPaint = goodsNamePaint;
                    bottomHeight = (int)(18 * 1.2f);
                }
            }

            // Width comes from the measured text. Height includes a 3-pixel gap only when a top
            // line exists, for example 24 + 21 + 3 = 48. The bottom height is always 21, so the
            // bitmap is never zero pixels tall.
            int topWidth = (topPaint != null && !topText.isEmpty()) ? (int)topPaint.measureText(topText) : 0;
            int bottomWidth = !bottomText.isEmpty() ? (int)bottomPaint.measureText(bottomText) : 0;
            int bitmapWidth = Math.max(topWidth, bottomWidth);
            int bitmapHeight = topHeight + bottomHeight + (topHeight > 0 ? 3 : 0);

            // 确保最小宽度
            if (bitmapWidth < 10) bitmapWidth = 10;

            // 创建Bitmap
            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            int currentY = 0;

            // 绘制上部分（货号或价格信息）
            if (topPaint != null && !topText.isEmpty()) {
                // The baseline sits at 80% of the line height (for example 19.2 for a 24-pixel
                // line), which leaves room for descenders. currentY then moves past the line and
                // the same 3-pixel gap used for the height.
                canvas.drawText(topText, 0, currentY + topHeight * 0.8f, topPaint);
                currentY += topHeight + 3;
            }

            // 绘制下部分
            if (!bottomText.isEmpty()) {
                canvas.drawText(bottomText, 0, currentY + bottomHeight * 0.8f, bottomPaint);
            }

            return bitmap;
        } catch (Exception e) {
            // Errors are logged with the stack trace and reported to the caller only as a null
            // bitmap.
            Log.e("PrintService", "创建左侧垂直部分图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 创建带有备用方案的条码打印
     */
    private void printBarcodeWithFallback(String fenCodigo, int alignment) {
        // The whole method is wrapped in a catch-all, so no printing error reaches the caller. A
        // blank code returns before alignment is set.
        try {
            if (fenCodigo == null || fenCodigo.isEmpty()) {
                Log.w("PrintService", "条码数据为空，跳过打印");
                return;
            }

            Log.d("PrintService", "准备打印条码: " + fenCodigo + ", 长度: " + fenCodigo.length());

            // 设置对齐方式
            setAlignment(alignment);

            // Each later step checks this flag, so at most one attempt that completes without
            // throwing is kept, and later steps are skipped.
            boolean success = false;

            // 方案1: 尝试使用CODE128格式
            try {
                this.printBarCode(fenCodigo, 30, 2);
                success = true;
                Log.d("PrintService", "成功使用CODE128格式打印条码: " + fenCodigo);
            } catch (Exception e) {
                Log.w("PrintService", "CODE128格式打印失败: " + e.getMessage());
            }

            // 方案2: 如果CODE128失败，尝试EAN13格式（13位数字）
            if (!success && fenCodigo.length() == 13 && fenCodigo.matches("\\d+")) {
                try {
                    this.printBarCode(fenCodigo, 30, 2);
                    success = true;
                    Log.d("PrintService", "成功使用EAN13格式打印条码: " + fenCodigo);
                } catch (Exception e) {
                    Log.w("PrintService", "EAN13格式打印失败: " + e.getMessage());
                }
            }

            // 方案3: 尝试EAN8格式（8位数字）
            if (!success && fenCodigo.length() == 8 && fenCodigo.matches("\\d+")) {
                try {
                    this.printBarCode(fenCodigo, 30, 2);
                    success = true;
                    Log.d("PrintService", "成功使用EAN8格式打印条码: " + fenCodigo);
                } catch (Exception e) {
                    Log.w("PrintService", "EAN8格式打印失败: " + e.getMessage());
                }
            }

            // 方案4: 尝试UPC-A格式（12位数字）
            if (!success && fenCodigo.length() == 12 && fenCodigo.matches("\\d+")) {
                try {
                    this.printBarCode(fenCodigo, 30, 2);
                    success = true;
                    Log.d("PrintService", "成功使用UPC-A格式打印条码: " + fenCodigo);
                } catch (Exception e) {
                    Log.w("PrintService", "UPC-A格式打印失败: " + e.getMessage());
                }
            }

            // 方案5: 尝试截取前13位进行EAN13打印
            if (!success && fenCodigo.length() >= 13 && fenCodigo.matches("\\d+")) {
                Log.d("PrintService", "尝试截取方案：检测到13位及以上纯数字条码（" + fenCodigo.length() + "位）");
                String truncatedBarcode = fenCodigo.substring(0, 13);
                try {
                    Log.d("PrintService", "截取前13位打印EAN13: " + truncatedBarcode + " (原始: " + fenCodigo + ")");
                    this.printBarCode(truncatedBarcode, 30, 2);
                    // 如果原始条码超过13位，在下方显示完整数字
                    if (fenCodigo.length() > 13) {
                        setFontSize(16.0f);
                        manager.PrintChars(fenCodigo + "\n");
                        Log.d("PrintService", "显示完整条码数字: " + fenCodigo);
                    }
                    success = true;
                    Log.d("PrintService", "成功使用截取EAN13方式打印条码");
                } catch (Exception e) {
                    Log.w("PrintService", "截取EAN13方式失败: " + e.getMessage());
                }
            }

            // 方案6: 如果所有格式都失败，尝试使用原有格式（type 2）
            if (!success) {
                try {
                    this.printBarCode(fenCodigo, 30, 2);
                    success = true;
                    Log.d("PrintService", "成功使用原有格式(type 2)打印条码: " + fenCodigo);
                } catch (Exception e) {
                    Log.w("PrintService", "原有格式打印失败: " + e.getMessage());
                }
            }

            // 方案7: 尝试使用UPC-A格式（12位）
            if (!success && fenCodigo.length() == 12 && fenCodigo.matches("\\d+")) {
                try {
                    this.printBarCode(fenCodigo, 30, 2);
                    success = true;
                    Log.d("PrintService", "成功使用UPC-A格式打印条码: " + fenCodigo);
                } catch (Exception e) {
                    Log.w("PrintService", "UPC-A格式打印失败: " + e.getMessage());
                }
            }

            // 方案8: 如果所有格式都失败，尝试打印自定义条码图像
            if (!success) {
                Log.w("PrintService", "所有标准条码格式都无法打印，尝试自定义条码图像");
                try {
                    Bitmap customBarcode = createCustomBarcodeBitmap(fenCodigo);
                    if (customBarcode != null) {
                        manager.PrintBitmap(customBarcode);
                        success = true;
                        Log.d("PrintService", "成功使用自定义条码图像打印: " + fenCodigo);
                    }
                } catch (Exception e) {
                    Log.w("PrintService", "自定义条码图像创建失败: " + e.getMessage());
                }
            }

            // 方案9: 如果所有方案都失败，使用文本格式作为备用
            if (!success) {
                Log.e("PrintService", "所有条码格式都无法打印数据: " + fenCodigo);
                try {
                    this.setFontSize(20.0f);
                    this.setBold(true);
                    manager.PrintChars("条码: " + fenCodigo + "\n");
                    this.setBold(false);
                    Log.d("PrintService", "使用文本格式作为最终备用方案: " + fenCodigo);
                } catch (Exception e) {
                    Log.e("PrintService", "文本备用方案也失败: " + e.getMessage());
                }
            }

        } catch (Exception e) {
            Log.e("PrintService", "打印条码时发生未预期错误: " + e.getMessage(), e);
        }
    }

    /**
     * Draws one complete 58x40 label into a bitmap and prints it. Mode 1 shows the optional
     * article line, a sized note line and an optional price line, with text pushed down by extra
     * lines. Any other mode starts lower, uses a 50-pixel note line, shows the article only when
     * mode is 2, and uses a 50-pixel barcode height. ZXing encoding errors propagate to the
     * caller.
     */
    private void printHiposReference58x40Mode(
            int mode,
            String articuloNombre,
            String fenQianNombre,
            String precio,
            String precioSecundario,
            String fenCodigo,
            int modoPrecio,
            int modoPrecioSecundario,
            String precioEtiqueta,
            String precioSecundarioEtiqueta,
            int ocultarArticulo,
            int ocultarPrecio,
            int fenCodigoAlto,
            int lineasExtra,
            int fenQianTamano,
            int tamanoEtiqueta
    ) throws Exception {
        int labelWidth = LINE_WIDTH;
        // Each extra line adds 12 pixels, and negative counts add nothing. The height is capped at
        // 420: 5 extra lines give 340, and 12 or more give 420.
        int extraFenQian = Math.max(0, lineasExtra) * 12;
        int labelHeight = Math.min(420, 280 + extraFenQian);

        Bitmap bitmap = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        String articulo = articuloNombre == null ? "" : articuloNombre.trim();
        String fenQian = fenQianNombre == null ? "" : fenQianNombre.trim();
        String fen = fenCodigo == null ? "" : fenCodigo.trim();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);

        float x = labelWidth / 2f;
        // In mode 1 the start is shifted down by the same 12 pixels per extra line that was added
        // to the height, so the text block moves down with the taller label.
        float y = mode == 1 ? 10f + extraFenQian : 32f;

        if (mode == 1 && ocultarArticulo == 0 && !articulo.isEmpty()) {
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(20f);
            // The article is cut to 32 characters, then passed to ellipsizeLabelText with a
            // 376-pixel limit, which is the label width minus 8.
            if (articulo.length() > 32) {
                articulo = articulo.substring(0, 32);
            }
            articulo = ellipsizeLabelText(articulo, paint, labelWidth - 8f);
            y += 22f;
            canvas.drawText(articulo, x, y, paint);
        }

        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // Mode 1 uses fenQianTamano, capped at 100 and shrunk to fit 376 pixels but never below
        // 22. For example, 120 becomes 100 and then drops one point at a time until it fits. An
        // empty note still moves y down by its size plus 4.
        float fenQianSize = mode == 1 ? fenQianTamano : 50f;
        fenQianSize = Math.min(fenQianSize, 100f);
        fenQianSize = fitReferenceTextSize(paint, fenQian, fenQianSize, 22f, labelWidth - 8f);
        paint.setTextSize(fenQianSize);
        y += fenQianSize + 4f;
        canvas.drawText(fenQian, x, y, paint);

        if (mode == 1 && ocultarPrecio == 0) {
            // 价格行：两个价格同时显示，或只显示其中一个
            String precioLine = "";
            // Both price modes at 1 show both prices, and a 2 on exactly one side shows only that
            // price. Any other combination leaves the line empty, yet y still advances by 44,
            // because an empty string fits at the 40-point start size.
            if (modoPrecio == 1 && modoPrecioSecundario == 1) {
                precioLine = precioEtiqueta + precio + "  " + precioSecundarioEtiqueta + precioSecundario;
            } else if (modoPrecio == 2 && modoPrecioSecundario != 2) {
                precioLine = precioEtiqueta + precio;
            } else if (modoPrecioSecundario == 2 && modoPrecio != 2) {
                precioLine = precioSecundarioEtiqueta + precioSecundario;
            }
            paint.setTextSize(fitReferenceTextSize(paint, precioLine, 40f, 18f, labelWidth - 8f));
            y += paint.getTextSize() + 4f;
            canvas.drawText(precioLine, x, y, paint);
        } else if (mode == 2 && !articulo.isEmpty()) {
            paint.setTypeface(Typeface.DEFAULT);
            // Mode 2 draws the article as a regular-weight line of 30 points, or 25 when it is
            // over 32 characters, shrunk to fit down to 16.
            float desiredSize = articulo.length() > 32 ? 25f : 30f;
            desiredSize = fitReferenceTextSize(paint, articulo, desiredSize, 16f, labelWidth - 8f);
            paint.setTextSize(desiredSize);
            y += paint.getTextSize() + 4f;
            canvas.drawText(articulo, x, y, paint);
        }

        int codeHeight = mode == 1 ? fenCodigoAlto : 50;
        // The barcode is anchored 20 pixels above the label bottom unless the text already reaches
        // lower, in which case it starts 8 pixels under the text. Its height is reduced to keep 18
        // pixels below it for the digits, with a 24-pixel floor. For example, a 280-pixel label
        // with a 50-pixel code starts at 210 and stays 50 tall.
        int codeTop = Math.max((int) y + 8, labelHeight - codeHeight - 20);
        drawReferenceCode128(canvas, fen, 10, codeTop, labelWidth - 20, Math.max(24, Math.min(codeHeight, labelHeight - codeTop - 18)));

        // PrintBitmap is called inside the log message itself, so removing or changing this log
        // line also removes the print.
        Log.d("PrintService", "K60 58x40参考标签已发送: mode=" + mode + ", bitmap=" + labelWidth + "x" + labelHeight + ", result=" + manager.PrintBitmap(bitmap));

        // Size 0 feeds 90 dot lines after the label, and any other value sends nothing more.
        if (tamanoEtiqueta == 0) {
            manager.PrintDotLines(90);
        }
    }

    /**
     * Lowers the size one point at a time until the text fits maxWidth or the size reaches
     * minSize, and returns that size. The paint is left set to it. For example, a start of 40 with
     * a minimum of 18 can stop at 18 while still too wide. A startSize at or below minSize is
     * returned unchanged, and null text is measured as empty.
     */
    private float fitReferenceTextSize(Paint paint, String text, float startSize, float minSize, float maxWidth) {
        float size = startSize;
        paint.setTextSize(size);
        String value = text == null ? "" : text;
        while (size > minSize && paint.measureText(value) > maxWidth) {
            size -= 1f;
            paint.setTextSize(size);
        }
        return size;
    }

    /**
     * Draws a CODE_128 barcode pixel by pixel from a ZXing BitMatrix into the given box, with the
     * value centered as 14-point monospace text 15 pixels below the bars. Null or empty values
     * draw nothing, not even the text. Encoding errors are not caught here.
     */
    private void drawReferenceCode128(Canvas canvas, String value, int left, int top, int width, int height) throws Exception {
        if (value == null || value.isEmpty()) {
            return;
        }
        BitMatrix matrix = new MultiFormatWriter().encode(value, BarcodeFormat.CODE_128, width, height);
        Paint barPaint = new Paint();
        barPaint.setColor(Color.BLACK);
        // Anti-aliasing is off so each matrix cell becomes a solid black pixel with sharp bar
        // edges.
        barPaint.setAntiAlias(false);
        // Only the requested width and height are read from the matrix, so the bars never leave
        // the box given by the caller.
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                if (matrix.get(px, py)) {
                    canvas.drawPoint(left + px, top + py, barPaint);
                }
            }
        }

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14f);
        canvas.drawText(value, left + width / 2f, top + height + 15f, textPaint);
    }

    private static class WoyouConsts {
        public static final int DISABLE = 0;
        public static final int ENABLE = 1;
        public static final int ENABLE_ILALIC = 1;
        public static final int ENABLE_BOLD = 8;
    }

    /**
     * 创建标准商品标签底部布局图位：
     * 左侧文字区 + 右侧条码区
     */
    private Bitmap createStandardBottomLayout58x40(String goodsNo, String remark, String barcode) {
        // Produces a 384x66 strip with goods number and remark on the left and a ZXing barcode on
        // the right, its text centred underneath. Any exception inside, including a value that
        // cannot be encoded even as CODE_128, is logged, and the method returns null instead of a
        // bitmap.
        try {
            final int bitmapWidth = LINE_WIDTH;
            final int bitmapHeight = 66;
            final int leftPadding = 0;
            final int rightPadding = 0;
            final int firstLineBaseline = 26;
            final int secondLineBaseline = 60;
            final float leftTextMaxWidth = 140f;
            final int barcodePrintWidth = 240;
            final int barcodePrintHeight = 44;
            final int barcodeOffsetX = 144;
            final int barcodeOffsetY = 2;
            final int barcodeTextGap = 10;

            Paint goodsPaint = new Paint();
            goodsPaint.setTextSize(20f);
            goodsPaint.setAntiAlias(true);
            goodsPaint.setTypeface(Typeface.DEFAULT_BOLD);
            goodsPaint.setColor(Color.BLACK);

            Paint remarkPaint = new Paint();
            remarkPaint.setTextSize(18f);
            remarkPaint.setAntiAlias(true);
            remarkPaint.setTypeface(Typeface.DEFAULT);
            remarkPaint.setColor(Color.BLACK);

            Paint barcodeTextPaint = new Paint();
            barcodeTextPaint.setTextSize(14f);
            barcodeTextPaint.setAntiAlias(true);
            barcodeTextPaint.setTypeface(Typeface.MONOSPACE);
            barcodeTextPaint.setTextAlign(Paint.Align.CENTER);
            barcodeTextPaint.setColor(Color.BLACK);

            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            // Worked numbers: barcodeLeft = 0 + 144 = 144 and barcodeRight = min(384, 144 + 240) =
            // 384, so the centre is 264. usableLeftWidth = max(80, 264 - 10) = 254 and
            // finalLeftTextWidth = min(140, 254) = 140. Left text is therefore capped at 140 px,
            // clear of the bars that start at x 144.
            int barcodeLeft = leftPadding + barcodeOffsetX;
            int barcodeRight = Math.min(bitmapWidth - rightPadding, barcodeLeft + barcodePrintWidth);
            int barcodeCenter = (barcodeLeft + barcodeRight) / 2;
            float usableLeftWidth = Math.max(80f, (barcodeCenter - leftPadding - barcodeTextGap));
            float finalLeftTextWidth = Math.min(leftTextMaxWidth, usableLeftWidth);

            // Null inputs become empty strings and others are trimmed. Every later isEmpty check
            // and the ellipsizing can therefore rely on non-null values.
            String safeGoodsNo = goodsNo == null ? "" : goodsNo.trim();
            String safeRemark = remark == null ? "" : remark.trim();
            String safeBarcode = barcode == null ? "" : barcode.trim();

            // Both lines share the 140 px limit. A line too wide is cut and suffixed with "...",
            // and a line that cannot fit even that becomes empty and is skipped below.
            String goodsText = ellipsizeLabelText(safeGoodsNo, goodsPaint, finalLeftTextWidth);
            String remarkText = ellipsizeLabelText(safeRemark, remarkPaint, finalLeftTextWidth);

            if (!goodsText.isEmpty()) {
                canvas.drawText(goodsText, leftPadding, firstLineBaseline, goodsPaint);
            }
            if (!remarkText.isEmpty()) {
                canvas.drawText(remarkText, leftPadding, secondLineBaseline, remarkPaint);
            }

            BarcodeFormat format = BarcodeFormat.CODE_128;
            if (!safeBarcode.isEmpty()) {
                // Choose a symbology by digit count: exactly 13 digits gives EAN_13, 8 gives EAN_8
                // and 12 gives UPC_A. Everything else, including letters, stays CODE_128.
                if (safeBarcode.matches("\\d{13}")) {
                    format = BarcodeFormat.EAN_13;
                } else if (safeBarcode.matches("\\d{8}")) {
                    format = BarcodeFormat.EAN_8;
                } else if (safeBarcode.matches("\\d{12}")) {
                    format = BarcodeFormat.UPC_A;
                }
                BitMatrix matrix;
                // ZXing's EAN/UPC writers reject digits whose check digit does not match, so a
                // 13-digit value with a bad checksum lands here and is re-encoded as CODE_128. If
                // that second encode also throws, the outer catch returns null.
                try {
                    matrix = new MultiFormatWriter().encode(safeBarcode, format, barcodePrintWidth, barcodePrintHeight);
                } catch (Exception e) {
                    Log.w("PrintService", "商品条码格式校验失败，回退CODE128: " + e.getMessage());
                    format = BarcodeFormat.CODE_128;
                    matrix = new MultiFormatWriter().encode(safeBarcode, format, barcodePrintWidth, barcodePrintHeight);
                }

                Paint barcodePaint = new Paint();
                barcodePaint.setColor(Color.BLACK);
                barcodePaint.setStyle(Paint.Style.FILL);
                barcodePaint.setAntiAlias(false);

                // ZXing's one-dimensional writers return a matrix at least as large as the
                // requested 240x44. Only that top-left 240x44 region is copied pixel by pixel,
                // offset to start at (144, 2), so a wider code is cut at column 240.
                for (int y = 0; y < barcodePrintHeight; y++) {
                    for (int x = 0; x < barcodePrintWidth; x++) {
                        if (matrix.get(x, y)) {
                            canvas.drawPoint(barcodeLeft + x, barcodeOffsetY + y, barcodePaint);
                        }
                    }
                }

                // The centre is (144 + 384) / 2 = 264. The text uses the same baseline, 60, as the
                // remark line but sits to the right of the 140 px text column.
                int barcodeTextCenterX = (barcodeLeft + barcodeRight) / 2;
                canvas.drawText(safeBarcode, barcodeTextCenterX, secondLineBaseline, barcodeTextPaint);
            }

            // When no barcode was drawn, format still holds its initial CODE_128, so the log shows
            // that value for empty input.
            Log.d("PrintService", "58x40标准标签底部组合图位: 货号=" + goodsText +
                  ", 备注=" + remarkText + ", 条码=" + safeBarcode + ", 格式=" + format +
                  ", 尺寸=" + bitmapWidth + "x" + bitmapHeight);

            return bitmap;

        } catch (Exception e) {
            Log.e("PrintService", "创建58x40标准标签底部组合图位失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns text unchanged if it fits maxWidth. Otherwise it returns the longest prefix that
     * still fits with "..." appended, or "" when even "..." alone is too wide. A null or empty
     * input returns "".
     */
    private String ellipsizeLabelText(String text, Paint paint, float maxWidth) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        if (paint.measureText(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        String result = text;
        // Removes one character per pass and re-measures with the ellipsis attached, so the cost
        // grows with text length. It measures in pixels rather than characters because glyph
        // widths differ.
        while (!result.isEmpty() && paint.measureText(result + ellipsis) > maxWidth) {
            result = result.substring(0, result.length() - 1);
        }
        return result.isEmpty() ? "" : (result + ellipsis);
    }

    /**
     * 创建底部布局：左侧文字（名称+货号），右侧条码
     * @param name 商品名称
     * @param code 货号
     * @param qrData 条码数据
     * @param hasName 是否绘制商品名称
     * @return 底部区域 Bitmap
     */
    private Bitmap createBottomLayout58x40(String name, String code, String qrData, boolean hasName) {
        // Draws an older layout: a name line (only if hasName) and a code line at x 10, and a
        // hand-drawn bar pattern at x 214 with qrData centred beneath it. A null qrData, or a null
        // name when hasName is true, throws inside the try and yields null.
        try {
            // 底部布局配置
            int codeTextHeight = (int)(14 * 1.2f); // 编码文字高度
            int qrCodeSize = 55; // 条码高度
            int qrCodeWidth = 180; // 条码区域宽度

            // 文本画笔
            Paint namePaint = new Paint();
            namePaint.setTextSize(20);
            namePaint.setAntiAlias(true);
            namePaint.setTypeface(Typeface.DEFAULT_BOLD);
            namePaint.setColor(Color.BLACK);

            Paint codePaint = new Paint();
            codePaint.setTextSize(18);
            codePaint.setAntiAlias(true);
            codePaint.setTypeface(Typeface.DEFAULT);
            codePaint.setColor(Color.BLACK);

            Paint barcodeTextPaint = new Paint();
            barcodeTextPaint.setTextSize(14);
            barcodeTextPaint.setAntiAlias(true);
            barcodeTextPaint.setTypeface(Typeface.MONOSPACE);
            barcodeTextPaint.setColor(Color.BLACK);

            // 计算底部区域高度
            int nameTextHeight = hasName ? (int)(20 * 1.2f) : 0;
            int codeTextHeightFull = (int)(18 * 1.2f);
            int barcodeHeight = codeTextHeight + qrCodeSize;
            // Worked numbers: barcodeHeight = 16 + 55 = 71, and the text stack is 24 + 21 + 5 = 50
            // with a name or 26 without. The bitmap height is max(stack, 71) + 10 = 81 in both
            // cases, because the bar area dominates.
            int bottomAreaHeight = Math.max(nameTextHeight + codeTextHeightFull + 5, barcodeHeight) + 10;

            // 创建底部布局 Bitmap
            Bitmap bottomBitmap = Bitmap.createBitmap(LINE_WIDTH, bottomAreaHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bottomBitmap);
            canvas.drawColor(Color.WHITE);

            int currentY = 10; // 当前Y坐标

            // 绘制商品名称（第一行，加粗）- 左边紧贴，条码上方
            if (hasName) {
                // Cuts name one character at a time until name plus "..." measures at most 164 px.
                // The x 10 start plus 164 ends at 174, well before the bars at x 224.
                String displayName = name;
                float nameWidth = namePaint.measureText(name);
                int maxNameWidth = 164; // 限制名称宽度，避免与条码重叠
                if (nameWidth > maxNameWidth) {
                    while (nameWidth > maxNameWidth && name.length() > 0) {
                        name = name.substring(0, name.length() - 1);
                        nameWidth = namePaint.measureText(name + "...");
                    }
                    displayName = name + "...";
                }
                // With a name, its baseline is 10 + 24 * 0.8 = 29.2, and currentY moves to 39,
                // putting the code baseline at 39 + 21 * 0.8 = 55.8. Without a name, the code
                // baseline is 10 + 16.8 = 26.8.
                canvas.drawText(displayName, 10, currentY + nameTextHeight * 0.8f, namePaint);
                currentY += nameTextHeight + 5;
            }

            // 绘制货号（第二行）- 左边紧贴，条码上方
            if (code != null && !code.isEmpty()) {
                String displayCode = code;
                float codeWidth = codePaint.measureText(code);
                int maxCodeWidth = 164; // 限制货号宽度，避免与条码重叠
                if (codeWidth > maxCodeWidth) {
                    while (codeWidth > maxCodeWidth && code.length() > 0) {
                        code = code.substring(0, code.length() - 1);
                        codeWidth = codePaint.measureText(code + "...");
                    }
                    displayCode = code + "...";
                }
                canvas.drawText(displayCode, 10, currentY + codeTextHeightFull * 0.8f, codePaint);
            }

            // 绘制条码（右边，垂直居中）
            int qrX = 214; // 固定X坐标，在标签右侧
            // (81 - 71) / 2 = 5, so bars run from y 10 to y 60 and start at x 224.
            int qrY = (bottomAreaHeight - barcodeHeight) / 2; // 垂直居中

            // 绘制自定义条码图案
            String barcodeData = qrData;
            Paint dataPaint = new Paint();
            dataPaint.setColor(Color.BLACK);
            dataPaint.setStyle(Paint.Style.FILL);

            int x = qrX + 10; // 左边距
            int y = qrY + 5; // 顶部边距
            int availableWidth = qrCodeWidth - 20; // 条码可用宽度

            // 每个字符按其数值模4绘制三条
            for (int i = 0; i < barcodeData.length() && x < qrX + availableWidth; i++) {
                // Each pattern plus the 2 px gap is 16 px for remainders 0 and 2 and 18 px for 1
                // and 3. For example '5' gives 5 % 4 = 1, the 4/2/4 pattern. Characters below '0'
                // give a negative remainder that matches no case and add only the 2 px gap. A new
                // character starts only while x < 214 + 160 = 374.
                int barType = (barcodeData.charAt(i) - '0') % 4;
                switch (barType) {
                    case 0: // 2px + 4px + 2px
                        canvas.drawRect(x, y, x + 2, qrY + qrCodeSize, dataPaint);
                        x += 4;
                        canvas.drawRect(x, y, x + 4, qrY + qrCodeSize, dataPaint);
                        x += 6; // 大间隔
                        canvas.drawRect(x, y, x + 2, qrY + qrCodeSize, dataPaint);
                        x += 4;
                        break;
                    case 1: // 4px + 2px + 4px
                        canvas.drawRect(x, y, x + 4, qrY + qrCodeSize, dataPaint);
                        x += 6;
                        canvas.drawRect(x, y, x + 2, qrY + qrCodeSize, dataPaint);
                        x += 4;
                        canvas.drawRect(x, y, x + 4, qrY + qrCodeSize, dataPaint);
                        x += 6; // 大间隔
                        break;
                    case 2: // 2px + 2px + 4px
                        canvas.drawRect(x, y, x + 2, qrY + qrCodeSize, dataPaint);
                        x += 4;
                        canvas.drawRect(x, y, x + 2, qrY + qrCodeSize, dataPaint);
                        x += 4;
                        canvas.drawRect(x, y, x + 4, qrY + qrCodeSize, dataPaint);
                        x += 6; // 大间隔
                        break;
                    case 3: // 4px + 4px + 2px
                        canvas.drawRect(x, y, x + 4, qrY + qrCodeSize, dataPaint);
                        x += 6;
                        canvas.drawRect(x, y, x + 4, qrY + qrCodeSize, dataPaint);
                        x += 6;
                        canvas.drawRect(x, y, x + 2, qrY + qrCodeSize, dataPaint);
                        x += 4;
                        break;
                }
                x += 2; // 字符间隔
            }

            // 计算条码数据的居中位置
            float codeTextWidth = barcodeTextPaint.measureText(qrData);
            // Centres the text within the 180 px area starting at 214. If the text is wider than
            // 180 px, the start moves left of 214.
            float centeredCodeXStart = qrX + (qrCodeWidth - codeTextWidth) / 2.0f;

            // 绘制条码数据（条码下面居中）
            float codeY = qrY + qrCodeSize + codeTextHeight * 0.8f;
            canvas.drawText(qrData, centeredCodeXStart, codeY, barcodeTextPaint);

            return bottomBitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建58*40mm底部布局失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 创建自定义条码位图（简单的条码图案）
     * @param data 条码数据
     * @return 条码位图
     */
    private Bitmap createCustomBarcodeBitmap(String data) {
        // Makes a 300x115 image with eight modules per character drawn from getBarPattern, plus
        // the data as centred text. A null data throws inside the try and returns null.
        try {
            int barcodeWidth = 300;
            int barcodeHeight = 115; // 含文字区域的高度

            // 创建位图
            Bitmap bitmap = Bitmap.createBitmap(barcodeWidth, barcodeHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            // 创建画笔
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);

            // 创建文字画笔
            Paint textPaint = new Paint();
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(16);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(Typeface.MONOSPACE);
            textPaint.setTextAlign(Paint.Align.CENTER);

            // 计算每个条空的宽度
            float charWidth = barcodeWidth / (float)(data.length() * 8); // 每个字符8个条空

            // 绘制条码
            float x = 5; // 左边距
            int barHeight = 75; // 条码底边，下方留给文字

            // 根据数据生成条码图案
            for (int i = 0; i < data.length() && x < barcodeWidth - 5; i++) {
                char c = data.charAt(i);
                // Digits map to 0-9 and letters to A=10 upward after upper-casing, so 'Z' becomes
                // 35. Other characters can give negative values, for example '-' gives 45 - 65 +
                // 10 = -10. getBarPattern wraps both kinds.
                int value = Character.isDigit(c) ? c - '0' : Character.toUpperCase(c) - 'A' + 10;

                // 根据字符值获取条码图案
                int[] barPattern = getBarPattern(value);

                for (int j = 0; j < barPattern.length && x < barcodeWidth - 5; j++) {
                    if (barPattern[j] == 1) {
                        // 画黑条
                        canvas.drawRect(x, 5, x + charWidth, barHeight, paint);
                    }
                    x += charWidth; // 白条也占用宽度
                }

                x += charWidth * 0.5f; // 字符之间的额外间隔
            }

            // 在条码下方绘制文字
            canvas.drawText(data, barcodeWidth / 2, 100, textPaint);

            Log.d("PrintService", "成功创建自定义条码图像，数据: " + data);

            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建自定义条码图像失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 获取条码字符的条空图案
     * @param value 字符值（数字0-9，字母从A=10起），超出范围时按16取模
     * @return 条空图案数组（1=黑条，0=白条）
     */
    private int[] getBarPattern(int value) {
        // 8位条码图案（简化版）
        int[][] patterns = {
            {1, 1, 0, 1, 0, 0, 1, 0}, // 0
            {1, 0, 1, 1, 0, 1, 0, 0}, // 1
            {1, 0, 0, 1, 1, 1, 0, 0}, // 2
            {1, 1, 1, 1, 0, 0, 0, 1}, // 3
            {1, 0, 1, 0, 0, 1, 1, 0}, // 4
            {1, 1, 0, 0, 0, 1, 0, 1}, // 5
            {1, 0, 0, 0, 1, 1, 0, 1}, // 6
            {1, 0, 0, 0, 1, 0, 1, 1}, // 7
            {1, 1, 0, 0, 1, 0, 0, 1}, // 8
            {1, 0, 1, 0, 1, 0, 0, 1}, // 9
            {1, 1, 0, 1, 0, 1, 0, 0}, // A
            {1, 0, 0, 1, 0, 1, 1, 0}, // B
            {1, 1, 1, 0, 0, 0, 1, 0}, // C
            {1, 0, 1, 1, 1, 0, 0, 0}, // D
            {1, 1, 0, 0, 1, 1, 0, 0}, // E
            {1, 0, 0, 0, 0, 1, 1, 1}  // F
        };

        // Values 0-15 index the table directly. Anything else is wrapped with floorMod, which
        // stays non-negative: 35 maps to 3 and -10 maps to 6.
        if (value >= 0 && value < patterns.length) {
            return patterns[value];
        }
        return patterns[Math.floorMod(value, patterns.length)];
    }

    /**
     * 创建顶部间距Bitmap（用于统一标签位置）
     * @param height 间距高度（像素）
     * @return 白色空白Bitmap
     */
    private Bitmap makeTopSpacer(int height) {
        // Width 384 matches the other strips. A height of zero or less makes createBitmap throw,
        // and the method then returns null.
        try {
            Bitmap bitmap = Bitmap.createBitmap(LINE_WIDTH, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            Log.d("PrintService", "成功创建顶部间距Bitmap，高度: " + height + "px");
            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建顶部间距Bitmap失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * The printer pre-check runs first, and any exception it throws is sent back as
     * PRINTER_NOT_READY. Only then is storage permission checked, and without it the request is
     * parked in the pending fields and the Result is left unanswered here.
     */
    private void handlePrintImageBytes(MethodCall call, MethodChannel.Result result) {
        Log.d("PrintService", "========== handlePrintImageBytes 开始 ==========");
        try {
            checkPrinterBeforePrint();
        } catch (Exception e) {
            Log.e("PrintService", "图位打印预检失败: " + e.getMessage(), e);
            result.error("PRINTER_NOT_READY", e.getMessage(), null);
            return;
        }

        // K60检查所有文件访问权限，缺少时保存请求并引导授权
        if (!hasStoragePermission()) {
            Log.w("PrintService", "K60图片打印缺少所有文件访问权限，暂停打印并引导授权");
            // Stores both objects before requestStoragePermission so that the request and its
            // Result are in the fields before permission is requested; an earlier request still
            // waiting is answered first.
            cancelPendingPrintTask("已被新的打印请求取代");
            pendingPrintCall = call;
            pendingPrintResult = result;
            requestStoragePermission();
            return;
        }

        // 在内部执行打印逻辑
        handlePrintImageBytesInternal(call, result);
    }

    /**
     * Reads "imageBytes" and an optional "alignment", which defaults to 1. Every exit answers
     * result exactly once, with INVALID_ARGUMENT, DECODE_ERROR, PRINT_ERROR, EXCEPTION or
     * "success".
     */
    private void handlePrintImageBytesInternal(MethodCall call, MethodChannel.Result result) {
        try {
            Log.d("PrintService", "========== handlePrintImageBytesInternal 开始 ==========");
            byte[] imageBytes = call.argument("imageBytes");
            Integer alignment = call.argument("alignment");

            if (imageBytes == null || imageBytes.length == 0) {
                Log.e("PrintService", "图片字节数据为空");
                result.error("INVALID_ARGUMENT", "图片字节数据为空", null);
                return;
            }

            if (alignment == null) {
                alignment = 1; // 默认对齐方式
            }

            Log.d("PrintService", "收到图片数据: " + imageBytes.length + " bytes, 对齐方式: " + alignment);

            // 将字节数组解码为 Bitmap
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            // BitmapFactory returns null rather than throwing when the bytes are not a decodable
            // image. This check turns that case into DECODE_ERROR before anything reaches the
            // printer.
            if (bitmap == null) {
                Log.e("PrintService", "无法解码图片数据");
                result.error("DECODE_ERROR", "无法解码图片数据", null);
                return;
            }

            Log.d("PrintService", "Bitmap 解码成功: " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", 格式: " + bitmap.getConfig());

            // 设置对齐方式
            setAlignment(alignment);

            // 打印图片
            int printResult = manager.PrintBitmap(bitmap);
            Log.d("PrintService", "PrintBitmap 返回值: " + printResult);

            // 后退 16 个打印点（2行）
            int backResult = manager.PrintBackDot(16);
            Log.d("PrintService", "PrintBackDot 返回值: " + backResult + " (后退 16 dots，2行)");

            // The 16-dot back step has already been sent before this check, so it runs whether or
            // not PrintBitmap succeeded. Only a negative printResult counts as failure, and
            // backResult is never checked.
            if (printResult < 0) {
                Log.e("PrintService", "打印失败，返回码: " + printResult);
                result.error("PRINT_ERROR", "打印失败，返回码: " + printResult, null);
                return;
            }

            Log.d("PrintService", "========== 图位打印成功 ==========");
            result.success("success");
        } catch (Exception e) {
            Log.e("PrintService", "handlePrintImageBytesInternal 异常: " + e.getMessage(), e);
            e.printStackTrace();
            result.error("EXCEPTION", "打印异常: " + e.getMessage(), null);
        }
    }

    private void installApk(String apkPath, String filename, MethodChannel.Result result) {
        Nf5502Activity.installApk(this, apkPath, filename, result);
    }
}

/*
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.rsk.printerlibrary.PrinterManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class HiposActivity extends FlutterActivity {
    /**
     * Printer driver used by handlePrintImageBytesInternal for PrintBitmap and PrintBackDot.
     * Nothing here assigns it, so if it is still null the print call throws and the caller
     * receives an EXCEPTION error.
     */
    private PrinterManager manager;
    
    private static class WoyouConsts {
        public static final int DISABLE = 0;
        public static final int ENABLE = 1;
        public static final int ENABLE_ILALIC = 1;
        public static final int ENABLE_BOLD = 8;
    }
    
    /**
     * When storage permission is missing, the deferred Flutter call and its unanswered Result are
     * stored here. handlePrintImageBytes returns without replying on that path, so this Result is
     * the only handle left for answering Flutter.
     */
    private MethodCall pendingPrintCall;
    private MethodChannel.Result pendingPrintResult;
    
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
            final int bitmapWidth = 384;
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
                    android.util.Log.w("PrintService", "商品条码格式校验失败，回退CODE128: " + e.getMessage());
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
            android.util.Log.d("PrintService", "58x40标准标签底部组合图位: 货号=" + goodsText + 
                  ", 备注=" + remarkText + ", 条码=" + safeBarcode + ", 格式=" + format +
                  ", 尺寸=" + bitmapWidth + "x" + bitmapHeight);

            return bitmap;

        } catch (Exception e) {
            android.util.Log.e("PrintService", "创建58x40标准标签底部组合图位失败: " + e.getMessage(), e);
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
            Bitmap bottomBitmap = Bitmap.createBitmap(384, bottomAreaHeight, Bitmap.Config.ARGB_8888);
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
            android.util.Log.e("PrintService", "创建58*40mm底部布局失败: " + e.getMessage(), e);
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
            
            android.util.Log.d("PrintService", "成功创建自定义条码图像，数据: " + data);
            
            return bitmap;
        } catch (Exception e) {
            android.util.Log.e("PrintService", "创建自定义条码图像失败: " + e.getMessage(), e);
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
            Bitmap bitmap = Bitmap.createBitmap(384, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            
            android.util.Log.d("PrintService", "成功创建顶部间距Bitmap，高度: " + height + "px");
            return bitmap;
        } catch (Exception e) {
            android.util.Log.e("PrintService", "创建顶部间距Bitmap失败: " + e.getMessage(), e);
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
            android.util.Log.e("PrintService", "图位打印预检失败: " + e.getMessage(), e);
            result.error("PRINTER_NOT_READY", e.getMessage(), null);
            return;
        }

        // K60检查所有文件访问权限，缺少时保存请求并引导授权
        if (!hasStoragePermission()) {
            android.util.Log.w("PrintService", "K60图片打印缺少所有文件访问权限，暂停打印并引导授权");
            // Stores both objects before requestStoragePermission so that the request and its
            // Result are in the fields before permission is requested.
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
    }

}

/*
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

/**
 * SunmiActivity - Sunmi打印机管理Activity
 */
public class SunmiActivity extends FlutterActivity {
    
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
            float charWidth = width / (float)(content.length() * 8);
            
            // 绘制起始位置 - 从左边空出一点空间开始
            float startX = 5;
            
            // 对于每个字符
            for (int i = 0; i < content.length() && startX < width - 5; i++) {
                // charWidth = 300 / (length × 8), but each character uses 8.5 cells, so the x <
                // 295 guards drop trailing bars. For 13 characters, charWidth ≈ 2.88 px and each
                // character takes about 24.5 px, so x passes 295 after the twelfth and the
                // thirteenth gets no bars. Empty content makes charWidth infinite by float
                // division, both loops are skipped and only an empty string is drawn.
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
     * APK安装（空实现）
     */
    private void installApk(String apkPath, String jsonData, MethodChannel.Result result) {
    }

    /**
     * The cast to the type parameter is erased and unchecked, so the throwable leaves unchanged
     * even when it is a checked exception that no throws clause declares. The RuntimeException
     * return type lets a caller write throw rethrow$(e) so that the statement ends that path.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

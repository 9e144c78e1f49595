/*
 * Draws price-label and product-info layouts onto white ARGB_8888 bitmaps using Android Canvas and
 * Paint, inside a FlutterActivity subclass. Each builder picks font sizes, often clamped to a
 * range, and may shrink them with shrinkPaintToFit so a string fits a column. It then draws at
 * fixed or computed baselines. The 384x118 dual-price builders use a left column at x 0 and a
 * right column at x 205 or 212; the other builders size the bitmap from measured text. Any
 * exception is logged under the PrintService tag and returned as null, so callers must check for
 * null. No state is shared; every call creates its own Paint and Bitmap objects.
 */
package com.example.mistoer;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import io.flutter.embedding.android.FlutterActivity;

/**
 * All builders are private and stateless, so they are called from within this class and can run in
 * any order.
 */
public class SunmiActivity extends FlutterActivity {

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
            android.util.Log.e("PrintService", "创建图片样式双价布局失败: " + e.getMessage(), e);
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
            android.util.Log.e("PrintService", "创建标准双价名称在上布局失败: " + e.getMessage(), e);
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
            android.util.Log.e("PrintService", "创建左侧部分图片失败: " + e.getMessage(), e);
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
            android.util.Log.e("PrintService", "创建左侧部分图片失败: " + e.getMessage(), e);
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
            android.util.Log.e("PrintService", "创建左侧垂直部分图片失败: " + e.getMessage(), e);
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

            android.util.Log.d("PrintService", "创建水平布局图片 - 左侧: " + leftDisplayText +
                               ", 右侧: " + rightDisplayText + ", 尺寸: " + totalWidth + "x" + textHeight);

            return bitmap;
        } catch (Exception e) {
            android.util.Log.e("PrintService", "创建水平布局图片失败: " + e.getMessage(), e);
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
            android.util.Log.e("PrintService", "创建货号备注条码组合图片失败: " + e.getMessage(), e);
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
}

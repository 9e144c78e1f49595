/*
 * Renders the pieces of a printed label as white-background, black-text ARGB_8888 bitmaps from
 * inside a Flutter host activity: a store name in a bundled or default font, an item ID, an
 * original price crossed out above a new price, a one-line name or price-per-unit row, and a text
 * column beside a drawn barcode. Store-name rendering goes through getTypefaceByFontFamily, which
 * maps a family name to an asset font or to a default-font style. The price-per-unit text is built
 * the same way in two builders. No state is shared, because each call creates its own Paint
 * objects, so the helpers can run in any order. Every builder catches all exceptions, logs them
 * under the "PrintService" tag and returns null, so callers must check for null.
 */
package com.example.mistoer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;

public class HiposActivity extends FlutterActivity {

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
            Bitmap bitmap = Bitmap.createBitmap(384, bitmapHeight, Bitmap.Config.ARGB_8888);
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
            canvas.drawText(newPrice, (384 - newPriceWidth) / 2, bitmapHeight - 2, newPricePaint);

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
}

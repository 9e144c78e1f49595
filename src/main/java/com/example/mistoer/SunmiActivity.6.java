/*
 * Builds printable label content for a Sunmi printer inside a Flutter activity. One helper renders
 * a two-line text bitmap for the left side of a label. Two others send a barcode through the
 * shared printer service. The bitmap helper picks each line's text from the goods-number, barcode
 * and price settings, measures it with its paints, then sizes and draws a white bitmap to fit.
 * Both barcode helpers set alignment on the service before printing, so they rely on the service
 * field being set. All failures are caught and logged rather than thrown.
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

public class SunmiActivity extends FlutterActivity {
    /**
     * Used directly by both barcode methods without a null check; a null service surfaces as an
     * exception that their catch blocks log.
     */
    private SunmiPrinterService sunmiPrinterService;

    /**
     * 创建左侧垂直部分图片：第一行为货号（或价格信息），第二行为备注
     */
    private Bitmap createLeftSectionVerticalWithBarcode(String goodsNo, String goodsName, String barcode, 
            boolean goodsNoEnabled, boolean barcodeEnabled, String priceString, String unidadNombre, String currencySymbol, int currencyPosition) {
        // Any exception returns null, so callers must handle a null bitmap. This includes a null
        // goodsNo when the goods number is enabled, or a null goodsName in the branches that read
        // it.
        try {
            // actualNameFontSize goes to barcodePaint, which draws the first line, and
            // actualBarcodeFontSize goes to namePaint, which draws the second. Each line's height
            // is 1.2 times its size, truncated.
            int actualNameFontSize = 20;
            int actualBarcodeFontSize = 18;

            // 判断是否进行动态字体缩小：
            // 当货号和条码都存在且都大于13位时，进一步缩小字体
            boolean useReducedFontSize = false;
            // This is reached only when both goods number and barcode are on and barcode is
            // non-null; goodsNo itself is not null-checked. Example: a 14-character goods number
            // with a 15-character barcode drops the first-line size from 20 to 14, so its line
            // height becomes 16 instead of 24.
            if (barcodeEnabled && barcode != null && goodsNoEnabled) {
                useReducedFontSize = goodsNo.length() > 13 && barcode.length() > 13;
                if (useReducedFontSize) {
                    Log.d("PrintService", "货号和条码都大于13位，进一步缩小货号字体从14到14");
                    actualNameFontSize = 14;
                }
            }
            
            // 创建画笔
            Paint barcodePaint = new Paint();
            barcodePaint.setTextSize(actualNameFontSize);
            barcodePaint.setAntiAlias(true);
            barcodePaint.setTypeface(Typeface.DEFAULT_BOLD);
            barcodePaint.setColor(Color.BLACK);
            
            Paint namePaint = new Paint();
            namePaint.setTextSize(actualBarcodeFontSize);
            namePaint.setAntiAlias(true);
            namePaint.setTypeface(Typeface.DEFAULT);
            namePaint.setColor(Color.BLACK);
            
            // 检查是否需要调换显示（条码模式开启且条码不为空，货号开启且货号超过10位、条码不足10位）
            boolean shouldSwapDisplay = false;
            // Swapping needs a barcode shorter than 10, while the reduced font needs one longer
            // than 13, so the two never both hold. Example: a 12-character goods number with an
            // 8-character barcode sets this true; a 10-character barcode leaves it false.
            if (barcodeEnabled && barcode != null && goodsNoEnabled) {
                shouldSwapDisplay = !useReducedFontSize && goodsNo.length() > 10 && barcode.length() < 10;
                Log.d("PrintService", "货号长度: " + goodsNo.length() + ", 条码长度: " + barcode.length() + ", 是否调换: " + shouldSwapDisplay + ", 是否缩小字体: " + useReducedFontSize);
            }
            
            // namePaintHeight is the first line's height and nameLineHeight the second's. Every
            // branch below must assign both heights and both texts before measuring.
            int namePaintHeight, nameLineHeight;
            String firstLineText, secondLineText;
            
            // The first line matches the plain goods-number branch; the difference is the second
            // line. It starts with the barcode and adds goodsName after a space only when
            // goodsName is non-empty, e.g. barcode 12345 with name Red gives "12345 Red".
            if (shouldSwapDisplay) {
                // 调换显示位置：货号在上，条码+备注在下
                barcodePaint = new Paint(barcodePaint);
                barcodePaint.setTextSize(actualNameFontSize);
                namePaintHeight = (int)(actualNameFontSize * 1.2f);
                firstLineText = goodsNo;
                secondLineText = barcode + (!goodsName.isEmpty() ? " " + goodsName : "");
                namePaint = new Paint(namePaint);
                namePaint.setTextSize(actualBarcodeFontSize);
                nameLineHeight = (int)(actualBarcodeFontSize * 1.2f);
                Log.d("PrintService", "位置和内容调换：货号在上，条码+备注在下");
            } else if (goodsNoEnabled) {
                // 单货号模式：货号信息在第一行，备注在第二行
                firstLineText = goodsNo;
                secondLineText = goodsName;
                barcodePaint = new Paint(barcodePaint);
                namePaintHeight = (int)(actualNameFontSize * 1.2f);
                namePaint = new Paint(namePaint);
                nameLineHeight = (int)(actualBarcodeFontSize * 1.2f);
            } else {
                // 货号关闭，显示格式化的价格信息
                if (unidadNombre != null && !unidadNombre.trim().isEmpty()) {
                    if (priceString != null && !priceString.trim().isEmpty()) {
                        try {
                            // 格式化数字（保留两位小数）
                            double number = Double.parseDouble(priceString.trim());
                            // String.format uses the default locale here, so the decimal separator
                            // follows the device locale.
                            String formattedNumber = String.format("%.2f", number);
                            
                            // 格式化货币
                            String formattedUnit;
                            if (currencyPosition == 1) {
                                // 前置：符号作为前缀
                                formattedUnit = currencySymbol + formattedNumber;
                            } else {
                                // 后置：符号作为后缀
                                formattedUnit = formattedNumber + currencySymbol;
                            }
                            
                            // 拼接价格和单位名称（价格/单位）
                            firstLineText = formattedUnit + "/" + unidadNombre.trim();
                        } catch (NumberFormatException e) {
                            // 如果解析失败，直接拼接
                            firstLineText = priceString.trim() + "/" + unidadNombre.trim();
                        }
                    } else {
                        // 没有价格时只显示单位名称
                        firstLineText = unidadNombre.trim();
                    }
                } else {
                    firstLineText = "";
                }
                
                // With no first line, barcodePaint becomes null and its height 0. This later skips
                // measuring and drawing that line and drops the 3-pixel gap, so the second line
                // starts at the top.
                if (!firstLineText.isEmpty()) {
                    barcodePaint = new Paint(barcodePaint);
                    namePaintHeight = (int)(actualNameFontSize * 1.2f);
                    Log.d("PrintService", "货号关闭，显示格式化的价格信息: " + firstLineText);
                } else {
                    Log.d("PrintService", "货号关闭，unidadNombre为空，不显示任何替代信息");
                    firstLineText = "";
                    barcodePaint = null;
                    namePaintHeight = 0;
                }
                // goodsName is used as given here; a null fails at the isEmpty check below and the
                // method returns null.
                secondLineText = goodsName;
                namePaint = new Paint(namePaint);
                nameLineHeight = (int)(actualBarcodeFontSize * 1.2f);
            }
            
            // 计算图片尺寸：宽度取两行中较宽的一行
            float firstLineWidth = (barcodePaint != null && !firstLineText.isEmpty()) ? barcodePaint.measureText(firstLineText) : 0;
            float secondLineWidth = !secondLineText.isEmpty() ? namePaint.measureText(secondLineText) : 0;
            int maxWidth = (int)Math.max(firstLineWidth, secondLineWidth);
            int totalHeight = namePaintHeight + nameLineHeight + (namePaintHeight > 0 ? 3 : 0);
            
            // 只确保最小宽度，不设置上限
            if (maxWidth < 10) {
                maxWidth = 10;
            }
            
            // 创建位图
            Bitmap bitmap = Bitmap.createBitmap(maxWidth, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            
            // 绘制文本
            int currentY = 0;
            
            if (barcodePaint != null && !firstLineText.isEmpty()) {
                // drawText takes y as the baseline, so 0.8 of the line height keeps the text
                // inside its line. The second line is offset by the first line's height plus the
                // 3-pixel gap.
                canvas.drawText(firstLineText, 0, namePaintHeight * 0.8f, barcodePaint);
                currentY = namePaintHeight + 3;
            }
            
            if (!secondLineText.isEmpty()) {
                canvas.drawText(secondLineText, 0, currentY + nameLineHeight * 0.8f, namePaint);
            }
            
            return bitmap;
            
        } catch (Exception e) {
            // Reached for any failure in measuring, allocating or drawing; the method then returns
            // null.
            Log.e("PrintService", "创建左侧垂直部分图片失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 打印标签标准条码
     */
    private void printLabelBarcodeAuto(String barcodeData, int alignment, int printerWidth) {
        // Alignment is set first so the barcode uses it. Any exception, including one from a null
        // service, is only logged, so the caller never learns that the print failed.
        try {
            sunmiPrinterService.setAlignment(alignment, null);
            
            // 不超过8位的纯数字使用EAN-8格式（条码类型3），不足8位自动补零
            if (barcodeData != null && !barcodeData.isEmpty() && 
                barcodeData.length() <= 8 && barcodeData.matches("\\d+")) {
                // Data of at most eight digits is left-padded with zeros, e.g. "1234" becomes
                // "00001234"; parsing as long cannot overflow at that length. All other data,
                // including null or empty, goes to type 2 unchanged. printerWidth is the third
                // printBarCode argument in both cases.
                String paddedBarcode = String.format("%08d", Long.parseLong(barcodeData));
                Log.d("PrintService", "使用EAN-8打印条码: " + paddedBarcode + " (原始: " + barcodeData + ")");
                sunmiPrinterService.printBarCode(paddedBarcode, 3, printerWidth, 2, 2, null);
            } else {
                // 其他数据使用条码类型2
                sunmiPrinterService.printBarCode(barcodeData, 2, printerWidth, 2, 2, null);
            }
        } catch (Exception e) {
            Log.e("PrintService", "printLabelBarcodeAuto失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 打印条码（带降级处理）
     */
    private void printBarcodeWithFallback(String barcodeData, int alignment) {
        // Formats are tried in a fixed order, stopping at the first print call that returns
        // without an exception. barcodePrinted gates every later step, so reordering the steps
        // changes which format wins.
        try {
            if (barcodeData == null || barcodeData.isEmpty()) {
                Log.w("PrintService", "条码数据为空，跳过打印");
                return;
            }
            
            Log.d("PrintService", "准备打印条码: " + barcodeData + ", 长度: " + barcodeData.length());
            
            // 设置对齐方式
            sunmiPrinterService.setAlignment(alignment, null);
            
            // 依次尝试不同的条码格式
            boolean barcodePrinted = false;
            
            // 1. CODE128格式 - 优先
            try {
                // CODE128 is tried for every input, so the digit-specific formats below run only
                // when this call throws.
                sunmiPrinterService.printBarCode(barcodeData, 4, 30, 2, 2, null);
                Log.d("PrintService", "成功使用CODE128格式打印条码: " + barcodeData);
                barcodePrinted = true;
            } catch (Exception e) {
                Log.w("PrintService", "CODE128格式打印失败: " + e.getMessage());
            }
            
            // 2. EAN13格式（13位数字）
            if (!barcodePrinted && barcodeData.length() == 13 && barcodeData.matches("\\d+")) {
                try {
                    sunmiPrinterService.printBarCode(barcodeData, 1, 30, 2, 2, null);
                    Log.d("PrintService", "成功使用EAN13格式打印条码: " + barcodeData);
                    barcodePrinted = true;
                } catch (Exception e) {
                    Log.w("PrintService", "EAN13格式打印失败: " + e.getMessage());
                }
            }
            
            // 3. EAN8格式（8位数字）
            if (!barcodePrinted && barcodeData.length() == 8 && barcodeData.matches("\\d+")) {
                try {
                    sunmiPrinterService.printBarCode(barcodeData, 3, 30, 2, 2, null);
                    Log.d("PrintService", "成功使用EAN8格式打印条码: " + barcodeData);
                    barcodePrinted = true;
                } catch (Exception e) {
                    Log.w("PrintService", "EAN8格式打印失败: " + e.getMessage());
                }
            }
            
            // 4. UPC-A格式（12位数字）
            if (!barcodePrinted && barcodeData.length() == 12 && barcodeData.matches("\\d+")) {
                try {
                    sunmiPrinterService.printBarCode(barcodeData, 0, 30, 2, 2, null);
                    Log.d("PrintService", "成功使用UPC-A格式打印条码: " + barcodeData);
                    barcodePrinted = true;
                } catch (Exception e) {
                    Log.w("PrintService", "UPC-A格式打印失败: " + e.getMessage());
                }
            }
            
            // 5. 截取方案：当条码长度 >= 13位且都是纯数字
            // 截取前13位数字作为EAN13打印，并在下面显示完整数字
            if (!barcodePrinted && barcodeData.length() >= 13 && barcodeData.matches("\\d+")) {
                Log.d("PrintService", "尝试截取方案：检测到13位及以上纯数字条码（" + barcodeData.length() + "位）");
                // Example: for 20 digits, the first 13 are sent as EAN13 and all 20 are printed as
                // text below at size 16. Exactly 13 digits that already failed as EAN13 are sent
                // again, with no text added.
                String truncatedBarcode = barcodeData.substring(0, 13);
                
                try {
                    Log.d("PrintService", "截取前13位打印EAN13: " + truncatedBarcode + " (原始: " + barcodeData + ")");
                    sunmiPrinterService.printBarCode(truncatedBarcode, 1, 30, 2, 2, null);
                    
                    // 在条码下方显示完整数字
                    if (barcodeData.length() > 13) {
                        sunmiPrinterService.setFontSize(16, null);
                        sunmiPrinterService.printText(barcodeData + "\n", null);
                        Log.d("PrintService", "显示完整条码数字: " + barcodeData);
                    }
                    
                    barcodePrinted = true;
                    Log.d("PrintService", "成功使用截取EAN13方式打印条码");
                } catch (Exception e) {
                    Log.w("PrintService", "截取EAN13方式失败: " + e.getMessage());
                }
            }
            
            // 6. 尝试原有格式（类型2）
            if (!barcodePrinted) {
                try {
                    // This applies to any data no earlier step printed, whatever its length or
                    // characters.
                    sunmiPrinterService.printBarCode(barcodeData, 2, 30, 2, 2, null);
                    Log.d("PrintService", "成功使用原有格式(type 2)打印条码: " + barcodeData);
                    barcodePrinted = true;
                } catch (Exception e) {
                    Log.w("PrintService", "原有格式打印失败: " + e.getMessage());
                }
            }
            
            // 7. 再次尝试UPC-A格式（12位数字）
            if (!barcodePrinted && barcodeData.length() == 12 && barcodeData.matches("\\d+")) {
                try {
                    sunmiPrinterService.printBarCode(barcodeData, 0, 30, 2, 2, null);
                    Log.d("PrintService", "成功使用UPC-A格式打印条码: " + barcodeData);
                    barcodePrinted = true;
                } catch (Exception e) {
                    Log.w("PrintService", "UPC-A格式打印失败: " + e.getMessage());
                }
            }
            
            // 8. 如果所有方案都失败，尝试生成自定义条码图像
            if (!barcodePrinted) {
                Log.w("PrintService", "所有标准条码格式都无法打印，尝试自定义条码图像");
                try {
                    // This is tried only after every service barcode call threw. A null bitmap
                    // leaves barcodePrinted false, and the method falls through to the text
                    // output.
                    Bitmap barcodeBitmap = createCustomBarcodeBitmap(barcodeData);
                    if (barcodeBitmap != null) {
                        sunmiPrinterService.printBitmap(barcodeBitmap, null);
                        Log.d("PrintService", "成功使用自定义条码图像打印: " + barcodeData);
                        barcodePrinted = true;
                    }
                } catch (Exception e) {
                    Log.w("PrintService", "自定义条码图像创建失败: " + e.getMessage());
                }
            }
            
            // 9. 最终备用方案：显示文本
            if (!barcodePrinted) {
                Log.e("PrintService", "所有条码格式都无法打印数据: " + barcodeData);
                try {
                    // The last resort prints the data as readable text at size 20. The text is
                    // bracketed by two setPrinterStyle calls on the same key, with values 1 and 2.
                    sunmiPrinterService.setFontSize(20, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);
                    sunmiPrinterService.printText("条码: " + barcodeData + "\n", null);
                    sunmiPrinterService.setPrinterStyle(1002, 2);
                    Log.d("PrintService", "使用文本格式作为最终备用方案: " + barcodeData);
                } catch (Exception e) {
                    Log.e("PrintService", "文本备用方案也失败: " + e.getMessage());
                }
            }
            
        } catch (Exception e) {
            // This catches what the inner blocks do not, such as a failing setAlignment, so the
            // method never throws to its caller.
            Log.e("PrintService", "打印条码时发生未预期错误: " + e.getMessage(), e);
        }
    }
    
}

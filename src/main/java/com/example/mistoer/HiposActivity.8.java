/*
 * Builds and prints product labels from an Android activity that hosts a Flutter engine. Text
 * helpers assemble price, unit and note strings. Bitmap helpers lay those strings out on an
 * Android Canvas, and all output goes through the shared PrinterManager field. The 58x40 reference
 * path draws everything onto one 384-pixel-wide bitmap: article name, a large bold note line, an
 * optional price line and a ZXing CODE_128 barcode. It then sends the bitmap with PrintBitmap and
 * may feed blank dot lines. The barcode fallback path walks through ordered attempts, and a single
 * success flag lets each step run only when every earlier one failed.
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
import com.rsk.printerlibrary.PrinterManager;

import io.flutter.embedding.android.FlutterActivity;

public class HiposActivity extends FlutterActivity {
    /**
     * Printer handle that every printing path in this class uses: PrintChars, PrintBitmap and
     * PrintDotLines all go through it.
     */
    private PrinterManager manager;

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
        int labelWidth = 384;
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
}

/*
 * Draws store names, product names and article-number/remark lines onto white Canvas bitmaps,
 * turns them into pure black-and-white pixels and prints them through the shared PrinterManager.
 * Each print method runs the same steps in order: check the text, draw, convert, set alignment and
 * colour mode, print, then feed a newline so the next item starts on a fresh line. The store-name
 * and article prints retry once with PrintBitmapScale when PrintBitmap returns a negative code,
 * while the product-name print does not. The storage-permission helpers branch on API level, and
 * only the runtime request on API 23–29 reports back through onRequestPermissionsResult.
 */
package com.example.mistoer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.rsk.printerlibrary.PrinterManager;

import io.flutter.embedding.android.FlutterActivity;

public class HiposActivity extends FlutterActivity {
    /**
     * Matched in onRequestPermissionsResult to pick out the answer to the request made by
     * requestStoragePermission.
     */
    private static final int STORAGE_REQUEST_CODE = 100; // 存储权限请求码

    /**
     * Every print call in this class goes through this one instance, so alignment and colour
     * settings made by one method stay in effect for the next.
     */
    private PrinterManager manager;

    /**
     * Canvas width in pixels for the product-name image; the store-name call passes the same 384
     * as a literal.
     */
    private static final int LINE_WIDTH = 384;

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
            Bitmap storeNameBitmap = drawStoreNameWithTopSpace(storeName, storeNameFontSize, 384);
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
            
            android.graphics.Paint paint = new android.graphics.Paint();
            paint.setColor(android.graphics.Color.BLACK);
            paint.setTextSize(safeFontSize);
            paint.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.NORMAL));
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setDither(true);
            paint.setTextAlign(android.graphics.Paint.Align.LEFT);
            // The paint's text size is read back in the final log as the actual size, so whatever
            // size this call leaves on the paint is the one drawn.
            shrinkTextToWidth(paint, clean, LINE_WIDTH, 16.0f);
            
            android.graphics.Paint.FontMetrics fm = paint.getFontMetrics();
            // Height is the font's ascent-to-descent span rounded up plus 4 px; with ascent -20
            // and descent 5 that gives 25 + 4 = 29 px.
            int imageHeight = (int) Math.ceil(fm.descent - fm.ascent) + 4;
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                LINE_WIDTH, imageHeight, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
            canvas.drawColor(android.graphics.Color.WHITE);
            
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
    private android.graphics.Bitmap drawArticuloBeizhuImage(String leftText, String rightText, float textSizePx, int widthPx) {
        try {
            Log.d("PrintService", "drawArticuloBeizhuImage 开始绘制: left=" + leftText + ", right=" + rightText + ", fontSize=" + textSizePx);
            
            // 缩小图位高度：字体像素 + 极小上下内边距(3px)
            int padding = 3;
            android.graphics.Paint paint = new android.graphics.Paint();
            paint.setColor(android.graphics.Color.BLACK);
            paint.setTextSize(textSizePx);
            paint.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.NORMAL));
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setDither(true);
            
            android.graphics.Paint.FontMetrics fm = paint.getFontMetrics();
            // Rounds the font's full height up to whole pixels; with 3 px padding on each side a
            // 25 px text line gives a 31 px image.
            int textHeight = (int) Math.ceil(fm.descent - fm.ascent);
            int imageHeight = textHeight + padding * 2;
            Log.d("PrintService", "图位高度: " + imageHeight + "px");
            
            // 创建 Bitmap
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(widthPx, imageHeight, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
            canvas.drawColor(android.graphics.Color.WHITE);
            
            // 计算基线位置
            float baseline = padding - fm.ascent;
            
            // 绘制左侧文字（货号）
            int paddingLeft = 12;
            // Each side is drawn only when its text is non-empty, so a line may carry just the
            // article number or just the remark.
            if (leftText != null && !leftText.isEmpty()) {
                paint.setTextAlign(android.graphics.Paint.Align.LEFT);
                canvas.drawText(leftText, paddingLeft, baseline, paint);
                Log.d("PrintService", "绘制左侧货号: " + leftText);
            }
            
            // 绘制右侧文字（备注）
            int paddingRight = 12;
            if (rightText != null && !rightText.isEmpty()) {
                paint.setTextAlign(android.graphics.Paint.Align.RIGHT);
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
            android.graphics.Bitmap beizhuImage = drawArticuloBeizhuImage(leftText, rightText, fontSize, 380);
            if (beizhuImage == null) {
                Log.e("PrintService", "货号备注图位创建失败，bitmap为null");
                return;
            }
            
            Log.d("PrintService", "Canvas货号备注图片尺寸: " + beizhuImage.getWidth() + "x" + beizhuImage.getHeight());
            
            // 转换为黑白格式
            android.graphics.Bitmap bwBeizhuImage = convertToBlackWhite(beizhuImage);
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
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // Android 11 (API R) 及以上：检查所有文件访问权限
            return android.os.Environment.isExternalStorageManager();
        } else {
            // Android 6-10：检查传统存储权限
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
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
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // Android 11 (API R) 及以上：跳转到"所有文件访问权限"设置页面
            try {
                Intent intent = new Intent(
                    android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())
                );
                startActivity(intent);
                Log.d("PrintService", "已跳转到当前应用的所有文件访问授权页面");
            } catch (Exception e) {
                // 打开失败时改用通用的所有文件访问列表页面
                Log.e("PrintService", "无法打开应用专用授权页面，改用所有文件访问列表: " + e.getMessage());
                // This fallback is outside any try block, so an exception from this startActivity
                // reaches the caller.
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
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
}

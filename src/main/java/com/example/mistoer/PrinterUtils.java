/*
 * Singleton wrapper around the RSK PrinterManager for the built-in printer. init or initBleMode
 * powers the printer on, picks a serial device from RskApi.GetDevice() and opens it at 115200
 * baud. The print methods then send layout, text, image, QR or Code128 commands, and destroy
 * closes the port and cuts power. Every port and print operation locks on the single instance,
 * static methods included, so one command sequence cannot interleave with another or with an open
 * or close. Two static helpers prepare bitmaps by resizing onto white or by converting to grey and
 * cropping to 460x460.
 */
package com.example.mistoer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.util.Log;

import com.rsk.api.RskApi;
import com.rsk.printerlibrary.ESC;
import com.rsk.printerlibrary.PrinterManager;
import com.rsk.printerlibrary.common.Printer_Params;

import java.io.FileWriter;
import java.io.IOException;

public class PrinterUtils {
    private static final String TAG = "PrinterUtils";

    /**
     * Eager singleton. Its monitor is the lock used by every synchronized block here, whether the
     * method is static or an instance method.
     */
    private static final PrinterUtils mThis = new PrinterUtils();
    private static PrinterManager mManager = PrinterManager.getInstance();

    /**
     * Set from the openPort result by init and cleared by destroy; getVersion refuses to query
     * while it is false.
     */
    boolean opened = false;
    String version = "";

    int devType = 0;

    public static PrinterManager getManager() {
        return mManager;
    }

    public static PrinterUtils getInstance() {
        return mThis;
    }

    /**
     * Returns early without the lock once the port is open. Inside the lock the flag is checked
     * again, so two concurrent callers open the port only once.
     */
    public boolean init() {
        if (opened) {
            return opened;
        }
        // Power is applied first, and the one-second sleep gives the printer time before the port
        // is opened. An interrupted sleep is only logged.
        synchronized (mThis) {
            if (opened) return true;
            int port;
            String path;
            Log.d(TAG, "init: MODEL=" + Build.MODEL);
            mManager.powerOn();

            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            port = 115200;
            path = "/dev/ttyMSM2";
            devType = RskApi.GetDevice();

            // For example, type 12 or 7885 opens /dev/ttyS0, and type 8 opens /dev/ttyHSL1. Any
            // type not listed keeps /dev/ttyMSM2.
            if (devType == 8) {
                path = "/dev/ttyHSL1";
            } else if (devType == 12 || devType == 7885) {
                path = "/dev/ttyS0";
            } else if (devType == 11 || devType == 14 || devType == 15 || devType == 2290 || devType == 6225) {
                path = "/dev/ttyHS1";
            } else {
                path = "/dev/ttyMSM2";
            }
            boolean bok = mManager.openPort(path, port);
            Log.d(TAG, "run: 串口打开结果 =" + bok);

            // The flag mirrors the open result, so after a failed open a later init call powers on
            // and tries again.
            opened = bok;
            return opened;
        }
    }

    /**
     * Uses a shorter 600 ms wait and a narrower port mapping than init. Types 11 and 14 stay on
     * /dev/ttyMSM2, and types 2290, 6225 and 7885 are not listed, so they also use /dev/ttyMSM2.
     */
    public boolean initBleMode() {
        if (opened) {
            return opened;
        }
        synchronized (mThis) {
            mManager.powerOn();
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
            }

            int port = 115200;
            String path = "/dev/ttyMSM2";
            devType = RskApi.GetDevice();

            if ((devType == 11) || (devType == 14)) {
                path = "/dev/ttyMSM2";
            } else if (devType == 8) {
                path = "/dev/ttyHSL1";
            } else if (devType == 12) {
                path = "/dev/ttyS0";
            } else if (devType == 15) {
                path = "/dev/ttyHS1";
            }
            Log.d(TAG, "init: devType="+devType);
            boolean bok = mManager.openPort(path, port);
            Log.d(TAG, "run: 串口打开结果 =" + bok);

            opened = bok;
            return opened;
        }
    }

    public void r800ePowerUp() {
        try {
            // Writes "1" to the GPIO file and then closes it. An IOException is printed and
            // swallowed, so the caller gets no sign that the write failed.
            FileWriter fileWriter = new FileWriter("sys/ruisike/GPIO111");
            fileWriter.write("1");
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void r800ePowerDown() {
        try {
            FileWriter fileWriter = new FileWriter("sys/ruisike/GPIO111");
            fileWriter.write("0");
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the port before cutting power and clears the flag, so the next init runs the full
     * power-on and open sequence. K60TaskCleanupService calls this when the task is removed.
     */
    public void destroy() {
        synchronized (mThis) {
            mManager.closePort();
            mManager.powerOff();
            opened = false;
        }
    }

    /**
     * Align：0 - 居左，1 - 居中，2 - 居右
     */
    public void printText(String txt, int Align) {
        // PrintInit runs before each text job. An Align outside 0–2 skips the layout call and
        // prints with whatever layout is then in effect.
        synchronized (mThis) {
            mManager.PrintInit();
            switch (Align) {
                case 0:
                    mManager.PrintSetLayout(Printer_Params.ALIGN.LEFT);
                    break;
                case 1:
                    mManager.PrintSetLayout(Printer_Params.ALIGN.CENTER);
                    break;
                case 2:
                    mManager.PrintSetLayout(Printer_Params.ALIGN.RIGHT);
                    break;
            }
            mManager.PrintChars(txt);
        }
    }

    public static void printText(String txt, int Align, Printer_Params.TEXT_ENLARGE size) {
        synchronized (mThis) {
            mManager.PrintInit();
            switch (Align) {
                case 0:
                    mManager.PrintSetLayout(Printer_Params.ALIGN.LEFT);
                    break;
                case 1:
                    mManager.PrintSetLayout(Printer_Params.ALIGN.CENTER);
                    break;
                case 2:
                    mManager.PrintSetLayout(Printer_Params.ALIGN.RIGHT);
                    break;
            }

            // The enlargement is set on the ESC singleton rather than on the manager, right before
            // the characters are sent.
            ESC.getInstance().setFontEnlarge(size);
            mManager.PrintChars(txt);
        }
    }


    public static void printBitmap(Bitmap bitmap, int Align, int reserved, int reservedExtra) {
        synchronized (mThis) {
            switch (Align) {
                case 0:
                    mManager.PrintSetLayout(Printer_Params.ALIGN.LEFT);
                    break;
                case 1:
                    mManager.PrintSetLayout(Printer_Params.ALIGN.CENTER);
                    break;
                case 2:
                    mManager.PrintSetLayout(Printer_Params.ALIGN.RIGHT);
                    break;
            }
            // The layout call above has already gone out, so a null bitmap still changes alignment
            // for the next job; only the image is skipped.
            if (bitmap == null) {
                Log.d(TAG, "printBitmap:  is null");
                return;
            }
            int ret = ESC.getInstance().printImage(bitmap);
            Log.d(TAG, "printBitmap: ret = " + ret);
        }
    }


    /**
     * 打印空行
     */
    public void printBlankLine(int Count) {
        // Resets the printer with PrintInit and then feeds Count blank lines.
        synchronized (mThis) {
            mManager.PrintInit();
            mManager.PrintLines(Count);
        }
    }

    // 打印二维码
    public void printQrCode(String txt) {
        synchronized (mThis) {
            if (txt == null) {
                return;
            }
            mManager.PrintSetLayout(Printer_Params.ALIGN.CENTER);
            // Long payloads get a smaller module size so the code stays narrower. For example, 151
            // characters use 4 and 150 characters use 6.
            if (txt.length() > 150) {
                mManager.PrintQRPixel(4);
            } else {
                mManager.PrintQRPixel(6);
            }
            mManager.PrintQR(txt);
        }

    }

    // 打印一维码
    public void printBarCode(String txt) {
        synchronized (mThis) {
            mManager.PrintSetLayout(Printer_Params.ALIGN.CENTER);
            // Centred Code128 with a module width of 2, set on every call.
            mManager.PrintSet1DWidth(2);
            mManager.PrintCode128(txt);
        }
    }

    public void hbdw() {
        Log.d(TAG, "hbdw: 未实现");
    }

    public void bgj() {
        Log.d(TAG, "bgj: ");
    }

    public boolean isOpened() {
        return this.opened;
    }

    /*
     * 获取打印机版本号
     * */
    public String getVersion() {
        // Returns "" without touching the port while it is closed. The cached version is not
        // returned in that case.
        if (!opened) {
            return "";
        }

        synchronized (mThis) {

            String trVer;
            Log.d(TAG, "run: 串口打开类型 =" + devType);
            byte[] data = new byte[50];

            PrinterUtils.getManager().getVersion(data);
            // The 50-byte buffer is decoded with the platform default charset. trim() removes the
            // trailing NUL bytes along with spaces, because it strips every char at or below a
            // space.
            trVer = new String(data);

            trVer = trVer.trim();
            if (trVer != null) {
                this.version = trVer;

                Log.d(TAG, "run: 版本号：" + trVer);
            }
        }
        return version;
    }

    //压缩图片
    public static Bitmap compressPic(Bitmap bitmap, int width, int height) {
        // 获取这个图片的宽和高
        int bitWidth = bitmap.getWidth();
        // The whole source rectangle is stretched onto the target size, so the aspect ratio is not
        // kept. For example, 200x100 drawn into 100x100 is squeezed horizontally.
        int bitHeight = bitmap.getHeight();

        // The new bitmap is filled white first, so transparent source pixels come out white rather
        // than black.
        Bitmap newbit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(newbit);
        canvas.drawColor(Color.WHITE);
        // 把原来的bitmap画到现在的newbit上
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitWidth, bitHeight), new Rect(0, 0, width, height), null);

        return newbit;
    }

    /**
     * 将Bitmap转换成灰度
     *
     * @param bmSrc 要转换的bitmap
     * @return 转化为灰度的bitmap
     */
    public static Bitmap convertToBlackWhite(Bitmap bmSrc) {
        int width = bmSrc.getWidth(); // 获取位图的宽
        int height = bmSrc.getHeight(); // 获取位图的高

        int i, j, pixel, gray;

        int[] pixels = new int[width * height];

        bmSrc.getPixels(pixels, 0, width, 0, 0, width, height);

        for (i = 0; i < height; i++) {
            for (j = 0; j < width; j++) {
                pixel = pixels[width * i + j];
                // 分离三原色
                int r = (pixel & 0x00ff0000) >> 16;
                int g = (pixel & 0x0000ff00) >> 8;
                int b = (pixel & 0x000000ff);

                // 转化成灰度
                gray = (int) ((float) r * 0.3 + (float) g * 0.59 + (float) b * 0.11);
                // Luma weights 0.3/0.59/0.11 with the result truncated. For example, pure red
                // (255,0,0) gives 76.5, stored as 76 in all three channels, and alpha is forced to
                // opaque.
                pixels[width * i + j] = 0xff000000 | (gray << 16) | (gray << 8) | gray;
            }
        }

        Bitmap bmarkSrc = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        // RGB_565 keeps fewer bits per channel, so grey levels are rounded. extractThumbnail then
        // scales and centre-crops to 460x460 whatever the input size.
        bmarkSrc.setPixels(pixels, 0, width, 0, 0, width, height);

        // 缩小为 460x460 的缩略图
        bmarkSrc = ThumbnailUtils.extractThumbnail(bmarkSrc, 460, 460);
        return bmarkSrc;
    }
}

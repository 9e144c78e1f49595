/*
 * Stand-in for the LC print SDK's PrintUtil, the NF5502 built-in printer (the device can't be had
 * here). Text, bitmaps, barcodes and line feeds are queued; paper settings take effect at once.
 * start() and printGoToNextMark() print what is queued into received (a line of text for each
 * command, each image as a Bitmap) and then report one result through the listener on the main
 * thread: resultCode, 0 (printed) unless a run sets another. With nothing queued there is no
 * report. getSupportPrint() is 0 unless a run sets it.
 */
package com.example.lc_print_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PrintUtil {
    public static final List<Object> received = new ArrayList<>();
    public static int resultCode = 0;
    private static final List<Object> queue = new ArrayList<>();
    private static int supportPrint = 0;
    private static PrintUtil instance;
    private static PrinterBinderListener listener;

    public interface PrinterBinderListener {
        void onPrintCallback(int code);

        void onVersion(String version);
    }

    /** Back to a new printer with nothing queued or received. */
    public static void reset() {
        received.clear();
        queue.clear();
        resultCode = 0;
        supportPrint = 0;
        instance = null;
        listener = null;
    }

    public static int getSupportPrint() {
        return supportPrint;
    }

    public static void setSupportPrint(int support) {
        supportPrint = support;
    }

    public static synchronized PrintUtil getInstance(Context context) {
        if (instance == null) {
            instance = new PrintUtil();
        }
        return instance;
    }

    public static void setPrintEventListener(PrinterBinderListener printerBinderListener) {
        listener = printerBinderListener;
    }

    public static void printEnableMark(boolean enable) {
        received.add("black mark " + (enable ? "on" : "off"));
    }

    public static void printConcentration(int density) {
        received.add("density " + density);
    }

    public static void setUnwindPaperLen(int length) {
        received.add("unwind " + length);
    }

    public static void printText(String text) {
        queue.add("text " + text);
    }

    public static void printText(int align, int size, boolean bold, boolean underline, String text) {
        queue.add("text align=" + align + " size=" + size + (bold ? " bold" : "")
                + (underline ? " underline" : "") + " " + text);
    }

    public static void printBitmap(int align, Bitmap bitmap) {
        queue.add("bitmap align=" + align);
        queue.add(bitmap);
    }

    public static void printBarcode(int align, int height, String data, int type, int textPosition) {
        queue.add("barcode align=" + align + " height=" + height + " type=" + type + " " + data);
    }

    public static void printLine(int lines) {
        queue.add("feed " + lines);
    }

    public static void start() {
        print();
    }

    public void printGoToNextMark() {
        queue.add("go to next mark");
        print();
    }

    private static void print() {
        if (queue.isEmpty()) {
            return;
        }
        received.addAll(queue);
        queue.clear();
        int code = resultCode;
        PrinterBinderListener target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onPrintCallback(code));
        }
    }
}

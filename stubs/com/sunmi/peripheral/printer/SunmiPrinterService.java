/*
 * Stand-in for the Sunmi printer service (the device can't be had here). It prints into received,
 * in order: a line of text for each command (text with the alignment, size and style in effect,
 * barcodes, line feeds, label locate/output) and each image as a Bitmap. Between
 * enterPrinterBuffer and exitPrinterBuffer it holds the commands, and commits them on
 * exitPrinterBuffer(true). It reports paper mode 0, paper 1 and state 1 unless a run sets others.
 * The callback parameters stand for the library's result callbacks; the app passes null.
 */
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class SunmiPrinterService {
    public final List<Object> received = new ArrayList<>();
    public int printerMode = 0;
    public int printerPaper = 1;
    public int printerState = 1;
    private List<Object> buffer;
    private int alignment;
    private float fontSize = 24;
    private String fontName = "default";
    private boolean bold;

    /** Back to a new printer with nothing received. */
    public void reset() {
        received.clear();
        printerMode = 0;
        printerPaper = 1;
        printerState = 1;
        buffer = null;
        alignment = 0;
        fontSize = 24;
        fontName = "default";
        bold = false;
    }

    private void print(Object entry) {
        (buffer != null ? buffer : received).add(entry);
    }

    public void enterPrinterBuffer(boolean clean) {
        if (buffer == null || clean) {
            buffer = new ArrayList<>();
        }
    }

    public void exitPrinterBuffer(boolean commit) {
        if (buffer != null && commit) {
            received.addAll(buffer);
        }
        buffer = null;
    }

    public int getPrinterMode() {
        return printerMode;
    }

    public int getPrinterPaper() {
        return printerPaper;
    }

    public int updatePrinterState() {
        return printerState;
    }

    public void setAlignment(int alignment, Object callback) {
        this.alignment = alignment;
    }

    public void setFontSize(float fontSize, Object callback) {
        this.fontSize = fontSize;
    }

    public void setFontName(String fontName, Object callback) {
        this.fontName = fontName;
    }

    /** Key 1002 is bold text: value 1 on, 2 off. */
    public void setPrinterStyle(int key, int value) {
        if (key == 1002) {
            bold = value == 1;
        }
    }

    public void printText(String text, Object callback) {
        print("text align=" + alignment + " size=" + fontSize + " font=" + fontName
                + (bold ? " bold" : "") + " " + text);
    }

    public void printBitmap(Bitmap bitmap, Object callback) {
        print("bitmap align=" + alignment);
        print(bitmap);
    }

    public void printBarCode(String data, int symbology, int height, int width, int textPosition,
            Object callback) {
        print("barcode align=" + alignment + " symbology=" + symbology + " height=" + height + " " + data);
    }

    public void lineWrap(int lines, Object callback) {
        print("feed " + lines);
    }

    public void labelLocate() {
        print("label locate");
    }

    public void labelOutput() {
        print("label output");
    }
}

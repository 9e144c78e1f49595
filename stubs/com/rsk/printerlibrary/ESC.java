/*
 * Stand-in for the RSK SDK's ESC command set, sent to the K60 printer stand-in (PrinterManager).
 * getStatusInfo answers one status byte: 0x0c with the paper out, 0x12 otherwise.
 */
package com.rsk.printerlibrary;

import android.graphics.Bitmap;

import com.rsk.printerlibrary.common.Printer_Params;

public class ESC {
    private static final ESC INSTANCE = new ESC();

    public static ESC getInstance() {
        return INSTANCE;
    }

    private final PrinterManager printer = PrinterManager.getInstance();

    public int getStatusInfo(byte[] data, int length) {
        if (!printer.portOpen || length < 1) {
            return 0;
        }
        data[0] = (byte) (printer.lackOfPaper ? 0x0c : 0x12);
        return 1;
    }

    public int printImage(Bitmap bitmap) {
        return printer.PrintBitmap(bitmap);
    }

    public void setBold(int bold) {
        printer.send("bold " + bold);
    }

    public void setFontEnlarge(Printer_Params.TEXT_ENLARGE enlarge) {
        printer.send("size " + enlarge);
    }
}

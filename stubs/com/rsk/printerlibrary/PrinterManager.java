/*
 * Stand-in for the RSK SDK's PrinterManager, the K60 built-in printer (the device can't be had
 * here). The printer powers on, opens any port once powered (portPath tells which), and keeps
 * in order in received everything it is sent while its port is open: a line of text for each
 * command, and each printed image as a Bitmap. Its state is normal (paper in, cover shut, cool)
 * unless a run sets lackOfPaper, coverOpen or overheating; with portFails set no port opens. With
 * the port closed it prints nothing and answers no status.
 */
package com.rsk.printerlibrary;

import android.graphics.Bitmap;

import com.rsk.printerlibrary.common.Printer_Params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrinterManager {
    private static final PrinterManager INSTANCE = new PrinterManager();

    public final List<Object> received = new ArrayList<>();
    public boolean lackOfPaper;
    public boolean coverOpen;
    public boolean overheating;
    public boolean portFails;
    public String portPath;
    boolean powered;
    boolean portOpen;

    public static PrinterManager getInstance() {
        return INSTANCE;
    }

    /** Back to a new, unpowered printer with nothing received. */
    public void reset() {
        received.clear();
        lackOfPaper = false;
        coverOpen = false;
        overheating = false;
        portFails = false;
        powered = false;
        portOpen = false;
        portPath = null;
    }

    public boolean isPortOpen() {
        return portOpen;
    }

    int send(Object entry) {
        if (!portOpen) {
            return -1;
        }
        received.add(entry);
        return 0;
    }

    public void powerOn() {
        powered = true;
    }

    public void powerOff() {
        powered = false;
        portOpen = false;
    }

    public boolean openPort(String path, int baudRate) {
        portPath = path;
        portOpen = powered && !portFails;
        return portOpen;
    }

    public void closePort() {
        portOpen = false;
    }

    public void PrintInit() {
        send("init");
    }

    public void PrintSetLayout(Printer_Params.ALIGN align) {
        send("align " + align);
    }

    public void PrintChars(String text) {
        send("text " + text);
    }

    public void PrintLines(int lines) {
        send("feed lines " + lines);
    }

    public void PrintDotLines(int dots) {
        send("feed dots " + dots);
    }

    public int PrintBackDot(int dots) {
        return send("back dots " + dots);
    }

    public void PrintSetColor(int reverse) {
        send("color " + reverse);
    }

    public void printConcentration(int density) {
        send("density " + density);
    }

    public void PrintQRPixel(int size) {
        send("qr size " + size);
    }

    public void PrintQR(String data) {
        send("qr " + data);
    }

    public void PrintSet1DWidth(int width) {
        send("barcode width " + width);
    }

    public void PrintSet1DHeight(int height) {
        send("barcode height " + height);
    }

    public void PrintCode128(String data) {
        send("code128 " + data);
    }

    public int PrintBitmap(Bitmap bitmap) {
        return bitmap == null ? -1 : send(bitmap);
    }

    public int PrintBitmapScale(Bitmap bitmap) {
        return PrintBitmap(bitmap);
    }

    public void OpenBlackSearch() {
        send("black mark search on");
    }

    public void closeBlackSearch() {
        send("black mark search off");
    }

    public void PrintBlackSearch() {
        send("go to black mark");
    }

    public HashMap<String, Boolean> getStatus() {
        if (!portOpen) {
            return null;
        }
        HashMap<String, Boolean> status = new HashMap<>();
        status.put("overheating", overheating);
        status.put("lackOfPaper", lackOfPaper || coverOpen);
        return status;
    }

    public int getVersion(byte[] data) {
        byte[] version = "K60".getBytes();
        System.arraycopy(version, 0, data, 0, Math.min(version.length, data.length));
        return version.length;
    }
}

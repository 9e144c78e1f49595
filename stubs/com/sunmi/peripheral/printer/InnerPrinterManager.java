/*
 * Stand-in for the Sunmi printer library's InnerPrinterManager, which binds the built-in printer
 * service (the device can't be had here). bindService connects the callback, on the main thread as
 * a service connection does, with the one SunmiPrinterService stand-in; unBindService disconnects.
 */
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    private final SunmiPrinterService service = new SunmiPrinterService();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public SunmiPrinterService getService() {
        return service;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        if (context == null || callback == null) {
            throw new InnerPrinterException("context and callback are needed");
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onConnected(service));
        return true;
    }

    public void unBindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        if (context == null || callback == null) {
            throw new InnerPrinterException("context and callback are needed");
        }
        callback.onDisconnected();
    }
}

/*
 * Stand-in for the Sunmi printer library's InnerPrinterCallback: told when the printer service
 * connects and disconnects.
 */
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}

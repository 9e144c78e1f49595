/*
 * Stand-in for the Sunmi printer library's InnerPrinterException (the library can't be had here).
 */
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {
    public InnerPrinterException(String message) {
        super(message);
    }
}

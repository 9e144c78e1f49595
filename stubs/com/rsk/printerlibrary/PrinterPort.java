/*
 * Stand-in for the RSK SDK's PrinterPort, the K60 printer stand-in's serial port. The real-time
 * status request DLE EOT 2 (0x10 0x04 0x02) is answered on the next read with the offline-cause
 * byte: the fixed bits 0x12, plus 0x04 with the cover open and 0x20 with the paper out.
 */
package com.rsk.printerlibrary;

public class PrinterPort {
    private static Integer pendingReply;

    public static int sendCtl(byte[] command, int length) {
        PrinterManager printer = PrinterManager.getInstance();
        if (!printer.portOpen) {
            return -1;
        }
        if (length == 3 && command[0] == 0x10 && command[1] == 0x04 && command[2] == 0x02) {
            pendingReply = 0x12 | (printer.coverOpen ? 0x04 : 0) | (printer.lackOfPaper ? 0x20 : 0);
        }
        return length;
    }

    public static int readData(byte[] data, int length) {
        if (pendingReply == null || length < 1 || !PrinterManager.getInstance().portOpen) {
            return 0;
        }
        data[0] = (byte) (int) pendingReply;
        pendingReply = null;
        return 1;
    }
}

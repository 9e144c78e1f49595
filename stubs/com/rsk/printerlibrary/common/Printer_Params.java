/*
 * Stand-in for the RSK SDK's Printer_Params: the alignment and text enlargement settings.
 */
package com.rsk.printerlibrary.common;

public class Printer_Params {
    public enum ALIGN { LEFT, CENTER, RIGHT }

    public enum TEXT_ENLARGE { NORMAL, HEIGHT_DOUBLE, WIDTH_DOUBLE, HEIGHT_WIDTH_DOUBLE }
}

/*
 * Stand-in for the RSK SDK's RskApi (the vendor SDK can't be had here). GetDevice gives the device
 * type code; it is 0, a type no HIPOS device has, unless a run sets one.
 */
package com.rsk.api;

public class RskApi {
    private static int device = 0;

    public static int GetDevice() {
        return device;
    }

    public static void setDevice(int type) {
        device = type;
    }
}

package android.os;

import android.graphics.Rect;

/**
 * Test stand-in for the vendor class that DisplayService reaches by reflection on screen-scaling
 * boxes. It starts at an overscan of 95 on every edge and records the last value set.
 */
public class DisplayOutputManager {

    public static int sOverScan = 95;

    public Rect getOverScan(int display) {
        return new Rect(sOverScan, sOverScan, sOverScan, sOverScan);
    }

    public void setOverScan(int display, int edge, int value) {
        sOverScan = value;
    }
}

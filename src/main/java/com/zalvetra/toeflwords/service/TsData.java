/*
 * Sixteen float readings, a stored average and a timestamp; nothing here computes tsAvg.
 */
package com.zalvetra.toeflwords.service;

public class TsData {
    public float[] tsVal = new float[16];
    public float   tsAvg;
    public long    tsTime;

    TsData() {}
}

/*
 * Row-shaped record: key, uid, seven floats allocated per instance, and a time.
 */
package com.zalvetra.toeflwords.service;

public class TsRecord {
    public long    keyNo;
    public long    devUid;
    public float[] tsVal = new float[7];    
    public long    tsTime;

    TsRecord() {}
}

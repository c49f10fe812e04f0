/*
 * Row-shaped record: key and uid longs, user string, float state, time.
 */
package com.zalvetra.toeflwords.service;

public class FanRecord {
    public long    keyNo;
    public long    devUid;
    public String  fanUser;
    public float   fanState;
    public long    fanTime;

    FanRecord() {}
}

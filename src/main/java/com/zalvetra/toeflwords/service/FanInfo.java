/*
 * Mutable record of an int state, user string, time and one extra long.
 */
package com.zalvetra.toeflwords.service;

public class FanInfo {
    public int    fanState;
    public String fanUser;
    public long   fanTime;
    public long   fanRsv;

    FanInfo() {}
}

/*
 * Mutable record of int, long and string fields; only classes in this package can create one.
 */
package com.zalvetra.toeflwords.service;

public class CaiProp {
    public int    caiID;
    public String caiName;
    public String caiUser;
    public String caiPhone;
    public String caiSN;
    public String caiDetail;
    public int    caiImg;
    public long   caiUpdate;
    public long   caiTabFan;
    public long   caiTabTs;

    CaiProp() {}
}

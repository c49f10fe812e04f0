/*
 * Plain mutable record of long and string fields; the package-private constructor limits creation
 * to this package.
 */
package com.zalvetra.toeflwords.service;

public class CaiGroup {
    public long    keyNo;
    public long    usrUid;
    public String  caiName;
    public long    devQty;
    public String  devList1;
    public String  devList2;
    public String  caiDetail;
    public long    caiImg;
    public long    devSync;
    public long    devType;
    public long    caiUpdate;

    CaiGroup() {}
}

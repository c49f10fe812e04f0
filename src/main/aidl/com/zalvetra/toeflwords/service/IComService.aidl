package com.zalvetra.toeflwords.service;

import com.zalvetra.toeflwords.service.ICallback;

// What the screens ask of HttpService, which talks to the app's server.
interface IComService {
    void registerCallback(ICallback cb);
    void unregisterCallback(ICallback cb);
    void smSvrSetLogin(String user, String psd);
    void smSvrSignup(String user, String psd1, String psd2);
    void smSvrSetLogout();
    void smSvrComSend(String to, String title, String msg);
    void smSvrDevReg(String sn, String no);
    void smSvrDevUnreg(String sn, String phone);
    void smSvrTDataUpdate(String devId);
    void smSvrTAddData();
    String getReMsg(int index);
}

package com.zalvetra.toeflwords.service;

import com.zalvetra.toeflwords.service.ICallback;

// The tables of MainService, served to every screen.
interface IService {
    void registerCallback(ICallback cb);
    void unregisterCallback(ICallback cb);
    int OpenDbCai(int db_id);
    int CloseDbCai(int db_id);
    int dbAddTableCai(int n_caijiao);
    int dbAddCaiProperty();
    int dbUpdatePropTime(int n_caijiao, long tim);
    int dbUpdatePropName(int n_caijiao);
    int dbDeleteTableCai(int n_caijiao);
    int dbDeleteTableCaiUser(int n_caijiao);
    int dbDeleteTableCaiUserOne(int n_caijiao, int idUser);
    int dbAddCaiFan(int n_caijiao);
    int dbUpdateCaiFan(int n_caijiao);
    int dbAddCaiTs(int n_caijiao);
    int dbAddCaiUser(int n_caijiao);
    int dbGetUserNextNewId(int n_caijiao);
    int dbCaiPropUpdateTime(int caiId, long timeUpdate);
    int dbGetCaiProperty(int caiId);
    int dbGetCaiNextNewId();
    int dbGetCaiCount();
    int dbGetCaiNext(int cursorpos);
    int dbGetCaiFan(int n_caijiao, long anTime);
    int dbGetFanCount(int n_caijiao);
    int dbGetFanNext(int cursorpos);
    int dbGetCaiTs(int n_caijiao, long anTime);
    int dbGetCaiTs2Val(int n_caijiao, long anTime);
    int dbGetTsCount(int n_caijiao);
    int dbGetTsNext(int cursorpos);
    int dbGetUserCount(int n_caijiao);
    int dbGetUserNext(int cursorpos);
    int dbUpdateCaiProp2(int n_caijiao, int item, long tim);
    long dbGetCaiProp2(int caiId, int item);
    int dbUpdateCaiProp2Rsv4(int caiId, int item);
    int dbGetCaiProp2Rsv4(int caiId, int item);
    int dbBeginReadSms(byte idCallback);
    int dbGroupAdd();
    int dbGroupGetCount(long parent_id);
    int dbGroupGetNext(int cursorpos);
    int dbGroupDel(long keyNo);
    int dbGroupGet(long keyNo);
    int dbGroupUpdate(long keyNo);
    int dbTsAdd();
    int dbTsGetCount(long parent_id);
    int dbTsGetNext(int cursorpos);
    int dbTsDel(long keyNo);
    int dbTsGet(long keyNo);
    int dbTsCheck(long uuid, long tsTime);
    int dbFanAdd();
    int dbFanGetCount(long parent_id);
    int dbFanGetNext(int cursorpos);
    int dbFanDel(long keyNo);
    int dbFanGet(long keyNo);
}

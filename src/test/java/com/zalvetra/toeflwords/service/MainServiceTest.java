package com.zalvetra.toeflwords.service;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private IService service;

    @Before
    public void bind() throws Exception {
        // As a screen binds it: the binder that MainService hands out, through the interface.
        service = IService.Stub.asInterface(
                Robolectric.buildService(MainService.class).create().get().onBind(null));
        service.OpenDbCai(0);
    }

    @Test
    public void groupAddedCountedAndReadBack() throws Exception {
        CaiGroup group = new CaiGroup();
        group.keyNo = 7;
        group.usrUid = 42;
        group.caiName = "东窖's";
        group.caiDetail = "north";
        group.devType = 1015;
        CaijiaoTags.caiGroup = group;
        service.dbGroupAdd();

        assertEquals(1, service.dbGroupGetCount(42));
        assertEquals(0, service.dbGroupGetCount(43));
        CaijiaoTags.caiGroup = new CaiGroup();
        assertEquals(1, service.dbGroupGet(7));
        assertEquals("东窖's", CaijiaoTags.caiGroup.caiName);
        assertEquals(1015, CaijiaoTags.caiGroup.devType);
    }

    @Test
    public void cellarTablesAndPropertiesAddedAndReadBack() throws Exception {
        int id = service.dbGetCaiNextNewId();
        service.dbAddTableCai(id);
        CaiProp prop = new CaiProp();
        prop.caiID = id;
        prop.caiName = "一号窖";
        prop.caiSN = "12345678";
        prop.caiPhone = "13800138000";
        CaijiaoTags.caiProp = prop;
        service.dbAddCaiProperty();

        assertEquals(1, service.dbGetCaiCount());
        CaijiaoTags.caiProp = new CaiProp();
        assertEquals(1, service.dbGetCaiProperty(id));
        assertEquals("一号窖", CaijiaoTags.caiProp.caiName);
        assertEquals("13800138000", CaijiaoTags.caiProp.caiPhone);

        CaijiaoTags.caiFan.fanState = 1;
        CaijiaoTags.caiFan.fanTime = 1000;
        service.dbAddCaiFan(id);
        assertEquals(1, service.dbGetFanCount(id));
        service.dbGetFanNext(0);
        assertEquals(1, CaijiaoTags.caiFan.fanState);
    }
}

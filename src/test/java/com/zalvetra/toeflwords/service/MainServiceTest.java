package com.zalvetra.toeflwords.service;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Locale;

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
    public void groupNameWithAQuoteIsStoredAndListedForItsUserOnly() throws Exception {
        CaiGroup group = new CaiGroup();
        group.keyNo = 7;
        group.usrUid = 42;
        group.caiName = "东窖's";
        group.caiDetail = "north";
        CaijiaoTags.caiGroup = group;
        service.dbGroupAdd();

        assertEquals(1, service.dbGroupGetCount(42));
        assertEquals(0, service.dbGroupGetCount(43));
        CaijiaoTags.caiGroup = new CaiGroup();
        assertEquals(1, service.dbGroupGet(7));
        assertEquals("东窖's", CaijiaoTags.caiGroup.caiName);
    }

    @Test
    public void readingAndFanEntryStoredWhereTheDecimalMarkIsAComma() throws Exception {
        TsRecord ts = new TsRecord();
        ts.keyNo = 1;
        ts.tsVal[0] = 21.5f;
        FanRecord fan = new FanRecord();
        fan.keyNo = 1;
        fan.fanState = 1;
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            CaijiaoTags.caiTs1 = ts;
            service.dbTsAdd();
            CaijiaoTags.caiFan1 = fan;
            service.dbFanAdd();
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(1, service.dbTsGet(1));
        assertEquals(21.5f, CaijiaoTags.caiTs1.tsVal[0], 0.001f);
        assertEquals(1, service.dbFanGet(1));
        assertEquals(1f, CaijiaoTags.caiFan1.fanState, 0.001f);
    }

    @Test
    public void noonHourIsTheStartOfTheAfternoonHalfDay() {
        Calendar noon = Calendar.getInstance();
        noon.set(2024, 0, 1, 12, 30, 0);
        assertEquals(6, CaijiaoTags.getDeltaFromMs(noon.getTimeInMillis()));
    }
}

/*
 * Tests how MainService handles incoming SMS from a registered cellar, using SmsInbox to deliver
 * messages and to list what stays in the inbox. Setup binds the service, opens the tables and
 * records each callback answer as its byte array in text form. It then saves one cellar the way
 * SignupCai does: get a new id, fill CaijiaoTags.caiProp, then add the table and the property row
 * in that order. The tests check which messages become readings, fan records or user rows, which
 * answers reach the callback, what is left in the inbox, and that a destroyed service stops
 * reading.
 */
package com.zalvetra.toeflwords.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainServiceSmsTest {
	static final String CELLAR = "13800138000", OWNER = "13900000000", USER = "13900000001";
	/**
	 * Six signed numbers, a 1, then two date and time pairs; tests shorten it or add a field to
	 * it.
	 */
	static final String DATA = "@DATA=+12.5,-9.2,+10.7,-13.5,-03.1,+08.7,1,13/09/13,09:18:18,13/09/13,09:01:18";
	private ServiceController<MainService> controller;
	private IService service;
	private SmsInbox inbox;
	private int id;
	/**
	 * Message time is a minute ahead of now; each later message adds a second, so every record has
	 * its own time.
	 */
	private long t;
	private final List<String> results = new ArrayList<>();

	@Before
	public void registeredCellar() throws Exception {
		inbox = SmsInbox.register();
		controller = Robolectric.buildService(MainService.class).create();
		service = IService.Stub.asInterface(controller.get().onBind(null));
		service.OpenDbCai(1);
		service.registerCallback(new ICallback.Stub() {
			public void showResult(byte[] result) {
				results.add(Arrays.toString(result));
			}
			public void showResultName(String name) {
			}
			public void showResultDetailed(String detailed) {
			}
		});
		// As SignupCai saves a cellar.
		id = service.dbGetCaiNextNewId();
		// These fields are filled before dbAddCaiProperty, which takes no arguments.
		CaijiaoTags.caiProp.caiID = id;
		CaijiaoTags.caiProp.caiPhone = CELLAR;
		CaijiaoTags.caiProp.caiUser = OWNER;
		service.dbAddTableCai(id);
		service.dbAddCaiProperty();
		t = System.currentTimeMillis() + 60000;
	}

	@Test
	public void cellarDataStoredReportedAndDeletedOthersLeft() throws Exception {
		inbox.receive("13700000000", DATA, t);
		inbox.receive("+86" + CELLAR, DATA, t + 1000);

		// Only the +86 message from the cellar's number is stored and reported, since the stored
		// time is t + 1000; the other message is the one left in the inbox.
		assertEquals(Arrays.asList("[16]"), results);
		assertEquals(Arrays.asList(DATA), inbox.bodies());
		assertEquals(1, service.dbGetTsCount(id));
		service.dbGetTsNext(0);
		assertEquals(t + 1000, CaijiaoTags.caiTs.tsTime);
		assertEquals(12.5f, CaijiaoTags.caiTs.tsVal[0], 0.001f);
		assertEquals(-1.28f, CaijiaoTags.caiTs.tsAvg, 0.001f);
		// The reading also adds a fan record with state 1 at the message's time.
		assertEquals(1, service.dbGetFanCount(id));
		service.dbGetFanNext(0);
		assertEquals(1, CaijiaoTags.caiFan.fanState);
		assertEquals(t + 1000, CaijiaoTags.caiFan.fanTime);
	}

	@Test
	public void fanSwitchAnswerAndSwitchedTextStoredAndReported() throws Exception {
		inbox.receive(CELLAR, "@SWITCH=0,65000", t);
		inbox.receive(CELLAR, "号码为" + USER + "的用户开启了您的号码为" + CELLAR + "的菜窖风机", t + 1000);

		// The switch answer reports 0 and the text naming a user reports 1; index 0 holds the
		// later message's record, so records come newest first.
		assertEquals(Arrays.asList("[18, 0]", "[18, 1]"), results);
		// Both messages are removed from the inbox once handled.
		assertTrue(inbox.bodies().isEmpty());
		assertEquals(2, service.dbGetFanCount(id));
		service.dbGetFanNext(0);
		assertEquals(1, CaijiaoTags.caiFan.fanState);
		assertEquals(USER, CaijiaoTags.caiFan.fanUser);
		service.dbGetFanNext(1);
		assertEquals(0, CaijiaoTags.caiFan.fanState);
		assertEquals(10, CaijiaoTags.caiFan.fanRsv);
	}

	@Test
	public void badDataDroppedAndFaultKept() throws Exception {
		inbox.receive(CELLAR, "@DATA=+12.5,1", t);
		// A reading with too few fields gives this toast and is removed from the inbox without a
		// record.
		assertEquals("接收的数据不正确!", ShadowToast.getTextOfLatestToast());
		assertTrue(inbox.bodies().isEmpty());
		inbox.receive(CELLAR, "@SWITCH=2,65000", t + 1000);
		// State 2 gives the fault toast and, unlike bad data, leaves the message in the inbox;
		// neither message adds a record or a callback answer.
		assertEquals("菜窖有故障,请立即维修设备!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, inbox.bodies().size());
		assertEquals(0, service.dbGetFanCount(id) + service.dbGetTsCount(id));
		assertTrue(results.isEmpty());
		// A destroyed service reads the inbox no more.
		controller.destroy();
		inbox.receive(CELLAR, DATA, t + 2000);
		assertEquals(2, inbox.bodies().size());
	}

	@Test
	public void extendedDataStoredWhereTheDecimalMarkIsAComma() throws Exception {
		Locale locale = Locale.getDefault();
		// With a locale that writes decimals with a comma, the values written with a point are
		// still read, and the seventh value, 5.5, is stored.
		Locale.setDefault(Locale.GERMANY);
		try {
			inbox.receive(CELLAR, DATA + ",+05.5", t);
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals(Arrays.asList("[16]"), results);
		assertEquals(1, service.dbGetCaiTs(id, t));
		assertEquals(1, service.dbGetCaiTs2Val(id, t));
		assertEquals(5.5f, CaijiaoTags.caiTs.tsVal[6], 0.001f);
	}

	@Test
	public void userListFillsTheUserTable() throws Exception {
		inbox.receive(CELLAR, "@USER=OK,2," + USER + ",+86" + OWNER, t);

		// The +86 prefix on the owner's number is dropped; the second row is the owner, with
		// userId 2.
		assertEquals(Arrays.asList("[22]"), results);
		assertEquals(2, service.dbGetUserCount(id));
		service.dbGetUserNext(0);
		service.dbGetUserNext(1);
		assertEquals(OWNER, CaijiaoTags.caiUser.userPhone);
		assertEquals(2, CaijiaoTags.caiUser.userId);
	}

	@Test
	public void rightsRemovedThenUserAndCellarDeleted() throws Exception {
		inbox.receive(CELLAR, "@USER=OK,1," + USER, t);
		inbox.receive(CELLAR, "您在菜窖" + CELLAR + "的操作权限被号码为" + USER + "的用户删除", t + 1000);
		service.dbGetCaiProperty(id);
		// The removal text only changes the cellar's caiUpdate to 0x0fc8 and deletes nothing.
		assertEquals(0x0fc8, CaijiaoTags.caiProp.caiUpdate);

		inbox.receive(CELLAR, "@DEL=OK," + USER, t + 2000);
		assertEquals(0, service.dbGetUserCount(id));
		// Deleting another user empties the user table but keeps the cellar; deleting the owner
		// then removes the cellar's property row too.
		assertEquals(1, service.dbGetCaiProperty(id));
		inbox.receive(CELLAR, "@DEL=OK," + OWNER, t + 3000);
		assertEquals(0, service.dbGetCaiProperty(id));
		// Every answer after the user list carries the cellar id as its second byte.
		assertEquals(Arrays.asList("[22]", "[28, " + id + "]", "[25, " + id + "]", "[24, " + id + "]"), results);
		assertTrue(inbox.bodies().isEmpty());
	}
}

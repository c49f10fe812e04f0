/*
 * Robolectric tests for registering a cellar through SignupCai against a local AppServer. Setup
 * starts the server, binds the app's services and opens the cellar tables. It then signs up and
 * logs in through IComService while a callback records the first byte of each answer. Finally it
 * opens MainMenu, types a group name and follows the next button to SignupCai. Each test fills the
 * serial, the cellar number and the owner number, then checks the saved cellar, the SMS exchange
 * with the cellar and MainMenu's list, or the refusal dialogs.
 */
package com.zalvetra.smartcaijiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import com.privelor.wekings.MainMenu;
import com.privelor.wekings.R;
import com.zalvetra.toeflwords.service.CaijiaoTags;
import com.zalvetra.toeflwords.service.HttpService;
import com.zalvetra.toeflwords.service.ICallback;
import com.zalvetra.toeflwords.service.IComService;
import com.zalvetra.toeflwords.service.IService;
import com.zalvetra.toeflwords.service.MainService;
import com.zalvetra.toeflwords.service.SmsInbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SignupCaiTest {
	/**
	 * CELLAR is the sender the inbox fakes for the cellar's replies, and OWNER must come back in
	 * the cellar's OK answer.
	 */
	static final String CELLAR = "13800138000", OWNER = "13900000000";
	private AppServer server;
	private IService service;
	private IComService com;
	/**
	 * First byte of the latest server answer, polled through waitFor until it reaches the expected
	 * code.
	 */
	private int answer;
	private SignupCai signup;
	private MainMenu main;

	@Before
	public void loggedIn() throws Exception {
		server = AppHost.startServer();
		AppHost.bindServices();
		service = IService.Stub.asInterface(AppHost.service(MainService.class).onBind(null));
		com = IComService.Stub.asInterface(AppHost.service(HttpService.class).onBind(null));
		// As MainMenu opens the tables and Login logs in before a cellar is registered.
		service.OpenDbCai(1);
		com.registerCallback(new ICallback.Stub() {
			public void showResult(byte[] result) {
				answer = result[0];
			}
			public void showResultName(String name) {
			}
			public void showResultDetailed(String detailed) {
			}
		});
		com.smSvrSignup("ann", "123456", "123456");
		// Each step waits for its own answer code before the next call, since the login needs the
		// account the signup created.
		assertTrue(AppHost.waitFor(() -> answer == 40));
		com.smSvrSetLogin("ann", "123456");
		assertTrue(AppHost.waitFor(() -> answer == 44));
		// The new-group tab's next button opens SignupCai with the name it keeps.
		main = Robolectric.buildActivity(MainMenu.class).setup().get();
		AppHost.idle(0);
		((EditText) main.findViewById(R.id.caijiao_name_edit)).setText("东窖");
		main.btn_cai_new_next(null);
		signup = (SignupCai) AppHost.next(main, 1000);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Fills the three fields and submits; the local number is always OWNER, so tests vary only the
	 * serial and the cellar number.
	 */
	private void register(String sn, String no) {
		((EditText) signup.findViewById(R.id.login_caijiao_sn_edit)).setText(sn);
		((EditText) signup.findViewById(R.id.login_caijiao_no_edit)).setText(no);
		((EditText) signup.findViewById(R.id.login_local_no_edit)).setText(OWNER);
		signup.signup_now(null);
	}

	/**
	 * Returns null when no dialog has been shown since the last reset, so the waits below can poll
	 * it.
	 */
	private static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	@Test
	public void registeredCellarSavedAndFinishedOnTheCellarsAnswer() throws Exception {
		SmsInbox inbox = SmsInbox.register();
		register("12345678", CELLAR);
		// Saving is not immediate, so the count is polled; dbGetCaiNext(0) then loads the first
		// row into CaijiaoTags.caiProp, which the checks below read.
		assertTrue(AppHost.waitFor(() -> service.dbGetCaiCount() == 1));
		service.dbGetCaiNext(0);
		assertEquals("12345678", CaijiaoTags.caiProp.caiSN);
		assertEquals(CELLAR, CaijiaoTags.caiProp.caiPhone);
		assertEquals(OWNER, CaijiaoTags.caiProp.caiUser);
		// A cellar that was just registered has no fan records yet.
		assertEquals(0, service.dbGetFanCount(CaijiaoTags.caiProp.caiID));
		// Once the row is saved, the serial is sent to the cellar by SMS.
		assertEquals("@NEW=12345678", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// The phone reports the SMS sent.
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
		AppHost.idle(0);
		// Reporting the SMS as sent gives the half-way toast; finishing waits for the cellar's
		// reply.
		assertEquals("与智能菜窖通信中，已完成50%", ShadowToast.getTextOfLatestToast());

		// The cellar's replies are stamped a minute ahead of now, each later one a second more.
		long t = System.currentTimeMillis() + 60000;
		inbox.receive(CELLAR, "@NEW=FULL", t);
		// A FULL reply only shows a toast and keeps the screen open for another try.
		assertEquals("菜窖用户已满。请删除一个不再使用的注册用户。", ShadowToast.getTextOfLatestToast());
		assertFalse(signup.isFinishing());
		inbox.receive(CELLAR, "@NEW=OK," + OWNER, t + 1000);
		assertTrue(signup.isFinishing());
		// An OK reply with the owner's number finishes the screen with the new cellar's index, 0
		// here because it is the first cellar.
		assertEquals(0, shadowOf(signup).getResultIntent().getIntExtra("n_caijiao", -1));
		// MainMenu lists the new cellar under its name after the groups.
		AppHost.result(signup, main);
		ListView list = (ListView) main.findViewById(R.id.listview_caijiao);
		// Three rows: the two groups come first and the new cellar is third, at position 2.
		assertEquals(3, list.getCount());
		assertEquals("东窖", ((ChatMsgEntity) list.getItemAtPosition(2)).getName());
	}

	@Test
	public void shortSerialOrPasswordRefused() throws Exception {
		// Seven digits fail the serial check and a three-character cellar number fails the length
		// check; both show the same dialog, so the reset in between makes the second check read a
		// fresh one.
		register("1234567", CELLAR);
		assertTrue(dialogMessage().startsWith("设备注册号不是8位数字或者密码输入太短"));
		ShadowAlertDialog.reset();
		register("12345678", "138");
		assertTrue(dialogMessage().startsWith("设备注册号不是8位数字或者密码输入太短"));
	}

	@Test
	public void serverAnswer230Refused() throws Exception {
		// This number passes the local checks but is refused by the server; the dialog appears
		// only after the round trip, hence the wait, and no cellar row is saved.
		register("12345678", "abcd");
		assertTrue(AppHost.waitFor(() -> dialogMessage() != null));
		assertTrue(dialogMessage().startsWith("注册密码不合法"));
		assertEquals(0, service.dbGetCaiCount());
	}
}

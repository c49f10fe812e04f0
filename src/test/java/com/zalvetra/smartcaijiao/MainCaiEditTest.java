/*
 * Tests MainCaiEdit, and holds helpers that HistoryTest and MainCaiDelTest reuse. service() binds
 * and opens the tables, binder() wraps the service's binder as IService, and addCellar stores a
 * cellar through the static CaijiaoTags.caiProp fields. answer() hands a cellar's SMS reply
 * straight to MainService.parseSms4Caijiao, and open() builds a screen and drains the looper.
 * Screens and tests share the one MainService from AppHost, so stored rows and SMS answers reach
 * the screen under test.
 */
package com.zalvetra.smartcaijiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import com.privelor.wekings.R;
import com.zalvetra.toeflwords.service.CaijiaoTags;
import com.zalvetra.toeflwords.service.IService;
import com.zalvetra.toeflwords.service.MainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainCaiEditTest {

	/**
	 * The cellar's number: the address of SMS sent to it and the sender of its answers.
	 */
	static final String CELLAR_PHONE = "13800000001";
	/**
	 * The user's number, stored as caiUser and named in the cellar's answers.
	 */
	static final String MY_PHONE = "13900000009";

	/**
	 * The MainService the screens are bound to, so the cellar's SMS answers go through its own
	 * parseSms4Caijiao as readSms4Caijiao hands them on; opens its tables as MainMenu does.
	 */
	static MainService service() throws Exception {
		AppHost.bindServices();
		MainService svc = AppHost.service(MainService.class);
		// The tables must be open before any dbAdd call, including those in addCellar.
		binder(svc).OpenDbCai(1);
		return svc;
	}

	static IService binder(MainService svc) {
		// A fresh IService wrapper on each call, over the binder onBind returns for a null intent.
		return IService.Stub.asInterface(svc.onBind(null));
	}

	/** Stores a cellar the way SignupCai does; update > 10000 and user MY_PHONE make it enabled. */
	static void addCellar(MainService svc, int id, String name, String phone, String user, long update)
			throws Exception {
		// Every field is set because the buffer is static and would otherwise keep an earlier
		// cellar's values; id 0 gives the serial SN000000, which the resend test expects after
		// "@NEW=".
		CaijiaoTags.caiProp.caiID = id;
		CaijiaoTags.caiProp.caiImg = id;
		CaijiaoTags.caiProp.caiName = name;
		CaijiaoTags.caiProp.caiDetail = "detail " + id;
		CaijiaoTags.caiProp.caiSN = "SN00000" + id;
		CaijiaoTags.caiProp.caiPhone = phone;
		CaijiaoTags.caiProp.caiUser = user;
		CaijiaoTags.caiProp.caiUpdate = update;
		binder(svc).dbAddTableCai(id);
		binder(svc).dbAddCaiProperty();
	}

	/** The cellar's answer SMS as readSms4Caijiao passes it: body, date, sender. */
	static void answer(MainService svc, String body) {
		// The parser gets body, time in ms and sender joined by commas, with the sender always
		// CELLAR_PHONE.
		svc.parseSms4Caijiao(body + "," + System.currentTimeMillis() + "," + CELLAR_PHONE);
	}

	static <T extends Activity> T open(Class<T> c, Intent extras) {
		// Gives the intent an explicit component inside the app package before building.
		extras.setClassName("com.privelor.wekings", c.getName());
		T a = Robolectric.buildActivity(c, extras).setup().get();
		// Runs the work the screen posted while starting, so its fields hold stored data before
		// the test reads them.
		AppHost.idle(0);
		return a;
	}

	private MainService svc;

	@Before
	public void cellar() throws Exception {
		svc = service();
		addCellar(svc, 0, "一号窖", CELLAR_PHONE, MY_PHONE, System.currentTimeMillis());
	}

	private MainCaiEdit edit() {
		// The editor takes idcaijiao as a long.
		return open(MainCaiEdit.class, new Intent().putExtra("idcaijiao", 0L));
	}

	@Test
	public void nameDetailAndPickedIconAreSavedAndReadBack() throws Exception {
		MainCaiEdit edit = edit();
		EditText name = (EditText) edit.findViewById(R.id.caijiao_name_edit);
		assertEquals("一号窖", name.getText().toString());

		name.setText("地窖"); // kept while the icon is picked
		// The icon picker returns its choice as a result; tapping row 7 and selecting stores
		// caiImg 7 on save.
		edit.btn_icon_change(null);
		MainCaiIcon icon = (MainCaiIcon) AppHost.next(edit, 1000);
		((ListView) icon.findViewById(R.id.listview)).performItemClick(null, 7, 7);
		icon.chat_sel_btn(null);
		AppHost.result(icon, edit);
		((EditText) edit.findViewById(R.id.caijiao_descript_edit)).setText("土豆");
		edit.btn_set_save(null);

		// dbGetCaiProperty loads the stored row into the static caiProp fields that the asserts
		// read.
		binder(svc).dbGetCaiProperty(0);
		assertEquals("地窖", CaijiaoTags.caiProp.caiName);
		assertEquals("土豆", CaijiaoTags.caiProp.caiDetail);
		assertEquals(7, CaijiaoTags.caiProp.caiImg);
		// A fresh editor reads the name back from storage.
		assertEquals("地窖", ((EditText) edit().findViewById(R.id.caijiao_name_edit)).getText().toString());
	}

	@Test
	public void resendSendsNewAndTheCellarsOkClosesWithTheActionCount() {
		MainCaiEdit edit = edit();
		// Resending texts "@NEW=" plus the serial to the cellar's phone.
		edit.btn_set_sendsms(null);
		assertEquals(CELLAR_PHONE, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("@NEW=SN000000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

		// The OK answer naming this user closes the editor with n_action 1.
		answer(svc, "@NEW=OK," + MY_PHONE);
		assertTrue(edit.isFinishing());
		assertEquals(1, shadowOf(edit).getResultIntent().getIntExtra("n_action", 0));
	}

	@Test
	public void fullUserListAnswerKeepsTheEditorOpen() {
		MainCaiEdit edit = edit();
		edit.btn_set_sendsms(null);
		// A FULL answer leaves the editor open.
		answer(svc, "@NEW=FULL," + MY_PHONE);
		assertFalse(edit.isFinishing());
	}

	@Test
	public void callDialsTheCellarsPhone() {
		MainCaiEdit edit = edit();
		edit.btn_set_call(null);
		Intent call = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + CELLAR_PHONE, call.getDataString());
	}

	@Test
	public void videoAndDeleteActionsAnswerTheirCodes() {
		MainCaiEdit edit = edit();
		// Each action is pressed on a fresh editor: local video answers -100 and delete answers
		// -200.
		edit.btn_video_local(null);
		assertEquals(-100, shadowOf(edit).getResultIntent().getIntExtra("n_action", 0));
		edit = edit();
		edit.btn_video_delete(null);
		assertEquals(-200, shadowOf(edit).getResultIntent().getIntExtra("n_action", 0));
	}
}

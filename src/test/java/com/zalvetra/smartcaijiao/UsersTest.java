/*
 * Robolectric tests for a cellar's user list. UsersActivity asks the cellar for its users by SMS
 * and lists them, MainCaiUserDel picks one to delete, and CaijiaoDelete confirms the deletion.
 * Setup adds one cellar at index 0 through MainCaiEditTest's helpers, plus a contacts provider
 * holding one named friend, so listed numbers can be matched to contact names. The cellar's
 * replies are fed in with MainCaiEditTest.answer, and the tests read rows from each screen's list
 * adapter.
 */
package com.zalvetra.smartcaijiao;

import static com.zalvetra.smartcaijiao.MainCaiEditTest.CELLAR_PHONE;
import static com.zalvetra.smartcaijiao.MainCaiEditTest.MY_PHONE;
import static com.zalvetra.smartcaijiao.MainCaiEditTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.ListView;

import com.privelor.wekings.R;
import com.zalvetra.toeflwords.service.MainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import contacts.PhoneContacts;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {

	/**
	 * This number is both a contact and a user in the cellar's replies, so its row gets the
	 * contact's name.
	 */
	private static final String FRIEND = "15600000001";
	private MainService svc;

	@Before
	public void cellarAndContact() throws Exception {
		svc = MainCaiEditTest.service();
		MainCaiEditTest.addCellar(svc, 0, "一号窖", CELLAR_PHONE, MY_PHONE, System.currentTimeMillis());
		// Registering the provider under the contacts authority makes the app's contact lookups
		// reach PhoneContacts.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		ContentValues friend = new ContentValues();
		friend.put(ContactsContract.PhoneLookup.DISPLAY_NAME, "老王");
		friend.put(ContactsContract.PhoneLookup.NUMBER, FRIEND);
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, friend);
	}

	/**
	 * Rows are ChatMsgEntity items: getName holds the contact name and getText holds a label such
	 * as 朋友 or 我.
	 */
	private static ChatMsgEntity row(Activity a, int i) {
		return (ChatMsgEntity) ((ListView) a.findViewById(R.id.listview)).getAdapter().getItem(i);
	}

	private static int count(Activity a) {
		return ((ListView) a.findViewById(R.id.listview)).getCount();
	}

	private UsersActivity users() {
		return MainCaiEditTest.open(UsersActivity.class, new Intent().putExtra("idcaijiao", 0));
	}

	@Test
	public void usersAreAskedForAndListedWithContactNames() throws Exception {
		UsersActivity users = users();
		// Sending asks the cellar for its user list; a failed send report then shows the 通信失败
		// dialog.
		users.chat_send(null);
		assertEquals(CELLAR_PHONE, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("@USER=?", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// The phone reports that the SMS was not sent.
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		AppHost.idle(0);
		assertEquals("通信失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// The reply lists two numbers: the friend's is matched to the contact name and labelled
		// 朋友, and the phone's own number is labelled 我.
		answer(svc, "@USER=0,2," + FRIEND + "," + MY_PHONE);
		assertEquals(2, count(users));
		assertEquals("老王", row(users, 0).getName());
		assertEquals("朋友", row(users, 0).getText());
		assertEquals("我", row(users, 1).getText());
	}

	@Test
	public void namesSwitchedOffAreHiddenOnBothScreens() {
		// With name lookup turned off, the two screens show different placeholders: a space on one
		// and ?? on the other.
		RuntimeEnvironment.getApplication().getSharedPreferences("caijiao_cfg", Context.MODE_PRIVATE).edit()
				.putInt("caijiaophbkdisable", 1).commit();
		answer(svc, "@USER=0,2," + FRIEND + "," + MY_PHONE);
		assertEquals(" ", row(users(), 0).getName());
		assertEquals("??", row(MainCaiEditTest.open(MainCaiUserDel.class, new Intent().putExtra("n_caijiao", 0)), 0).getName());
	}

	@Test
	public void selectedUserIsDeletedBySmsAfterConfirmationAndGoneOnTheAnswer() throws Exception {
		answer(svc, "@USER=0,2," + FRIEND + "," + MY_PHONE);
		UsersActivity users = users();
		users.btn_delete(null);
		MainCaiUserDel del = (MainCaiUserDel) AppHost.next(users, 1000);
		AppHost.idle(0);
		// The delete screen lists the same users, with the friend first.
		assertEquals("老王", row(del, 0).getName());
		((ListView) del.findViewById(R.id.listview)).performItemClick(null, 0, 0);
		del.chat_del_btn(null);
		CaijiaoDelete confirm = (CaijiaoDelete) AppHost.next(del, 1000);
		confirm.exitbutton0(null);
		AppHost.result(confirm, del);
		assertEquals("@DEL=SN000000," + FRIEND, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

		// Only the cellar's OK reply removes the row, first from the delete screen and then, once
		// its result returns, from the user list.
		answer(svc, "@DEL=OK," + FRIEND);
		assertEquals(1, count(del));
		del.chat_back(null);
		AppHost.result(del, users);
		assertEquals(1, count(users));
		assertEquals("我", row(users, 0).getText());
	}

	@Test
	public void oneselfCannotBeSelectedForDeletion() {
		answer(svc, "@USER=0,2," + FRIEND + "," + MY_PHONE);
		MainCaiUserDel del = MainCaiEditTest.open(MainCaiUserDel.class, new Intent().putExtra("n_caijiao", 0));
		((ListView) del.findViewById(R.id.listview)).performItemClick(null, 1, 1);
		del.chat_del_btn(null);
		assertNull(shadowOf(del).getNextStartedActivity());
	}
}

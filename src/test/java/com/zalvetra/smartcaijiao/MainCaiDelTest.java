/*
 * Tests MainCaiDel, the screen for deleting the user's cellars. Setup stores the user's phone
 * under userphoneno and two cellars: 一号窖 with id 0, updated now, and 旧窖 with id 1, update 0 and
 * another phone. Tests select a row, confirm or decline through CaijiaoDelete, or feed the
 * cellar's SMS answer. They then check the list and the n_action count that chat_back returns.
 */
package com.zalvetra.smartcaijiao;

import static com.zalvetra.smartcaijiao.MainCaiEditTest.MY_PHONE;
import static com.zalvetra.smartcaijiao.MainCaiEditTest.binder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.privelor.wekings.R;
import com.zalvetra.toeflwords.service.MainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainCaiDelTest {

	private MainService svc;
	private MainCaiDel del;
	private ListView list;

	@Before
	public void twoCellars() throws Exception {
		// The same number the cellars store as their user, which makes them this user's cellars.
		RuntimeEnvironment.getApplication().getSharedPreferences("caijiao_cfg", Context.MODE_PRIVATE).edit()
				.putString("userphoneno", MY_PHONE).commit();
		svc = MainCaiEditTest.service();
		MainCaiEditTest.addCellar(svc, 0, "一号窖", MainCaiEditTest.CELLAR_PHONE, MY_PHONE, System.currentTimeMillis());
		// An update of 0 is below the 10000 needed to be enabled, so this row gets the caijiao100u
		// icon.
		MainCaiEditTest.addCellar(svc, 1, "旧窖", "13800000002", MY_PHONE, 0);
		del = MainCaiEditTest.open(MainCaiDel.class, new Intent());
		list = (ListView) del.findViewById(R.id.listview);
	}

	private ChatMsgEntity row(int i) {
		return (ChatMsgEntity) list.getAdapter().getItem(i);
	}

	@Test
	public void selectedCellarIsDeletedAfterConfirmationAndCounted() throws Exception {
		assertEquals(2, list.getCount());
		// 旧窖 comes first although its id is higher.
		assertEquals("旧窖", row(0).getName());
		assertEquals(R.drawable.caijiao100u, row(0).getIdHead());
		assertEquals(R.drawable.caijiao100, row(1).getIdHead());

		// Tapping row 1 selects 一号窖, shown by the cai_sel tail icon.
		list.performItemClick(null, 1, 1);
		assertEquals(R.drawable.cai_sel, row(1).getIdTail());
		del.chat_del_btn(null);
		CaijiaoDelete confirm = (CaijiaoDelete) AppHost.next(del, 1000);
		confirm.exitbutton0(null);
		AppHost.result(confirm, del);

		assertEquals(1, list.getCount());
		assertEquals("旧窖", row(0).getName());
		// After the deletion the service no longer finds cellar 0: dbGetCaiProperty(0) gives 0.
		assertEquals(0, binder(svc).dbGetCaiProperty(0));
		del.chat_back(null);
		// n_action reports one deletion to the screen that opened MainCaiDel.
		assertEquals(1, shadowOf(del).getResultIntent().getIntExtra("n_action", 0));
	}

	@Test
	public void nothingSelectedOrCancelledDeletesNothing() throws Exception {
		// With no row selected, pressing delete starts nothing, not even the confirmation.
		del.chat_del_btn(null);
		assertNull(shadowOf(del).getNextStartedActivity());
		list.performItemClick(null, 1, 1);
		del.chat_del_btn(null);
		CaijiaoDelete confirm = (CaijiaoDelete) AppHost.next(del, 1000);
		// exitbutton1 declines, so both cellars stay.
		confirm.exitbutton1(null);
		AppHost.result(confirm, del);
		assertEquals(2, list.getCount());
	}

	@Test
	public void cellarsSmsThatItDroppedThisPhoneRemovesItFromTheList() {
		// The cellar's OK answer naming this phone removes 一号窖, the cellar with CELLAR_PHONE,
		// without any tap, and it is counted like a deletion.
		MainCaiEditTest.answer(svc, "@DEL=OK," + MY_PHONE);
		assertEquals(1, list.getCount());
		del.chat_back(null);
		assertEquals(1, shadowOf(del).getResultIntent().getIntExtra("n_action", 0));
	}
}

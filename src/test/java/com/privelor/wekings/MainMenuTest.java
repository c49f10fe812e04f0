/*
 * Robolectric tests for the MainMenu screen, run as a logged-in user. Setup writes the login state
 * into the caijiao_cfg preferences, binds the services through AppHost, builds MainMenu, drains
 * the main looper and keeps the screen's ListView. Each test presses a row or button, then uses
 * AppHost.next to build the activity MainMenu started and AppHost.result to hand a finished
 * screen's result back. It then checks the list, the preferences, the latest dialog or the started
 * intent. The preferences and the bound services must be in place before MainMenu is built.
 */
package com.privelor.wekings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvetra.smartcaijiao.AppHost;
import com.zalvetra.smartcaijiao.CaijiaoDelete;
import com.zalvetra.smartcaijiao.ExitFromSettings;
import com.zalvetra.smartcaijiao.MainCaiDel;
import com.zalvetra.smartcaijiao.MainCaiEdit;
import com.zalvetra.smartcaijiao.MainCaijiao;
import com.zalvetra.smartcaijiao.MainTopRightDialog;
import com.zalvetra.smartcaijiao.SetCaiAudio;
import com.zalvetra.smartcaijiao.SetCaiPhbk;
import com.zalvetra.smartcaijiao.SetCaiRefresh;
import com.zalvetra.smartcaijiao.SetCaiSms;
import com.zalvetra.smartcaijiao.SetFanSwitch;
import com.zalvetra.smartcaijiao.User2dCode;
import com.zalvetra.smartcaijiao.UserManualWnd;
import com.zalvetra.smartcaijiao.Whatsnew;
import com.zalvetra.toeflwords.service.CaijiaoTags;
import com.zalvetra.toeflwords.service.IService;
import com.zalvetra.toeflwords.service.MainService;
import com.privelor.car.AndroidVideo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * The preferences file the screens share; tests also read back values the screen writes into
	 * it, such as CaijiaoName and userlogin.
	 */
	private SharedPreferences cfg;
	private MainMenu main;
	private ListView list;

	// What the login leaves: the user's uid as a string and userlogin 11.
	@Before
	public void loggedIn() {
		// commit() writes synchronously, so every value is stored before the activity below is
		// built.
		cfg = RuntimeEnvironment.getApplication().getSharedPreferences("caijiao_cfg", Context.MODE_PRIVATE);
		cfg.edit().putString("useruid", "7").putInt("userlogin", 11).putString("username", "wang8")
				.putString("user_q", "最爱的菜").putString("user_a", "白菜").commit();
		// Must come before building MainMenu, so its bindService calls get the registered binders;
		// it also clears AppHost's built activities left from the previous test.
		AppHost.bindServices();
		main = Robolectric.buildActivity(MainMenu.class).setup().get();
		// Runs work the screen posted while starting, so the list is filled before any test reads
		// it.
		AppHost.idle(0);
		list = (ListView) main.findViewById(R.id.listview_caijiao);
	}

	/**
	 * Builds the row through the adapter with no convertView, then reads its row_name text; this
	 * works for rows that were never laid out on screen.
	 */
	private String name(int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.row_name)).getText().toString();
	}

	@Test
	public void firstStartListsTwoDefaultGroupsAndSearchFiltersThem() {
		assertEquals(2, list.getCount());
		assertEquals("智能菜窖微信版", name(0));
		assertEquals("智能菜窖", name(1));
		((EditText) main.findViewById(R.id.editSearch)).setText("微信");
		// The filter applies at once: the count drops from 2 to 1 without idling the looper, and
		// only the row whose name contains the typed text stays.
		assertEquals(1, list.getCount());
		assertEquals("智能菜窖微信版", name(0));
	}

	@Test
	public void tapOpensMonitorLongTapOpensEditorTopRightOpensMenu() throws Exception {
		// Tapping position 1 opens MainDevice with the long extra idcaijiao 1. The long tap on
		// position 0 below yields 2, so the first row is the group with id 2.
		list.performItemClick(null, 1, 1);
		MainDevice monitor = (MainDevice) AppHost.next(main, 1000);
		assertEquals(1L, monitor.getIntent().getLongExtra("idcaijiao", 0));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		MainGroupEdit edit = (MainGroupEdit) AppHost.next(main, 1000);
		assertEquals(2L, edit.getIntent().getLongExtra("idcaijiao", 0));
		assertEquals("智能菜窖微信版", ((EditText) edit.findViewById(R.id.caijiao_name_edit)).getText().toString());
		// The top-right menu is a separate activity; its caijiao_delete choice reaches MainMenu
		// only as a result, and MainMenu then starts MainCaiDel.
		main.btnmainright(null);
		MainTopRightDialog menu = (MainTopRightDialog) AppHost.next(main, 1000);
		menu.caijiao_delete(null);
		AppHost.result(menu, main);
		assertTrue(AppHost.next(main, 1000) instanceof MainCaiDel);
	}

	@Test
	public void cellarsListedAfterTheGroupsOpenTheirMonitorAndEditor() throws Exception {
		// The binder comes from the same MainService instance the screen is bound to, so cellars
		// stored here appear in MainMenu's list.
		IService service = IService.Stub.asInterface(AppHost.service(MainService.class).onBind(null));
		int id = service.dbGetCaiNextNewId();
		// dbAddCaiProperty stores whatever sits in the static CaijiaoTags.caiProp fields, so they
		// are filled before the call, after dbAddTableCai(id).
		CaijiaoTags.caiProp.caiID = id;
		CaijiaoTags.caiProp.caiName = "一号窖";
		CaijiaoTags.caiProp.caiDetail = "东";
		service.dbAddTableCai(id);
		service.dbAddCaiProperty();
		((EditText) main.findViewById(R.id.editSearch)).setText("一号");
		// Searching for the cellar's name hides both default groups, which leaves the cellar at
		// position 0, after the groups in the unfiltered list.
		assertEquals(1, list.getCount());
		assertEquals("一号窖", name(0));
		list.performItemClick(null, 0, 0);
		// Cellar rows open MainCaijiao with an int idcaijiao extra, while group rows carry a long
		// one.
		assertEquals(id, ((MainCaijiao) AppHost.next(main, 1000)).getIntent().getIntExtra("idcaijiao", 0));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		MainCaiEdit edit = (MainCaiEdit) AppHost.next(main, 1000);
		assertEquals("一号窖", ((EditText) edit.findViewById(R.id.caijiao_name_edit)).getText().toString());
		// The editor answers with its video result. MainMenu then starts AndroidVideo itself,
		// which is read as an intent from the shadow and never built; the intent carries run_time
		// 5.
		edit.btn_video_local(null);
		AppHost.result(edit, main);
		Intent far = shadowOf(main).getNextStartedActivity();
		assertEquals(AndroidVideo.class.getName(), far.getComponent().getClassName());
		assertEquals(5, far.getIntExtra("run_time", 0));
	}

	@Test
	public void newGroupTabFillsAnEmptyDetailAndRefusesAnEmptyName() {
		// The img_address tab shows the new-group form with its name and detail fields.
		main.findViewById(R.id.img_address).performClick();
		EditText detail = (EditText) main.findViewById(R.id.caijiao_descript_edit);
		// With an empty name the save is refused with a dialog and nothing reaches the
		// preferences, but the empty detail is already filled with its "Create on " text.
		main.btn_cai_new_next(null);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(cfg.contains("CaijiaoName"));
		assertTrue(detail.getText().toString().startsWith("Create on "));
		((EditText) main.findViewById(R.id.caijiao_name_edit)).setText("西窖");
		// The detail is emptied again, so the stored CaijiaoDetail shows the fill also happens on
		// the save that succeeds.
		detail.setText("");
		main.btn_cai_new_next(null);
		assertEquals("西窖", cfg.getString("CaijiaoName", null));
		assertTrue(cfg.getString("CaijiaoDetail", "").startsWith("Create on "));
	}

	@Test
	public void settingsButtonsOpenTheirScreens() throws Exception {
		// The three help buttons all open UserManualWnd, told apart only by the text in tvum.
		main.btn_settings_help(null);
		assertTrue(manualText().startsWith("User manual"));
		main.btn_settings_privacy(null);
		assertTrue(manualText().startsWith("Privacy terms"));
		main.btn_settings_h_online(null);
		assertTrue(manualText().contains("FAQ"));
		main.btn_settings_2dcode(null);
		assertTrue(AppHost.next(main, 1000) instanceof User2dCode);
		main.btn_settings_install(null);
		assertTrue(AppHost.next(main, 1000) instanceof Whatsnew);
		main.btn_settings_audio(null);
		assertTrue(AppHost.next(main, 1000) instanceof SetCaiAudio);
		main.btn_settings_phbk(null);
		assertTrue(AppHost.next(main, 1000) instanceof SetCaiPhbk);
		main.btn_settings_refresh(null);
		assertTrue(AppHost.next(main, 1000) instanceof SetCaiRefresh);
		main.btn_settings_sms(null);
		assertTrue(AppHost.next(main, 1000) instanceof SetCaiSms);
		main.btn_settings_fan(null);
		assertTrue(AppHost.next(main, 1000) instanceof SetFanSwitch);
		// The info button starts an ACTION_VIEW intent, checked through the shadow without
		// building any activity.
		main.btn_settings_info(null);
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
	}

	private String manualText() throws Exception {
		UserManualWnd wnd = (UserManualWnd) AppHost.next(main, 1000);
		return ((TextView) wnd.findViewById(R.id.tvum)).getText().toString();
	}

	@Test
	public void aboutMyInfoAndWeiboDialogs() {
		// These buttons show AlertDialogs rather than activities; each check reads the message of
		// the dialog shown last.
		main.btn_settings_app(null);
		assertTrue(message().startsWith("智能菜窖"));
		main.btn_settings_user(null);
		// The user dialog repeats the name, question and answer stored in setup.
		assertTrue(message().contains("wang8"));
		assertTrue(message().contains("最爱的菜"));
		assertTrue(message().contains("白菜"));
		main.btn_settings_sina(null);
		assertTrue(message().contains("weibo.example"));
		main.btn_settings_tencent(null);
		assertTrue(message().contains("tqq.example"));
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void clearDataDeletesTheGroupsOnlyWhenConfirmed() throws Exception {
		// Clear data asks through CaijiaoDelete: exitbutton1 declines and both groups stay;
		// exitbutton0 confirms and the list empties.
		main.btn_settings_clear(null);
		CaijiaoDelete del = (CaijiaoDelete) AppHost.next(main, 1000);
		del.exitbutton1(null);
		AppHost.result(del, main);
		assertEquals(2, list.getCount());
		main.btn_settings_clear(null);
		del = (CaijiaoDelete) AppHost.next(main, 1000);
		del.exitbutton0(null);
		AppHost.result(del, main);
		assertEquals(0, list.getCount());
		main.addCaiPropToDb(1L, "东窖", 1010); // a single group: the next start lists it
		// A second MainMenu, built on the same stored data, stands for the next start: it lists
		// the single stored group instead of the two defaults.
		MainMenu again = Robolectric.buildActivity(MainMenu.class).setup().get();
		AppHost.idle(0);
		assertEquals(1, ((ListView) again.findViewById(R.id.listview_caijiao)).getCount());
	}

	@Test
	public void logOutClosesMainMenuWhenTheServerConfirms() throws Exception {
		// The server is stopped in the finally block, so its port is free for later tests even
		// when an assert fails.
		AppServer server = AppHost.startServer();
		try {
			main.btn_settings_exit(null);
			ExitFromSettings exit = (ExitFromSettings) AppHost.next(main, 1000);
			exit.exitbutton0(null);
			// The preference changes to 5 as soon as logout is confirmed, before any server
			// answer.
			assertEquals(5, cfg.getInt("userlogin", 0));
			// The server answers on another thread, so the looper is pumped until MainMenu is
			// finishing, for up to about 5 s.
			assertTrue(AppHost.waitFor(() -> main.isFinishing()));
			assertTrue(exit.isFinishing());
			assertTrue(main.isFinishing());
		} finally {
			server.stop();
		}
	}
}

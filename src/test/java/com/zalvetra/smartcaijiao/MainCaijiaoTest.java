/*
 * Tests MainCaijiao, the per-cellar screen whose ViewPager holds a status page, history lists and
 * a diagram. Setup binds the services, registers SmsInbox to deliver the cellar's SMS, and opens
 * the service's tables. SMS are received before or after the screen opens, and the tests read the
 * rows of each page's list. They also answer chat_send's confirmation, check the SMS sent through
 * SmsManager's shadow, and advance the looper clock to test the five-minute wait.
 */
package com.zalvetra.smartcaijiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.SurfaceView;
import android.widget.ListView;

import com.privelor.video.VideoPlayer;
import com.privelor.video.VideoRecorder;
import com.privelor.wekings.R;
import com.zalvetra.toeflwords.service.CaijiaoTags;
import com.zalvetra.toeflwords.service.IService;
import com.zalvetra.toeflwords.service.MainService;
import com.zalvetra.toeflwords.service.SmsInbox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainCaijiaoTest {
	/**
	 * The sender of every received SMS, stored as the cellar's caiPhone so its messages match it.
	 */
	static final String CELLAR = "13800138000";
	/**
	 * A complete data answer; its first field appears on the status page as 12.5℃, and the tests
	 * also expect -1.2℃ and one fan history row from it.
	 */
	static final String DATA = "@DATA=+12.5,-9.2,+10.7,-13.5,-03.1,+08.7,1,13/09/13,09:18:18,13/09/13,09:01:18";
	private IService service;
	private SmsInbox inbox;
	private long t;

	@Before
	public void openedDb() throws Exception {
		AppHost.bindServices();
		// Registered before any screen is built; every inbox.receive below delivers through it.
		inbox = SmsInbox.register();
		// MainMenu, the screen before, opens the service's tables when it connects.
		service = IService.Stub.asInterface(AppHost.service(MainService.class).onBind(null));
		service.OpenDbCai(1);
		// SMS times are built from t, which lies one minute ahead of the wall clock.
		t = System.currentTimeMillis() + 60000;
	}

	// A cellar saved as SignupCai saves it.
	private int cellar(String phone) throws Exception {
		// Only id, name and phone are set; the other caiProp fields keep whatever earlier calls
		// left in the static buffer.
		int id = service.dbGetCaiNextNewId();
		CaijiaoTags.caiProp.caiID = id;
		CaijiaoTags.caiProp.caiName = "一号窖";
		CaijiaoTags.caiProp.caiPhone = phone;
		service.dbAddTableCai(id);
		service.dbAddCaiProperty();
		return id;
	}

	private static MainCaijiao open(int id) {
		// This screen takes idcaijiao as an int.
		MainCaijiao mc = Robolectric.buildActivity(MainCaijiao.class, new Intent().putExtra("idcaijiao", id)).setup().get();
		AppHost.idle(0);
		return mc;
	}

	// Rows of the list on a page of the cellar's pager: 0 status, 1 fan history, 2 temperatures.
	private static ChatMsgEntity row(MainCaijiao mc, int page, int n) {
		// Reads the ListView inside the pager's child at index page.
		ViewPager pager = (ViewPager) mc.findViewById(R.id.tabpager);
		return (ChatMsgEntity) ((ListView) pager.getChildAt(page).findViewById(R.id.listview)).getItemAtPosition(n);
	}

	private static int count(MainCaijiao mc, int page) {
		ViewPager pager = (ViewPager) mc.findViewById(R.id.tabpager);
		return ((ListView) pager.getChildAt(page).findViewById(R.id.listview)).getCount();
	}

	// chat_send's confirm dialog answered with 44.
	private static void refreshConfirmed(MainCaijiao mc) throws Exception {
		// The refresh is asked through CaijiaoDelete; next(mc, 0) is a single 100 ms round, and
		// the confirmation reaches mc only as a result.
		mc.chat_send(null);
		CaijiaoDelete confirm = (CaijiaoDelete) AppHost.next(mc, 0);
		confirm.exitbutton0(null);
		AppHost.result(confirm, mc);
	}

	@Test
	public void statusShowsFanTimesAndTemperaturesFromTheCellarsSms() throws Exception {
		int id = cellar(CELLAR);
		// Fan on at t, off 10 minutes later, data at t + 20 min: status row 0 shows the data time,
		// and row 2's detail lists the off time and then the on time.
		inbox.receive(CELLAR, "@SWITCH=1,65000", t);
		inbox.receive(CELLAR, "@SWITCH=0,65000", t + 600000);
		inbox.receive(CELLAR, DATA, t + 1200000);

		MainCaijiao mc = open(id);
		assertEquals(CaijiaoTags.getTimeMsStr(t + 1200000), row(mc, 0, 0).getText());
		assertEquals("一号窖", row(mc, 0, 1).getText());
		assertEquals("风机已经打开", row(mc, 0, 2).getText());
		assertEquals("上次关闭时间: " + CaijiaoTags.getTimeMsStr(t + 600000) + "\n上次打开时间: "
				+ CaijiaoTags.getTimeMsStr(t) + "\n", row(mc, 0, 2).getDate());
		assertEquals("12.5℃", row(mc, 0, 3).getText());
		assertEquals("-1.2℃", row(mc, 0, 4).getText());
		assertEquals(3, count(mc, 1));
	}

	@Test
	public void refreshAskedBySmsAfterConfirmAndTheAnswerReloads() throws Exception {
		int id = cellar(CELLAR);
		MainCaijiao mc = open(id);
		// Before any SMS the fan state is unknown and the fan history is empty.
		assertEquals("风机状态未知", row(mc, 0, 2).getText());
		assertEquals(0, count(mc, 1));

		refreshConfirmed(mc);
		SmsManager sms = SmsManager.getDefault();
		assertEquals(CELLAR, shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
		// The confirmed refresh texts "@DATA=?" to the cellar's phone.
		assertEquals("@DATA=?", shadowOf(sms).getLastSentTextMessageParams().getText());

		// An answer arriving while the screen is open updates it without reopening.
		inbox.receive(CELLAR, DATA, t);
		assertEquals("风机已经打开", row(mc, 0, 2).getText());
		assertEquals("12.5℃", row(mc, 0, 3).getText());
		assertEquals(1, count(mc, 1));
		// The answer ended the wait: no failure dialog later.
		AppHost.idle(300000);
		// Five minutes later still no dialog, so the answer ended the wait.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noAnswerInFiveMinutesShowsTheFailureDialog() throws Exception {
		int id = cellar(CELLAR);
		MainCaijiao mc = open(id);
		refreshConfirmed(mc);
		// Nothing at 299000 ms after confirming; the dialog appears at exactly 300000, since
		// idleFor runs tasks due at its end time.
		AppHost.idle(299000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		AppHost.idle(1000);
		assertEquals("通信失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The failure also writes 1 into the cellar's stored property 4.
		assertEquals(1, service.dbGetCaiProp2(id, 4));
	}

	@Test
	public void emptyCellarPhoneRefused() throws Exception {
		// With an empty cellar phone the refresh is refused by a toast and no SMS is sent.
		MainCaijiao mc = open(cellar(""));
		refreshConfirmed(mc);
		assertEquals("失败!智能菜窖内手机号码不能为空,请重新设置.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void removedUserWarned() throws Exception {
		MainCaijiao mc = open(cellar(CELLAR));
		// A message of this form naming the cellar's phone brings up the removal warning; pressing
		// its positive button finishes the screen.
		inbox.receive(CELLAR, "您在菜窖" + CELLAR + "的操作权限被号码为13900000001的用户删除", t);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("用户被删除", shadowOf(warning).getTitle().toString());
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted before checking that the screen is finishing.
		AppHost.idle(0);
		assertTrue(mc.isFinishing());
	}

	@Test
	public void statusPageOpensUsersHistoryAndARecordingPlayedBack() throws Exception {
		int id = cellar(CELLAR);
		MainCaijiao mc = open(id);
		// Each button starts its screen with the cellar's id: idcaijiao for users, n_caijiao for
		// history.
		mc.chat_users(null);
		assertEquals(id, ((UsersActivity) AppHost.next(mc, 0)).getIntent().getIntExtra("idcaijiao", 0));
		mc.chat_history(null);
		assertEquals(id, ((HistoryDataAct) AppHost.next(mc, 0)).getIntent().getIntExtra("n_caijiao", 0));
		mc.chat_video(null);
		VideoRecorder rec = (VideoRecorder) AppHost.next(mc, 0);
		// The fake holder reports a 640×480 surface; pressing back then ends the recorder with a
		// .3gp path in vName.
		shadowOf((SurfaceView) rec.findViewById(R.id.surface_camera)).getFakeSurfaceHolder()
				.emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 480);
		rec.onBackPressed();
		// Given the recorder's result, MainCaijiao starts VideoPlayer with the same path as
		// vName_play.
		AppHost.result(rec, mc);
		String path = shadowOf(rec).getResultIntent().getStringExtra("vName");
		assertTrue(path.endsWith(".3gp"));
		assertEquals(path, ((VideoPlayer) AppHost.next(mc, 0)).getIntent().getStringExtra("vName_play"));
	}

	// The diagram page of a phone, filled from the cellar's records in the rotated (first) mode
	// and, after 旋转, upright; then drawn.
	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void diagramFillsAndDrawsInBothModesOnAPhone() throws Exception {
		int id = cellar(CELLAR);
		inbox.receive(CELLAR, "@SWITCH=1,65000", t);
		inbox.receive(CELLAR, DATA, t + 600000);
		MainCaijiao mc = open(id);
		((ViewPager) mc.findViewById(R.id.tabpager)).setCurrentItem(3);
		TileView tile = (TileView) mc.findViewById(R.id.tileView);
		for (int mode = 0; mode < 2; mode++) {
			// For each mode the looper is pumped, for up to about 5 s, until tempOut exists and
			// its last entry is above 0.
			assertTrue(AppHost.waitFor(() -> tile.tempOut != null && tile.tempOut[tile.tempOut.length - 1] > 0));
			AppHost.idle(0);
			tile.draw(new Canvas(Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Bitmap.Config.ARGB_8888)));
			// Switches the diagram to the other mode, so the second round checks that the arrays
			// are filled again before it draws.
			mc.chat_rotate90(null);
		}
	}
}

/*
 * Robolectric tests of MainDevice for group 1 against a local AppServer, with the services bound
 * in-process. The first test fills MainService's tables with 51 fan and 51 reading records and
 * checks paging with a "show more" row. It then checks readings sent with tadd and fetched back
 * with tdata, and the detail dialog. The second test checks that an invalid field blocks the send,
 * and that empty positions are shown as unknown. Server answers are read from the latest popup's
 * explain text.
 */
package com.privelor.wekings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.zalvetra.smartcaijiao.AppHost;
import com.zalvetra.smartcaijiao.CaijiaoDelete;
import com.zalvetra.smartcaijiao.ChatMsgEntity;
import com.zalvetra.toeflwords.service.CaijiaoTags;
import com.zalvetra.toeflwords.service.IService;
import com.zalvetra.toeflwords.service.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MainDeviceTest {

	private AppServer server;
	private IService service;

	@Before
	public void host() throws Exception {
		server = AppHost.startServer();
		AppHost.bindServices();
		// MainMenu opens the tables of the service that every screen binds.
		service = IService.Stub.asInterface(AppHost.service(MainService.class).onBind(null));
		// Opens group 1's tables, the group that open() passes as idcaijiao.
		service.OpenDbCai(1);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static MainDevice open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainDevice.class)
				.putExtra("idcaijiao", 1L).putExtra("comType", 0);
		return Robolectric.buildActivity(MainDevice.class, i).setup().get();
	}

	private static ListView list(MainDevice d, String field) throws Exception {
		// The lists are private fields, so they are read by reflection.
		java.lang.reflect.Field f = MainDevice.class.getDeclaredField(field);
		f.setAccessible(true);
		return (ListView) f.get(d);
	}

	private static String row(ListView l, int n) {
		return ((ChatMsgEntity) l.getAdapter().getItem(n)).getName();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	// The text MainDevice shows in its explain popup once it reads want, waiting for the server.
	private static String explain(String want) throws Exception {
		// The wait's result is ignored, so a timeout shows up as an assertion failure with the
		// text actually shown.
		AppHost.waitFor(() -> want.equals(explain()));
		return explain();
	}

	private static String explain() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// null when no popup has been shown yet.
		return p == null ? null : ((TextView) p.getContentView().findViewById(R.id.textViewExplain)).getText().toString();
	}

	@Test
	public void listsPagesSendsAndFetchesReadings() throws Exception {
		// Record k has time k minutes and first value k, so the newest record is k = 51. Its
		// seventh value, 4, is beyond the six that tadd sends.
		for (int k = 1; k <= 51; k++) {
			CaijiaoTags.caiFan1.keyNo = k;
			CaijiaoTags.caiFan1.devUid = 50000001;
			CaijiaoTags.caiFan1.fanState = 1;
			CaijiaoTags.caiFan1.fanTime = k * 60000L;
			service.dbFanAdd();
			CaijiaoTags.caiTs1.keyNo = k;
			CaijiaoTags.caiTs1.devUid = 30200001;
			CaijiaoTags.caiTs1.tsTime = k * 60000L;
			// tsVal takes 7 values here; its first one, k, is what the row shows as outdoor.
			CaijiaoTags.caiTs1.tsVal = new float[] {k, 0, 0, 0, 0, 0, 4};
			service.dbTsAdd();
		}
		MainDevice d = open();
		ListView fans = list(d, "mListViewFan");
		ListView ts = list(d, "mListViewTs");
		// One page shows 50 records, newest first, plus a "show more" row at position 50.
		assertEquals(51, fans.getAdapter().getCount());
		assertEquals("风机打开状态", row(fans, 0));
		assertEquals("显示更多", row(fans, 50));
		assertEquals("室外: 51.0℃", row(ts, 0));
		assertEquals("显示更多", row(ts, 50));
		// Tapping "show more" replaces it with the 51st record, k = 1.
		ts.performItemClick(null, 50, 50);
		assertEquals("室外: 1.0℃", row(ts, 50));
		assertEquals(51, ts.getAdapter().getCount());

		// Fields 1 and 2 are filled; the rest stay empty.
		type(d, R.id.svr_dev_ts1, "-3.5");
		type(d, R.id.svr_dev_ts2, "2");
		d.chat_t_add_data(null);
		assertEquals("数据已上传", explain("数据已上传"));
		Thread.sleep(1000); // the device time is sent in seconds
		((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.textViewExplain)).setText("");
		// Clears the explain text first, so the next explain waits for a new answer instead of the
		// old one.
		type(d, R.id.svr_dev_ts1, "-2.5");
		d.chat_t_add_data(null);
		assertEquals("数据已上传", explain("数据已上传"));
		ts.performItemClick(null, 0, 0); // loads a record whose average is 4
		// The send asks for confirmation in CaijiaoDelete, and its result is delivered back to d.
		d.chat_send(null);
		CaijiaoDelete confirm = (CaijiaoDelete) AppHost.next(d, 1000);
		confirm.exitbutton0(null);
		AppHost.result(confirm, d);
		assertEquals("更新成功", explain("更新成功"));
		// Both uploaded readings appear newest first, above the local records.
		assertEquals("室外: -2.5℃", row(ts, 0));
		assertEquals("室外: -3.5℃", row(ts, 1));
		for (int n = 0; n < 2; n++) {
			ChatMsgEntity e = (ChatMsgEntity) ts.getAdapter().getItem(n);
			assertEquals(new SimpleDateFormat("yyyy").format(new Date()), e.getDate().substring(0, 4));
			assertEquals("菜窖平均: 未知", e.getText());
		}
		// A second fetch finds nothing new.
		d.chat_t_update(null);
		assertEquals("无新数据", explain("无新数据"));
		// Tapping a reading row opens its detail dialog.
		ts.performItemClick(null, 1, 1);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void badFieldStopsTheSendAndEmptyPositionsAreUnknown() throws Exception {
		MainDevice d = open();
		// "-" in field 6 cannot be parsed, so this first send is dropped, and only the second
		// upload below reaches the server.
		type(d, R.id.svr_dev_ts1, "7");
		type(d, R.id.svr_dev_ts6, "-");
		d.chat_t_add_data(null);
		type(d, R.id.svr_dev_ts1, "");
		type(d, R.id.svr_dev_ts2, "2");
		type(d, R.id.svr_dev_ts6, "");
		d.chat_t_add_data(null);
		assertEquals("数据已上传", explain("数据已上传"));
		d.chat_t_update(null);
		assertEquals("更新成功", explain("更新成功"));
		// Only the second upload exists, with field 1 empty, so outdoor shows as unknown.
		ListView ts = list(d, "mListViewTs");
		assertEquals(1, ts.getAdapter().getCount());
		assertEquals("室外: 未知", row(ts, 0));
		ts.performItemClick(null, 0, 0);
		String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The detail lists only the filled position 2, followed by its update time.
		assertEquals("2号位置: 2.0℃\n更新于", msg.substring(0, msg.indexOf("于") + 1));
	}
}

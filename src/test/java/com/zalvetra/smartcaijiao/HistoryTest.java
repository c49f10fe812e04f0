/*
 * Tests the history screen's paging and its diagram, using records stored in setup through
 * MainService's binder for cellar 0. Each record is staged in the static CaijiaoTags buffers
 * before it is stored. HistoryDataAct is then opened for that cellar, and its ListView, whose last
 * row holds the footer buttons, is kept.
 */
package com.zalvetra.smartcaijiao;

import static com.zalvetra.smartcaijiao.MainCaiEditTest.binder;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.ListView;

import com.privelor.wekings.R;
import com.zalvetra.toeflwords.service.CaijiaoTags;
import com.zalvetra.toeflwords.service.IService;
import com.zalvetra.toeflwords.service.MainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/**
	 * 300000 ms.
	 */
	private static final long FIVE_MIN = 5 * 60 * 1000;
	private HistoryDataAct history;
	private ListView list;

	/** 120 fan records, newest off, and 3 temperature records, 5 minutes apart. */
	@Before
	public void records() throws Exception {
		MainService svc = MainCaiEditTest.service();
		IService s = binder(svc);
		MainCaiEditTest.addCellar(svc, 0, "一号窖", MainCaiEditTest.CELLAR_PHONE,
				MainCaiEditTest.MY_PHONE, System.currentTimeMillis());
		long now = System.currentTimeMillis();
		for (int i = 0; i < 120; i++) {
			// The static fan fields are rewritten before every dbAddCaiFan(0); times step back
			// from now, so i = 0 is the newest record.
			CaijiaoTags.caiFan.fanTime = now - i * FIVE_MIN;
			CaijiaoTags.caiFan.fanState = i % 2;
			s.dbAddCaiFan(0);
		}
		for (int i = 0; i < 3; i++) {
			CaijiaoTags.caiTs.tsTime = now - i * FIVE_MIN;
			// Temperatures 5, 6 and 7 from newest to oldest, each with tsAvg 2.
			CaijiaoTags.caiTs.tsVal[0] = 5 + i;
			CaijiaoTags.caiTs.tsAvg = 2;
			s.dbAddCaiTs(0);
		}
		// n_caijiao selects cellar 0.
		history = MainCaiEditTest.open(HistoryDataAct.class, new Intent().putExtra("n_caijiao", 0));
		list = (ListView) history.findViewById(R.id.listview);
	}

	/**
	 * The adapter's items are ChatMsgEntity objects.
	 */
	private ChatMsgEntity row(int i) {
		return (ChatMsgEntity) list.getAdapter().getItem(i);
	}

	// A button of the row under the list: 0 "显示更多", 1 "曲线图".
	private void footer(int button) {
		((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(button).performClick();
	}

	@Test
	public void recordsArePagedAHundredFansAtATime() {
		// 104 = the first 100 fans + 3 temperatures + the footer row; row 100 is the newest
		// temperature, 5.0.
		assertEquals(104, list.getCount());
		assertEquals("风机关闭状态", row(0).getName());
		assertEquals("室外温度为:5.0", row(100).getName());
		// Showing more adds the remaining 20 fans: 120 + 3 + 1 = 124, and row 103 holds id 100.
		footer(0);
		assertEquals(124, list.getCount());
		assertEquals(100, row(103).getId());
		// No fans remain, so the count stays at 124 and a toast reports it.
		footer(0);
		assertEquals(124, list.getCount());
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void diagramIsDrawnFromTheRecords() throws Exception {
		// The diagram button opens HistoryImgAct over the same records.
		footer(1);
		HistoryImgAct img = (HistoryImgAct) AppHost.next(history, 1000);
		AppHost.idle(0);
		TileView tile = (TileView) img.findViewById(R.id.tileView);
		// The expected values are read at the array ends; the temperature value is scaled by
		// X_LENGTH, so it follows the tile's size.
		int last = tile.Y_LENGTH - 1;
		assertEquals(100, tile.fanState[last][0]);
		assertEquals(101, tile.fanState[last - 1][0]);
		assertEquals((int) (15 * tile.X_LENGTH / 50f), tile.tempOut[last]);
		// Drawing into a bitmap of the tile's size runs the painting over the filled arrays.
		tile.draw(new Canvas(Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Bitmap.Config.ARGB_8888)));
	}
}

/*
 * Robolectric tests of editing a group from MainMenu. MainMenu starts as logged-in user 7. A long
 * tap on a row opens MainGroupEdit, and save plus back returns a result that MainMenu shows in its
 * list. The first test checks that the name, the detail (kept across the icon picker) and the
 * chosen icon show in the row. The second checks that saving unchanged keeps the group's type and
 * that the pub radio button sets it to 0, both read from the comType extra passed when a row is
 * tapped.
 */
package com.privelor.wekings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvetra.smartcaijiao.AppHost;
import com.zalvetra.smartcaijiao.MainCaiIcon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainGroupEditTest {

	private MainMenu main;
	private ListView list;

	@Before
	public void loggedIn() {
		// The same keys and values that HttpService writes after a login, so MainMenu starts
		// logged in.
		RuntimeEnvironment.getApplication().getSharedPreferences("caijiao_cfg", Context.MODE_PRIVATE).edit()
				.putString("useruid", "7").putInt("userlogin", 11).commit();
		AppHost.bindServices();
		main = Robolectric.buildActivity(MainMenu.class).setup().get();
		// Runs the pending main-thread work, so the list is filled before it is read.
		AppHost.idle(0);
		list = (ListView) main.findViewById(R.id.listview_caijiao);
	}

	// Long tap on the row: MainMenu opens its editor.
	private MainGroupEdit edit(int position) throws Exception {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		return (MainGroupEdit) AppHost.next(main, 1000);
	}

	private void saveAndBack(MainGroupEdit edit) {
		// Saves, closes the editor and delivers its result to MainMenu so that the list is
		// refreshed.
		edit.btn_set_save(null);
		edit.btn_set_back(null);
		AppHost.result(edit, main);
	}

	// A tap opens the monitor, which gets the group's type as comType (its last digit).
	private int comType(int position) {
		list.performItemClick(null, position, position);
		// Reads the extra from the intent that MainMenu started, defaulting to -1.
		return shadowOf(main).getNextStartedActivity().getIntExtra("comType", -1);
	}

	@Test
	public void nameDetailAndIconSavedShowInTheList() throws Exception {
		MainGroupEdit edit = edit(1);
		((EditText) edit.findViewById(R.id.caijiao_descript_edit)).setText("三号"); // kept while the icon is picked
		edit.btn_icon_change(null);
		// Icon row 5 is expected to show as caijiao100e in the list.
		MainCaiIcon icon = (MainCaiIcon) AppHost.next(edit, 1000);
		((ListView) icon.findViewById(R.id.listview)).performItemClick(null, 5, 5);
		icon.chat_sel_btn(null);
		AppHost.result(icon, edit);
		((EditText) edit.findViewById(R.id.caijiao_name_edit)).setText("东窖");
		saveAndBack(edit);

		// A fresh row view from the adapter shows the saved values.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("东窖", ((TextView) row.findViewById(R.id.row_name)).getText().toString());
		assertEquals("三号", ((TextView) row.findViewById(R.id.row_text)).getText().toString());
		ImageView head = (ImageView) row.findViewById(R.id.row_head);
		assertEquals(R.drawable.caijiao100e, shadowOf(head.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void typeIsKeptOnSaveAndSetByTheRadioButtons() throws Exception {
		saveAndBack(edit(0));
		// Row 0 keeps type 5 after an unchanged save.
		assertEquals(5, comType(0));
		MainGroupEdit edit = edit(0);
		((View) edit.findViewById(R.id.set_com_type_pub)).performClick();
		saveAndBack(edit);
		// After the pub radio button the type becomes 0.
		assertEquals(0, comType(0));
	}
}

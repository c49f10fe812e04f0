/*
 * Robolectric tests for the settings screens. Each test opens a screen, picks a radio button or
 * types into its edit field, then calls the screen's save handler with a null view. It then checks
 * the value stored under a key in the private caijiao_cfg preferences and reopens the screen to
 * see that it shows the saved choice. The preferences are the only thing carried from one screen
 * instance to the next, so reopening after saving is what proves the value was kept.
 */
package com.zalvetra.smartcaijiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioButton;

import com.privelor.wekings.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	/**
	 * Uses the same preferences file and mode the screens write to, read from the test
	 * application, so assertions see what btn_set_save committed.
	 */
	private static SharedPreferences cfg() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("caijiao_cfg", Context.MODE_PRIVATE);
	}

	/**
	 * setup() drives the activity through create, start and resume, so its views already hold the
	 * saved preference values when it is returned.
	 */
	private static <T extends Activity> T open(Class<T> c) {
		return Robolectric.buildActivity(c).setup().get();
	}

	/**
	 * performClick runs the button's click handling as a tap would, so any listener the screen
	 * attached also runs.
	 */
	private static void choose(Activity a, int id) {
		((RadioButton) a.findViewById(id)).performClick();
	}

	private static boolean chosen(Activity a, int id) {
		return ((RadioButton) a.findViewById(id)).isChecked();
	}

	private static EditText edit(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	@Test
	public void soundsOffAndNamesHiddenAreSavedAndShownOnReopening() {
		SetCaiAudio audio = open(SetCaiAudio.class);
		// With nothing saved, the audio screen starts on the auto button; choosing manual and
		// saving stores 1 under caijiaoaudiooff.
		assertTrue(chosen(audio, R.id.set_refresh_auto));
		choose(audio, R.id.set_refresh_manual);
		audio.btn_set_save(null);
		assertEquals(1, cfg().getInt("caijiaoaudiooff", 0));
		assertTrue(chosen(open(SetCaiAudio.class), R.id.set_refresh_manual));

		SetCaiPhbk phbk = open(SetCaiPhbk.class);
		// The phonebook screen starts the other way round: manual is checked by default, and
		// choosing auto stores 1 under caijiaophbkdisable.
		assertTrue(chosen(phbk, R.id.set_refresh_manual));
		choose(phbk, R.id.set_refresh_auto);
		phbk.btn_set_save(null);
		assertEquals(1, cfg().getInt("caijiaophbkdisable", 0));
		assertTrue(chosen(open(SetCaiPhbk.class), R.id.set_refresh_auto));
	}

	@Test
	public void refreshTimeIsSavedAndManualSavesZero() {
		SetCaiRefresh a = open(SetCaiRefresh.class);
		choose(a, R.id.set_refresh_auto);
		edit(a, R.id.refresh_auto_tim_edit).setText("12");
		a.btn_set_save(null);
		SetCaiRefresh b = open(SetCaiRefresh.class);
		assertTrue(chosen(b, R.id.set_refresh_auto));
		assertEquals("12", edit(b, R.id.refresh_auto_tim_edit).getText().toString());

		choose(b, R.id.set_refresh_manual);
		b.btn_set_save(null);
		// The default of -1 tells a stored 0 apart from a missing key; the next open turns that 0
		// into the manual button with the time field disabled.
		assertEquals(0, cfg().getInt("cairefreshtim", -1));
		SetCaiRefresh c = open(SetCaiRefresh.class);
		assertTrue(chosen(c, R.id.set_refresh_manual));
		assertFalse(edit(c, R.id.refresh_auto_tim_edit).isEnabled());
	}

	@Test
	public void refreshTimeBelowOneBecomesFive() {
		SetCaiRefresh a = open(SetCaiRefresh.class);
		choose(a, R.id.set_refresh_auto);
		edit(a, R.id.refresh_auto_tim_edit).setText("0");
		a.btn_set_save(null);
		// Saving rewrites the field as well as the stored value: 0 is below 1, so both become 5.
		assertEquals("5", edit(a, R.id.refresh_auto_tim_edit).getText().toString());
		assertEquals(5, cfg().getInt("cairefreshtim", 0));
	}

	@Test
	public void fanSwitchKeepsAutoTo1Through8760AndManualIs60() {
		// Seeding 60, the value manual saves, makes the screen open on manual.
		cfg().edit().putInt("caifanswitchtime", 60).commit();
		SetFanSwitch a = open(SetFanSwitch.class);
		assertTrue(chosen(a, R.id.set_refresh_manual));
		choose(a, R.id.set_refresh_auto);
		edit(a, R.id.refresh_auto_tim_edit).setText("0");
		a.btn_set_save(null);
		// The auto range is 1 to 8760: typing 0 stores 1, and typing 9000 is cut to 8760, which is
		// what the reopened screen shows.
		assertEquals(1, cfg().getInt("caifanswitchtime", 0));
		edit(a, R.id.refresh_auto_tim_edit).setText("9000");
		a.btn_set_save(null);
		SetFanSwitch b = open(SetFanSwitch.class);
		assertEquals("8760", edit(b, R.id.refresh_auto_tim_edit).getText().toString());

		choose(b, R.id.set_refresh_manual);
		b.btn_set_save(null);
		assertEquals(60, cfg().getInt("caifanswitchtime", 0));
	}

	@Test
	public void smsCountSinceATimeAndItsReset() {
		// Seeds the start time and count, which the SMS screen only displays.
		cfg().edit().putString("usersmstime", "2024-01-01 08:00:00").putInt("usersmsnn", 7).commit();
		SetCaiSms a = open(SetCaiSms.class);
		assertEquals("2024-01-01 08:00:00", edit(a, R.id.sms_start_tim_edit).getText().toString());
		assertEquals("7", edit(a, R.id.sms_send_nn_edit).getText().toString());

		a.btn_set_sms_reset(null);
		SetCaiSms b = open(SetCaiSms.class);
		assertEquals("0", edit(b, R.id.sms_send_nn_edit).getText().toString());
		// Reset stores a new start time and a count of 0; the new time is compared with the stored
		// preference rather than with a clock value.
		assertNotEquals("2024-01-01 08:00:00", edit(b, R.id.sms_start_tim_edit).getText().toString());
		assertEquals(cfg().getString("usersmstime", ""), edit(b, R.id.sms_start_tim_edit).getText().toString());
	}
}

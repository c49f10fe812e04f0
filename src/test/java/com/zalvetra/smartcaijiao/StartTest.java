/*
 * Robolectric tests of the app's start flow against a local AppServer. Appstart leads to Welcome;
 * Welcome's sign up runs Signup then Signup3, and its log in runs Login, then LoadingActivity,
 * then MainMenu. signUpAndLogIn drives that whole chain and can fail the login a given number of
 * times first. The other tests check Signup's and Signup3's refusals, the shortcut to MainMenu for
 * a stored login, and the exit confirmation.
 */
package com.zalvetra.smartcaijiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.privelor.wekings.MainMenu;
import com.privelor.wekings.R;
import com.zalvetra.toeflwords.service.HttpService;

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
public class StartTest {

	/**
	 * Started before each test and stopped after it.
	 */
	private AppServer server;

	@Before
	public void host() throws Exception {
		server = AppHost.startServer();
		AppHost.bindServices();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	// The refusal dialog that the last tap showed, dismissed; its title.
	private static String refusal() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Resetting before returning means the next tap's wait sees only a new dialog; dismissing
		// leaves the screen ready for the next try.
		ShadowAlertDialog.reset();
		assertTrue(d.isShowing());
		d.dismiss();
		return shadowOf(d).getTitle().toString();
	}

	// From the app's start: Welcome's sign up, then its log in with a wrong password first when
	// wrongTries > 0. The MainMenu that LoadingActivity opens.
	private static MainMenu signUpAndLogIn(String user, int wrongTries) throws Exception {
		Activity start = Robolectric.buildActivity(Appstart.class).setup().get();
		// Appstart moves on with no tap, so its next activity is awaited with a longer limit than
		// the taps below.
		Welcome welcome = (Welcome) AppHost.next(start, 3000);

		welcome.welcome_signup(null);
		Signup signup = (Signup) AppHost.next(welcome, 1000);
		type(signup, R.id.login_user_edit, user);
		type(signup, R.id.login_passwd_edit, "secret7");
		type(signup, R.id.login_passwd_edit_again, "secret7");
		signup.signup_now(null);
		// Signup3 appears only after the server answers the signup, so the wait allows for that
		// round trip.
		Signup3 signup3 = (Signup3) AppHost.next(signup, 10000);
		// Signup3 needs its answer field filled; submitting finishes it, which leaves Welcome on
		// top for the log in.
		type(signup3, R.id.signup_psd_answer, "白菜");
		signup3.signup_now(null);
		assertTrue(signup3.isFinishing());

		welcome.welcome_login(null);
		Login login = (Login) AppHost.next(welcome, 1000);
		// Login opens with the user just signed up already filled in.
		assertEquals(user, ((EditText) login.findViewById(R.id.login_user_edit)).getText().toString());
		for (int n = 1; n <= wrongTries; n++) {
			type(login, R.id.login_passwd_edit, "wrong77");
			login.login_mainweixin(null);
			assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
			// Tries 1 to 4 show one title and the fifth shows the other; for example, wrongTries 5
			// gives 登录失败 four times, then 登录失败次数太多.
			assertEquals(n < 5 ? "登录失败" : "登录失败次数太多", refusal());
		}
		type(login, R.id.login_passwd_edit, "secret7");
		login.login_mainweixin(null);
		LoadingActivity loading = (LoadingActivity) AppHost.next(login, 10000);
		// Passing Login's result back to Welcome is what makes Welcome finish.
		AppHost.result(login, welcome);
		assertTrue(welcome.isFinishing());

		MainMenu main = (MainMenu) AppHost.next(loading, 3000);
		// Idling lets MainMenu fill its list before callers read the count.
		AppHost.idle(1000);
		return main;
	}

	@Test
	public void twoAccountsOnOnePhoneEachSeeTheirOwnTwoDefaultGroups() throws Exception {
		// The clock suffix gives a user name not used before.
		MainMenu a = signUpAndLogIn("a" + System.currentTimeMillis() % 100000000, 0);
		assertEquals(2, ((ListView) a.findViewById(R.id.listview_caijiao)).getCount());
		// The exit is confirmed on ExitFromSettings and MainMenu finishes afterwards, hence the
		// wait.
		a.btn_settings_exit(null);
		((ExitFromSettings) AppHost.next(a, 1000)).exitbutton0(null);
		assertTrue(AppHost.waitFor(() -> a.isFinishing()));

		// The fifth refused log in shows the other dialog; the right password still logs in.
		MainMenu b = signUpAndLogIn("b" + System.currentTimeMillis() % 100000000, 5);
		assertEquals(2, ((ListView) b.findViewById(R.id.listview_caijiao)).getCount());
	}

	@Test
	public void signupRefusesEmptyFieldsOtherPasswordsAndLengthsOutsideSixToNine() throws Exception {
		Signup signup = Robolectric.buildActivity(Signup.class).setup().get();
		// Empty user, empty passwords, passwords that differ, five letters and ten letters: each
		// breaks one rule, and all get the same title.
		String[][] tries = {{"", "secret7", "secret7"}, {"wang8", "", ""}, {"wang8", "secret7", "secret8"},
				{"wang8", "short", "short"}, {"wang8", "muchlonger", "muchlonger"}};
		for (String[] t : tries) {
			type(signup, R.id.login_user_edit, t[0]);
			type(signup, R.id.login_passwd_edit, t[1]);
			type(signup, R.id.login_passwd_edit_again, t[2]);
			signup.signup_now(null);
			assertEquals("注册错误", refusal());
		}
		// Signup3 is opened directly with the extras it reads, but its answer is left empty, so it
		// refuses and stays open.
		Intent i = new Intent(signup, Signup3.class).putExtra("username2", "wang8").putExtra("userpsd2", "secret7");
		Signup3 signup3 = Robolectric.buildActivity(Signup3.class, i).setup().get();
		signup3.signup_now(null);
		assertEquals("注册错误", refusal());
		assertFalse(signup3.isFinishing());

		// A tap before the server's service has connected sends nothing and keeps the screen.
		shadowOf(signup.getApplication()).declareComponentUnbindable(new ComponentName(signup, HttpService.class));
		// This instance is opened after the service was made unbindable, so it never gets a
		// connection.
		Signup early = Robolectric.buildActivity(Signup.class).setup().get();
		type(early, R.id.login_user_edit, "wang8");
		type(early, R.id.login_passwd_edit, "secret7");
		type(early, R.id.login_passwd_edit_again, "secret7");
		early.signup_now(null);
		assertFalse(early.isFinishing());
	}

	@Test
	public void loggedInUserStartsOnMainMenu() throws Exception {
		// A stored install flag and login value let Appstart go straight to MainMenu.
		RuntimeEnvironment.getApplication().getSharedPreferences("caijiao_cfg", Context.MODE_PRIVATE).edit()
				.putInt("sgfFileInsted", 1).putInt("userlogin", 15).commit();
		Activity start = Robolectric.buildActivity(Appstart.class).setup().get();
		assertTrue(AppHost.next(start, 3000) instanceof MainMenu);
	}

	@Test
	public void exitConfirmedClosesMainMenu() throws Exception {
		MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
		// Back on MainMenu asks for confirmation through Exit rather than closing at once.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Exit exit = (Exit) AppHost.next(main, 1000);
		exit.exitbutton0(null);
		assertTrue(main.isFinishing());
	}
}

package com.zalvetra.smartcaijiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.privelor.wekings.MainMenu;
import com.privelor.wekings.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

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

	@Test
	public void newUserSignsUpLogsInAndSeesTwoDefaultGroups() throws Exception {
		Activity start = Robolectric.buildActivity(Appstart.class).setup().get();
		Welcome welcome = (Welcome) AppHost.next(start, 3000);

		welcome.welcome_signup(null);
		Signup signup = (Signup) AppHost.next(welcome, 1000);
		String user = "u" + System.currentTimeMillis() % 100000000;
		((EditText) signup.findViewById(R.id.login_user_edit)).setText(user);
		((EditText) signup.findViewById(R.id.login_passwd_edit)).setText("secret7");
		((EditText) signup.findViewById(R.id.login_passwd_edit_again)).setText("secret7");
		signup.signup_now(null);
		Signup3 signup3 = (Signup3) AppHost.next(signup, 10000);
		((EditText) signup3.findViewById(R.id.signup_psd_answer)).setText("白菜");
		signup3.signup_now(null);
		assertTrue(signup3.isFinishing());

		welcome.welcome_login(null);
		Login login = (Login) AppHost.next(welcome, 1000);
		assertEquals(user, ((EditText) login.findViewById(R.id.login_user_edit)).getText().toString());
		((EditText) login.findViewById(R.id.login_passwd_edit)).setText("secret7");
		login.login_mainweixin(null);
		LoadingActivity loading = (LoadingActivity) AppHost.next(login, 10000);
		AppHost.result(login, welcome);
		assertTrue(welcome.isFinishing());

		MainMenu main = (MainMenu) AppHost.next(loading, 3000);
		AppHost.idle(1000);
		assertEquals(2, ((ListView) main.findViewById(R.id.listview_caijiao)).getCount());
	}

	@Test
	public void loggedInUserStartsOnMainMenu() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("caijiao_cfg", Context.MODE_PRIVATE).edit()
				.putInt("sgfFileInsted", 1).putInt("userlogin", 15).commit();
		Activity start = Robolectric.buildActivity(Appstart.class).setup().get();
		assertTrue(AppHost.next(start, 3000) instanceof MainMenu);
	}

	@Test
	public void exitConfirmedClosesMainMenu() throws Exception {
		MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Exit exit = (Exit) AppHost.next(main, 1000);
		exit.exitbutton0(null);
		assertTrue(main.isFinishing());
	}
}

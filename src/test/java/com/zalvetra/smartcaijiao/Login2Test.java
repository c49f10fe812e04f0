/*
 * Tests recovering a name and password through the signup question. A completed Signup3 stores the
 * account, Login's login_pw opens Login2 showing the stored question, and the right answer fills
 * the name and password fields. A wrong or empty answer brings up a dialog and leaves the fields
 * empty.
 */
package com.zalvetra.smartcaijiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.privelor.wekings.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Login2Test {

	@Before
	public void host() {
		// Resets AppHost's services and its list of built activities before any screen exists.
		AppHost.bindServices();
	}

	private static String text(Login2 a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	@Test
	public void rightAnswerToTheSignupQuestionShowsNameAndPassword() throws Exception {
		// Signup3 takes the name and password from the extras the step before it sends.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Signup3.class)
				.putExtra("username2", "wang8").putExtra("userpsd2", "secret7");
		Signup3 signup3 = Robolectric.buildActivity(Signup3.class, i).setup().get();
		((EditText) signup3.findViewById(R.id.signup_psd_question)).setText("最爱的菜");
		((EditText) signup3.findViewById(R.id.signup_psd_answer)).setText("白菜");
		// Stores the account; the Login built next in the same test sees it.
		signup3.signup_now(null);

		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.login_pw(null);
		// Login2 is built from the intent Login started.
		Login2 login2 = (Login2) AppHost.next(login, 1000);
		assertEquals("最爱的菜", text(login2, R.id.signup_psd_question));
		((EditText) login2.findViewById(R.id.signup_psd_answer)).setText("白菜");
		login2.signup_now(null);
		assertEquals("wang8", text(login2, R.id.login_user_edit));
		assertEquals("secret7", text(login2, R.id.login_local_no_edit));
	}

	@Test
	public void wrongOrEmptyAnswerIsRefused() {
		// Writes the stored account straight into the preferences instead of going through
		// Signup3.
		RuntimeEnvironment.getApplication().getSharedPreferences("caijiao_cfg", Context.MODE_PRIVATE).edit()
				.putString("user_q", "最爱的菜").putString("user_a", "白菜")
				.putString("username", "wang8").putString("userpsd", "secret7").commit();
		Login2 login2 = Robolectric.buildActivity(Login2.class).setup().get();
		EditText answer = (EditText) login2.findViewById(R.id.signup_psd_answer);
		// Each refused answer dismisses its dialog, so the next isShowing check can only pass if
		// the following attempt shows a new one.
		for (String wrong : new String[] {"萝卜", ""}) {
			answer.setText(wrong);
			login2.signup_now(null);
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			assertEquals("", text(login2, R.id.login_user_edit));
			assertEquals("", text(login2, R.id.login_local_no_edit));
		}
	}
}

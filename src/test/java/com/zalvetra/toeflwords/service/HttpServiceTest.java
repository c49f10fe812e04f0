/*
 * Tests IComService against a local AppServer through a bound HttpService. Setup creates the
 * service and registers it for binding. It idles the main looper so the connection callback sets
 * svr, then registers a callback that appends each answer code or name to results. The single test
 * makes its calls in the order the server needs: signup, a failed then a good login, device
 * registration twice, a reading upload and fetch, and messages sent before and after logout. Each
 * answer is matched to its call by position.
 */
package com.zalvetra.toeflwords.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import com.privelor.wekings.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zalvetra.smartcaijiao.AppHost;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {
	private AppServer server;
	private final List<Object> results = new ArrayList<>();
	private Application app;
	private IComService svr;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = AppHost.startServer();
		// Without this, bindService would not receive the created service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HttpService.class),
				Robolectric.buildService(HttpService.class).create().get().onBind(null));
		app.bindService(new Intent(app, HttpService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				svr = IComService.Stub.asInterface(service);
			}
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// onServiceConnected runs on the main looper, so svr stays null until the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		svr.registerCallback(new ICallback.Stub() {
			public void showResult(byte[] result) {
				results.add((int) result[0]);
			}
			public void showResultName(String name) {
				results.add(name);
			}
			public void showResultDetailed(String detailed) {
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// Waits for the n-th answer that reached the callback.
	private Object await(int n) throws Exception {
		// The wait's outcome is ignored; if too few answers came, get throws instead.
		AppHost.waitFor(() -> results.size() >= n);
		return results.get(n - 1);
	}

	@Test
	public void accountDevicesAndReadings() throws Exception {
		svr.smSvrSignup("ann", "123456", "123456");
		assertEquals(40, await(1));
		// The failed login must change the value set here, which the next assert checks.
		CaijiaoTags.sm_server_com = 61010;
		svr.smSvrSetLogin("ann", "654321");
		assertEquals(46, await(3));
		assertTrue(CaijiaoTags.sm_server_com != 61010);
		svr.smSvrSetLogin("ann", "123456");
		assertEquals(44, await(4));
		SharedPreferences pref = app.getSharedPreferences("caijiao_cfg", Context.MODE_PRIVATE);
		// A good login stores the user id as a string, 11 as the login value, and a session id.
		assertEquals(1L, Long.parseLong(pref.getString("useruid", null)));
		assertEquals(11, pref.getInt("userlogin", 0));
		assertNotNull(CaijiaoTags.sessionid);

		svr.smSvrDevReg("12345678", "1380");
		assertEquals(42, await(5));
		assertEquals("0", svr.getReMsg(0));
		// Registering the same serial twice gives the same code both times; getReMsg(0) tells the
		// two apart, 0 the first time and 270 the second.
		svr.smSvrDevReg("12345678", "1380");
		assertEquals(42, await(6));
		assertEquals("270", svr.getReMsg(0));

		// The upload reads from CaijiaoTags.caiTs1; fetching device 7 returns that reading with
		// its time in milliseconds, so 1700000000 becomes 1700000000000.
		CaijiaoTags.caiTs1.devUid = 7;
		CaijiaoTags.caiTs1.tsTime = 1700000000;
		CaijiaoTags.caiTs1.tsVal[0] = 21.5f;
		svr.smSvrTAddData();
		await(7);
		svr.smSvrTDataUpdate("7");
		assertEquals(0x30, await(8));
		assertTrue(svr.getReMsg(0).contains("\"caiTsTime\":1700000000000,"));
		assertTrue(svr.getReMsg(0).contains("\"caiTsVal1\":\"21.5\""));

		svr.smSvrComSend("farinfo", "new", "Welcome");
		assertEquals(36, await(9));
		// After logout the same send gets a different code, 34 instead of 36.
		svr.smSvrSetLogout();
		assertEquals(38, await(10));
		svr.smSvrComSend("farinfo", "new", "Welcome");
		assertEquals(34, await(11));
	}
}

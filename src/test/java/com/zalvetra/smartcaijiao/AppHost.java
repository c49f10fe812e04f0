/*
 * Static helpers that do what Robolectric leaves undone: registering service binders, building the
 * activities the app starts, and delivering results. bindServices creates MainService and
 * HttpService once per test and registers their binders, so every screen and every test in that
 * test shares the same instances. next polls an activity's shadow for the intent it started,
 * builds and sets up that class, and keeps its controller so finished activities are destroyed on
 * a later call. The state is static and outlives a test, so each test calls bindServices before
 * building any screen.
 */
package com.zalvetra.smartcaijiao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zalvetra.toeflwords.service.HttpService;
import com.zalvetra.toeflwords.service.MainService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import android.net.Uri;

import com.privelor.wekings.R;

import server.AppServer;

/**
 * The phone's part in a run: the app's services for bindService, the activity the app started
 * next, results to the activity that asked for them, and the main looper.
 */
public class AppHost {
	/**
	 * One service per class, replaced by each bindServices.
	 */
	private static final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Controllers of the activities next built, kept so that finished ones can be destroyed.
	 */
	private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

	public static void bindServices() {
		// Drops controllers from the previous test before new services are made.
		started.clear();
		bind(MainService.class);
		bind(HttpService.class);
	}

	/** Per intent: a binder set with setComponentNameAndServiceForBindService goes to every service. */
	private static void bind(Class<? extends Service> cls) {
		Application app = RuntimeEnvironment.getApplication();
		// create() runs the service's onCreate; the binder registered below is what onBind returns
		// for a null intent.
		Service service = Robolectric.buildService(cls).create().get();
		services.put(cls, service);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
				new ComponentName(app, cls), service.onBind(null));
	}

	/** The service that the screens are bound to since the last bindServices(). */
	public static <S extends Service> S service(Class<S> cls) {
		// Null when that class was not bound, since cls.cast passes null through.
		return cls.cast(services.get(cls));
	}

	/**
	 * Starts the server stand-in at the app's server_url, waiting while another run on this
	 * machine holds the port.
	 */
	public static AppServer startServer() throws IOException, InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		AppServer server = new AppServer();
		// The first 601 failed binds wait 200 ms each; the 602nd rethrows, after roughly two
		// minutes.
		for (int i = 0;; i++) {
			try {
				server.start(Uri.parse(app.getString(R.string.server_url)).getPort());
				return server;
			} catch (BindException e) {
				if (i > 600) throw e;
				Thread.sleep(200);
			}
		}
	}

	/** Runs the main looper's work, posts delayed up to ms included. */
	public static void idle(long ms) {
		// Advances the looper clock by ms and runs every task due by then; idle(0) runs only what
		// is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Runs the main looper until done holds (server answers come on other threads), for up to
	 * about 5 s; whether it holds.
	 */
	public static boolean waitFor(Callable<Boolean> done) throws Exception {
		// At most 500 rounds of a 10 ms real sleep; done is checked once more after the loop, so
		// an answer arriving in the last round still counts.
		for (int i = 0; i < 500 && !done.call(); i++) {
			idle(0);
			Thread.sleep(10);
		}
		return done.call();
	}

	/**
	 * Builds the activity that the app starts next, waiting up to ms of the app's clock (server
	 * answers come on other threads); null when it starts none. As a phone does, it first destroys
	 * the activities it built that have finished.
	 */
	public static Activity next(Activity from, long ms) throws Exception {
		// destroy() returns its controller, never null, so the predicate removes and destroys
		// exactly the finished activities; unfinished ones stay.
		started.removeIf(c -> c.get().isFinishing() && c.destroy() != null);
		// Each round advances the app clock by 100 ms: ms 1000 gives 11 rounds (t = 0 to 1000), ms
		// 0 gives a single round. The 20 ms real sleep lets other threads post their work.
		for (long t = 0; t <= ms; t += 100) {
			idle(100);
			// getNextStartedActivity consumes the intent, so the same start is never built twice.
			Intent intent = shadowOf(from).getNextStartedActivity();
			if (intent != null) {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				// Building with the started intent lets the new screen's getIntent() return the
				// extras the app put in.
				ActivityController<? extends Activity> a = Robolectric.buildActivity(cls, intent).setup();
				started.add(a);
				idle(0);
				return a.get();
			}
			Thread.sleep(20);
		}
		return null;
	}

	/** Hands the result of a finished activity to the one that started it for a result. */
	public static void result(Activity from, Activity to) {
		// The finished activity's own intent identifies the request, and the receiver's
		// onActivityResult gets the code and data set by setResult.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(),
				shadowOf(from).getResultIntent());
	}
}

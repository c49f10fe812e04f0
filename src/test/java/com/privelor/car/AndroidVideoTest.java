/*
 * Robolectric test of AndroidVideo against a local AppServer, with HttpService bound in-process.
 * It logs a user in, feeds synthetic NV21 preview frames to the shadow camera and checks the
 * outcome in several ways. It checks the motion count and box in AhdDrawView, the message reaching
 * the server, and tilt angles taken from the accelerometer. It also checks restarts of the
 * detector and the surface, and that the activity finishes once the server answers stop after
 * logout.
 */
package com.privelor.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.view.SurfaceView;

import com.privelor.wekings.R;
import com.zalvetra.smartcaijiao.AppHost;
import com.zalvetra.toeflwords.service.HttpService;
import com.zalvetra.toeflwords.service.ICallback;
import com.zalvetra.toeflwords.service.IComService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AndroidVideoTest {
	private static final int W = 640, H = 480; // the camera's preview size

	private AppServer server;
	private IComService svr;
	/**
	 * First byte of each showResult code, in arrival order; await looks for a code here.
	 */
	private final List<Integer> codes = new ArrayList<>();
	private AndroidVideo video;
	private ShadowCamera camera;

	@Before
	public void host() throws Exception {
		server = AppHost.startServer();
		AppHost.bindServices();
		svr = IComService.Stub.asInterface(AppHost.service(HttpService.class).onBind(null));
		svr.registerCallback(new ICallback.Stub() {
			public void showResult(byte[] result) {
				codes.add((int) result[0]);
			}
			public void showResultName(String name) {
			}
			public void showResultDetailed(String detailed) {
			}
		});
	}

	@After
	public void stopServer() {
		server.stop();
	}

	// Waits for the server's answer code to reach the callbacks.
	private void await(int c) throws Exception {
		assertTrue(AppHost.waitFor(() -> codes.contains(c)));
	}

	/** One NV21 preview frame: dark luma with a bright 48x48 block at (x, 96). */
	private void frame(int x) throws InterruptedException {
		// NV21 is W * H luma bytes followed by W * H / 2 chroma bytes: 640 * 480 * 3 / 2 = 460800
		// bytes. Only the luma is filled; the chroma stays 0.
		byte[] f = new byte[W * H * 3 / 2];
		Arrays.fill(f, 0, W * H, (byte) 20);
		for (int r = 96; r < 144; r++)
			Arrays.fill(f, r * W + x, r * W + x + 48, (byte) 200);
		camera.invokePreviewCallback(f);
		// Waits up to about 3 s (300 * 10 ms) for streamIt to allow a copy again, or for the
		// activity to finish, and then runs pending main-thread work.
		StreamIt s = ReflectionHelpers.getField(video, "streamIt");
		for (int i = 0; i < 300 && !s.bCopyPermit && !video.isFinishing(); i++)
			Thread.sleep(10);
		AppHost.idle(0);
	}

	// Whether the server holds the message, from the logged-in user, for the far monitor.
	private boolean told(String msg) {
		// Locks the server object while reading its message list, which other threads also touch.
		synchronized (server) {
			List<String[]> messages = ReflectionHelpers.getField(server, "messages");
			return messages.stream().anyMatch(m -> m[0] != null && "farinfo".equals(m[1]) && msg.equals(m[3]));
		}
	}

	@Test
	public void movedBlockIsCountedBoxedAndToldToTheServerUntilItSaysStop() throws Exception {
		// Signup gives code 40 and login 44, so later messages carry a logged-in session.
		svr.smSvrSignup("far", "123456", "123456");
		await(40);
		svr.smSvrSetLogin("far", "123456");
		await(44);

		// A copy that failed partway left a short database; the start copies it again.
		File db = new File(RuntimeEnvironment.getApplication().getDir("cascade", 0), "mapbarcar170.db");
		// A 100-byte file stands for a partial copy; the length check below shows that the start
		// replaced it with the full asset.
		Files.write(db.toPath(), new byte[100]);
		ActivityController<AndroidVideo> c = Robolectric.buildActivity(AndroidVideo.class,
				new Intent().putExtra("run_time", 1)).setup();
		video = c.get();
		// Waits up to about 5 s for the detector to be created.
		for (int i = 0; i < 500 && ReflectionHelpers.getField(video, "mNativeDetector") == null; i++)
			Thread.sleep(10);
		assertEquals(new File("src/main/assets/mapbarcar170.db").length(), db.length());
		FakeSurfaceHolder holder = shadowOf((SurfaceView) video.findViewById(R.id.surface_camera))
				.getFakeSurfaceHolder();
		video.surfaceCreated(holder);
		// A 2W x 2H surface makes the screen twice the preview size, which doubles the box below.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 2 * W, 2 * H);
		camera = shadowOf((Camera) ReflectionHelpers.getField(video, "mCamera"));

		// Each detector run takes the frame before the latest one; the first run, a buffer that
		// no frame has filled yet. A still scene reports no one from the start.
		AhdDrawView view = (AhdDrawView) video.findViewById(R.id.draw_view);
		// Three frames with the block at 96: with no change between frames, the count stays 0.
		for (int i = 0; i < 3; i++) {
			frame(96);
			assertEquals(0, (int) ReflectionHelpers.getField(view, "objCount"));
		}
		// The first frame at 144 has not yet reached a detector run; the second gives the run a
		// block moved from 96 to 144.
		frame(144);
		frame(144);
		assertEquals(1, (int) ReflectionHelpers.getField(view, "objCount"));
		// Changed area x 96..192, y 96..144 in the preview, twice as large on the screen.
		assertEquals(new Rect(192, 192, 384, 288), ((Rect[]) ReflectionHelpers.getField(view, "dstRect"))[0]);

		// The count change is reported to the server as a farinfo message.
		assertTrue(AppHost.waitFor(() -> told("1 person is moving")));
		// Gravity of a phone tilted 30 degrees about x and 60 about z reaches the bubbles as angles.
		video.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER),
				new float[] {0, 4.905f, 8.496f}).build());
		// 4.905 and 8.496 are 9.81 * sin 30 degrees and 9.81 * cos 30 degrees, so y against z
		// gives the asserted 30 degree pitch.
		assertEquals(30, (float) ReflectionHelpers.getField(view, "m_pitch"), 0.1);

		// A detector made only after the surface was configured (a slow start) gets its size too.
		ReflectionHelpers.callInstanceMethod(video, "startOpenCVService");
		frame(96);
		frame(144);
		assertEquals(1, (int) ReflectionHelpers.getField(view, "objCount"));

		// 60 frames within the minute of run_time don't end it; the count's changes while the
		// service is disconnected are not sent.
		ServiceConnection con = ReflectionHelpers.getField(video, "mConCom");
		con.onServiceDisconnected(null);
		// 30 frames with the block at 96, then 30 at 144.
		for (int i = 0; i < 60; i++)
			frame(i < 30 ? 96 : 144);
		assertFalse(video.isFinishing());
		con.onServiceConnected(null, svr.asBinder());

		// Sent to the background and back: the new surface opens the camera again.
		c.pause();
		// Pause, then surface destruction, as when going to the background; resume and a new
		// surface must open a fresh camera, which is why camera is fetched again.
		video.surfaceDestroyed(holder);
		c.resume();
		holder.getCallbacks().forEach(cb -> cb.surfaceCreated(holder));
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 2 * W, 2 * H);
		camera = shadowOf((Camera) ReflectionHelpers.getField(video, "mCamera"));
		frame(96);
		frame(144);
		frame(96);
		assertEquals(1, (int) ReflectionHelpers.getField(view, "objCount"));

		// Logged out, the server answers the next message ("No person is moving") with stop (34).
		svr.smSvrSetLogout();
		// Logout answers with code 38 and clears the session id.
		await(38);
		// Up to 40 still frames at 144: the count drops to 0, the "no one" message goes out and
		// the server's stop answer finishes the activity.
		for (int i = 0; i < 40 && !video.isFinishing(); i++)
			frame(144);
		assertTrue(video.isFinishing());
	}
}

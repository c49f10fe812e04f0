/*
 * Robolectric tests of VideoRecorder and VideoPlayer. The recorder test checks that a surface
 * starts recording, that accelerometer tilt reaches AhdDrawView as pitch and roll, and that after
 * run_time the activity finishes with RESULT_OK. The result holds the carsafe/video.NNN.3gp path,
 * which is also the recorder's output path. The player test checks that an existing file is played
 * and closed from the menu, and that a missing file gives a toast and an immediate finish.
 */
package com.privelor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.SurfaceView;
import android.widget.VideoView;

import com.privelor.car.AhdDrawView;
import com.privelor.wekings.R;
import com.zalvetra.smartcaijiao.AppHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	@Test
	public void recorderRecordsIntoCarsafeAndAnswersThePathAfterRunTime() {
		// id_caijiao 7 names the file video.007.3gp; run_time 2 makes recording end after 2000 ms.
		VideoRecorder rec = Robolectric.buildActivity(VideoRecorder.class,
				new Intent().putExtra("id_caijiao", 7).putExtra("run_time", 2)).setup().get();
		shadowOf((SurfaceView) rec.findViewById(R.id.surface_camera)).getFakeSurfaceHolder()
				.emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 480);
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(rec, "mRecorder"));
		// Recording starts once the surface reports its size.
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		// Gravity of a phone tilted 30 degrees about x and 60 about z reaches the bubbles as angles.
		rec.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER),
				new float[] {0, 4.905f, 8.496f}).build());
		AhdDrawView view = (AhdDrawView) rec.findViewById(R.id.draw_view);
		// 4.905 and 8.496 are 9.81 times sin and cos of 30 degrees, giving 30 degrees of pitch.
		assertEquals(30, (float) ReflectionHelpers.getField(view, "m_pitch"), 0.1);
		assertEquals(60, (float) ReflectionHelpers.getField(view, "m_roll"), 0.1);
		// At 1900 ms the recorder is still running; 100 ms later, at 2000 ms, it has finished.
		AppHost.idle(1900);
		assertFalse(rec.isFinishing());
		AppHost.idle(100);
		assertTrue(rec.isFinishing());
		// The id is padded to three digits, and the carsafe directory is created when missing.
		File file = new File(new File(Environment.getExternalStorageDirectory(), "carsafe"), "video.007.3gp");
		assertTrue(file.getParentFile().isDirectory());
		assertEquals(Activity.RESULT_OK, shadowOf(rec).getResultCode());
		assertEquals(file.getPath(), shadowOf(rec).getResultIntent().getStringExtra("vName"));
		assertEquals(file.getPath(), recorder.getOutputPath());
	}

	private static VideoPlayer play(File file) {
		// The file path reaches the player through the vName_play extra.
		return Robolectric.buildActivity(VideoPlayer.class,
				new Intent().putExtra("id_caijiao", 7).putExtra("vName_play", file.getPath())).setup().get();
	}

	@Test
	public void playerPlaysAGivenFileAndClosesForAMissingOne() throws Exception {
		// An empty file is enough, because the shadow VideoView only records the URI and the
		// state.
		File file = new File(Environment.getExternalStorageDirectory(), "video.007.3gp");
		assertTrue(file.createNewFile());
		VideoPlayer player = play(file);
		ShadowVideoView view = shadowOf((VideoView) player.findViewById(R.id.videoView));
		assertEquals(file.getPath(), view.getVideoURIString());
		assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
		assertFalse(player.isFinishing());
		RoboMenu menu = new RoboMenu();
		player.onCreateOptionsMenu(menu);
		// The exit item is looked up by its title.
		player.onOptionsItemSelected(menu.findMenuItem("退出"));
		assertTrue(player.isFinishing());

		assertTrue(file.delete());
		// Playing again after the delete shows the toast and finishes at once.
		player = play(file);
		assertEquals("File is not here", ShadowToast.getTextOfLatestToast());
		assertTrue(player.isFinishing());
	}
}

package org.opencv.samples.facedetect;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetectionTrackerHCTest {
	private static final int W = 640, H = 480;

	private DetectionTrackerHC detector;
	private long[] faces = new long[122];
	private int[] rgba = new int[W * H];

	@Before
	public void setUp() {
		// As AndroidVideo sets it up: FrameDiff 0, then the preview size and buffer size.
		System.loadLibrary("detection_based_tracker");
		detector = new DetectionTrackerHC(0);
		detector.setParameterHC(W, H, W * H * 2);
	}

	@After
	public void tearDown() {
		detector.release();
	}

	/** An NV21 frame with dark luma and a bright 48x48 block at (x, y). */
	private ByteBuffer frame(int x, int y) {
		ByteBuffer buf = ByteBuffer.allocate(W * H * 2);
		byte[] a = buf.array();
		Arrays.fill(a, 0, W * H, (byte) 20);
		for (int r = y; r < y + 48; r++)
			Arrays.fill(a, r * W + x, r * W + x + 48, (byte) 200);
		return buf;
	}

	@Test
	public void stillFramesHaveNoMovingObject() {
		faces[0] = 7;
		detector.nativeCountOut(frame(96, 96), faces, rgba);
		assertEquals(0, faces[1]);
		detector.nativeCountOut(frame(96, 96), faces, rgba);
		assertEquals(0, faces[1]);
		assertEquals(7, faces[0]);
		assertEquals(0xFFC8C8C8, rgba[100 * W + 100]);
	}
}

package com.privelor.car;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.privelor.wekings.R;
import com.zalvetra.toeflwords.service.CaijiaoTags;
import com.zalvetra.toeflwords.service.HttpService;
import com.zalvetra.toeflwords.service.ICallback;
import com.zalvetra.toeflwords.service.IComService;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.opencv.samples.facedetect.DataBaseHelper2;
import org.opencv.samples.facedetect.DetectionTrackerHC;

/*
 *@name 主要用于监测远门口是否有移动物体（人）的存在
 */
public class AndroidVideo extends Activity implements SurfaceHolder.Callback,
		View.OnClickListener, SensorEventListener {
	private static final String Tag = "AndroidVideo";
	/*@name 每隔60s检查一次剩余运行时间*/
	private static final int HIT_PERIOD = 60000;

	// ---- surface
	/*@name 动画的表面*/
	private SurfaceView mSurfaceView = null;
	/*@name 动画的表面的持有者*/
	private SurfaceHolder mSurfaceHolder = null;
	/*@name 摄像头*/
	private Camera mCamera = null;
	/*@name 流管理*/
	private StreamIt streamIt = null;

	/*@name 摄像头是否正在运行*/
	public static boolean mPreviewRunning = false;

	/*@name 检测结果：[0]帧计数，[1]对象个数，其后每个对象占6个值*/
	public static long[] faces = new long[122];
	public static Kit kit = null;

	/*@name 缓存两个图片，在 Kit 的 run 函数中进行使用*/
	public static ByteBuffer bufFrameChain[] = new ByteBuffer[2];

	/*@name 识别人脸辅助*/
	private static int[] bufFrameRgba = null;

	/*@name 当前处理的缓冲下标*/
	public static int mChainIdx = 0;

	private File cascadeDir; // 配置文件存放的位置

	/*@name 预览宽度、高度, 在分配摄像头时会初始化*/
	private int previewH, previewV;
	/*@name 实际屏幕宽度、高度, */
	private int scrnH, scrnV;

	// ---- parameters
	/*@name 主要用于远门口是否有人识别对象*/
	private DetectionTrackerHC mNativeDetector;

	/*@name 最大运行时间,单位为ms, 因为传过来的时候是分钟，所以乘以分钟*/
	private long run_time = 0;

	/*@name 摄像头状态机*/
	private int statemachine = 0;

	/*@name 参数管理*/
	SharedPreferences mPreference = null;
	/*@name 如果是退出摄像头，每次减1, 如果为0，则退出摄像头*/
	private int exit_times = 1;

	private int pre_n_person = -1;
	private String retMsg = "Welcome";

	/**
	 * Runs on the main thread and sends the latest retMsg to the bound service.
	 */
	private Handler handlerHB = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 29968: {
				try {
					if (mSvrCom != null)
						mSvrCom.smSvrComSend("farinfo", "new", retMsg);
				} catch (RemoteException e) {
					Log.e(Tag, "", e);
				}
			}
			default:
				break;
			}
		}
	};

	/*@name 60s运行一次*/
	private Handler handlerHit = new Handler();
	private Runnable runnableHit = new Runnable() {
		@Override
		public void run() {
			// Counts the remaining time down by one period per tick. Once it reaches zero, the end
			// message goes out on every tick. A failed send stops the ticks.
			run_time -= HIT_PERIOD;
			if (run_time <= 0 && mSvrCom != null) {
				try {
					mSvrCom.smSvrComSend("farinfo", "new",
							"Far auto monitor ends");
				} catch (RemoteException e) {
					Log.e(Tag, "", e);
					return;
				}
			}
			handlerHit.postDelayed(this, HIT_PERIOD);
		}
	};

	private ArrayList<CarPositionChangedListener> positionChangendListener = new ArrayList<CarPositionChangedListener>();
	private float[] mGData = new float[3];
	private SensorManager sensorManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 窗口属性
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// Must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.androidvideo);

		// 设置界面
		mSurfaceView = (SurfaceView) findViewById(R.id.surface_camera);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder
				.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Minutes are converted to milliseconds; 5 gives 300000.
		run_time = getIntent().getExtras().getInt("run_time") * 60
				* 1000;
		faces[0] = 0;

		// 打开OpenCV服务
		new Thread(new Runnable() {
			public void run() {
				cascadeDir = getDir("cascade", Context.MODE_PRIVATE);

				try {
					// 实例化对数据文件的操作类
					DataBaseHelper2 dbHelper = new DataBaseHelper2(
							AndroidVideo.this);
					// 调用方法复制数据库到指定的目录
					dbHelper.createDataBase(cascadeDir);
					Log.i(Tag, "copy db success");
				} catch (IOException e) {
					Log.i(Tag, e.getMessage());
				}

				startOpenCVService();
			}
		}).start();

		// 绘图
		AhdDrawView adv = (AhdDrawView) findViewById(R.id.draw_view);
		addPositionChangeListener(adv);

		mPreference = this.getSharedPreferences("caijiao_cfg",
				Activity.MODE_PRIVATE);

		// 设置屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		OpenHttpService();
	}

	@Override
	public void onPause() {
		super.onPause();
		handlerHit.removeCallbacks(runnableHit);

		// statemachine is 0 with no camera, 1000 while previewing, and 1500 while paused with the
		// camera still held.
		if (statemachine == 1000 && mPreviewRunning) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mPreviewRunning = false;
			statemachine = 1500;
		}

		stopSensorService();

		Log.d(Tag, "onPause");
	}

	@Override
	public void onResume() {
		super.onResume();

		// surfaceDestroyed unregisters the callback; the surface made on return must reach it again.
		mSurfaceHolder.addCallback(this);

		if (statemachine == 1500 && mPreviewRunning == false) {
			mCamera.setPreviewCallback(streamIt);
			mCamera.startPreview();
			mPreviewRunning = true;
			// Restarts the frame count.
			faces[0] = 0;
			statemachine = 1000;
		}

		startSensorService();

		handlerHit.postDelayed(runnableHit, HIT_PERIOD);

		Log.d(Tag, "onResume");
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// The preview must be stopped before its parameters change.
		if (mPreviewRunning) {
			mCamera.stopPreview();
		}

		Camera.Parameters p = mCamera.getParameters();
		p.set("orientation", "landscape");
		p.setPreviewFormat(ImageFormat.NV21);

		// 创建对象
		streamIt = new StreamIt();
		kit = new Kit();

		// 摄像头设置预览回调
		mCamera.setPreviewCallback(streamIt);
		mCamera.setParameters(p);

		try {
			mCamera.setPreviewDisplay(holder);
		} catch (Exception e) {
			// If the display cannot be attached, the camera is released and the state goes back to
			// 0.
			mCamera.release();
			mCamera = null;
			statemachine = 0;
			return;
		}

		p = mCamera.getParameters();

		previewH = p.getPreviewSize().width;
		previewV = p.getPreviewSize().height;

		// Two bytes per pixel is more than the 1.5 that NV21 needs. 640x480 gives 614400 bytes per
		// buffer.
		int count = previewH * previewV * 2;
		bufFrameChain[0] = ByteBuffer.allocate(count);
		bufFrameChain[1] = ByteBuffer.allocate(count);

		synchronized (this) {
			if (mNativeDetector != null)
				mNativeDetector.setParameterHC(previewH, previewV, count);
		}

		mCamera.startPreview();
		mPreviewRunning = true;

		scrnH = width;
		scrnV = height;

		// One int per pixel: 307200 for 640x480.
		bufFrameRgba = new int[count >> 1];

		statemachine = 1000;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mCamera = Camera.open();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder.removeCallback(AndroidVideo.this);
		// surfaceChanged has released the camera when the display could not be attached.
		if (mCamera == null)
			return;
		mCamera.stopPreview();
		// The callback is cleared before release, so no frame arrives after the camera is gone.
		mCamera.setPreviewCallback(null);
		mPreviewRunning = false;
		mCamera.release();
		mCamera = null;
		statemachine = 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	public void addPositionChangeListener(CarPositionChangedListener lsn) {
		positionChangendListener.add(lsn);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * 启动OpenCV服务，识别到的对象记录在faces中
	 */
	private void startOpenCVService() {
		Log.i(Tag, "OpenCV starts object detector");

		System.loadLibrary("detection_based_tracker");

		// 远门口只是识别是否有对象在移动
		DetectionTrackerHC detector = new DetectionTrackerHC(0);
		synchronized (this) {
			// A surface configured before the detector existed has left its preview size.
			if (previewH > 0)
				detector.setParameterHC(previewH, previewV, previewH * previewV * 2);
			mNativeDetector = detector;
		}
	}

	/**
	 * Runs on its own thread for each frame StreamIt accepts. It reads the buffer at mChainIdx
	 * while StreamIt writes the other one.
	 */
	class Kit implements Runnable {
		@Override
		public void run() {
			try {
				if (mNativeDetector != null) {
					faces[0] += 1;

					mNativeDetector.nativeCountOut(
							bufFrameChain[mChainIdx], faces, bufFrameRgba);
					if (faces[1] > 0) {
						for (int i = 0; i < positionChangendListener.size(); i++) {
							for (int kk = 0; i == 0 && kk < faces[1]; kk++) {
								// Converts preview coordinates to screen coordinates, once for all
								// listeners. With preview width 640 and screen width 1280, x 100
								// becomes 200.
								faces[kk*6+3] = faces[kk*6+3] * scrnH / previewH;
								faces[kk*6+4] = faces[kk*6+4] * scrnV / previewV;
								faces[kk*6+5] = faces[kk*6+5] * scrnH / previewH;
								faces[kk*6+6] = faces[kk*6+6] * scrnV / previewV;
							}
							
							positionChangendListener.get(i)
								.ObjPositionChanged(bufFrameRgba,
									faces, previewH, previewV);

						}
					} else {
						for (int i = 0; i < positionChangendListener.size(); i++) {
							
							// Counts of zero or less are reported as 0.
							faces[1] = 0;
							positionChangendListener.get(i)
								.ObjPositionChanged(bufFrameRgba,
									faces, previewH, previewV);
						}
					}

					// Swaps buffers so the next run reads the frame StreamIt has just filled.
					mChainIdx = 1 - mChainIdx;
					
					// pre_n_person moves one step per frame toward the count, so going from 0 to 3
					// sends three messages. It starts at -1, so the first frame always sends one.
					if (pre_n_person != faces[1]) {
						if (pre_n_person < faces[1]) {
							pre_n_person++;
						} else {
							pre_n_person--;
						}
						Message msg = handlerHB.obtainMessage();
						msg.arg1 = 29968;
						
						if (pre_n_person <= 0) {
							retMsg = "No person is moving";
						} else if (pre_n_person <= 1) {
							retMsg = String.format("%d person is moving",
									pre_n_person);
						} else {
							retMsg = String.format("%d persons are moving",
									pre_n_person);
						}

						handlerHB.sendMessage(msg);
					}

					// runnableHit counts run_time down each minute (and a stop from the server
					// clears it); the first frame after it reaches zero ends the activity.
					if (run_time <= 0) {
						onBackPressed();

						// bCopyPermit stays false during this wait, so no new Kit thread starts.
						Thread.sleep(3000 * 5 + 500);
					}
				}

				// Lets StreamIt start the next Kit. With the sleep below, at least about 155 ms
				// pass between runs.
				streamIt.bCopyPermit = true;

				Thread.sleep(155);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void startSensorService() {
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// 加速度传感器
		Sensor gsensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(this, gsensor,
				SensorManager.SENSOR_DELAY_GAME);
	}

	private void stopSensorService() {
		if (sensorManager != null)
			sensorManager.unregisterListener(this);

		sensorManager = null;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER: {
			float[] data = mGData;
			// Each axis' share of gravity (m/s^2) gives its angle to the horizontal in radians.
			for (int i = 0; i < 3; i++)
				data[i] = (float) Math.atan2(event.values[i],
						Math.hypot(event.values[(i + 1) % 3], event.values[(i + 2) % 3]));

			// Passes x, y and z as apha, pitch and roll, in degrees: each is scaled by 57.29578
			// (180/pi), so lying flat z gives 90.
			for (int i = 0; i < positionChangendListener.size(); i++)
				positionChangendListener.get(i).setMobilePos(
						data[0] * 57.29578f, data[1] * 57.29578f,
						data[2] * 57.29578f);
		}
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		CaijiaoTags.sm_server_com = 60150;
		Intent i = new Intent();
		setResult(RESULT_OK, i);
		finish();
	}

	@Override
	public void onDestroy() {
		handlerHit.removeCallbacks(runnableHit);

		// The callback is unregistered only when a connection exists; the binding made in onCreate
		// is always undone.
		if (mSvrCom != null) {
			try {
				mSvrCom.unregisterCallback(mCkCom);
			} catch (RemoteException e) {
				Log.e(Tag, "", e);
			}
		}
		unbindService(mConCom);

		super.onDestroy();
	}

	private IComService mSvrCom = null;
	private ICallback.Stub mCkCom = new ICallback.Stub() {
		@Override
		public void showResult(byte[] result) {
			Log.d(Tag, " result : after call HttpService for MainMonitor");

			// Code 34 counts exit_times down; at zero, run_time is cleared and the next tick sends
			// the end message. Code 36 re-arms the count. Other codes are ignored.
			switch (result[0]) {
			case 34: {
				exit_times--;
				if (exit_times <= 0) {
					run_time = 0;
				}
			}
				break;
			case 36: {
				exit_times = 1;
			}
				break;
			}
		}

		@Override
		public void showResultName(String result) {
			Log.d(Tag, " result : after call showResultName");
		}

		@Override
		public void showResultDetailed(String result) {
			Log.d(Tag, " result : after call showResultDetailed");
		}
	};
	private ServiceConnection mConCom = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName className) {
			Log.d(Tag, "onServiceDisconnected");
			mSvrCom = null;
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(Tag, "onServiceConnected");
			mSvrCom = IComService.Stub.asInterface(service);

			try {
				// Without this registration, showResult never receives results.
				mSvrCom.registerCallback(mCkCom);
			} catch (RemoteException e) {
				Log.e(Tag, "", e);
			}
		}
	};

	public void OpenHttpService() {
		// 绑定HttpService服务
		Intent ii = new Intent(this, HttpService.class);
		bindService(ii, mConCom, BIND_AUTO_CREATE);
	}
}

/*
 * Records camera video with a live preview into a carsafe folder on external storage, stops after
 * a set time and hands the file path back to the caller. surfaceChanged builds and starts a
 * MediaRecorder and posts a timer; when the timer fires it calls onBackPressed, which stops and
 * releases the recorder and sets the result. The field statemachine ties the lifecycle together:
 * 1000 means recording, 1500 means stopped by onPause and waiting for onResume to record again,
 * and 0 means no recording. While the activity is resumed, each accelerometer reading becomes
 * three tilt angles in degrees, sent to every registered CarPositionChangedListener, here the
 * AhdDrawView of the layout.
 */
package com.privelor.video;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.privelor.car.AhdDrawView;
import com.privelor.car.CarPositionChangedListener;
import com.privelor.wekings.R;
import com.zalvetra.toeflwords.service.CaijiaoTags;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class VideoRecorder extends Activity implements
  SurfaceHolder.Callback, View.OnClickListener,SensorEventListener {
  // implement the interfaces "SurfaceHolder.Callback", "View.OnClickListener"

  private static final String TAG = "VideoRecorder";
  private SurfaceView mSurfaceView = null;
  private SurfaceHolder mSurfaceHolder = null;
  private MediaRecorder mRecorder = null;
  /**
   * stop is called only in state 1000, because stopping a recorder that never started throws.
   */
  private int statemachine = 0;
  private int n_caijiao = -1;
  /**
   * Seconds until the timer ends the recording; its sign also picks the file type in
   * surfaceChanged.
   */
  private int run_time = 10;
  private SensorManager sensorManager = null;
  /**
   * Static, so every instance shares it; it is set true only after start succeeds.
   */
  public static boolean mPreviewRunning = false;
  private String fileVideoName="";
  private Handler handlerHB = new Handler();
  /**
   * The timer ends the recording through onBackPressed, the same path as the back key, so both
   * return the result in the same way.
   */
  private Runnable runnableHB = new Runnable() {
     public void run() {
        onBackPressed();
     }
  };
  
  public VideoRecorder() {
  
  }
  private ArrayList<CarPositionChangedListener> positionChangendListener =
              new ArrayList<CarPositionChangedListener>();
  
  
  /**
   * Angle of each device axis (x, y, z) to the horizontal, in radians, rewritten on every
   * accelerometer event.
   */
  private float[] mGData = new float[3];
  @Override
  public void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
     
     requestWindowFeature(Window.FEATURE_NO_TITLE); 
     // Requesting no title and full screen before setContentView lets both take effect.
     getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
           WindowManager.LayoutParams.FLAG_FULLSCREEN);//不显示程序的标题栏
     setContentView(R.layout.videorecord);
     
     Bundle b = getIntent().getExtras();
     n_caijiao = b.getInt("id_caijiao");
     // getInt gives 0 for a missing key, which means a 3GP file and a 60-second timer.
     run_time = b.getInt("run_time");
     
     mSurfaceView = (SurfaceView) this.findViewById(R.id.surface_camera);
     mSurfaceHolder = mSurfaceView.getHolder();
     mSurfaceHolder.addCallback(this);
     // Older Android versions need the push-buffer type for a surface that shows a camera preview.
     mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
     AhdDrawView adv = (AhdDrawView) this.findViewById(R.id.draw_view);
     // The drawing view in the layout receives each tilt reading as a listener.
     this.addPositionChangeListener(adv);
     this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
  @Override
  public void onPause() {
     super.onPause();
     
     // Removing the timer keeps it from ending the activity while it is in the background;
     // onResume posts a new one through surfaceChanged.
     handlerHB.removeCallbacks(runnableHB);
     // Only a running recording is stopped here; the recorder object is kept until surfaceChanged
     // releases and replaces it.
     if (statemachine == 1000 && mPreviewRunning){
        if (mRecorder != null) {
           mRecorder.stop();
        }
        mPreviewRunning = false;
        statemachine = 1500;
     }
     stopSensorService();
     Log.d(TAG, "onPause");
  }

  @Override
  public void onResume() {
     super.onResume();

     // This only resumes a recording that onPause stopped. The first recording starts in
     // surfaceChanged. The stopped recorder has lost its settings, so surfaceChanged sets up a new
     // one on the same surface, which starts the recording and a full new timer interval.
     if (statemachine == 1500 && !mPreviewRunning){
        surfaceChanged(mSurfaceHolder, PixelFormat.UNKNOWN, 0, 0);
     }
     startSensorService();
     Log.d(TAG, "onResume");
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {

        
  }

  /**
   * Called by the holder on each surface change and directly by onResume. Any earlier recorder is
   * torn down first, with stop only in state 1000, so each call starts from state 0 with a fresh
   * recorder.
   */
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
     if (mRecorder != null) {
        if (statemachine == 1000)
           mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
        statemachine = 0;
     }

     try {
         String sdPath = Environment.getExternalStorageDirectory().getPath() +"/carsafe";
         File dir = new File(sdPath);
         // mkdir creates only the last folder. If that fails, the IOException skips both the
         // recorder and the timer, and the activity stays open until back is pressed.
         if (!dir.exists()){
            if (!dir.mkdir()){
               throw new IOException("can't mkdir");
            }
         }
        mRecorder = new MediaRecorder();
        // MediaRecorder needs its source set before the output format, and the format before the
        // encoder and size; all of them come before prepare.
        mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        if (run_time >= 0){
           mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
           mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
           mRecorder.setVideoSize(640,480);
           // With n_caijiao 7 the file is carsafe/video.007.3gp; with a negative run_time the next
           // branch gives carsafe/video007.mp4.
           fileVideoName = sdPath+String.format("/video.%03d.3gp",n_caijiao);
        }else {
           mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
           mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
           // Devices reporting SDK version 10 or lower record at 640x480, newer ones at 960x720.
           if (CaijiaoTags.getAndroidSDKVersion() <= 10){
              mRecorder.setVideoSize(640,480);
            } else {
              mRecorder.setVideoSize(960,720);
            }
           fileVideoName = sdPath+String.format("/video%03d.mp4",n_caijiao);
        }
        // The preview surface and the output file must both be set before prepare.
        mRecorder.setPreviewDisplay(holder.getSurface());
        mRecorder.setOutputFile(fileVideoName);
        // Only a recorder that started counts as recording; after a failure nothing is stopped
        // later and no path is answered.
        try {
           mRecorder.prepare();
           mRecorder.start();
           mPreviewRunning = true;
           statemachine = 1000;
        } catch (IllegalStateException e) {
           e.printStackTrace();
        } catch (IOException e) {
           e.printStackTrace();
        }
        // The timer runs run_time seconds, so 30 gives 30000 ms. A value of 0 or less gives
        // 60000 ms. A timer of an earlier surface change is replaced.
        handlerHB.removeCallbacks(runnableHB);
        if (run_time > 0){
           handlerHB.postDelayed(runnableHB, run_time*1000);
        }else {
           handlerHB.postDelayed(runnableHB, 1000*60);
        }
     } catch (IOException e) {
        e.printStackTrace();
     }

  }

  /**
   * State 0 keeps onResume from restarting a recorder that has been released here. A recorder
   * that onPause stopped is not stopped again.
   */
  public void surfaceDestroyed(SurfaceHolder holder) {
     if (mRecorder != null) {
        if (statemachine == 1000)
           mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
     }
     mPreviewRunning = false;
     statemachine = 0;
  }

  public void onClick(View v) {
     
  }


  
  /**
   * Listeners are appended without a duplicate check, so a listener added twice is told each
   * reading twice.
   */
  public void addPositionChangeListener(CarPositionChangedListener listener){
      positionChangendListener.add(listener);
   }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
     try{
        super.onConfigurationChanged(newConfig); 
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){ 
        }else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){ 
        } 
     }catch(Exception ex){     
     }
  }
  
  private void startSensorService(){
               sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);  
               Sensor gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);  
               // SENSOR_DELAY_GAME asks for a faster reading rate than the default UI rate.
               sensorManager.registerListener(this,gsensor, SensorManager.SENSOR_DELAY_GAME);  
   }
   
   private void stopSensorService(){
         // The null check lets this run even when no manager was fetched; unregisterListener
         // removes this listener from every sensor.
         if (sensorManager != null){
            sensorManager.unregisterListener(this);
         }
         sensorManager = null;
   }
   
   @Override
   public void onAccuracyChanged(Sensor sensor, int accuracy) {
      
   }
   

   public void onSensorChanged(SensorEvent event) {
         switch (event.sensor.getType()) {  
         case Sensor.TYPE_ACCELEROMETER: {  
            for (int i = 0; i < 3; i++)
            {
               // The values are read at once because the system may reuse the event's array for
               // later readings. Each axis' share of gravity (m/s^2) gives its angle to the
               // horizontal in radians: lying flat, z gives pi/2 and x and y give 0.
               mGData[i] = (float) Math.atan2(event.values[i],
                        Math.hypot(event.values[(i + 1) % 3], event.values[(i + 2) % 3]));
            }
            // radians to degrees
            final float a = 57.29578F;
            // Each listener gets the angles in degrees, so a reading of 0.7854 radians becomes 45.
            for (int i = 0; i < positionChangendListener.size(); i++) {
               positionChangendListener.get(i)
                        .setMobilePos(mGData[0]*a, mGData[1]*a, mGData[2]*a);
            }
            break;
         }  
        
         default:
          break;
         }
         
   }


   @Override
   public void onBackPressed() {
      // In state 1500 the recorder was already stopped by onPause, so here it is only released.
      if (mRecorder != null) {
         if (statemachine == 1000)
            mRecorder.stop();
         mRecorder.release();
         mRecorder = null;
      }
      Intent i = new Intent();
      Bundle b = new Bundle();
      // The path is returned under "vName" whether or not the recording started.
      b.putString("vName", fileVideoName);
      i.putExtras(b);
      // RESULT_CANCELED answers a recording that never started.
      this.setResult(statemachine == 1000 ? RESULT_OK : RESULT_CANCELED, i);
      super.finish();
   }
   @Override
   public void onDestroy() {
      // Removing the timer here keeps it from calling onBackPressed after the activity is
      // destroyed.
      handlerHB.removeCallbacks(runnableHB);
      
      super.onDestroy();
   }
}

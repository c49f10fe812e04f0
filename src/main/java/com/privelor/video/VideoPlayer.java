/*
 * Plays one local video file, whose path comes in the "vName_play" extra, full screen in landscape
 * in a VideoView with a MediaController. Playback starts in onCreate only when the file exists;
 * otherwise a toast is shown and the activity closes. The field statemachine records whether the
 * video is playing (100) or paused or finished (200). onCreate and onCompletion set it, and the
 * pause/play menu item reads it to choose between pause and start, then flips it.
 */
package com.privelor.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.privelor.wekings.R;

import java.io.File;

public class VideoPlayer extends Activity implements MediaPlayer.OnErrorListener,
             MediaPlayer.OnCompletionListener{
    private static final String TAG = "VideoPlayer::";
  
    /**
     * 0 until playback starts, 100 while playing, 200 after a pause or completion; at 0 the
     * pause/play item does nothing.
     */
    private int statemachine = 0;
    private int n_caijiao = -1;
    private String vFileName="";
    private VideoView  videoView;
    private MenuItem mItemPausePlay;
    private MenuItem mItemExit;
    
    
    
    @Override
       public void onCreate(Bundle savedInstanceState)
       {
              super.onCreate(savedInstanceState);
              // Window features must be requested before setContentView adds content, so this
              // order is required.
              requestWindowFeature(Window.FEATURE_NO_TITLE);
              setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
              setContentView(R.layout.videoplayer);
              Bundle b = getIntent().getExtras();
              n_caijiao = b.getInt("id_caijiao");
              vFileName = b.getString("vName_play");
              videoView = (VideoView) this.findViewById(R.id.videoView);
              videoView.setOnCompletionListener(this);
              
              MediaController mc = new MediaController(VideoPlayer.this);
              videoView.setMediaController(mc);
              
              File file = new File(vFileName);
              if (!file.exists()){
                 Toast.makeText(VideoPlayer.this, "File is not here",
                 Toast.LENGTH_LONG).show();
                 // finish only schedules closing and does not return from onCreate; the else
                 // branch is what keeps playback from starting.
                 finish();
              }else {
                  if (vFileName != ""){
                     videoView.setVideoURI(Uri.parse(vFileName));
                     videoView.requestFocus();
                     videoView.start();
                     statemachine =100;
                  } 
              }
              
              
        }

       public boolean onError(MediaPlayer player, int arg1, int arg2)
       {
              Toast.makeText(VideoPlayer.this, "Error", Toast.LENGTH_LONG).show();

              return true;

       }
       
       public void onCompletion(MediaPlayer arg0){
            System.out.println("onCompletion");
            // With 200 set, the next pause/play press calls start rather than pause.
            statemachine = 200;
       }
       
       /* Creates the menu items */
       public boolean onCreateOptionsMenu(Menu menu) {
           Log.i(TAG, "called onCreateOptionsMenu");
           mItemPausePlay = menu.add("暂停/播放");
           mItemExit = menu.add("退出");
           return true;
       }

       /* Handles item selections */
       public boolean onOptionsItemSelected(MenuItem item) {
           Log.i(TAG, "called onOptionsItemSelected; selected item: " + item);
           if (item == mItemPausePlay) {
              // Toggle trace: in 100 the video pauses and the state becomes 200; in 200 it starts
              // and the state becomes 100.
              switch(statemachine){
              case 100:
                 videoView.pause();
                 statemachine = 200;
                 break;
              case 200:
                 videoView.start();
                 statemachine = 100;
                 break;
              }
              
           } else if (item == mItemExit) {
              // Exit shows the played path as a toast before closing.
              Toast.makeText(VideoPlayer.this, vFileName, Toast.LENGTH_LONG).show();
              finish();
           }
           return true;
       }

    
}

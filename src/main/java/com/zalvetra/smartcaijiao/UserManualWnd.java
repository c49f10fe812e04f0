/*
 * Shows a long text from a raw resource in a scrolling TextView. The "id_cmd" extra and the device
 * language choose the resource. onCreate maps the command and language to a raw resource id and
 * sets the header title for two of the commands. It then reads the resource line by line into a
 * buffer and puts the buffer in the text view. chat_back closes the screen.
 */
package com.zalvetra.smartcaijiao;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.privelor.wekings.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class UserManualWnd extends Activity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usermanualwnd);

		TextView tv = (TextView) findViewById(R.id.tvum);
		tv.setMovementMethod(ScrollingMovementMethod.getInstance());
		TextView title = (TextView) findViewById(R.id.title);
	    
		// The launching intent must carry extras; id_cmd is expected to be 1009, 1019 or 1029.
		int id_cmd = this.getIntent().getExtras().getInt("id_cmd");
	    int id_resource = 0;
		
		StringBuilder buffer = new StringBuilder(); 
		Locale locale = Locale.getDefault(); 
		String language = locale.getLanguage(); 
		// Only the language code "en" selects the English texts. Every other language, whatever
		// its region, takes the _cn variants, except online help, which uses one resource in both
		// branches. For 1009 the title keeps the layout's text.
		if (language.compareTo("en")==0) { 
			switch(id_cmd) {
			case 1009:	// user manual
				  id_resource = R.raw.leeego_usermanual_en;
				  break;
			case 1019:	// privacy
				  id_resource = R.raw.eula;
				  title.setText(getResources().getString(R.string.set_privacy));
				  break;
			case 1029:	// online help
				  id_resource = R.raw.help_online;
				  title.setText(getResources().getString(R.string.set_h_online));
				  break;
			}
         } else {
        	switch(id_cmd) {
			case 1009:	// user manual
				  id_resource = R.raw.leeego_usermanual_cn;
				  break;
			case 1019:	// privacy
				  id_resource = R.raw.eula_cn;
				  title.setText(getResources().getString(R.string.set_privacy));
				  break;
			case 1029:	// online help
				  id_resource = R.raw.help_online;
				  title.setText(getResources().getString(R.string.set_h_online));
				  break;
			}
		} 
		
        try {  
          BufferedReader in =  
                new BufferedReader(  
                        new InputStreamReader(  
                                getResources().openRawResource(  
                                        id_resource)));  
          String line;  
          
            // readLine strips line ends, so each line gets '\n' back, and the shown text always
            // ends with a newline. If an IOException occurs, whatever was read before it is still
            // shown.
            while ((line = in.readLine()) != null)  
                buffer.append(line).append('\n');  
            in.close();  
        } catch(IOException e) {  
  
        }  
		
        tv.setText(buffer);
        tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {			
			}
		});
	}
	
	public void chat_back(View v) {
		finish();
	}	
}

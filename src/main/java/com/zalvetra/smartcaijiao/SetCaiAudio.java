/*
 * Lets the user pick between two radio choices and stores the pick as the int "caijiaoaudiooff" in
 * the private "caijiao_cfg" preferences. onCreate reads the stored value and checks the matching
 * button. The listener keeps modeSetting in step with the selection. Only btn_set_save writes the
 * value back; btn_set_back leaves without saving.
 */
package com.zalvetra.smartcaijiao;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.privelor.wekings.R;

public class SetCaiAudio extends Activity {

	private RadioGroup	set_ref_sel = null; 
	private RadioButton set_ref_man = null;
	private RadioButton set_ref_auto = null;
	SharedPreferences 	mPreference = null;
	SharedPreferences.Editor mPreferenceEditor = null;
	/**
	 * Mirrors the checked button, 1 for set_ref_man and 0 for set_ref_auto; this is the value
	 * btn_set_save stores.
	 */
	private int 		modeSetting = 0;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_cai_audio);
		
		set_ref_sel = (RadioGroup) super.findViewById(R.id.set_refresh);
		set_ref_man = (RadioButton) super.findViewById(R.id.set_refresh_manual);
		set_ref_auto = (RadioButton) super.findViewById(R.id.set_refresh_auto);
		// The listener is attached before check() below, so when that call changes the selection
		// it also rewrites modeSetting to 0 or 1.
		set_ref_sel.setOnCheckedChangeListener(new OnCheckedChangeListenerImp());

		mPreference = getSharedPreferences("caijiao_cfg",
											Context.MODE_PRIVATE);
		modeSetting = mPreference.getInt("caijiaoaudiooff", 0);

		// Any positive stored value selects set_ref_man. Zero, a negative value or a missing key
		// (default 0) selects set_ref_auto.
		if(modeSetting > 0){
			set_ref_sel.check(set_ref_man.getId());
		} else {
			set_ref_sel.check(set_ref_auto.getId());
		}
	}

    public void btn_set_back(View v)
	{
		finish();
	}

    public void btn_set_save(View v)
	{
		mPreferenceEditor = mPreference.edit();
    	// Writes whatever modeSetting holds: the loaded value if the listener never fired,
    	// otherwise 0 or 1.
    	mPreferenceEditor.putInt("caijiaoaudiooff", modeSetting);
        mPreferenceEditor.commit();
        
        Toast.makeText(getApplicationContext(), "恭喜！保存设置成功。", Toast.LENGTH_SHORT).show();

	}
	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}

	private class OnCheckedChangeListenerImp implements RadioGroup.OnCheckedChangeListener 
	{		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) 
		{
			if (set_ref_man.getId() == checkedId){
				modeSetting = 1;
			}
			else if (set_ref_auto.getId() == checkedId){
				modeSetting = 0;
			}
		}
	}
}

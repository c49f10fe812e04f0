/*
 * Shows two radio choices backed by the int "caijiaophbkdisable" in the private "caijiao_cfg"
 * preferences, with set_ref_man meaning 0 and set_ref_auto meaning 1. onCreate loads the value and
 * checks the matching button. The listener tracks the selection in modeSetting. btn_set_save
 * commits it and shows a toast, while btn_set_back leaves without writing.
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

public class SetCaiPhbk extends Activity {

	private RadioGroup	set_ref_sel = null; 
	private RadioButton set_ref_man = null;
	private RadioButton set_ref_auto = null;
	SharedPreferences 	mPreference = null;
	SharedPreferences.Editor mPreferenceEditor = null;
	private int 		modeSetting = 0;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_cai_phbk);
		
		set_ref_sel = (RadioGroup) super.findViewById(R.id.set_refresh);
		set_ref_man = (RadioButton) super.findViewById(R.id.set_refresh_manual);
		set_ref_auto = (RadioButton) super.findViewById(R.id.set_refresh_auto);
		// Registered before check() below, so a selection change made by that call already updates
		// modeSetting.
		set_ref_sel.setOnCheckedChangeListener(new OnCheckedChangeListenerImp());

		mPreference = getSharedPreferences("caijiao_cfg",
											Context.MODE_PRIVATE);
		modeSetting = mPreference.getInt("caijiaophbkdisable", 0);

		// Zero, a negative value or an absent key (default 0) selects set_ref_man. Any positive
		// value selects set_ref_auto.
		if(modeSetting <= 0){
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
    	// Stores the loaded value unchanged if the listener never fired, otherwise the 0 or 1 it
    	// set.
    	mPreferenceEditor.putInt("caijiaophbkdisable", modeSetting);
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
				modeSetting = 0;
			}
			else if (set_ref_auto.getId() == checkedId){
				modeSetting = 1;
			}
		}
	}
}

/*
 * Edits a switch interval stored as the int "caifanswitchtime" in "caijiao_cfg". Exactly 60 is
 * shown as the manual choice; any other value is shown as automatic, with that number in the
 * field. The radio group enables the field only for automatic and sets modeSetting. btn_set_save
 * maps manual to 60 and clamps automatic input to 1..8760 before committing.
 */
package com.zalvetra.smartcaijiao;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.privelor.wekings.R;

public class SetFanSwitch extends Activity {

	private RadioGroup	set_ref_sel = null; 
	private RadioButton set_ref_man = null;
	private RadioButton set_ref_auto = null;
	
	private EditText 	mRefTim;
	
	SharedPreferences 	mPreference = null;
	SharedPreferences.Editor mPreferenceEditor = null;
	private int 		refresh_tim = -1;
	private int 		modeSetting = 0;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_fan_switch);
		
		mRefTim = (EditText)findViewById(R.id.refresh_auto_tim_edit);
		
		set_ref_sel = (RadioGroup) super.findViewById(R.id.set_refresh);
		set_ref_man = (RadioButton) super.findViewById(R.id.set_refresh_manual);
		set_ref_auto = (RadioButton) super.findViewById(R.id.set_refresh_auto);
		set_ref_sel.setOnCheckedChangeListener(new OnCheckedChangeListenerImp());

		mPreference = getSharedPreferences("caijiao_cfg",
											Context.MODE_PRIVATE);
		refresh_tim = mPreference.getInt("caifanswitchtime", 0);

		// Only 60 selects manual. The default 0 for a missing key falls to the automatic branch
		// and shows "0". Likewise, entering 60 in automatic mode saves 60, and the next visit
		// opens as manual.
		if(refresh_tim == 60){
			set_ref_sel.check(set_ref_man.getId());
			mRefTim.setEnabled(false);
		} else {
			set_ref_sel.check(set_ref_auto.getId());
			mRefTim.setText(String.format("%d", refresh_tim));
			modeSetting = 1;
		}
	}

    public void btn_set_back(View v)
	{
		finish();
	}

    public void btn_set_save(View v)
	{
    	if(modeSetting == 0){
    		// Manual is stored as the fixed value 60, which is the value onCreate checks for.
    		refresh_tim = 60;
    	} else if(modeSetting == 1){
    		//填入的数字，需要检查，检查不过，回填检查后的数字
			String text = mRefTim.getText().toString();
			try{
				refresh_tim = Integer.parseInt(text);
			} catch(NumberFormatException e) {
				refresh_tim = 0;
			}
			// Clamps to 1..8760: "0" or "abc" (parsed as 0) become 1, "9000" becomes 8760, and
			// "24" stays 24.
			if(refresh_tim < 1){
				refresh_tim = 1;
			} else if(refresh_tim > 8760){
				refresh_tim = 8760;
			}
			// Shows the clamped number so the field matches what is committed.
			mRefTim.setText(String.format("%d", refresh_tim));
    	}
		
		mPreferenceEditor = mPreference.edit();
    	mPreferenceEditor.putInt("caifanswitchtime", refresh_tim);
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
				mRefTim.setEnabled(false);
				modeSetting = 0;
			}
			else if (set_ref_auto.getId() == checkedId){
				mRefTim.setEnabled(true);
				modeSetting = 1;
			}
		}
	}
}

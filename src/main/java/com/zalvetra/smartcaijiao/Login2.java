/*
 * Recovers the stored login. The user sees the saved question read-only and types the answer; on a
 * match, the saved name and password are shown in disabled fields. All values come from the
 * caijiao_cfg preferences, where Login stores the name and password after a successful sign-in.
 */
package com.zalvetra.smartcaijiao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.privelor.wekings.R;

public class Login2 extends Activity {
	SharedPreferences mPreference = null;
	SharedPreferences.Editor mPreferenceEditor = null;
    private EditText mUser;
    private EditText mPassword;
    private EditText mPsdQuestion;
    private EditText mPsdAnswer;
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login2);
        
        mUser = (EditText) findViewById(R.id.login_user_edit);
        mPassword = (EditText) findViewById(R.id.login_local_no_edit);
        mPsdQuestion = (EditText) findViewById(R.id.signup_psd_question);
        mPsdAnswer = (EditText) findViewById(R.id.signup_psd_answer);
        
        mPreference = getSharedPreferences("caijiao_cfg", Context.MODE_PRIVATE);
        mPsdQuestion.setText(mPreference.getString("user_q", ""));
        // Only the answer field stays editable, while the question, name and password are for
        // display.
        mPsdQuestion.setEnabled(false);
        mUser.setEnabled(false);
        mPassword.setEnabled(false);
    }
    
    public void signup_now(View v) { 
    	// An empty answer clears any shown password and opens a dialog whose button only closes
    	// it.
    	if("".equals(mPsdAnswer.getText().toString())) {
    		  mPassword.setText("");
			  new AlertDialog.Builder(this)
				.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
				.setTitle("取回密码错误")
				.setMessage("密码提示答案不能为空，\n请输入后继续取回密码！")
				.setPositiveButton("去输入",
					new DialogInterface.OnClickListener() {		
				public void onClick(DialogInterface dialoginterface, int i) {
				}
				}).create().show();
    	}else {
    		String strInput = mPsdAnswer.getText().toString();
    		String strSaved = mPreference.getString("user_a", "");
    		// Exact, case-sensitive comparison. When no answer was saved, the default empty string
    		// can never match, because an empty input is already rejected above.
    		if(strSaved.equals(strInput)) {
    			mUser.setText(mPreference.getString("username", ""));
    			mPassword.setText(mPreference.getString("userpsd", ""));
    		}else {
    			// A wrong answer clears the password field so that a previously revealed password
    			// does not stay on screen.
    			mPassword.setText("");
    			new AlertDialog.Builder(Login2.this)
    				.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
    				.setTitle("取回密码错误")
    				.setMessage("密码提示答案不正确，\n请检查输入后继续取回密码！")
    				.setPositiveButton("重新输入",
    					new DialogInterface.OnClickListener() {		
    				public void onClick(DialogInterface dialoginterface, int i) {
    				}
    				}).create().show();
    		}
    	}
    }
    
    public void login_back(View v) {
    	this.finish();
    }

}

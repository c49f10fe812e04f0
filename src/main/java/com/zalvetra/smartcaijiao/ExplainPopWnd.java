/*
 * Wraps a PopupWindow that shows one text view inflated from R.layout.explain_wnd. Callers set its
 * text, show it anchored to a view's window, and close it. A tap on the text also dismisses it.
 */
package com.zalvetra.smartcaijiao;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privelor.wekings.R;

public class ExplainPopWnd {
	Activity mActivity;
	TextView textView;
	PopupWindow mPopupWindow;

	public ExplainPopWnd(Activity pActivity) {
		mActivity = pActivity;
	    LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.explain_wnd, null);
		// WRAP_CONTENT sizes the popup to fit its text.
		mPopupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textView = (TextView) popupView.findViewById(R.id.textViewExplain);
		textView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mPopupWindow.dismiss();
			}
		});
	}
	
	public void setText(String s){
		textView.setText(s);
	}
	
	public void showAtPos(View v, int gravity, int x, int y){
		// Always uses Gravity.BOTTOM; x and y are offsets from the window of v.
		mPopupWindow.showAtLocation(v, Gravity.BOTTOM, x, y);
	}
	
	public void close(){
		mPopupWindow.dismiss();
	}
}

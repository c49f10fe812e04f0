/*
 * Callback taking a Context and Intent, shaped like a broadcast receiver's onReceive.
 */
package com.zalvetra.toeflwords.service;

import android.content.Context;
import android.content.Intent;

public interface ConnectionListener {
	public void onReceive(Context context,Intent intent);
}

/*
 * Callback receiving port, type, and a byte buffer whose valid length is len.
 */
package com.zalvetra.toeflwords.service;

public interface HttpConnectionStateListener {
	public void httpStateChanged(int port,int type,byte[] data,int len);
}

/*
 * Callback passing an HttpHandler together with an integer state code.
 */
package com.zalvetra.toeflwords.service;

public interface HttpHandlerStateListener {
	public void setHttpResponseState(HttpHandler handler,int state);
}

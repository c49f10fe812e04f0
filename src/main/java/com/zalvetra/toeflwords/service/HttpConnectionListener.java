/*
 * Callback receiving an HttpHandler and an untyped result object at download end.
 */
package com.zalvetra.toeflwords.service;

public interface HttpConnectionListener {
	public void downloadEnd(HttpHandler handler,Object obj);
}

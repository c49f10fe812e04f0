/*
 * Sends one HTTP POST on a new thread. It posts the form, read as UTF-8 form-urlencoded, to url +
 * cmd and reads the whole response body as a UTF-8 string. Connect and read each time out after 10
 * s. The listener's downloadEnd is always called exactly once, from the worker thread, with the
 * text or with null after any IOException.
 */
package com.zalvetra.toeflwords.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.util.Log;

/**
 * Posts one form to the server on its own thread and hands the answer text (null when the
 * request failed) to the listener's downloadEnd, on that thread.
 */
public class HttpHandler implements Runnable {
	private static final String Tag = "HttpHandler";

	/**
	 * Public so that the listener can tell which command a finished request carried.
	 */
	public final String cmd;
	private final String url;
	private final String form;
	private final HttpConnectionListener listener;

	public HttpHandler(HttpConnectionListener listener, String url, String cmd, String form) {
		this.listener = listener;
		this.url = url;
		this.cmd = cmd;
		this.form = form;
	}

	public void start() {
		new Thread(this).start();
	}

	public void run() {
		String answer = null;
		try {
			// The command is appended directly to the base URL, so url must end where a command
			// can follow.
			HttpURLConnection con = (HttpURLConnection) new URL(url + cmd).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			// Enabling output makes HttpURLConnection send the request as a POST.
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = con.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			InputStream in = con.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			// read returns -1 at end of stream, and never 0 for a non-empty buffer, so this loop
			// copies the whole body.
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			in.close();
			con.disconnect();
			answer = buf.toString("UTF-8");
		} catch (IOException e) {
			// Timeouts and HTTP error statuses (getInputStream throws for those) end up here and
			// leave answer null.
			Log.e(Tag, "", e);
		}
		// Reached on success and on failure alike, so the listener always learns that the request
		// ended.
		listener.downloadEnd(this, answer);
	}
}

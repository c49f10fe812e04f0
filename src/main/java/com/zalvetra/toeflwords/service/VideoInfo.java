/*
 * Package-private plain record of video metadata; the start time is kept as a string.
 */
package com.zalvetra.toeflwords.service;

class VideoInfo{
	public int vID;
	public String vName;
	public int vType;
	public int vDurate;
	public int vDriverID;
	public int vTimeID;
	public int vFileSize;
	public String vStartTime;
}

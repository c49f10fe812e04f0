package com.zalvetra.toeflwords.service;

/**
 * Package-private holder for one sample; vTime stays an unparsed string.
 */
class SensorInfo{
	public int vID;
	public float vLatitude;
	public float vLongitude;
	public float vHeight;
	public float vRoll;	//前后加速 滚动
	public float vPitch;	//左右加速	俯仰
	public float vYaw;	    //方向（角度）
	public float vSpeed;
	public float vAccX;	//重力加速xyz
	public float vAccY;	//重力加速xyz
	public float vAccZ;	//重力加速xyz
	public float vAccuracy;
	public String vTime;
}

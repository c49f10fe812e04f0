package com.privelor.car;

/**
 * 主要用于车辆的位置事件监听
 *
 */
public interface CarPositionChangedListener {
	/**
	 * @param img 图像数据
	 * @param pos 检测结果
	 * @param piWidth 预览宽度
	 * @param piHeight 预览高度
	 */
	void ObjPositionChanged(int[] img, long[] pos, int piWidth, int piHeight);
	/**
	 * @param apha 设备姿态角（度）
	 * @param pitch 设备姿态角（度）
	 * @param roll 设备姿态角（度）
	 */
	void setMobilePos(float apha, float pitch, float roll);
	
	/**
	 * AhdDrawView takes dc as the box count and dt as the frame number; it ignores the other
	 * arguments.
	 */
	void CarPositionChanged(int x0,int y0,int width,int height,int dc,int dt);
	
}

package com.privelor.car;

import android.hardware.Camera;

class StreamIt implements Camera.PreviewCallback
{
	public boolean bCopyPermit = true;
	public void onPreviewFrame(byte[] in, Camera camera)
	{
		// Every frame is copied into the spare buffer; only the start of a Kit thread is gated by
		// bCopyPermit.
		if(AndroidVideo.mPreviewRunning) {
			// 步骤1、选择chain
			AndroidVideo.bufFrameChain[1-AndroidVideo.mChainIdx].clear();
			// 数据复制
			AndroidVideo.bufFrameChain[1-AndroidVideo.mChainIdx].put(in);
			// 处理
			if(bCopyPermit)
			{
				// 线程启动标志，防止重复启动线程
				bCopyPermit = false;

				// 启动处理线程
				new Thread(AndroidVideo.kit).start();
			}
		}
	}
}

/*
 * Java wrapper around a native object. The constructor creates it from a frame-difference value,
 * setParameterHC passes the frame size, the count methods pass a grayscale buffer's backing array
 * plus output arrays, and release destroys it and zeroes the handle.
 */
package org.opencv.samples.facedetect;

import java.nio.ByteBuffer;

public class DetectionTrackerHC {
    private long mNativeObj = 0;

    public DetectionTrackerHC(int frameDiff) {
        mNativeObj = nativeCreateObjectHC(frameDiff);
    }
    
    public long nativeCountHuman(ByteBuffer addr_gray, long[] data) {

    	// array() throws for buffers without an accessible backing array, such as direct
    	// ByteBuffers, so callers must pass heap buffers.
    	return nativeCountHuman(mNativeObj, addr_gray.array(), data);
    	
    }
    
    public long nativeCountOut(ByteBuffer addr_gray,long[] data,int []point) {
    	return nativeCountOut(mNativeObj,addr_gray.array(),data,point);
    }
    
    public void setParameterHC(int width, int height,int bytes) {
    	nativeSetParameterHC(mNativeObj,width,height,bytes);
    }

    public void release() {
        nativeDestroyObjectHC(mNativeObj);
        mNativeObj = 0;
    }
    
    private static native long nativeCreateObjectHC(long FrameDiff);
    
    private static native long nativeSetParameterHC(long ptr,long W,long H,long bytes);

    private static native void nativeDestroyObjectHC(long thiz);

    private static native long nativeCountHuman(long thiz, byte[] data, long[] point);

    private static native long nativeCountOut(long thiz,byte[] data,long[] inf,int[] points);
}

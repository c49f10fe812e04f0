package com.zalvetra.smartcaijiao;

/**
 * A generic callable that takes any number of untyped arguments and returns an untyped result.
 */
public interface Function {
	
	/**
	 * 目标函数
	 */
	public Object apply(Object... args);
}

/*
 * Exposes five native string getters from the zkbone library through a lazily created singleton.
 */
package com.zk.app.api;

class NativeLib {

	public native String k1();
	public native String a2();
	public native String k2();
	public native String a3();
	public native String s1();
	
	private static NativeLib instance;

	private NativeLib() {}

	public static NativeLib getInstance() {
		// Creation is unsynchronised, but the object holds no state, so an extra instance from
		// concurrent first calls changes nothing.
		if (instance == null)
			instance = new NativeLib();
		return instance;
	}
	
	static {
		// The library loads when the class is initialised, before any native method can be called.
		System.loadLibrary("zkbone");
	}
}

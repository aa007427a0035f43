/*
 * Stand-in for the sign-in SDK's login listener (the SDK is not to be had here).
 */
package com.ledi.util;

public interface CallbackListener {
	void loginReback(String ssionid, String uid);

	void loginBackKey(boolean islogin);

	boolean init(boolean isload);
}

/*
 * Stand-in for the sign-in and billing SDK's listener for leaving its login
 * screen and for payments (the SDK is not to be had here).
 */
package com.ledi.util;

public interface LoadPayCallBackLinstener {
	void isloadBack(boolean isLoad);

	void isPayBack(boolean isPay);
}

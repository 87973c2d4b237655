/*
 * Stand-in for the iFlytek speech SDK (a microphone and a cloud recognizer, not served here).
 */
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}

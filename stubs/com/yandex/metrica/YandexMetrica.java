/*
 * Stand-in for the analytics SDK (not available here): only the calls the app makes; events are
 * written to the log instead of being sent anywhere.
 */
package com.yandex.metrica;

import android.util.Log;

public class YandexMetrica {
	public static void reportEvent(String eventName) {
		Log.d("YandexMetrica", eventName);
	}

	public static void reportEvent(String eventName, String jsonValue) {
		Log.d("YandexMetrica", eventName + " " + jsonValue);
	}
}

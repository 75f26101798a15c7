/*
 * Stand-in for the push SDK's service base class (the SDK is not available here). Nothing delivers
 * pushes by itself: a test or a caller builds a RemoteMessage and calls onMessageReceived directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onMessageReceived(RemoteMessage message) {
	}

	public void onNewToken(String token) {
	}
}

/*
 * Exercises the push message service under Robolectric against the local server from the base
 * class. push builds a data map and hands it straight to onMessageReceived, and shown reads the
 * posted notifications back from the shadow NotificationManager. One test follows a tapped
 * notification through the camera screen, a sign-in and the screens opened after it. The others
 * check which messages post nothing, that every notification's tap intent keeps its own camera,
 * and when a new token reaches the server.
 */
package ru.velsania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFcmListenerServiceTest extends ServerTestCase {
	private final MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);

	/**
	 * Arguments alternate key and value, so an odd count reads past the end at i + 1; only the
	 * data map varies, the sender is fixed.
	 */
	private void push(String... keysAndValues) {
		Map<String, String> data = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			data.put(keysAndValues[i], keysAndValues[i + 1]);
		service.onMessageReceived(new RemoteMessage("sender", data));
	}

	private List<Notification> shown() {
		return shadowOf((NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void tappedPushSignsInAgainAndOpensTheCameraAtItsTimeAndTheEventImage() {
		// The push SDK delivers to the service the manifest registers for its message event.
		Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(service.getPackageName());
		// The message-event intent must resolve to this class, or real pushes would never reach
		// it.
		assertEquals(MyFcmListenerService.class.getName(), service.getPackageManager().resolveService(event, 0).serviceInfo.name);
		// The address uses this test's random server port, and the stored login and password are
		// what the sign-in after the tap is expected to succeed with.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).edit()
				.putString("serverAddress", "127.0.0.1:" + server.getPort())
				.putString("login", "user1").putString("password", "pass1").commit();
		push("message", "Движение: Двор", "EventID", "1003", "CameraID", "102", "Time", "1700000000", "ImageEventID", "1003");

		// Channel, text and tap target all come from the single message pushed above.
		Notification n = shown().get(0);
		assertEquals("my_channel_01", n.getChannelId());
		assertEquals("Движение: Двор", n.extras.getString(NotificationCompat.EXTRA_TEXT));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(CameraScrollviewActivity.class.getName(), tap.getComponent().getClassName());

		// setup runs the whole lifecycle; opened from the tap, the camera screen's first started
		// activity is the sign-in screen.
		CameraScrollviewActivity csa = Robolectric.buildActivity(CameraScrollviewActivity.class, tap).setup().get();
		Intent toLogin = shadowOf(csa).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		// The sign-in runs off the main thread, so the main looper is idled until the screen
		// finishes.
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		// Returning the sign-in result as if the started activity came back is what makes the
		// camera screen open the image and the player.
		shadowOf(csa).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		// Robolectric hands started activities back newest first: the image, then the player.
		Intent image = shadowOf(csa).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), image.getComponent().getClassName());
		assertEquals(1003, image.getLongExtra("ImageEventID", 0));
		Intent player = shadowOf(csa).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(102, player.getIntExtra("cameraID", 0));
		// Time counts seconds since the epoch and arrives as year, month, day, hour, minute and
		// second digits, matching the instant in UTC.
		assertEquals("20231114221320", player.getStringExtra("requiredArchiveDateString"));
	}

	@Test
	public void repeatedOrPlainPushesAndPushesDuringCameraAdditionShowNothing() {
		push("message", "Движение", "EventID", "2001");
		push("message", "Движение", "EventID", "2001");
		push("message", "Движение", "EventID", "2000");
		push("EventID", "2002");
		// Of these four pushes only the first 2001 posts: its repeat, the lower id 2000 and the
		// push without a message show nothing.
		assertEquals(1, shown().size());

		// The flag is static, so finally clears it even if the push throws, keeping later pushes
		// and tests unmuted.
		AddCameraActivationActivity.addCameraIsActive = true;
		try {
			push("message", "Движение", "EventID", "2003");
		} finally {
			AddCameraActivationActivity.addCameraIsActive = false;
		}
		// Reusing 2003 after the suppressed push still posts, bringing the total to 2.
		push("message", "Нет сигнала", "EventID", "2003");
		assertEquals(2, shown().size());
	}

	@Test
	public void eachNotificationOpensItsOwnCamera() {
		// Far more notifications than the 100 request codes once drawn at random.
		for (int i = 1; i <= 200; i++)
			push("message", "Камера " + i, "EventID", "" + (3000 + i), "CameraID", "" + i);
		// Each notification's text must name the camera in its own tap intent, so no pending
		// intent's extras were replaced by another's.
		for (Notification n : shown())
			assertEquals(n.extras.getString(NotificationCompat.EXTRA_TEXT),
					"Камера " + shadowOf(n.contentIntent).getSavedIntent().getIntExtra("CameraID", 0));
	}

	@Test
	public void newTokenReachesTheServerOnceOneIsSet() {
		APIClient.setServerAddress(null);
		service.onNewToken("token-1");
		// lastRequest gives null when the server logged no request to that path with a query
		// string.
		assertNull(lastRequest("/api/setAndroidToken"));

		APIClient.setServerAddress("127.0.0.1:" + server.getPort());
		login("user1", "pass1");
		service.onNewToken("token-2");
		// Once an address is set and a user is signed in, the new token travels in the request's
		// query.
		assertTrue(lastRequest("/api/setAndroidToken").contains("Token=token-2"));
	}
}

package org.cyberix.android.app.lib_customizationService.example;

import static org.cyberix.appservice.SettingsService.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import org.cyberix.appservice.SettingsService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example, not a test: ExampleCustomizationService talks to the stand-in of its peer (stubs/org/cyberix/appservice).
 * It prints each command the peer sends and the replies the peer gets. Run:
 * mvn -q -o test -Dtest=CustomizationExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CustomizationExample {
	private final SettingsService peer = new SettingsService();
	/**
	 * Index in peer.received of the first reply not printed yet.
	 */
	private int shown;

	@Test
	public void run() throws RemoteException {
		Application app = RuntimeEnvironment.getApplication();
		// bindService hands over the peer's Messenger in place of the other app's service.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("org.cyberix.appservice", "org.cyberix.appservice.SettingsService"), peer.onBind(null));
		// The app's receiver starts the service on a broadcast it is registered for; it binds and says HELLO.
		new ExampleCustomizationService.Listener().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The intent the receiver passed to startService, so the service runs as the broadcast
		// started it.
		Robolectric.buildService(ExampleCustomizationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		print("(bind)");

		command(SETTING_LIST_GET, null, null);
		command(SETTING_GET, "quality", null);
		command(SETTING_GET, "brightness", null);
		command(SETTING_SET, "quality", "high");
		// "ultra" is not one of the qualities and is refused.
		command(SETTING_SET, "quality", "ultra");
		// "version" is read-only and is refused.
		command(SETTING_SET, "version", "2.0");
		command(DEFAULT_SETTING_GET, "quality", null);
		command(SETTING_RESET_TO_DEFAULT, "quality", null);
		command(SETTING_GET, "quality", null);
		command(SESSION_START, null, null);
		// Inside the session this change is held back, so the next GET still reads the old volume.
		command(SETTING_SET, "volume", "8");
		command(SETTING_GET, "volume", null);
		command(SESSION_APPLY, null, null);
		command(SETTING_GET, "volume", null);
		command(UNBIND, null, null);
		System.out.println("client unbound: " + shadowOf(app).getUnboundServiceConnections().size());
	}

	private void command(int what, String name, String value) throws RemoteException {
		peer.send(what, name, value);
		// what must be a valid index into NAMES.
		print(NAMES[what] + (name != null ? " " + name : "") + (value != null ? "=" + value : ""));
	}

	private void print(String command) {
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("peer -> " + command);
		// Nothing new arrived since the last print, so the command got no reply.
		if (shown == peer.received.size())
			System.out.println("     <- (no reply)");
		for (; shown < peer.received.size(); shown++)
			System.out.println("     <- " + describe(peer.received.get(shown)));
	}
}

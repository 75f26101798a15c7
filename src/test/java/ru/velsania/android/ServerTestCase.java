package ru.velsania.android;

import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import server.VideoServer;

/** Base of the tests that run the app against the server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
	protected VideoServer server;

	@Before
	public void startServer() {
		// The app's static state outlives the activities of an earlier test.
		AddCameraActivationActivity.addCameraIsActive = false;
		CameraScrollviewActivity.thisActivity = null;
		// The server is started fresh for each test. The app's address is built from the port the
		// server reports.
		server = VideoServer.start(0);
		APIClient.setServerAddress("127.0.0.1:" + server.getPort());
	}

	@After
	public void stopServer() {
		// Signs out before the server stops, so no session carries over into the next test.
		APIClient.logout();
		server.stop();
	}

	protected void login(String login, String password) {
		if (!APIClient.login(login, password, null, new StringBuilder()))
			fail("login " + login);
	}

	/** Runs the main looper until the condition holds (background tasks run on their own threads). */
	protected static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					fail("timed out");
				// Runs results that background tasks posted to the main thread.
				ShadowLooper.idleMainLooper();
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// fail() throws AssertionError, which is not an Exception, so timeouts pass through
			// unwrapped.
			throw new AssertionError(e);
		}
		// One more run of the looper for callbacks posted after the condition turned true.
		ShadowLooper.idleMainLooper();
	}

	protected String lastRequest(String path) {
		String found = null;
		// Keeps the last match. Requiring "?" after the path stops "/api/x" from matching
		// "/api/xy?…". Returns null when there is no match.
		for (String r : server.requests())
			if (r.startsWith(path + "?"))
				found = r;
		return found;
	}
}

/*
 * Drives the app's screens under Robolectric against the local test server (the inherited server
 * field) and checks the UI, the stored preferences and the server's request log. Most tests follow
 * one path: start builds the launcher list activity, loginScreen takes the login intent the list
 * started for result, signIn fills and submits the form, and backToList hands the login result
 * back to the list. The fields controller, csa and loginIntent carry that state between the
 * helpers and the @After method. await polls a condition while advancing the main looper's clock,
 * since the app posts delayed work and plays video on other threads.
 */
package ru.velsania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

import ru.velsania.forpostplayer.ForpostPlayer;

/** The app as a user meets it: the launcher, the login screen and the camera list, on the server stand-in. */
public class CameraListTest extends ServerTestCase {
	/**
	 * Kept so a test can send configuration changes, new intents and pause/resume to the same list
	 * activity it started.
	 */
	ActivityController<CameraScrollviewActivity> controller;
	CameraScrollviewActivity csa;
	/**
	 * Non-null only while the list is waiting for a login result: set by loginScreen, cleared by
	 * backToList, and read by cancelPendingLogin.
	 */
	Intent loginIntent;

	/** Launches the launcher activity; with no session it must open the login screen. */
	LoginActivity start(Intent launch) {
		// setup() runs the activity through create, start and resume, and with no session that is
		// enough for the list to start the login screen for result.
		controller = (launch == null ? Robolectric.buildActivity(CameraScrollviewActivity.class)
				: Robolectric.buildActivity(CameraScrollviewActivity.class, launch)).setup();
		csa = controller.get();
		return loginScreen();
	}

	LoginActivity loginScreen() {
		// Reading the next started activity removes it from the shadow's queue, so each call sees
		// the next start; request code 1 is the login code the list uses, and the same intent must
		// later be passed to receiveResult.
		ShadowActivity.IntentForResult started = shadowOf(csa).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.requestCode);
		loginIntent = started.intent;
		return Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
	}

	/**
	 * Returns right after the click, so callers must await whatever the sign-in leads to.
	 */
	void signIn(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.server_address)).setText("127.0.0.1:" + server.getPort());
		((EditText) login.findViewById(R.id.login)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.sign_in_button).performClick();
	}

	/** Hands the login screen's result back to the list (the host's part). */
	void backToList(LoginActivity login) {
		// The login screen has set its result once it is finishing, so the result code and intent
		// read below are final.
		await(login::isFinishing);
		// Delivered as the list's onActivityResult for the pending login intent, with the code and
		// data the login screen set.
		shadowOf(csa).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		loginIntent = null;
	}

	/**
	 * Shortcut for tests that start on the list: signs in as user1 and waits until cameras 101 and
	 * 102 both play.
	 */
	void signInToList() {
		LoginActivity login = start(null);
		signIn(login, "user1", "pass1");
		backToList(login);
		await(() -> playing(101, 102));
	}

	@Before
	public void bigCodecBuffers() {	// Robolectric's pass-through codec has 512-byte buffers; a device decodes whole frames
		// Registers a decoder for video/avc with 65536-byte input and output buffers that copies
		// each input buffer to the output unchanged.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
	}

	@After
	public void cancelPendingLogin() {
		if (loginIntent != null)	// the list keeps a login screen pending until it has its result
			shadowOf(csa).receiveResult(loginIntent, Activity.RESULT_CANCELED, null);
		// csa stays null when a test never built the list, so there are no players to stop.
		if (csa != null)
			csa.stopCurrentPlayers();
	}

	/** Like waitFor, with the main looper's clock moving on too (the list posts delayed work), and
	 * 40 s for the players, which wait 2 s for a surface and share the CPU with everything else. */
	static void await(Callable<Boolean> condition) {
		// One deadline for the whole wait: 40000 ms of wall time.
		long end = System.currentTimeMillis() + 40000;
		try {
			while (!condition.call()) {
				// Checked only after the condition fails, so a condition that becomes true exactly
				// at the deadline still passes.
				assertTrue("timed out", System.currentTimeMillis() < end);
				// Each round moves the looper's clock 100 ms and runs what fell due, while the 20
				// ms sleep gives the player and network threads real time.
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// Exceptions thrown by the condition or by sleep become assertion failures; the
			// timeout's AssertionError is an Error, not an Exception, so it passes through
			// unwrapped.
			throw new AssertionError(e);
		}
	}

	/** Whether the cells of these cameras play (a cell's cover goes when its picture starts). */
	boolean playing(Integer... cameraIDs) {
		// Every fragment in the manager is cast to a page fragment, so this holds only while the
		// list shows nothing but pages.
		List<Integer> ids = new ArrayList<>();
		for (Fragment f : csa.getSupportFragmentManager().getFragments()) {
			CameraScrollviewActivity.ScreenSlidePageFragment page = (CameraScrollviewActivity.ScreenSlidePageFragment) f;
			// A camera counts only when its cell has a player, the player is started and the
			// cell's cover is GONE; the id comes from the page's cameraIDs at the same index.
			for (int i = 0; page.players != null && i < page.players.length; i++)
				if (page.players[i] != null && page.players[i].isStarted() && page.imageViews[i].getVisibility() == View.GONE)
					ids.add(page.cameraIDs.optInt(i));
		}
		// containsAll, so other playing cameras and repeated ids don't matter: playing(101) is
		// true while 101 and 102 both play.
		return ids.containsAll(Arrays.asList(cameraIDs));
	}

	/** The category list's rows. */
	List<String> categories() {
		// Rows sit at even child indices; the odd children are skipped, and each row's first child
		// is the TextView holding the category name.
		LinearLayout layout = csa.findViewById(R.id.categories_layout);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < layout.getChildCount(); i += 2)
			names.add(((TextView) ((LinearLayout) layout.getChildAt(i)).getChildAt(0)).getText().toString());
		return names;
	}

	/**
	 * Counts logged request paths starting with the prefix, for example "/rtsp/" counts stream
	 * requests.
	 */
	int count(String path) {
		int n = 0;
		for (String r : server.requests())
			if (r.startsWith(path))
				n++;
		return n;
	}

	/**
	 * The same preferences file the app writes its settings and account data to, opened in private
	 * mode 0.
	 */
	SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0);
	}

	@Test
	public void startsOnLoginAndShowsPlayingCamerasByCategory() {
		LoginActivity login = start(null);
		assertEquals(View.VISIBLE, login.findViewById(R.id.form).getVisibility());
		signIn(login, "user1", "pass1");
		backToList(login);
		await(() -> playing(101, 102));
		assertEquals("[Офис, Склад]", categories().toString());
		// The first page holds two cameras, so two stream requests come from its two cells.
		assertEquals(2, count("/rtsp/"));
		assertTrue(lastRequest("/api/getTranslationURL").contains("LightStream=1"));	// two cameras a page
		// A successful manual sign-in stores the login, switches autologin on and records the
		// account in loginSettings.
		assertEquals("user1", prefs().getString("login", ""));
		assertTrue(prefs().getBoolean("autologin", false));
		assertTrue(prefs().getString("loginSettings", "").contains("user1"));
	}

	@Test
	public void emptyLoginAndWrongPasswordShowErrors() {
		LoginActivity login = start(null);
		signIn(login, "", "pass1");
		// An empty login is rejected on the form, before any request reaches the server.
		assertEquals("Заполните это поле", ((EditText) login.findViewById(R.id.login)).getError().toString());
		assertNull(lastRequest("/api/login"));

		signIn(login, "user1", "wrong");
		// A wrong password ends in an alert dialog, while the form stays visible and the screen
		// stays open.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Неверный логин или пароль", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.form).getVisibility());
		assertFalse(login.isFinishing());
	}

	@Test
	public void passwordRecoveryShowsTheAnswer() {
		LoginActivity login = start(null);
		((EditText) login.findViewById(R.id.server_address)).setText("127.0.0.1:" + server.getPort());
		login.findViewById(R.id.recover_password_button).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("user1@example.com");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waiting for a dialog other than the question dialog means the server's answer has
		// arrived.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		assertEquals(login.getString(R.string.login_password_recovery_sent), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The @ in the address reaches the server URL-encoded as %40.
		assertTrue(lastRequest("/api/remember").contains("Email=user1%40example.com"));
	}

	@Test
	public void storedAccountSignsInByItself() {
		// Stored server, credentials and autologin=true let the login screen sign in without
		// showing its form.
		prefs().edit().putString("serverAddress", "127.0.0.1:" + server.getPort()).putString("login", "user1")
				.putString("password", "pass1").putBoolean("autologin", true).commit();
		LoginActivity login = start(null);	// autologin
		assertEquals(View.GONE, login.findViewById(R.id.form).getVisibility());
		backToList(login);
		await(() -> playing(101, 102));

		// Autologin is switched off before the relogin, yet the asserts below still expect the
		// form hidden and a second sign-in with the stored password.
		prefs().edit().putBoolean("autologin", false).commit();
		// The incomingCall extra makes the list drop its session and open the login screen again.
		controller.newIntent(new Intent().putExtra("incomingCall", true));	// relogin
		assertNull(APIClient.getSessionID());
		login = loginScreen();
		assertEquals(View.GONE, login.findViewById(R.id.form).getVisibility());
		backToList(login);
		await(() -> playing(101, 102));
		// One login request for the first start and one for the relogin.
		assertEquals(2, count("/api/login?Login=user1&Password=pass1"));
	}

	@Test
	public void emptyCameraListLogsInAgainThenOffersAddCamera() {
		LoginActivity login = start(null);
		signIn(login, "user3", "pass3");
		// For user3 the server asks for an extra token, which the app requests through a dialog.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);	// the server asks for a token
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("1234");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		backToList(login);
		await(() -> csa.findViewById(R.id.add_camera_layout).getVisibility() == View.VISIBLE);
		// The list's own retry, in order: the session goes, the account signs in again, the cameras are
		// asked for again. Logins aren't counted: the security-mode read that runs beside it may sign in
		// once more when it meets the closed session.
		String log = String.join("\n", server.requests());
		assertTrue(log, log.matches("(?s).*\n/api/logout\\?.*\n/api/login\\?Login=user3&Password=pass3&AuthToken=1234.*\n/api/getCameras\\?.*"));
	}

	@Test
	public void categoryModes() {
		// login comes from the base class and opens a session without the UI, so each new list
		// below loads straight away.
		login("user1", "pass1");
		// Each case holds the categories reply, the expected category rows, the number of
		// getCameras requests made while that list loads, and the JSON of the "Склад" category. In
		// the second case, for example, 999 is dropped from "Склад", the empty category shows no
		// row, and one getCameras request is made.
		String[][] cases = {
				{ null, "[Офис, Склад]", "0", "[103,105]" },
				{ "{\"Categories\":{\"Склад\":[105,999],\"Офис\":[101],\"Пусто\":[]}}", "[Офис, Склад]", "1", "[105]" },
				{ "{\"Я\":[105],\"А\":[101,102],\"CategoryModeIsActive\":1}", "[Я, А]", "1", "null" },
				{ "{\"Categories\":{}}", "[Офис, Склад]", "1", "[103,105]" } };	// grouped by AccountObjectName
		for (String[] c : cases) {
			// Set before the list is built so its load sees this reply; before isolates this
			// list's own requests from earlier ones.
			server.categoriesReply = c[0];
			int before = count("/api/getCameras?");
			csa = Robolectric.buildActivity(CameraScrollviewActivity.class).setup().get();	// a session: it loads
			await(() -> !categories().isEmpty());
			assertEquals(c[1], categories().toString());
			assertEquals(c[2], "" + (count("/api/getCameras?") - before));
			// optJSONArray returns null for a missing key, which the concatenation turns into the
			// text "null" expected in the third case.
			assertEquals(c[3], "" + csa.cameraCategories.optJSONArray("Склад"));
		}
	}

	@Test
	public void aCameraWithoutAStreamLeavesTheOthersInTheirOwnCells() {
		login("user1", "pass1");
		server.categoriesReply = "{\"Офис\":[999,101],\"CategoryModeIsActive\":1}";	// kept as it is: 999 is no camera of this account
		controller = Robolectric.buildActivity(CameraScrollviewActivity.class).setup();
		csa = controller.get();
		await(() -> playing(101));
		csa.stopCurrentPlayers();	// 999 has no cell

		// Rotating the list to landscape makes it start the fullscreen grid for result, whose
		// intent is taken below.
		Configuration land = new Configuration(csa.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(land);
		ShadowLooper.idleMainLooper();
		ActivityController<CameraScrollviewFullscreenActivity> grid = Robolectric.buildActivity(CameraScrollviewFullscreenActivity.class,
				shadowOf(csa).getNextStartedActivityForResult().intent).setup();
		// The grid's first page keeps the reply's order: index 0 is 999, which has no stream, and
		// index 1 is 101.
		ForpostPlayer[] players = ((CameraScrollviewFullscreenActivity.ScreenSlidePageFragment) grid.get().getSupportFragmentManager().getFragments().get(0)).players;
		await(() -> players[1].isStarted());
		assertFalse(players[0].isStarted());
		grid.pause().stop().destroy();	// leaving the grid stops its players
		assertFalse(players[1].isStarted());
	}

	@Test
	public void gridSizeChangesCamerasPerPage() {
		signInToList();
		// Three pages at the default grid; after choosing 1x1 there are five, one camera each.
		assertEquals(3, csa.mPager.getAdapter().getCount());
		csa.findViewById(R.id.camera_grid_button).performClick();
		LinearLayout grids = csa.findViewById(R.id.grids_layout);
		assertEquals(View.VISIBLE, grids.getVisibility());
		grids.getChildAt(0).performClick();	// 1x1
		assertEquals(View.GONE, grids.getVisibility());
		assertEquals(5, csa.mPager.getAdapter().getCount());
		// The chosen grid size is stored, so later starts of the list use it.
		assertEquals(1, prefs().getInt("GridRows", 0));
		await(() -> lastRequest("/api/getTranslationURL").contains("LightStream=0"));	// one camera a page
		await(() -> playing(101));
	}

	@Test
	public void categoriesCollapseAndJump() {
		signInToList();
		csa.findViewById(R.id.collapse_categories_button).performClick();
		assertEquals(View.VISIBLE, csa.findViewById(R.id.categories_scrollview).getVisibility());
		assertEquals(View.GONE, csa.mPager.getVisibility());
		LinearLayout rows = csa.findViewById(R.id.categories_layout);
		// Child 2 is the second row, since rows sit at even indices; an ACTION_UP touch acts as
		// the tap and jumps the pager to that category's page.
		rows.getChildAt(2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));	// Склад
		assertEquals(2, csa.mPager.getCurrentItem());
		await(() -> playing(103));
		assertEquals(View.GONE, csa.findViewById(R.id.categories_scrollview).getVisibility());
		assertEquals(View.VISIBLE, csa.mPager.getVisibility());
	}

	@Test
	public void searchOpensTheChosenCamera() {
		signInToList();
		// What the SearchView sends through the manifest's searchable (Robolectric's SearchManager has none).
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(csa, CameraSearchActivity.class).putExtra(SearchManager.QUERY, "ДВ");
		CameraSearchActivity found = Robolectric.buildActivity(CameraSearchActivity.class, search).setup().get();
		ListView list = found.findViewById(R.id.search_listview);
		// The query "ДВ" matches exactly one camera of the account.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		// The chosen camera is opened from the list activity, not the search screen, with its id
		// 102 passed as cameraID.
		ShadowActivity.IntentForResult player = shadowOf(csa).getNextStartedActivityForResult();
		assertEquals(MainActivity.class.getName(), player.intent.getComponent().getClassName());
		assertEquals(102, player.intent.getIntExtra("cameraID", 0));
		assertTrue(found.isFinishing());
	}

	@Test
	public void rotatingOpensTheFullscreenGrid() {
		signInToList();
		Configuration land = new Configuration(csa.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(land);
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult grid = shadowOf(csa).getNextStartedActivityForResult();
		assertEquals(CameraScrollviewFullscreenActivity.class.getName(), grid.intent.getComponent().getClassName());
		// The grid receives the current page's camera ids as a JSON array string.
		assertEquals("[101,102]", grid.intent.getStringExtra("CameraIDs"));
		Robolectric.buildActivity(CameraScrollviewFullscreenActivity.class, grid.intent).setup();
		// The grid's two cells add two stream requests to the list's two.
		await(() -> count("/rtsp/") == 4);
	}

	@Test
	public void drawerOpensScreensAndExitReturnsToLogin() {
		signInToList();
		csa.findViewById(R.id.nav_button).performClick();
		DrawerLayout drawer = csa.findViewById(R.id.drawer_layout);
		await(() -> {
			drawer.computeScroll();	// the frames Robolectric doesn't draw
			return drawer.isDrawerOpen(GravityCompat.START);
		});
		NavigationView nav = csa.findViewById(R.id.nav_view);
		nav.getMenu().performIdentifierAction(R.id.nav_events, 0);
		ShadowActivity.IntentForResult events = shadowOf(csa).getNextStartedActivityForResult();
		assertEquals(EventListActivity.class.getName(), events.intent.getComponent().getClassName());
		// The events screen is started for result with request code 4.
		assertEquals(4, events.requestCode);

		// Exit ends the session and switches autologin off, so the login screen comes back with
		// its form shown and the login filled in.
		nav.getMenu().performIdentifierAction(R.id.nav_exit, 0);
		assertNull(APIClient.getSessionID());
		assertFalse(prefs().getBoolean("autologin", true));
		LoginActivity login = loginScreen();
		assertEquals(View.VISIBLE, login.findViewById(R.id.form).getVisibility());
		assertEquals("user1", ((EditText) login.findViewById(R.id.login)).getText().toString());
	}

	@Test
	public void requiredPasswordChangeOpensThePasswordScreen() {
		LoginActivity login = start(null);
		signIn(login, "user4", "pass4");
		await(login::isFinishing);
		// user4 must change the password: the login screen finishes and starts the password screen
		// with requirePassword set.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(PasswordSettingsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("requirePassword", false));
	}

	@Test
	public void appStartsAreCountedAndTheRatingPromptShowsAfterLogin() throws Exception {
		Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);	// the host's part: Robolectric skips manifest providers
		LoginActivity login = start(null);
		assertEquals("2.5.6", prefs().getString("appStartLatestVersion", null));	// ApplicationObserver, through VideoApp
		assertTrue(prefs().getLong("appStartCount", 0) >= 1);
		// Six starts, the first one 7200 seconds ago (in epoch seconds), is enough for the rating
		// dialog to show once the login result reaches the list.
		prefs().edit().putLong("appStartCount", 6).putLong("appStartFirstTime", System.currentTimeMillis() / 1000 - 7200).commit();
		signIn(login, "user1", "pass1");
		backToList(login);
		Dialog rank = ShadowDialog.getLatestDialog();
		assertTrue(rank.isShowing());
		assertNotNull(rank.findViewById(R.id.rank_ratingbar));
		rank.findViewById(R.id.rank_cancel_button).performClick();	// the dialog is static: leave it closed

		// Sets the flag the notice depends on before calling its static show method.
		APIClient.userSettings.put("BlockAppForDrUsers", 1);
		CameraScrollviewActivity.showDomruDialog();	// the notice has a dialog of its own
		Dialog notice = ShadowDialog.getLatestDialog();
		assertNotNull(notice.findViewById(R.id.install_popup_button));
		notice.dismiss();
	}

	@Test
	public void securityModeButtonFollowsTheSettingAndSwitchesTheServerFlag() {
		signInToList();
		TextView mode = csa.findViewById(R.id.notifications_mode_textview);
		View bar = csa.findViewById(R.id.notifications_layout);
		assertEquals(View.GONE, bar.getVisibility());
		// First pass shows the security-mode button and switches the mode on; second pass hides
		// it.
		for (boolean show : new boolean[] {true, false}) {
			SettingsListActivity settings = Robolectric.buildActivity(SettingsListActivity.class).setup().get();
			ListView list = settings.findViewById(R.id.settings_listview);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				// The row is found by its text, so the test keeps working when the list's order
				// changes.
				if (row instanceof TextView && settings.getString(R.string.notifications_mode_button).equals(((TextView) row).getText().toString()))
					list.performItemClick(row, i, i);
			}
			Intent started = shadowOf(settings).getNextStartedActivity();
			NotificationsModeButtonSettingsActivity screen = Robolectric.buildActivity(NotificationsModeButtonSettingsActivity.class, started).setup().get();
			((CheckBox) screen.findViewById(R.id.show_notifications_mode_button)).setChecked(show);
			screen.findViewById(R.id.save).performClick();
			await(screen::isFinishing);
			// Pausing and resuming makes the list read the saved setting again.
			controller.pause().resume();	// back on the list
			if (show) {
				await(() -> bar.getVisibility() == View.VISIBLE);
				assertEquals("Отключен режим охраны", mode.getText().toString());
				csa.findViewById(R.id.notifications_mode_button).performClick();
				await(() -> "Включен режим охраны".equals(mode.getText().toString()));
				// Tapping the button switches the server flag on and relabels the button.
				assertEquals(1, APIClient.getUserDeviceAlarm());
			}
		}
		// After saving with the box cleared the bar is gone and the server flag is back to 0.
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(0, APIClient.getUserDeviceAlarm());
	}
}

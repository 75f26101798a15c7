package ru.velsania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class AccountsTest extends ServerTestCase {

	/** The intent next() took from its caller, for handing the result back. */
	private Intent started;

	/** Runs the activity the caller started last, as the system would. */
	private <T extends Activity> T next(Activity caller, Class<T> cls) {
		// Taking the started intent consumes it; each start can be followed only once.
		started = shadowOf(caller).getNextStartedActivity();
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void back(Activity caller, Intent request, Activity callee) {
		// Hands the callee's result code and intent to the caller's onActivityResult.
		shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	/** Row i of the accounts list: icon, name, edit, delete. */
	private static LinearLayout row(LoginSettingsActivity a, int i) {
		// Each row is followed by one other view, so rows sit at even indexes and the list holds
		// two children per account.
		return (LinearLayout) ((ViewGroup) a.findViewById(R.id.list_layout)).getChildAt(2 * i);
	}

	private static String names(LoginSettingsActivity a) {
		ViewGroup list = a.findViewById(R.id.list_layout);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount() / 2; i++)
			s.append(s.length() > 0 ? "," : "").append(((TextView) row(a, i).getChildAt(1)).getText());
		return s.toString();
	}

	private static String cameraIDs(CameraScrollviewActivity csa) throws Exception {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < csa.allCameras.length(); i++)
			s.append(s.length() > 0 ? "," : "").append(csa.allCameras.getJSONObject(i).getInt("CameraID"));
		return s.toString();
	}

	/** Taps save and waits for the server check: the form closes or shows a message. */
	private static void submit(LoginSettingsFormActivity form) {
		// Remembered before the click, so an older dialog does not count as the outcome; the
		// progress dialog is only the wait.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		form.findViewById(R.id.save).performClick();
		waitFor(() -> form.isFinishing() || (ShadowAlertDialog.getLatestAlertDialog() != shown
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
	}

	@Test
	public void accountsAreAddedEditedSwitchedAndDeleted() throws Exception {
		// Sign in as a new user from the camera list's login screen.
		CameraScrollviewActivity csa = Robolectric.buildActivity(CameraScrollviewActivity.class).setup().get();
		LoginActivity login = next(csa, LoginActivity.class);
		Intent loginRequest = started;
		type(login, R.id.server_address, "127.0.0.1:" + server.getPort());
		type(login, R.id.login, "user1");
		type(login, R.id.password, "pass1");
		login.findViewById(R.id.sign_in_button).performClick();
		waitFor(login::isFinishing);
		// Passing the login result back makes the camera list load again.
		back(csa, loginRequest, login);
		assertEquals("101,102,103,104,105", cameraIDs(csa));

		// Drawer -> accounts: the signed-in account is listed under its login.
		NavigationView nav = csa.findViewById(R.id.nav_view);
		csa.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_login_settings));
		LoginSettingsActivity lsa = next(csa, LoginSettingsActivity.class);
		assertEquals("user1", names(lsa));

		// Add: a wrong password is refused with the server's message, the right one saves.
		lsa.findViewById(R.id.add_login_button).performClick();
		LoginSettingsFormActivity form = next(lsa, LoginSettingsFormActivity.class);
		Intent formRequest = started;
		type(form, R.id.login_name, "Дача");
		type(form, R.id.login_login, "user2");
		type(form, R.id.login_password, "wrong");
		submit(form);
		// A refused password keeps the form open.
		assertFalse(form.isFinishing());
		assertEquals("Неверный логин или пароль",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		type(form, R.id.login_password, "pass2");
		submit(form);
		assertTrue(form.isFinishing());
		back(lsa, formRequest, form);
		assertEquals("user1,Дача", names(lsa));
		// Adding an account does not switch the session.
		assertEquals("user1", APIClient.getSessionLogin());

		// Edit: the renamed entry replaces the old one.
		row(lsa, 1).getChildAt(2).performClick();
		form = next(lsa, LoginSettingsFormActivity.class);
		formRequest = started;
		assertEquals("user2", ((EditText) form.findViewById(R.id.login_login)).getText().toString());
		type(form, R.id.login_name, "Гараж");
		submit(form);
		back(lsa, formRequest, form);
		assertEquals("user1,Гараж", names(lsa));

		// Switch: the camera list signs in again as user2 and shows user2's cameras.
		row(lsa, 1).getChildAt(1).performClick();
		assertTrue(lsa.isFinishing());
		login = next(csa, LoginActivity.class);
		loginRequest = started;
		// The login runs without typing, from the saved account.
		waitFor(login::isFinishing);
		back(csa, loginRequest, login);
		assertEquals("user2", APIClient.getSessionLogin());
		assertEquals("201,202", cameraIDs(csa));

		// Delete the other account after confirming.
		csa.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_login_settings));
		lsa = next(csa, LoginSettingsActivity.class);
		// Row 1 is the account now signed in; its icon is shown.
		assertEquals(View.VISIBLE, row(lsa, 1).getChildAt(0).getVisibility());
		// Deletes the account that is not signed in.
		row(lsa, 0).getChildAt(3).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the confirmation's handler so the list is rebuilt.
		ShadowLooper.idleMainLooper();
		assertEquals("Гараж", names(lsa));
		assertFalse(lsa.isFinishing());
	}

	@Test
	public void savedAccountsList() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The last argument false adds, true removes.
		LoginSettingsActivity.addLogin(c, "", "user1", "p1", false);
		LoginSettingsActivity.addLogin(c, "Дом", "user2", "p2", false);
		// A sign-in without a name leaves an account saved already as it is.
		LoginSettingsActivity.addLogin(c, "", "USER1", "p1", false);
		// The empty name is saved as the login.
		assertEquals("[user1/user1/p1, Дом/user2/p2]", saved(c));
		// The same name and login (any case) replace the entry and move it to the end.
		LoginSettingsActivity.addLogin(c, "user1", "User1", "new", false);
		assertEquals("[Дом/user2/p2, user1/User1/new]", saved(c));
		// Removing needs name and login to match.
		LoginSettingsActivity.addLogin(c, "Дача", "user2", "", true);
		// Name matching ignores case: "дом" removes "Дом", while "Дача" removes nothing.
		LoginSettingsActivity.addLogin(c, "дом", "user2", "", true);
		assertEquals("[user1/User1/new]", saved(c));
	}

	private static String saved(Context c) throws Exception {
		// "[]" when nothing was ever saved.
		JSONArray a = new JSONArray(c.getSharedPreferences("UserInfo", 0).getString("loginSettings", "[]"));
		StringBuilder s = new StringBuilder("[");
		for (int i = 0; i < a.length(); i++)
			s.append(i > 0 ? ", " : "").append(a.getJSONObject(i).getString("name")).append('/')
					.append(a.getJSONObject(i).getString("login")).append('/').append(a.getJSONObject(i).getString("password"));
		return s.append(']').toString();
	}
}

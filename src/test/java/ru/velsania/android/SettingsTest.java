/*
 * Drives the settings screens under Robolectric against the server from the base class and checks
 * both what each screen shows and what reached the server. Helpers sign in, open an activity
 * through its full lifecycle, tap save and wait until the screen either finishes or shows an
 * alert, and read the last logged request for a path URL-decoded. A save that returns null means
 * the screen closed; a string means it stayed open with that alert. The last test checks
 * MergeAdapter's position, id and view type mapping on its own, with plain adapters and no server.
 */
package ru.velsania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends ServerTestCase {

	private void signIn() {
		login("user1", "pass1");
		// Fetched once before any screen opens; the result is discarded here.
		APIClient.getUserSettings();
	}

	/**
	 * setup takes the activity through create, start and resume, so its views are built and any
	 * load on open has begun.
	 */
	private static <T extends Activity> T open(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps save; returns the error shown, or null when the screen closed. */
	private static String save(SettingsActivity a) {
		// Clearing the latest dialog keeps an alert from an earlier save in the same test from
		// being taken as this one's.
		ShadowAlertDialog.reset();
		a.findViewById(R.id.save).performClick();
		// Saving may go to the server on another thread, so the looper is run until one of the two
		// outcomes shows.
		waitFor(() -> a.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
		// A finishing screen wins: any alert it also raised is ignored and null is returned.
		return a.isFinishing() ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String text(View v) {
		// A row is either a TextView or a group whose first child is one; any other shape throws
		// ClassCastException.
		return ((TextView) (v instanceof TextView ? v : ((ViewGroup) v).getChildAt(0))).getText().toString();
	}

	private String sent(String path) throws Exception {
		String r = lastRequest(path);
		// Requests are logged URL-encoded, so decoding lets Cyrillic text and symbols be compared
		// as typed.
		return r == null ? null : URLDecoder.decode(r, "UTF-8");
	}

	@Test
	public void settingsListShowsSectionsAndOpensTheirScreens() {
		signIn();
		SettingsListActivity a = open(SettingsListActivity.class);
		ListView list = a.findViewById(R.id.settings_listview);
		ListAdapter adapter = list.getAdapter();
		// null marks rows that start nothing, the section titles at positions 0, 3 and 6.
		Class<?>[] screens = { null, PasswordSettingsActivity.class, UserSettingsActivity.class, null,
				NotificationSettingsActivity.class, NotificationsModeButtonSettingsActivity.class, null, SupportRequestActivity.class };
		ArrayList<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			rows.add(text(row));
			list.performItemClick(row, i, adapter.getItemId(i));
			// Each call takes the started intent off the queue, so a title row after a screen row
			// reads null rather than the earlier intent.
			Intent started = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i] == null ? null : screens[i].getName(),
					started == null ? null : started.getComponent().getClassName());
		}
		assertEquals(Arrays.asList("ПРОФИЛЬ", "Пароль", "Личные данные", "УВЕДОМЛЕНИЯ", "Уведомления",
				"Кнопка режима охраны", "Обратная связь", "Сообщить о проблеме"), rows);
		assertEquals("2.5.6 (76)", ((TextView) a.findViewById(R.id.version_textview)).getText().toString());
	}

	@Test
	public void passwordChangeNeedsTwoEqualPasswords() throws Exception {
		signIn();
		PasswordSettingsActivity a = open(PasswordSettingsActivity.class);
		type(a, R.id.password, "secret1");
		type(a, R.id.password2, "secret2");
		// Unequal passwords are refused on the device: the alert appears and no change request is
		// sent.
		assertEquals("Пароли не совпадают", save(a));
		assertNull(lastRequest("/api/setNewPassword"));

		type(a, R.id.password2, "secret1");
		assertNull(save(a));
		assertTrue(sent("/api/setNewPassword").contains("Password=secret1"));
		// The server now accepts the new password for user1.
		assertTrue(APIClient.login("user1", "secret1", null, new StringBuilder()));
	}

	@Test
	public void requiredPasswordChangeStaysOpenWhenTheServerRejectsItWithoutAMessage() {
		login("user4", "pass4");
		PasswordSettingsActivity a = Robolectric.buildActivity(PasswordSettingsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PasswordSettingsActivity.class).putExtra("requirePassword", true)).setup().get();
		type(a, R.id.password, "secret4");
		type(a, R.id.password2, "secret4");
		// Signed out, the server answers the change with an error code and no message.
		APIClient.logout();
		assertEquals("Ошибка", save(a));
	}

	@Test
	public void emailIsShownAndSaved() throws Exception {
		signIn();
		UserSettingsActivity a = open(UserSettingsActivity.class);
		assertEquals("user1@example.com", ((EditText) a.findViewById(R.id.email)).getText().toString());
		// The server's refusal is shown and the screen stays.
		type(a, R.id.email, "nobody");
		assertEquals("Неверный адрес электронной почты", save(a));

		// The spaces around the address are trimmed before sending, and Email is neither the first
		// nor the last parameter of the request.
		type(a, R.id.email, " new@example.com ");
		assertNull(save(a));
		String request = sent("/api/setUserSettings");
		assertTrue(request, request.contains("&Email=new@example.com&"));
		// A fresh screen shows the saved address, as does a fresh settings request.
		a = open(UserSettingsActivity.class);
		assertEquals("new@example.com", ((EditText) a.findViewById(R.id.email)).getText().toString());
		assertEquals("new@example.com", APIClient.getUserSettings().getString("Email"));
	}

	/** Each camera's name and its boxes, 1 = checked: no signal, motion[, video analytics]. */
	private static String boxes(NotificationSettingsActivity a) {
		LinearLayout list = a.findViewById(R.id.list);
		StringBuilder s = new StringBuilder();
		// Each camera takes five children: its name at i and its check box group at i + 1; the
		// other three are not read. For example "Парковка:110" is three boxes with the first two
		// checked.
		for (int i = 0; i < list.getChildCount(); i += 5) {
			s.append(s.length() > 0 ? " " : "").append(((TextView) list.getChildAt(i)).getText()).append(':');
			ViewGroup group = (ViewGroup) list.getChildAt(i + 1);
			for (int j = 0; j < group.getChildCount(); j++)
				s.append(((CheckBox) group.getChildAt(j)).isChecked() ? 1 : 0);
		}
		return s.toString();
	}

	@Test
	public void notificationBoxesLoadAndSave() throws Exception {
		signIn();
		NotificationSettingsActivity a = open(NotificationSettingsActivity.class);
		// Five cameras; only the fourth offers a third box.
		assertEquals("Вход:11 Двор:11 Склад:11 Парковка:110 Дача:11", boxes(a));

		// Child 1 is the first camera's box group, where the motion box is cleared; child 16 is
		// the fourth camera's, where the third box is checked.
		LinearLayout list = a.findViewById(R.id.list);
		((CheckBox) ((ViewGroup) list.getChildAt(1)).getChildAt(1)).setChecked(false);
		((CheckBox) ((ViewGroup) list.getChildAt(16)).getChildAt(2)).setChecked(true);
		assertNull(save(a));
		// Camera 101 goes out with one code and 102 with two, matching Вход after its motion box
		// was cleared and Двор left as it was.
		assertTrue(sent("/api/setNotificationSettings").contains("\"101\":[2],\"102\":[2,1]"));
		assertEquals("Вход:10 Двор:11 Склад:11 Парковка:111 Дача:11", boxes(open(NotificationSettingsActivity.class)));
	}

	@Test
	public void feedbackIsSentWithTheLog() throws Exception {
		signIn();
		// The log entry is added before the screen opens and is sent inside TechInfo after " - ".
		SupportRequestActivity.addLogMessage("CameraScrollviewActivity.reload");
		SupportRequestActivity a = open(SupportRequestActivity.class);
		((RatingBar) a.findViewById(R.id.rank_ratingbar)).setRating(4);
		type(a, R.id.message, "Нет изображения");
		assertNull(save(a));
		String message = sent("/api/uploadwinclientfeedback");
		// The rating is written as its own line at the head of the message, and the login follows
		// on the next line.
		assertTrue(message, message.contains("Оценка: 4\nLogin=user1\n"));
		assertTrue(message, message.contains("Message=Оценка: 4\nНет изображения\n\nTechInfo=APP_VERSION_NAME=2.5.6\n"));
		assertTrue(message, message.contains(" - CameraScrollviewActivity.reload\n"));

		// Without the server the form stays open with the failure.
		server.stop();
		// A new screen after the server stops: save gets the failure alert and does not close.
		a = open(SupportRequestActivity.class);
		assertEquals("Не удалось отправить сообщение", save(a));
	}

	@Test
	public void feedbackNamesThePickedCamera() throws Exception {
		signIn();
		// The camera list goes to the screen as a JSON string, with index 0 as the current camera.
		JSONArray cameras = APIClient.getCameras();
		SupportRequestActivity a = Robolectric.buildActivity(SupportRequestActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SupportRequestActivity.class)
						.putExtra("cameras", cameras.toString()).putExtra("currentCameraNumber", 0)).setup().get();
		((Spinner) a.findViewById(R.id.camera_spinner)).setSelection(1);
		assertNull(save(a));
		// Choosing spinner row 1 sends the CameraID of the second camera in the list.
		assertTrue(sent("/api/uploadwinclientfeedback").contains("CameraID=" + cameras.getJSONObject(1).getInt("CameraID") + "\n"));
	}

	@Test
	public void mergeAdapterPositionsAndViewTypes() {
		Application c = RuntimeEnvironment.getApplication();
		ArrayAdapter<String> first = new ArrayAdapter<>(c, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList("a", "b")));
		ArrayAdapter<String> second = new ArrayAdapter<>(c, android.R.layout.simple_list_item_1, new ArrayList<String>());
		MergeAdapter m = new MergeAdapter();
		m.addAdapter(new ListTitleAdapter(c, "T1", first));
		m.addAdapter(first);
		m.addAdapter(new ListTitleAdapter(c, "T2", second));
		m.addAdapter(second);
		final int[] changes = { 0 };
		m.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});

		// An empty piece hides its title as well.
		assertEquals(3, m.getCount());
		// One view type per added adapter, numbered in the order added: T1 0, first 1, T2 2,
		// second 3.
		assertEquals(4, m.getViewTypeCount());
		assertEquals("T1", text(m.getView(0, null, null)));
		assertEquals("b", text(m.getView(2, null, null)));
		assertEquals("b", m.getItem(2));
		// An item's id is its position inside its own piece, so "b" at merged position 2 has id 1.
		assertEquals(1, m.getItemId(2));
		assertEquals(Arrays.asList(0, 1, 1), Arrays.asList(m.getItemViewType(0), m.getItemViewType(1), m.getItemViewType(2)));

		// A change in one piece moves the merged positions.
		second.add("c");
		// A change in any piece is passed on to the merged adapter's observers once.
		assertEquals(1, changes[0]);
		// Positions are now T1, a, b, T2, c: the title of second shows as soon as second has an
		// item.
		assertEquals(5, m.getCount());
		assertEquals("T2", text(m.getView(3, null, null)));
		assertEquals("c", m.getItem(4));
		// "c" is first in second, so its id is 0.
		assertEquals(0, m.getItemId(4));
		assertEquals(Arrays.asList(2, 3), Arrays.asList(m.getItemViewType(3), m.getItemViewType(4)));
		// Item rows are enabled; title rows are not checked here.
		assertTrue(m.isEnabled(4));
	}
}

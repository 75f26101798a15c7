/*
 * Robolectric tests for the event list screen, run against the test server of ServerTestCase,
 * whose recorded request paths the assertions read. Each test opens the list through open(),
 * either as the drawer does or with one camera from the player, waits for its isLoading flag to
 * clear, and reads the rows back as "name | camera | time" strings. Helpers act on the screen as a
 * user would: scrolling to the end asks for the older page, tapping a row captures the started
 * intent, and pick, screen, tick and close walk through a filter screen and hand its result back
 * to the list. Assertions compare the shown rows with the decoded page requests that carry
 * Count=20. The el field links the helpers to the @After hook, which stops the thumbnail loaders.
 */
package ru.velsania.android;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

public class EventListActivityTest extends ServerTestCase {
	private EventListActivity el;

	/** Logs in as user1 and opens the list the way the drawer does (or the player, with its camera). */
	private List<String> open(Integer playerCameraID) {
		login("user1", "pass1");
		// The player sends the selected camera IDs and the drawer sends its menu item, so exactly
		// one of the two extras is set, and it decides which filters the menu offers.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventListActivity.class);
		if (playerCameraID != null)
			intent.putIntegerArrayListExtra("selectedCameraIDs", new ArrayList<>(Arrays.asList(playerCameraID)));
		else
			intent.putExtra("menuItemId", R.id.nav_events);
		el = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
		// setup() returns before the first page arrives, so rows() read earlier would be empty.
		waitFor(() -> !el.isLoading);
		return rows();
	}

	/** A thumbnail loader still running after a test must not post into the next test's setup. */
	@After
	public void stopLoaders() {
		if (el != null)
			el.stopSnapshotLoaders();
	}

	private GridLayout grid() { return (GridLayout) el.findViewById(R.id.grid_layout); }

	/**
	 * Each grid child wraps a row layout whose child 0 is the thumbnail ImageView and whose child
	 * 1 is the column of texts.
	 */
	private LinearLayout row(int i) { return (LinearLayout) ((LinearLayout) grid().getChildAt(i)).getChildAt(0); }

	/** The texts of each shown row: "name | camera | time". */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < grid().getChildCount(); i++) {
			// A grid child with no tag is the loading spinner, not an event, so it is skipped and
			// the count covers events only.
			if (grid().getChildAt(i).getTag() == null) continue;
			LinearLayout text = (LinearLayout) row(i).getChildAt(1);
			StringBuilder b = new StringBuilder();
			for (int j = 0; j < text.getChildCount(); j++)
				b.append(j > 0 ? " | " : "").append(((TextView) text.getChildAt(j)).getText());
			rows.add(b.toString());
		}
		return rows;
	}

	private boolean spinnerShown() {
		// The spinner, when shown, is the last grid child: it is a tagless view that follows the
		// rows.
		return grid().getChildCount() > 0 && grid().getChildAt(grid().getChildCount() - 1).getTag() == null;
	}

	private void scrollToEnd() {
		scrollDown();
		waitFor(() -> !el.isLoading);
	}

	/** Scrolls to the last row, which asks for the older page. */
	private void scrollDown() {
		ScrollView sv = (ScrollView) el.findViewById(R.id.scrollview);
		// Without this idle the rows have no layout yet, getHeight() returns 0, and the scroll
		// below would not reach the end.
		ShadowLooper.idleMainLooper(100, MILLISECONDS);	// lays the rows out
		sv.scrollTo(0, grid().getHeight());
		// the framework reports a scroll when it draws the next frame; Robolectric draws none
		ReflectionHelpers.callInstanceMethod(sv.getViewTreeObserver(), "dispatchOnScrollChanged");
	}

	private Intent tap(int row) {
		// A lone ACTION_UP at (1, 1) is enough for the row's touch handler to open its target. The
		// intent is taken from the shadow because Robolectric does not start the next activity.
		row(row).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		return shadowOf(el).getNextStartedActivity();
	}

	private Menu filtersMenu() {
		el.findViewById(R.id.filters).performClick();
		return ShadowPopupMenu.getLatestPopupMenu().getMenu();
	}

	/** Picks a filter from the menu and returns the screen it started, if any. */
	private Intent pick(int itemID) {
		Menu menu = filtersMenu();
		assertNotNull(menu.findItem(itemID));
		// Robolectric shows no real popup, so the item's click is delivered by calling the
		// listener that the shadow holds.
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(itemID));
		return shadowOf(el).getNextStartedActivity();
	}

	private Activity screen(Intent started, Class<? extends Activity> cls) {
		// The class is checked before the screen is built, so a wrong menu item fails here and not
		// inside the filter screen.
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	private void tick(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<>();
		// Only the first view that carries the text is clicked. If none matches, get(0) throws and
		// the test fails.
		screen.findViewById(R.id.list).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** Presses Save or Back on a filter screen and hands its result back to the list. */
	private void close(Activity screen, Intent started, int button) {
		screen.findViewById(button).performClick();
		// Both Save and Back must finish the filter screen. Only its result code and intent,
		// passed on below, tell the list what changed.
		assertTrue(screen.isFinishing());
		// receiveResult delivers the result to el's onActivityResult as the system would.
		shadowOf(el).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		waitFor(() -> !el.isLoading);
	}

	/** The list's last page request (the player's timeline asks for pages of 100). */
	private String lastEventsRequest() throws Exception {
		// The last match wins, so this is the newest list page. Pages of the player's timeline use
		// another Count and are left out.
		String found = null;
		for (String r : server.requests())
			if (r.startsWith("/api/getEvents?") && r.contains("&Count=20&"))
				found = r;
		// Decoding turns encoded brackets and spaces back into text such as
		// "EventSubjectIDList=[121]". If no page was requested, found is null and decode throws.
		return URLDecoder.decode(found, "UTF-8");
	}

	/** No list page was asked after the first {@code requests} requests. */
	private void assertNoPageAskedSince(int requests) {
		// The count passed in is a server.requests() size taken earlier, so only later requests
		// are checked.
		for (String r : server.requests().subList(requests, server.requests().size()))
			assertFalse(r, r.startsWith("/api/getEvents?") && r.contains("&Count=20&"));
	}

	private static void assertAll(List<String> rows, String part) {
		// An empty list fails here, so a filter that shows nothing cannot pass the loop below
		// trivially.
		assertFalse(rows.isEmpty());
		for (String r : rows)
			assertTrue(r, r.contains(part));
	}

	@Test
	public void showsNewestEventsWithNamesAndTimes() throws Exception {
		List<String> rows = open(null);
		// One page holds 20 events.
		assertEquals(20, rows.size());
		assertTrue(rows.get(0), rows.get(0).matches("Движение \\| Вход \\| \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		for (int i = 1; i < rows.size(); i++)
			assertTrue(f.parse(rows.get(i).split(" \\| ")[2]).before(f.parse(rows.get(i - 1).split(" \\| ")[2])));
		// After a full page the spinner stays, since older events may follow.
		assertTrue(spinnerShown());
	}

	@Test
	public void scrollingToTheEndLoadsOlderEventsAndThumbnails() throws Exception {
		List<String> first = open(null);
		// The 20th event is the oldest on the first page. The next page starts just below it, so
		// with ID 500 it would ask UpperID=499.
		long lastID = el.events.getJSONObject(19).getLong("ID");
		scrollToEnd();
		assertTrue(lastEventsRequest().contains("&UpperID=" + (lastID - 1) + "&"));
		List<String> rows = rows();
		assertEquals(40, rows.size());
		// The older page is added below the first one, which stays unchanged.
		assertEquals(first, rows.subList(0, 20));
		// rows laid out before the new page get their thumbnails: pictures of image events, archive frames of the others
		waitFor(() -> {
			// Idling 20 ms on each poll lets the loaders' main-thread posts set the drawables.
			ShadowLooper.idleMainLooper(20, MILLISECONDS);
			return ((ImageView) row(0).getChildAt(0)).getDrawable() != null && ((ImageView) row(5).getChildAt(0)).getDrawable() != null;
		});
		// Row 0 is an image event whose picture comes from EventImage. Row 5 has no picture, and
		// its frame is asked as a JPG through getTranslationURL.
		assertNotNull(lastRequest("/api/EventImage"));
		assertTrue(lastRequest("/api/getTranslationURL").contains("Format=JPG"));
	}

	@Test
	public void tappingAnEventOpensThePlayerAtItsTime() throws Exception {
		List<String> rows = open(null);
		Intent player = tap(5);	// the first event without a picture
		assertEquals(MainActivity.class.getName(), player.getComponent().getClassName());
		// Camera 101 is the one named "Вход", as the row check below confirms.
		assertEquals(101, player.getIntExtra("cameraID", 0));
		assertTrue(rows.get(5).contains("| Вход |"));
		SimpleDateFormat shown = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"), gmt = new SimpleDateFormat("yyyyMMddHHmmss");
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The row shows local time, while the player expects GMT as yyyyMMddHHmmss. Parsing the
		// shown text and formatting it in GMT gives the exact string the tap must send.
		assertEquals(gmt.format(shown.parse(rows.get(5).split(" \\| ")[2])), player.getStringExtra("requiredArchiveDateString"));
	}

	@Test
	public void tappingAnImageEventShowsItsPicture() {
		open(null);
		// The number of requests before the tap, so only later ones are searched below.
		int requests = server.requests().size();
		Intent web = tap(0);
		long imageEventID = web.getLongExtra("ImageEventID", 0);
		// Only image events carry ImageEventID, so a positive ID shows that row 0 opened the
		// picture screen.
		assertTrue(imageEventID > 0);
		Activity page = screen(web, WebActivity.class);
		ImageView image = (ImageView) page.findViewById(R.id.event_imageview);
		waitFor(() -> image.getVisibility() == View.VISIBLE);
		assertNotNull(image.getDrawable());
		// the list's thumbnails load alongside: one of the requests after the tap is the picture screen's
		boolean asked = false;
		for (String r : server.requests().subList(requests, server.requests().size()))
			asked |= r.startsWith("/api/EventImage?") && r.contains("EventID=" + imageEventID + "&");
		assertTrue(asked);
	}

	@Test
	public void cameraFilterShowsTheTickedCameras() throws Exception {
		open(null);
		// Menu item 0 opens the camera filter. Item 1 is the date, 2 is reset, 3 is the type
		// filter and 4 the remote master filter.
		Intent started = pick(0);
		Activity screen = screen(started, EventListCameraFilterActivity.class);
		tick(screen, "Двор");
		close(screen, started, R.id.save);
		assertTrue(lastEventsRequest().contains("&CameraID=102&"));
		assertAll(rows(), "| Двор |");
	}

	@Test
	public void aFilterChosenWhileOlderEventsLoadIsApplied() throws Exception {
		open(null);
		Intent started = pick(0);
		Activity screen = screen(started, EventListCameraFilterActivity.class);
		tick(screen, "Двор");
		// Save finishes the filter screen, but its result is held back until the older page below
		// has been asked for.
		screen.findViewById(R.id.save).performClick();
		String first = lastEventsRequest();
		scrollDown();
		// Polls for up to 1000 × 10 ms for a newer page request than the first one.
		for (int i = 0; i < 1000 && lastEventsRequest().equals(first); i++) Thread.sleep(10);	// the older page is asked, not yet shown
		assertTrue(lastEventsRequest().contains("&UpperID=" + (el.events.getJSONObject(19).getLong("ID") - 1) + "&"));
		// The filter result now arrives while the older page is still loading, and the rows must
		// still show only the filtered camera.
		shadowOf(el).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		waitFor(() -> !el.isLoading);
		assertAll(rows(), "| Двор |");
	}

	@Test
	public void dateFilterShowsThatDay() throws Exception {
		List<String> rows = open(null);
		// The last row is the oldest on the first page. Its first 10 characters are its date.
		String day = rows.get(19).split(" \\| ")[2].substring(0, 10);	// dd.MM.yyyy
		assertNull(pick(1));
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so the month from the dd.MM.yyyy text is lowered by one.
		// Substrings 6.., 3..5 and 0..2 hold year, month and day.
		dialog.updateDate(Integer.parseInt(day.substring(6)), Integer.parseInt(day.substring(3, 5)) - 1, Integer.parseInt(day.substring(0, 2)));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !el.isLoading);
		// The request uses yyyy-MM-dd, built from the same substrings.
		String iso = day.substring(6) + "-" + day.substring(3, 5) + "-" + day.substring(0, 2);
		// the first page of a day is bounded by the day alone (UpperID 0)
		assertTrue(lastEventsRequest(), lastEventsRequest().contains("&UpperDate=" + iso + " 23:59:59&UpperID=0&LowerDate=" + iso + " 00:00:00&"));
		// The trailing space matches only the date at the start of the time column.
		assertAll(rows(), "| " + day + " ");
	}

	@Test
	public void typeFilterShowsTheTickedTypes() throws Exception {
		open(null);
		Intent started = pick(3);
		Activity screen = screen(started, EventListTypeFilterActivity.class);
		tick(screen, "Нет сигнала");
		close(screen, started, R.id.save);
		// Ticking that type sends its subject ID list, decoded here as [121].
		assertTrue(lastEventsRequest().contains("&EventSubjectIDList=[121]&"));
		assertAll(rows(), "Нет сигнала |");
	}

	@Test
	public void remoteMasterFilterShowsItsCameras() throws Exception {
		open(null);
		Intent started = pick(4);
		Activity screen = screen(started, EventListRemoteMasterFilterActivity.class);
		ArrayList<View> found = new ArrayList<>();
		// The remote master list loads in the background, so this waits until a view with "Дача"
		// exists. found keeps earlier matches, but only whether it is empty matters.
		waitFor(() -> { screen.findViewById(R.id.list).findViewsWithText(found, "Дача", View.FIND_VIEWS_WITH_TEXT); return !found.isEmpty(); });
		tick(screen, "Дача");
		close(screen, started, R.id.save);
		assertTrue(lastEventsRequest().contains("&RemoteMasterID=7&"));
		assertAll(rows(), "| Дача |");
	}

	@Test
	public void resetRestoresTheWholeList() throws Exception {
		List<String> all = open(null);
		// Reset (item 2) is disabled while no filter is set.
		assertFalse(filtersMenu().findItem(2).isEnabled());
		Intent started = pick(0);
		Activity screen = screen(started, EventListCameraFilterActivity.class);
		tick(screen, "Склад");
		close(screen, started, R.id.save);
		assertNotEquals(all, rows());
		// Once a filter is set, reset becomes enabled.
		assertTrue(filtersMenu().findItem(2).isEnabled());
		// a frame drawn after the filtered load may scroll the spinner into view and load more: reset waits for it
		waitFor(() -> { ShadowLooper.idleMainLooper(); return !el.isLoading; });
		pick(2);
		waitFor(() -> !el.isLoading);
		// After reset the page asks CameraID=0 again, and the rows must equal the unfiltered first
		// page.
		assertTrue(lastEventsRequest().contains("&CameraID=0&"));
		assertEquals(all, rows());
	}

	@Test
	public void backFromAFilterChangesNothing() {
		List<String> all = open(null);
		int requests = server.requests().size();
		// Each filter screen is opened, ticked where it has a known entry, and left with Back. The
		// remote master screen (item 4) is left without a tick.
		for (int item : new int[] {0, 3, 4}) {
			Intent started = pick(item);
			Activity screen = screen(started, item == 0 ? EventListCameraFilterActivity.class
					: item == 3 ? EventListTypeFilterActivity.class : EventListRemoteMasterFilterActivity.class);
			if (item != 4)
				tick(screen, item == 0 ? "Двор" : "Движение");
			close(screen, started, R.id.back);
		}
		// Reset stays disabled, so no filter was set by any of the Back presses.
		assertFalse(filtersMenu().findItem(2).isEnabled());
		assertEquals(all, rows());
		assertNoPageAskedSince(requests);
	}

	@Test
	public void fromThePlayerTheCameraStaysChosen() throws Exception {
		// Opened from the player with camera 105, every row belongs to that camera, named "Дача".
		assertAll(open(105), "| Дача |");
		assertTrue(lastEventsRequest().contains("&CameraID=105&"));
		Menu menu = filtersMenu();
		// The camera filter and the remote master filter are not offered while the player's camera
		// is fixed.
		assertNull(menu.findItem(0));
		assertNull(menu.findItem(4));
		Intent started = pick(3);
		Activity screen = screen(started, EventListTypeFilterActivity.class);
		tick(screen, "Нет сигнала");
		close(screen, started, R.id.save);
		// Reset removes the type filter but keeps the player's camera, as the two request checks
		// below show.
		pick(2);
		waitFor(() -> !el.isLoading);
		assertTrue(lastEventsRequest().contains("&CameraID=105&"));
		assertFalse(lastEventsRequest().contains("EventSubjectIDList"));
	}

	@Test
	public void pagingStopsAtTheOldestEvent() {
		// Camera 105 has 40 events: the first page shows 20 and one scroll shows the rest.
		open(105);	// 40 events
		scrollToEnd();
		assertEquals(40, rows().size());
		// The second page is full too, so the spinner stays and one more page is asked.
		assertTrue(spinnerShown());	// a full page may have more behind it
		scrollToEnd();
		assertEquals(40, rows().size());
		// The third page adds nothing, and the spinner goes away.
		assertFalse(spinnerShown());
		int requests = server.requests().size();
		scrollToEnd();
		// With the spinner gone, a further scroll asks for no list page.
		assertNoPageAskedSince(requests);	// thumbnails may still load
	}

	@Test
	public void remoteMasterFilterIsOfferedOnlyWithRemoteMasters() {
		// user2 has cameras but no remote masters. The list is started without extras.
		login("user2", "pass2");
		el = Robolectric.buildActivity(EventListActivity.class).setup().get();
		waitFor(() -> !el.isLoading);
		Menu menu = filtersMenu();
		assertNull(menu.findItem(4));
		assertNotNull(menu.findItem(0));
		assertNotNull(menu.findItem(3));
	}
}

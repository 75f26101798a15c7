/*
 * Robolectric tests for MainActivity, the single-camera player, and for the screens it opens.
 * open() registers pass-through media decoders, logs in once, builds the intent the camera list
 * would send, draws a first timeline frame and, for live play, hands the view its surface, then
 * waits until the screen plays or shows a dialog. Tests then act through views, dialogs and
 * hand-built MotionEvents, and check the getTranslationURL, getEvents, PTZ and other requests the
 * server recorded, reading their parameters with param(). Each screen started through start() is
 * kept in screens so that closeScreens can pause, stop and destroy it after the test; tests that
 * close a screen themselves take it out of the list first.
 */
package ru.velsania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The single-camera player screen as the camera list opens it, against the server stand-in. */
public class MainActivityTest extends ServerTestCase {
	/**
	 * Milliseconds in an hour and in a day, used to pick archive times relative to now.
	 */
	static final long HOUR = 3600000L, DAY = 24 * HOUR;
	/**
	 * Every controller built through start(), in start order, so screens.get(0) is the first
	 * player opened.
	 */
	final List<ActivityController<?>> screens = new ArrayList<>();

	/** Closes the screens so no player of this test reports to the next one. */
	@After
	public void closeScreens() {
		for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
	}

	<T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume before the test sees it.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	/** Opens MainActivity for a camera of user1 as the list does; live play starts once the video surface exists. */
	MainActivity open(int cameraID, Date archiveDate) {
		// Each decoder copies its input straight to its output, which lets the player's video and
		// audio pipelines run without real decoding. Registering again on a second open() in one
		// test is harmless for these checks.
		for (String mime : new String[] {"video/avc", "audio/mp4a-latm", "audio/mpeg"})
			ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
		// Login and user settings are fetched only while there is no session, so a second open()
		// in the same test reuses the first login.
		if (APIClient.getSessionID() == null) {
			login("user1", "pass1");
			APIClient.getUserSettings();
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("cameraID", Integer.valueOf(cameraID))
				.putExtra("cameras", MainActivity.getCamerasForIntent(APIClient.getCameras(), cameraID).toString());
		if (archiveDate != null) {
			// The archive time is sent as GMT yyyyMMddHHmmss, the same form the event list sends.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
			fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			intent.putExtra("requiredArchiveDateString", fmt.format(archiveDate));
		}
		MainActivity a = start(MainActivity.class, intent);
		// Drawing once into a 320×64 bitmap gives the timeline its size. The touch coordinates
		// below assume that width, with 160 as its centre.
		timeline(a).draw(new Canvas(Bitmap.createBitmap(320, 64, Bitmap.Config.ARGB_8888)));	// first frame
		if (archiveDate == null) {	// the system hands the view its surface
			TextureView view = a.findViewById(R.id.flv_surfaceview);
			// Archive play needs no surface to start, but live play waits for this callback, so
			// the test supplies a texture of 256×144.
			view.setSurfaceTexture(new SurfaceTexture(0));
			view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), 256, 144);
		}
		// A dialog ends the wait as well, so tests for a missing archive or a failed stream return
		// here instead of timing out.
		waitFor(() -> playing(a) || ShadowAlertDialog.getLatestAlertDialog() != null);
		return a;
	}

	static TimelineView timeline(MainActivity a) { return a.findViewById(R.id.timeline_view); }

	/**
	 * A play-button tag of 0 marks the playing state.
	 */
	static boolean playing(MainActivity a) { return Integer.valueOf(0).equals(a.findViewById(R.id.play_button).getTag()); }

	/**
	 * Reads a private field by reflection. The result type is inferred from the assignment, so a
	 * wrong target type fails with a cast error.
	 */
	static <T> T field(Object o, String name) { return ReflectionHelpers.getField(o, name); }

	/** One second of the screen's clock: the cursor follows the played time. */
	static void tick() { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); }

	/** Waits for the next getTranslationURL request after the given count and returns it. */
	String translation(int after) {
		waitFor(() -> translations().size() > after);
		// Requests are indexed in arrival order, so translation(1) is the second stream request
		// after the screen opened.
		return translations().get(after);
	}

	List<String> translations() {
		List<String> r = new ArrayList<>();
		for (String s : server.requests()) if (s.startsWith("/api/getTranslationURL?")) r.add(s);
		return r;
	}

	/** True once no background task of the app is running (their results are then posted). */
	static boolean tasksDone() { return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0; }

	static String param(String request, String name) {
		// Matches the first parameter of that name after "?" or "&" and returns its raw value,
		// still URL-encoded, up to the next "&". It returns null when the parameter is absent.
		Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(request);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * TS is in seconds, and 0 means live, as the live tests assert.
	 */
	static long ts(String request) { return Long.parseLong(param(request, "TS")); }

	static void touch(View v, int action, float x) {
		// One pointer at height 10, with down time and event time equal, so each event stands
		// alone.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10, 0));
	}

	/** A two-finger pinch on the timeline (span grows or shrinks by factor each move); returns the step sizes it went through. */
	static List<Long> pinch(TimelineView v, float span, float factor, int moves) {
		List<Long> scales = new ArrayList<>();
		// Pointer 1 needs its own ID, so the second finger is told apart from the first.
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		props[1].id = 1;
		long t = SystemClock.uptimeMillis();
		// i = -1 puts the first finger down, i = 0 adds the second, 1..moves are moves, and
		// moves+1 lifts the second finger. For span 250 and factor 1.04, the span is 250 until i =
		// 0 and 250·1.04^i after that.
		for (int i = -1; i <= moves + 1; i++) {
			float s = i < 1 ? span : span * (float) Math.pow(factor, i > moves ? moves : i);
			MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			// Both fingers sit symmetrically around x = 160, the middle of the 320-pixel timeline,
			// so only the span changes.
			c[0].x = 160 - s / 2;
			c[1].x = 160 + s / 2;
			c[0].y = c[1].y = 10;
			int action = i < 0 ? MotionEvent.ACTION_DOWN : i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: i > moves ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			// Each event is 20 ms after the last. It has one pointer for the first down and two
			// for all later events.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * (i + 1), action, i < 0 ? 1 : 2, props, c, 0, 0, 1, 1, 0, 0, 0, 0));
			long step = field(v, "millisecondsPerStep");
			// Only changes are recorded, so the result lists each scale the gesture passed
			// through, once per stretch.
			if (scales.isEmpty() || scales.get(scales.size() - 1) != step) scales.add(step);
		}
		// This lifts the remaining finger, so the next pinch starts from a clean gesture.
		touch(v, MotionEvent.ACTION_UP, 160);
		return scales;
	}

	@Test
	public void liveVideoPlaysTheCameraStream() {
		MainActivity a = open(101, null);
		String request = translation(0);
		assertEquals("101", param(request, "CameraID"));
		// TS=0 and Speed 1.0 mark the live stream.
		assertEquals(0, ts(request));
		assertEquals("1.0", param(request, "Speed"));
		assertEquals("Вход", ((TextView) a.findViewById(R.id.title_textview)).getText().toString());
		CameraPlayer player = field(a, "cameraPlayer");
		waitFor(() -> player.getDuration() > 0);
		assertTrue(player.getPath().endsWith("/stream.flv"));
		// Speed is offered only in the archive, as the speed test below shows.
		assertEquals(View.GONE, a.findViewById(R.id.speed_button).getVisibility());
	}

	/** Архив → Календарь: the date picker that the archive dialog opens. */
	private DatePickerDialog openDatePicker(MainActivity a) {
		a.findViewById(R.id.archive_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();	// Календарь
		// The date picker is a DialogFragment, and its transaction commits only when the looper
		// runs.
		ShadowLooper.idleMainLooper();
		return (DatePickerDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
	}

	@Test
	public void archiveAtDateAndTimeChosenInPickers() {
		MainActivity a = open(101, null);
		DatePickerDialog date = openDatePicker(a);
		// The calendar uses the server's zone, so 10:15 is the server's local time, and the
		// expected TS is built the same way.
		Calendar c = Calendar.getInstance(APIClient.getTimeZoneByOffset(a.serverTimeZoneOffset));
		c.setTime(a.serverDateTime);
		assertEquals(c.get(Calendar.DAY_OF_MONTH), date.getDatePicker().getDayOfMonth());	// it opens on the server's date
		c.add(Calendar.DAY_OF_MONTH, -1);
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 15);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the looper lets the time picker fragment commit before it is looked up.
		ShadowLooper.idleMainLooper();
		TimePickerDialog time = (TimePickerDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("timePicker")).getDialog();
		time.updateTime(10, 15);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String request = translation(1);
		// The request's TS is that instant in seconds.
		assertEquals(c.getTimeInMillis() / 1000, ts(request));
		waitFor(() -> playing(a));
		assertFalse(a.isOnline);
		assertEquals(View.VISIBLE, a.findViewById(R.id.speed_button).getVisibility());
	}

	@Test
	public void missingArchiveOffersTheNearestRecord() throws Exception {
		// Forty days back, camera 103 has no record, so the screen offers the nearest one.
		long asked = System.currentTimeMillis() - 40 * DAY;
		MainActivity a = open(103, new Date(asked));
		assertEquals(asked / 1000, ts(translation(0)));
		assertFalse(playing(a));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Архив не найден", shadowOf(dialog).getTitle().toString());
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.startsWith("Перейти к ближайшей записи ") && message.endsWith("?"));
		SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");
		fmt.setTimeZone(APIClient.getTimeZoneByOffset(a.serverTimeZoneOffset));
		// Index 27 skips the "Перейти к ближайшей записи " prefix, which is 27 characters long,
		// and the last character is the "?".
		long nearest = fmt.parse(message.substring(27, message.length() - 1)).getTime();
		assertTrue(nearest > asked);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the dialog asks for the stream at the offered time, to the second.
		assertEquals(nearest / 1000, ts(translation(1)));
		waitFor(() -> playing(a));
	}

	@Test
	public void timelineShowsEventsAndDragThenTapSeeks() {
		MainActivity a = open(101, new Date(System.currentTimeMillis() - 2 * HOUR));
		TimelineView t = timeline(a);
		tick();
		// The timeline's events arrive from a background load, so this waits until the list is
		// filled.
		waitFor(() -> field(t, "eventList") != null && !((List<?>) field(t, "eventList")).isEmpty());
		assertTrue(lastRequest("/api/getEvents").contains("CameraID=101"));
		long left = ((Date) field(t, "leftDate")).getTime();
		float pps = field(t, "pixelsPerStep");
		long msPerStep = field(t, "millisecondsPerStep");
		for (Events.Event e : MainActivityTest.<List<Events.Event>>field(t, "eventList"))
			assertTrue(e.Time + e.Duration >= left && e.Time <= left + (long) (320 / pps * msPerStep));

		touch(t, MotionEvent.ACTION_DOWN, 100);
		try { Thread.sleep(250); } catch (InterruptedException e) {}	// a move right after the touch is still a tap
		touch(t, MotionEvent.ACTION_MOVE, 160);
		touch(t, MotionEvent.ACTION_UP, 160);
		long dragged = ((Date) field(t, "leftDate")).getTime();
		// Dragging from x 100 to x 160 moves the scale 60 pixels right, so the left edge moves
		// back by 60 / pixelsPerStep steps in time.
		assertEquals(left - (long) (60f / pps * msPerStep), dragged);
		assertEquals(1, translations().size());	// a drag only moves the scale

		touch(t, MotionEvent.ACTION_DOWN, 200);
		touch(t, MotionEvent.ACTION_UP, 200);
		// A tap at x 200 selects the time 200 pixels after the new left edge.
		long tapped = dragged + (long) (200f / pps * msPerStep);
		assertEquals(tapped / 1000, ts(translation(1)));
		// The cursor moves to the tapped time exactly, while the request carries it in whole
		// seconds.
		assertEquals(tapped, ((Date) field(t, "cursorDate")).getTime());
	}

	@Test
	public void pinchZoomStepsThroughTheScales() {
		MainActivity a = open(101, new Date(System.currentTimeMillis() - 2 * HOUR));
		TimelineView t = timeline(a);
		tick();
		// a switch to the next finer step comes when the spacing has grown by their ratio (3600/1800, then 1800/900)
		assertEquals(Arrays.asList(HOUR, HOUR / 2, HOUR / 4), pinch(t, 250, 1.04f, 40));
		// pinching in returns to coarser steps, and the hour step never gets denser than its first spacing
		List<Long> out = pinch(t, 800, 0.96f, 30);
		// Each pinch-in takes the span from 800 to 800·0.96^30 ≈ 235. Two of them are needed to
		// get back to the hour step.
		out.addAll(pinch(t, 800, 0.96f, 30));
		assertEquals(HOUR, (long) out.get(out.size() - 1));
		assertTrue(out.contains(HOUR / 2));
		// The final spacing is asserted as 64 × 0.125 pixels per step.
		assertEquals(64 * 0.125f, (float) field(t, "pixelsPerStep"), 0.001f);
	}

	@Test
	public void pinchReversedMidGestureZoomsBackAtOnce() {
		MainActivity a = open(101, new Date(System.currentTimeMillis() - 2 * HOUR));
		TimelineView t = timeline(a);
		tick();
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		props[1].id = 1;
		float[] spans = {300, 300, 320, 340, 360, 380, 370};	// out, then back in a little
		List<Float> pps = new ArrayList<>();
		long time = SystemClock.uptimeMillis();
		for (int i = 0; i < spans.length; i++) {
			MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			c[0].x = 160 - spans[i] / 2;
			c[1].x = 160 + spans[i] / 2;
			c[0].y = c[1].y = 10;
			// Event 0 is a single-finger down and event 1 adds finger 1. All later events are
			// moves, so the gesture is never lifted.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			t.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, action, i == 0 ? 1 : 2, props, c, 0, 0, 1, 1, 0, 0, 0, 0));
			// The spacing after each event, so the test can compare states within one gesture.
			pps.add((float) field(t, "pixelsPerStep"));
		}
		// Widening from 300 to 380 must have zoomed in.
		assertTrue(pps.toString(), pps.get(5) > pps.get(1));
		// The first narrowing, from 380 to 370, must already lower the spacing.
		assertTrue(pps.toString(), pps.get(6) < pps.get(5));
	}

	/** Waits until the timeline's event loader has paged through the camera's history. */
	static void eventsLoaded(MainActivity a) {
		// lowerDate on the timeline's event loader is set once paging has reached the oldest
		// event.
		waitFor(() -> field(timeline(a), "events") != null && field(field(timeline(a), "events"), "lowerDate") != null);
	}

	/** Camera 101's events on the stand-in as {ID, Time ms, Duration ms}, newest first. */
	static List<long[]> events101() throws Exception {
		JSONArray all = APIClient.getEvents(101, null, -1, null, 0, 100, true, null);
		List<long[]> r = new ArrayList<>();
		for (int i = 0; i < all.length(); i++)
			r.add(new long[] {all.getJSONObject(i).getLong("ID"), all.getJSONObject(i).getLong("Time") * 1000, all.getJSONObject(i).getLong("Duration") * 1000});
		return r;
	}

	@Test
	public void prevAndNextEventButtonsJumpToEvents() throws Exception {
		MainActivity a = open(101, new Date(System.currentTimeMillis() - 2 * HOUR));
		tick();
		eventsLoaded(a);
		// The list is newest first, so the first event that ends before the cursor is the one the
		// previous-event button goes to.
		long cursor = a.serverDateTime.getTime(), prev = 0;
		for (long[] e : events101()) if (e[1] + e[2] < cursor) { prev = e[1]; break; }
		a.findViewById(R.id.prev_event_button).performClick();
		assertEquals(prev / 1000, ts(translation(1)));
		waitFor(() -> playing(a));
		tick();
		long next = 0;
		// No break here: in newest-first order the last match is the earliest event after the
		// clock, which is where next-event goes.
		for (long[] e : events101()) if (e[1] > a.serverDateTime.getTime()) next = e[1];
		a.findViewById(R.id.next_event_button).performClick();
		assertEquals(next / 1000, ts(translation(2)));
	}

	@Test
	public void eventSearchCrossesDaysAndLeavesTheClockWhenNothingIsFound() throws Exception {
		MainActivity a = open(101, new Date(System.currentTimeMillis() - 3 * DAY));
		tick();
		eventsLoaded(a);
		long clock = a.serverDateTime.getTime();
		a.findViewById(R.id.prev_event_button).performClick();	// nothing in the week before
		// The search finds nothing, so play stops and the clock stays where it was.
		waitFor(() -> !playing(a));
		assertEquals(clock, a.serverDateTime.getTime());
		a.findViewById(R.id.next_event_button).performClick();	// the oldest event, two days later
		List<long[]> events = events101();
		// The last entry of the newest-first list is the oldest event.
		assertEquals(events.get(events.size() - 1)[1] / 1000, ts(translation(1)));
	}

	@Test
	public void eventsPageBackThenPollAndMergeNewestFirst() throws Exception {
		MainActivity a = open(101, null);
		eventsLoaded(a);
		// The poll that follows paging asks from the newest known ID, so a non-zero LowerID shows
		// polling has begun.
		waitFor(() -> !"0".equals(param(lastRequest("/api/getEvents"), "LowerID")));	// polling from the newest
		List<String> pages = new ArrayList<>();
		// Each getEvents request is recorded as "UpperID/LowerID", in the order it was sent.
		for (String r : server.requests()) if (r.startsWith("/api/getEvents?")) pages.add(param(r, "UpperID") + "/" + param(r, "LowerID"));
		List<long[]> events = events101();
		long newest = events.get(0)[0], oldest = events.get(events.size() - 1)[0];
		// First page from the top (-1/0), then the page just below the oldest ID, which comes back
		// empty, then a poll above the newest ID.
		assertEquals(Arrays.asList("-1/0", (oldest - 1) + "/0", "-1/" + newest), pages);

		// a poll that brings several new events: they must come out in time order, once each
		Events loader = new Events(a, timeline(a), 101, a.serverTimeZoneOffset);
		long mid = events.get(20)[0];
		// The two calls split the range at the ID of events.get(20), so together they bring back
		// several events in more than one batch.
		loader.updateEvents(101, 0, mid, 100);
		loader.updateEvents(101, mid, -1, 100);
		Date from = new Date(events.get(events.size() - 1)[1] - HOUR), to = new Date(events.get(0)[1] + HOUR);
		for (String kind : new String[] {"hour", "minute"}) {
			List<Long> ids = new ArrayList<>();
			for (Events.Event e : loader.getEvents(from, to, kind)) ids.add(e.ID);
			List<Long> expected = new ArrayList<>();
			// Expected IDs run oldest first, the reverse of events101(), with each ID once.
			for (int i = events.size() - 1; i >= 0; i--) expected.add(events.get(i)[0]);
			assertEquals(kind, expected, ids);
		}
	}

	@Test
	public void speedIsOfferedInArchiveUpToTheMaximum() {
		MainActivity a = open(101, new Date(System.currentTimeMillis() - 2 * HOUR));
		a.findViewById(R.id.speed_button).performClick();
		List<String> speeds = new ArrayList<>();
		Button x4 = null;
		for (int i = 0; i < a.speedPopupLayout.getChildCount(); i++)
			if (a.speedPopupLayout.getChildAt(i) instanceof Button) {
				Button b = (Button) a.speedPopupLayout.getChildAt(i);
				speeds.add(b.getText().toString());
				if (b.getText().toString().equals("x4")) x4 = b;
			}
		assertEquals(Arrays.asList("x1/4", "x1/2", "x1", "x2", "x4"), speeds);
		long clock = a.serverDateTime.getTime();
		x4.performClick();
		String request = translation(1);
		assertEquals("4.0", param(request, "Speed"));
		// The new request starts two seconds before the clock read before the click, at speed 4.0.
		assertEquals((clock - 2000) / 1000, ts(request));
		assertEquals("x4", ((Button) a.findViewById(R.id.speed_button)).getText().toString());
		a.findViewById(R.id.online_event_button).performClick();
		request = translation(2);
		// Going back to live resets both TS and Speed and hides the speed button.
		assertEquals(0, ts(request));
		assertEquals("1.0", param(request, "Speed"));
		assertEquals(View.GONE, a.findViewById(R.id.speed_button).getVisibility());
	}

	@Test
	public void lowQualityIsAskedAndKept() {
		MainActivity a = open(101, null);
		// LightStream=0 is the normal quality on the first open.
		assertEquals("0", param(translation(0), "LightStream"));
		a.findViewById(R.id.quality_button).performClick();
		Menu quality = ((PopupMenu) field(a, "qualityMenu")).getMenu().getItem(0).getSubMenu();
		// Item ID 1 in the quality submenu is low quality.
		quality.performIdentifierAction(1, 0);	// Низкое
		String request = translation(1);
		assertEquals("1", param(request, "LightStream"));
		assertEquals(0, ts(request));
		// The choice is kept in the "UserInfo" preferences as selectedQuality = 1.
		assertEquals(1, a.getSharedPreferences("UserInfo", 0).getInt("selectedQuality", -1));
		// A second player opened in the same test must ask for the low stream at once and show
		// that item checked.
		MainActivity again = open(101, null);
		assertEquals("1", param(translation(2), "LightStream"));
		assertTrue(((PopupMenu) field(again, "qualityMenu")).getMenu().getItem(0).getSubMenu().getItem(1).isChecked());
	}

	@Test
	public void ptzButtonsMoveTheCamera() {
		MainActivity a = open(101, null);
		// The PTZ controls appear only after the camera's abilities load.
		waitFor(() -> a.findViewById(R.id.ptz_zoom_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ptz_layout).getVisibility());
		View left = a.findViewById(R.id.ptz_left_button);
		touch(left, MotionEvent.ACTION_DOWN, 1);
		touch(left, MotionEvent.ACTION_UP, 1);
		// A press sends the direction and the release sends stop, so this waits for the stop.
		waitFor(() -> lastRequest("/api/PTZ") != null && "stop".equals(param(lastRequest("/api/PTZ"), "Action")));
		List<String> actions = new ArrayList<>();
		for (String r : server.requests()) if (r.startsWith("/api/PTZ?")) actions.add(param(r, "CameraID") + ":" + param(r, "Action"));
		assertEquals(Arrays.asList("101:left", "101:stop"), actions);
	}

	@Test
	public void ptzPressFinishingBeforeTheReleaseIsSafe() {
		MainActivity a = open(101, null);
		waitFor(() -> a.findViewById(R.id.ptz_zoom_layout).getVisibility() == View.VISIBLE);
		List<Runnable> sent = new ArrayList<>();
		// Background tasks are queued in sent and not run, so the test decides the order in which
		// the server receives them.
		ShadowPausedAsyncTask.overrideExecutor(sent::add);	// the test decides when each command's request ends
		View left = a.findViewById(R.id.ptz_left_button);
		touch(left, MotionEvent.ACTION_DOWN, 1);
		// Runs the first "left" request and lets its result post.
		sent.remove(0).run();
		ShadowLooper.idleMainLooper();
		touch(left, MotionEvent.ACTION_UP, 1);	// sent at once
		touch(left, MotionEvent.ACTION_DOWN, 1);
		sent.remove(1).run();	// the new press ends while the release is still running
		ShadowLooper.idleMainLooper();
		// The release's stop runs last, after the second press has ended.
		sent.remove(0).run();
		ShadowLooper.idleMainLooper();
		// No command is left queued, so no request was lost or added.
		assertTrue(sent.isEmpty());
		List<String> actions = new ArrayList<>();
		for (String r : server.requests()) if (r.startsWith("/api/PTZ?")) actions.add(param(r, "Action"));
		// The server received the commands in the order they ran: left, left, stop.
		assertEquals(Arrays.asList("left", "left", "stop"), actions);
	}

	@Test
	public void controlledDeviceIsCalled() {
		// Camera 102 has a controlled device, so the call button is shown.
		MainActivity a = open(102, null);
		View call = a.findViewById(R.id.call_controlled_device_button);
		assertEquals(View.VISIBLE, call.getVisibility());
		call.performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Команда отправлена на устройство", ShadowToast.getTextOfLatestToast());
		String request = lastRequest("/api/callControlledDevice");
		// The request carries the device ID 1 and the camera.
		assertEquals("1", param(request, "ControlledDeviceID"));
		assertEquals("102", param(request, "CameraID"));
	}

	@Test
	public void parkingSpacesAreDrawnOverTheVideo() {
		MainActivity a = open(104, null);
		waitFor(() -> a.findViewById(R.id.va_surfaceview).getVisibility() == View.VISIBLE);
		CameraPlayer player = field(a, "cameraPlayer");
		// vaObject is filled in the background once the analytics description arrives.
		waitFor(() -> field(player, "vaObject") != null);
		assertEquals("ParkingSpacesDetection", ((JSONObject) field(player, "vaObject")).optString("Algorithm"));
		boolean asked = false;
		// The request log holds paths only, so the player's URL has /rtsp/ swapped for /va/ and
		// its scheme and host removed before the prefix is compared.
		for (String r : server.requests()) asked |= r.startsWith(player.getPath().replace("/rtsp/", "/va/").replaceAll("^http://[^/]+", ""));
		assertTrue(asked);
	}

	@Test
	public void sdCardRecordModeAndFormatScreens() {
		MainActivity a = open(103, null);
		a.findViewById(R.id.quality_button).performClick();
		// Item 0 of the SD menu opens the record settings.
		a.sdMenu.performIdentifierAction(0, 0);	// Настройки записи
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(SdCardActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(103, intent.getIntExtra("cameraID", 0));
		SdCardActivity record = start(SdCardActivity.class, intent);
		// The screen first loads the current mode, which is the permanent one. Changing it before
		// that would be overwritten.
		waitFor(() -> ((RadioButton) record.findViewById(R.id.radio_record_perm)).isChecked());
		((RadioButton) record.findViewById(R.id.radio_record_motion)).setChecked(true);
		record.findViewById(R.id.save).performClick();
		waitFor(record::isFinishing);
		// Motion recording is sent as RecordType 2.
		assertEquals("2", param(lastRequest("/api/setCameraSDRecord"), "RecordType"));

		// Item 1 asks to format the card, behind a confirmation dialog.
		a.sdMenu.performIdentifierAction(1, 0);	// Форматировать
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Отформатировать SD-карту? Все записи будут удалены.", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		intent = shadowOf(a).getNextStartedActivity();
		assertEquals(SdCardFormatActivity.class.getName(), intent.getComponent().getClassName());
		SdCardFormatActivity format = start(SdCardFormatActivity.class, intent);
		// The format screen finishes on its own once the request has succeeded.
		waitFor(format::isFinishing);
		assertEquals("103", param(lastRequest("/api/formatCameraSD"), "CameraID"));

		// a failure that arrives after the screen has closed shows nothing
		List<Runnable> queued = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The screen for camera 101 is destroyed while its format request is still queued.
		Robolectric.buildActivity(SdCardFormatActivity.class, intent.putExtra("cameraID", 101)).setup().pause().stop().destroy();	// 101 has no card
		// The queued request runs only now, after the screen has closed, and its failure reply
		// arrives then.
		for (Runnable task : queued) task.run();
		ShadowLooper.idleMainLooper();
		assertEquals("101", param(lastRequest("/api/formatCameraSD"), "CameraID"));
		// The latest dialog is still the one from before, so the late failure showed nothing.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backReturnsToTheList() {
		MainActivity a = open(101, null);
		a.findViewById(R.id.back_button).performClick();
		assertTrue(a.isFinishing());
		// Leaving the screen clears the timeline's event loader.
		assertNull(field(timeline(a), "events"));
		// Taken out of screens so that closeScreens does not destroy it a second time.
		screens.remove(0).pause().stop().destroy();
		// Once destroyed, neither timer may still be scheduled.
		assertFalse(a.secondTickTimerHandler.hasCallbacks(a.secondTickTimerRunnable));
		assertFalse(a.updateUserSessionTimerHandler.hasCallbacks(a.updateUserSessionTimerRunnable));
	}

	@Test
	public void aSilentStreamerDoesNotHoldTheScreen() throws Exception {
		MainActivity a = open(101, null);
		try (ServerSocket silent = new ServerSocket(0)) {	// takes the connection, never answers
			// The player is pointed at a socket that accepts the connection but never answers.
			ReflectionHelpers.setField(field(a, "cameraPlayer"), "filePath", "http://127.0.0.1:" + silent.getLocalPort() + "/rtsp/stream.flv");
			// onCameraError runs on its own thread, with any exception swallowed, so only its
			// return counts. It must return within the ten-second join.
			Thread error = new Thread(() -> { try { a.onCameraError(); } catch (Throwable e) {} });
			error.start();
			error.join(10000);
			assertFalse(error.isAlive());
		}
	}

	@Test
	public void aStreamAskedBeforeAPauseDoesNotStartAfterIt() {
		MainActivity a = open(101, null);
		CameraPlayer player = field(a, "cameraPlayer");
		// A new live stream is asked for and the screen is paused before the answer comes.
		a.playCameraOnline();
		ActivityController<?> screen = screens.remove(0);
		screen.pause();
		// Waits until the second stream request has gone out and every background task has
		// finished and posted.
		waitFor(() -> translations().size() > 1 && tasksDone());
		// The answer arrived after the pause, so the player must not have started.
		assertFalse(player.isStarted());
		screen.stop().destroy();
	}

	@Test
	public void anEventChosenInTheListIsPlayed() throws Exception {
		MainActivity a = open(101, null);
		a.findViewById(R.id.archive_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();	// События
		ShadowLooper.idleMainLooper();
		Intent list = shadowOf(a).getNextStartedActivity();
		assertEquals(EventListActivity.class.getName(), list.getComponent().getClassName());
		// The fourth-newest event of camera 101, in seconds.
		long time = events101().get(3)[1] / 1000;
		ActivityController<?> screen = screens.get(0);
		// Pause, stop and restart before the result, then resume, as the system does when
		// returning from the list.
		screen.pause().stop();
		screen.restart();	// the old position resumes first
		shadowOf(a).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("Time", time));
		screen.resume();
		translation(2);	// the resumed live one and the event's, in either order
		// The live stream resumed on restart and the event's request may arrive in either order,
		// so either of the two may carry the event's time.
		assertTrue(ts(translations().get(1)) == time || ts(translations().get(2)) == time);
		waitFor(() -> playing(a));
		// The event is played from the archive, not live.
		assertFalse(a.isOnline);
	}

	@Test
	public void aRecreatedTimePickerOpens() {
		MainActivity a = open(101, null);
		DatePickerDialog date = openDatePicker(a);
		// Confirming the date opens the time picker fragment.
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Recreation rebuilds the activity. The fragment manager restores the picker, and its
		// dialog must be showing again.
		MainActivity again = (MainActivity) screens.get(0).recreate().get();
		DialogFragment time = (DialogFragment) again.getSupportFragmentManager().findFragmentByTag("timePicker");
		assertTrue(time.getDialog().isShowing());
	}

	@Test
	public void streamEndShowsTheCameraError() throws Exception {
		// Camera 105's live stream fails, so open() returns with a dialog instead of playing.
		MainActivity a = open(105, null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ошибка соединения", shadowOf(dialog).getTitle().toString());
		assertEquals("Повторить", shadowOf(dialog).getItems()[0].toString());
		// The test checks that the server recorded a request for /crossdomain.xml.
		assertNotNull(lastRequest("/crossdomain.xml"));
		assertFalse(playing(a));
		// The first item, "Повторить", asks for the same camera live again.
		shadowOf(dialog).clickOnItem(0);
		String request = translation(1);
		assertEquals("105", param(request, "CameraID"));
		assertEquals(0, ts(request));
	}
}

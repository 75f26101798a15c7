package ru.velsania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The single-camera player screen as the camera list opens it, against the server stand-in. */
public class MainActivityTest extends ServerTestCase {
	static final long HOUR = 3600000L, DAY = 24 * HOUR;

	/** Opens MainActivity for a camera of user1 as the list does; live play starts once the video surface exists. */
	MainActivity open(int cameraID, Date archiveDate) {
		for (String mime : new String[] {"video/avc", "audio/mp4a-latm", "audio/mpeg"})
			ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
		login("user1", "pass1");
		APIClient.getUserSettings();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("cameraID", Integer.valueOf(cameraID))
				.putExtra("cameras", MainActivity.getCamerasForIntent(APIClient.getCameras(), cameraID).toString());
		if (archiveDate != null) {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
			fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			intent.putExtra("requiredArchiveDateString", fmt.format(archiveDate));
		}
		MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		timeline(a).draw(new Canvas(Bitmap.createBitmap(320, 64, Bitmap.Config.ARGB_8888)));	// first frame
		if (archiveDate == null) {	// the system hands the view its surface
			TextureView view = a.findViewById(R.id.flv_surfaceview);
			view.setSurfaceTexture(new SurfaceTexture(0));
			view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), 256, 144);
		}
		waitFor(() -> playing(a) || ShadowAlertDialog.getLatestAlertDialog() != null);
		return a;
	}

	static TimelineView timeline(MainActivity a) { return a.findViewById(R.id.timeline_view); }

	static boolean playing(MainActivity a) { return Integer.valueOf(0).equals(a.findViewById(R.id.play_button).getTag()); }

	static <T> T field(Object o, String name) { return ReflectionHelpers.getField(o, name); }

	/** One second of the screen's clock: the cursor follows the played time. */
	static void tick() { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); }

	/** Waits for the next getTranslationURL request after the given count and returns it. */
	String translation(int after) {
		waitFor(() -> translations().size() > after);
		return translations().get(after);
	}

	List<String> translations() {
		List<String> r = new ArrayList<>();
		for (String s : server.requests()) if (s.startsWith("/api/getTranslationURL?")) r.add(s);
		return r;
	}

	static String param(String request, String name) {
		Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(request);
		return m.find() ? m.group(1) : null;
	}

	static long ts(String request) { return Long.parseLong(param(request, "TS")); }

	static void touch(View v, int action, float x) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10, 0));
	}

	/** A two-finger pinch on the timeline (span grows or shrinks by factor each move); returns the step sizes it went through. */
	static List<Long> pinch(TimelineView v, float span, float factor, int moves) {
		List<Long> scales = new ArrayList<>();
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		props[1].id = 1;
		long t = SystemClock.uptimeMillis();
		for (int i = -1; i <= moves + 1; i++) {
			float s = i < 1 ? span : span * (float) Math.pow(factor, i > moves ? moves : i);
			MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			c[0].x = 160 - s / 2;
			c[1].x = 160 + s / 2;
			c[0].y = c[1].y = 10;
			int action = i < 0 ? MotionEvent.ACTION_DOWN : i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: i > moves ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * (i + 1), action, i < 0 ? 1 : 2, props, c, 0, 0, 1, 1, 0, 0, 0, 0));
			long step = field(v, "millisecondsPerStep");
			if (scales.isEmpty() || scales.get(scales.size() - 1) != step) scales.add(step);
		}
		touch(v, MotionEvent.ACTION_UP, 160);
		return scales;
	}

	@Test
	public void liveVideoPlaysTheCameraStream() {
		MainActivity a = open(101, null);
		String request = translation(0);
		assertEquals("101", param(request, "CameraID"));
		assertEquals(0, ts(request));
		assertEquals("1.0", param(request, "Speed"));
		assertEquals("Вход", ((TextView) a.findViewById(R.id.title_textview)).getText().toString());
		CameraPlayer player = field(a, "cameraPlayer");
		waitFor(() -> player.getDuration() > 0);
		assertTrue(player.getPath().endsWith("/stream.flv"));
		assertEquals(View.GONE, a.findViewById(R.id.speed_button).getVisibility());
	}

	@Test
	public void archiveAtDateAndTimeChosenInPickers() {
		MainActivity a = open(101, null);
		a.findViewById(R.id.archive_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();	// Календарь
		ShadowLooper.idleMainLooper();
		Calendar c = Calendar.getInstance(APIClient.getTimeZoneByOffset(a.serverTimeZoneOffset));
		c.setTime(a.serverDateTime);
		c.add(Calendar.DAY_OF_MONTH, -1);
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 15);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		DatePickerDialog date = (DatePickerDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
		date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		TimePickerDialog time = (TimePickerDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("timePicker")).getDialog();
		time.updateTime(10, 15);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String request = translation(1);
		assertEquals(c.getTimeInMillis() / 1000, ts(request));
		waitFor(() -> playing(a));
		assertFalse(a.isOnline);
		assertEquals(View.VISIBLE, a.findViewById(R.id.speed_button).getVisibility());
	}

	@Test
	public void missingArchiveOffersTheNearestRecord() throws Exception {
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
		long nearest = fmt.parse(message.substring(27, message.length() - 1)).getTime();
		assertEquals(System.currentTimeMillis() - 30 * DAY, nearest, 120000);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(nearest / 1000, ts(translation(1)));
		waitFor(() -> playing(a));
	}

	@Test
	public void timelineShowsEventsAndDragThenTapSeeks() {
		MainActivity a = open(101, new Date(System.currentTimeMillis() - 2 * HOUR));
		TimelineView t = timeline(a);
		tick();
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
		assertEquals(left - (long) (60f / pps * msPerStep), dragged);
		assertEquals(1, translations().size());	// a drag only moves the scale

		touch(t, MotionEvent.ACTION_DOWN, 200);
		touch(t, MotionEvent.ACTION_UP, 200);
		long tapped = dragged + (long) (200f / pps * msPerStep);
		assertEquals(tapped / 1000, ts(translation(1)));
		assertEquals(tapped, ((Date) field(t, "cursorDate")).getTime());
	}

	@Test
	public void pinchZoomStepsThroughTheScales() {
		MainActivity a = open(101, new Date(System.currentTimeMillis() - 2 * HOUR));
		TimelineView t = timeline(a);
		tick();
		// each step switch needs the spacing to grow by the ratio to the next finer step: 3600/1800, 1800/900, 900/300
		assertEquals(java.util.Arrays.asList(HOUR, HOUR / 2, HOUR / 4), pinch(t, 250, 1.04f, 40));
		// pinching in returns to coarser steps, and the hour step never gets denser than its first spacing
		List<Long> out = pinch(t, 800, 0.96f, 30);
		out.addAll(pinch(t, 800, 0.96f, 30));
		assertEquals(HOUR, (long) out.get(out.size() - 1));
		assertTrue(out.contains(HOUR / 2));
		assertEquals(64 * 0.125f, (float) field(t, "pixelsPerStep"), 0.001f);
	}
}

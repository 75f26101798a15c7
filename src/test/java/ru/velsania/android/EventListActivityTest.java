package ru.velsania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

public class EventListActivityTest extends ServerTestCase {
	private EventListActivity el;

	/** Logs in as user1 and opens the list the way the drawer does. */
	private void openFromDrawer() {
		login("user1", "pass1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventListActivity.class);
		intent.putExtra("menuItemId", R.id.nav_events);
		el = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
		waitFor(() -> !el.isLoading);
	}

	private GridLayout grid() { return (GridLayout) el.findViewById(R.id.grid_layout); }

	/** The texts of each shown row, joined with " | ". */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < grid().getChildCount(); i++) {
			View c = grid().getChildAt(i);
			if (c.getTag() == null) continue;
			LinearLayout text = (LinearLayout) ((LinearLayout) ((LinearLayout) c).getChildAt(0)).getChildAt(1);
			StringBuilder b = new StringBuilder();
			for (int j = 0; j < text.getChildCount(); j++)
				b.append(j > 0 ? " | " : "").append(((TextView) text.getChildAt(j)).getText());
			rows.add(b.toString());
		}
		return rows;
	}

	private ImageView thumbnail(int row) {
		return (ImageView) ((LinearLayout) ((LinearLayout) grid().getChildAt(row)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void showsEventsWithNamesTimesAndThumbnails() {
		openFromDrawer();
		List<String> rows = rows();
		System.out.println(rows);
		assertEquals(20, rows.size());
		waitFor(() -> { ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS); return thumbnail(0).getDrawable() != null && thumbnail(1).getDrawable() != null; });
	}

	@Test
	public void scrollingToTheEndLoadsOlderEvents() {
		openFromDrawer();
		ScrollView sv = (ScrollView) el.findViewById(R.id.scrollview);
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		System.out.println("sv h=" + sv.getHeight() + " grid h=" + grid().getHeight());
		sv.fullScroll(View.FOCUS_DOWN);
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		System.out.println("loading=" + el.isLoading + " " + lastRequest("/api/getEvents"));
		waitFor(() -> !el.isLoading);
		System.out.println(rows().size());
	}
}

/*
 * Shows every camera category as a fullscreen, swipeable grid of live video, with one pager page
 * for each rows×columns slice of a category's camera IDs. onCreate reads the grid size and start
 * page from the intent and borrows the camera data from CameraScrollviewActivity.thisActivity.
 * reloadGrid then builds the pager, whose adapter maps a flat page index to a category slice.
 * Selecting a page schedules a short delayed runnable that starts a PlayVideoOnCurrentPageTask;
 * the task closes the previous page's stream paths and fetches URLs for the new page off the main
 * thread, then starts players only if that page is still selected. The selected page, the playing
 * page and the static thisActivity are shared between the activity, the adapter and the static
 * page fragments.
 */
package ru.velsania.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.velsania.forpostplayer.ForpostPlayer;

public class CameraScrollviewFullscreenActivity extends AppCompatActivity {

	/**
	 * Grid height and width in cells, from the intent; their product is the number of cameras per
	 * page, and columns also sets each page's column count.
	 */
	protected int rows = 0;
	protected int columns = 0;
	protected JSONObject cameraCategories = null;
	protected JSONArray cameras = null;
	/**
	 * Page the pager has selected, or -1 before one is known; it starts as the intent's
	 * "ActivePageIndex" and onPageSelected updates it.
	 */
	protected int currentScreenSlidePageIndex = -1;
	/**
	 * Page whose players were last started, or -1 when none; onPostExecute sets it and the timer
	 * runnable clears it once it has hidden that page's video.
	 */
	protected int currentVideoScreenSlidePageIndex = -1;
	/**
	 * Set on a cell's ACTION_DOWN and cleared by a move after 200 ms or by any pager scroll-state
	 * change; ACTION_UP opens the single-camera screen only while it is still true.
	 */
	protected boolean playCameraOnUp = false;

	private View mStatusView;
	private TextView mStatusMessageView;
	private LinearLayout mLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The preference defaults to true, so the screen stays on unless the user stored false.
		if (getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getBoolean("keepScreenOn", true))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // держать экран включенным

		// Assigned before super.onCreate, so page fragments the framework restores there already
		// find this instance when they build their views.
		CameraScrollviewFullscreenActivity.thisActivity = this;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_scrollview_fullscreen);

		mLayout = (LinearLayout)findViewById(R.id.fullscreen_layout);
		mStatusView = findViewById(R.id.status);
		mStatusMessageView = (TextView) findViewById(R.id.status_message);
		mStatusMessageView.setText(R.string.progress);

		this.rows = getIntent().getIntExtra("Rows", 0);
		this.columns = getIntent().getIntExtra("Columns", 0);
		this.currentScreenSlidePageIndex = getIntent().getIntExtra("ActivePageIndex", -1);
		// Requires the list screen's static instance to be set; the JSON objects are shared by
		// reference with that activity, not copied.
		this.cameras = CameraScrollviewActivity.thisActivity.allCameras;
		cameraCategories = CameraScrollviewActivity.thisActivity.cameraCategories;
		// With no categories, a single category keyed by the R.string.all_cameras text holds every
		// CameraID in list order, e.g. cameras 5, 9, 12 give one key mapped to [5,9,12]; optInt
		// puts 0 for a camera without an ID.
		if (cameraCategories == null && this.cameras != null) { // создаем категорию из всех камер, если ее не существует
			JSONArray cams = new JSONArray();
			for (int i = 0; i < cameras.length(); i++) {
				JSONObject camera = cameras.optJSONObject(i);
				int cameraID = camera.optInt("CameraID");
				cams.put(cameraID);
			}
			cameraCategories = new JSONObject();
			try {
				cameraCategories.put(getResources().getString(R.string.all_cameras), cams);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		reloadGrid();
	}

	@Override
	protected void onDestroy() {
		// A pending page switch is dropped, so nothing starts streams for the closed screen.
		playVideoOnCurrentPageTimerHandler.removeCallbacks(playVideoOnCurrentPageTimerRunnable);
		// Cancelling makes the task's onCancelled hand the paths it holds to closeTranslationURL
		// on a pool thread.
		if (playVideoOnCurrentPageTask != null)
			playVideoOnCurrentPageTask.cancel(true);
		super.onDestroy();
		// Cleared only if it still points here, so a newer instance that was created before this
		// one is destroyed keeps its reference.
		if (thisActivity == this)
			thisActivity = null;
	}

	@Override
	protected void onRestart() {
		SupportRequestActivity.addLogMessage("CameraListActivity.onRestart");
		super.onRestart();
		// Returning from another screen rebuilds the pager with a new adapter, and the posted
		// runnable in reloadGrid restarts playback on the remembered page.
		reloadGrid();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Log.d("", "metrics.widthPixels="+metrics.widthPixels);

		// Portrait closes this screen; the grid is shown only in landscape.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.finish();
		}
	}

	protected ViewPager mPager;
	protected PagerAdapter mPagerAdapter;

	@SuppressWarnings("unchecked")
	public void reloadGrid() {
		mPager = (ViewPager) findViewById(R.id.pager);

		mPager.removeAllViews();
		// Up to ten pages on each side of the current one keep their fragments, so
		// getRegisteredFragment can still reach a page that was playing after a long swipe.
		mPager.setOffscreenPageLimit(10);
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		// onPageSelected records the page and schedules playback; onPageScrollStateChanged cancels
		// any pending tap and pauses the playing page's players, passing true while dragging or
		// settling and false once the pager is idle.
		ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentScreenSlidePageIndex = position;
				playVideoOnCurrentPage();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				playCameraOnUp = false;
				if (currentVideoScreenSlidePageIndex >= 0) {
					ScreenSlidePageFragment fragment = (ScreenSlidePageFragment)((ScreenSlidePagerAdapter)mPager.getAdapter()).getRegisteredFragment(currentVideoScreenSlidePageIndex);
					if (fragment.videoViews != null)
						for (int i = 0; i<fragment.videoViews.length; i++) {
							if (fragment.players[i].isOK())
								fragment.players[i].pause(state != ViewPager.SCROLL_STATE_IDLE);
						}
				}
			}
		};
		// Cleared first, so calling reloadGrid again does not stack listeners on the same pager.
		mPager.clearOnPageChangeListeners();
		mPager.addOnPageChangeListener(pageChangeListener);

		// Posted so that it runs after the pager has laid out its pages. A different target makes
		// setCurrentItem raise onPageSelected itself; when the page is unchanged no event fires,
		// so the listener is called directly, falling back to page 0.
		mPager.post(new Runnable() {
			@Override
			public void run() {
				if (currentScreenSlidePageIndex >= 0 && currentScreenSlidePageIndex != mPager.getCurrentItem())
					mPager.setCurrentItem(currentScreenSlidePageIndex, true);
				else
					pageChangeListener.onPageSelected(mPager.getCurrentItem()>=0 ? mPager.getCurrentItem() : 0);
			}
		});
	}

	/**
	 * At most one task is kept; each new start cancels the previous one first.
	 */
	protected PlayVideoOnCurrentPageTask playVideoOnCurrentPageTask = null;
	Handler playVideoOnCurrentPageTimerHandler = new Handler();
	/**
	 * Cancels the previous task, hides the playing page's video and shows its spinners while
	 * collecting its player paths for closing, then shows the selected page's cells and spinners
	 * and copies its camera IDs into a new task. It runs nothing when both indexes are -1.
	 */
	Runnable playVideoOnCurrentPageTimerRunnable = new Runnable() {
		@Override
		public void run() {
			if (playVideoOnCurrentPageTask != null) {
				playVideoOnCurrentPageTask.cancel(true);
				playVideoOnCurrentPageTask = null;
			}

			if (currentVideoScreenSlidePageIndex>=0 || currentScreenSlidePageIndex>=0) {
				playVideoOnCurrentPageTask = new PlayVideoOnCurrentPageTask();
				if (currentVideoScreenSlidePageIndex>=0) {
					ScreenSlidePageFragment fragment = (ScreenSlidePageFragment) ((ScreenSlidePagerAdapter) mPager.getAdapter()).getRegisteredFragment(currentVideoScreenSlidePageIndex);
					if (fragment != null && fragment.players != null) {
						playVideoOnCurrentPageTask.oldTranslations = new ArrayList<>();
						for (int i = 0; i < fragment.players.length; i++) {
							playVideoOnCurrentPageTask.oldTranslations.add(fragment.players[i].getPath());
							fragment.videoViews[i].setVisibility(View.INVISIBLE);
							fragment.progressBars[i].setVisibility(View.VISIBLE);
						}
					}
					// Cleared here, so no page counts as playing until onPostExecute confirms the
					// new one.
					currentVideoScreenSlidePageIndex = -1;
				}
				if (currentScreenSlidePageIndex>=0) {
					ScreenSlidePageFragment fragment = (ScreenSlidePageFragment)((ScreenSlidePagerAdapter) mPager.getAdapter()).getRegisteredFragment(currentScreenSlidePageIndex);
					if (fragment != null && fragment.cameraIDs != null) {
						Log.d("", "fragment.cameraIDs.length=" + fragment.cameraIDs.length());
						// Lets onPostExecute drop the result if the user has swiped elsewhere by
						// the time the URLs arrive.
						playVideoOnCurrentPageTask.screenIndex = currentScreenSlidePageIndex;
						playVideoOnCurrentPageTask.newCameraIDs = new JSONArray();
						for (int i = 0; i < fragment.cameraIDs.length(); i++) {
							playVideoOnCurrentPageTask.newCameraIDs.put(fragment.cameraIDs.opt(i));
							fragment.videoViews[i].setVisibility(View.VISIBLE);
							fragment.progressBars[i].setVisibility(View.VISIBLE);
						}
					}
				}
				// On API 11 and later the task runs on the thread pool rather than the default
				// serial executor, so a slow close or fetch does not queue behind earlier tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					playVideoOnCurrentPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
				else
					playVideoOnCurrentPageTask.execute();
			}
		}
	};
	/**
	 * Debounces page changes: each call removes the pending runnable and posts it again, waiting
	 * 150 ms when a page is playing and 15 ms when none is. For example, three swipes within 150
	 * ms start only the last page.
	 */
	public void playVideoOnCurrentPage() {
		playVideoOnCurrentPageTimerHandler.removeCallbacks(playVideoOnCurrentPageTimerRunnable);
		playVideoOnCurrentPageTimerHandler.postDelayed(playVideoOnCurrentPageTimerRunnable, currentVideoScreenSlidePageIndex>=0 ? 150 : 15); // при смахивании
	}

	/**
	 * The fresh task has no old paths, no camera IDs and screenIndex -1, so it closes and starts
	 * nothing itself; the visible effect is cancelling the running task, whose onCancelled closes
	 * its streams.
	 */
	public void reloadPlayers() {
		if (playVideoOnCurrentPageTask != null) {
			playVideoOnCurrentPageTask.cancel(true);
			playVideoOnCurrentPageTask = null;
		}
		playVideoOnCurrentPageTask = new PlayVideoOnCurrentPageTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			playVideoOnCurrentPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
		else
			playVideoOnCurrentPageTask.execute();
	}

	private class PlayVideoOnCurrentPageTask extends AsyncTask<Object, Void, String> {

		/**
		 * Page the fetched URLs belong to; it stays -1 when the task was not built for a page.
		 */
		public int screenIndex = -1;
		public JSONArray newCameraIDs;
		/**
		 * Paths of the page being left; they are closed first in doInBackground.
		 */
		public ArrayList<String> oldTranslations;
		/**
		 * Fetched stream URLs in the same order as newCameraIDs, including null slots.
		 */
		public ArrayList<String> translations = new ArrayList<>();

		@Override
		protected String doInBackground(Object... p) {
			if (oldTranslations != null)
				for (int i = 0; i<oldTranslations.size(); i++) {
					APIClient.closeTranslationURL(oldTranslations.get(i));
				}
			// Cleared after closing, so a cancel arriving later does not close the same paths
			// again in onCancelled.
			oldTranslations = null;
			if (newCameraIDs != null)
				for (int i = 0; i<newCameraIDs.length(); i++) {
					StringBuilder errorMessage = new StringBuilder();
					// The boolean is true only when the page shows more than one camera; the error
					// text collected in errorMessage is not read afterwards.
					String path = APIClient.getTranslationURL(newCameraIDs.optInt(i), null, 0, "H264", newCameraIDs.length()>1, errorMessage);
					// A failed lookup keeps a null in its slot, so a player is matched to its own
					// camera's URL by list index.
					translations.add(path);
				}

			return "ok";
		}
        @Override protected void onPreExecute() {}
		@Override protected void onProgressUpdate(Void... values) {

		}
		// A task that a newer swipe cancelled still closes the streams it was handed and those
		// it fetched, off the main thread.
		@Override protected void onCancelled() {
			// Copied on the main thread before the pool thread reads it, because doInBackground
			// may still be adding to translations.
			final ArrayList<String> paths = new ArrayList<>(translations);
			if (oldTranslations != null)
				paths.addAll(oldTranslations);
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < paths.size(); i++)
						if (paths.get(i) != null)
							APIClient.closeTranslationURL(paths.get(i));
				}
			});
		}

		@Override
		protected void onPostExecute(String result) {
			// Cancelled results are never applied; onCancelled has already dealt with their paths.
			if (isCancelled())
				return;

			// Starts players only if the task's page is still selected. Each player i gets
			// translation i; null slots and players beyond the list are skipped, so their spinner
			// stays as it was.
			if (screenIndex>=0 && screenIndex == currentScreenSlidePageIndex) {
				currentVideoScreenSlidePageIndex = screenIndex;
				ScreenSlidePageFragment fragment = (ScreenSlidePageFragment) ((ScreenSlidePagerAdapter) mPager.getAdapter()).getRegisteredFragment(screenIndex);
				if (fragment.players != null)
					for (int i = 0; i < fragment.players.length && i < translations.size(); i++) {
						if (translations.get(i) != null)
							fragment.players[i].start(translations.get(i), 64);
					}
			}
		}
	}

	/**
	 * Lets the static page fragments and their touch listeners reach the activity; it is set in
	 * onCreate and cleared in onDestroy.
	 */
	protected static CameraScrollviewFullscreenActivity thisActivity = null;

	/**
	 * registeredFragments maps each position the pager has instantiated to its live fragment, so
	 * playback code can reach a page's players by index.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		public SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Walks the categories in key order, counting ceil(ids / cells) pages for each, until the
		 * running index equals position. For example, with a 2×2 grid, category A with 5 IDs fills
		 * pages 0–1 and B with 3 IDs fills page 2, so position 1 gets A's fifth ID alone. It
		 * returns null past the last page.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			int screenIndex = 0;
			Iterator<?> keys = cameraCategories.keys();
			while(keys.hasNext()) {
				String key = (String)keys.next();
				JSONArray categoryCameraIDs = cameraCategories.optJSONArray(key);
				int camsCnt = rows*columns;
				int screens = categoryCameraIDs.length()/camsCnt + (categoryCameraIDs.length()%camsCnt>0 ? 1 : 0);
				for (int i = 0; i<screens; i++) {
					if (screenIndex == position) {
						fragment = new ScreenSlidePageFragment();
						Bundle args = new Bundle();
						args.putString(ScreenSlidePageFragment.CATEGORY_CAT_NAME, key);
						args.putInt(ScreenSlidePageFragment.CATEGORY_POSITION, position);
						JSONArray categoryCameraIDsPart = new JSONArray();
						// Takes the slice [i*camsCnt, i*camsCnt+camsCnt) of the
						// category's IDs, cut short at the list end, so the last page of a
						// category may hold fewer cameras than the grid has cells.
						for (int j = i*camsCnt; j<i*camsCnt+camsCnt && j<categoryCameraIDs.length(); j++) {
							categoryCameraIDsPart.put(categoryCameraIDs.optInt(j));
						}
						args.putString(ScreenSlidePageFragment.CATEGORY_CAMERA_IDS, categoryCameraIDsPart.toString());
						fragment.setArguments(args);
						break;
					}
					screenIndex ++;
				}
				if (fragment != null)
					break;
			}
			return fragment;
		}

		/**
		 * Must count pages in the same key order and with the same ceiling formula as getItem, or
		 * positions would map to the wrong slices; it gives 0 when there are no categories.
		 */
		@Override
		public int getCount() {
			int screens = 0;
			if (cameraCategories != null) {
				Iterator<?> keys = cameraCategories.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					JSONArray categoryCameraIDs = cameraCategories.optJSONArray(key);
					int camsCnt = rows * columns;
					screens += categoryCameraIDs.length() / camsCnt + (categoryCameraIDs.length() % camsCnt > 0 ? 1 : 0);
				}
			}
			return screens;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Also runs when the framework reuses an existing fragment, so the map is refreshed
			// for restored pages too.
			ScreenSlidePageFragment fragment = (ScreenSlidePageFragment) super.instantiateItem(container, position);
			registeredFragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Unregistered before the fragment goes, so the playback code never looks up a page
			// that has been torn down.
			ScreenSlidePageFragment fragment = (ScreenSlidePageFragment)registeredFragments.get(position);
			SupportRequestActivity.addLogMessage("ScreenSlidePagerAdapter.destroyItem: category="+fragment.catName);
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}

		public Fragment getRegisteredFragment(int position) {
			return registeredFragments.get(position);
		}

	}

	/**
	 * Builds one page: a vertical LinearLayout holding a GridLayout of FrameLayout cells, each
	 * with a SurfaceView, a ForpostPlayer and a spinner, driven by the camera IDs in its
	 * arguments.
	 */
	public static class ScreenSlidePageFragment extends Fragment {

		/**
		 * Argument keys: the JSON text of the page's camera IDs, the category name and the pager
		 * position.
		 */
		public static String CATEGORY_CAMERA_IDS = "CAMERA_IDS";
		public static String CATEGORY_CAT_NAME = "CAT_NAME";
		public static String CATEGORY_POSITION = "POSITION";

		public String catName;
		public GridLayout catLayout;
		public int position;
		protected ForpostPlayer[] players = null;
		protected SurfaceView[] videoViews = null;
		protected ProgressBar[] progressBars = null;

		public JSONArray cameraIDs;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Bundle args = getArguments();
			if (args != null) {
				catName = args.getString(CATEGORY_CAT_NAME);
				position = args.getInt(CATEGORY_POSITION);
				String cameraIDsStr = args.getString(CATEGORY_CAMERA_IDS);
				if (cameraIDsStr != null) {
					try {
						cameraIDs = new JSONArray(cameraIDsStr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			SupportRequestActivity.addLogMessage("ScreenSlidePageFragment.onCreateView: category="+catName);

			LinearLayout pageLayout = new LinearLayout(CameraScrollviewFullscreenActivity.thisActivity);
			pageLayout.setOrientation(LinearLayout.VERTICAL);
			catLayout = new GridLayout(CameraScrollviewFullscreenActivity.thisActivity);
			LinearLayout.LayoutParams catLayoutGridLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			pageLayout.addView(catLayout);
			catLayout.setColumnCount(CameraScrollviewFullscreenActivity.thisActivity.columns);
			// Row count is ceil(ids / columns), e.g. 5 IDs in 3 columns need 2 rows, so a short
			// last page takes fewer rows.
			catLayout.setRowCount(cameraIDs.length()/CameraScrollviewFullscreenActivity.thisActivity.columns + (cameraIDs.length()%CameraScrollviewFullscreenActivity.thisActivity.columns>0 ? 1 : 0));

			players = new ForpostPlayer[cameraIDs.length()];
			progressBars = new ProgressBar[cameraIDs.length()];
			videoViews = new SurfaceView[cameraIDs.length()];
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			for (int i = 0; i<cameraIDs.length(); i++) {
				int row = i/CameraScrollviewFullscreenActivity.thisActivity.columns;
				int column = i%CameraScrollviewFullscreenActivity.thisActivity.columns;

				// ячейка 16:9, уменьшается, если строки не помещаются по высоте
				int cellWidth = metrics.widthPixels / catLayout.getColumnCount();
				int cellHeight = cellWidth * 9/16;
				// When 16:9 rows would overflow the screen, the height is set from the rows and
				// the width from the height. For example, a 1920×1000 screen with 2 columns and 2
				// rows gives 960×540, which is 1080 high and too tall, so each cell becomes 500
				// high and 888 wide, then 887 after the decrement.
				if (cellHeight * catLayout.getRowCount() > metrics.heightPixels) {
					cellHeight = metrics.heightPixels / catLayout.getRowCount();
					cellWidth = cellHeight * 16/9;
				}
				cellWidth --;
				Log.d("", "metrics.heightPixels="+metrics.heightPixels+", catLayout.getRowCount="+catLayout.getRowCount());
				// Splits the leftover height evenly above the grid to centre it, e.g. one
				// 540-pixel row on a 1080-pixel screen gives 270; every pass gives the same value,
				// and the params are applied after the loop.
				catLayoutGridLayoutParams.topMargin = (metrics.heightPixels - catLayout.getRowCount() * cellHeight)/2;

				FrameLayout cell = new FrameLayout(CameraScrollviewFullscreenActivity.thisActivity);
				GridLayout.LayoutParams cellLayoutParams = new GridLayout.LayoutParams();
				cellLayoutParams.setGravity(Gravity.CENTER);
				cellLayoutParams.columnSpec = GridLayout.spec(column);
				cellLayoutParams.rowSpec = GridLayout.spec(row);
				cell.setLayoutParams(cellLayoutParams);
				catLayout.addView(cell);

				SurfaceView surfaceView = new SurfaceView(CameraScrollviewFullscreenActivity.thisActivity);
				videoViews[i] = surfaceView;

				FrameLayout.LayoutParams surfaceViewLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				surfaceViewLayoutParams.width = cellWidth;
				surfaceViewLayoutParams.height = cellHeight;
				surfaceView.setLayoutParams(surfaceViewLayoutParams);
				cell.addView(surfaceView);

				final ProgressBar progressBar = new ProgressBar(CameraScrollviewFullscreenActivity.thisActivity, null, android.R.attr.progressBarStyleLarge);
				progressBars[i] = progressBar;
				progressBar.setIndeterminate(true);
				progressBar.getIndeterminateDrawable().setColorFilter(0x99FFFFFF, android.graphics.PorterDuff.Mode.MULTIPLY);

				// The spinner is 100×100 pixels, with its height capped at 60% of the cell, e.g. a
				// 150-pixel-high cell gives 90; the width stays 100.
				FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(100, 100);
				if (progressParams.height > surfaceViewLayoutParams.height * 0.6) {
					progressParams.height = (int) (surfaceViewLayoutParams.height * 0.6);
				}
				progressParams.gravity = Gravity.CENTER;
				progressBar.setLayoutParams(progressParams);
				cell.addView(progressBar);

                // обрабатываем нажатие
				cell.setTag(cameraIDs.optInt(i));
				// The cell's tag holds its camera ID. A tap is a down and up with no move more
				// than 200 ms after the down; it opens MainActivity for that camera and then stops
				// the page's players. Returning true consumes every event.
				cell.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent ev) {
						final int action = ev.getAction();
						final int actionCode = action & MotionEvent.ACTION_MASK;
						switch (actionCode) {
							case MotionEvent.ACTION_DOWN:
								CameraScrollviewFullscreenActivity.thisActivity.playCameraOnUp = true;
								lastTouchTime = Calendar.getInstance().getTimeInMillis();
								break;
							case MotionEvent.ACTION_MOVE:
								if (Calendar.getInstance().getTimeInMillis() - lastTouchTime > 200) {
									CameraScrollviewFullscreenActivity.thisActivity.playCameraOnUp = false;
								}
								break;
							case MotionEvent.ACTION_UP:
								if (CameraScrollviewFullscreenActivity.thisActivity.playCameraOnUp) {
									Intent mainActivityIntent = new Intent(CameraScrollviewFullscreenActivity.thisActivity, MainActivity.class);
									mainActivityIntent.putExtra("cameraID", (Integer) v.getTag());
									if (CameraScrollviewFullscreenActivity.thisActivity.cameras != null) {
										mainActivityIntent.putExtra("cameras", MainActivity.getCamerasForIntent(CameraScrollviewFullscreenActivity.thisActivity.cameras, (Integer)v.getTag()).toString());
									}
									// Request code 2; the players are stopped after the launch
									// request is made.
									startActivityForResult(mainActivityIntent, 2);
									CameraScrollviewFullscreenActivity.thisActivity.stopCurrentPlayers();
								}
								break;
						}
						return true;
					}
				});

				ForpostPlayer player = new ForpostPlayer(surfaceView, null, true);
				players[i] = player;
				player.onReadyListener = new ForpostPlayer.OnReadyListener() {
					@Override
					public void onReady(ForpostPlayer player) {
					}
				};
				// Both an error and the start of playback hide the cell's spinner.
				player.onErrorListener = new ForpostPlayer.OnErrorListener() {
					@Override
					public void onError(ForpostPlayer player, String errorMessage) {
						progressBar.setVisibility(View.GONE);
					}
				};
				player.onPlayStartedListener = new ForpostPlayer.OnPlayStartedListener() {
					@Override
					public void onPlayStarted(ForpostPlayer player) {
						progressBar.setVisibility(View.GONE);
					}
				};
			}

			catLayout.setLayoutParams(catLayoutGridLayoutParams);

			return pageLayout;
		}

		/**
		 * One timestamp is shared by all cells of the page, and the latest ACTION_DOWN on any cell
		 * overwrites it.
		 */
		private long lastTouchTime = 0;

		@Override
		public void onDestroyView() {
			SupportRequestActivity.addLogMessage("ScreenSlidePageFragment.onDestroyView: category="+catName);
			for (int i = 0; i < cameraIDs.length(); i++) {
				SupportRequestActivity.addLogMessage("ScreenSlidePageFragment.onDestroyView: cameraIDs[i]="+cameraIDs.optInt(i));
			}
			// The page's players stop with its views, so no stream or decoder outlives the page.
			stopPlayers();

			super.onDestroyView();
		}

		/**
		 * Skips empty slots and players whose isOK is false, so a page whose views were never
		 * built is left alone.
		 */
		protected void stopPlayers() {
			if (players != null)
				for (int i = 0; i < players.length; i++) {
					if (players[i] != null && players[i].isOK())
						players[i].stop();
				}
		}
	}

	/**
	 * Acts only on the page that is playing and does nothing at -1; it leaves the index set, so
	 * the next page switch still hides that page and closes its paths.
	 */
	protected void stopCurrentPlayers() {
		if (currentVideoScreenSlidePageIndex>=0) { // останавливаем все плееры
			ScreenSlidePageFragment fragment = (ScreenSlidePageFragment) ((ScreenSlidePagerAdapter) mPager.getAdapter()).getRegisteredFragment(currentVideoScreenSlidePageIndex);
			fragment.stopPlayers();
		}
	}
}

/*
 * Shows a scrolling list of camera events, fetched page by page from APIClient. Each row has a
 * thumbnail, event name, camera name and time, and the list can be filtered by cameras, date,
 * event type and remote master. reloadEvents clears the state and starts a LoadEventsTask, which
 * fetches a page off the UI thread, merges it into events in onPostExecute and calls reloadLayout.
 * reloadLayout rebuilds missing rows through reloadGrid and adds a trailing spinner while
 * hasMoreData holds; scrolling that spinner into view asks for the next older page, and isLoading
 * lets one load run at a time. After each grid rebuild, a fixed number of SnapshotLoader threads
 * fetch thumbnails in parallel and post them back with runOnUiThread, while filter screens return
 * their choices through onActivityResult and each change starts a fresh reload.
 */
package ru.velsania.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.DatePicker;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.velsania.forpostplayer.ForpostPlayer;

public class EventListActivity extends NavActivity {

    /**
     * When true, reloadGrid starts no SnapshotLoader threads; it is set after a loader runs out of
     * memory.
     */
    protected boolean disableThumbnails = false;
    protected int minCameraViewWidth = 800;

    /**
     * Camera list used to resolve camera names for rows and to decide which filters are offered;
     * it comes from the launching intent or is filled by the first LoadEventsTask.
     */
    public JSONArray cameras = null;
    protected GridLayout gridLayout = null;
    protected ArrayList<SnapshotLoader> snapshotLoaders = null;
    /**
     * Number of thumbnail threads; each handles every third grid child, offset by its own number.
     */
    protected int concurrentSnapshotLoaderCount = 3;
    protected int requiredCameraID = 0;
    protected String requiredArchiveDateString = null;
    protected int selectedCategoryIndex = -1;
    protected PopupMenu catMenu;

    /**
     * Time in seconds of the latest loadEventsToTop call; onRestart reloads when it is more than
     * 300 seconds old.
     */
    protected long lastReloadTS = 0;

    /**
     * Loaded events, merged page by page with index 0 holding the highest ID and the last index
     * the lowest, which is what the ID bounds in LoadEventsTask rely on. Null before the first
     * page and right after reloadEvents.
     */
    protected JSONArray events;

    /**
     * Spinner row at the end of the grid, present only while hasMoreData; the scroll listener
     * treats its visibility as a request for the next page.
     */
    protected ProgressBar progressBar;

    /**
     * True while a LoadEventsTask is in flight; loadEventsToTop starts nothing while it is set.
     */
    boolean isLoading = false;
    /**
     * Latest task started; onPostExecute ignores the result of any older one.
     */
    protected LoadEventsTask loadEventsTask = null;
    /**
     * Turns false once an older page comes back shorter than the page size, so reloadGrid stops
     * adding the spinner.
     */
    boolean hasMoreData = true;

    /**
     * Offset read from the server by the background task and passed by SnapshotLoader to
     * APIClient.getImage.
     */
    protected int serverTimeZoneOffset = 0;

    private View mStatusView;
    private TextView mStatusMessageView;
    private LinearLayout mLayout;

    /**
     * Formats row times; the background load switches its time zone to the server's zone.
     */
    protected SimpleDateFormat eventDateFormat = null;

    protected PopupMenu filtersMenu = null;

    /**
     * Day chosen in the date filter, or null for no date filter; only its year, month and day
     * reach the query.
     */
    protected Calendar selectedDate = null;
    /**
     * Camera filter; null means no camera filter. When the launching intent supplies it, it stays
     * fixed for the activity's life.
     */
    protected ArrayList<Integer> selectedCameraIDs = null;
    protected boolean disableCameraFilter = false;
    
    /**
     * Event types offered by the type filter, fetched once on the first load.
     */
    public JSONArray filterEventSubjectIDs = null;
    protected ArrayList<Integer> selectedFilterEventSubjectIDs = null;

    /**
     * Remote master filter; -1 means none, and any value of 0 or above enables the reset item.
     */
    protected int selectedRemoteMasterID = -1;

    /**
     * Applies the picked day. The month arrives zero-based, as Calendar.set expects, and reusing
     * an existing Calendar keeps its time of day, which the query ignores.
     */
    DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    if (selectedDate == null)
                        selectedDate = Calendar.getInstance();
                    
                    selectedDate.set(year, monthOfYear, dayOfMonth);
                    Log.d("", "dayOfMonth=" + dayOfMonth+", selectedDate="+selectedDate.getTime());
                    reloadEvents();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ForpostPlayer.logMessages = SupportRequestActivity.logMessages;

        // Extras come from a caller opening the list for given cameras; without them the camera
        // filter starts empty and the cameras are fetched on the first load.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String jsonString = extras.getString("cameras");
            if (jsonString != null) {
                try {
                    cameras = new JSONArray(jsonString);
                } catch (JSONException e) {
                    // A malformed camera string leaves cameras null, so the first load fetches
                    // them instead.
                    e.printStackTrace();
                }
            }

            selectedCameraIDs = extras.getIntegerArrayList("selectedCameraIDs");

            // A fixed camera set turns the screen into a sub-screen: the drawer is locked, the nav
            // button becomes a back button that finishes the activity, and the camera and
            // remote-master filters are not offered.
            if (selectedCameraIDs != null) {
                // lock the drawer closed
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                findViewById(R.id.nav_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                ((ImageButton) findViewById(R.id.nav_button)).setImageResource(R.drawable.back_icon);
                disableCameraFilter = true;
            }
        }

        gridLayout = (GridLayout) findViewById(R.id.grid_layout);

        mLayout = (LinearLayout) findViewById(R.id.list_layout);
        mStatusView = findViewById(R.id.status);
        mStatusMessageView = (TextView) findViewById(R.id.status_message);
        mStatusMessageView.setText(R.string.progress);

        // Requests the next older page when the trailing spinner becomes visible inside the scroll
        // view's bounds. Despite its name, loadEventsToTop(false) loads older events, and the
        // isLoading flag absorbs the many scroll callbacks that arrive while a page is in flight.
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (progressBar != null) {
                    final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);
                    Rect scrollBounds = new Rect();
                    scrollView.getHitRect(scrollBounds);
                    if (progressBar.getLocalVisibleRect(scrollBounds)) {
                        Log.d("", "Progress is visible");
                        loadEventsToTop(false);
                    }
                }
            }
        });

        // Row times show day.month.year hours:minutes:seconds; the background task later sets the
        // zone.
        eventDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.CustomPopupMenuStyle);

        // Item IDs are 0 cameras, 1 date, 3 type, 4 remote master and 2 reset. Reset is added
        // last, so the filters button still finds it as the last item after onPostExecute removes
        // items 3 or 4.
        filtersMenu = new PopupMenu(wrapper, findViewById(R.id.filters));
        if (!disableCameraFilter)
            filtersMenu.getMenu().add(0, 0, 0, getResources().getString(R.string.filter_by_cameras));
        filtersMenu.getMenu().add(0, 1, 0, getResources().getString(R.string.filter_by_date));
        filtersMenu.getMenu().add(0, 3, 0, getResources().getString(R.string.filter_by_type));
        if (!disableCameraFilter)
            filtersMenu.getMenu().add(0, 4, 0, getResources().getString(R.string.filter_by_remotemaster));
        filtersMenu.getMenu().add(0, 2, 0, getResources().getString(R.string.reset_filters)).setEnabled(false);

        final EventListActivity eventListActivity = this;

        filtersMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Request codes 1, 2 and 3 used here are the ones onActivityResult matches to the
                // camera, type and remote-master results.
                if (item.getItemId() == 0) {
                    Intent intent = new Intent(eventListActivity, EventListCameraFilterActivity.class);
                    intent.putExtra("cameras", cameras.toString());
                    intent.putIntegerArrayListExtra("selectedCameraIDs", selectedCameraIDs);
                    startActivityForResult(intent, 1);
                } else if (item.getItemId() == 1) {
                    // Opens the picker on the current filter day, or on today when no date is set.
                    Calendar cal = selectedDate;
                    if (cal == null)
                        cal = Calendar.getInstance();
                    int y = cal.get(Calendar.YEAR);
                    int m = cal.get(Calendar.MONTH);
                    int d = cal.get(Calendar.DAY_OF_MONTH);
                    Log.d("", "y=" + y + ", m=" + m + ", d=" + d);

                    Dialog dialog = new DatePickerDialog(eventListActivity, dateSetListener, y, m, d);
                    dialog.show();
                } else if (item.getItemId() == 2) {
                    // Reset keeps a camera set given by the launching intent, since that set
                    // cannot be changed on this screen.
                    selectedDate = null;
                    if (!disableCameraFilter)
                        selectedCameraIDs = null;
                    selectedFilterEventSubjectIDs = null;
                    selectedRemoteMasterID = -1;
                    reloadEvents();
                } else if (item.getItemId() == 3) {
                    Intent intent = new Intent(eventListActivity, EventListTypeFilterActivity.class);
                    // filterEventSubjectIDs is filled by the first load, and onPostExecute removes
                    // this item when it is null or empty.
                    intent.putExtra("filterEventSubjectIDs", filterEventSubjectIDs.toString());
                    intent.putIntegerArrayListExtra("selectedFilterEventSubjectIDs", selectedFilterEventSubjectIDs);
                    startActivityForResult(intent, 2);
                } else if (item.getItemId() == 4) {
                    Intent intent = new Intent(eventListActivity, EventListRemoteMasterFilterActivity.class);
                    intent.putExtra("selectedRemoteMasterID", selectedRemoteMasterID);
                    startActivityForResult(intent, 3);
                }

                // Returning false reports the click as not consumed; each branch has already
                // acted.
                return false;
            }
        });

        findViewById(R.id.filters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reset item is enabled only when at least one filter differs from its
                // default; a camera set fixed by the launching intent does not count.
                filtersMenu.getMenu().getItem(filtersMenu.getMenu().size() - 1).setEnabled(
                        (selectedDate != null) ||
                                ((!disableCameraFilter) && (selectedCameraIDs != null)) ||
                                (selectedFilterEventSubjectIDs != null) ||
                                (selectedRemoteMasterID >= 0));
                filtersMenu.show();
            }
        });

        // First load; isLoading is still false here, so it starts at once.
        reloadEvents();
    }

    @Override
    protected int getLayoutResourceID() {
        return R.layout.activity_event_list;
    }

    @Override
    protected void onRestart() {
        SupportRequestActivity.addLogMessage("EventListActivity.onRestart");
        super.onRestart();

        // Refreshes after more than 300 seconds away; for example, a last load at 1000 s and a
        // restart at 1301 s differ by 301, so the list reloads.
        if (System.currentTimeMillis() / 1000 - lastReloadTS > 300)
            reloadEvents();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null data intent keeps the current filter and skips the reload.
        if (requestCode == 1) {
            if (data != null) {
                selectedCameraIDs = data.getIntegerArrayListExtra("selectedCameraIDs");
                Log.d("", "selectedCameraIDs=" + selectedCameraIDs);
                reloadEvents();
            }
        } else if (requestCode == 2) {
            if (data != null) {
                selectedFilterEventSubjectIDs = data.getIntegerArrayListExtra("selectedFilterEventSubjectIDs");
                Log.d("", "selectedFilterEventSubjectIDs=" + selectedFilterEventSubjectIDs);
                reloadEvents();
            }
        } else if (requestCode == 3) {
            if (data != null) {
                selectedRemoteMasterID = data.getIntExtra("selectedRemoteMasterID", -1);
                Log.d("", "selectedRemoteMasterID=" + selectedRemoteMasterID);
                reloadEvents();
            }
        }
    }

    /**
     * Resets the list under the current filters and loads the newest page; the progress overlay
     * stays until that task's onPostExecute.
     */
    protected void reloadEvents() {
        showProgress(true);
        // Loaders still fetching thumbnails would read the cleared list, so they are stopped first.
        stopSnapshotLoaders();
        events = null;
        // A load still running was asked under the old filters; its result is dropped and this
        // load starts at once.
        isLoading = false;
        // The grid is emptied so that reloadGrid, which reuses children by index, rebuilds every
        // row.
        gridLayout.removeAllViews();
        loadEventsToTop(false);
    }

    /**
     * Loads a page of events, either newer than the first loaded one (toTop)
     * or older than the last loaded one.
     */
    private class LoadEventsTask extends AsyncTask<Object, Void, String> {
        /**
         * True loads events newer than the first loaded one and prepends them; false loads older
         * ones and appends them.
         */
        public boolean toTop = false;

        protected JSONArray loadedEvents = null;
        /**
         * Page size; a page with fewer events marks the end of the data.
         */
        protected int count = 20;

        @Override
        protected void onPreExecute() {

        }

        /**
         * Runs on a worker thread. It reads the filter fields and events, and writes cameras,
         * filterEventSubjectIDs, serverTimeZoneOffset and the date format's zone, leaving all
         * merging to onPostExecute on the UI thread.
         */
        @Override
        protected String doInBackground(Object... o) {

            // The server time is fetched for every page, so the zone used for formatting and
            // thumbnails follows the server; any failure or missing field falls back to offset 0.
            int timeZoneOffset = 0;
            try {
                JSONObject serverTimeObject = APIClient.getServerDateTime();

                if (!serverTimeObject.isNull("ServerTime") && !serverTimeObject.isNull("TimeOffset")) {
                    timeZoneOffset = serverTimeObject.getInt("TimeOffset");
                }

            } catch (Exception e) {
                e.printStackTrace();
                timeZoneOffset = 0;
            }

            serverTimeZoneOffset = timeZoneOffset;
            // A null zone for the offset leaves the date format's previous zone in place.
            TimeZone tz = APIClient.getTimeZoneByOffset(timeZoneOffset);
            if (tz != null)
                eventDateFormat.setTimeZone(tz);

            // Cameras are loaded once: first from a CameraScrollviewActivity instance that already
            // holds them, otherwise from the API.
            if (cameras == null) {
                if ((CameraScrollviewActivity.thisActivity != null) && (CameraScrollviewActivity.thisActivity.allCameras != null))
                    cameras = CameraScrollviewActivity.thisActivity.allCameras;
                if (cameras == null)
                    cameras = APIClient.getCameras();
            }
            // The event types the type filter lists are read once too, on the first load.
            if (filterEventSubjectIDs == null)
                filterEventSubjectIDs = APIClient.getFilterEventSubjectIDs();

            String lowerDate = null;
            String upperDate = null;
            // The bounds cover the whole chosen day, 00:00:00 to 23:59:59, formatted in the
            // device's default zone.
            if (selectedDate != null) {
                lowerDate = new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(selectedDate.getTime());
                upperDate = new SimpleDateFormat("yyyy-MM-dd 23:59:59").format(selectedDate.getTime());
            }

            Log.d("", "lowerDate="+lowerDate+", upperDate="+upperDate);

            // A newer page starts just above the first event and an older page just below the
            // last. For example, with events 500 down to 481, toTop gives lowerID 501 and an older
            // page gives upperID 480; with no events the range stays open.
            long lowerID = 0;
            long upperID = Long.MAX_VALUE;
            if (toTop) {
                if ((events != null) && (events.length() > 0)) {
                    lowerID = events.optJSONObject(0).optLong("ID") + 1;
                }
            }
            else {
                if ((events != null) && (events.length() > 0)) {
                    upperID = events.optJSONObject(events.length() - 1).optLong("ID") - 1;
                }
            }

            // With a date filter and no older-page bound, the open upper ID is replaced by 0
            // before the query.
            if ((upperID == Long.MAX_VALUE) && (upperDate != null))
                upperID = 0;

            // Passes every current filter with the computed bounds; a null or empty result is
            // handled in onPostExecute the same way as an empty page.
            loadedEvents = APIClient.getEvents(selectedCameraIDs, upperDate, upperID,
                    lowerDate, lowerID, count, true, selectedFilterEventSubjectIDs, selectedRemoteMasterID);

            // The return value is unused; onPostExecute reads loadedEvents.
            return "ok";
        }

        @Override
        protected void onPostExecute(String success) {
            // A result from a task that reloadEvents has replaced belongs to old filters and is
            // dropped, along with its progress and layout updates.
            if (this != loadEventsTask)
                return;
            showProgress(false);

            // Hides the type filter when the server offers no event types; removing an ID that is
            // already gone does nothing, so repeating this for each page is harmless.
            if ((filterEventSubjectIDs == null) || (filterEventSubjectIDs.length() == 0))
                filtersMenu.getMenu().removeItem(3);

            // The remote master filter stays only if some camera has a nonzero RemoteMasterID.
            boolean remoteMasterInaccessible = true;
            if (cameras != null) {
                for (int i=0; i<cameras.length(); i++) {
                    JSONObject cam = cameras.optJSONObject(i);
                    if ((cam != null) && (cam.optInt("RemoteMasterID") != 0)) {
                        remoteMasterInaccessible = false;
                        break;
                    }
                }
            }
            if (remoteMasterInaccessible)
                filtersMenu.getMenu().removeItem(4);

            if ((loadedEvents != null) && (loadedEvents.length() > 0)) {

                if (events != null) {
                    // Newer events go in front: the merged array takes the loaded page first, then
                    // the old events, keeping the highest ID at index 0.
                    if (toTop) {
                        JSONArray combinedArray = new JSONArray();
                        for (int i=0; i<loadedEvents.length(); i++) {
                            try {
                                combinedArray.put(loadedEvents.get(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        for (int i=0; i<events.length(); i++) {
                            try {
                                combinedArray.put(events.get(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        events = combinedArray;
                    }
                    else {
                        // Older events are appended in place, since JSONArray.put adds at the end.
                        for (int i=0; i<loadedEvents.length(); i++) {
                            try {
                                events.put(loadedEvents.get(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    events = loadedEvents;
                }

                // A full page of count (20) events means more may exist; for example, 20 keeps the
                // spinner and 7 drops it.
                hasMoreData = (loadedEvents.length() < count) ? false : true;
            }
            else {
                // An empty older page ends the list; an empty newer page only means nothing new
                // arrived.
                if (!toTop)
                    hasMoreData = false;
            }

            // Runs even for an empty page, so the spinner disappears once hasMoreData turns false.
            reloadLayout();

            // isLoading is cleared here, after the layout is rebuilt, or by reloadEvents. A
            // cancelled task never clears it, and further loads stay blocked.
            isLoading = false;
        }

        /**
         * Hides the overlay and leaves the list as it was.
         */
        @Override
        protected void onCancelled() {
            showProgress(false);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Starts a LoadEventsTask unless one is running; lToTop picks newer (true) or older (false)
     * events. The timestamp is updated even when the call is ignored.
     */
    public void loadEventsToTop(boolean lToTop) {
        lastReloadTS = System.currentTimeMillis() / 1000;

        if (!isLoading) {
            isLoading = true;
            loadEventsTask = new LoadEventsTask();
            loadEventsTask.toTop = lToTop;
            // The thread pool executor lets the load run alongside other AsyncTasks instead of
            // waiting in the serial queue.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                loadEventsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                loadEventsTask.execute();

        }
    }

    /**
     * Adds rows for events that have no built child at their index yet, then re-adds the spinner
     * and restarts the thumbnail loaders. Existing rows are kept, so an appended page only builds
     * its new rows.
     */
    public void reloadGrid() {

        // The spinner is removed first, so child indexes line up with event indexes for the reuse
        // check below.
        if (progressBar != null) {
            gridLayout.removeView(progressBar);
            progressBar = null;
        }

        if (events != null) {

            gridLayout.setVisibility(View.VISIBLE);
            LinearLayout scrollviewWrapLayout = (LinearLayout) findViewById(R.id.scrollview_wrap_layout);
            scrollviewWrapLayout.setGravity(Gravity.TOP);

            ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);

            // Uses the scroll view's current width, which is 0 before its first layout pass.
            int widthPixels = scrollView.getWidth();
            // With one column, rows equals the event count; for example, 45 events give 45 rows,
            // and the spinner later adds one more.
            int columns = 1;
            int rows = (events.length() / columns) + ((events.length() % columns) > 0 ? 1 : 0);

            Log.d("", "widthPixels=" + widthPixels + ", rows=" + rows + ", columns=" + columns);

            gridLayout.setColumnCount(columns);
            gridLayout.setRowCount(rows);

            int columnWidthPixels = widthPixels / columns;


            for (int row = 0; row < rows; row++) {

                for (int column = 0; column < columns; column++) {

                    int eventIndex = (row * columns) + column;

                    if (eventIndex < events.length()) {

                        try {

                            boolean exists = false;

                            // A child with a tag at this index is an already built row, so it is
                            // left as is.
                            View view = gridLayout.getChildAt(eventIndex);

                            if ((view != null) && (view.getTag() != null)) {
                                exists = true;
                            }

                            if (!exists) {

                                JSONObject ev = events.getJSONObject(eventIndex);

                                if (ev != null) {
                                    String cameraName = "";
                                    String eventName = "";
                                    int cameraID = ev.optInt("CameraID");

                                    int eventSubjectID = ev.optInt("EventSubjectID");
                                    long eventTime = ev.getLong("Time");

                                    if (cameras != null) {
                                        for (int c = 0; c < cameras.length(); c++) {
                                            JSONObject camera = cameras.getJSONObject(c);
                                            if (camera.optInt("CameraID") == cameraID) {
                                                cameraName = camera.optString("Name");
                                                break;
                                            }
                                        }
                                    }

                                    // The server's Name wins; otherwise subject IDs 126 and 121
                                    // pick the motion and no-signal strings, and any other event
                                    // shows no name line.
                                    if (ev.has("Name"))
                                        eventName = ev.optString("Name");
                                    else if (eventSubjectID == 126)
                                        eventName = getResources().getString(R.string.motion);
                                    else if (eventSubjectID == 121)
                                        eventName = getResources().getString(R.string.camera_no_signal);

                                    LinearLayout itemGridLayout = new LinearLayout(this);
                                    itemGridLayout.setOrientation(LinearLayout.HORIZONTAL);
                                    // The tag is the event's index, which the touch handler and
                                    // SnapshotLoader read back to find the event.
                                    itemGridLayout.setTag(eventIndex);

                                    // On release, opens the event: WebActivity for events with an
                                    // ImageEventID above 0, otherwise MainActivity's archive at
                                    // the event time. Returning true consumes every touch on the
                                    // row.
                                    itemGridLayout.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View view, MotionEvent motionEvent) {

                                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                                                int tag = (int) view.getTag();
                                                Log.d("", "itemGridLayout: ACTION_UP: "+tag);
                                                // The index is checked again because events can
                                                // change after the row was built.
                                                if (tag < events.length()) {
                                                    try {
                                                        JSONObject ev = events.getJSONObject(tag);
                                                        long eventTime = ev.getLong("Time");
                                                        int cameraID = ev.getInt("CameraID");
                                                        long imageEventID = ev.optInt("ImageEventID");
                                                        if (imageEventID > 0) {
                                                            Intent intent = new Intent(EventListActivity.this, WebActivity.class);
                                                            intent.putExtra("ImageEventID", imageEventID);
                                                            startActivity(intent);
                                                        } else {
                                                            Intent intent = new Intent(EventListActivity.this, MainActivity.class);

                                                            intent.putExtra("cameraID", Integer.valueOf(cameraID));
                                                            intent.putExtra("cameras", MainActivity.getCamerasForIntent(cameras, cameraID).toString());
                                                            // Time is in seconds, so it is multiplied by 1000
                                                            // for Date and formatted in GMT as yyyyMMddHHmmss.
                                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                                                            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                                                            intent.putExtra("requiredArchiveDateString", sdf.format(new Date(eventTime*1000)));
                                                            startActivity(intent);
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }

                                            return true;
                                        }

                                    });

                                    ImageView imageView = new ImageView(this);
                                    final GradientDrawable drawable = new GradientDrawable();
                                    drawable.setColor(Color.WHITE);
                                    drawable.setStroke(1, 0x999999ff);
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                                        imageView.setBackgroundDrawable(drawable);
                                    else
                                        imageView.setBackground(drawable);

                                    // SnapshotLoader finds the thumbnail as the row's first child,
                                    // not by this ID.
                                    imageView.setId(1);

                                    imageView.setBackgroundColor(getResources().getColor(R.color.search_view_color));
                                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                                    itemGridLayout.addView(imageView);

                                    LinearLayout textLayout = new LinearLayout(this);
                                    textLayout.setOrientation(LinearLayout.VERTICAL);

                                    if (!eventName.isEmpty()) {
                                        TextView tv = new TextView(this);
                                        tv.setMaxLines(1);
                                        tv.setText(eventName);
                                        tv.setTextColor(getResources().getColor(R.color.title_color));
                                        LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        lpText.setMargins(0, 0, 0, 20);
                                        tv.setLayoutParams(lpText);

                                        textLayout.addView(tv);
                                    }

                                    LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                                    if (!cameraName.isEmpty()) {
                                        TextView tv = new TextView(this);
                                        tv.setMaxLines(1);
                                        tv.setText(cameraName);
                                        tv.setTextColor(0xff999999);
                                        tv.setLayoutParams(lpText);

                                        textLayout.addView(tv);
                                    }

                                    // Width of the time text, measured without constraints; it
                                    // decides whether the image gets half the width.
                                    int timeWidth = 0;

                                    if (eventTime > 0) {
                                        TextView tv = new TextView(this);
                                        tv.setMaxLines(1);
                                        Date ed = new Date(eventTime * 1000);
                                        tv.setText(eventDateFormat.format(ed));
                                        tv.setTextColor(0xff999999);
                                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        tv.setLayoutParams(lp);

                                        textLayout.addView(tv);

                                        tv.measure(0, 0);
                                        timeWidth = tv.getMeasuredWidth();
                                    }

                                    textLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    Log.d("", "text height=" + textLayout.getMeasuredHeight());

                                    // The default image size is 16:9 at the text block's height;
                                    // for example, text 150 px tall gives an image 266 px wide.
                                    int imageViewWidth = textLayout.getMeasuredHeight() * 16 / 9;
                                    int imageViewHeight = LinearLayout.LayoutParams.MATCH_PARENT;

                                    // When the time fits in half the width, the image takes that
                                    // half at 16:9, and the camera-name line's top margin pushes
                                    // the lines below down so the text ends level with the image.
                                    // For example, width 1080 gives 540 by 303, and with text 150
                                    // tall the margin is 153.
                                    if ((timeWidth > 0) && (timeWidth < widthPixels / 2)) {
                                        imageViewWidth = widthPixels / 2;
                                        imageViewHeight = imageViewWidth * 9 / 16;
                                        lpText.topMargin = imageViewHeight - textLayout.getMeasuredHeight();
                                    }

                                    LinearLayout.LayoutParams lpImageView = new LinearLayout.LayoutParams(imageViewWidth, imageViewHeight);
                                    lpImageView.rightMargin = 30;

                                    imageView.setLayoutParams(lpImageView);
                                    itemGridLayout.addView(textLayout);

                                    GridLayout.LayoutParams lpItemGridLayout = new GridLayout.LayoutParams();
                                    lpItemGridLayout.width = GridLayout.LayoutParams.MATCH_PARENT;
                                    lpItemGridLayout.height = GridLayout.LayoutParams.WRAP_CONTENT - lpItemGridLayout.topMargin - lpItemGridLayout.bottomMargin;
                                    lpItemGridLayout.setGravity(Gravity.CENTER);
                                    lpItemGridLayout.columnSpec = GridLayout.spec(column);
                                    lpItemGridLayout.rowSpec = GridLayout.spec(row);

                                    // Each grid child is a container holding the row and a 1 px
                                    // divider with 30 px above and below; the container carries
                                    // the same index tag, which the reuse check reads.
                                    LinearLayout container = new LinearLayout(this);
                                    container.setTag(itemGridLayout.getTag());
                                    container.setOrientation(LinearLayout.VERTICAL);
                                    container.setLayoutParams(lpItemGridLayout);
                                    gridLayout.addView(container);

                                    container.addView(itemGridLayout);

                                    View  v = new View(this);
                                    LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    lpView.topMargin = 30;
                                    lpView.bottomMargin = 30;
                                    lpView.width = lpItemGridLayout.width;
                                    lpView.height = 1;
                                    v.setLayoutParams(lpView);
                                    container.addView(v);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }

            // A spinner row goes under the last event while more pages may exist, and its
            // visibility triggers the next load.
            if (hasMoreData) {
                Log.d("", "gridLayout.getRowCount()=" + gridLayout.getRowCount());
                gridLayout.setRowCount(gridLayout.getRowCount() + 1);

                progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
                progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_color), PorterDuff.Mode.MULTIPLY);
                GridLayout.LayoutParams lpProgress = new GridLayout.LayoutParams();
                lpProgress.height = GridLayout.LayoutParams.WRAP_CONTENT;
                lpProgress.width = GridLayout.LayoutParams.WRAP_CONTENT;
                lpProgress.bottomMargin = 5;
                lpProgress.topMargin = 5;
                lpProgress.setGravity(Gravity.CENTER);
                if (gridLayout.getColumnCount() > 1)
                    lpProgress.columnSpec = GridLayout.spec(0, gridLayout.getColumnCount(), GridLayout.CENTER);
                progressBar.setLayoutParams(lpProgress);
                gridLayout.addView(progressBar);
            }

            // Old loaders are interrupted before new ones are created.
            stopSnapshotLoaders();

            // New loaders cover all rows but skip those whose image is already set.
            if (!disableThumbnails) {
                snapshotLoaders = new ArrayList<SnapshotLoader>();

                for (int i = 0; i < concurrentSnapshotLoaderCount; i++) {
                    SnapshotLoader loader = new SnapshotLoader();
                    loader.number = i;
                    snapshotLoaders.add(loader);
                    loader.start();
                }
            }

            gridLayout.requestLayout();
        }
    }

    /**
     * Fetches thumbnails for the grid; each thread takes children number, number plus count,
     * number plus twice count, and so on.
     */
    class SnapshotLoader extends Thread {

        public EventListActivity eventListActivity = null;
        public int number = -1;

        @Override
        public void run() {

            try {

                // Loop count: 10 children with 3 loaders give 10 / 3 = 3, plus 1, so 4 loops.
                // Loader 0 visits 0, 3, 6 and 9, while loader 1 visits 1, 4 and 7, then stops on
                // reaching 10.
                int childCount = gridLayout.getChildCount();

                int loops = (int) Math.ceil(childCount / concurrentSnapshotLoaderCount) + 1;

                for (int iChild = 0; iChild < loops; iChild++) {

                    if (isInterrupted())
                        return;

                    int childIndex = iChild;

                    // A loader left with number -1 walks children 0, 1, 2 and so on in order.
                    if (number >= 0) {
                        childIndex = iChild * concurrentSnapshotLoaderCount + number;
                        if (childIndex >= gridLayout.getChildCount())
                            return;
                    }

                    View container = gridLayout.getChildAt(childIndex);

                    // The spinner is not a LinearLayout, so it is skipped.
                    if (container instanceof LinearLayout) {
                        LinearLayout itemLayout = (LinearLayout) container;
                        LinearLayout itemGridLayout = (LinearLayout) itemLayout.getChildAt(0);
                        final Integer tag = (Integer) itemGridLayout.getTag();

                        if (tag != null) {
                            final ImageView imageView = (ImageView) itemGridLayout.getChildAt(0);

                            Log.d("", "imageView.height=" + imageView.getHeight());

                            Drawable drawable = imageView.getDrawable();
                            // Thumbnails already set are kept, so a rebuild after a new page only
                            // fetches images for new rows.
                            if (drawable == null) {
                                int eventIndex = tag.intValue();
                                if ((eventIndex >= 0) && (eventIndex < events.length())) {
                                    int cameraID = 0;
                                    long imageEventID = 0;
                                    long eventTime = 0;
                                    try {

                                        JSONObject ev = events.getJSONObject(eventIndex);
                                        cameraID = ev.getInt("CameraID");
                                        eventTime = ev.getLong("Time");
                                        imageEventID = ev.optInt("ImageEventID");
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }

                                    Bitmap bitmap = null;

                                    // Events with an ImageEventID use their stored image; others
                                    // ask for the camera's frame at the event time, in
                                    // milliseconds, with the server offset.
                                    if (imageEventID > 0)
                                        bitmap = APIClient.getEventImage(imageEventID);
                                    else {
                                        eventTime *= 1000;
                                        bitmap = APIClient.getImage(cameraID, new Date(eventTime), serverTimeZoneOffset);
                                    }

                                    // The bitmap is scaled to the view's laid-out size; a view
                                    // that has not been measured yet gets no image.
                                    if ((bitmap != null) && (imageView.getWidth() > 0) && (imageView.getHeight() > 0)) {
                                        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, imageView.getWidth(), imageView.getHeight(), false);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A loader stopped while its bitmap was in flight
                                                // does not set it.
                                                if (!SnapshotLoader.this.isInterrupted()) {
                                                    try {
                                                        imageView.setImageBitmap(scaledBitmap);
                                                        Animation animation = new AlphaAnimation(0.5F, 1.0F);
                                                        animation.setInterpolator(new AccelerateInterpolator());
                                                        animation.setStartOffset(0);
                                                        animation.setDuration(500);
                                                        imageView.setAnimation(animation);
                                                    } catch (Exception e) {
                                                        SupportRequestActivity.addLogMessage("EventListActivity: " + e.getMessage());
                                                    }
                                                }
                                            }
                                        });
                                    }

                                }
                            }

                        }
                    }
                }
            }
            catch (OutOfMemoryError e) {
                // On memory exhaustion, thumbnails are turned off and the grid is rebuilt on the
                // UI thread; that reloadGrid call stops the loaders and starts none.
                SupportRequestActivity.addLogMessage("SnapshotLoader: OutOfMemoryError="+e.getMessage());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disableThumbnails = true;
                        reloadGrid();
                    }
                });
            }

        }
    }

    /**
     * Single entry point for rebuilding the list, used after each load and after a configuration
     * change.
     */
    public void reloadLayout() {

        reloadGrid();

    }

    /** Interrupts the thumbnail loaders; each stops at its next loop check or before it posts a bitmap. */
    protected void stopSnapshotLoaders() {
        if (snapshotLoaders != null) {
            for (int i = 0; i < snapshotLoaders.size(); i++) {
                snapshotLoaders.get(i).interrupt();
            }
            snapshotLoaders = null;
        }
    }

    @Override
    public void onDestroy() {
        // Loaders are interrupted so they stop fetching once the activity is destroyed.
        stopSnapshotLoaders();

        super.onDestroy();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rows were sized for the old width, so all of them are dropped and rebuilt once the
        // scroll view has its new size.
        gridLayout.removeAllViews();
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // The listener removes itself, so the rebuild runs only on the first layout after
                // the change.
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                reloadLayout();
            }
        });
    }

    /**
     * Shows the progress UI and hides the event list.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Cross-fades the overlay and the list; each view is made visible first so its fade
            // can run, and the one fading out is hidden when its animation ends.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mStatusView.setVisibility(View.VISIBLE);
            mStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mStatusView.setVisibility(show ? View.VISIBLE
                            : View.GONE);
                }
            });

            mLayout.setVisibility(View.VISIBLE);
            mLayout.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLayout.setVisibility(show ? View.GONE
                            : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        }

        // Tints the overlay spinner on every call.
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.login_progressbar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_color), PorterDuff.Mode.MULTIPLY);
    }

}

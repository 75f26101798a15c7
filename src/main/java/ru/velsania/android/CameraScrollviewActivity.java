/*
 * Shows the user's cameras as a vertical pager of grid pages grouped by category, plays live video
 * on the page in view, and manages the login session around it. Camera and category lists arrive
 * either in the login screen's result or from GetCamerasTask. onCamerasUpdated normalises the
 * categories and builds the category list, then reloadLayout installs a ScreenSlidePagerAdapter
 * whose fragments each lay out one grid of players. Page selection goes through
 * playVideoOnCurrentPage, which debounces into PlayVideoOnCurrentPageTask to close the old streams
 * and fetch new ones. Static fields (thisActivity, both dialogs, the login flag) are shared with
 * the fragments and static helpers, so those act on whichever instance ran onCreate last.
 */
package ru.velsania.android;

import static ru.velsania.android.SupportRequestActivity.addLogMessage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.yandex.metrica.YandexMetrica;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.velsania.forpostplayer.ForpostPlayer;

public class CameraScrollviewActivity
        extends NavActivity {

    /**
     * Off by default. When set, each grid cell queues a still image through loadSnapshotImageView,
     * page teardown removes its requests, and onDestroy stops the loader.
     */
    public static boolean useSnapshots = false;
    /**
     * Set in onCreate. The static fragment class and the static dialog, login and add-camera
     * helpers reach the activity only through this field, so they act on the most recently created
     * instance.
     */
    protected static CameraScrollviewActivity thisActivity = null;

    protected PagerAdapter mPagerAdapter;
    protected VerticalViewPager mPager;
    private LinearLayout mLayout;
    private View mStatusView;
    private TextView mStatusMessageView;
    /**
     * Queue of still-image requests keyed "catName_cameraID", in insertion order. Each value holds
     * the image views waiting for that camera, packed at indexes 0 upward.
     * loadNextSnapshotImageView always serves the oldest key first.
     */
    LinkedHashMap<String, SparseArray<ImageView>> snapshotImageViews = new LinkedHashMap<String, SparseArray<ImageView>>();
    /**
     * At most one loader runs at a time. Null means idle, and that is the condition
     * loadSnapshotImageView checks before starting the queue.
     */
    protected SnapshotLoader snapshotLoader = null;
    /**
     * Set after a loader runs out of memory. From then on no more stills are requested, and a
     * result that is still in flight is not applied.
     */
    protected boolean disableThumbnails = false;

    /**
     * Last alarm state read by NotificationsModeTask. It is -1 until the first read, and any
     * negative value means the state is unknown.
     */
    public int lastUserDeviceAlarm = -1;
    public JSONArray cameras = null;

    /**
     * Full camera list. Each entry is matched by its "CameraID" and may carry "AccountObjectName"
     * (used for grouping) and "Name" (shown under the cell).
     */
    protected JSONArray allCameras = null;
    /**
     * Maps each category name to a JSON array of camera IDs. Android's JSONObject keeps keys in
     * insertion order, so the order in which keys are put here becomes the page order of the
     * pager.
     */
    protected JSONObject cameraCategories = null;
    /**
     * True when the server's categories carried the CategoryModeIsActive marker. In that case
     * onCamerasUpdated keeps the server's order and IDs as given instead of sorting and filtering
     * them.
     */
    protected boolean categoryModeIsActive = false;

    /**
     * Grid size of every page, loaded from preferences in onCreate. rows * columns is the number
     * of cameras per page and the divisor in every page-count calculation.
     */
    protected int rows = 0;
    protected int columns = 0;
    /**
     * Both dialogs are static, and showRanklock guards them. Each show method first checks that
     * neither dialog is showing, so at most one appears at a time.
     */
    private static Dialog rankDialog = null;
    private static Dialog domruDialog = null;
    private static final Object showRanklock = new Object();

    /**
     * Fetches one camera's still image on its own thread and scales it to the cell size. It then
     * applies the image on the main thread and moves the queue on. loadNextSnapshotImageView sets
     * the public fields before calling start().
     */
    class SnapshotLoader extends Thread {
        protected Bitmap bitmap = null;
        public int cameraID;
        public String catName;
        public int imageWidth;
        public int imageHeight;

        @Override
        public void run() {
            try {
                // Runs off the main thread. A null result leaves bitmap null, and the queue still
                // advances in the posted step below.
                Bitmap snapshot = APIClient.getImage(cameraID, null, 0);
                addLogMessage("CameraScrollviewActivity.SnapshotLoader: snapshot=" + ((snapshot != null) ? "not null" : "null") + ", cameraID=" + cameraID);
                if (snapshot != null) {
                    // Layout sizes can be negative constants such as MATCH_PARENT (-1). Taking the
                    // absolute value keeps createScaledBitmap from receiving a negative width or
                    // height.
                    imageWidth = Math.abs(imageWidth);
                    imageHeight = Math.abs(imageHeight);
                    bitmap = Bitmap.createScaledBitmap(snapshot, imageWidth, imageHeight, false);
                }
            } catch (java.lang.OutOfMemoryError e) {
                addLogMessage("CameraScrollviewActivity.SnapshotLoader: OutOfMemoryError=" + e.getMessage());
                CameraScrollviewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disableThumbnails = true;
                    }
                });
            }
            // Every step that touches views or the queue is posted to the main thread. The queue
            // map and the view tags are only changed there.
            if (!CameraScrollviewActivity.this.disableThumbnails) {
                CameraScrollviewActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // This is the loader thread's own interrupt flag.
                        // loadNextSnapshotImageView interrupts a loader it replaces, so a late
                        // result is dropped here and does not advance the queue a second time.
                        if (!isInterrupted()) {
                            if (bitmap != null) {
                                addLogMessage("CameraScrollviewActivity.SnapshotLoader: runOnUiThread, cameraID=" + cameraID);
                                try {
                                    String key = catName
                                            + "_" + cameraID;
                                    // The bitmap goes to the first waiting view whose category tag
                                    // is the loader's catName. That view is then marked as holding
                                    // a snapshot, so the page's video code neither blanks it nor
                                    // overwrites it with a frame.
                                    if (snapshotImageViews.containsKey(key)) {
                                        SparseArray<ImageView> imageViewArray = snapshotImageViews.get(key);
                                        for (int index = 0; index < imageViewArray.size(); index++) {
                                            ImageView currentImageView = imageViewArray.get(index);
                                            if (currentImageView.getTag(R.string.image_view_tag_category) == catName) {
                                                currentImageView.setImageBitmap(bitmap);
                                                addLogMessage("CameraScrollviewActivity.SnapshotLoader: setImageBitmap, cameraID=" + cameraID);

                                                // Fades from half to full opacity over 500 ms, with
                                                // acceleration, so the still replaces the empty
                                                // placeholder gently.
                                                AlphaAnimation fadeInAnimation = new AlphaAnimation(0.5f, 1.0f);
                                                fadeInAnimation.setInterpolator(new AccelerateInterpolator());
                                                fadeInAnimation.setStartOffset(0);
                                                fadeInAnimation.setDuration(500);

                                                currentImageView.setAnimation(fadeInAnimation);
                                                currentImageView.setTag(R.string.image_view_tag_snapshot, "1");
                                                break;
                                            }
                                        }
                                    } else {
                                        addLogMessage("CameraScrollviewActivity.SnapshotLoader: imageView not found, cameraID=" + cameraID);
                                    }
                                } catch (Exception e) {
                                    addLogMessage("CameraScrollviewActivity.SnapshotLoader: " + e.getMessage());
                                }
                            }
                            // Runs whether or not a bitmap arrived. A camera that failed is still
                            // dropped from the queue, and the next key starts loading.
                            removeSnapshotImageView(cameraID, catName);
                            loadNextSnapshotImageView();
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts a loader for the oldest queued key. A running loader is interrupted and forgotten
     * first, so its posted result is ignored and only one loader is live.
     */
    protected void loadNextSnapshotImageView() {
        if (snapshotLoader != null) {
            snapshotLoader.interrupt();
            snapshotLoader = null;
        }
        // Nothing starts once thumbnails are disabled or the queue is empty. The loader field then
        // stays null until the next request arrives.
        if (!disableThumbnails && snapshotImageViews.keySet().size() > 0) {
            // The camera ID is the text after the first underscore of the key, so "Hall_42" gives
            // 42. The catName comes from the first waiting view's category tag, not from the key.
            String currentKey = snapshotImageViews.keySet().iterator().next();
            SparseArray<ImageView> imageViewArray = snapshotImageViews.get(currentKey);
            if (imageViewArray.size() > 0) {
                ImageView currentImageView = imageViewArray.get(0);

                snapshotLoader = new SnapshotLoader();
                int cameraID = Integer.parseInt(currentKey.substring(currentKey.indexOf("_") + 1));
                snapshotLoader.cameraID = cameraID;
                snapshotLoader.catName = (String)currentImageView.getTag(R.string.image_view_tag_category);
                // Cell image views sit in a FrameLayout, so their params cast to
                // FrameLayout.LayoutParams. The width and height set there become the thumbnail
                // size.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)currentImageView.getLayoutParams();
                snapshotLoader.imageWidth = layoutParams.width;
                snapshotLoader.imageHeight = layoutParams.height;
                snapshotLoader.start();
            }
        }
    }

    /**
     * Queues an image view for a camera's still. Views for the same category and camera accumulate
     * in arrival order. Loading only starts here when idle; otherwise the running loader's
     * completion picks the queue up.
     */
    protected void loadSnapshotImageView(int cameraID, String catName, ImageView imageView) {
        String key = catName + "_" + cameraID;
        if (!snapshotImageViews.containsKey(key)) {
            snapshotImageViews.put(key, new SparseArray<ImageView>());
        }
        // The new index equals the current size, which keeps the sparse array packed from 0 to n-1
        // as the index loops in the loader and in removeSnapshotImageView expect.
        snapshotImageViews.get(key).put(snapshotImageViews.get(key).size(), imageView);
        addLogMessage("CameraScrollviewActivity.loadSnapshotImageView: cameraID=" + cameraID + ", catName=" + catName);
        if (snapshotLoader == null) {
            loadNextSnapshotImageView();
        }
    }

    /**
     * Removes queued views of this key whose category tag is catName. Any other views are repacked
     * from index 0, and the key itself is removed once none remain, so the loader's containsKey
     * check fails for it.
     */
    protected void removeSnapshotImageView(int cameraID, String catName) {
        String key = catName + "_" + cameraID;
        if (snapshotImageViews.containsKey(key)) {
            SparseArray<ImageView> newImageViewArray = new SparseArray<ImageView> ();
            SparseArray<ImageView> imageViewArray = snapshotImageViews.get(key);
            for (int index = 0, newIndex = 0; index < imageViewArray.size(); index++) {
                ImageView currentImageView = imageViewArray.get(index);
                if (currentImageView.getTag(R.string.image_view_tag_category) != catName) {
                    newImageViewArray.put(newIndex, currentImageView);
                    newIndex++;
                }
            }
            if (newImageViewArray.size() > 0) {
                snapshotImageViews.put(key, newImageViewArray);
            } else {
                snapshotImageViews.remove(key);
            }
        }
    }

    /**
     * Normalises cameraCategories, rebuilds the category list view, then rebuilds the pager
     * through reloadLayout. It needs allCameras for any category to appear; without categories it
     * derives them from the cameras.
     */
    protected void onCamerasUpdated() {
        addLogMessage("CameraScrollviewActivity.onCamerasUpdated");

        // Runs only when the server sent no categories. Cameras are grouped by AccountObjectName,
        // and cameras without one go into the "" group.
        if ((cameraCategories == null || cameraCategories.length() == 0) && allCameras != null && allCameras.length() > 0) {
            Map<String, JSONArray> catList = new HashMap<String, JSONArray>();
            for (int index = 0; index < allCameras.length(); index++) {
                String catName = "";
                try {
                    if (allCameras.getJSONObject(index).has("AccountObjectName")) {
                        catName = allCameras.getJSONObject(index).getString("AccountObjectName");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONArray camIDs = null;
                // For cameras with IDs 1 and 3 under AccountObjectName "X" and ID 2 with no name,
                // catList becomes {"X":[1,3], "":[2]}.
                if (catList.containsKey(catName)) {
                    camIDs = catList.get(catName);
                } else {
                    camIDs = new JSONArray();
                    catList.put(catName, camIDs);
                }
                JSONObject currentCamera = allCameras.optJSONObject(index);
                if (currentCamera != null) {
                    camIDs.put(currentCamera.optInt("CameraID"));
                }
            }
            // Groups are only used when there are two or more. Named groups are put in name order
            // through the TreeSet, and the unnamed group is added last under the other_cameras
            // string.
            if (catList.keySet().size() > 1) {
                cameraCategories = new JSONObject();
                for (String key : new TreeSet<String>(catList.keySet())) {
                    if (key.length() > 0) {
                        try {
                            cameraCategories.put(key, catList.get(key));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Added after the loop on purpose, so the unnamed cameras form the last category
                // whatever its translated name would sort as.
                if (catList.containsKey("")) {
                    String key = getResources().getString(R.string.other_cameras);
                    try {
                        cameraCategories.put(key, catList.get(""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // With a single group, or with no usable names, all cameras go into one my_cameras
            // category holding every camera ID in list order.
            if (cameraCategories == null || cameraCategories.length() == 0) {
                cameraCategories = new JSONObject();
                JSONArray camIDs = new JSONArray();
                for (int index = 0; index < allCameras.length(); index++) {
                    JSONObject currentCamera = allCameras.optJSONObject(index);
                    if (currentCamera != null) {
                        camIDs.put(currentCamera.optInt("CameraID"));
                    }
                }
                try {
                    cameraCategories.put(getResources().getString(R.string.my_cameras), camIDs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (cameraCategories != null && cameraCategories.length() > 0) {
            // Without category mode, names are sorted and each category keeps only the IDs that
            // exist in allCameras. Categories left empty are dropped, so no page is built with no
            // cameras.
            if (!categoryModeIsActive) {
                ArrayList<String> categories = new ArrayList<String>();
                Iterator<String> iterator = cameraCategories.keys();
                while (iterator.hasNext()) {
                    categories.add(iterator.next());
                }
                // Plain String.compareTo, so the order follows UTF-16 code units and is
                // case-sensitive: "Zoo" sorts before "attic".
                Collections.sort(categories, new Comparator<String>() {

                    @Override
                    public int compare(String lhs, String rhs) {
                        return lhs.compareTo(rhs);
                    }
                });
                // A new object is built because JSONObject keeps insertion order. Putting keys in
                // sorted order makes keys(), and with it the pager, follow that order.
                JSONObject newCameraCategories = new JSONObject();
                for (int i = 0; i < categories.size(); i++) {
                    try {
                        newCameraCategories.put(categories.get(i), cameraCategories.get(categories.get(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                JSONObject sortedCameraCategories = new JSONObject();
                if (allCameras != null) {
                    iterator = newCameraCategories.keys();
                    while (iterator.hasNext()) {
                        String categoryName = iterator.next();
                        JSONArray categoryCameras = new JSONArray();
                        JSONArray cameraIDs = newCameraCategories.optJSONArray(categoryName);
                        if (cameraIDs != null) {
                            for (int i = 0; i < cameraIDs.length(); i++) {
                                // Linear search for each ID. A kept ID must match some camera's
                                // CameraID, and the category's own ID order is preserved.
                                for (int index = 0; index < allCameras.length(); index++) {
                                    try {
                                        int cameraID = allCameras.getJSONObject(index).getInt("CameraID");
                                        if (cameraID == cameraIDs.getInt(i)) {
                                            categoryCameras.put(cameraID);
                                            break;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Empty categories are left out, which keeps page-count maths from
                        // producing a category with zero pages.
                        if (categoryCameras.length() > 0) {
                            try {
                                sortedCameraCategories.put(categoryName, categoryCameras);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                cameraCategories = sortedCameraCategories;
            }

            // Each category gets a touchable row (name and arrow) plus a 1 dp divider. The row's
            // tag is the pager index of the category's first page.
            LinearLayout categoriesLayout = (LinearLayout)findViewById(R.id.categories_layout);
            if (categoriesLayout != null) {
                categoriesLayout.removeAllViews();
            }
            int sectionsCnt = 0;
            // Cameras per page. A category's page count is its ID count divided by this, rounded
            // up.
            int camsCnt = rows * columns;

            Iterator<String> iterator = cameraCategories.keys();
            while (iterator.hasNext()) {
                String categoryName = iterator.next();

                LinearLayout linearLayout = new LinearLayout(thisActivity);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                linearLayout.setLayoutParams(layoutParams);
                categoriesLayout.addView(linearLayout);
                // sectionsCnt is read before this category's pages are added, so it is the index
                // of the category's first page.
                linearLayout.setTag(sectionsCnt);
                // On release the row moves the pager to its tag. setCurrentCategory(String)
                // reaches this same path by sending a synthetic ACTION_UP. Returning true keeps
                // the row as the target of the whole gesture.
                linearLayout.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                                setCurrentCategory((Integer)v.getTag());
                                break;
                        }
                        return true;
                    }
                });

                TextView categoryNameTextView = new TextView(thisActivity);
                categoryNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                categoryNameTextView.setTextColor(getResources().getColor(R.color.title_color));
                categoryNameTextView.setSingleLine();
                categoryNameTextView.setText(categoryName);
                LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                textViewLayoutParams.weight = 1;
                textViewLayoutParams.topMargin = (int)(getResources().getDisplayMetrics().density * 10);
                textViewLayoutParams.bottomMargin = (int)(getResources().getDisplayMetrics().density * 10);
                categoryNameTextView.setLayoutParams(textViewLayoutParams);
                linearLayout.addView(categoryNameTextView);

                // The arrow keeps its aspect ratio and aligns to the row's end, centred vertically
                // next to the name.
                ImageView accessoryImageView = new ImageView(thisActivity);
                accessoryImageView.setAdjustViewBounds(true);
                accessoryImageView.setScaleType(ScaleType.FIT_END);
                accessoryImageView.setImageResource(R.drawable.down_arrow);
                LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                imageViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                imageViewLayoutParams.topMargin = (int)(getResources().getDisplayMetrics().density * 2);
                imageViewLayoutParams.bottomMargin = (int)(getResources().getDisplayMetrics().density * 2);
                imageViewLayoutParams.topMargin = (int)(getResources().getDisplayMetrics().density * 10);
                imageViewLayoutParams.bottomMargin = (int)(getResources().getDisplayMetrics().density * 10);
                accessoryImageView.setLayoutParams(imageViewLayoutParams);
                linearLayout.addView(accessoryImageView);

                // The divider is added to the list itself, not to the row, so the list alternates
                // row, divider, row. setCurrentCategory(String) skips dividers by checking for
                // LinearLayout children.
                View lineView = new View(thisActivity);
                LayoutParams lineViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int)(getResources().getDisplayMetrics().density * 1));
                lineView.setBackgroundColor(0xFFC7C7C7);
                lineView.setLayoutParams(lineViewLayoutParams);
                categoriesLayout.addView(lineView);

                JSONArray categoryCameras = cameraCategories.optJSONArray(categoryName);
                // Ceiling division: 5 cameras on a 2x1 grid give 5/2 = 2 pages plus 1 for the
                // remainder, 3 in all. The next category's row then gets a tag 3 higher.
                sectionsCnt = sectionsCnt + categoryCameras.length() / camsCnt + ((categoryCameras.length() % camsCnt > 0) ? 1 : 0);
            }
        }
        // Tells the old adapter about the new data before reloadLayout replaces it.
        if (mPagerAdapter != null) {
            mPagerAdapter.notifyDataSetChanged();
        }
        reloadLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // keepScreenOn defaults to true, so the screen stays on unless that setting was turned
        // off.
        final SharedPreferences userInfo = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        if (userInfo.getBoolean("keepScreenOn", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        thisActivity = this;

        super.onCreate(savedInstanceState);
        addLogMessage("CameraScrollviewActivity.onCreate:");

        // A random UUID is created once and stored. Later starts read back the same deviceID.
        String deviceID = userInfo.getString("deviceID", "");
        if (deviceID.toString().length() == 0) {
            deviceID = UUID.randomUUID().toString();
            Editor ed = userInfo.edit();
            ed.putString("deviceID", deviceID);
            ed.commit();
        }

        // Starts in portrait. onActivityResult hands rotation to the user once back in portrait,
        // and turning the device to landscape then opens the fullscreen grid.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The default grid is 2 rows by 1 column, that is, two cameras per page.
        rows = userInfo.getInt("GridRows", 2);
        columns = userInfo.getInt("GridColumns", 1);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (VerticalViewPager)findViewById(R.id.pager);
        mLayout = (LinearLayout)findViewById(R.id.internal_form);
        // The status view and the main layout are what showProgress cross-fades.
        mStatusView = findViewById(R.id.status);
        mStatusMessageView = (TextView)findViewById(R.id.status_message);
        mStatusMessageView.setText(R.string.progress);

        // Grid presets, each stored as [icon drawable, rows, columns]. A preset's list index must
        // equal the child position of its button in grids_layout, because the picker looks presets
        // up by that position.
        gridsArrayList = new ArrayList<ArrayList<Integer>>();
        ArrayList<Integer> gridArrayList = new ArrayList<Integer>();
        gridArrayList.add(R.drawable.grid_1);
        gridArrayList.add(1);
        gridArrayList.add(1);
        gridsArrayList.add(gridArrayList);
        gridArrayList = new ArrayList<Integer>();
        gridArrayList.add(R.drawable.grid_2);
        gridArrayList.add(2);
        gridArrayList.add(1);
        gridsArrayList.add(gridArrayList);
        gridArrayList = new ArrayList<Integer>();
        gridArrayList.add(R.drawable.grid_1);
        gridArrayList.add(3);
        gridArrayList.add(1);
        gridsArrayList.add(gridArrayList);
        gridArrayList = new ArrayList<Integer>();
        gridArrayList.add(R.drawable.grid_1);
        gridArrayList.add(2);
        gridArrayList.add(2);
        gridsArrayList.add(gridArrayList);
        gridArrayList = new ArrayList<Integer>();
        gridArrayList.add(R.drawable.grid_1);
        gridArrayList.add(3);
        gridArrayList.add(2);
        gridsArrayList.add(gridArrayList);
        gridArrayList = new ArrayList<Integer>();
        gridArrayList.add(R.drawable.grid_1);
        gridArrayList.add(4);
        gridArrayList.add(2);
        gridsArrayList.add(gridArrayList);
        gridArrayList = new ArrayList<Integer>();
        gridArrayList.add(R.drawable.grid_1);
        gridArrayList.add(3);
        gridArrayList.add(3);
        gridsArrayList.add(gridArrayList);

        // Toggles the preset picker. The preset equal to the current rows and columns is
        // highlighted, and click handlers are attached to the buttons only once.
        findViewById(R.id.camera_grid_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The category list is closed first, so the picker is never shown over it.
                showCategoriesScrollview(false);
                final LinearLayout gridsLayout = (LinearLayout)findViewById(R.id.grids_layout);
                gridsLayout.setVisibility( (gridsLayout.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
                if (gridsLayout.getVisibility() == View.VISIBLE) {
                    for (int gridIndex = 0; gridIndex < gridsLayout.getChildCount(); gridIndex++) {
                        View gridButton = gridsLayout.getChildAt(gridIndex);
                        if (gridButton instanceof ImageButton) {
                            ArrayList<Integer> gridArrayList = gridsArrayList.get(gridIndex);
                            // The match is on both numbers, so a 3x1 preset and a 3x2 preset are
                            // told apart even though they share an icon.
                            if (gridArrayList.get(1).intValue() == rows && gridArrayList.get(2).intValue() == columns) {
                                ((ImageButton)gridButton).setColorFilter(0xFFFFFFFF);
                                gridButton.setBackgroundColor(getResources().getColor(R.color.selection_color));
                            } else {
                                ((ImageButton)gridButton).setColorFilter(0xFF757575);
                                gridButton.setBackgroundColor(getResources().getColor(R.color.background_color));
                            }
                            // A tag marks a button that already has its handler. The tag holds
                            // index + 1 and the handler subtracts 1, so the fourth child gets tag
                            // 4 and applies preset 3, a 2x2 grid.
                            if (gridButton.getTag() == null) {
                                gridButton.setTag(gridIndex+1);
                                gridButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Stores the new grid in preferences and stops players
                                        // before the pages are rebuilt. The rebuild goes through
                                        // onCamerasUpdated because page counts depend on rows *
                                        // columns.
                                        ArrayList<Integer> gridArrayList = gridsArrayList.get((Integer)v.getTag() - 1);
                                        rows = gridArrayList.get(1);
                                        columns = gridArrayList.get(2);
                                        SharedPreferences userInfo = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                                        Editor edit = userInfo.edit();
                                        edit.putInt("GridRows", rows);
                                        edit.putInt("GridColumns", columns);
                                        edit.commit();
                                        stopCurrentPlayers();
                                        onCamerasUpdated();
                                        gridsLayout.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

        // A single button toggles the static radioPlayer. When it is null a new player is started
        // on radioURL; otherwise the player is paused, released and cleared, and the icon switches
        // back.
        findViewById(R.id.play_radio_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton button = (ImageButton)findViewById(R.id.play_radio_button);
                try {
                    if (radioPlayer == null) {
                        radioPlayer = new MediaPlayer();
                        radioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                Log.d("radioPlayer", "onError: what" + what + ", extra=" + extra);
                                // Returning false means MediaPlayer treats the error as unhandled
                                // and goes on to its completion callback.
                                return false ;
                            }
                        });
                        radioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                Log.d("radioPlayer", "onPrepared");
                                mp.start();
                            }
                        });
                        radioPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                            @Override
                            public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                                Log.d("radioPlayer", "onBufferingUpdateListener: percent=" + percent);
                            }
                        });
                        radioPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                            @Override
                            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                                Log.d("radioPlayer", "onInfo: what=" + what + ", extra=" + extra);
                                return false;
                            }
                        });

                        // The stream type must be set before setDataSource and prepare for it to
                        // take effect.
                        radioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        radioPlayer.setDataSource(radioURL);
                        // prepareAsync() returns at once; onPrepared starts playback.
                        radioPlayer.prepareAsync();

                        // The icon changes at once, before the stream is ready, so a second tap
                        // during buffering releases the player.
                        button.setImageResource(R.drawable.pause_button);
                    } else {
                        radioPlayer.pause();
                        radioPlayer.release();
                        radioPlayer = null;
                        button.setImageResource(R.drawable.play_button);
                    }
                } catch (Exception e) {
                    Log.d("", "" + e.getMessage());
                    // A player that failed is released, so the next press starts a new one.
                    if (radioPlayer != null) {
                        radioPlayer.release();
                        radioPlayer = null;
                    }
                }
            }
        });
        // Only in television UI mode is the fullscreen button shown and wired. Elsewhere
        // fullscreen is reached by rotating to landscape, through onConfigurationChanged.
        UiModeManager uiModeManager = (UiModeManager)getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            ImageButton fullscreenButton = (ImageButton)findViewById(R.id.fullscreen_button);
            fullscreenButton.setVisibility(View.VISIBLE);
            fullscreenButton.setColorFilter(getResources().getColor(R.color.title_color));
            fullscreenButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFullscreen();
                }
            });
        }

        // The search view uses this activity's searchable configuration and stays expanded instead
        // of showing as an icon.
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView)findViewById(R.id.searchview);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);

        // Toggles between the pager and the category list.
        findViewById(R.id.collapse_categories_button).setOnClickListener( (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScrollView categoriesScrollView = (ScrollView)findViewById(R.id.categories_scrollview);
                showCategoriesScrollview( (categoriesScrollView.getVisibility() == View.VISIBLE) ? false : true);
            }
        }));

        Button addCameraButton = (Button)findViewById(R.id.add_camera_button);
        addCameraButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addCamera();
            }
        });

        LinearLayout dialogLinearLayout = (LinearLayout)findViewById(R.id.notifications_layout);
        // The notifications bar starts hidden. NotificationsModeTask or onResume shows it only
        // when the server returns a mode and the setting is on.
        dialogLinearLayout.setVisibility(View.GONE);
        // The button's tag holds its current picture: a tap asks for the other mode.
        findViewById(R.id.notifications_mode_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateNotificationsModeButton(Integer.valueOf(R.drawable.domru_notifications_enabled).equals(v.getTag())
                        ? NotificationsModeTask.NOTIFICATIONS_MODE_DISABLED : NotificationsModeTask.NOTIFICATIONS_MODE_ENABLED);
            }
        });

        // Routes the player library's log messages into this app's log through addLogMessage.
        ForpostPlayer.onAddLogMessageListener = new ForpostPlayer.OnAddLogMessageListener() {
            @Override
            public void onAddLogMessage(String message) {
                addLogMessage(message);
            }
        };

        // Launch routing. A CameraID extra, or a notifications-mode extra from the shortcut,
        // forces a fresh login that carries the request. Otherwise an existing session just
        // reloads; without a session, a restored activity relogs and a fresh one opens the login
        // screen.
        imageEventID = getIntent().getLongExtra("ImageEventID", 0);
        int cameraID = getIntent().getIntExtra("CameraID", 0);
        if (cameraID > 0) {
            relogin(cameraID, getIntent().getLongExtra("Time", 0), false, false, getIntent().getIntExtra("EventSubjectID", 0), 0);
        } else if (getIntent().getIntExtra("SetNotificationsModeEnabled", 0) != 0) {
            relogin(0, 0, false, false, 0, getIntent().getIntExtra("SetNotificationsModeEnabled", 0));
        } else {
            String sessionID = APIClient.getSessionID();
            if (sessionID == null || sessionID.isEmpty()) {
                if (savedInstanceState != null) {
                    relogin(0, 0, true, false, 0, 0);
                } else {
                    login();
                }
            } else {
                // With a session already in place, cameras reload and the alarm mode is only read
                // (0), not changed.
                reload();
                updateNotificationsModeButton(0);
            }
        }
    }

    /**
     * Shows either the pager or the category list, never both, and sets the toggle button's label
     * to match.
     */
    protected void showCategoriesScrollview(boolean show) {
        ScrollView categoriesScrollView = (ScrollView)findViewById(R.id.categories_scrollview);
        if (!show) {
            mPager.setVisibility(View.VISIBLE);

            categoriesScrollView.setVisibility(View.GONE);
            ((TextView)findViewById(R.id.collapse_categories_button)).setText(getResources().getString(R.string.collapse_categories));
        } else {
            mPager.setVisibility(View.GONE);

            categoriesScrollView.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.collapse_categories_button)).setText(getResources().getString(R.string.expand_categories));
        }
    }

    /**
     * show=true only takes effect when userSettings has AllowPnpCameraActivation == 1; the list is
     * then swapped for the add-camera layout and orientation is held at portrait. show=false
     * always restores the list and lets the user rotate.
     */
    protected void showAddCameraButton(boolean show) {
        if (show) {
            if (APIClient.userSettings != null && !APIClient.userSettings.isNull("AllowPnpCameraActivation")
                    && APIClient.userSettings.optInt("AllowPnpCameraActivation") == 1) {
                findViewById(R.id.cameras_list_layout).setVisibility(View.GONE);
                findViewById(R.id.add_camera_layout).setVisibility(View.VISIBLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            findViewById(R.id.cameras_list_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.add_camera_layout).setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // While the add-camera layout is up, rotation changes are ignored, so it cannot jump to
        // fullscreen.
        if (findViewById(R.id.add_camera_layout).getVisibility() == View.VISIBLE) {
            return;
        }

        showCategoriesScrollview(false);
        // Any non-portrait orientation hides the pager and opens the fullscreen activity.
        // onActivityResult makes the pager visible again when that activity returns.
        if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            Log.d("", "metrics.widthPixels=" + metrics.widthPixels);
            mPager.setVisibility(View.INVISIBLE);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startFullscreen();
                }
            });
        }
    }

    /**
     * Stops this screen's players, then passes the camera IDs of the page that is playing video,
     * plus the selected page index, to the fullscreen activity with request code 100.
     */
    protected void startFullscreen() {
        stopCurrentPlayers();
        Intent intent = new Intent(thisActivity, CameraScrollviewFullscreenActivity.class);
        JSONArray allCamIDs = new JSONArray();
        // Only the page with running video contributes IDs. If nothing is playing yet, an empty
        // JSON array "[]" is sent.
        if (currentVideoScreenSlidePageIndex >= 0 && mPager != null) {
            ScreenSlidePagerAdapter pagerAdapter = (ScreenSlidePagerAdapter)mPager.getAdapter();
            if (pagerAdapter != null) {
                ScreenSlidePageFragment fragment = (ScreenSlidePageFragment)pagerAdapter.getRegisteredFragment(currentVideoScreenSlidePageIndex);
                if (fragment.cameraIDs != null) {
                    for (int index = 0; index < fragment.cameraIDs.length(); index++) {
                        try {
                            allCamIDs.put(fragment.cameraIDs.getInt(index));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        intent.putExtra("CameraIDs", allCamIDs.toString());
        intent.putExtra("Rows", columns);
        intent.putExtra("Columns", rows);
        intent.putExtra("ActivePageIndex", currentScreenSlidePageIndex);

        startActivityForResult(intent, 100);
    }

    /**
     * For the page with running video, shows each snapshot overlay again and stops every player
     * that reports isOK. The players are kept so the page can be started again.
     */
    protected void stopCurrentPlayers() {
        if (currentVideoScreenSlidePageIndex >= 0 && mPager != null) {
            ScreenSlidePagerAdapter pagerAdapter = (ScreenSlidePagerAdapter)mPager.getAdapter();
            if (pagerAdapter != null) {
                ScreenSlidePageFragment fragment = (ScreenSlidePageFragment)pagerAdapter.getRegisteredFragment(currentVideoScreenSlidePageIndex);
                if (fragment.players != null) {
                    for (int index = 0; index < fragment.players.length; index++) {
                        if (fragment.imageViews[index] != null) {
                            fragment.imageViews[index].setVisibility(View.VISIBLE);
                        }
                        // The isOK check limits stop() to players that report being in a working
                        // state.
                        if (fragment.players[index] != null && fragment.players[index].isOK()) {
                            fragment.players[index].stop();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        // Grid players stop before super.onPause. The radio is only paused, and onResume resumes
        // it if its layout is visible.
        stopCurrentPlayers();
        super.onPause();

        if (radioPlayer != null) {
            radioPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The radio resumes only while its layout is visible. reloadLayout hides that layout.
        if (findViewById(R.id.radio_layout).getVisibility() == View.VISIBLE) {
            if (radioPlayer != null) {
                radioPlayer.start();
            }
        }

        final SharedPreferences userInfo = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        LinearLayout dialogLinearLayout = (LinearLayout)findViewById(R.id.notifications_layout);
        // The bar follows the setting: shown with the mode read from the server, or hidden.
        boolean showNotificationsModeButton = userInfo.getBoolean("showNotificationsModeButton", false);
        if (showNotificationsModeButton && dialogLinearLayout.getVisibility() != View.VISIBLE) {
            updateNotificationsModeButton(0);
        } else if (!showNotificationsModeButton && dialogLinearLayout.getVisibility() != View.GONE) {
            dialogLinearLayout.setVisibility(View.GONE);
            reload();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extra = intent.getExtras();
        // An incomingCall extra restarts the session through relogin, passing incomingCall as
        // true.
        if (extra != null && extra.containsKey("incomingCall") && extra.getBoolean("incomingCall") == true) {
            relogin(0, 0, true, false, 0, 0);
        }
    }


    @Override
    public void onDestroy() {
        // The loader is only ever started when useSnapshots is on, so the check mirrors the one at
        // the start.
        if (useSnapshots) {
            if (snapshotLoader != null) {
                snapshotLoader.interrupt();
                snapshotLoader = null;
            }
        }

        super.onDestroy();
    }

    /**
     * Rebuilds the pager with a fresh adapter while keeping the user on the same category. Page
     * and video indexes are reset, players are stopped, and the category is restored once the new
     * pages exist.
     */
    protected void reloadLayout() {
        addLogMessage("CameraScrollviewActivity.reloadLayout");

        // Read before the adapter is replaced, because the registered fragments go away with the
        // old adapter.
        String currentCatName = null;
        if (currentScreenSlidePageIndex >= 0 && mPager != null) {
            ScreenSlidePagerAdapter pagerAdapter = (ScreenSlidePagerAdapter)mPager.getAdapter();
            if (pagerAdapter != null) {
                ScreenSlidePageFragment frag = (ScreenSlidePageFragment)pagerAdapter.getRegisteredFragment(currentScreenSlidePageIndex);
                if (frag != null) {
                    currentCatName = frag.catName;
                }
            }
        }

        // Players are stopped while the old adapter's fragments can still be found through
        // currentVideoScreenSlidePageIndex, which is reset below.
        stopCurrentPlayers();

        // The list layout is shown, and the grid and radio layouts are hidden. onResume then
        // leaves the radio paused.
        findViewById(R.id.list_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.grid_layout).setVisibility(View.GONE);
        findViewById(R.id.radio_layout).setVisibility(View.GONE);

        // Margins are cleared, and once the pager has a height the pager and the category list
        // both get it as a fixed value. That way both fill the same box when they are swapped, and
        // later layout passes do not resize the pages.
        LinearLayout.LayoutParams newPagerLayoutParams = null;
        LayoutParams newScrollViewLayoutParams = null;
        if (mPager != null) {
            newPagerLayoutParams = (LinearLayout.LayoutParams)mPager.getLayoutParams();
            newPagerLayoutParams.setMargins(0, 0, 0, 0);
            newScrollViewLayoutParams = (LayoutParams)findViewById(R.id.categories_scrollview).getLayoutParams();
            newScrollViewLayoutParams.setMargins(0, 0, 0, 0);

            int pagerHeight = getPagerHeight();
            if (pagerHeight > 0) {
                newPagerLayoutParams.height = pagerHeight;
                newScrollViewLayoutParams.height = pagerHeight;
            }
        }

        if (mPager != null && newPagerLayoutParams != null) {
            mPager.setLayoutParams(newPagerLayoutParams);
        }
        if (newScrollViewLayoutParams != null) {
            findViewById(R.id.categories_scrollview).setLayoutParams(newScrollViewLayoutParams);
        }

        // When set, currentPlayers are stopped and hidden, and the page index is remembered so the
        // same page reopens. Otherwise the pager's current item is used.
        int oldScreenSlidePageIndex = -1;
        if (currentPlayers != null) {
            oldScreenSlidePageIndex = currentScreenSlidePageIndex;
            for (int index = 0; index < currentPlayers.size(); index++) {
                currentPlayers.get(index).stop();
                SurfaceView surfaceView = currentPlayers.get(index).getSurfaceView();
                if (surfaceView != null) {
                    surfaceView.setVisibility(View.GONE);
                }
            }
            currentPlayers = null;
        }
        // The search screen receives the same lists through this static setter.
        CameraSearchActivity.setCameras(allCameras, cameraCategories, this);

        // Both indexes return to -1 before the new adapter exists, so nothing looks up fragments
        // of the old one.
        currentScreenSlidePageIndex = -1;
        currentVideoScreenSlidePageIndex = -1;
        mPager.removeAllViews();
        // Keeps up to 10 pages on each side of the current one alive, so registered fragments
        // around the current page stay reachable.
        mPager.setOffscreenPageLimit(10);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        // Selecting a page schedules video for it. While the pager is dragging or settling,
        // players pause and snapshots show; when it comes to rest they resume and snapshots hide.
        // Any scroll state change also cancels a pending tap-to-open.
        final ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                currentScreenSlidePageIndex = position;
                playVideoOnCurrentPage();
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
                playCameraOnUp = false;
                if (currentVideoScreenSlidePageIndex >= 0 && mPager != null) {
                    ScreenSlidePagerAdapter pagerAdapter = (ScreenSlidePagerAdapter)mPager.getAdapter();
                    if (pagerAdapter != null) {
                        ScreenSlidePageFragment fragment = (ScreenSlidePageFragment)pagerAdapter.getRegisteredFragment(currentVideoScreenSlidePageIndex);
                        if (fragment.videoViews != null) {
                            for (int index = 0; index < fragment.videoViews.length; index++) {
                                if (fragment.players[index] != null && fragment.players[index].isOK()) {
                                    if (fragment.players[index].getSurfaceView() != null) {
                                        fragment.imageViews[index].setVisibility( (state == ViewPager.SCROLL_STATE_IDLE) ? View.GONE : View.VISIBLE);
                                        fragment.players[index].pause( (state == ViewPager.SCROLL_STATE_IDLE) ? false : true);
                                    }
                                } else {
                                    if (fragment.imageViews[index] != null) {
                                        fragment.imageViews[index].setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        // Listeners from earlier reloads are removed, so only one listener schedules video.
        mPager.clearOnPageChangeListeners();
        mPager.addOnPageChangeListener(pageChangeListener);
        int pageIndex = (oldScreenSlidePageIndex == -1) ? mPager.getCurrentItem() : oldScreenSlidePageIndex;

        final String finalCurrentCatName = currentCatName;
        // Posted, so it runs after the current main-thread work, once the new adapter may have
        // created its pages. It replays page selection for pageIndex and then jumps back to the
        // saved category.
        mPager.post(new Runnable() {
            @Override
            public void run() {
                pageChangeListener.onPageSelected(pageIndex);
                if (finalCurrentCatName != null) {
                    setCurrentCategory(finalCurrentCatName);
                }
            }
        });
    }

    /**
     * Shows progress, returns to page 0, clears the category list and fetches cameras in the
     * background; GetCamerasTask.onPostExecute finishes the job. lastReloadTS, in seconds, feeds
     * onRestart's five-minute rule.
     */
    public void reload() {
        addLogMessage("CameraScrollviewActivity.reload");
        showProgress(true);
        mPager.setCurrentItem(0, false);

        LinearLayout categoriesLayout = (LinearLayout)findViewById(R.id.categories_layout);
        categoriesLayout.removeAllViews();

        GetCamerasTask getCamerasTask = new GetCamerasTask();
        // From API 11, AsyncTask.execute runs tasks one after another on a shared serial executor.
        // The thread pool lets this fetch run without waiting behind other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getCamerasTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] {});
        } else {
            getCamerasTask.execute(new Object[] {});
        }

        lastReloadTS = System.currentTimeMillis()/1000;
    }

    /**
     * Cross-fades the progress view and the main layout over the platform's short animation time.
     * Each view's final visibility is set when its fade ends, so both are visible while the fade
     * runs.
     */
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mStatusView.setVisibility(View.VISIBLE);
            mStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mLayout.setVisibility(View.VISIBLE);
            mLayout.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLayout.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        }

        // The login spinner is tinted with progress_color on every call, whichever way the fade
        // goes.
        ProgressBar loginProgressbar = (ProgressBar)findViewById(R.id.login_progressbar);
        loginProgressbar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_color), android.graphics.PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Maps a flat page index onto a category and a page within it, using cameraCategories. It also
     * keeps the fragments that are currently instantiated, so the activity can reach their players
     * and views.
     */
    private class ScreenSlidePagerAdapter
            extends FragmentStatePagerAdapter {
        /**
         * Holds only pages between instantiateItem and destroyItem. A lookup for any other
         * position returns null.
         */
        public SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public ScreenSlidePagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            ScreenSlidePageFragment fragment = null;

            int currentPos = 0;
            // Walks categories in key order, counting pages until the running position reaches the
            // requested one.
            Iterator<String> iterator = cameraCategories.keys();
            while (iterator.hasNext()) {
                String categoryName = iterator.next();
                JSONArray categoryCameraIDs = cameraCategories.optJSONArray(categoryName);
                int pagesCountInCategory = 0;
                int camsCnt = rows * columns;
                pagesCountInCategory = categoryCameraIDs.length() / camsCnt + ((categoryCameraIDs.length() % camsCnt > 0) ? 1 : 0);

                boolean bFound = false;
                for (int pageIndex = 0; pageIndex < pagesCountInCategory; pageIndex++) {
                    // With category A holding 3 IDs and B holding 2 on a 2x1 grid, A fills pages 0
                    // and 1 and B fills page 2. Position 2 therefore builds B's page 0.
                    if (currentPos == position) {
                        fragment = new ScreenSlidePageFragment();
                        final Bundle args = new Bundle();
                        args.putString(ScreenSlidePageFragment.CATEGORY_CAT_NAME, categoryName);
                        args.putInt(ScreenSlidePageFragment.CATEGORY_POSITION, position);

                        JSONArray pageCameraIDs = new JSONArray();
                        // The page takes IDs from pageIndex*camsCnt, up to camsCnt of them and not
                        // past the end: A's page 1 gets index 2 only.
                        for (int index = pageIndex * camsCnt; index < pageIndex * camsCnt + camsCnt && index < categoryCameraIDs.length(); index++) {
                            pageCameraIDs.put(categoryCameraIDs.optInt(index));
                        }
                        args.putString(ScreenSlidePageFragment.CATEGORY_CAMERA_IDS, pageCameraIDs.toString());
                        fragment.setArguments(args);
                        addLogMessage("ScreenSlidePagerAdapter.getItem: position=" + position + ", category=" + categoryName + ", cameraIDs.length=" + ((categoryCameraIDs != null) ? categoryCameraIDs.length() : 0));
                        bFound = true;
                        break;
                    }
                    currentPos++;
                }
                if (bFound) {
                    break;
                }
            }
            // Null when the position is past the last page.
            return fragment;
        }

        /**
         * Sum over all categories of ceil(IDs / (rows * columns)). It returns 0 when there are no
         * categories, which leaves the pager empty.
         */
        @Override
        public int getCount() {
            int pagesCnt = 0;
            if (cameraCategories != null) {
                Iterator<String> iterator = cameraCategories.keys();
                while (iterator.hasNext()) {
                    String categoryName = iterator.next();
                    JSONArray categoryCameraIDs = cameraCategories.optJSONArray(categoryName);
                    if (categoryCameraIDs != null) {
                        pagesCnt += categoryCameraIDs.length() / (rows * columns) + ((categoryCameraIDs.length() % (rows * columns) > 0) ? 1 : 0);
                    }
                }
            }
            return pagesCnt;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final ScreenSlidePageFragment fragment = (ScreenSlidePageFragment) super
                    .instantiateItem(container, position);
            // Recorded on every instantiation, including when the framework returns an existing
            // fragment.
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position,
                                final Object object) {
            addLogMessage("ScreenSlidePagerAdapter.destroyItem: category="
                    + ((ScreenSlidePageFragment) registeredFragments.get(position)).catName);

            // Forgotten before the framework destroys it, so lookups return null for pages out of
            // range.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(final int position) {
            return registeredFragments.get(position);
        }
    }

    /**
     * One grid page. Its arguments carry the category, position and camera IDs as JSON text. Views
     * and players are built per camera, and all arrays are indexed by the camera's slot on the
     * page.
     */
    public static class ScreenSlidePageFragment
            extends Fragment {
        public static String CATEGORY_CAT_NAME = "CAT_NAME";

        public static String CATEGORY_CAMERA_IDS = "CAMERA_IDS";
        public static String CATEGORY_POSITION = "POSITION";
        public String catName;
        public JSONArray cameraIDs;
        public int position;

        public LinearLayout catLayout;
        /**
         * Parallel arrays with one slot per camera ID on the page. A slot whose ID matches no
         * camera in allCameras stays null in every array.
         */
        protected ForpostPlayer[] players = null;
        protected ImageView[] imageViews = null;
        protected TextureView[] videoViews = null;
        protected ProgressBar[] progressBars = null;

        /**
         * Time of the last ACTION_DOWN, shared by all cells of the page.
         */
        private long lastTouchTime = 0;

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 final Bundle bundle) {
            final Bundle args = getArguments();
            if (args != null) {
                // Arguments survive recreation of the fragment, so the page can be rebuilt from
                // them alone.
                catName = args
                        .getString(ScreenSlidePageFragment.CATEGORY_CAT_NAME);
                position = args.getInt(ScreenSlidePageFragment.CATEGORY_POSITION);
                String cameraIDsString = args.getString(ScreenSlidePageFragment.CATEGORY_CAMERA_IDS);
                if (cameraIDsString != null) {
                    try {
                        cameraIDs = new JSONArray(cameraIDsString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                addLogMessage("ScreenSlidePageFragment.onCreateView: bundle is not null, cameraIDsJSON="
                        + ((cameraIDsString == null) ? "null" : cameraIDsString));
            }
            addLogMessage("ScreenSlidePageFragment.onCreateView: position=" + position
                    + ", category=" + ((catName != null) ? catName : "null") + ", cameraIDs.length="
                    + ((cameraIDs != null) ? cameraIDs.length() : 0));

            catLayout = new LinearLayout(thisActivity);
            catLayout.setOrientation(LinearLayout.VERTICAL);
            LayoutParams catLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            catLayout.setLayoutParams(catLayoutParams);
            TextView textView = new TextView(thisActivity);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            textView.setTextColor(getResources().getColor(R.color.title_color));
            textView.setText(catName);

            LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            textViewLayoutParams.bottomMargin = (int)(getResources().getDisplayMetrics().density * 10);
            textView.setLayoutParams(textViewLayoutParams);
            catLayout.addView(textView);

            // The grid takes its size from the activity's current rows and columns, not from the
            // arguments.
            GridLayout gridLayout = new GridLayout(thisActivity);
            gridLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            catLayout.addView(gridLayout);

            gridLayout.setRowCount(thisActivity.rows);
            gridLayout.setColumnCount(thisActivity.columns);

            if (thisActivity.allCameras != null && cameraIDs != null && cameraIDs.length() > 0) {
                players = new ForpostPlayer[cameraIDs.length()];
                imageViews = new ImageView[cameraIDs.length()];
                videoViews = new TextureView[cameraIDs.length()];
                progressBars = new ProgressBar[cameraIDs.length()];
                int videoWidth = 0;
                int videoHeight = 0;
                int pageWidth = 0;
                for (int camIndex = 0; camIndex < cameraIDs.length(); camIndex++) {
                    // Finds the camera object for this slot. Cells are placed by camIndex, so a
                    // slot with no match leaves a gap in the grid.
                    for (int index = 0; index < thisActivity.allCameras.length(); index++) {
                        JSONObject currentCamera = thisActivity.allCameras.optJSONObject(index);
                        if (currentCamera.optInt("CameraID") != cameraIDs.optInt(camIndex)) {
                            continue;
                        }
                        // Row-major placement: with 3 columns, slot 4 lands at row 1, column 1.
                        int row = camIndex / thisActivity.columns;
                        int column = camIndex % thisActivity.columns;

                        GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams();
                        // The 200 px size is a placeholder; the computed width and height replace
                        // it below.
                        gridLayoutParams.width = 200;
                        gridLayoutParams.height = 200;
                        gridLayoutParams.setGravity(Gravity.CENTER);

                        gridLayoutParams.columnSpec = GridLayout.spec(column);
                        gridLayoutParams.rowSpec = GridLayout.spec(row);

                        LinearLayout gridCellLayout = new LinearLayout(thisActivity);
                        gridCellLayout.setOrientation(LinearLayout.VERTICAL);

                        TextView cameraTextView = new TextView(thisActivity);
                        cameraTextView.setSingleLine(true);
                        cameraTextView.setEllipsize(TextUtils.TruncateAt.END);
                        cameraTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        cameraTextView.setTextColor(getResources().getColor(R.color.title_color));
                        cameraTextView.setText(currentCamera.optString("Name"));
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        layoutParams.topMargin = (int)(getResources().getDisplayMetrics().density * 5);
                        layoutParams.bottomMargin = (int)(getResources().getDisplayMetrics().density * 10);
                        layoutParams.height = LayoutParams.WRAP_CONTENT;
                        layoutParams.gravity = Gravity.CENTER;
                        cameraTextView.measure(View.MeasureSpec.UNSPECIFIED,
                                View.MeasureSpec.UNSPECIFIED);

                        // Sizes are worked out once, for the first matched camera, and reused for
                        // every cell. Width is the pager width split by columns, less 5 px, with a
                        // 16:9 height: a 1080 px pager with 2 columns gives 540, 535 and 300
                        // (535*9/16 rounded down).
                        if (pageWidth == 0) {
                            pageWidth = thisActivity.mPager.getWidth() / gridLayout.getColumnCount();
                            videoWidth = pageWidth - (gridLayout.getColumnCount() > 0 ? 5 : 0);
                            videoHeight = videoWidth * 9 / 16;

                            gridLayoutParams.height = cameraTextView.getMeasuredHeight() + videoHeight + layoutParams.topMargin + layoutParams.bottomMargin;
                            textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                            int pagerHeight = thisActivity.getPagerHeight() - textView.getMeasuredHeight() - textViewLayoutParams.topMargin - textViewLayoutParams.bottomMargin;
                            // If rows of that height overflow the pager height left under the page
                            // title, the height is cut to an equal share and the width recomputed
                            // at 16:9. For example, 600 px left for 3 rows gives 200 per row.
                            if (gridLayoutParams.height * gridLayout.getRowCount() > pagerHeight) {
                                gridLayoutParams.height = pagerHeight / gridLayout.getRowCount();
                                videoHeight = gridLayoutParams.height - (cameraTextView.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin);
                                videoWidth = videoHeight * 16 / 9;
                            }
                        }

                        layoutParams.width = videoWidth;
                        gridLayoutParams.width = pageWidth;
                        // Every cell's height is label plus video plus margins, using the possibly
                        // reduced videoHeight, so all rows are equal.
                        gridLayoutParams.height = cameraTextView.getMeasuredHeight() + videoHeight + layoutParams.topMargin + layoutParams.bottomMargin;

                        cameraTextView.setLayoutParams(layoutParams);

                        gridCellLayout.setLayoutParams(gridLayoutParams);
                        gridLayout.addView(gridCellLayout);

                        FrameLayout frameLayout = new FrameLayout(thisActivity);
                        LayoutParams frameLayoutLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        frameLayoutLayoutParams.gravity = Gravity.CENTER;
                        frameLayout.setLayoutParams(frameLayoutLayoutParams);
                        gridCellLayout.addView(frameLayout);

                        // Each cell stacks a TextureView for video, an ImageView overlay for a
                        // snapshot or error text, and a progress bar in one FrameLayout. Later
                        // children draw on top.
                        final ImageView imageView = new ImageView(thisActivity);
                        final TextureView textureView = new TextureView(thisActivity);
                        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                            @Override
                            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

                            }

                            @Override
                            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                                return false;
                            }

                            @Override
                            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                            }

                            // Copies one video frame into the overlay when it holds no snapshot,
                            // so pausing or scrolling shows the last picture. The tag stops
                            // further copies until onReady clears it.
                            @Override
                            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                                if (imageView.getTag(R.string.image_view_tag_snapshot) == null) {
                                    try {
                                        Bitmap bitmap = textureView.getBitmap();
                                        if (bitmap != null) {
                                            imageView.setImageBitmap(bitmap);
                                            imageView.setTag(R.string.image_view_tag_snapshot, "1");
                                        }
                                    } catch (OutOfMemoryError e) {
                                        addLogMessage("CameraScrollviewActivity.onSurfaceTextureUpdated: OutOfMemoryError=" + e.getMessage());
                                    }
                                }
                            }
                        });
                        videoViews[camIndex] = textureView;

                        // Video and overlay get the same fixed size, so the overlay covers the
                        // video exactly.
                        FrameLayout.LayoutParams textureViewLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        textureViewLayoutParams.width = videoWidth;
                        textureViewLayoutParams.height = videoHeight;
                        textureViewLayoutParams.gravity = Gravity.CENTER;
                        textureView.setLayoutParams(textureViewLayoutParams);
                        frameLayout.addView(textureView);

                        // The category tag is what the snapshot queue matches against.
                        imageViews[camIndex] = imageView;
                        imageView.setBackgroundColor(getResources().getColor(R.color.search_view_color));
                        imageView.setTag(R.string.image_view_tag_category, catName);
                        imageView.setScaleType(ScaleType.FIT_XY);

                        FrameLayout.LayoutParams imageViewLayoutParams = new FrameLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT);
                        imageViewLayoutParams.width = videoWidth;
                        imageViewLayoutParams.height = videoHeight;
                        imageViewLayoutParams.gravity = Gravity.CENTER;
                        imageView.setLayoutParams(imageViewLayoutParams);
                        frameLayout.addView(imageView);

                        final ProgressBar progressBar = new ProgressBar(thisActivity, null, android.R.attr.progressBarStyleLarge);
                        progressBars[camIndex] = progressBar;
                        progressBar.setIndeterminate(true);
                        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.camera_progress_color), android.graphics.PorterDuff.Mode.MULTIPLY);

                        // The spinner is 100x100 px but never taller than 60% of the video: a 150
                        // px video gives 90 px.
                        FrameLayout.LayoutParams progressBarLayoutParams = new FrameLayout.LayoutParams(100, 100);
                        if (progressBarLayoutParams.height > imageViewLayoutParams.height * 0.6) {
                            progressBarLayoutParams.height = (int)(imageViewLayoutParams.height * 0.6);
                        }
                        progressBarLayoutParams.gravity = Gravity.CENTER;
                        progressBar.setLayoutParams(progressBarLayoutParams);
                        frameLayout.addView(progressBar);

                        // The frame's tag is the camera ID, read back when a tap opens that
                        // camera.
                        frameLayout.setTag(currentCamera.optInt("CameraID"));
                        frameLayout.setOnTouchListener(new OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    // A press arms opening the camera. A move more than 200 ms
                                    // after the press disarms it, as does any pager scroll state
                                    // change, so a drag does not open a camera on release.
                                    case MotionEvent.ACTION_DOWN: {
                                        CameraScrollviewActivity.thisActivity.playCameraOnUp = true;
                                        lastTouchTime = Calendar.getInstance().getTimeInMillis();
                                        break;
                                    }

                                    case MotionEvent.ACTION_UP: {
                                        if (CameraScrollviewActivity.thisActivity.playCameraOnUp) {
                                            CameraScrollviewActivity.thisActivity.playCamera((Integer)v.getTag(), 0);
                                        }
                                        break;
                                    }
                                    case MotionEvent.ACTION_MOVE: {
                                        if (Calendar.getInstance().getTimeInMillis() - lastTouchTime > 200) {
                                            CameraScrollviewActivity.thisActivity.playCameraOnUp = false;
                                        }
                                        break;
                                    }

                                    default:
                                        break;
                                }
                                return true;
                            }
                        });

                        // player.tag is the slot index. The callbacks use it to find this slot's
                        // overlay.
                        ForpostPlayer player = new ForpostPlayer(textureView, null, true);
                        player.tag = camIndex;
                        players[camIndex] = player;
                        player.onReadyListener = new ForpostPlayer.OnReadyListener() {
                            @Override
                            public void onReady(ForpostPlayer player) {
                                // Clears the snapshot mark so the next decoded frame refreshes the
                                // overlay.
                                imageViews[player.tag].setTag(R.string.image_view_tag_snapshot, null);
                            }
                        };
                        player.onErrorListener = new ForpostPlayer.OnErrorListener() {
                            @Override
                            public void onError(ForpostPlayer player, String error) {
                                // On error the overlay comes back. If the player is started, not
                                // paused, the overlay is visible and it holds no snapshot, a
                                // bitmap the size of the overlay is drawn with the no_signal text
                                // centred.
                                ImageView imageView = imageViews[player.tag];
                                if (player.getSurfaceView() != null) {
                                    imageView.setVisibility(View.VISIBLE);
                                }
                                if (isAdded() && player.isStarted() && !player.isPaused() && imageView.getVisibility() == View.VISIBLE && imageView.getTag(R.string.image_view_tag_snapshot) == null) {
                                    FrameLayout.LayoutParams imageViewLayoutParams = (FrameLayout.LayoutParams)imageView.getLayoutParams();
                                    // A zero or negative size would make createBitmap throw, so
                                    // the text is only drawn for a sized overlay.
                                    if (imageViewLayoutParams.width > 0 && imageViewLayoutParams.height > 0) {
                                        Bitmap bitmap = Bitmap.createBitmap(imageViewLayoutParams.width, imageViewLayoutParams.height, Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(bitmap);
                                        String errorString = getResources().getString(R.string.no_signal);
                                        Paint errorPaint = new Paint(0);
                                        errorPaint.setTextSize((int)(getResources().getDisplayMetrics().density * 16));
                                        errorPaint.setColor(getResources().getColor(R.color.search_view_hint_color));
                                        errorPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
                                        Rect errorRect = new Rect();
                                        errorPaint.getTextBounds(errorString, 0, errorString.length(), errorRect);
                                        // Baseline for vertical centring. Ascent is negative, so
                                        // with height 300, ascent -15 and descent 4, y = 150 -
                                        // (-11)/2 = 155.5, drawn at 155.
                                        float errorY = canvas.getHeight() / 2 - (errorPaint.descent() + errorPaint.ascent()) / 2;
                                        canvas.drawText(errorString, (bitmap.getWidth() - errorRect.width() ) / 2, (int)errorY, errorPaint);
                                        imageView.setImageBitmap(bitmap);
                                    }
                                }
                                // The spinner hides on error even when no text is drawn.
                                progressBar.setVisibility(View.GONE);
                            }
                        };
                        // Once video plays, the overlay and the spinner are hidden.
                        player.onPlayStartedListener = new ForpostPlayer.OnPlayStartedListener() {
                            @Override
                            public void onPlayStarted(ForpostPlayer player) {
                                ImageView imageView = imageViews[player.tag];
                                if (player.getSurfaceView() != null) {
                                    imageView.setVisibility(View.GONE);
                                }
                                imageView.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                            }
                        };

                        gridCellLayout.addView(cameraTextView);

                        if (useSnapshots) {
                            thisActivity.loadSnapshotImageView(currentCamera.optInt("CameraID"), catName, imageView);
                        }

                        // One camera object per slot; the search stops at the first match.
                        break;
                    }
                }
            }
            return catLayout;
        }

        @Override
        public void onDestroyView() {
            addLogMessage("ScreenSlidePageFragment.onDestroyView: category=" + catName);

            // Removes this page's cameras from the snapshot queue, so no still is applied to views
            // of a destroyed page.
            for (int camIndex = 0; camIndex < cameraIDs.length(); camIndex++) {
                addLogMessage("ScreenSlidePageFragment.onDestroyView: cameraIDs[i]=" + cameraIDs.optInt(camIndex));
                if (useSnapshots) {
                    thisActivity.removeSnapshotImageView(cameraIDs.optInt(camIndex), catName);
                }
            }
            super.onDestroyView();
        }
    }

    /**
     * Index of the selected page, and index of the page whose players have been started; both are
     * -1 when there is none. They differ while a new page's streams are still being fetched.
     */
    protected int currentScreenSlidePageIndex = -1;
    protected int currentVideoScreenSlidePageIndex = -1;

    protected ArrayList<ArrayList<Integer>> gridsArrayList = null;
    /**
     * Players that PlayVideoOnCurrentPageTask starts instead of the page's own when this list is
     * set. reloadLayout stops and clears them.
     */
    protected ArrayList<ForpostPlayer> currentPlayers = null;

    /**
     * Moves the pager to a page with progress shown and the pager hidden.
     * PlayVideoOnCurrentPageTask shows both back once that page's streams are requested. On the
     * current page it only closes the category list.
     */
    public void setCurrentCategory(final int index) {
        if (mPager.getCurrentItem() != index) {
            showProgress(true);
            mPager.setVisibility(View.INVISIBLE);
            mPager.setCurrentItem(index, true);
        } else {
            showCategoriesScrollview(false);
        }
    }

    /**
     * With the pager visible, finds the category's first page by summing earlier categories' page
     * counts and moves there. With the list visible, sends an ACTION_UP to the row with that name,
     * and the row's listener turns it into setCurrentCategory(int). A name that is not found does
     * nothing.
     */
    public void setCurrentCategory(final String categoryName) {
        if (mPager.getVisibility() == View.VISIBLE) {
            if (cameraCategories != null) {
                int currentPos = 0;
                Iterator<String> iterator = cameraCategories.keys();
                while (iterator.hasNext()) {
                    String categoryNameString = iterator.next();
                    if (categoryNameString.compareTo(categoryName) == 0) {
                        setCurrentCategory(currentPos);
                        break;
                    }
                    JSONArray categoryCameraIDs = cameraCategories.optJSONArray(categoryNameString);
                    if (categoryCameraIDs != null) {
                        int camsCnt = rows * columns;
                        final int pagesCount = categoryCameraIDs.length() / camsCnt + ((categoryCameraIDs.length() % camsCnt > 0) ? 1 : 0);
                        currentPos += pagesCount;
                    }
                }
            }
        } else {
            LinearLayout categoriesLayout = (LinearLayout)findViewById(R.id.categories_layout);
            for (int i = 0; i < categoriesLayout.getChildCount(); i++) {
                View categoryLayout = categoriesLayout.getChildAt(i);
                if (categoryLayout instanceof LinearLayout) {
                    LinearLayout linearLayout = (LinearLayout)categoryLayout;
                    // The name TextView is child 0 of each row, as onCamerasUpdated builds it.
                    TextView categoryNameTextView = (TextView)linearLayout.getChildAt(0);
                    final String categoryNameString = (String)categoryNameTextView.getText();
                    if (categoryName.compareTo(categoryNameString) == 0) {
                        linearLayout.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads the alarm (notifications) mode in the background, optionally setting it first, then
     * updates the button, the shortcut and the bar. A setEnabledMode of 0 only reads.
     */
    public class NotificationsModeTask
            extends AsyncTask<Object, Void, String> {
        public static final int NOTIFICATIONS_MODE_ENABLED = 1;
        public static final int NOTIFICATIONS_MODE_DISABLED = 2;
        public int getEnabledMode = 0;
        public int setEnabledMode = 0;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(final Object... params) {
            getEnabledMode = 0;

            lastUserDeviceAlarm = APIClient.getUserDeviceAlarm();
            if (lastUserDeviceAlarm >= 0) {
                // A server value of 1 means enabled, and any other non-negative value means
                // disabled. A negative value leaves getEnabledMode at 0, which hides the bar.
                getEnabledMode = (lastUserDeviceAlarm == 1) ? NOTIFICATIONS_MODE_ENABLED : NOTIFICATIONS_MODE_DISABLED;

                if (setEnabledMode == NOTIFICATIONS_MODE_ENABLED || setEnabledMode == NOTIFICATIONS_MODE_DISABLED) {
                    // A requested mode is reported only if the server accepted it; otherwise the
                    // value read stays.
                    if (APIClient.setUserDeviceAlarm(setEnabledMode == NOTIFICATIONS_MODE_ENABLED)) {
                        getEnabledMode = setEnabledMode;
                    }
                }
            }
            return "ok";
        }

        @Override
        protected void onProgressUpdate(final Void... values) {

        }

        @Override
        protected void onPostExecute(final String result) {
            LinearLayout dialogLinearLayout = (LinearLayout)findViewById(R.id.notifications_layout);
            if (getEnabledMode == NOTIFICATIONS_MODE_ENABLED || getEnabledMode == NOTIFICATIONS_MODE_DISABLED) {
                String currentLogin = APIClient.getSessionLogin();

                // The analytics event is sent once per login name, compared without regard to
                // case.
                if (notificationModeYandexLogin == null || !notificationModeYandexLogin.equalsIgnoreCase(currentLogin)) {
                    notificationModeYandexLogin = currentLogin;
                    YandexMetrica.reportEvent("onSecurityLogin",  "{\"userLogin\": \"" + currentLogin +  "\", \"enabled\": " + ((getEnabledMode == NOTIFICATIONS_MODE_ENABLED) ? 1 : 0) + "}");
                }

                updateNotificationModeButtonAndShortcuts(getEnabledMode);

                final TextView tv = (TextView)findViewById(R.id.notifications_mode_textview);
                // The status text shows for 3 seconds, then turns invisible while keeping its
                // space.
                tv.setText((getEnabledMode == NOTIFICATIONS_MODE_ENABLED) ? "Включен режим охраны" : "Отключен режим охраны");
                tv.setVisibility(View.VISIBLE);
                tv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tv.setVisibility(View.INVISIBLE);
                    }
                }, 3000);
                // The bar appears only when the setting is on. The list reloads whenever the bar's
                // visibility changes, because the pager's height changes with it.
                if (getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getBoolean("showNotificationsModeButton", false)) {
                    if (dialogLinearLayout.getVisibility() != View.VISIBLE) {
                        dialogLinearLayout.setVisibility(View.VISIBLE);
                        reload();
                    }
                }
            } else {
                // No readable mode hides the bar. The reload runs only if the bar was visible.
                if (dialogLinearLayout.getVisibility() != View.GONE) {
                    dialogLinearLayout.setVisibility(View.GONE);
                    reload();
                }
            }
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }
    }

    /**
     * Fetches categories and cameras off the main thread. On an empty result it logs out, logs in
     * again with the stored credentials and retries the camera list once.
     */
    private class GetCamerasTask
            extends AsyncTask<Object, Void, String> {
        // Read on the worker thread and handed to the activity's fields on the main thread, where
        // the pager adapter reads them.
        private JSONObject newCategories;
        private JSONArray newCameras;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(final Object... params) {
            newCategories = APIClient.getCameraCategories();
            JSONArray cameras;
            // A categories reply that has both keys also supplies the camera list; otherwise
            // cameras come from a separate call.
            if (newCategories != null && newCategories.has("Categories") && newCategories.has("Cameras")) {
                cameras = newCategories.optJSONArray("Cameras");
            } else {
                cameras = APIClient.getCameras();
            }

            // Only the "Categories" object is kept as the category map.
            if (newCategories != null && newCategories.has("Categories")) {
                newCategories = newCategories.optJSONObject("Categories");
            }

            // An empty array counts the same as null, which triggers the retry.
            if (cameras != null && cameras.length() > 0) {
                newCameras = cameras;
            } else {
                newCameras = null;
                String login = APIClient.getSessionLogin();
                String password = APIClient.getSessionPassword();
                String token = APIClient.getSessionToken();
                addLogMessage("GetCamerasTask.doInBackground: allCameras is null"
                        + ", sessionLogin=" + ((login != null) ? login : "null")
                        + ", sessionPassword="
                        + ((password != null) ? "***" : "null"));

                // Retries only when both login and password are known; the new session replaces
                // the old one.
                if (login != null && password != null) {
                    APIClient.logout();
                    if (APIClient.login(login, password, token, new StringBuilder())) {
                        cameras = APIClient.getCameras();
                        if (cameras != null && cameras.length() > 0) {
                            newCameras = cameras;
                        }
                    }
                }
            }
            return "ok";
        }

        @Override
        protected void onProgressUpdate(final Void... values) {

        }

        @Override
        protected void onPostExecute(final String result) {
            // Fields are replaced on the main thread, where the pager adapter reads them.
            cameraCategories = newCategories;
            allCameras = newCameras;
            addLogMessage("GetCamerasTask.onPostExecute: allCameras is "
                    + ((allCameras != null) ? "not null" : "null"));
            showProgress(false);

            // Must run before onCamerasUpdated, so the marker key is gone and does not become a
            // category.
            updateCategoryModeIsActive();

            if (mPagerAdapter != null) {
                mPagerAdapter.notifyDataSetChanged();
            }

            if (allCameras != null) {
                onCamerasUpdated();
            }
            // With no cameras the add-camera layout appears, if userSettings allows it; with
            // cameras the list shows.
            if (allCameras == null) {
                showAddCameraButton(true);
            } else {
                showAddCameraButton(false);
            }
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }
    }

    /**
     * Closes the streams of the page that was playing and fetches stream URLs for the new page's
     * cameras. It then starts the players, provided that page is still the selected one.
     */
    private class PlayVideoOnCurrentPageTask
            extends AsyncTask<Object, Void, String> {
        public int screenIndex = -1;
        public JSONArray newCameraIDs;
        public ArrayList<String> oldTranslations;
        public ArrayList<String> translations = new ArrayList<String>();

        @Override
        protected void onPreExecute() {
        }

        /**
         * Old streams are closed before new URLs are requested. A camera whose URL fails keeps a
         * null in its slot, so each player gets its own camera's URL.
         */
        @Override
        protected String doInBackground(final Object... params) {
            String result = "ok";
            // The old paths are closed first, and the list is cleared so onCancelled does not
            // close them again after a later cancel.
            if (oldTranslations != null) {
                for (int index = 0; index < oldTranslations.size(); index++) {
                    APIClient.closeTranslationURL(oldTranslations.get(index));
                }
                oldTranslations = null;
            }
            if (newCameraIDs != null) {
                for (int index = 0; index < newCameraIDs.length(); index++) {
                    StringBuilder errorMessage = new StringBuilder();
                    String translation = APIClient.getTranslationURL(newCameraIDs.optInt(index), null, 0, "H264", newCameraIDs.length() > 1, errorMessage);
                    // One entry per requested ID, null included, so translations has the same slot
                    // order as the page's players.
                    translations.add(translation);
                }
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(final Void... values) {

        }

        @Override
        protected void onPostExecute(final String result) {
            // Results for a page the user has left, or for a cancelled task, are dropped here and
            // start no player.
            if (!isCancelled() && screenIndex >= 0 && screenIndex == currentScreenSlidePageIndex) {
                currentVideoScreenSlidePageIndex = screenIndex;

                if (currentPlayers != null) {
                    for (int index = 0; index < CameraScrollviewActivity.this.currentPlayers.size(); index++) {
                        // At most one player starts per fetched URL; a null URL leaves its player
                        // idle.
                        if (index >= translations.size()) {
                            break;
                        }
                        if (translations.get(index) != null) {
                            CameraScrollviewActivity.this.currentPlayers.get(index).start(translations.get(index), 25);
                        }
                    }
                } else {
                    if (mPager != null) {
                        ScreenSlidePagerAdapter pagerAdapter = (ScreenSlidePagerAdapter)mPager.getAdapter();
                        if (pagerAdapter != null) {
                            ScreenSlidePageFragment fragment = (ScreenSlidePageFragment)pagerAdapter.getRegisteredFragment(screenIndex);
                            if (fragment.players != null) {
                                for (int index = 0; index < fragment.players.length; index++) {
                                    if (index >= translations.size()) {
                                        break;
                                    }
                                    if (fragment.players[index] != null && translations.get(index) != null) {
                                        fragment.players[index].start(translations.get(index), 64);
                                    }
                                }
                            }
                        }
                        // Undoes the hiding done by setCurrentCategory(int): the pager is shown,
                        // and the category list, progress view and grid picker are hidden.
                        mPager.setVisibility(View.VISIBLE);
                    }
                    showCategoriesScrollview(false);
                    showProgress(false);

                    LinearLayout gridsLayout = (LinearLayout)findViewById(R.id.grids_layout);
                    gridsLayout.setVisibility(View.GONE);
                }
            }
        }

        /**
         * A task that a newer page change cancelled still closes the streams it was handed and
         * those it fetched, off the main thread.
         */
        @Override
        protected void onCancelled() {
            final ArrayList<String> paths = new ArrayList<String>(translations);
            if (oldTranslations != null) {
                paths.addAll(oldTranslations);
            }
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    for (int index = 0; index < paths.size(); index++) {
                        if (paths.get(index) != null) {
                            APIClient.closeTranslationURL(paths.get(index));
                        }
                    }
                }
            });
        }
    }

    /**
     * Seconds since the epoch of the last reload or login, used by onRestart's five-minute rule.
     */
    protected long lastReloadTS = 0;

    /**
     * Taken from the launch intent; after the next login it is opened in WebActivity, then
     * cleared.
     */
    protected long imageEventID = 0;
    public String radioURL = null;
    /**
     * Static, so the one radio player is shared across activity instances.
     */
    public static MediaPlayer radioPlayer = null;

    /**
     * Opens the login screen with request code 1. isLoginStarted prevents a second login screen
     * while one is up, and onActivityResult clears it for request 1.
     */
    protected void login() {
        addLogMessage("CameraScrollviewActivity.login: isLoginStarted=" + isLoginStarted + ", stack=" + Log.getStackTraceString(new Exception()));

        if (!isLoginStarted) {
            isLoginStarted = true;

            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 1);
        }
    }
    private static boolean isLoginStarted = false;
    protected static String notificationModeYandexLogin = null;

    /**
     * Static entry to the add-camera flow. The chosen network type goes to
     * AddCameraInstructionActivity with request code 5, whose result either reloads the list or
     * reopens this dialog.
     */
    public static void addCamera() {
        addLogMessage("CameraScrollviewActivity.addCamera");
        final Dialog dialog = new Dialog(thisActivity);
        dialog.setContentView(R.layout.dialog_add_camera_select_network);
        // The dialog cannot be cancelled by back or an outside tap; it closes only through one of
        // its three buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Button wifiButton = (Button)dialog.findViewById(R.id.wifi_button);
        wifiButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addLogMessage("CameraScrollviewActivity.addCamera: wifi_button");
                Intent addCameraInstructionIntent = new Intent(thisActivity, AddCameraInstructionActivity.class);
                addCameraInstructionIntent.putExtra("wifi", true);
                thisActivity.startActivityForResult(addCameraInstructionIntent, 5);
                dialog.dismiss();
            }
        });
        Button ethernetButton = (Button)dialog.findViewById(R.id.ethernet_button);
        ethernetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addLogMessage("CameraScrollviewActivity.addCamera: ethernet_button");
                Intent addCameraInstructionIntent = new Intent(thisActivity, AddCameraInstructionActivity.class);
                addCameraInstructionIntent.putExtra("wifi", false);
                thisActivity.startActivityForResult(addCameraInstructionIntent, 5);
                dialog.dismiss();
            }
        });
        Button cancelButton = (Button)dialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Clears the camera data and the pager, logs out of APIClient and, when resetCredentials is
     * set, blanks the saved login and password.
     */
    protected void closeSession() {
        showCategoriesScrollview(false);

        cameraCategories = null;
        allCameras = null;

        // Detaching the adapter drops the old pages, and both indexes are reset so no lookup
        // reaches them.
        mPager.removeAllViews();
        mPager.setAdapter(null);
        if (mPagerAdapter != null) {
            mPagerAdapter.notifyDataSetChanged();
        }

        currentVideoScreenSlidePageIndex = -1;
        currentScreenSlidePageIndex = -1;

        APIClient.logout();
        final SharedPreferences userInfo = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        if (userInfo.getBoolean("resetCredentials", false)) {
            Editor edit = userInfo.edit();
            edit.putString("login", "");
            edit.putString("password", "");
            edit.commit();
        }
    }

    /**
     * Ends the current session and opens the login screen with the given request details.
     * onActivityResult for request 1 acts on them when login returns. isLoginStarted is set with
     * no check, so this always opens the screen.
     */
    public static void relogin(int cameraID, long time, boolean incomingCall, boolean disableChangeUser, int eventSubjectID, int setNotificationsModeEnabled) {
        thisActivity.closeSession();

        isLoginStarted = true;

        Intent intent = new Intent(thisActivity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("cameraID", cameraID);
        intent.putExtra("time", time);
        intent.putExtra("incomingCall", incomingCall);
        intent.putExtra("disableChangeUser", disableChangeUser);
        intent.putExtra("eventSubjectID", eventSubjectID);
        intent.putExtra("setNotificationsModeEnabled", setNotificationsModeEnabled);
        thisActivity.startActivityForResult(intent, 1);
    }

    /**
     * Called on back, on exit from the menu, and when onRestart finds no session. Shortcuts are
     * removed by passing mode 0.
     */
    protected void logout() {
        addLogMessage("CameraScrollviewActivity.logout");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        stopCurrentPlayers();
        closeSession();
        updateShortcuts(0);
        login();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the activity with no session leads straight to the login screen.
        String sessionID = APIClient.getSessionID();
        addLogMessage("CameraScrollviewActivity.onRestart: sessionID=" + ((sessionID != null) ? sessionID : "null") );
        if (sessionID == null || sessionID.isEmpty()) {
            logout();
        } else {
            // Notifications are cleared once the user is back in a live session.
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancelAll();

            // More than 300 s since the last load reloads the cameras; otherwise only video
            // restarts.
            if (System.currentTimeMillis()/1000 - lastReloadTS > 60 * 5) {
                reload();
            } else {
                playVideoOnCurrentPage();
            }
        }
    }

    /**
     * Armed on a cell press and read on release, as described in the cell touch listener.
     */
    boolean playCameraOnUp = false;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Request codes: 1 login, 2 camera player, 3 and 4 other screens, 5 add camera, 100
        // fullscreen. For 100 only the orientation step at the end applies.
        addLogMessage("CameraScrollviewActivity.onActivityResult: requestCode=" + requestCode);
        // Undoes the INVISIBLE set before fullscreen in onConfigurationChanged, and any hiding
        // done by setCurrentCategory.
        mPager.setVisibility(View.VISIBLE);

        if (requestCode == 1) {
            // Cleared whatever the outcome, so a later login() can open the screen again.
            isLoginStarted = false;
            final String sessionID = APIClient.getSessionID();
            if (sessionID != null && !sessionID.isEmpty()) {
                NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancelAll();

                // Old lists are cleared before the new ones are read, so nothing from the previous
                // session survives.
                allCameras = null;
                cameraCategories = null;
                if (mPagerAdapter != null) {
                    mPagerAdapter.notifyDataSetChanged();
                }

                // The add-camera menu item follows the same AllowPnpCameraActivation rule as the
                // add-camera layout.
                boolean showAddButton = (APIClient.userSettings != null && !APIClient.userSettings.isNull("AllowPnpCameraActivation") && APIClient.userSettings.optInt("AllowPnpCameraActivation") == 1);
                NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);
                navigationView.getMenu().findItem(R.id.nav_add_camera).setVisible(showAddButton);

                // Login may hand over the lists in a private file, with cameras JSON on the first
                // line and categories JSON on the second, or as string extras when no file was
                // read.
                String camerasString = null;
                String categoriesString = null;
                if (data != null) {
                    if (data.hasExtra("camerasJsonFileName")) {
                        try {
                            String camerasFileName = data.getStringExtra("camerasJsonFileName");
                            FileInputStream fIn = openFileInput(camerasFileName);
                            InputStreamReader isr = new InputStreamReader(fIn);
                            BufferedReader bufferedReader = new BufferedReader(isr);
                            camerasString = bufferedReader.readLine();
                            if (camerasString == null) {
                                camerasString = null;
                            }
                            if (camerasString != null) {
                                categoriesString = bufferedReader.readLine();
                                if (categoriesString == null) {
                                    categoriesString = null;
                                }
                            }
                            // Closing the reader closes the file stream beneath it. The file is
                            // deleted so the lists are read only once.
                            isr.close();
                            deleteFile(camerasFileName);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (camerasString == null) {
                        if (data.getStringExtra("cameras") != null) {
                            camerasString = data.getStringExtra("cameras");
                            categoriesString = data.getStringExtra("cameraCategories");
                        }
                    }
                }

                if (camerasString != null) {
                    try {
                        // A parse failure leaves allCameras null, which brings up the add-camera
                        // layout below.
                        allCameras = new JSONArray(camerasString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (categoriesString != null) {
                        try {
                            cameraCategories = new JSONObject(categoriesString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (allCameras != null && allCameras.length() > 0) {
                        showAddCameraButton(false);
                    } else {
                        showAddCameraButton(true);
                    }
                    // Strips the category-mode marker before onCamerasUpdated runs.
                    updateCategoryModeIsActive();
                    // The old adapter is detached here, and a new one is attached below once the
                    // layout listener is in place.
                    if (mPager != null) {
                        mPager.removeAllViews();
                        mPager.setAdapter(null);
                        if (mPagerAdapter != null) {
                            mPagerAdapter.notifyDataSetChanged();
                        }
                        currentVideoScreenSlidePageIndex = -1;
                        currentScreenSlidePageIndex = -1;
                    }
                    addLogMessage("CameraScrollviewActivity.onActivityResult: after login, allCameras=" + ((allCameras != null) ? allCameras.length() : "null"));
                    lastReloadTS = System.currentTimeMillis()/1000;

                    // onCamerasUpdated waits for the next layout pass because page cells are sized
                    // from the pager's width and height. The listener removes itself so it runs
                    // only once.
                    mPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            addLogMessage("ViewTreeObserver.OnGlobalLayoutListener");
                            mPager.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                            onCamerasUpdated();
                        }
                    });
                    // Toggling visibility requests a new layout, which fires the listener above.
                    mPager.setVisibility(View.GONE);
                    mPager.setVisibility(View.VISIBLE);
                    // Instantiate a ViewPager and a PagerAdapter.
                    mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
                    mPager.setAdapter(mPagerAdapter);

                    // A camera from a push opens straight in the player, at the archive time if
                    // one is given.
                    int cameraID = data.getIntExtra("cameraID", 0);
                    if (cameraID > 0) {
                        playCamera(cameraID, data.getLongExtra("time", 0));

                        int eventSubjectID = data.getIntExtra("eventSubjectID", 0);
                        if (eventSubjectID > 0) {
                            // An analytics event is sent for a camera opened from a notification
                            // that carried an event subject.
                            YandexMetrica.reportEvent("onPushOpen",  "{\"cameraID\": " + cameraID + ", \"" + eventSubjectID +  "\": \"" + APIClient.getSessionLogin() + "\"}");
                        }
                    } else if (data.getBooleanExtra("incomingCall", false)) {
                    }
                    // The image event from the launch intent opens once, right after the login
                    // that handles it.
                    if (imageEventID > 0) {
                        Intent intent = new Intent(this, WebActivity.class);
                        intent.putExtra("ImageEventID", imageEventID);
                        startActivity(intent);
                        imageEventID = 0;
                    }
                } else {
                   // Login returned no lists, so they are fetched.
                   reload();
                }
                // After a login: their own userSettings rules decide whether they show.
                showRankDialog();
                showDomruDialog();

                // A mode from the shortcut is applied and reported; 0 only reads the current mode.
                int notificationsMode = 0;
                if (data != null) {
                    notificationsMode = data.getIntExtra("setNotificationsModeEnabled", 0);
                    if (notificationsMode > 0) {
                        YandexMetrica.reportEvent((notificationsMode == NotificationsModeTask.NOTIFICATIONS_MODE_DISABLED) ? "onSecurityDisabled" :  "onSecurityEnabled",  "{\"userLogin\": \"" + APIClient.getSessionLogin() + "\", \"from\": \"shortcut\"}");
                    }
                }
                updateNotificationsModeButton(notificationsMode);
            }
        } else if (requestCode == 2) {
            if (data != null && data.getBooleanExtra("logout", false)) {
                // The camera player can ask to end the session. Only APIClient is logged out here,
                // and onRestart later finds no session and shows the login screen.
                APIClient.logout();
            } else {
                if (data != null) {
                    final String category = data.getStringExtra("category");
                }
            }
        } else if (requestCode == 3) {
            int cameraID = 0;
            if (data != null) {
                // A non-zero cameraID means the other screen changed a camera, so the list
                // reloads.
                cameraID = data.getIntExtra("cameraID", 0);
                if (cameraID != 0) {
                    reload();
                }
            }
        } else if (requestCode == 4) {
            // Other screens can return a menu item ID, which is replayed here as if chosen in the
            // drawer.
            if (data != null && data.getIntExtra("itemID", 0) != 0) {
                int itemID = data.getIntExtra("itemID", 0);
                NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);
                onNavigationItemSelected(navigationView.getMenu().findItem(itemID));
            } else {
                if (data != null && data.getIntExtra("cameraID", 0) != 0) {
                    reload();
                }
            }
        } else if (requestCode == 5) {
            // The add-camera screens report through a static field: a positive value is a new
            // camera, a negative one asks to choose again, and 0 does nothing.
            if (AddCameraBaseActivity.cameraID > 0) {
                showAddCameraButton(false);
                reload();
            } else if (AddCameraBaseActivity.cameraID < 0) {
                addCamera();
            }
        }

        // Back in portrait, rotation is handed to the user, so turning the device opens fullscreen
        // through onConfigurationChanged.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * Reads the pager of thisActivity, which is 0 before its first layout. reloadLayout treats 0
     * as no fixed height.
     */
    protected int getPagerHeight() {
        return thisActivity.mPager.getHeight();
    }

    /**
     * Events, settings and login settings open with request code 4 and the menu item ID. Exit
     * turns off autologin and logs out. Every case returns false.
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        Intent intent = null;
        final int id = item.getItemId();
        if (id == R.id.nav_events) {
            intent = new Intent(this, EventListActivity.class);
        } else if (id == R.id.nav_settings) {
            intent = new Intent(this, SettingsListActivity.class);
        } else if (id == R.id.nav_login_settings) {
            intent = new Intent(this, LoginSettingsActivity.class);
        } else if (id == R.id.nav_add_camera) {
            addCamera();
        } else if (id == R.id.nav_exit) {
            SharedPreferences userInfo = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = userInfo.edit();
            editor.putBoolean("autologin", false);
            editor.commit();

            logout();
        }

        if (intent != null) {
            intent.putExtra("menuItemId", id);

            startActivityForResult(intent, 4);
        }
        return false;
    }

    /**
     * Opens the single-camera screen with request code 2 and stops the grid players after starting
     * it. archiveTimeStamp is in seconds and becomes a GMT yyyyMMddHHmmss string.
     */
    protected void playCamera(final int cameraID, final long archiveTimeStamp) {
        addLogMessage("CameraScrollviewActivity.playCamera: cameraID=" + cameraID);
        Intent intent = new Intent(thisActivity, MainActivity.class);
        intent.putExtra("cameraID", cameraID);
        if (archiveTimeStamp > 0) {
            SimpleDateFormat gmtFmt = new SimpleDateFormat("yyyyMMddHHmmss");
            gmtFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            intent.putExtra("requiredArchiveDateString", gmtFmt.format(new Date(archiveTimeStamp * 1000)));
        }
        // The camera list is passed on as text only when it is known.
        if (allCameras != null) {
            intent.putExtra("cameras", MainActivity.getCamerasForIntent(allCameras, cameraID).toString());
        }

        startActivityForResult(intent, 2);

        stopCurrentPlayers();
    }

    /**
     * Back does not just close the screen: it turns off autologin and logs out, which returns to
     * the login screen.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences userInfo = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userInfo.edit();
        editor.putBoolean("autologin", false);
        editor.commit();

        logout();
    }

    /**
     * Debounce: playVideoOnCurrentPage reposts this runnable, so a burst of page changes runs it
     * only once.
     */
    Handler playVideoOnCurrentPageTimerHandler = new Handler();
    Runnable playVideoOnCurrentPageTimerRunnable = new Runnable() {

        @Override
        public void run() {
            // A running task is cancelled first, and its onCancelled closes the streams it holds.
            if (playVideoOnCurrentPageTask != null) {
                playVideoOnCurrentPageTask.cancel(true);
                playVideoOnCurrentPageTask = null;
            }

            // With no selected page and nothing playing, no task is started.
            if (!(currentVideoScreenSlidePageIndex >= 0 || currentScreenSlidePageIndex >= 0)) {
                return;
            }
            playVideoOnCurrentPageTask = new PlayVideoOnCurrentPageTask();
            // Remembers the stream paths of the page that was playing, so they can be closed, and
            // shows its overlays. From here no page counts as playing until the new task's result
            // arrives.
            if (currentVideoScreenSlidePageIndex >= 0) {
                if (mPager != null) {
                    ScreenSlidePagerAdapter pagerAdapter = (ScreenSlidePagerAdapter)mPager.getAdapter();
                    if (pagerAdapter != null) {
                        final ScreenSlidePageFragment fragment = (ScreenSlidePageFragment)pagerAdapter.getRegisteredFragment(currentVideoScreenSlidePageIndex);
                        if (fragment != null && fragment.players != null) {
                            playVideoOnCurrentPageTask.oldTranslations = new ArrayList<String>();
                            for (int index = 0; index < fragment.players.length; index++) {
                                if (fragment.players[index] != null) {
                                    playVideoOnCurrentPageTask.oldTranslations.add(fragment.players[index].getPath());
                                    if (fragment.imageViews != null && index < fragment.imageViews.length) {
                                        fragment.imageViews[index].setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                }
                currentVideoScreenSlidePageIndex = -1;
            }
            // Collects the selected page's camera IDs in slot order. For cells without a snapshot
            // it clears the overlay and shows the spinner.
            if (currentScreenSlidePageIndex >= 0 && mPager != null) {
                ScreenSlidePagerAdapter pagerAdapter = (ScreenSlidePagerAdapter)mPager.getAdapter();
                if (pagerAdapter != null) {
                    ScreenSlidePageFragment fragment = (ScreenSlidePageFragment)pagerAdapter.getRegisteredFragment(currentScreenSlidePageIndex);
                    if (fragment != null && fragment.cameraIDs != null && fragment.cameraIDs.length() > 0) {
                        Log.d("", "fragment.cameraIDs.length=" + fragment.cameraIDs.length());
                        playVideoOnCurrentPageTask.screenIndex = currentScreenSlidePageIndex;
                        playVideoOnCurrentPageTask.newCameraIDs = new JSONArray();
                        for (int index = 0; index < fragment.cameraIDs.length(); index++) {
                            playVideoOnCurrentPageTask.newCameraIDs.put(fragment.cameraIDs.opt(index));

                            if (fragment.progressBars != null && index < fragment.progressBars.length && fragment.progressBars[index] != null && fragment.imageViews != null && index < fragment.imageViews.length) {
                                if (fragment.imageViews[index].getTag(R.string.image_view_tag_snapshot) == null) {
                                    fragment.imageViews[index].setImageBitmap(null);
                                    fragment.progressBars[index].setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The pool executor keeps this fetch from waiting behind other AsyncTasks.
                playVideoOnCurrentPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            } else {
                playVideoOnCurrentPageTask.execute((Object[]) null);
            }

        }
    };

    protected PlayVideoOnCurrentPageTask playVideoOnCurrentPageTask = null;

    /**
     * Schedules the runnable after 150 ms if video is playing, else after 15 ms, replacing any
     * pending run. The stack trace is logged to show the caller.
     */
    public void playVideoOnCurrentPage() {
        addLogMessage("CameraScrollviewActivity.playVideoOnCurrentPage: stack=" + Log.getStackTraceString(new Exception()));

        playVideoOnCurrentPageTimerHandler.removeCallbacks(playVideoOnCurrentPageTimerRunnable);
        playVideoOnCurrentPageTimerHandler.postDelayed(playVideoOnCurrentPageTimerRunnable, (currentVideoScreenSlidePageIndex >= 0) ?
                150 :
                15);
        return;
    }

    /**
     * CategoryModeIsActive is a marker key in the categories, not a category. Finding it sets the
     * flag, and the key is removed.
     */
    public void updateCategoryModeIsActive() {
        categoryModeIsActive = false;
        if (cameraCategories != null && cameraCategories.has("CategoryModeIsActive")) {
            categoryModeIsActive = true;
            cameraCategories.remove("CategoryModeIsActive");
        }
    }

    protected static void showRankDialog() {
        // Each dialog has its own field, made for the current list screen; this lock and the
        // isShowing checks keep only one showing at a time. Exceptions are logged.
        synchronized (showRanklock) {
            try {
                if ((rankDialog == null || !rankDialog.isShowing()) && (domruDialog == null || !domruDialog.isShowing())) {
                    SharedPreferences userInfo = VideoApp.getAppContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                    int appVersionRank = userInfo.getInt("appVersionRank", 0);
                    // appVersionRank holds the stored rating. Any positive value means the user
                    // has already rated, and the prompt does not return.
                    if (appVersionRank > 0) {
                        return;
                    }
                    boolean isRankDilogEnable = false;
                    if (APIClient.userSettings != null) {
                        if (!APIClient.userSettings.isNull("RankSettings")) {
                            try {
                                final JSONObject ranksettings = APIClient.userSettings.getJSONObject("RankSettings");
                                long now = System.currentTimeMillis()/1000;
                                long appStartFirstTime = userInfo.getLong("appStartFirstTime", 0);
                                long appStartCount = userInfo.getLong("appStartCount", 0);
                                long rankDialogShowTime = userInfo.getLong("rankDialogShowTime", 0);

                                // First prompt: more than Minutes since the first start and more
                                // than Count starts, so Minutes 60 and Count 3 need over 3600 s
                                // and at least 4 starts. Later prompts count Minutes from the last
                                // show and need Minutes > 0.
                                if (rankDialogShowTime == 0) {
                                    JSONObject firstRankSettings = ranksettings.getJSONObject("First");
                                    int minutesFromLastDialogShow = firstRankSettings.getInt("Minutes");
                                    int startCount = firstRankSettings.getInt("Count");
                                    if (now - appStartFirstTime > minutesFromLastDialogShow * 60 && appStartCount > startCount) {
                                        isRankDilogEnable = true;
                                    }

                                } else {
                                    JSONObject nextRankSettings = ranksettings.getJSONObject("Next");
                                    int minutesFromLastDialogShow = nextRankSettings.getInt("Minutes");
                                    int startCount = nextRankSettings.getInt("Count");

                                    if (minutesFromLastDialogShow > 0 && now - rankDialogShowTime > minutesFromLastDialogShow * 60 && appStartCount > startCount) {
                                        isRankDilogEnable = true;
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (!isRankDilogEnable) {
                        return;
                    }
                    // The show time is stored before showing, so the Next interval counts from
                    // this moment.
                    Editor edit = userInfo.edit();
                    edit.putLong("rankDialogShowTime", System.currentTimeMillis()/1000);
                    edit.commit();

                    // The dialog is rebuilt only for a new activity instance; otherwise the
                    // existing one is shown again.
                    if (rankDialog == null || rankDialog.getOwnerActivity() != thisActivity) {
                        rankDialog = new Dialog(thisActivity);
                        rankDialog.setOwnerActivity(thisActivity);
                        rankDialog.setContentView(R.layout.rank_dialog);
                        rankDialog.setCancelable(false);
                        rankDialog.setCanceledOnTouchOutside(false);

                        Button rankSubmitButton = (Button)rankDialog.findViewById(R.id.rank_submit_button);
                        rankSubmitButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                RatingBar ratingBar = (RatingBar)rankDialog.findViewById(R.id.rank_ratingbar);
                                final int rating = (int)ratingBar.getRating();
                                // Two stages. With the rating bar visible, a positive rating is
                                // stored and the bar hidden. With it hidden, 5 stars open the
                                // store page (market URI, or the web page if no app handles it)
                                // and fewer open the support form with the rating.
                                if (ratingBar.getVisibility() == View.GONE) {
                                    if (rating >= 5) {
                                        final String appPackageName = thisActivity.getPackageName(); // getPackageName() from Context or Activity object
                                        try {
                                            thisActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (android.content.ActivityNotFoundException anfe) {
                                            thisActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                        YandexMetrica.reportEvent("Окно оценки: кнопка Поделиться");
                                    } else {
                                        Intent newActivityIntent = new Intent(thisActivity, SupportRequestActivity.class);
                                        newActivityIntent.putExtra("Rating", rating);
                                        thisActivity.startActivity(newActivityIntent);
                                    }
                                    rankDialog.dismiss();
                                } else {
                                    // A zero rating does nothing, so the user must pick stars or
                                    // skip.
                                    if (rating > 0) {
                                        ratingBar.setVisibility(View.GONE);
                                        final SharedPreferences userInfo = thisActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                                        Editor edit = userInfo.edit();
                                        edit.putInt("appVersionRank", rating);
                                        edit.commit();

                                        String titleMessage = "Спасибо!";
                                        String subTitleMessage;
                                        String rankSubmitButtonTitle;
                                        if (rating >= 5) {
                                            subTitleMessage = "Мы работаем для вас. Хотите поделиться оценкой с другими пользователями.";
                                            rankSubmitButtonTitle = "Поделиться";
                                        } else {
                                            subTitleMessage = "Пожалуйста, уделите нам еще несколько минут. Напишите отзыв, что бы вы хотели исправить?";
                                            rankSubmitButtonTitle = "Написать отзыв";
                                        }
                                        TextView rankTitleTextView = (TextView)rankDialog.findViewById(R.id.rank_title_textview);
                                        rankTitleTextView.setText(titleMessage);
                                        TextView rankSubtitleTextView = (TextView)rankDialog.findViewById(R.id.rank_subtitle_textview);
                                        rankSubtitleTextView.setText(subTitleMessage);
                                        Button rankSubmitButton = (Button)rankDialog.findViewById(R.id.rank_submit_button);
                                        rankSubmitButton.setText(rankSubmitButtonTitle);
                                        YandexMetrica.reportEvent("Окно оценки: кнопка Оценить");
                                    }
                                }
                            }
                        });
                        // Skip only closes the dialog. Nothing is stored, so the Next interval
                        // decides when it returns.
                        Button rankCancelButton = (Button)rankDialog.findViewById(R.id.rank_cancel_button);
                        rankCancelButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                YandexMetrica.reportEvent("Окно оценки: кнопка Пропустить");
                                rankDialog.dismiss();
                            }
                        });
                    }
                    rankDialog.show();
                }
            } catch (Exception e) {
                addLogMessage("CameraScrollviewActivity.showRankDialog: " + e);
            }
        }
    }

    /**
     * Full-screen dialog anchored at the bottom that offers another app's install page. It shares
     * the lock and showing checks with showRankDialog.
     */
    protected static void showDomruDialog() {
        synchronized (showRanklock) {
            try {
                if ((domruDialog == null || !domruDialog.isShowing()) && (rankDialog == null || !rankDialog.isShowing())) {
                    SharedPreferences userInfo = VideoApp.getAppContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                    String packageName = thisActivity.getPackageName(); // getPackageName() from Context or Activity object
                    // Only continues when userSettings has BlockAppForDrUsers == 1 and this app's
                    // package differs, ignoring case, from the offered one.
                    boolean blockAppForDrUsers = (APIClient.userSettings != null && packageName.compareToIgnoreCase("com.domru.videomonitoring") != 0 && !APIClient.userSettings.isNull("BlockAppForDrUsers") && APIClient.userSettings.optInt("BlockAppForDrUsers") == 1);
                    if (!blockAppForDrUsers) {
                      return;
                    }
                    Editor edit = userInfo.edit();
                    // Records when the dialog was last shown, in seconds.
                    edit.putLong("drDialogShowTime", System.currentTimeMillis()/1000);
                    edit.commit();

                    if (domruDialog == null || domruDialog.getOwnerActivity() != thisActivity) {
                        domruDialog = new Dialog(thisActivity, R.style.PopupDialogTheme);
                        domruDialog.setOwnerActivity(thisActivity);
                        domruDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        domruDialog.setContentView(R.layout.dr_dialog);
                        domruDialog.setCancelable(true);
                        domruDialog.setCanceledOnTouchOutside(true);

                        ImageButton hidePopupButton = (ImageButton)domruDialog.findViewById(R.id.hide_popup_button);
                        hidePopupButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                domruDialog.dismiss();
                            }
                        });
                        // A final copy of the flag, for use inside the install listener.
                        final boolean finalBlockAppForDrUsers = blockAppForDrUsers;
                        ImageButton installButton = (ImageButton)domruDialog.findViewById(R.id.install_popup_button);
                        installButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                YandexMetrica.reportEvent("DR.popup: install");
                                final String appPackageName = "com.domru.videomonitoring";
                                try {
                                    thisActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    thisActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                if (!finalBlockAppForDrUsers) {
                                    domruDialog.dismiss();
                                }

                            }
                        });
                        View restView = (View)domruDialog.findViewById(R.id.rest_view);
                        restView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                domruDialog.dismiss();
                            }
                        });

                        // In the blocking case the dialog cannot be cancelled, and neither the
                        // hide button nor a tap on rest_view closes it.
                        if (blockAppForDrUsers) {
                            domruDialog.setCancelable(false);
                            domruDialog.setCanceledOnTouchOutside(false);
                            domruDialog.findViewById(R.id.hide_popup_button).setVisibility(View.INVISIBLE);
                            domruDialog.findViewById(R.id.rest_view).setOnClickListener(null);
                        }
                    }
                    Window window = domruDialog.getWindow();

                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.gravity = Gravity.BOTTOM;
                    // No dimming behind the dialog; the window fills the screen with its content
                    // anchored at the bottom.
                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    window.setAttributes(wlp);

                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                    YandexMetrica.reportEvent("DR.popup: show");
                    domruDialog.show();
                }
            } catch (Exception e) {
                addLogMessage("CameraScrollviewActivity.showDomruDialog: " + e);
            }
        }
    }

    /**
     * On API 25 and up, keeps one dynamic shortcut that asks for the opposite alarm mode: mode 1
     * (enabled) puts 2 in SetNotificationsModeEnabled. onCreate passes that value to relogin. Mode
     * 0, an empty login or one fixed login remove the shortcut.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private void updateShortcuts(int notificationsMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            final SharedPreferences userInfo = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            String login = userInfo.getString("login", "").toString();
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            if (notificationsMode == 0 || login.isEmpty() || login.compareToIgnoreCase("demo2") == 0) {
                shortcutManager.disableShortcuts(Arrays.asList("notificationsModeShortcut"));
                shortcutManager.removeAllDynamicShortcuts();
            } else {
                Intent intent = new Intent(getApplicationContext(), CameraScrollviewActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("SetNotificationsModeEnabled", (notificationsMode == NotificationsModeTask.NOTIFICATIONS_MODE_ENABLED) ? NotificationsModeTask.NOTIFICATIONS_MODE_DISABLED : NotificationsModeTask.NOTIFICATIONS_MODE_ENABLED);
                // NEW_TASK with CLEAR_TASK starts this activity in a fresh task, so onCreate runs
                // and sees the extra.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "notificationsModeShortcut")
                        .setIntent(intent)
                        .setShortLabel((notificationsMode == NotificationsModeTask.NOTIFICATIONS_MODE_ENABLED) ? "Снять с охраны" : "Поставить на охрану")
                        .setIcon(Icon.createWithResource(this, R.drawable.domru_notifications_shortcut))
                        .build();

                // Replaces all dynamic shortcuts with this single one.
                shortcutManager.setDynamicShortcuts(Arrays.asList(shortcut));
            }
        }
    }

    /**
     * The tag stores the drawable being shown; the button's click handler reads it to ask for the
     * other mode.
     */
    public void updateNotificationModeButtonAndShortcuts(int mode) {
        int drawable = ((mode == NotificationsModeTask.NOTIFICATIONS_MODE_ENABLED) ? R.drawable.domru_notifications_enabled : R.drawable.domru_notifications_disabled);
        ((ImageButton)findViewById(R.id.notifications_mode_button)).setImageResource(drawable);
        ((ImageButton)findViewById(R.id.notifications_mode_button)).setTag(drawable);
        updateShortcuts(mode);
    }

    @Override
    protected int getLayoutResourceID() {
        return R.layout.activity_camera_scrollview;
    }

    /**
     * A mode of 0 only reads; 1 or 2 set the mode first. execute() uses the default serial
     * executor, so two mode tasks run one after the other.
     */
    protected void updateNotificationsModeButton(int notificationsMode) {
        NotificationsModeTask task = new NotificationsModeTask();
        task.setEnabledMode = notificationsMode;
        task.execute();
    }
}

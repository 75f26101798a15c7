/*
 * The camera list hands its latest cameras, categories and itself to setCameras, which stores them
 * in static fields. Each search intent, from onCreate or onNewIntent, filters those cameras into
 * two lists that the adapter shows. A tap closes this screen and passes the chosen ID to the
 * camera list's playCamera. Because the data is static, a search sees whatever the list passed
 * last; if nothing was passed, the result list is empty.
 */
package ru.velsania.android;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The searchable activity of the camera list's SearchView: lists the cameras whose name contains
 * the query, ignoring case, and opens the chosen one in the player the way the list does.
 */
public class CameraSearchActivity extends Activity {

    /**
     * Static so the camera list can fill them before this activity exists; every instance reads
     * the values passed last.
     */
    private static JSONArray cameras = null;
    private static JSONObject cameraCategories = null;
    private static CameraScrollviewActivity cameraScrollviewActivity = null;

    /**
     * Kept index-aligned with foundItems: list position n shows foundItems[n] and plays
     * foundCameraIDs[n], so both are cleared and appended together.
     */
    private final ArrayList<Integer> foundCameraIDs = new ArrayList<Integer>();
    private final ArrayList<Map<String, String>> foundItems = new ArrayList<Map<String, String>>();
    private SimpleAdapter listAdapter = null;

    /**
     * Called by the camera list on every layout; any argument may be null.
     */
    public static void setCameras(JSONArray newCameras, JSONObject newCameraCategories, CameraScrollviewActivity activity) {
        cameras = newCameras;
        cameraCategories = newCameraCategories;
        cameraScrollviewActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_camera_search);

        ListView listView = (ListView)findViewById(R.id.search_listview);
        listView.setEmptyView(findViewById(R.id.search_empty_textview));
        // The adapter reads foundItems directly, so handleIntent only refills that list and
        // notifies; "name" goes to text1 and "category" to text2.
        listAdapter = new SimpleAdapter(this, foundItems, android.R.layout.simple_list_item_2,
                new String[] { "name", "category" }, new int[] { android.R.id.text1, android.R.id.text2 });
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Read before finish(); the ID, not the row, is what the camera list needs.
                int cameraID = foundCameraIDs.get(position);
                finish();
                // The player is started by the camera list itself, so its result and the list of
                // cameras it gets are the same as for a tap on a cell.
                if (cameraScrollviewActivity != null) {
                    cameraScrollviewActivity.playCamera(cameraID, 0);
                }
            }
        });

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so a later getIntent() returns the newest search rather than the first.
        setIntent(intent);
        handleIntent(intent);
    }

    protected void handleIntent(Intent intent) {
        // Any other action leaves the current results untouched.
        if (!Intent.ACTION_SEARCH.equals(intent.getAction())) {
            return;
        }
        String query = intent.getStringExtra(SearchManager.QUERY);
        // A missing query becomes "", which every name contains, so all cameras are listed.
        // Example: "  Gate " becomes "gate" and matches "Front GATE".
        query = (query != null) ? query.trim().toLowerCase() : "";
        ((TextView)findViewById(R.id.search_query_textview)).setText(intent.getStringExtra(SearchManager.QUERY));

        foundCameraIDs.clear();
        foundItems.clear();
        if (cameras != null) {
            for (int i = 0; i < cameras.length(); i++) {
                // Entries that are not objects are skipped.
                JSONObject camera = cameras.optJSONObject(i);
                if (camera == null) {
                    continue;
                }
                // optString gives "" for a missing Name, so such a camera matches only an empty
                // query.
                String name = camera.optString("Name");
                if (name.toLowerCase().contains(query)) {
                    // optInt gives 0 when CameraID is missing.
                    int cameraID = camera.optInt("CameraID");
                    Map<String, String> item = new HashMap<String, String>();
                    item.put("name", name);
                    item.put("category", getCategoryName(camera, cameraID));
                    foundCameraIDs.add(cameraID);
                    foundItems.add(item);
                }
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * The first category that lists the camera, else its account object name, else "".
     */
    protected static String getCategoryName(JSONObject camera, int cameraID) {
        if (cameraCategories != null) {
            // "First" follows the JSONObject's key iteration order, which org.json does not tie to
            // the order in the server's text.
            Iterator<String> keys = cameraCategories.keys();
            while (keys.hasNext()) {
                String categoryName = keys.next();
                JSONArray categoryCameras = cameraCategories.optJSONArray(categoryName);
                if (categoryCameras == null) {
                    continue;
                }
                for (int i = 0; i < categoryCameras.length(); i++) {
                    // Entries are compared with optInt, so numeric strings match too.
                    if (categoryCameras.optInt(i) == cameraID) {
                        return categoryName;
                    }
                }
            }
        }
        return camera.optString("AccountObjectName");
    }
}

/*
 * Builds a sectioned settings menu. onCreate collects item IDs and labels into insertion-ordered
 * maps, based on APIClient user and notification settings. addItems turns each map into a title
 * adapter followed by an item adapter, and both are appended to one MergeAdapter shown in the
 * list. Each item view carries its ID as a tag, and the click listener maps that tag to the screen
 * or action to open. The add-camera flow opens a network-choice dialog and starts the instruction
 * screen with request code 3. onActivityResult then reads the static
 * AddCameraBaseActivity.cameraID to either return the ID to the caller or reopen the dialog.
 */
package ru.velsania.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SettingsListActivity extends NavActivity {

    private ListView listView = null;
    /**
     * Holds only the profile section; the other sections are built in local maps.
     */
    private LinkedHashMap<Integer, String> settingsItems = new LinkedHashMap<>();
    private Activity thisActivity = this;
    /**
     * Receives adapters in the order addItems is called, so the on-screen section order follows
     * the calls in onCreate.
     */
    private MergeAdapter mergeAdapter = new MergeAdapter();

    /**
     * These IDs serve as map keys and as row tags for the click listener, so each must be
     * distinct.
     */
    private int SETTINGS_PASSWORD = 1;
    private int SETTINGS_PROFILE = 2;
    private int SETTINGS_NOTIFICATIONS = 3;
    private int SETTINGS_VIDEO = 4;
    private int SETTINGS_FEEDBACK = 5;
    private int SETTINGS_SIP = 6;
    private int SETTINGS_ADD_CAMERA = 7;
    private int SETTINGS_HELP = 8;
    private int SETTINGS_NOTIFICATIONS_MODE_BUTTON = 9;

    @Override
    protected int getLayoutResourceID() {
        return R.layout.activity_settings_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        { // Data
            // Password and profile rows appear when CanChangeOwnInfo is missing or null, or equals
            // 1. A value of 0, for example, hides both rows.
            if (APIClient.userSettings != null
                    && (
                        APIClient.userSettings.isNull("CanChangeOwnInfo")
                        || APIClient.userSettings.optInt("CanChangeOwnInfo") == 1
                        )
                )
            {
                settingsItems.put(SETTINGS_PASSWORD, getResources().getString(R.string.password_settings));
                settingsItems.put(SETTINGS_PROFILE, getResources().getString(R.string.private_settings));
            }
            // The intercom row requires a non-null Sip entry.
            if (APIClient.userSettings != null && !APIClient.userSettings.isNull("Sip")) {
                settingsItems.put(SETTINGS_SIP, getResources().getString(R.string.intercom));
            }
            // addItems runs even when the map is empty, for example when userSettings is null, so
            // the section title adapter is still added.
            addItems(settingsItems, getResources().getString(R.string.profile).toUpperCase());
            // The whole notifications section is skipped when there are no notification settings.
            if (APIClient.getNotificationSettings() != null) {
                LinkedHashMap<Integer, String> notificationsItems = new LinkedHashMap<>();
                notificationsItems.put(SETTINGS_NOTIFICATIONS, getResources().getString(R.string.notifications));
                notificationsItems.put(SETTINGS_NOTIFICATIONS_MODE_BUTTON, getResources().getString(R.string.notifications_mode_button));
                addItems(notificationsItems, getResources().getString(R.string.notifications).toUpperCase());
            }

            LinkedHashMap<Integer, String> feedbackItems = new LinkedHashMap<>();
            feedbackItems.put(SETTINGS_FEEDBACK, getResources().getString(R.string.report_problem));
            // Unlike the other section titles, this one is not upper-cased.
            addItems(feedbackItems, getResources().getString(R.string.feedback));
        }

        listView = (ListView) findViewById(R.id.settings_listview);
        listView.setAdapter(mergeAdapter);
        listView.setScrollContainer(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object tag = view.getTag();
                // Views without a tag carry no action and are ignored.
                if (tag == null) return;
                // Unboxes the Integer tag that addItems stored on the row.
                int tagId = (int)tag;
                if (tagId == SETTINGS_PASSWORD) {
                    Intent intent = new Intent(thisActivity, PasswordSettingsActivity.class);
                    thisActivity.startActivity(intent);
                } else if (tagId == SETTINGS_PROFILE) {
                    Intent intent = new Intent(thisActivity, UserSettingsActivity.class);
                    thisActivity.startActivity(intent);
                } else if (tagId == SETTINGS_NOTIFICATIONS) {
                    Intent intent = new Intent(thisActivity, NotificationSettingsActivity.class);
                    thisActivity.startActivity(intent);
                } else if (tagId == SETTINGS_NOTIFICATIONS_MODE_BUTTON) {
                    Intent intent = new Intent(thisActivity, NotificationsModeButtonSettingsActivity.class);
                    thisActivity.startActivity(intent);
                } else if (tagId == SETTINGS_FEEDBACK) {
                    Intent intent = new Intent(thisActivity, SupportRequestActivity.class);
                    thisActivity.startActivity(intent);
                } else if (tagId == SETTINGS_ADD_CAMERA) {
                    // Adding a camera opens a dialog instead of starting a screen directly.
                    addCamera();
                } else if (tagId == SETTINGS_HELP) {
                    // Opens an external viewer for a fixed web address.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://vendor.example"));
                    startActivity(intent);
                }
            }
        });

        { // footer
            TextView tv = findViewById(R.id.version_textview);
            PackageInfo pInfo;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // Shows "versionName (versionCode)", for example "2.1 (45)".
                tv.setText(pInfo.versionName + " (" + pInfo.versionCode + ")");
            } catch (PackageManager.NameNotFoundException e) {
                // If the lookup fails, the label keeps whatever text the layout gave it.
                e.printStackTrace();
            }
        }

    }

    /**
     * Keys and labels are copied into parallel lists in map order, so list position i maps to ID
     * i. For example, the profile map gives positions 0 for password, 1 for profile and 2 for
     * intercom when all three are present.
     */
    protected void addItems(LinkedHashMap<Integer, String> items, String title) {

        final ArrayList<Integer> itemIds = new ArrayList<>();
        final ArrayList<String> itemTitles = new ArrayList<>();

        for (int itemId : items.keySet()) {
            itemIds.add(itemId);
            itemTitles.add(items.get(itemId));
        }

        ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(thisActivity, android.R.layout.simple_list_item_1, itemTitles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                // The arrow is fetched on every getView call. setCompoundDrawables draws using the
                // drawable's bounds, so the bounds are set to 30x30 pixels first.
                Drawable arrowDrawable = ContextCompat.getDrawable(thisActivity, R.drawable.settings_item_icon);
                arrowDrawable.setBounds(0, 0, 30, 30);
                textView.setCompoundDrawables(null, null, arrowDrawable, null);
                textView.setTextColor(getResources().getColor(R.color.title_color));
                // The tag links the reused row view to its current item ID.
                textView.setTag(itemIds.get(position));
                return textView;
            }
        };

        // The title adapter is added before its items so the header sits above them.
        mergeAdapter.addAdapter(new ListTitleAdapter(thisActivity, title, itemsAdapter));
        mergeAdapter.addAdapter(itemsAdapter);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3 is the request code used by both network buttons in addCamera.
        if (requestCode == 3) {
            // A positive ID is put into this activity's own intent, returned as RESULT_OK, and the
            // screen closes. A negative ID reopens the network dialog, and 0 does nothing.
            if (AddCameraBaseActivity.cameraID > 0) {
                getIntent().putExtra("cameraID", AddCameraBaseActivity.cameraID);
                setResult(RESULT_OK, getIntent());
                finish();
            } else if (AddCameraBaseActivity.cameraID < 0) {
                addCamera();
            }
        }
    }

    protected void addCamera() {

        final Dialog dialog = new Dialog(thisActivity);
        dialog.setContentView(R.layout.dialog_add_camera_select_network);
        // Back and outside taps cannot close the dialog; only its three buttons do.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Button wifiButton = dialog.findViewById(R.id.wifi_button);
        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(thisActivity, AddCameraInstructionActivity.class);
                intent.putExtra("wifi", true);
                // Both network buttons start the same instruction screen; they differ only in the
                // wifi extra.
                startActivityForResult(intent, 3);
                dialog.dismiss();
            }
        });

        Button ethernetButton = dialog.findViewById(R.id.ethernet_button);
        ethernetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(thisActivity, AddCameraInstructionActivity.class);
                intent.putExtra("wifi", false);
                startActivityForResult(intent, 3);
                dialog.dismiss();
            }
        });

        Button cancelButton = dialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

}

/*
 * Builds a notification-preferences screen from the JSON returned by
 * APIClient.getNotificationSettings and sends the user's choices back with
 * APIClient.setNotificationSettings. For each top-level key, an affected object ID, onCreate adds
 * a title TextView tagged with that key. Below the title it adds a vertical group of checkboxes
 * for no signal, motion and, when offered, video analytics, followed by spacers and a divider.
 * save() walks the same children, relies on that order, and rebuilds a map from each tag to an
 * array of selected codes. It returns null on success or an error message otherwise.
 */
package ru.velsania.android;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingsActivity extends SettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = (LinearLayout)findViewById(R.id.list);

        JSONObject notificationSettings = APIClient.getNotificationSettings();
        if(notificationSettings != null) {
            // Objects appear on screen in the order the JSONObject yields its keys. A null
            // settings object leaves the list empty.
            Iterator<String> iter = notificationSettings.keys();
            while (iter.hasNext()) {
                String affectedObjectID = iter.next();
                // A JSONException for one object, such as a missing "Name" or a value that is not
                // an object, skips only that object. Its views were not yet added, and the loop
                // continues with the next key.
                try {
                    JSONObject affectedObject = notificationSettings.getJSONObject(affectedObjectID);
                    TextView titleTextView = new TextView(this);

                    titleTextView.setTag(affectedObjectID);
                    titleTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    titleTextView.setText(affectedObject.getString("Name"));
                    titleTextView.setTextColor(getResources().getColor(R.color.title_color));

                    LinearLayout checkBoxesLayout = new LinearLayout(this);
                    checkBoxesLayout.setOrientation(LinearLayout.VERTICAL);
                    checkBoxesLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    // The checked state and the catch-all empty state map to the same color, so
                    // the box tint is title_color whether checked or not.
                    int[][] states = new int[][] {
                            new int[] { android.R.attr.state_checked },
                            new int[] {},
                    } ;

                    int[] colors = new int[] {
                            getResources().getColor(R.color.title_color),
                            getResources().getColor(R.color.title_color)
                    };

                    CheckBox noSignalCheckBox = new CheckBox(this);
                    noSignalCheckBox.setTextColor(getResources().getColor(R.color.title_color));
                    CompoundButtonCompat.setButtonTintList(noSignalCheckBox, new ColorStateList(states, colors));
                    noSignalCheckBox.setPadding(10, 10, 10, 10);
                    noSignalCheckBox.setText(getResources().getString(R.string.camera_no_signal));
                    checkBoxesLayout.addView(noSignalCheckBox);

                    CheckBox motionCheckBox = new CheckBox(this);
                    motionCheckBox.setTextColor(getResources().getColor(R.color.title_color));
                    CompoundButtonCompat.setButtonTintList(motionCheckBox, new ColorStateList(states, colors));
                    motionCheckBox.setPadding(10, 10, 10, 10);
                    motionCheckBox.setText(getResources().getString(R.string.motion));
                    checkBoxesLayout.addView(motionCheckBox);

                    // Message ID "2" drives the no-signal box and "1" the motion box. These match
                    // the codes 2 and 1 that save() writes back. A missing "Notifications" object
                    // leaves both unchecked.
                    JSONObject notifications = affectedObject.optJSONObject("Notifications");
                    if(notifications != null) {
                        if (isDeliveryChecked(notifications, "2")) {
                            noSignalCheckBox.setChecked(true);
                        }
                        if (isDeliveryChecked(notifications, "1")) {
                            motionCheckBox.setChecked(true);
                        }
                    }

                    JSONObject vaNotifications = affectedObject.optJSONObject("VaNotifications");
                    if(vaNotifications != null) {
                        boolean isVAAvailable = vaNotifications.optBoolean("IsAvailable", false);
                        // The video-analytics box exists only when IsAvailable is true. Otherwise
                        // the group holds just two checkboxes, which save() allows for. Its
                        // checked state comes from IsActive, which defaults to false.
                        if(isVAAvailable) {
                            CheckBox videoAnalyticsCheckBox = new CheckBox(this);
                            videoAnalyticsCheckBox.setTextColor(getResources().getColor(R.color.title_color));
                            CompoundButtonCompat.setButtonTintList(videoAnalyticsCheckBox, new ColorStateList(states, colors));
                            videoAnalyticsCheckBox.setPadding(10, 10, 10, 10);
                            videoAnalyticsCheckBox.setText(getResources().getString(R.string.videoanalytics));
                            checkBoxesLayout.addView(videoAnalyticsCheckBox);

                            boolean isVAActive = vaNotifications.optBoolean("IsActive", false);
                            if(isVAActive)
                                videoAnalyticsCheckBox.setChecked(true);
                        }
                    }

                    // After each title come exactly four views, with the checkbox group first;
                    // save() relies on the group directly following the title. The title is added
                    // only here, once its group was built without a JSON error.
                    layout.addView(titleTextView);
                    layout.addView(checkBoxesLayout);

                    View spacer1 = new View(this);
                    spacer1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20));
                    layout.addView(spacer1);

                    View divider = new View(this);
                    divider.setBackgroundColor(Color.LTGRAY);
                    divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    layout.addView(divider);

                    View spacer2 = new View(this);
                    spacer2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20));
                    layout.addView(spacer2);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true when notifications[messageID].DeliveryProtocol holds the integer 3. Called with
     * "1", {"1":{"DeliveryProtocol":[1,3]}} gives true and [1] gives false. A missing key or a
     * null DeliveryProtocol gives false. An entry that is not an object throws JSONException,
     * which the caller's catch handles per object.
     */
    static public boolean isDeliveryChecked(JSONObject notifications, String messageID) throws JSONException
    {
        if(!notifications.isNull(messageID) &&
                !notifications.getJSONObject(messageID).isNull("DeliveryProtocol")) {
            JSONArray protocols = notifications.getJSONObject(messageID).optJSONArray("DeliveryProtocol");
            for(int i=0; i<protocols.length(); i++) {
                if(protocols.getInt(i) == 3) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    protected String save() {
        // Result shape is {"<objectID>": [2, 1, 3]}, with codes for no signal, motion and video
        // analytics in that order. Unchecked boxes add nothing, so an object with every box
        // unchecked is still sent, with an empty array.
        JSONObject notificationSettings = new JSONObject();

        LinearLayout layout = (LinearLayout)findViewById(R.id.list);
        if(layout != null) {
            for (int i=0; i<layout.getChildCount(); i++) {
                View view = layout.getChildAt(i);
                // Only titles match here. Spacers and the divider are plain Views, and the
                // checkboxes sit inside the group LinearLayout rather than directly in the list.
                if(view instanceof TextView) {
                    JSONArray notifications = new JSONArray();

                    LinearLayout checkBoxesLayout = (LinearLayout)layout.getChildAt(i+1);
                    if(checkBoxesLayout != null && checkBoxesLayout.getChildCount() >= 2) {
                        CheckBox noSignalCheckBox = (CheckBox) checkBoxesLayout.getChildAt(0);
                        if (noSignalCheckBox != null && noSignalCheckBox.isChecked()) {
                            notifications.put(2);
                        }

                        CheckBox motionCheckBox = (CheckBox) checkBoxesLayout.getChildAt(1);
                        if (motionCheckBox != null && motionCheckBox.isChecked()) {
                            notifications.put(1);
                        }

                        // When no video-analytics box was created, getChildAt(2) returns null, and
                        // the null check skips it.
                        CheckBox videoAnalyticsCheckBox = (CheckBox) checkBoxesLayout.getChildAt(2);
                        if (videoAnalyticsCheckBox != null && videoAnalyticsCheckBox.isChecked()) {
                            notifications.put(3);
                        }
                    }

                    // The tag is the object ID set in onCreate, so each array is stored under the
                    // ID it was built from.
                    String affectedObjectID = (String)view.getTag();
                    try {
                        notificationSettings.put(affectedObjectID, notifications);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        StringBuilder errorStr = new StringBuilder();
        // APIClient may write a server message into errorStr on failure. When it stays empty, the
        // generic R.string.error text is returned instead.
        boolean isOk = APIClient.setNotificationSettings(notificationSettings, errorStr);
        if(!isOk)
            return errorStr.toString().isEmpty() ? getResources().getString(R.string.error) : errorStr.toString();

        return null;
    }

    @Override
    protected int getLayoutResourceID() {
        return R.layout.activity_notification_settings;
    }
}

/*
 * Builds one checkbox row per camera from the "cameras" JSON string extra and ticks those whose
 * CameraID is in the "selectedCameraIDs" extra. Each checkbox's tag is its camera's index in
 * cameras, and Save maps ticked boxes back to IDs through that tag. The result is the launching
 * intent with the list added, so the caller's other extras come back with it. A missing or
 * unparsable extra leaves cameras null and the screen empty.
 */
package ru.velsania.android;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.core.widget.CompoundButtonCompat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Camera filter of the event list: one checkbox per camera, in the order the list was given. Save
 * returns the ticked CameraIDs as "selectedCameraIDs"; Back returns nothing.
 */
public class EventListCameraFilterActivity extends Activity {

	/**
	 * Set only in onCreate, from the extra; Save relies on it whenever a row exists.
	 */
	public JSONArray cameras = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_list_camera_filter_activity);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rows are the LinearLayout children of the list, each with its CheckBox as child 0;
				// the gap and separator Views between them are skipped.
				LinearLayout listLinearLayout = (LinearLayout)findViewById(R.id.list);

				// IDs follow row order, not the order they were ticked. Example: cameras A(7),
				// B(9), C(4) with C and A ticked gives [7, 4].
				ArrayList<Integer> selectedCameraIDs = new ArrayList<Integer>();
				for (int i = 0 ; i < listLinearLayout.getChildCount() ; i++) {
					View child = listLinearLayout.getChildAt(i);
					if (child instanceof LinearLayout) {
						CheckBox checkBox = (CheckBox)((LinearLayout)child).getChildAt(0);
						if (checkBox.isChecked()) {
							// the tag is the camera's index in cameras
							JSONObject camera = cameras.optJSONObject((int)checkBox.getTag());
							selectedCameraIDs.add(camera.optInt("CameraID"));
						}
					}
				}

				// Replaces the incoming selection on the same intent, which is returned whole.
				getIntent().putIntegerArrayListExtra("selectedCameraIDs", selectedCameraIDs);
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});

		LinearLayout listLinearLayout = (LinearLayout)findViewById(R.id.list);

		Bundle b = getIntent().getExtras();
		ArrayList<Integer> selectedCameraIDs = null;
		if (b != null) {
			String camerasString = b.getString("cameras");
			if (camerasString != null) {
				try {
					// On a parse error cameras stays null, no rows are built, and Save returns an
					// empty list.
					cameras = new JSONArray(camerasString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// May be null, in which case nothing starts ticked.
			selectedCameraIDs = b.getIntegerArrayList("selectedCameraIDs");
		}

		if (cameras != null) {
			for (int i = 0 ; i < cameras.length() ; i++) {
				JSONObject camera = cameras.optJSONObject(i);
				// Skipping keeps i unchanged for the next camera, so tags still index cameras even
				// when entries are skipped.
				if (camera == null)
					continue;

				LinearLayout newLinearLayout = new LinearLayout(this);
				newLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
				newLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				CheckBox newCheckbox = new CheckBox(this);
				// Stored as an Integer; Save casts it back to index cameras.
				newCheckbox.setTag(i);
				newCheckbox.setPadding(10, 10, 10, 10);
				newCheckbox.setText(camera.optString("Name"));
				newCheckbox.setTextColor(getResources().getColor(R.color.title_color));

				// The empty state set matches any state, so it must come after the checked entry;
				// both colors are the same, so the box keeps the title color whether ticked or
				// not.
				int[][] states = new int[][] {
						new int[] { android.R.attr.state_checked},  // checked
						new int[] { }                               // unchecked
				};
				int[] colors = new int[] {
						getResources().getColor(R.color.title_color),
						getResources().getColor(R.color.title_color)
				};
				CompoundButtonCompat.setButtonTintList(newCheckbox, new ColorStateList(states, colors));

				// contains() compares boxed Integers by value, so IDs match regardless of
				// instance.
				if (selectedCameraIDs != null && selectedCameraIDs.contains(camera.optInt("CameraID")))
					newCheckbox.setChecked(true);

				newLinearLayout.addView(newCheckbox);
				listLinearLayout.addView(newLinearLayout);

				// gap, light-gray line, gap: not LinearLayouts, so Save skips them
				View blankView = new View(this);
				// Sizes given to LayoutParams are in pixels, so the gap does not scale with screen
				// density.
				blankView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 10));
				listLinearLayout.addView(blankView);

				View separatorView = new View(this);
				separatorView.setBackgroundColor(Color.LTGRAY);
				separatorView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
				listLinearLayout.addView(separatorView);

				View blankView2 = new View(this);
				blankView2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 10));
				listLinearLayout.addView(blankView2);
			}
		}

	}
}

/*
 * Lets the user choose event subjects for a filter. The caller passes a JSON array of subject
 * objects, each with Name and ID, and a list of already selected IDs as intent extras. onCreate
 * sorts the subjects by name and builds one checkbox row per subject, and the save button sends
 * back the IDs of the checked rows. The checkbox tag links each row to its subject, so the field
 * must hold the same sorted array that the tags index into. Back finishes without setting a
 * result, so the caller sees RESULT_CANCELED.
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
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListTypeFilterActivity extends Activity {
	
	/**
	 * Holds the subjects from the caller; after onCreate it is the name-sorted copy that every
	 * checkbox tag indexes. Stays null when the extra is missing or is not valid JSON, and then no
	 * rows are built.
	 */
	public JSONArray filterEventSubjectIDs = null;

	/**
	 * Orders subjects by Name with String.compareTo, which is case-sensitive: "Motion" sorts
	 * before "alarm" because uppercase letters have lower codes. A missing Name reads as an empty
	 * string and sorts first.
	 */
	class JSONObjectComparator implements Comparator<JSONObject> {
	    @Override
	    public int compare(JSONObject v1, JSONObject v2) {
	        String value1 = v1.optString("Name");
	        String value2 = v2.optString("Name");
	        return value1.compareTo(value2);
	    }
	}
	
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
				LinearLayout listLinearLayout = (LinearLayout)findViewById(R.id.list);
				
				ArrayList<Integer> selectedFilterEventSubjectIDs = new ArrayList<Integer>();
				for (int i = 0 ; i < listLinearLayout.getChildCount() ; i++) {
					View child = listLinearLayout.getChildAt(i);
					// Only the row containers are LinearLayouts, with the checkbox as their first
					// child; the spacer and separator Views added after each row are skipped here.
					if (child instanceof LinearLayout) {
						LinearLayout linearLayout = (LinearLayout)child;
						View subChild = linearLayout.getChildAt(0);
						CheckBox checkBox = (CheckBox)subChild;
						if (checkBox.isChecked()) {
							// The tag is the row's index in the sorted array, so this finds the
							// row's subject; a missing ID reads as 0.
							JSONObject eventSubject = filterEventSubjectIDs.optJSONObject((int)checkBox.getTag());
							selectedFilterEventSubjectIDs.add(eventSubject.optInt("ID"));
						}
						
						
					}
				}
				
				// The incoming intent is reused as the result, so the caller gets its own extras
				// back, with the new selection replacing any earlier value under that key.
				getIntent().putIntegerArrayListExtra("selectedFilterEventSubjectIDs", selectedFilterEventSubjectIDs);
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});

		LinearLayout listLinearLayout = (LinearLayout)findViewById(R.id.list);

		Bundle b = getIntent().getExtras();
        ArrayList<Integer> selectedFilterEventSubjectIDs = null;
		if (b != null) {
			String filterEventSubjectIDsString = b.getString("filterEventSubjectIDs");

			if (filterEventSubjectIDsString != null) {
				try {
					filterEventSubjectIDs = new JSONArray(filterEventSubjectIDsString);
					// The preselected IDs are read only when the subject JSON parses.
					selectedFilterEventSubjectIDs = b.getIntegerArrayList("selectedFilterEventSubjectIDs");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
        }

		if (filterEventSubjectIDs != null) {
			ArrayList<JSONObject> filterEventSubjectIDList = new ArrayList<JSONObject>();
			for (int i = 0 ; i < filterEventSubjectIDs.length() ; i++) {
				filterEventSubjectIDList.add(filterEventSubjectIDs.optJSONObject(i));
			}
			Collections.sort(filterEventSubjectIDList, new JSONObjectComparator());
			// Rebuilding the array makes its indices follow the sorted order, which the tags set
			// below and the save handler both rely on.
			filterEventSubjectIDs = new JSONArray(filterEventSubjectIDList);

			for (int i = 0 ; i < filterEventSubjectIDs.length() ; i++) {
				try {
					JSONObject eventSubject = filterEventSubjectIDs.getJSONObject(i);
					int eventSubjectID = eventSubject.optInt("ID");

					LinearLayout newLinearLayout = new LinearLayout(this);
					newLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
					newLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					
					CheckBox newCheckbox = new CheckBox(this);
					// the tag holds the index into the sorted filterEventSubjectIDs
					newCheckbox.setTag(i);

					newCheckbox.setPadding(10, 10, 10, 10);

					newCheckbox.setText(eventSubject.optString("Name"));
					newCheckbox.setTextColor(getResources().getColor(R.color.title_color));

					// Both states get the same tint, so the box keeps the title color whether
					// checked or not.
					int[][] states = new int[][] {
							new int[] { android.R.attr.state_checked},  // checked
							new int[] { }                               // unchecked
					};
					int[] colors = new int[] {
							getResources().getColor(R.color.title_color),
							getResources().getColor(R.color.title_color)
					};
					CompoundButtonCompat.setButtonTintList(newCheckbox, new ColorStateList(states, colors));

					if (selectedFilterEventSubjectIDs != null) {
						for (int j = 0 ; j < selectedFilterEventSubjectIDs.size() ; j++) {
							// The stored Integer is unboxed for a numeric compare; the box starts
							// checked if its ID appears anywhere in the list.
							if (selectedFilterEventSubjectIDs.get(j) == eventSubjectID) {
								newCheckbox.setChecked(true);
								break;
							}
						}
					}
					
					newLinearLayout.addView(newCheckbox);

					listLinearLayout.addView(newLinearLayout);

					// Each row is followed by a 10 px gap, a 1 px light gray line and another 10
					// px gap, so the list gets four children per subject.
					View blankView = new View(this);
					LinearLayout.LayoutParams blankViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 10);
					blankView.setLayoutParams(blankViewLayoutParams);

					listLinearLayout.addView(blankView);

					View separatorView = new View(this);
					separatorView.setBackgroundColor(Color.LTGRAY);
					LinearLayout.LayoutParams separatorViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
					separatorView.setLayoutParams(separatorViewLayoutParams);

					listLinearLayout.addView(separatorView);

					View blankView2 = new View(this);
					LinearLayout.LayoutParams blankView2LayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 10);
					blankView2.setLayoutParams(blankView2LayoutParams);

					listLinearLayout.addView(blankView2);


				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
}

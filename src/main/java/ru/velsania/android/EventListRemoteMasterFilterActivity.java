package ru.velsania.android;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.widget.CompoundButtonCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Remote-master filter of the event list: a single choice among the user's remote masters, or none
 * (-1). Save returns it as "selectedRemoteMasterID"; Back returns nothing. It shares the camera
 * filter's layout.
 */
public class EventListRemoteMasterFilterActivity extends Activity {

	public JSONArray remoteMasters = null;
	/**
	 * -1 stands for "none", both as given and as returned.
	 */
	protected int selectedRemoteMasterID = -1;
	protected RadioGroup radioGroup;

	class LoadRemoteMastersTask extends AsyncTask<Object, Void, JSONArray> {
		@Override
		protected JSONArray doInBackground(Object... params) {
			return APIClient.getRemoteMasters();
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			// On a failed load only the "none" button stays.
			remoteMasters = result;
			if (remoteMasters == null)
				return;
			for (int i = 0 ; i < remoteMasters.length() ; i++) {
				JSONObject remoteMaster = remoteMasters.optJSONObject(i);
				if (remoteMaster != null)
					addRadioButton(remoteMaster.optInt("ID"), remoteMaster.optString("Name"));
			}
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
				// Nothing checked (the list has not loaded, or lacks the current choice) keeps the
				// choice the screen was given.
				int remoteMasterID = selectedRemoteMasterID;
				// With nothing checked the id is -1, and the lookup gives null.
				View checked = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
				if (checked != null)
					remoteMasterID = (int)checked.getTag();

				getIntent().putExtra("selectedRemoteMasterID", remoteMasterID);
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});

		// Read before any button is added, so addRadioButton can check the one given. With no
		// extra, "none" is checked.
		selectedRemoteMasterID = getIntent().getIntExtra("selectedRemoteMasterID", -1);

		radioGroup = new RadioGroup(this);
		radioGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		((LinearLayout)findViewById(R.id.list)).addView(radioGroup);

		// "none" is added first, so it stays above the masters loaded later.
		addRadioButton(-1, getResources().getString(R.string.remote_master_none));

		LoadRemoteMastersTask task = new LoadRemoteMastersTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}

	/**
	 * The tag holds the remote master's ID; the group gives each button a view id when it is added.
	 */
	protected void addRadioButton(int remoteMasterID, String name) {
		RadioButton radioButton = new RadioButton(this);
		radioButton.setTag(remoteMasterID);
		radioButton.setPadding(10, 10, 10, 10);
		radioButton.setText(name);
		radioButton.setTextColor(getResources().getColor(R.color.title_color));

		int[][] states = new int[][] {
				new int[] { android.R.attr.state_checked},  // checked
				new int[] { }                               // unchecked
		};
		int[] colors = new int[] {
				getResources().getColor(R.color.title_color),
				getResources().getColor(R.color.title_color)
		};
		CompoundButtonCompat.setButtonTintList(radioButton, new ColorStateList(states, colors));

		// Added before it is checked, because the id it checks is set only when the button joins
		// the group.
		radioGroup.addView(radioButton);
		if (remoteMasterID == selectedRemoteMasterID)
			radioGroup.check(radioButton.getId());
	}
}

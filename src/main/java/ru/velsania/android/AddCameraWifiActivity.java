/*
 * Collects the home Wi-Fi network and password a camera should join, stores the password in the
 * "UserInfo" preferences and starts a SetCameraWifiTask with the camera's own SSID, password,
 * model and GUID. onCreate wires the views, registers a one-shot scan receiver and, once
 * ACCESS_FINE_LOCATION is granted, starts a scan whose results fill the SSID spinner. The Next
 * button runs the task at once when the phone is on a network. Otherwise it sends the user to
 * system Wi-Fi settings, and onResume runs the deferred step on return through the onResumeAction
 * flag. onFinishSetCameraWifiTask then opens AddCameraActivationActivity, directly or after
 * another trip through settings.
 */
package ru.velsania.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class AddCameraWifiActivity extends AddCameraBaseActivity
{
	/**
	 * Set from the application context in onCreate; the Next handler and the scan receiver both
	 * read it, so they rely on onCreate having run first.
	 */
	public android.net.wifi.WifiManager wifiManager;
	/**
	 * Non-null only while the scan receiver is registered; the receiver nulls it after
	 * unregistering itself, so onDestroy does not unregister it a second time.
	 */
	private BroadcastReceiver wifiReceiver;
	private List<ScanResult> results;
	/**
	 * The camera's own access point name, taken from the launching intent's extras. For the OMNY
	 * model with no name given, the receiver fills it from the scan. It is shown in the
	 * manual-setup message and handed to the task.
	 */
	private String cameraSSID;
	private String cameraWifiPassword;
	/**
	 * Deferred steps for onResume, with 0 meaning none; they are set just before the user is sent
	 * to Wi-Fi settings, and onResume resets the flag to 0 after each run.
	 */
	protected int ON_RESUME_ACTION_SETCAMERAWIFITASK = 1;
	protected int ON_RESUME_ACTION_FINISH = 2;
	protected int onResumeAction;
	
	public AddCameraWifiActivity() {
		cameraSSID = null;
		cameraWifiPassword = null;
		onResumeAction = 0;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((TextView)findViewById(R.id.title_textview)).setText(getResources().getString(R.string.wifi_for_camera));
        
        // Returning true consumes every touch, so the field's own touch handling never runs and
        // editing happens only in the dialog below.
        findViewById(R.id.wifi_ssid_edittext).setOnTouchListener(new View.OnTouchListener() {		
			@Override
			public boolean onTouch(View view, MotionEvent me) 
			{
				// Only ACTION_DOWN opens the dialog, so the move and up events of the same tap do
				// not open more dialogs.
				if(me.getAction() == MotionEvent.ACTION_DOWN)
				{
					final EditText input = new EditText( thisActivity );
					input.setInputType(InputType.TYPE_CLASS_TEXT);
					input.setText(((EditText)findViewById(R.id.wifi_ssid_edittext)).getText().toString());
					AlertDialog.Builder builder = new AlertDialog.Builder( thisActivity );
					builder.setPositiveButton( "OK", new DialogInterface.OnClickListener() 
					{
						// OK copies the dialog text back into the field; both buttons hide the
						// keyboard that the dialog forced open.
						public void onClick(DialogInterface dialog, int id) {
							((EditText)findViewById(R.id.wifi_ssid_edittext)).setText(input.getText().toString());
							InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
							imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
							dialog.cancel();
						}
					} );
					builder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) {
							InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
							imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
							dialog.cancel();
						}
					} );
					AlertDialog alert = builder.create();
					alert.setTitle( getResources().getString(R.string.wifi_ssid) );
					alert.setView(input);
					input.requestFocus();
					alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					alert.show();
				}
				return true;
			}
		});
        
        findViewById(R.id.next_button).setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
            	// WifiInfo reports a network id of -1 when no configured network is connected.
            	if (wifiManager.getConnectionInfo().getNetworkId() >= 0) {
            		// The spinner becomes visible only after a scan filled it; its current
            		// selection then overwrites the SSID field before the task starts.
            		if (findViewById(R.id.wifi_ssid).getVisibility() == View.VISIBLE) {
						String wifiSsid = ((Spinner)findViewById(R.id.wifi_ssid)).getSelectedItem().toString();
						((EditText)findViewById(R.id.wifi_ssid_edittext)).setText(wifiSsid);						
            		}
            		startSetCameraWifiTask(true);
            	}
            	else {
					// Not connected: the user is asked to join the camera's network by hand in
					// system Wi-Fi settings, and onResume then starts the task with useWifiManager
					// false.
					AlertDialog.Builder builder = new AlertDialog.Builder( thisActivity );
					builder.setPositiveButton( "Продолжить", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) {
							Intent wifiSettingsIntent = new Intent(Intent.ACTION_MAIN, null);
							wifiSettingsIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.wifi.WifiSettings");
							wifiSettingsIntent.setComponent(cn);
							wifiSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(wifiSettingsIntent);
							dialog.cancel();
							onResumeAction = ON_RESUME_ACTION_SETCAMERAWIFITASK;
						}
					} );
					AlertDialog alertDialog = builder.create(); 
					alertDialog.setTitle( getResources().getString(R.string.wifi_setting) );
					alertDialog.setMessage( getResources().getString(R.string.wifi_setting_manually_1) + " " + cameraSSID + ". " + getResources().getString(R.string.wifi_setting_manually_2) + "." );
					alertDialog.show();
            	}
             }
        } );
        
        // Pre-fills the password saved by an earlier startSetCameraWifiTask call; an empty stored
        // value leaves the field as the layout set it.
        SharedPreferences userInfo = getSharedPreferences( "UserInfo", MODE_PRIVATE );
    	userInfo.edit();
    	String wifiPass = userInfo.getString( "pnpWifiPassword", "" );
    	if (wifiPass.length() > 0)
    		((EditText)findViewById( R.id.wifi_password )).setText(wifiPass);
        
		wifiManager = (android.net.wifi.WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		wifiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver handles a single scan: it unregisters itself at once, so later scan
				// broadcasts do not rebuild the list; onDestroy unregisters it if no scan came.
				results = wifiManager.getScanResults();
				getApplicationContext().unregisterReceiver(this);
				wifiReceiver = null;
				WifiInfo curWifiInfo = wifiManager.getConnectionInfo();
				// getSSID wraps UTF-8 names in double quotes, which scan results do not, so they
				// are stripped to let the two match.
				String curWifiSsid = curWifiInfo.getSSID().replace("\"", "");
				SupportRequestActivity.addLogMessage("AddCameraActivity_WiFi: current SSID=" + curWifiSsid);
				ArrayList<String> wifiList = new ArrayList<String>();
				for (ScanResult sr : results) {
					SupportRequestActivity.addLogMessage("AddCameraActivity_WiFi: SSID=" + sr.SSID + ", capabilities=" + sr.capabilities);
					wifiList.add(sr.SSID);
					// The first scanned SSID starting with "IPCAP_" becomes the camera SSID, but
					// only when none came from the extras.
					if (cameraModel == CAMERA_MODEL_OMNY && cameraSSID == null && sr.SSID.startsWith("IPCAP_"))
						cameraSSID = sr.SSID;
				}
				// The current network is added even if the scan missed it, so indexOf below always
				// finds it.
				wifiList.add(curWifiSsid);
				// The HashSet drops duplicates but loses order, hence the sort; e.g. scan [B, A,
				// B] plus current A gives {A, B}, sorted [A, B], selection index 0.
				HashSet<String> hs = new HashSet<String>();
				hs.addAll(wifiList);
				wifiList.clear();
				wifiList.addAll(hs);
				Collections.sort(wifiList,  new Comparator<String>(){
					@Override
					public int compare(final String lhs, final String rhs) {
						return (lhs.compareTo(rhs));
				}});
				final int selectedId = wifiList.indexOf(curWifiSsid);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(thisActivity, android.R.layout.simple_spinner_item, wifiList);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				final Spinner deviceSpinner = (Spinner)findViewById(R.id.wifi_ssid);
				deviceSpinner.setAdapter(adapter);
				deviceSpinner.setSelection(selectedId);
				deviceSpinner.setVisibility(View.VISIBLE);
				// The spinner's selected view is rebuilt on layout, so its text colour is
				// reapplied after every layout pass; the listener is never removed.
				deviceSpinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						TextView text = (TextView)deviceSpinner.getSelectedView();
						if (text != null)
							text.setTextColor(getResources().getColor(R.color.title_color));
					}
					});
				// A scan can finish while the phone is on no network; that case ends the screen
				// through the error dialog instead of hiding the progress.
				if (curWifiInfo.getNetworkId() < 0) {
					finishOnGettingWifiError();
				}
				else {
					showProgress(false, null);					
				}
			}
		};
		// Registered on the application context; unregisterReceiver must use that same context, as
		// the receiver itself and onDestroy do.
		getApplicationContext().registerReceiver(wifiReceiver, new IntentFilter(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			cameraSSID = extras.getString("cameraSSID");
			cameraWifiPassword = extras.getString("cameraWifiPassword");
		}
		
		// Scanning waits for the location permission; request code 100 is the one
		// onRequestPermissionsResult checks.
		int permissionCheck = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
		SupportRequestActivity.addLogMessage("AddCameraActivity_WiFi: ACCESS_FINE_LOCATION permission=" + permissionCheck);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 100);
		}
		else
			startWifiScan();
    }
	
	@Override
	protected String save() {
		// Only hides the progress indicator and returns null.
		showProgress(false, "");
		return null;
	}
		
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// grantResults is empty when the request is cancelled; that counts as a refusal.
		SupportRequestActivity.addLogMessage("AddCameraActivity_WiFi.onRequestPermissionsResult: result=" + (grantResults.length > 0 ? String.valueOf(grantResults[0]) : "none"));
		// Other request codes are ignored.
		if (requestCode == 100) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startWifiScan();
			else
				finishOnGettingWifiError();
		}
	}
	
	/**
	 * On confirmation, sets the inherited cameraID to -1 and finishes the activity.
	 */
	protected void finishOnGettingWifiError() {
		new AlertDialog.Builder(this.getThisActivity())
		.setTitle("Ошибка")
		.setMessage(R.string.wifi_connecting_error)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cameraID = -1;
				finish();
			}
		})
		.show();
	}
	
    protected void startWifiScan() {
		showProgress( true, getResources().getString( R.string.wifi_search ) );
		// The boolean only goes to the log; the list is built when the scan-results broadcast
		// reaches the receiver, which also hides this progress when the phone is connected.
		boolean startScanResult = wifiManager.startScan();
		SupportRequestActivity.addLogMessage("AddCameraActivity_WiFi: wifiManager.startScan result=" + startScanResult);
    }
	
	/**
	 * Called by the task with the camera GUID. nextStep true goes straight to activation.
	 * Otherwise the user is sent to Wi-Fi settings, and onResume calls onFinish on return.
	 */
	public void onFinishSetCameraWifiTask(String cameraGUID, boolean nextStep) {
		this.cameraGUID = cameraGUID;
		if (nextStep) {
			onFinish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
			builder.setPositiveButton("Продолжить", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent wifiSettingsIntent = new Intent(Intent.ACTION_MAIN, null);
					wifiSettingsIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					ComponentName cn = new ComponentName("com.android.settings",
							"com.android.settings.wifi.WifiSettings");
					wifiSettingsIntent.setComponent(cn);
					wifiSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(wifiSettingsIntent);
					dialog.cancel();
					onResumeAction = ON_RESUME_ACTION_FINISH;
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.setTitle(getResources().getString(R.string.wifi_setting));
			alertDialog.setMessage(getResources().getString(R.string.wifi_setting_manually));
			alertDialog.show();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (wifiReceiver != null)
			getApplicationContext().unregisterReceiver(wifiReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// On a first start the flag is 0 and nothing runs.
		if (onResumeAction == ON_RESUME_ACTION_SETCAMERAWIFITASK)
			startSetCameraWifiTask(false);
		else if (onResumeAction == ON_RESUME_ACTION_FINISH)
			onFinish();
		this.onResumeAction = 0;
	}
	
	/**
	 * Saves the typed password for the next visit, then copies this activity's camera state into a
	 * new task. On Honeycomb and later, executeOnExecutor with THREAD_POOL_EXECUTOR runs the task
	 * in parallel instead of queueing it behind other AsyncTasks.
	 */
	protected void startSetCameraWifiTask(boolean useWifiManager) {
		showProgress( true, getResources().getString(R.string.add_camera_progress_text) );
		SharedPreferences userInfo = thisActivity.getSharedPreferences( "UserInfo", Context.MODE_PRIVATE );
		Editor editor = userInfo.edit();
		editor.putString("pnpWifiPassword", ((EditText)findViewById( R.id.wifi_password )).getText().toString());
		editor.commit();
        SetCameraWifiTask task = new SetCameraWifiTask();
        task.activity = (AddCameraWifiActivity)thisActivity;
        task.cameraSSID = this.cameraSSID;
        task.cameraWifiPassword = this.cameraWifiPassword;
        task.cameraModel = this.cameraModel;
        task.cameraGUID = this.cameraGUID;
        task.useWifiManager = useWifiManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        } else {
            task.execute((Void[])null);
        }
	}
	
    /**
     * Passes the GUID and model name only when set, and always the model, to the activation
     * screen; this screen then finishes.
     */
    protected void onFinish() {
		Intent intent = new Intent( this, AddCameraActivationActivity.class );
		if (cameraGUID != null)
			intent.putExtra("cameraGUID", cameraGUID);
		intent.putExtra( "cameraModel", cameraModel );
		if (cameraModelName != null)
			intent.putExtra("cameraModelName", cameraModelName);
		startActivityForResult( intent, 3 );
		finish();
    }

	@Override
    protected int getLayoutResourceID() {
        return R.layout.activity_add_camera_wifi2;
    }
}

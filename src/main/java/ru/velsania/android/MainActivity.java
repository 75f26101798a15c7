/*
 * Plays one camera's video, live or from the archive, inside a full-screen overlay of controls
 * with a timeline, speed, quality, PTZ and controlled-device buttons. The camera list arrives as a
 * JSON string in the launching intent, and currentCameraNumber indexes into it. A play request
 * calls playCameraByNumber, which stops the old stream and runs PlayCameraTask off the UI thread
 * to get a translation URL. The result goes to playCameraByTranslationURL, which starts
 * cameraPlayer or shows an archive-not-found dialog. serverDateTime is the shared playback
 * position: the one-second tick advances it, and resume, pause, speed and event jumps read it.
 * Failures go through onCameraError, which probes the streamer host and then shows a dialog or
 * schedules a retry.
 */
package ru.velsania.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.yandex.metrica.YandexMetrica;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity
{
	/**
	 * Camera objects read for "CameraID", "Name", "PTZ", "Devices", "MobileMaxSpeed" and
	 * "ArchiveDownloadClass". Filled from the intent in onCreate; requestCameras replaces it only
	 * when the fetched array is non-empty.
	 */
	private JSONArray cameras = null;
	/**
	 * -1 means no camera is selected; the no-argument playCameraOnline and playCameraArchive map a
	 * negative value to index 0.
	 */
	private int currentCameraNumber = -1;
	
	/**
	 * Playback position in server time. It is seeded in initServerDateTime, replaced by
	 * playCameraArchive and the event-list result, and advanced by the tick runnable while the
	 * player runs.
	 */
	public Date serverDateTime;
	/**
	 * Offset handed to APIClient.getTimeZoneByOffset whenever a time is parsed or formatted for
	 * display.
	 */
	public int serverTimeZoneOffset = 0;
	/**
	 * Consecutive error count, reset to 0 only by the player's ready listener. The first error
	 * replays at once; later ones wait 30 s before retrying.
	 */
	private int cameraErrorNumber = 0;
	
	/**
	 * Live versus archive mode. Live makes PlayCameraTask fetch server time and pass a null date
	 * to getTranslationURL, and it shows the device and PTZ controls.
	 */
	public boolean isOnline = false;
	/**
	 * Together with the timestamp below, this lets the play button resume a paused live stream up
	 * to 10 s back instead of 2 s.
	 */
	private boolean isOnlineBeforePause = false;
	private long isOnlineBeforePauseMs = 0;
	
	/**
	 * Item 0 of this menu must stay the quality submenu (ids 0 high, 1 low), because isLightStream
	 * reads getItem(0). The SD-card submenu is added after it.
	 */
	private PopupMenu qualityMenu = null;
	
	/**
	 * Created once by createCameraPlayer before any listener that can start playback.
	 */
	private CameraPlayer cameraPlayer = null;
	
	private TimelineView timeline = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    // permitAll lets the synchronous network calls made on the UI thread (server time in
	    // requestServerDateTime and playCameraArchive, the streamer probe in onCameraError) run
	    // without strict-mode violations.
	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy);
		
		// The no-title feature and the fullscreen flag are set before setContentView, which the
		// window requires for requestWindowFeature.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
       	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
       	WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
       	// The "UserInfo" preferences also supply selectedQuality, hwAccel and enableScaleAndScroll
       	// further down.
       	SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE); 
	    boolean keepScreenOn = sharedPreferences.getBoolean("keepScreenOn", true);
       	if (keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_main);
	    
	    // Below Android R, hideControls changes system UI flags and this listener refreshes the
	    // overlay. On R and later, hideControls calls onControlsVisibilityChanged directly.
	    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
	    {
		    getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
		    (
		        new View.OnSystemUiVisibilityChangeListener()
		    	{
		            @Override
		            public void onSystemUiVisibilityChange(int visibility) 
		            {
		            	onControlsVisibilityChanged();
		            }
		        }
		    );
	    }
	    
	    // First tick after 1 s; the runnable then reschedules itself at a speed-dependent
	    // interval.
	    secondTickTimerHandler.postDelayed(secondTickTimerRunnable, 1000);
	    
	    // Session refresh every 5 minutes (1000 * 60 * 5 = 300000 ms); the runnable re-posts
	    // itself with the same delay.
	    updateUserSessionTimerHandler.postDelayed(updateUserSessionTimerRunnable, 1000 * 60 * 5);
	    
	    createCameraPlayer();
	    
	    final MainActivity mainActivity = this;
	    
	    findViewById(R.id.online_event_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				playCameraOnline();
			}
		});
	    
	    // The archive dialog offers cancel, a date picker that reports back to this activity
	    // through callbackActivity, and the event list opened with request code 2.
	    findViewById(R.id.archive_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
			    AlertDialog alertDialog = new AlertDialog.Builder(mainActivity).create();
			    alertDialog.setTitle(getResources().getString(R.string.archive));
			    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
			    {
			       public void onClick(DialogInterface dialog, int which) 
			       {
			       }
			    });
			    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.calendar), new DialogInterface.OnClickListener() 
			    {
			       public void onClick(DialogInterface dialog, int which) 
			       {
			        DatePickerFragment newFragment = new DatePickerFragment();
			    	newFragment.callbackActivity = mainActivity;
			    	newFragment.show(getSupportFragmentManager(), "datePicker");
			       }
			    });
			    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.events), new DialogInterface.OnClickListener() 
			    {
			       public void onClick(DialogInterface dialog, int which) 
			       {
			    	    Intent intent = new Intent(mainActivity, EventListActivity.class);
			    	    ArrayList<Integer> selectedCameraIDs = new ArrayList<Integer>();
			    	    // The current camera's ID is passed as a one-element list. With no
			    	    // selection, or on a JSON error, the list stays empty.
			    	    if (currentCameraNumber >= 0)
			    	    {
			    	    	try
					    	{
			    	    		selectedCameraIDs.add(cameras.getJSONObject(currentCameraNumber).getInt("CameraID"));
			    	    	}
			    	    	catch (Exception e) {}
			    	    }
			    	    intent.putIntegerArrayListExtra("selectedCameraIDs", selectedCameraIDs);
			    	    // The stream is stopped before leaving so its translation is closed.
			    	    // Request code 2 in onActivityResult then plays the chosen event time.
			    	    stopCamera();
			    	    startActivityForResult(intent, 2);
			       }
			    });
			    alertDialog.show();
			}
		});
	    
	    // A null or missing "MobileMaxSpeed" keeps mobileMaxSpeed at 0, and 0 hides the speed
	    // button and skips building speed buttons.
	    if (APIClient.userSettings != null && !APIClient.userSettings.isNull("MobileMaxSpeed"))
	    {
	    	mobileMaxSpeed = APIClient.userSettings.optDouble("MobileMaxSpeed");
	    }
	    
	    if (mobileMaxSpeed == 0) findViewById(R.id.speed_button).setVisibility(View.GONE);

		// A background drawable plus outside-touchable lets a tap outside the popup dismiss it.
		speedPopupWindow = new PopupWindow(this);
 		speedPopupWindow.setBackgroundDrawable(new BitmapDrawable());
 		speedPopupWindow.setOutsideTouchable(true);

		ScrollView speedPopupScrollView = new ScrollView (this);
		
		speedPopupLayout = new LinearLayout(this);
		speedPopupLayout.setOrientation(LinearLayout.VERTICAL);
		speedPopupLayout.setBackgroundResource(R.drawable.speed_popup_layout_background);
		
		if (mobileMaxSpeed > 0)
		{
			// A 1 px wide, 10 dp tall spacer at the top. The same params object is reused for the
			// bottom spacer.
			View emptyView = new View(this);
			LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
					1, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
			
			pp.setMargins(0, 0, 0, 0);
			emptyView.setLayoutParams(pp);
			speedPopupLayout.addView(emptyView);
			
			// one button per speed step, doubling from 1/max up to max
			for (double speed = 1 / mobileMaxSpeed; speed <= mobileMaxSpeed; speed *= 2)
			{
				// Speeds below a quarter get no button. Example with max 8: the loop visits 0.125,
				// 0.25, 0.5, 1, 2, 4, 8, skips 0.125, and leaves six buttons labelled x1/4 through
				// x8.
				if (speed >= 0.25)
				{	
					Button button = new Button(this);
					button.setPadding(0, 0, 0, 0);
					button.setBackgroundColor(Color.TRANSPARENT);
					button.setTextColor(getResources().getColor(R.color.button_icon_color));
					
					if (speed >= 1.0)
						button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					else
						button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					
					int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
					// The row height is derived from the text size in pixels, so the larger 14 sp
					// labels get taller rows.
					int height  = (int)(2.5 * button.getTextSize());
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, height);
					p.setMargins(0, 0, 0, 0);
					button.setLayoutParams(p);
					button.setText(getSpeedAsText(speed));
					speedPopupLayout.addView(button);
					// The tag carries the speed as a Double, which the listener unboxes and passes
					// to updateTranslationSpeed.
					button.setTag(speed);
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							double speed = (Double)view.getTag();
							updateTranslationSpeed((float)speed);
							speedPopupWindow.dismiss();
						}
					});
				}
			}
			
			// A bottom spacer matching the top one, using the same 10 dp params.
			View endEmptyView = new View(this);
			pp.setMargins(0, 0, 0, 0);
			endEmptyView.setLayoutParams(pp);
			speedPopupLayout.addView(endEmptyView);
		}

		speedPopupScrollView.addView(speedPopupLayout);
		speedPopupWindow.setContentView(speedPopupScrollView);
		speedPopupWindow.setAnimationStyle(R.style.PopupAnimation);
		speedPopupWindow.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT);
	
		findViewById(R.id.speed_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startAutoHideControlsTimer();
				// Measuring with UNSPECIFIED gives the popup's full content height before it is
				// shown, which the y offset needs.
				int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);  
				int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				speedPopupLayout.measure(widthSpec, heightSpec);
				//The x and y coordinate for where the Popup Window will appear.
				int x = v.getWidth() + 20; //Offset
				// A negative offset of the popup height lifts it so its bottom meets the anchor's
				// bottom; x places it 20 px past the button's right edge.
				int y = -( speedPopupLayout.getMeasuredHeight());
				speedPopupWindow.showAsDropDown(v, x, y);
				
				// Scrolls to the end of the list, where the fastest speeds were added last.
				speedPopupScrollView.scrollTo(0, speedPopupScrollView.getBottom());
			}
		});

	    // Quality choice: a saved value is kept if it is 0 or 1, otherwise it becomes 1. With
	    // nothing saved, 0 (high) is chosen when hwAccel is on (default true) and the SDK is Ice
	    // Cream Sandwich or newer; otherwise 1 (low).
	    boolean hwAccelByDefault = true;
	    int selectedQuality = 1;
	    
	    if ( sharedPreferences.contains("selectedQuality") )
	    {
	    	selectedQuality = sharedPreferences.getInt("selectedQuality", 1);
	    	if ( selectedQuality != 0 && selectedQuality != 1 )
	    		selectedQuality = 1;
	    }
	    else if (sharedPreferences.getBoolean("hwAccel", hwAccelByDefault) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) 
	    {
		    selectedQuality = 0;
	    }
	    
		// Each item's id is its quality code, so the checked item is the one whose id equals
		// selectedQuality.
		qualityMenu = new PopupMenu(this, findViewById(R.id.quality_button));
		final Menu qualitySubMenu = qualityMenu.getMenu().addSubMenu( getResources().getString(R.string.quality) );
		
		MenuItem item = qualitySubMenu.add( 0, 0, 0,  getResources().getString(R.string.quality_high) );
		item.setCheckable(true);
		item.setChecked( item.getItemId() == selectedQuality );
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				onQualityMenuItemClick(qualitySubMenu, item);
				// Returning false leaves the menu's default click handling in place after the item
				// is processed.
				return false;
			}
		});
		item = qualitySubMenu.add( 0, 1, 0,  getResources().getString(R.string.quality_low) );
		item.setCheckable(true);
		item.setChecked( item.getItemId() == selectedQuality );
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				onQualityMenuItemClick(qualitySubMenu, item);
				return false;
			}
		});
		// Stays null unless the intent's camera has an ArchiveDownloadClass. The quality button
		// reads it to decide whether the menu may open in archive mode.
		sdMenu = null;
		
		findViewById(R.id.quality_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// In archive mode, the menu opens only when the SD-card submenu exists; otherwise
				// a dialog says quality is selectable only for live video.
				if (!isOnline && sdMenu == null)
				{
					new AlertDialog.Builder(mainActivity)
				    .setTitle("")
				    .setMessage(getResources().getString(R.string.quality_selection_online_only))
				    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
				    {
				        public void onClick(DialogInterface dialog, int which) 
				        {
				        }
				     })
				    .setIcon(android.R.drawable.ic_dialog_alert)
				     .show();
				}
				else
				{
					qualityMenu.show();
				}
			}
		});
		
		findViewById(R.id.call_controlled_device_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// A single device is called directly. Several devices get a popup whose item ids
				// are the device "ID" values, and only ids above 0 trigger a call.
				JSONArray devices = getCurrentCameraControlledDevices();
				if ( devices != null && devices.length() > 0 )
				{
					
					if ( devices.length() == 1 )
					{
						JSONObject device;
						try
						{
							device = devices.getJSONObject(0);
							callCurrentCameraControlledDevice( device.getInt("ID") );
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						PopupMenu controlledDeviceMenu = new PopupMenu(mainActivity, findViewById(R.id.call_controlled_device_button) );
						for(int i = 0; i < devices.length(); ++i)
						{
							JSONObject device;
							try
							{
								device = devices.getJSONObject(i);
								controlledDeviceMenu.getMenu().add(0, device.getInt("ID"), 0, device.getString("Name"));
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
						
						controlledDeviceMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
						{
						 public boolean onMenuItemClick(MenuItem item)
						 {
							 int id = item.getItemId();
							 if (id > 0)
								 callCurrentCameraControlledDevice(id);
							 return id > 0;
						 }
					 });
						
						controlledDeviceMenu.show();
					}
				}
			}
		});
		
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Event loading on the timeline is cancelled before the activity finishes.
				if (timeline != null) timeline.cancelEvents();
				finish();
			}
		});
		
		// The button's tag is 0 while playing (set in playCameraByTranslationURL) and 1 after
		// stopCamera. A null tag, before either has run, counts as playing.
		findViewById(R.id.play_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				startAutoHideControlsTimer();
				
				// A non-zero tag means stopped, so this branch resumes archive playback from
				// serverDateTime.
				if ( findViewById(R.id.play_button).getTag() != null && (Integer)findViewById(R.id.play_button).getTag() != 0 )
				{
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(serverDateTime);
					
					// resume a little before the pause point; after an online pause, up to 10 s back
					int sec = (!isOnlineBeforePause ? 0 : 10000 - (int)(System.currentTimeMillis() - isOnlineBeforePauseMs)) / 1000; 
					// Examples of integer division: live paused 3500 ms ago gives
					// (10000-3500)/1000 = 6, so playback rewinds 6 s. Paused 12 s ago, the value
					// is negative and falls back to 2 s. From archive, sec is 0, which also gives
					// 2 s.
					calendar.add(Calendar.SECOND, sec > 0 ? -sec : -2);
					playCameraArchive(calendar.getTime(), false);
					isOnlineBeforePause = false;
				}
				else
				{
					// The live state and the moment of pausing are stored before stopCamera, for
					// the resume branch above.
					isOnlineBeforePause = isOnline;
					isOnlineBeforePauseMs = System.currentTimeMillis(); 
					stopCamera();
					findViewById(R.id.event_button_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.online_event_button).setVisibility(View.VISIBLE);
					if (mobileMaxSpeed > 0) findViewById(R.id.speed_button).setVisibility(View.VISIBLE);
					updateCurrentEvent(serverDateTime);
				}
			}
		});
		
		// Playback starts in live mode, so archive controls start hidden. The remembered
		// visibility is GONE so that showing the controls does not bring them back.
		findViewById(R.id.event_button_layout).setVisibility(View.GONE);
		findViewById(R.id.online_event_button).setVisibility(View.GONE);
		if (mobileMaxSpeed > 0)
		{
			findViewById(R.id.speed_button).setVisibility(View.GONE);
			speedPopupWindow.dismiss();
		}
		prevEventButtonLayoutVisibility = View.GONE;
		
		findViewById(R.id.prev_event_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				viewPrevEvent(true, false);
			}
		});
		
		findViewById(R.id.next_event_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				viewPrevEvent(false, false);
			}
		});
		
		timeline = (TimelineView)findViewById(R.id.timeline_view);
		
		findViewById(R.id.button_layout).bringToFront();
	    findViewById(R.id.title_layout).bringToFront();
	    
		// Both detectors are fed every event from onTouchEvent.
		scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        gestureDetector = new GestureDetector(this, new GestureListener());
        
        // Seeds serverDateTime from the device clock so ticks and resumes have a value before any
        // server answer arrives.
        initServerDateTime(null, 0);
        
        updateEventButtonLayout( getResources().getConfiguration().orientation );
        
        // A missing or 0 "cameraID" extra skips all camera setup, so nothing plays from the
        // intent.
        int cameraID = getIntent().getIntExtra("cameraID", 0);
        if ( cameraID > 0 )
        {
        	String intentCameras = getIntent().getStringExtra("cameras");
        	if ( intentCameras != null )
        	{
        		try
        		{
					cameras = new JSONArray(intentCameras);
				}
        		catch (JSONException e)
        		{
					e.printStackTrace();
				}
        	}
        	if ( cameras != null && cameras.length() > 0 )
        	{
        		int camNo;
	        	// camNo ends at the index of the matching camera, or at cameras.length() when none
	        	// matches. An entry that fails to parse is skipped.
	        	for( camNo = 0; camNo < cameras.length(); ++camNo)
	        	{
	        			JSONObject camera;
						try
						{
							camera = cameras.getJSONObject(camNo);
							if ( camera.getInt("CameraID") == cameraID )
	        					break;
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
	        	}
		        
		        // PTZ, speed override and SD-card menu are set up only for a camera that was
		        // found.
		        if ( camNo >= 0 && camNo < cameras.length() )
		        {
		        	final JSONObject camera = (JSONObject) cameras.opt(camNo);
		        	
		        	// A PTZ value above 0 creates the controller, and a non-null controller
		        	// enables the PTZ touch listeners below.
		        	if ( camera != null && camera.optInt("PTZ") > 0 )
		        	{
		        		ptzController = new PTZController();
						ptzController.init( camera.optInt("CameraID"), this );
		        	}
		        	
		        	// The camera's own limit applies only when the user limit already enabled
		        	// speed. The popup buttons were built from the user value, so this changes the
		        	// bounds in updateTranslationSpeed and, at 0, hides the button.
		        	if ( mobileMaxSpeed > 0 && camera != null && camera.has("MobileMaxSpeed") )
					{
						mobileMaxSpeed = camera.optDouble("MobileMaxSpeed");
						if ( mobileMaxSpeed == 0 )
							findViewById(R.id.speed_button).setVisibility(View.GONE);
					}
		        	
		        	if (camera != null)
		        	{
		        		try {

		        		// optString yields an empty string for a missing key, so only a non-empty
		        		// class adds the SD-card submenu with record settings and a confirmed
		        		// format.
		        		String archiveDownloadClass = camera.optString("ArchiveDownloadClass");
		        		if (archiveDownloadClass != null && !archiveDownloadClass.isEmpty())
		        		{
		        			sdMenu = qualityMenu.getMenu().addSubMenu(getResources().getString(R.string.sd_card));
		        			MenuItem sdItem = sdMenu.add( 0, 0, 0,  getResources().getString(R.string.record_settings) );
		        			sdItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		        			{
		        				@Override
		        				public boolean onMenuItemClick(MenuItem item)
		        				{
		        					Intent intent = new Intent(mainActivity, SdCardActivity.class);
		        					intent.putExtra("cameraID", camera.optInt("CameraID"));
		        					startActivity(intent);
		        					return false;
		        				}
		        			});

		        			sdItem = sdMenu.add( 0, 1, 0,  getResources().getString(R.string.format) );
		        			sdItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		        			{
		        				@Override
		        				public boolean onMenuItemClick(MenuItem item)
		        				{
		        					AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
		        					alertDialog.setTitle("");
		        					alertDialog.setMessage(getString(R.string.format_sd_confirm));
		        					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() 
		        					{
		        						public void onClick(DialogInterface dialog, int which) 
		        						{
		        							Intent intent = new Intent(mainActivity, SdCardFormatActivity.class);
		        							intent.putExtra("cameraID", camera.optInt("CameraID"));
		        							startActivity(intent);
		        						}
		        					});

		        					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() 
		        					{
		        						public void onClick(DialogInterface dialog, int which) 
		        						{
		        						}
		        					});
		        					alertDialog.show();

									return false;
		        				}
		        			});
		        		}
		        		
		        		} catch (Exception e) {
		        			
		        		}
		        	}
		        }
		        
	        	// With this extra (yyyyMMddHHmmss in GMT), server time is fetched synchronously
	        	// and archive playback starts at that moment. Without it, live playback waits for
	        	// the video surface.
	        	String requiredArchiveDateString = getIntent().getStringExtra("requiredArchiveDateString");
	        	if ( requiredArchiveDateString != null )
	        	{
	        		requestServerDateTime();
	        		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
	        		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
	        		try
    				{
	        			Date requiredArchiveDate = fmt.parse(requiredArchiveDateString);
	        			// If no camera matched, camNo equals the array length, and
	        			// playCameraByNumber logs "no cameras" instead of playing.
	        			currentCameraNumber = camNo;
	        			
	        			playCameraArchive(requiredArchiveDate);
	        			
	        			if (timeline != null)
	        			{
	        				JSONObject requiredCamera = (JSONObject) cameras.opt(camNo);
	        				if (requiredCamera != null) timeline.reloadEvents(requiredCamera.optInt("CameraID"));
	        			}
    				}
    				catch (ParseException e)
    				{
    					e.printStackTrace();
    				}
	        	}
	        	else
	        	{
	        		final int finalCamNo = camNo;
	        		((TextureView)findViewById(R.id.flv_surfaceview)).setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
	        		{
						@Override
						public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
						{
							playCameraOnline(finalCamNo);
						}
						
						@Override
						public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
						{
							return false;
						}
						
						@Override
						public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
						
						@Override
						public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
	        		});
	        	}
        	}
	    }
        
        if ( ptzController != null )
        {
			// Press sends "mousedown" and release sends "mouseup", so the camera moves while the
			// button is held. Returning true keeps the view receiving the gesture through its up
			// event.
			findViewById(R.id.ptz_up_button).setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					switch(event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
					    {
					    	callPTZCommand("up", "mousedown");
				    		break;
					    }
						case MotionEvent.ACTION_UP:
					    {
					    	callPTZCommand("up", "mouseup");
				    		break;
					    }
					}
					return true;
				}
			});
			
			findViewById(R.id.ptz_left_button).setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					switch(event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
					    {
					    	callPTZCommand("left", "mousedown");
				    		break;
					    }
						case MotionEvent.ACTION_UP:
					    {
					    	callPTZCommand("left", "mouseup");
				    		break;
					    }
					}
					return true;
				}
			});
			
			findViewById(R.id.ptz_right_button).setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					switch(event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
					    {
					    	callPTZCommand("right", "mousedown");
				    		break;
					    }
						case MotionEvent.ACTION_UP:
					    {
					    	callPTZCommand("right", "mouseup");
				    		break;
					    }
					}
					return true;
				}
			});
			
			findViewById(R.id.ptz_down_button).setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					switch(event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
					    {
					    	callPTZCommand("down", "mousedown");
				    		break;
					    }
						case MotionEvent.ACTION_UP:
					    {
					    	callPTZCommand("down", "mouseup");
				    		break;
					    }
					}
					return true;
				}
			});
			
			// Plus and minus map to zoomIn and zoomOut with the same press and release pairing as
			// the direction buttons.
			findViewById(R.id.ptz_plus_button).setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					switch(event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
					    {
					    	callPTZCommand("zoomIn", "mousedown");
				    		break;
					    }
						case MotionEvent.ACTION_UP:
					    {
					    	callPTZCommand("zoomIn", "mouseup");
				    		break;
					    }
					}
					return true;
				}
			});
			
			findViewById(R.id.ptz_minus_button).setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					switch(event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
					    {
					    	callPTZCommand("zoomOut", "mousedown");
				    		break;
					    }
						case MotionEvent.ACTION_UP:
					    {
					    	callPTZCommand("zoomOut", "mouseup");
				    		break;
					    }
					}
					return true;
				}
			});
        }
        
        ((Button)findViewById(R.id.current_event_button)).setTransformationMethod(null);
        
		if (APIClient.userSettings != null)
		{
			APIClient.userSettings.isNull("MobileMaxSpeed");
		}
		
		if (timeline != null)
		{
			// Passes the offset that initServerDateTime stored earlier in onCreate.
			timeline.init(this, serverTimeZoneOffset);
		}
	}
	
	/**
	 * Every item is unchecked first, so toggling the clicked item always leaves it checked and its
	 * id is what gets saved. Live playback restarts so the new quality takes effect, even if the
	 * menu was opened in archive mode.
	 */
	protected void onQualityMenuItemClick(Menu qualitySubMenu, MenuItem item)
	{
		for(int i = 0; i < qualitySubMenu.size(); ++i)
		{
			qualitySubMenu.getItem(i).setChecked(false);
		}
		
		item.setChecked( !item.isChecked() );
		
		playCameraOnline();
		
		SharedPreferences.Editor sharedPrefsEditor = getSharedPreferences("UserInfo", MODE_PRIVATE).edit();

		sharedPrefsEditor.putInt("selectedQuality", item.isChecked() ? item.getItemId() : -1);

		sharedPrefsEditor.commit();
	}
	
    /**
     * Visibility the event bar had when the controls were hidden. Showing the controls restores
     * the bar only if this was VISIBLE, then resets it to GONE.
     */
    protected int prevEventButtonLayoutVisibility = View.VISIBLE;
	protected boolean isFullscreenAlertShown = false;
	
	/**
	 * Applies _isControlsVisible to every overlay part. The device button and PTZ panel reappear
	 * only in live mode. On hide, the event bar's state is saved first so it can be restored.
	 */
	protected void onControlsVisibilityChanged()
	{
		if (isControlsVisible())
        {
        	findViewById(R.id.button_layout).setVisibility(View.VISIBLE);
        	
        	LinearLayout ll = (LinearLayout) findViewById(R.id.event_button_layout);
        	if ( prevEventButtonLayoutVisibility == View.VISIBLE)
        	{
        		ll.setVisibility(View.VISIBLE);
		        prevEventButtonLayoutVisibility = View.GONE;
	        	findViewById(R.id.online_event_button).setVisibility(View.VISIBLE);
	        	if (mobileMaxSpeed > 0) findViewById(R.id.speed_button).setVisibility(View.VISIBLE);
        	}
        	findViewById(R.id.timeline_view).setVisibility(View.VISIBLE);
        	findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
        	if ( hasCurrentCameraControlledDevices() && isOnline )
        		findViewById(R.id.call_controlled_device_button).setVisibility(View.VISIBLE);
        	if (ptzController != null && isOnline)
        		findViewById(R.id.ptz_layout).setVisibility(View.VISIBLE);
        }
        else
        {
        	findViewById(R.id.button_layout).setVisibility(View.INVISIBLE);
        	
        	LinearLayout ll = (LinearLayout) findViewById(R.id.event_button_layout);
        	prevEventButtonLayoutVisibility = ll.getVisibility();
        	ll.setVisibility(View.GONE);
        	findViewById(R.id.online_event_button).setVisibility(View.GONE);
        	if (mobileMaxSpeed > 0) 
			{
				findViewById(R.id.speed_button).setVisibility(View.GONE);
				speedPopupWindow.dismiss();
			}
        	findViewById(R.id.timeline_view).setVisibility(View.INVISIBLE);
        	findViewById(R.id.title_layout).setVisibility(View.INVISIBLE);
        	if ( hasCurrentCameraControlledDevices())
        		findViewById(R.id.call_controlled_device_button).setVisibility(View.INVISIBLE);
        	if (ptzController != null)
        		findViewById(R.id.ptz_layout).setVisibility(View.INVISIBLE);
        }
		
		// The timeline is laid out again after its visibility changes.
		findViewById(R.id.timeline_view).requestLayout();
	}
	
	/**
	 * On a press while the controls are hidden, they are shown. While shown, a press in the video
	 * strip between the title bar and the lower bars hides them, and a press elsewhere restarts
	 * the 5 s auto-hide. Pinch and scroll detection then run for every event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		Log.d("", "onTouchEvent");
		
		if (e.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (!isControlsVisible())
			{
				hideControls(false);
			}
			else
			{
				LinearLayout titleLayout = (LinearLayout) findViewById(R.id.title_layout);
				// top is the title bar's bottom edge. bottom is the timeline's top edge, or the
				// event bar's top edge when that bar is visible.
				float top = titleLayout.getY() + titleLayout.getHeight();
				
				LinearLayout timelineLayout = (LinearLayout) findViewById(R.id.timeline_view_layout);
				float bottom = timelineLayout.getY();
				LinearLayout eventButtonLayout = (LinearLayout) findViewById(R.id.event_button_layout);
				if (eventButtonLayout.getVisibility() == View.VISIBLE)
					bottom = eventButtonLayout.getY();
				
				Log.d("", "topBottom=" + top + ", bottomTop=" + bottom);
				
				// a tap on the video area between the bars hides the controls
				if (e.getY() > top && e.getY() < bottom)
				{
					hideControls(true);
				}
				else {
					startAutoHideControlsTimer();
				}
			}
		}
		
		scaleDetector.onTouchEvent(e);
        gestureDetector.onTouchEvent(e);
        
		return super.onTouchEvent(e);
	}
	
	protected ScaleGestureDetector scaleDetector = null;
	protected GestureDetector gestureDetector = null;
	/**
	 * Set during a pinch so onScroll does not pan at the same time. Cleared at the next gesture's
	 * onDown and at pinch end.
	 */
	protected boolean isScaling = false;
	
	/**
	 * Same show-or-extend logic as a press in onTouchEvent, without the hide-on-video-tap case.
	 */
	public void showControlsOnClick()
	{
		if (!isControlsVisible())
        {
			hideControls(false);
        }
        else
        {
        	startAutoHideControlsTimer();
        }
	}
	
	/**
	 * Forwards pinch zoom to the player and stops the auto-hide timer while zooming.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            cameraPlayer.changeScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
        
		@Override
        public boolean onScaleBegin (ScaleGestureDetector detector)
        {
            Log.d("", "onScaleBegin");
        	
            isScaling = true;
            stopAutoHideControlsTimer();
            return true;
    	}
        
		@Override
    	 public void onScaleEnd(ScaleGestureDetector detector)
    	 {
            Log.d("", "onScaleEnd");
            isScaling = false;
         }
    }
	
	/**
	 * Only scroll and down events act: a scroll pans the player unless a pinch is active, and a
	 * down event clears the pinch flag.
	 */
	public class GestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
	{
		@Override
		public boolean onDown(MotionEvent motionEvent)
        {
        	isScaling = false;
        	return true;
        }

		@Override
		public boolean onDoubleTap(MotionEvent motionEvent)
		{
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent motionEvent)
		{
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent motionEvent)
		{
			return false;
		}

		@Override
		public boolean onFling(MotionEvent motionEvent0, MotionEvent motionEvent1, float velocityX, float velocityY)
		{
			return false;
		}

		@Override
		public void onLongPress(MotionEvent motionEvent)
		{
		}

		@Override
		public boolean onScroll(MotionEvent motionEvent0, MotionEvent motionEvent1, float distanceX, float distanceY)
		{
			if (!isScaling)
			{
				stopAutoHideControlsTimer();
	        	// Scroll distances are passed to the player as a pan, and auto-hide is stopped
	        	// while dragging.
	        	cameraPlayer.changePos(distanceX, distanceY);			
			}
			return true;
		}

		@Override
		public void onShowPress(MotionEvent motionEvent)
		{
		}

		@Override
		public boolean onSingleTapUp(MotionEvent motionEvent)
		{
			return false;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key finishes the activity directly, without the timeline cancellation the
		// on-screen back button does.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Log.d("onKeyDown", "KEYCODE_BACK");
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Request codes: 1 refetches cameras and sets live mode. 2 is the event list returning a
	 * "Time" in seconds. 3 reloads timeline events. 4 comes back with a "CameraID" to select.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		updateEventButtonLayout( getResources().getConfiguration().orientation );
		
		if (requestCode == 1)
		{
			requestCameras();
			isOnline = true;
		}
		else if (requestCode == 2) //events activity
		{
			if (data != null)
			{
				long timeSecondsFromEventList = data.getLongExtra("Time", 0);
				if (timeSecondsFromEventList > 0)
				{
					Date date = new Date();
					// Seconds become milliseconds; for example 1000 s gives 1000000 ms.
					date.setTime(timeSecondsFromEventList * 1000);
					isOnline = false;
					this.serverDateTime = date;
					// onRestart has already resumed the old position, so the event is played here.
					playCameraArchive(date);
				}
			}
		}
		else if (requestCode == 3)
		{
			try {
				JSONObject camera = cameras.getJSONObject(currentCameraNumber);
				int cameraID = camera.getInt("CameraID");
				timeline.reloadEvents(cameraID);
			} catch (Exception e) {}
		}
		else if (requestCode == 4)
		{
			if (data != null)
			{
				startCameraProgressDialog();
				// The int extra is widened to long and compared with each camera's int ID. Only
				// the selection and a spinner change here.
				long cameraIDfromSupportRequests = data.getIntExtra("CameraID", 0);
				JSONObject camera;
				for(int i = 0; i < cameras.length(); ++i)
				{
					try
					{
						camera = cameras.getJSONObject(i);
						if (camera.getInt("CameraID") == cameraIDfromSupportRequests)
						{
							currentCameraNumber = i;
							break;
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Keeps the previous array when the fetch returns null or nothing. Cameras are then grouped
	 * into a map local to this method, keyed by "AccountObjectName", with "" for cameras that lack
	 * one. Any exception is only printed.
	 */
	protected void requestCameras()
	{
		try
		{
			JSONArray cameras = APIClient.getCameras();
			if (cameras != null && cameras.length() > 0)
				this.cameras = cameras;
			
			Map<String, List<JSONObject>> accounts = new HashMap<String, List<JSONObject>>();
			for(int i = 0; i < this.cameras.length(); ++i)
			{
				String accountObjectName = "";
				if ( this.cameras.getJSONObject(i).has("AccountObjectName") )
					accountObjectName = this.cameras.getJSONObject(i).getString("AccountObjectName");
				
				List<JSONObject> accountCameras;
				if (accounts.containsKey(accountObjectName))
				{
					accountCameras = accounts.get(accountObjectName);
				}
				else
				{
					accountCameras = new ArrayList<JSONObject>();
					accounts.put(accountObjectName, accountCameras);
				}
				accountCameras.add(this.cameras.getJSONObject(i));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	protected void playCameraByNumber(int number)
	{
		playCameraByNumber(number, true);
	}
	
	/**
	 * Does nothing unless the index is in range. Otherwise it stops the old stream (clearing the
	 * timeline if asked), resets the tick's duration baseline, updates the title and PTZ panel,
	 * shows a spinner and starts PlayCameraTask.
	 */
	protected void playCameraByNumber(int newCameraNumber, boolean isAllCleared)
	{
		Log.d("MainActivity", "playCameraByNumber");
		if (cameras != null && newCameraNumber >= 0 && newCameraNumber < cameras.length())
		{
			stopCamera(isAllCleared);
			
			prevDuration = 0;
			
			// Computed before currentCameraNumber is overwritten, so timeline events reload only
			// when the camera actually changes.
			boolean eventsRequestRequired = currentCameraNumber != newCameraNumber;
			currentCameraNumber = newCameraNumber;
			int cameraID = 0;
			try
			{
				JSONObject camera = cameras.getJSONObject(newCameraNumber);
				((TextView)findViewById(R.id.title_textview)).setText(camera.getString("Name"));
				cameraID = camera.getInt("CameraID");
				
				if (ptzController != null)
				{
					if (isOnline)
					{
						if (findViewById(R.id.timeline_view).getVisibility() == View.VISIBLE)
							findViewById(R.id.ptz_layout).setVisibility(View.VISIBLE);
					}
					else
					{
						findViewById(R.id.ptz_layout).setVisibility(View.GONE);
					}
				}
			}
			catch (Exception e){}
			if (eventsRequestRequired && timeline != null) timeline.reloadEvents(cameraID);
			// stopCamera above removed any existing bar from the layout, so an existing bar is
			// re-added; otherwise a new one is created.
			if (cameraProgressBar != null)
				((RelativeLayout)findViewById(R.id.main_layout)).addView(cameraProgressBar);
			else
				startCameraProgressDialog();
			
			Log.d("getTranslationURL", "isOnline=" + isOnline);
			
			PlayCameraTask task = new PlayCameraTask();
			// Storing the task lets onPostExecute ignore results from tasks that a stop or a newer
			// play has superseded.
			playCameraTask = task;
			task.cameraID = cameraID;
			// THREAD_POOL_EXECUTOR lets tasks run in parallel on Honeycomb and later instead of
			// queueing on the serial executor.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				task.execute();
		}
		else
		{
			Log.d("playCameraByNumber", "no cameras");
		}
	}
	
	private PlayCameraTask playCameraTask = null;
	
	/**
	 * Background work: in live mode it fetches server time into task fields, then asks for a
	 * translation URL. The URL is built with a null date for live or serverDateTime for archive,
	 * plus quality and speed. Results are applied only on the UI thread.
	 */
	private class PlayCameraTask extends AsyncTask<Object, Void, String>
	{
		protected int cameraID;
		protected String translationURL;
		protected String dateTimeString = null;
		protected int dateTimeZoneOffset = 0;
		
		@Override
		protected String doInBackground(Object... params)
	    {
			if (isOnline)
			{
				try
				{
					JSONObject serverDateTime = APIClient.getServerDateTime();
					if (!serverDateTime.isNull("ServerTime") && !serverDateTime.isNull("TimeOffset"))
					{
						dateTimeString = serverDateTime.getString("ServerTime");
						dateTimeZoneOffset = serverDateTime.getInt("TimeOffset");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			StringBuilder errorTextBuilder = new StringBuilder();
			translationURL = APIClient.getTranslationURL(cameraID, isOnline ? null : serverDateTime, serverTimeZoneOffset, 
					"H264", isLightStream(), translationSpeed, errorTextBuilder);
			
			// The returned string carries nothing; the URL travels in the translationURL field.
			return "ok";
	    }
	    
	    @Override
	    protected void onPostExecute(String result)
	    {
	    	// A task that a stop or a newer play has replaced starts nothing.
	    	if (this != playCameraTask)
	    		return;
	    	// Server time from the background call is applied here, on the UI thread, before
	    	// playback starts.
	    	if (dateTimeString != null)
	    		initServerDateTime(dateTimeString, dateTimeZoneOffset);
	    	
	    	playCameraByTranslationURL(translationURL);
	    }
	    
	    @Override
        protected void onPreExecute() {}

        @Override
        protected void onCancelled()
	    {
        	stopCamera();
    	}

        @Override
        protected void onProgressUpdate(Void... values) {}
	}
	
	/**
	 * The server reply takes one of four paths. A bare date means no archive at that time but a
	 * nearest one, so the user is offered that date. A URL, or any reply in live mode, starts the
	 * player. Any other archive reply shows "not found". A null reply is an error in live mode and
	 * "not found" in archive mode.
	 */
	protected void playCameraByTranslationURL(String translationURL)
	{
		SupportRequestActivity.addLogMessage("MainActivity.playCameraByTranslationURL: str=" + translationURL);
		if (translationURL != null)
		{
			Log.d("response", translationURL);
			// a date instead of a URL means no archive at the requested time; it is the nearest available one
			if ( Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}").matcher(translationURL).matches() )
			{
				stopCamera();
				
				// The date is parsed in the server's zone and shown to the user as HH:mm:ss
				// dd.MM.yyyy in the same zone.
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				TimeZone timeZone = APIClient.getTimeZoneByOffset(serverTimeZoneOffset);
				if (timeZone != null)
					fmt.setTimeZone(timeZone);
				
				Date date;
				try
				{
					date = fmt.parse(translationURL);
					
					SimpleDateFormat fmtVerbose = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");
					if (timeZone != null)
						fmtVerbose.setTimeZone(timeZone);
					
					new AlertDialog.Builder(this)
				    .setTitle( getResources().getString(R.string.archive_not_found) )
				    .setMessage( getResources().getString(R.string.archive_not_found_go_nearest) + " " + fmtVerbose.format(date) + "?" )
				    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
				    {
				        public void onClick(DialogInterface dialog, int which) 
				        {
				            playCameraArchive(date);
				        }
				     })
				     .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
				     {
				         public void onClick(DialogInterface dialog, int which) 
				         {
				         }
				      })
				  .setIcon(android.R.drawable.ic_dialog_alert)
					
			     .show();
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
			}
			else if (translationURL.toLowerCase().contains("://") || isOnline )
			{
				// Buffer size defaults to 0. Cameras without devices or PTZ get 50 live or 100
				// archive at normal speed. User settings override this with the device-specific
				// key or the general key. Example: archive, no PTZ, speed 1, no setting gives 100;
				// any PTZ camera without a setting gives 0.
				int bufferSize = 0;
				
				if ( !hasCurrentCameraControlledDevices() && ptzController == null && translationSpeed == 1.0f )
				{
					bufferSize = (isOnline ? 50 : 100);
				}
				
				if (APIClient.userSettings != null)
				{
					if (hasCurrentCameraControlledDevices())
					{
						if (!APIClient.userSettings.isNull("AndroidCDBufferSizeInKB"))
							try
							{
								bufferSize = APIClient.userSettings.getInt("AndroidCDBufferSizeInKB");
							}
							catch (Exception e) {}
					}
					else
					{
						if (!APIClient.userSettings.isNull("AndroidBufferSizeInKB"))
							try
							{
								bufferSize = APIClient.userSettings.getInt("AndroidBufferSizeInKB");
							}
							catch (Exception e) {}
					}
				}
				
				((ImageButton)findViewById(R.id.play_button)).setImageResource(R.drawable.pause_icon);
				// Tag 0 marks the play button as playing, so the next press pauses.
				findViewById(R.id.play_button).setTag(0);
				// The last argument is 30000 at normal or faster speed and 60000 below normal
				// speed.
				cameraPlayer.start(translationURL, bufferSize, translationSpeed >= 1.0f ? 30000 : 60000);
				
				// Watchdog: if the player's ready listener does not remove this within 60 s,
				// onCameraError runs.
				videoTimeoutTimerHandler.postDelayed(videoTimeoutTimerRunnable, 60000);
			}
			else
			{
				stopCamera();
				
				new AlertDialog.Builder(this)
			    .setTitle( getResources().getString(R.string.archive_not_found) )
			    .setMessage( getResources().getString(R.string.archive_not_found_for_specified_date))
			    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
			    {
			        public void onClick(DialogInterface dialog, int which) 
			        {
			        }
			     })
			  .setIcon(android.R.drawable.ic_dialog_alert)
				
		     .show();
			}
		}
		else
		{
			if (isOnline)
			{
				onCameraError();
			}
			else
			{
				stopCamera();
				
				new AlertDialog.Builder(this)
			    .setTitle( getResources().getString(R.string.archive_not_found) )
			    .setMessage( getResources().getString(R.string.archive_not_found_for_specified_date))
			    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
			    {
			        public void onClick(DialogInterface dialog, int which) 
			        {
			        }
			     })
			  .setIcon(android.R.drawable.ic_dialog_alert)
				
		     .show();
			}
		}
	}
	
	/**
	 * Each call creates a new 100 x 100 px bar, centred in the main layout and tinted with a
	 * MULTIPLY filter. The previous bar is not removed here, so callers remove it first.
	 */
	protected void startCameraProgressDialog()
	{
		cameraProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		cameraProgressBar.setIndeterminate(true);
		cameraProgressBar.getIndeterminateDrawable().setColorFilter(0x99FFFFFF, android.graphics.PorterDuff.Mode.MULTIPLY);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		cameraProgressBar.setLayoutParams(layoutParams);
		((RelativeLayout) findViewById(R.id.main_layout)).addView( cameraProgressBar );
	}
	
	/**
	 * Runs the server-time request on the calling thread. When the request fails or lacks fields,
	 * null is passed on and the device clock is used.
	 */
	protected void requestServerDateTime()
	{
		String dateTimeString = null;
		int dateTimeZoneOffset = 0;
		try
		{
			JSONObject serverDateTime = APIClient.getServerDateTime();
			if ( !serverDateTime.isNull("ServerTime") && !serverDateTime.isNull("TimeOffset") )
			{
				dateTimeString = serverDateTime.getString("ServerTime");
				dateTimeZoneOffset = serverDateTime.getInt("TimeOffset");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		initServerDateTime(dateTimeString, dateTimeZoneOffset);
	}
	
	private ProgressBar cameraProgressBar;
	
	/**
	 * The offset is stored first. A null string is replaced by the current device time. On a
	 * successful parse, serverDateTime is replaced and the timeline is re-initialised with the
	 * offset. A parse failure leaves the old position.
	 */
	protected void initServerDateTime(String dateTimeString, int dateTimeZoneOffset)
	{
		serverTimeZoneOffset = dateTimeZoneOffset;
		
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if ( dateTimeString == null)
		{
			dateTimeString = fmt.format( Calendar.getInstance().getTime() );
		}
		
		TimeZone timeZone = APIClient.getTimeZoneByOffset(dateTimeZoneOffset);
		if (timeZone != null) fmt.setTimeZone(timeZone);
		try
		{
			serverDateTime = fmt.parse(dateTimeString);
			if (timeline != null) timeline.init(this, dateTimeZoneOffset);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds three placeholder actions, each using the long-pressed view's id as its item id.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Context Menu");
		menu.add(0, v.getId(), 0, "Action 1");
		menu.add(0, v.getId(), 0, "Action 2");
		menu.add(0, v.getId(), 0, "Action 3");
	}
	
	protected void stopCamera()
	{
		stopCamera(false);
	}
	
	/**
	 * Clears the timeline only when asked, and drops any pending PlayCameraTask result by nulling
	 * the field. It cancels the watchdog and retry timers, removes the spinner, marks the play
	 * button as stopped, and stops the player.
	 */
	protected void stopCamera(boolean isAllCleared)
	{
		SupportRequestActivity.addLogMessage("MainActivity.stopCamera: clearTimeline=" + isAllCleared);
		if (isAllCleared &&timeline != null) timeline.clear();
		playCameraTask = null;
		videoTimeoutTimerHandler.removeCallbacks(videoTimeoutTimerRunnable);
		videoConnectionTimerHandler.removeCallbacks(videoConnectionTimerRunnable);
		
		if (cameraProgressBar != null)
			((RelativeLayout) findViewById(R.id.main_layout)).removeView(cameraProgressBar);
		
		((ImageButton)findViewById(R.id.play_button)).setImageResource(R.drawable.play_icon2);
		findViewById(R.id.play_button).setTag(1);
		
		// The path read after stop() identifies the translation that CloseTranslationTask closes
		// on the server in the background.
		cameraPlayer.stop();
		String translationURL = cameraPlayer.getPath();
		if (translationURL != null)
		{
			SupportRequestActivity.addLogMessage("stopCamera: path=" + translationURL);
			
			CloseTranslationTask task = new CloseTranslationTask();
			task.translationURL = translationURL;
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				task.execute();
		}
	}
	
	/**
	 * Tells the server to close a translation URL, off the UI thread. It has no result handling.
	 */
	private class CloseTranslationTask extends AsyncTask<Object, Void, String>
	{
		public String translationURL;
		
		@Override
		protected String doInBackground(Object... params)
	    {
			if (translationURL != null)
			{
				APIClient.closeTranslationURL(translationURL);
			}
			
			return "ok";
	    }
	    
	    @Override
	    protected void onPostExecute(String result)
	    {
	    }
	    
	    @Override
        protected void onPreExecute() {}

        @Override
        protected void onCancelled()
	    {
    	}

        @Override
        protected void onProgressUpdate(Void... values) {}
	}
	
	/**
	 * Posted when playback starts; removed by the ready listener and by stopCamera.
	 */
	Handler videoTimeoutTimerHandler = new Handler();
	
	Runnable videoTimeoutTimerRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d("videoTimeoutTimerRunnable", "run");
			onCameraError();
		}
	};
	
	Handler videoConnectionTimerHandler = new Handler();
	
	/**
	 * Posted 30 s after a repeated error. It replays the current camera, and its own
	 * removeCallbacks drops any duplicate posts.
	 */
	Runnable videoConnectionTimerRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d("videoConnectionTimerRunnable", "run");
			videoConnectionTimerHandler.removeCallbacks(this);
			playCameraByNumber(currentCameraNumber);
		}
	};
	
	/**
	 * Counts the error, then probes the streamer host to pick a response. If the host is
	 * unreachable, a cancel/repeat dialog is shown. If it is reachable in archive mode, playback
	 * jumps to the next event. If it is reachable live, a repeat/support/cancel dialog is shown.
	 * Without a dialog, the first error retries at once and later ones retry after 30 s.
	 */
	protected void onCameraError()
	{
		SupportRequestActivity.addLogMessage("MainActivity.onCameraError");
		++cameraErrorNumber;
		
		AlertDialog alertDialog = null;
		
		String translationURL = cameraPlayer.getPath();
		
		if (translationURL != null)
		{
			int pos = translationURL.indexOf("://");
			if (pos >= 0)
			{
				int posPath = translationURL.substring(pos + 3).indexOf("/");
				if (posPath >= 0)
				{
					// probe the streamer host to tell a connection problem from a stream problem
					String crossdomainPath = translationURL.substring(0, pos + 3 + posPath) + "/crossdomain.xml";
					
					Log.d("checkStreamer", crossdomainPath.substring(0, pos + 3 + posPath));
					
					boolean isStreamerAvailable = false;

					HttpClient httpClient = new DefaultHttpClient();
					// The probe runs on the UI thread, so a slow or unreachable host must not hold it.
					HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 2000);
					HttpConnectionParams.setSoTimeout(httpClient.getParams(), 2000);

					HttpGet httpGet = new HttpGet(crossdomainPath);

					try
					{
						HttpResponse response = httpClient.execute(httpGet);

			            HttpEntity entity = response.getEntity();

			            if (entity != null)
			            {
			            	// Any response with a body counts as available, whatever its status
			            	// code.
			            	String responseBody = EntityUtils.toString(entity);
			            	Log.d("checkStreamer", responseBody);
			            	SupportRequestActivity.addLogMessage("CHECK_STREAMER=" + responseBody);
				            isStreamerAvailable = true;
			            }
						
					}
					catch (Exception e)
					{
						Log.e("checkStreamer", "Error: " + e.getMessage());
						SupportRequestActivity.addLogMessage("CHECK_STREAMER=" + e.getMessage());
					}
					httpClient.getConnectionManager().shutdown();
					
					if (!isStreamerAvailable)
					{
						final MainActivity activity = this;
						
						alertDialog = new AlertDialog.Builder(this).create();
						alertDialog.setTitle(getString(R.string.connecting_error));
						alertDialog.setMessage(getString(R.string.connecting_error_message) + " (" + crossdomainPath.substring(0, pos + 3 + posPath) + ")");
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() 
					    {
					       public void onClick(DialogInterface dialog, int which) {}
					    });
						alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.repeat), new DialogInterface.OnClickListener() 
					    {
					       public void onClick(DialogInterface dialog, int which) 
					       {
					    	   activity.playCameraByNumber(currentCameraNumber);
					       }
					    });
					}
					else if (!isOnline)
					{
						// Returns early, so the stopCamera and retry logic below are skipped and
						// the next-event jump takes over.
						viewPrevEvent(false, false);
						return;
					}
					else
					{
						final MainActivity activity = this;
						
						// Item 0 replays, item 1 opens the support screen with the camera list and
						// index, and item 2 only dismisses the dialog.
						CharSequence[] errorDialogMenuItems = {getString(R.string.repeat_with_support), getString(R.string.support_with_support), getString(R.string.cancel_with_support)};
			            
					    AlertDialog.Builder builder = new AlertDialog.Builder(this);
					    builder.setItems(errorDialogMenuItems, new DialogInterface.OnClickListener()
					    {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								
							    switch (which)
							    {
							    	case 0: //repeat
							    		activity.playCameraByNumber(currentCameraNumber);
				                        break;

				                    case 1: //support
				                    	Intent intent = new Intent(activity, SupportRequestActivity.class);
				    					intent.putExtra("cameras", cameras.toString());
				    					intent.putExtra("currentCameraNumber", currentCameraNumber);
				    					startActivity(intent);
					            		break;
							    }
							}
					    });
					    alertDialog = builder.create();
					    
						alertDialog.setTitle(getString(R.string.connecting_error_with_support));
					}
				}
			}
			
			int cameraID = 0;
			
			// cameraID stays 0 when the index is out of range or the entry fails to parse.
			if ( currentCameraNumber >= 0 && currentCameraNumber < cameras.length() )
			{
				try
				{
					JSONObject cameraInfo = cameras.getJSONObject(currentCameraNumber);
					cameraID = cameraInfo.getInt("CameraID");
				}
				catch (Exception e)
				{
				}
			}
			
			// Reports an analytics event whose JSON payload is built by string concatenation.
			YandexMetrica.reportEvent("onCameraError", "{\"translationURL\": \"" + translationURL + "\", \"userLogin\": \"" + APIClient.getSessionLogin() + "\", \"serverAddress\": \"" + APIClient.getSessionServerAddress() + "\", \"cameraID\": " + cameraID + "}");
		}
		
    	// Nothing is stopped or shown once the activity is finishing.
    	if (!isFinishing())
		{
	    	stopCamera();
	
			if (alertDialog != null)
		    {
				if (!isFinishing())
					try { alertDialog.show(); } catch (Exception e) {}
		    }
			else
			if (cameraErrorNumber == 1)
			{
				playCameraByNumber(currentCameraNumber);
			}
			else
			{
				if (cameraProgressBar != null)
					((RelativeLayout) findViewById(R.id.main_layout)).addView(cameraProgressBar);
				
				videoConnectionTimerHandler.postDelayed(videoConnectionTimerRunnable, 30000);
			}
		}
	}
	
	Handler secondTickTimerHandler = new Handler();
	
	/**
	 * Advances the position by the played duration times the speed, then reschedules at min(1000 /
	 * speed, 1000) ms. Example: at speed 2, 500 ms of new duration adds 1000 ms, and the next tick
	 * comes in 500 ms. At speed 0.5 the interval is capped at 1000 ms.
	 */
	Runnable secondTickTimerRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (serverDateTime != null && cameras != null && currentCameraNumber >= 0)
			{
				if ( cameraPlayer != null && cameraPlayer.isStarted() )
				{
					if ( cameraPlayer != null )
					{
						// advance the displayed time by the played duration scaled by the playback speed
						long curDuration = cameraPlayer.getDuration();
						
						// Math.max turns a shrinking duration into zero advance. prevDuration is
						// reset to 0 whenever a camera starts.
						long durationInc = (long) (Math.max(curDuration - prevDuration, 0) * translationSpeed);
						
						prevDuration = curDuration;
						
						serverDateTime.setTime( serverDateTime.getTime() + durationInc );
					}
					
					// Cursor, title and event label refresh only while the player runs.
					if (timeline != null) timeline.setCursor(serverDateTime);
					
					SimpleDateFormat df = new SimpleDateFormat("H '" + getResources().getString(R.string.hour_short) + "' m '" + getResources().getString(R.string.minute_short) + "'");
					TimeZone timeZone = APIClient.getTimeZoneByOffset(serverTimeZoneOffset);
					if (timeZone != null)
						df.setTimeZone(timeZone);
					String dateTimeText = df.format(serverDateTime) + ", " + Events.getVerboseDay(serverDateTime, serverTimeZoneOffset);
					
					try
					{
						JSONObject camera = cameras.getJSONObject(currentCameraNumber);
						((TextView)findViewById(R.id.title_textview)).setText(camera.getString("Name") + " | " + dateTimeText);
					}
					catch (Exception e) {}
					updateCurrentEvent(serverDateTime);
				}
			}
			double timeoutTime = 1000.0 / translationSpeed;
			secondTickTimerHandler.postDelayed(secondTickTimerRunnable, (long)Math.min(timeoutTime, 1000.0));
		}
	};
	
	/**
	 * Player duration seen at the previous tick; the difference from it is what the tick adds.
	 */
	protected long prevDuration = 0;
	
	Handler updateUserSessionTimerHandler = new Handler();
	
	/**
	 * Keeps the session alive every 5 minutes from the main thread's handler.
	 */
	Runnable updateUserSessionTimerRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			APIClient.updateUserSession();
			updateUserSessionTimerHandler.postDelayed(updateUserSessionTimerRunnable, 1000 * 60 * 5);
		}
	};
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The repeating timers are stopped so their runnables do not run after destruction.
		secondTickTimerHandler.removeCallbacks(secondTickTimerRunnable);
		updateUserSessionTimerHandler.removeCallbacks(updateUserSessionTimerRunnable);
		// The timeline's event loader polls until it is interrupted.
		if (timeline != null) timeline.destroy();
	}
	
	@Override
	protected void onPause()
	{
		SupportRequestActivity.addLogMessage("MainActivity.onPause");
		super.onPause();
		
		// The camera is stopped only when a non-empty session exists.
		if ( APIClient.getSessionID() != null && !APIClient.getSessionID().isEmpty() )
		{
			stopCamera();
		}
	}
	
	/**
	 * Re-applies the keep-screen-on preference, then resumes in the same mode: live, or archive at
	 * serverDateTime. Without a session, it returns a "logout" extra with RESULT_OK and finishes.
	 */
	@Override
	protected void onRestart()
	{
		SupportRequestActivity.addLogMessage("MainActivity.onRestart");
		super.onRestart();
		
		SharedPreferences sharedPrefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
		boolean keepScreenOn = sharedPrefs.getBoolean("keepScreenOn", true);
		if (keepScreenOn)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		
		if ( APIClient.getSessionID() != null && !APIClient.getSessionID().isEmpty() )
		{
			if (isOnline)
				playCameraOnline();
			else
				playCameraArchive(serverDateTime);
		}
		else
		{
			getIntent().putExtra("logout", true);
			setResult(Activity.RESULT_OK, getIntent());
			finish();
		}
	}
	
	/**
	 * On rotation, the player's surface is updated, the timeline is cleared and the event bar and
	 * PTZ panel are re-laid out.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig)
	{
		SupportRequestActivity.addLogMessage("MainActivity.onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		
		if (cameraPlayer != null) cameraPlayer.updateSurfaceView();
		
		if (timeline != null) timeline.clear();
		
		updateEventButtonLayout(newConfig.orientation);
    }
	
	/**
	 * The event bar is 195 dp tall in both orientations. The PTZ panel is centred in portrait and
	 * right-aligned in landscape. removeRule exists only from API 17, so on older systems the
	 * opposite rule is not removed.
	 */
	protected void updateEventButtonLayout(int orientation)
	{
		Resources resources = getResources();
		
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.event_button_layout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)linearLayout.getLayoutParams();
        
        LinearLayout ptzlinearLayout = (LinearLayout) findViewById(R.id.ptz_layout);
        RelativeLayout.LayoutParams ptzparams = (RelativeLayout.LayoutParams)ptzlinearLayout.getLayoutParams();

        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
        	params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 195, resources.getDisplayMetrics());
        	ptzparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        		ptzparams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 195, resources.getDisplayMetrics());
        	ptzparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        		ptzparams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        
        ptzlinearLayout.setLayoutParams(ptzparams);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Replays the current camera live, or camera 0 when none is selected.
	 */
	public void playCameraOnline()
	{
		playCameraOnline(currentCameraNumber < 0 ? 0 : currentCameraNumber);
	}
	
	/**
	 * Live playback always runs at speed 1. The archive-only event, online and speed controls are
	 * hidden, and the device button follows the camera's "Devices".
	 */
	public void playCameraOnline(int cameraNumber)
	{
		translationSpeed = 1.0f;
		updateSpeedButton();
		
		isOnline = true;
		findViewById(R.id.event_button_layout).setVisibility(View.GONE);
		findViewById(R.id.online_event_button).setVisibility(View.GONE);
		if (mobileMaxSpeed > 0)
		{
			findViewById(R.id.speed_button).setVisibility(View.GONE);
			speedPopupWindow.dismiss();
		}
		prevEventButtonLayoutVisibility = View.GONE;
		playCameraByNumber(cameraNumber);
		if ( hasCurrentCameraControlledDevices() )
			findViewById(R.id.call_controlled_device_button).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.call_controlled_device_button).setVisibility(View.GONE);
	}
	
	public void playCameraArchive(Date date)
	{
		playCameraArchive(date, true);
	}
	
	/**
	 * Before switching to archive, server time is fetched synchronously. The date strings are
	 * fixed width, so string comparison orders them like times: a requested "12:00:05" after a
	 * server time of "12:00:00" plays live instead. On a fetch failure the archive is played
	 * anyway.
	 */
	public void playCameraArchive(Date date, boolean isAllCleared)
	{
		Log.d("", "playCameraArchive: date=" + date);
		
		try
		{
			JSONObject serverDateTime = APIClient.getServerDateTime();
			if ( !serverDateTime.isNull("ServerTime") && !serverDateTime.isNull("TimeOffset"))
			{
				String dateTimeString = serverDateTime.getString("ServerTime");
				int dateTimeZoneOffset = serverDateTime.getInt("TimeOffset");
				
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				TimeZone timeZone = APIClient.getTimeZoneByOffset(dateTimeZoneOffset);
				if (timeZone != null)
					fmt.setTimeZone(timeZone);
				
				Log.d("", fmt.format(date) + ", " + dateTimeString);
				// a date in the future of the server time plays live instead
				if (dateTimeString.compareTo(fmt.format(date)) < 0)
				{
					playCameraOnline();
					return;
				}
			}
	    }
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// The requested date becomes the shared position before playback, so the tick and the
		// resume logic continue from it.
		this.serverDateTime = date;
		isOnline = false;
		if (findViewById(R.id.button_layout).getVisibility() == View.VISIBLE)
		{
			findViewById(R.id.event_button_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.online_event_button).setVisibility(View.VISIBLE);
			if (mobileMaxSpeed > 0) findViewById(R.id.speed_button).setVisibility(View.VISIBLE);
			
			updateCurrentEvent(serverDateTime);
		}
		// With no selection, camera 0 is played; the device button stays hidden in archive mode.
		playCameraByNumber(currentCameraNumber >= 0 ? currentCameraNumber : 0, isAllCleared);
		findViewById(R.id.call_controlled_device_button).setVisibility(View.GONE);
	}
	
	/**
	 * Sets the event button label. Other speeds show "x2" or "x1/4" (0.25 gives (int)(1 / 0.25) =
	 * 4) and the time with seconds. Normal speed shows the record label with hours, minutes and
	 * the verbose day. A null date leaves the label unchanged.
	 */
	protected void updateCurrentEvent(Date date)
	{
		if (date == null) return;
		
		Button currentEventButton = (Button) findViewById(R.id.current_event_button);
		
		String mode;
		if (translationSpeed != 1)
		{
			if (translationSpeed > 1)
				mode = "x" + (int)translationSpeed + "\n";
			else
				mode = "x1/" + (int)(1 / translationSpeed) + "\n";

			SimpleDateFormat sdf = new SimpleDateFormat("H '" + getResources().getString(R.string.hour_short) + "' m '" + getResources().getString(R.string.minute_short) + "' s '" + getResources().getString(R.string.second_short) + "'"); 
			
    		TimeZone timeZone = APIClient.getTimeZoneByOffset(serverTimeZoneOffset);
    		if (timeZone != null)
    			sdf.setTimeZone(timeZone);
    		
			String formattedDate = sdf.format(date);
			
			currentEventButton.setText(mode + formattedDate);
		}
		else
		{
			mode = getResources().getString(R.string.record) + "\n";
			
			SimpleDateFormat sdf = new SimpleDateFormat("H '" + getResources().getString(R.string.hour_short) + "' m '" + getResources().getString(R.string.minute_short) + "'"); 
			
			TimeZone timeZone = APIClient.getTimeZoneByOffset(serverTimeZoneOffset);
    		if (timeZone != null)
    			sdf.setTimeZone(timeZone);
    		
			String formattedDate = sdf.format(date);
			
			formattedDate += ", " + Events.getVerboseDay(date, serverTimeZoneOffset);
			
			currentEventButton.setText(mode + formattedDate);
		}
	}
	
	/**
	 * Upper speed limit; 0 disables the speed feature, and its reciprocal is the lower limit.
	 */
	protected double mobileMaxSpeed = 0;
	protected float translationSpeed = 1.0f;
	protected PopupWindow speedPopupWindow = null;
	protected LinearLayout speedPopupLayout = null;
	
	/**
	 * Returns early when no valid camera is selected. suggestPlay decides whether the user
	 * confirms before the jump.
	 */
	public void viewPrevEvent(boolean isPrevEvent, boolean suggestPlay)
	{
		startAutoHideControlsTimer();
		
		if (currentCameraNumber < 0 || currentCameraNumber >= cameras.length())
		{
			return;
		}
		
		ViewPrevEventTask task = new ViewPrevEventTask();
		task.isPrevEvent = isPrevEvent;
		if (suggestPlay) task.thisActivity = this;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}
	
	/**
	 * doInBackground does no work. onPreExecute replaces the spinner, and onPostExecute asks the
	 * timeline for the previous or next event time on the UI thread. A positive time plays the
	 * archive there, with a confirm dialog only when an activity was given; otherwise the camera
	 * is stopped.
	 */
	private class ViewPrevEventTask extends AsyncTask<Object, Void, String>
	{
		public boolean isPrevEvent;
		public Activity thisActivity = null;
		private JSONObject event = null;
		
	    @Override
	    protected String doInBackground(Object... params)
	    {
	    	return "ok";
	    }
	    
	    @Override
	    protected void onPostExecute(String result)
	    {
	    	if (cameraProgressBar != null)
				((RelativeLayout) findViewById(R.id.main_layout)).removeView(cameraProgressBar);
	    	
	    	long timeMillis = timeline.getPrevEventTime(isPrevEvent);
	    	if (timeMillis > 0)
	    	{
				Date date = new Date();
				date.setTime(timeMillis);
				
				if (thisActivity != null) {
					TimeZone timeZone = APIClient.getTimeZoneByOffset(serverTimeZoneOffset);
					SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");
					if (timeZone != null)
						df.setTimeZone(timeZone);
					
					new AlertDialog.Builder(thisActivity)
				    .setTitle( getResources().getString(R.string.archive_not_found) )
				    .setMessage( getResources().getString(R.string.archive_not_found_go_nearest) + " " + df.format(date) + "?" )
				    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
				    {
				        public void onClick(DialogInterface dialog, int which) 
				        {
				            playCameraArchive(date, false);
				        }
				     })
				     .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
				     {
				         public void onClick(DialogInterface dialog, int which) 
				         {
				         }
				      })
				  .setIcon(android.R.drawable.ic_dialog_alert)
					
			     .show();
				} else {
					playCameraArchive(date, false);
				}
	    	}
	    	else
	    	{
	    		stopCamera();
	    	}
	    }
	    
	    @Override
        protected void onPreExecute()
	    {
	    	// The old bar is removed before startCameraProgressDialog so only one spinner is
	    	// attached.
	    	if (cameraProgressBar != null)
				((RelativeLayout) findViewById(R.id.main_layout)).removeView(cameraProgressBar);
	    	
	    	startCameraProgressDialog();
	    }
	    
	    @Override
        protected void onCancelled()
	    {
    	}

        @Override
        protected void onProgressUpdate(Void... values) {}
	}
	
	/**
	 * Finds the first checked item and clears the unchecked ones before it. With nothing checked,
	 * the light stream is chosen. Otherwise id 1 (low) means light: high checked, id 0, gives
	 * false.
	 */
	protected boolean isLightStream()
	{
		Menu subMenu = qualityMenu.getMenu().getItem(0).getSubMenu();
		int i = 0;
		for (i = 0; i < subMenu.size(); ++i)
		{
			if ( subMenu.getItem(i).isChecked() )
				break;
			subMenu.getItem(i).setChecked(false);
		}
		
		// no quality selected means the light stream
		if (i >= subMenu.size())
			return true;
		
		return subMenu.getItem(i).getItemId() == 1;
	}
	
	protected Menu sdMenu = null;
	
	Handler autoHideControlsTimerHandler = new Handler();
	
	/**
	 * After 5 s without interaction the controls are hidden; any restart of the timer pushes this
	 * back.
	 */
	Runnable autoHideControlsTimerRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			autoHideControlsTimerHandler.removeCallbacks(this);
			hideControls(true);
		}
	};
	
	/**
	 * True only when the selected camera has a non-empty "Devices" array. Parse errors give false.
	 */
	protected boolean hasCurrentCameraControlledDevices()
	{
		boolean has = false;
		if (currentCameraNumber >= 0 && currentCameraNumber < cameras.length())
		{
			JSONObject camera;
			try
			{
				camera = cameras.getJSONObject(currentCameraNumber);
				if ( camera.has("Devices") && camera.getJSONArray("Devices").length() > 0)
				{
					has = true;
				}
			}
			catch (Exception e)
			{
			}
		}
		return has;
	}
	
	/**
	 * Returns the selected camera's "Devices" array, or null when there is none or the index is
	 * invalid.
	 */
	protected JSONArray getCurrentCameraControlledDevices()
	{
		JSONArray devices = null;
		if (currentCameraNumber >= 0 && currentCameraNumber < cameras.length())
		{
			JSONObject camera;
			try
			{
				camera = cameras.getJSONObject(currentCameraNumber);
				if ( camera.has("Devices") )
					devices = camera.getJSONArray("Devices");
			}
			catch (Exception e)
			{
			}
		}
		return devices;
	}

	/**
	 * Calls the device for the selected camera. Any failure is swallowed.
	 */
	protected void callCurrentCameraControlledDevice(int deviceID)
	{
		try
		{
			JSONObject camera = cameras.getJSONObject(currentCameraNumber);
			int cameraID = camera.getInt("CameraID");
			ControlledDevice cd = new ControlledDevice(this, deviceID, cameraID);
			cd.call();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * The controls' state is tracked here rather than read back from system UI flags.
	 */
	protected boolean _isControlsVisible = true;
	
	/**
	 * On Android R and later, only the flag and the overlay change. Earlier versions switch system
	 * UI flags and let the listener registered in onCreate refresh the overlay. When
	 * enableScaleAndScroll is on (default true), only the status bar is hidden; otherwise the
	 * navigation bar is hidden too.
	 */
	protected void hideControls(boolean isHidden)
	{
		_isControlsVisible = !isHidden;
		
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			if (!isHidden)
				startAutoHideControlsTimer();
			
			onControlsVisibilityChanged();
		}
		else
		{	
			View decorView = getWindow().getDecorView();
			
			if (isHidden)
			{
				if (getSharedPreferences("UserInfo", MODE_PRIVATE).getBoolean("enableScaleAndScroll", true))
				{
					decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
				}
				else
				{
					decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				}
			}
			else
			{
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				startAutoHideControlsTimer();
			}
		}
	}
	
	protected boolean isControlsVisible()
	{
		return _isControlsVisible;
	}
	
	/**
	 * Restarting the timer removes any pending run first, so only one hide is ever queued.
	 */
	protected void startAutoHideControlsTimer()
	{
		stopAutoHideControlsTimer();
    	autoHideControlsTimerHandler.postDelayed(autoHideControlsTimerRunnable, 5000);
	}
	
	protected void stopAutoHideControlsTimer()
	{
    	autoHideControlsTimerHandler.removeCallbacks(autoHideControlsTimerRunnable);
	}
	
	protected PTZController ptzController = null;
	
	/**
	 * Holding a PTZ button stops auto-hide, and releasing restarts it, so the controls stay up
	 * while the camera moves.
	 */
	protected void callPTZCommand(String name, String event)
	{
		if (ptzController != null && name != null && event != null)
		{
			if (event.compareTo("mousedown") == 0)
				stopAutoHideControlsTimer();
			else
				startAutoHideControlsTimer();
			
			ptzController.callCommand(name, event);
		}
	}
	
	/**
	 * Lists over 100 cameras are cut to just the requested one, which is empty if it is absent.
	 * Shorter lists are returned as the same array object.
	 */
	public static JSONArray getCamerasForIntent(JSONArray cameras, int requestedCameraId)
	{
		JSONArray c = cameras;
		
		// a long list keeps only the requested camera
		if ( c.length() > 100 )
		{
			c = new JSONArray();
			
			for(int i = 0; i < cameras.length(); ++i)
			{
				JSONObject camera = cameras.optJSONObject(i);
				
				if ( camera != null && camera.optInt("CameraID") == requestedCameraId)
				{
					c.put(camera);
					break;
				}
			}
		}
		
		return c;
	}
	
	/**
	 * The label and size match the speed popup's buttons: 14 sp at 1x and above, 12 sp below.
	 */
	protected void updateSpeedButton()
	{
		Button speedButton = (Button) findViewById(R.id.speed_button);
		speedButton.setText( getSpeedAsText(translationSpeed) );
		
		if (translationSpeed >= 1.0)
			speedButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		else
			speedButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
	}
	
	protected String getSpeedAsText(double speedValue)
	{
		// Speeds below 1 show as a reciprocal and others are truncated: 0.5 gives "x1/2", 4 gives
		// "x4", 1.5 gives "x1".
		String speed = speedValue < 1 ? "1/" + (int)(1.0 / speedValue) : "" + (int)speedValue;
		return "x" + speed;
	}
	
	/**
	 * Returns the selected camera object, or null when the list or index is invalid.
	 */
	public JSONObject getCamera()
	{
		if (cameras != null && currentCameraNumber >= 0 && currentCameraNumber < cameras.length())
		{
			return cameras.optJSONObject(currentCameraNumber);
		}
		return null;
	}
	
	/**
	 * Speeds outside [1/max, max] are ignored; with max 8, that is 0.125 to 8. The new speed is
	 * applied by replaying the archive from 2 s before the current position without clearing the
	 * timeline.
	 */
	private void updateTranslationSpeed(float speed)
	{
		if (speed > mobileMaxSpeed || speed < 1 / mobileMaxSpeed)
			return;
		
		translationSpeed = speed;
		
		updateSpeedButton();
		startAutoHideControlsTimer();
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(serverDateTime);
		calendar.add(Calendar.SECOND, -2);
		playCameraArchive(calendar.getTime(), false);
	}
	
	/**
	 * Wires the player's events back into this activity. Ready clears the watchdog and the error
	 * count. An error resets the zoom and runs onCameraError. Play start removes the spinner and,
	 * if the controls are up, restarts auto-hide. Buffering is ignored.
	 */
	private void createCameraPlayer()
	{
		if (cameraPlayer == null)
		{
			cameraPlayer = new CameraPlayer(this);
			
			cameraPlayer.onReadyListener = new CameraPlayer.OnReadyListener()
			{
				@Override
				public void onReady()
				{
					SupportRequestActivity.addLogMessage("cameraPlayer.onReadyListener");
					videoTimeoutTimerHandler.removeCallbacks(videoTimeoutTimerRunnable);
					cameraErrorNumber = 0;
				}
			};
			
			cameraPlayer.onErrorListener = new CameraPlayer.OnErrorListener()
			{
				@Override
				public void onError()
				{
					SupportRequestActivity.addLogMessage("cameraPlayer.onErrorListener");
					cameraPlayer.changeScale(0, 0, 0);
					onCameraError();
				}
			};
			
			cameraPlayer.onPlayStartedListener = new CameraPlayer.OnPlayStartedListener()
			{
				@Override
				public void onPlayStarted()
				{
					if (isControlsVisible())
						startAutoHideControlsTimer();
					
					if (cameraProgressBar != null)
						((RelativeLayout) findViewById(R.id.main_layout)).removeView(cameraProgressBar);
				}
			};
			
			cameraPlayer.onBufferingStartedListener = new CameraPlayer.OnBufferingStartedListener()
			{
				@Override
				public void onBufferingStarted(boolean isOn)
				{
				}
			};
		}
	}
	
	protected void updateZoomButton(boolean isEnabled)
	{
	}
}

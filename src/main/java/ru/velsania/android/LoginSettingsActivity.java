/*
 * Shows the accounts saved under the "loginSettings" key of the "UserInfo" preferences as rows,
 * and lets the user switch to, add, edit or delete one. reloadItems parses the stored JSON array
 * and builds one row per entry: a marker icon, a name label, an edit button and a delete button,
 * each tagged with the entry's array index. Each click handler re-reads the stored array and looks
 * the entry up by that index, so a tag is only meaningful while the stored order matches the rows
 * on screen. Adding and editing open LoginSettingsFormActivity with request code 1, and its return
 * triggers reloadItems. addLogin is the shared static routine that rewrites the stored array for
 * both this screen and the form.
 */
package ru.velsania.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginSettingsActivity extends NavActivity {

	/**
	 * Set in onCreate so listeners and dialogs can reach the activity.
	 */
	private LoginSettingsActivity thisActivity=null;
	
	private ListView listView=null;
	private ArrayList<String> listItems = new ArrayList<String>();
	private ArrayAdapter<String> listAdapter=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity=this;
		
		// The add button opens the form with no extras, so the form treats the entry as new;
		// request code 1 makes onActivityResult rebuild the list afterwards.
		findViewById(R.id.add_login_button).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						
						final Intent i = new Intent(thisActivity, LoginSettingsFormActivity.class);
		        		startActivityForResult(i, 1);
					}
				});
				
		
		reloadItems();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only the request code is checked, not resultCode, so the list is rebuilt even when the
	    // form was closed with its back button; the add and edit launches both use code 1.
	    if (requestCode == 1) {
	    	reloadItems();
	    }
	}
	
	
	/**
	 * Clears the list container and rebuilds one row plus one divider per stored entry. An empty
	 * setting leaves the list empty. A JSONException is printed and stops building at the failing
	 * entry, keeping the rows already added.
	 */
	protected void reloadItems() {
		LinearLayout listLayout = (LinearLayout)findViewById(R.id.list_layout);
		// Removing the old views first stops repeated reloads from duplicating rows.
		if(listLayout!=null) listLayout.removeAllViews();
		
		// Аккаунты пользователя
		SharedPreferences sprefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		// The default "" stands for "no saved accounts" and skips parsing entirely.
		String loginSettings = sprefs.getString("loginSettings", "").toString();

		if(loginSettings.length()>0) {
			

			try {
				JSONArray jSettings = new JSONArray(loginSettings); 
				
				for(int i=0; i<jSettings.length(); i++) {
					JSONObject li = jSettings.getJSONObject(i);
					
					LinearLayout line = new LinearLayout(this);
		        	line.setOrientation(LinearLayout.HORIZONTAL);
		        	line.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		        	
		        	listLayout.addView(line);
		        	
		        	ImageView ivIcon = new ImageView(thisActivity);
		        	
		        	ivIcon.setColorFilter(getResources().getColor(R.color.search_view_hint_color));
		        	ivIcon.setAdjustViewBounds(true);
		        	ivIcon.setScaleType(ScaleType.FIT_END);
		        	ivIcon.setImageResource(R.drawable.next_icon);
		        	
		        	LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        	lpIcon.gravity=Gravity.CENTER_VERTICAL;
		        	// Density converts dp to pixels: at density 2.0 the 10 dp margin becomes 20 px
		        	// and the 16 dp icon height becomes 32 px.
		        	lpIcon.rightMargin=(int)(10*getResources().getDisplayMetrics().density);
		        	lpIcon.height=(int)(16*getResources().getDisplayMetrics().density);
		        	
		        	ivIcon.setLayoutParams(lpIcon);
		        	
		        	line.addView(ivIcon);
		        	
		        	// For accounts other than the current session login (compared ignoring case),
		        	// the icon is made INVISIBLE rather than removed, so it keeps its space and
		        	// all names start at the same offset.
		        	if(li.getString("login").compareToIgnoreCase(APIClient.getSessionLogin())!=0) ivIcon.setVisibility(View.INVISIBLE);
		        	
		    			TextView tvName=new TextView(this);
			        	// The tag carries the entry's position in the stored array, which the
			        	// click handler uses to find the entry again.
			        	tvName.setTag(i);
		        		tvName.setOnClickListener(new View.OnClickListener() {
		        					public void onClick(View view) {
		        						
		        						
		        						// The index refers to the array as it was when the row was
		        						// built; the stored array is re-read here.
		        						int ind = (Integer)view.getTag();
		        						Log.d("", "index="+ind);
		        						
		        						// Аккаунты пользователя
		        						SharedPreferences sprefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		        						SharedPreferences.Editor editor = sprefs.edit();
		        						String loginSettings = sprefs.getString("loginSettings", "").toString();

		        						if(loginSettings.length()>0) {
		        							

		        							try {
		        								JSONArray jSettings = new JSONArray(loginSettings); 
		        								
		        								// Guards against the stored array having become
		        								// shorter than the index since the rows were built.
		        								if(ind < jSettings.length()) {
		        									JSONObject loginSetting = jSettings.getJSONObject(ind);
		        									// getString throws JSONException when the key is
		        									// missing, so an entry without "name" is not
		        									// switched to.
		        									loginSetting.getString("name");
		        									String login = loginSetting.getString("login");
		        									String password = loginSetting.getString("password");
		        									
		        									// The chosen credentials overwrite the active
		        									// "login" and "password". They are committed
		        									// synchronously before relogin runs and this screen
		        									// closes.
		        									editor.putString("login", login);
		        									editor.putString("password", password);
		        									editor.commit();
		        									
		        									CameraScrollviewActivity.relogin(0, 0, true, true, 0, 0);
		        									finish();
		        								}
		        								
		        							} catch (JSONException e) {
		        								e.printStackTrace();
		        							}
		        							
		        						}
		        					}
		        		});
		        		
		        		tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		        		tvName.setTextColor(getResources().getColor(R.color.title_color));
		        		tvName.setSingleLine();
		                tvName.setText(li.getString("name"));
		        		
		                LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        		// Weight 1 gives the name all leftover width, which pushes the two buttons
		        		// to the right edge.
		        		lParams1.weight = 1;
		        		lParams1.gravity=Gravity.CENTER_VERTICAL;
		        		tvName.setLayoutParams(lParams1);
		        		
		        		line.addView(tvName);
		        		
		        		
		        		ImageButton bEdit = new ImageButton(this);
		        		bEdit.setPadding(0, 0, 0, 0);
		        		bEdit.setImageResource(R.drawable.uc_edit);
		        		bEdit.setBackgroundColor(0x00000000);
		        		bEdit.setScaleType(ScaleType.FIT_XY);
		        		// 48 dp in pixels, shared by the edit and delete buttons.
		        		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
		        		
		        		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(size, size);
		        		lParams.setMargins(0, 0, 0, 0);
		        		lParams.gravity=Gravity.CENTER_VERTICAL;
		        		bEdit.setLayoutParams(lParams);
		        		
		        		line.addView(bEdit);
		        		
		        		bEdit.setTag(i);
		        		bEdit.setOnClickListener(new View.OnClickListener() {
		        					public void onClick(View view) {
		        						
		        						
		        						int ind = (Integer)view.getTag();
		        						SharedPreferences sprefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		        						sprefs.edit();
		        						String loginSettings = sprefs.getString("loginSettings", "").toString();

		        						if(loginSettings.length()>0) {
		        							

		        							try {
		        								JSONArray jSettings = new JSONArray(loginSettings); 
		        								
		        								if(ind < jSettings.length()) {
		        									JSONObject loginSetting = jSettings.getJSONObject(ind);
		        									String name = loginSetting.getString("name");
		        									String login = loginSetting.getString("login");
		        									String password = loginSetting.getString("password");
		        									
		        									// The current values travel as extras; the form
		        									// treats a non-empty old name and login as an
		        									// existing entry to replace on save.
		        									final Intent i = new Intent(thisActivity, LoginSettingsFormActivity.class);
		        									i.putExtra("name", name);
		        									i.putExtra("login", login);
		        									i.putExtra("password", password);
		        					        		startActivityForResult(i, 1);
		        								}
		        								
		        							} catch (JSONException e) {
		        								e.printStackTrace();
		        							}
		        							
		        						}
		        					}
		        		});
		        		
		        		
		        		ImageButton bDel = new ImageButton(this);
		        		bDel.setPadding(0, 0, 0, 0);
		        		bDel.setImageResource(R.drawable.uc_delete);
		        		bDel.setBackgroundColor(0x00000000);
		        		bDel.setScaleType(ScaleType.FIT_XY);
		        		
		        		lParams = new LinearLayout.LayoutParams(size, size);
		        		// The 10 here is in raw pixels and is not scaled by density, unlike the
		        		// other spacing in the row.
		        		lParams.setMargins(10, 0, 0, 0);
		        		lParams.gravity=Gravity.CENTER_VERTICAL;
		        		bDel.setLayoutParams(lParams);
		        		
		        		line.addView(bDel);
		        		
		        		bDel.setTag(i);
		        		bDel.setOnClickListener(new View.OnClickListener() {
		        					public void onClick(View view) {
		        						
		        						
		        						// Declared final so the dialog's button listener can
		        						// capture it.
		        						final int index = (Integer)view.getTag();

		        				        AlertDialog alertDialog = new AlertDialog.Builder(thisActivity).create();
		        				        alertDialog.setTitle("");
		        				        alertDialog.setMessage(getResources().getString(R.string.delete_account_confirmation));
		        				        // Not cancelable, so only the Delete or Cancel button
		        				        // closes the dialog.
		        				        alertDialog.setCancelable(false);
		        				        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
		        		          	   public void onClick(DialogInterface dialog, int which) {
		        		          		 
				        		          		 // Аккаунты пользователя
				        						SharedPreferences sprefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
				        						sprefs.edit();
				        						String loginSettings = sprefs.getString("loginSettings", "").toString();

				        						if(loginSettings.length()>0) {
				        							

				        							try {
				        								JSONArray jSettings = new JSONArray(loginSettings); 
				        								
				        								if(index < jSettings.length()) {
				        									JSONObject loginSetting = jSettings.getJSONObject(index);
				        									String name = loginSetting.getString("name");
				        									String login = loginSetting.getString("login");
				        									String password = loginSetting.getString("password");
				        									
				        									// With remove set, addLogin drops every stored entry
				        									// whose name and login both match ignoring case, and
				        									// appends nothing.
				        									addLogin(thisActivity, name, login, password, true);
				        									
				        									// Deleting another account only refreshes the list.
				        									// Deleting the current session's account clears the
				        									// active credentials and autologin, logs out through
				        									// the main screen and closes this one.
				        									if(login.compareToIgnoreCase(APIClient.getSessionLogin())!=0) reloadItems();
				        									else {
				        										getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
				        										SharedPreferences.Editor uiEditor = sprefs.edit();
				        										
				        										uiEditor.putString("login", "");
				        										uiEditor.putString("password", "");
				        										uiEditor.putBoolean("autologin", false);
				        										uiEditor.commit();
				        										
				        										CameraScrollviewActivity.thisActivity.logout();
				        										
				        										finish();
				        									}
				        								}
				        								
				        							} catch (JSONException e) {
				        								e.printStackTrace();
				        							}
				        							
				        						}
		        		          			   
		        		          	   }
		        				        }); 
		        				        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		        		          	   public void onClick(DialogInterface dialog, int which) {
		        		          		 
		        		          			   
		        		          	   }
		        				        }); 
		        				        alertDialog.show();   
		        						
		        					}
		        		});
		        		
		        		View lineLayout = new View(thisActivity);
		        		
		        		// A 1 dp high divider with 10 dp of space above and below separates
		        		// consecutive rows.
		        		lParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(1*getResources().getDisplayMetrics().density));
		        		lParams.topMargin=(int)(10*getResources().getDisplayMetrics().density);
		        		lParams.bottomMargin=(int)(10*getResources().getDisplayMetrics().density);
		        		
		        		// Opaque light gray (alpha ff).
		        		lineLayout.setBackgroundColor(0xffc7c7c7);
		        		lineLayout.setLayoutParams(lParams);
		        		
		        		listLayout.addView(lineLayout);
				}

				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}

	
	
	public void onClick(View view) {
		((Integer)view.getTag()).intValue();
		
	}
	
	
	/**
	 * Rewrites the stored array. It copies every entry except those whose name and login both
	 * equal the arguments (ignoring case), then appends a new entry unless remove is set. A
	 * JSONException is printed and leaves the stored value unchanged, because commit is never
	 * reached.
	 */
	public static void addLogin(Context context, String name, String login, String password, boolean remove) {
		
		
		// Аккаунты пользователя
		SharedPreferences sprefs = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sprefs.edit();

		
		try {
			JSONArray jLoginSettings;
			
			jLoginSettings = new JSONArray(); 
			String loginSettings = sprefs.getString("loginSettings", "").toString();

			if(loginSettings.length()>0) {
				JSONArray jSettings = new JSONArray(loginSettings); 

				for(int i=0; i<jSettings.length(); i++) {
					
					JSONObject loginSetting = jSettings.getJSONObject(i);
					
					String lnm = loginSetting.getString("name");
					String lln = loginSetting.getString("login");
					
					// An empty name together with a login already stored forces remove, so nothing
					// new is appended. Example: stored [{name:"Home",login:"a"}], called with name
					// "" and login "A": remove becomes true, "Home" is kept because the names
					// differ, and the array is unchanged.
					if((name==null || name.length()==0) && lln.compareToIgnoreCase(login)==0) remove=true;
					
					// Оставляем все записи, кроме совпадающей по имени и логину
					if(!(lnm.compareToIgnoreCase(name)==0 && lln.compareToIgnoreCase(login)==0)) jLoginSettings.put(loginSetting);
					
					
					
				}
			}
				
			if(!remove) {
				JSONObject loginSetting = new JSONObject();
				// An empty or null name falls back to the login as the display name.
				loginSetting.put("name", (name==null || name.length()==0)?login:name);
				loginSetting.put("login", login);
				loginSetting.put("password", password);

				// The new entry is appended at the end. After an edit (remove old, then add) the
				// account therefore moves to the last row and the indexes of later rows shift by
				// one.
				jLoginSettings.put(loginSetting);
			}
			
			editor.putString("loginSettings", jLoginSettings.toString());
			// commit writes synchronously, so a reloadItems call right after this sees the new
			// array.
			editor.commit();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected int getLayoutResourceID() {
		return R.layout.activity_login_settings;
	}

}

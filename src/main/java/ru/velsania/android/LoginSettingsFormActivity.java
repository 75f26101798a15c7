/*
 * A form for adding or editing one saved account. onCreate fills in the fields from the name,
 * login and password extras and keeps them as the old values. Save trims all three fields,
 * requires each to be non-empty, and runs LoginTask in the background behind a non-cancelable
 * progress dialog. The task checks the entered credentials with APIClient.login and then logs back
 * in with the session credentials it captured first. On success, onPostExecute removes the old
 * entry when editing, stores the new one through LoginSettingsActivity.addLogin and closes the
 * form; otherwise it shows the error.
 */
package ru.velsania.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

public class LoginSettingsFormActivity extends Activity {

	/**
	 * These defaults are replaced in onCreate by the intent extras, which are null when the form
	 * is opened for adding.
	 */
	protected String oldName = "";
	protected String oldLogin = "";
	protected String oldPassword = "";
	
	protected ProgressDialog pd = null;
	protected Activity thisActivity = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_login_settings_form);
		thisActivity=this;

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
								SettingsActivity.hideKeyboard(thisActivity);

								thisActivity.finish();
			}
		});
		
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
				
						SettingsActivity.hideKeyboard(thisActivity);
				
						// Получаем данные с полей
				        EditText etName=(EditText) findViewById(R.id.login_name); 
				        String name = etName.getText().toString().trim();

				        EditText etLogin=(EditText) findViewById(R.id.login_login); 
				        String login = etLogin.getText().toString().trim();

				        EditText etPassword=(EditText) findViewById(R.id.login_password); 
				        // The password is trimmed as well, so leading and trailing spaces are
				        // never saved.
				        String password = etPassword.getText().toString().trim();
				        				        
						if(name!=null && name.length()>0 && 
							login!=null && login.length()>0 && 
							password!=null && password.length()>0	
						) {
						
							showProgress(true);
							LoginTask loginTask = new LoginTask();
							loginTask.name = name;
							loginTask.login = login;
							loginTask.password = password;
							
							// From Honeycomb on, plain execute() runs tasks one at a time; the
							// thread pool executor lets this task run alongside other AsyncTasks.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
								loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
				                } else {
				                	loginTask.execute((Void) null);
				                }
					        
						} else {
			        			new AlertDialog.Builder(thisActivity)
			        		            .setTitle("")
			        		            .setMessage(getResources().getString(R.string.fill_all_fields))
			        		            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			        		                public void onClick(DialogInterface dialog, int which) { 
			        		                }
			        		             })
			        		             .show(); 
						}
						
					}
		});
		
		Intent i = getIntent();
		String name = i.getStringExtra("name");
		String login = i.getStringExtra("login");
		String password = i.getStringExtra("password");

		oldName = name;
		oldLogin = login;
		oldPassword = password;
		
		if(name!=null) {
			EditText et=(EditText) findViewById(R.id.login_name);
			et.setText(name);
		}

		if(login!=null) {
			EditText et=(EditText) findViewById(R.id.login_login);
			et.setText(login);
		}
		
		if(password!=null) {
			EditText et=(EditText) findViewById(R.id.login_password);
			et.setText(password);
		}
		
		// Created once and reused: showProgress shows it and later hides it, and onDestroy
		// dismisses it.
		pd = new ProgressDialog(this, R.style.ProgressDialogTheme);
		pd.setMessage(getResources().getString(R.string.please_wait));
		pd.setCancelable(false);
		
		 
		pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
	}
	
	@Override
	protected void onDestroy() {
		// The dialog is only hidden after a save, so its window is released here.
		pd.dismiss();
		super.onDestroy();
	}

	 // Показать "крутилку" при прогрессе
    protected void showProgress(final boolean show) {
    	if(show)pd.show();
    	else new Handler().postDelayed(new Runnable() { 
		    @Override 
		    public void run() {        
		        pd.hide();
		    } 
		}, 100);
    }	
    
    
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {

		public String name="";
		public String login="";
		public String password="";

		/**
		 * Stays null when the check passes; any non-null text blocks the save and becomes the
		 * message shown.
		 */
		protected String loginError = null;

		@Override 
		protected Boolean doInBackground(Void... params) { 
			
			String currentLogin = APIClient.getSessionLogin();
			String currentPassword = APIClient.getSessionPassword();
			
			StringBuilder sError = new StringBuilder();
			
			// A failed check blocks the save; one with no error text shows a general message.
			if(!APIClient.login(login, password, null, sError)) loginError = sError.toString().isEmpty() ? getResources().getString(R.string.login_failed) : sError.toString();
			
			// The previous session is restored with the credentials captured before the check,
			// whether or not the check passed; its result is not used.
			APIClient.login(currentLogin, currentPassword, null, sError);
			
			return true;
		}

		protected void onPostExecute(final Boolean success) {

			
			showProgress(false);
			

			if(loginError==null) {
				// Удаляем старую запись, если есть
				if(oldName!=null && oldName.length()>0 && oldLogin!=null && oldLogin.length()>0) {
					LoginSettingsActivity.addLogin(thisActivity, oldName, oldLogin, password, true);
				}
				// Добавляем запись
				LoginSettingsActivity.addLogin(thisActivity, name, login, password, false);
				finish();
			} else {
				new AlertDialog.Builder(thisActivity)
		                .setTitle("")
		                .setMessage(loginError)
		                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) { 
		                    }
		                 })
		                 .show(); 
			}
			
		}

		@Override 
		protected void onCancelled() { 
			// If the task is cancelled, this still hides the progress dialog so it does not stay
			// on screen.
			showProgress(false); 
		}
	}    
}

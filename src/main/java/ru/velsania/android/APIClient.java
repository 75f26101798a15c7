/*
 * Static client for a camera server's HTTP API. Each public call builds a list of form fields,
 * usually led by the current SessionID, and POSTs it to a path on the server chosen by
 * setServerAddress, returning the parsed JSON object or array. Session state lives in static
 * fields shared by every call: setServerAddress picks the scheme and host, login or
 * loginWithSessionID fill the session ID, and logout clears it, so the address and a login are
 * expected before the other calls. Most calls go through requestPath, which adds client fields,
 * logs the exchange and, on an expired-session reply, logs in again with the stored credentials
 * and repeats the request once. Failures are mostly absorbed into null, false, 0 or -1 results,
 * and some methods append server error text to a caller's StringBuilder.
 */
package ru.velsania.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.yandex.metrica.YandexMetrica;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class APIClient {
	// server response error codes
	public final static int RESPONSE_ERROR_EXPIRED_SESSION = 2;
	// default login/password for testing
	public static final String demoLogin = "demo2";
	public static final String demoPassword = "DEMO_PASSWORD";
	// default server address
	public final static String demoServerAddress = "videoserver.example";
	// features status
	public static final boolean ENABLE_SUPPORT = true;
	public static final boolean SHOW_NOTIFICATIONS_MODE_BUTTON = false;
	public static final boolean SCROLL_ON_LOGIN_SCREEN_ENABLED = true;
	// user session data
	private static String sessionLogin = null;
	private static String sessionPassword = null;
	private static String sessionToken = null;
	private static String sessionID = null;
	/**
	 * Scheme and host are written only by setServerAddress, which resets the scheme to http before
	 * the server's settings reply may replace it; every request URL is built as scheme + "://" +
	 * address + path.
	 */
	private static String sessionServerScheme = "http";
	private static String sessionServerAddress = null;
	/**
	 * When non-null, requestPath adds this value as a UserAgent field to every request it sends.
	 */
	public static String userAgent = null;
	/**
	 * Last non-empty token given to setPushToken; the device-alarm calls send it along with the
	 * session.
	 */
	public static String pushToken = null;

	/**
	 * Read-only views of session state; the values change only through login, loginWithSessionID,
	 * logout and setServerAddress.
	 */
	public static String getSessionID() {
		return sessionID;
	}
	public static String getSessionLogin() {
		return sessionLogin;
	}
	public static String getSessionPassword() {
		return sessionPassword;
	}
	public static String getSessionToken() {
    	return sessionToken;
	}
	public static String getSessionServerAddress() {
		return sessionServerAddress;
	}
	public static String getSessionServerScheme() { return  sessionServerScheme; }
	
	/**
	 * JSON reply of /api/settings kept by setServerAddress; it is reset to null each time the
	 * address changes and stays null if that request fails or returns no JSON object.
	 */
	public static JSONObject settings = null;

    /**
     * Classifies the device by physical screen diagonal rather than by pixel count: width and
     * height in pixels are divided by the per-axis dpi to get inches. For example, 1080x1920
     * pixels at 440 dpi gives about 2.45 by 4.36 inches, a diagonal near 5.0, so the result is
     * false; 6.5 inches or more counts as a tablet.
     */
    public static boolean isTablet(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float yInches= metrics.heightPixels/metrics.ydpi;
        float xInches= metrics.widthPixels/metrics.xdpi;
        double diagonalInches = Math.sqrt(xInches*xInches + yInches* yInches);

        return diagonalInches >= 6.5;
    }

	/**
	 * Sends a request to the current session server; every endpoint method except the feedback
	 * upload goes through this overload.
	 */
	private static Object requestPath(String path, List<NameValuePair> params, StringBuilder errorMessage)
	{
		return requestPath(path, params, errorMessage, sessionServerScheme, sessionServerAddress);
	}

	/**
	 * Core request path shared by almost every endpoint. The params list is extended in place with
	 * client fields and then sent as a UTF-8 form-encoded POST; the reply is parsed by
	 * parseServerResponse. If the reply is a JSON object whose ErrorCode equals
	 * RESPONSE_ERROR_EXPIRED_SESSION while a session exists, it logs in again with the stored
	 * credentials, swaps in the new SessionID and resends once. Exceptions are caught, logged and
	 * reported as text appended to errorMessage, so errorMessage must not be null; the result is
	 * then null.
	 */
	private static Object requestPath(String path, List<NameValuePair> params, StringBuilder errorMessage, String serverScheme, String serverAddress)
	{
		// When a user agent is set, a null list is replaced by a fresh one so the field can still
		// be sent.
		if (userAgent != null) {
			if (params == null) {
				params = new ArrayList<NameValuePair>(1);
			}
			params.add(new BasicNameValuePair("UserAgent", userAgent));
		}

		// Language and device ID are added only when a list exists; every caller in this class
		// passes a non-null list, so in practice they go with every request. The device ID comes
		// from the UserInfo preferences and is sent as an empty string when none is stored.
		if (params != null) {
			String langID = getAppLangID();
			if (langID != null) {
				params.add(new BasicNameValuePair("lang", langID));
			}
			String deviceID = VideoApp.getAppContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("deviceID", "").toString();
			params.add(new BasicNameValuePair("DeviceID", deviceID));
		}

		Log.d("APIClient.requestPath", "path: " + path + ", server: " + serverAddress);
		// The full URL is recorded in the support log, which parseServerResponse later pairs with
		// the response body.
		SupportRequestActivity.addLogMessage("HTTP_REQUEST=" + serverScheme + "://" + serverAddress + path);
		HttpClient httpcl = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(serverScheme + "://" + serverAddress + path);
		Object result = null;
		try
		{
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			result = parseServerResponse(httpcl.execute(httppost).getEntity());
			// The renewal condition needs sessionID to be non-null; login clears sessionID before
			// sending its own /api/login request, so a nested expired-session reply to the login
			// itself cannot trigger another login and recurse.
			if (result != null && result instanceof JSONObject
					&& !((JSONObject)result).isNull("ErrorCode")
					&& ((JSONObject)result).getInt("ErrorCode") == RESPONSE_ERROR_EXPIRED_SESSION
					&& sessionID != null)
			{
				// login replaces sessionID and, on success, stores the same credentials again, so
				// later requests use the renewed ID.
				if (login(sessionLogin, sessionPassword, sessionToken, errorMessage))
				{
					// iteratively search for SessionID field and update it
					if (params != null && sessionID != null)
					{
						// Only the first SessionID field is replaced, by removing it and appending
						// the new one at the end of the list; field order in the form body does
						// not matter to the encoding.
						for (int i = 0; i < params.size(); i++)
							if (params.get(i).getName() == "SessionID")
							{
								params.remove(i);
								params.add(new BasicNameValuePair("SessionID", sessionID));
								break;
							}
					}
					// The same HttpPost and client are reused for the single retry; a second
					// expired-session reply is returned as is, without another attempt.
					httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					result = parseServerResponse(httpcl.execute(httppost).getEntity());
				};
			}
		}
		catch(Exception ex)
		{
			Log.e("APIClient.requestPath", "Error: " + ex.getMessage());
			SupportRequestActivity.addLogMessage("HTTP_ERROR=" + ex.getMessage());
			// The appended text is a no-connection message followed by the exception text in
			// parentheses; callers that pass their own builder may show it to the user.
			errorMessage.append("Нет соединения с сервером (" + ex.getMessage() + ")");
		}
		return result;
	}

	/**
	 * Maps the default locale to a short language code for the lang field. getDisplayLanguage
	 * names the language in the default locale itself, so a Russian device yields "русский" and
	 * becomes "ru", and a Spanish one yields "español" and becomes "es". Any other language falls
	 * back to the two-letter ISO code from getLanguage, for example "de".
	 */
	public static String getAppLangID() {
		String lang = Locale.getDefault().getDisplayLanguage();
		if (lang != null) {
			lang = lang.toLowerCase();
			switch (lang) {
				case "english":
					lang = "en";
					break;
				case "русский":
					lang = "ru";
					break;
				case "español":
					lang = "es";
					break;
				default:
					lang = Locale.getDefault().getLanguage();
			}
		}
		return lang;
	}

	public static void setServerAddress(String serverAddress)
	{
		// Resetting first ensures settings and scheme never describe the previous server, even
		// when the settings request fails.
		settings = null;
		sessionServerScheme = "http";
		if (serverAddress != null) {
			sessionServerAddress = IDN.toASCII(serverAddress);

			List<NameValuePair> params = new ArrayList<NameValuePair>(0);
			StringBuilder errorMessage = new StringBuilder();
			try {
				// The settings request is sent before any login, so it carries only the client
				// fields requestPath adds; a reply that is a JSON array raises a cast exception,
				// which the empty catch absorbs.
				JSONObject jsonSettings = (JSONObject) APIClient.requestPath("/api/settings", params, errorMessage);
				if (jsonSettings != null) {
					if (!jsonSettings.isNull("APIHost")) {
						String serverAddressResult = jsonSettings.getString("APIHost");
						// Only a non-empty prefix before "://" replaces the scheme; a reply such
						// as "://host" keeps http and uses "host" as the address.
						int schemeSeparatorPos = serverAddressResult.indexOf("://");
						if (schemeSeparatorPos >= 0)
						{
							String serverSchemeResult = serverAddressResult.substring(0, schemeSeparatorPos);
							if (serverSchemeResult != null && serverSchemeResult.length() > 0)
								sessionServerScheme = serverSchemeResult;
							serverAddressResult = serverAddressResult.substring(schemeSeparatorPos + "://".length());
						}
						sessionServerAddress = serverAddressResult;
					} else if (!jsonSettings.isNull("Error")) {
						errorMessage.append(jsonSettings.getString("Error"));
					}
					// The whole settings object is kept whether or not it contained APIHost.
					settings = jsonSettings;
				}
			} catch (Exception e) {
			}
		}
		else {
			sessionServerAddress = null;
		}
	}

	/**
	 * Generic form POST to an arbitrary URL, bypassing requestPath, so no session renewal, client
	 * fields or JSON parsing happen. Names and values are URL-encoded in UTF-8 and joined as
	 * a=1&b=2; a pair with a null value makes the encoder throw, and any exception makes the
	 * method return null. The body is returned as one string with line breaks removed, because
	 * readLine drops them before appending.
	 */
	public static String httpPostRequest(String url, List<NameValuePair> pairs) {
		String response = null;
		try {
			StringBuilder sbParams = new StringBuilder();
			boolean bFirst = true;
			for (NameValuePair pair : pairs) {
				if (bFirst) {
					bFirst = false;
				} else {
					sbParams.append("&");
				}
				sbParams.append(URLEncoder.encode(pair.getName(), "UTF-8"));
				sbParams.append("=");
				sbParams.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			// After URL encoding the body holds only ASCII characters, so the platform default
			// charset gives the same bytes as UTF-8 and the Content-Length matches.
			byte[] data = sbParams.toString().getBytes();

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// 30-second limits on connecting and on each read keep a stalled server from blocking
			// the caller indefinitely.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Length", Integer.toString(data.length));
			conn.setUseCaches(false);
			System.setProperty("java.net.preferIPv4Stack", "true");
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.close();
			int responseCode = conn.getResponseCode();
			String responseMessage = conn.getResponseMessage();
			InputStream inputStream;
			// Status codes of 400 and above come with the error stream, so the server's error body
			// is returned as the response text instead of raising an exception.
			if (responseCode >= 400) {
				inputStream = conn.getErrorStream();
			} else {
				inputStream = conn.getInputStream();
			}
			Log.d("httpPostRequest", "code = " + responseCode + " | message = " + responseMessage);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(inputStream));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			in.close();
			response = sb.toString();
			Log.d("httpPostRequest", response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Turns a response entity into a JSON value. The body is read as text and passed through
	 * UnescapeString.unescape_perl_string before parsing, and the whole text goes to the support
	 * log while the debug log shows it only when it has at most 256 characters. After trimming, a
	 * body starting with '[' becomes a JSONArray and one starting with '{' a JSONObject; a null
	 * entity, an empty body or any other first character gives null, and malformed JSON throws to
	 * the caller.
	 */
	private static Object parseServerResponse(HttpEntity entity) throws Exception
	{
		if (entity != null) {
			String entityText = UnescapeString.unescape_perl_string(EntityUtils.toString(entity));
			Log.d("APIClient.requestPath", "response=" + (entityText.length() <= 256 ? entityText : "<too long>"));
			SupportRequestActivity.addLogMessage("HTTP_RESPONSE=" + entityText);
			if (!entityText.isEmpty())
			{
				entityText = entityText.trim();
				char firstChar = entityText.charAt(0);
				if (firstChar == '[') {
					return new JSONArray(entityText);
				}
				firstChar = entityText.charAt(0);
				if (firstChar == '{') {
					return new JSONObject(entityText);
				}
			}
		}
		return null;
	}

    /**
     * Asks the server to start password recovery for an email address; true only when the reply's
     * Result equals 1. Server error text is collected in a local builder that the caller never
     * sees, and any failure gives false.
     */
    public static boolean requestPasswordRecovery(String userEmail)
    {
    	boolean res = false;
    	List<NameValuePair> params = new ArrayList<NameValuePair>(2);
    	params.add(new BasicNameValuePair("Email", userEmail));
    	JSONObject jsonObj = null;
    	StringBuilder errorMessage = new StringBuilder();
		try {
			jsonObj = (JSONObject) APIClient.requestPath("/api/remember", params, errorMessage);
	        if (jsonObj != null) {
	        	if (!jsonObj.isNull("Result")) {
		        	final int result = jsonObj.getInt("Result");
		        	res = (result == 1);
	        	}
	        	else if (!jsonObj.isNull("Error")) {
	        		final String error = jsonObj.getString("Error");
	        		errorMessage.append(error);
	        	}
	        }
		} catch (Exception ex) {
		}
		return res;
    }

    /**
     * Password login that establishes the session. sessionID is cleared first, so a failed attempt
     * leaves no session, and this also keeps requestPath from retrying the login request itself.
     * With no SessionID in the reply, message receives either the marker AuthTokenRequired (plus a
     * newline and the server error, if any) when the server wants a second factor, or just the
     * server error. On success the ID and credentials are stored for later renewal, and message
     * may receive "ChangeLoginPasswordURL=" followed by the URL for the caller to act on.
     */
    public static boolean login(String login, String password, String authToken, StringBuilder message) {
        sessionID = null;

        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("Login", login));
        params.add(new BasicNameValuePair("Password", password));
    	// The token field is sent only when a non-empty token is given; null and "" both omit it.
    	if (authToken != null && authToken.length() > 0)
    		params.add(new BasicNameValuePair("AuthToken", authToken));
        JSONObject jsonObj = null;
        try {
        	jsonObj = (JSONObject) APIClient.requestPath("/api/login", params, message);
	        if (jsonObj == null) {
	        	return false;
	        }
	        // A reply without SessionID is always a failure, whatever else it contains.
	        if (jsonObj.isNull("SessionID")) {
		        if (!jsonObj.isNull("AuthTokenRequired") && jsonObj.optInt("AuthTokenRequired") == 1) {
		        	message.append("AuthTokenRequired");
		        	if (!jsonObj.isNull("Error")) {
		        		final String error = jsonObj.getString("Error");
		        		message.append("\n" + error);
		        	}
		        }
		        else if (!jsonObj.isNull("Error")) {
	        		final String error = jsonObj.getString("Error");
	        		message.append(error);
	        	}
	        	return false;
        	}
        	sessionID = jsonObj.getString("SessionID");
			sessionLogin = login;
			sessionPassword = password;
			sessionToken = authToken;
        } catch (Exception e) {
        	return false;
        }
        
        // success
        try {
			// Reports a login event to the metrics library with the login and server address as a
			// hand-built JSON string; any failure here or in the URL check is ignored and the
			// login still counts as successful.
			YandexMetrica.reportEvent("onLogin", "{\"userLogin\": \"" + APIClient.getSessionLogin() + "\", \"serverAddress\": \"" + APIClient.getSessionServerAddress() + "\"}");
	        if (!jsonObj.isNull("ChangeLoginPasswordURL")) {
	        	String shortURL = jsonObj.getString("ChangeLoginPasswordURL");
	        	// An empty URL string adds nothing to message.
	        	if (shortURL.length() > 0) {
		        	message.append("ChangeLoginPasswordURL=" + shortURL);
	        	}
	        }
        } catch (Exception e) {
        	// nothing to do
        }
	    return true;
    }

    /**
     * Ends the session on the server and locally. The local login, password and ID are cleared
     * even if the request fails, so later calls carry a null SessionID; the stored auth token is
     * not touched.
     */
    public static void logout() {
    	StringBuilder errorMessage = new StringBuilder();
    	List<NameValuePair> params = new ArrayList<NameValuePair>(1);
    	params.add(new BasicNameValuePair("SessionID", sessionID));
		try {
			APIClient.requestPath("/api/logout", params, errorMessage);
		} catch (Exception e) {
		}
		sessionLogin = null;
		sessionPassword = null;
		sessionID = null;
    }
    
    /**
     * Requests every camera visible to the session by sending no camera filter.
     */
    public static JSONArray getCameras() {
        return getCameras(null);
    }

    /**
     * Fetches camera descriptions, optionally limited to the IDs in cameraIDs, which are sent as a
     * bracketed list; for example [4, 9] becomes the CameraID value "[4, 9]". Entries that are not
     * integers are sent as 0 by optInt. Returns null on failure or when the reply is not a JSON
     * array.
     */
    public static JSONArray getCameras(JSONArray cameraIDs) {
        StringBuilder errorMessage = new StringBuilder();
    	List<NameValuePair> params = new ArrayList<NameValuePair>(1);
    	params.add(new BasicNameValuePair("SessionID", sessionID));
    	if (cameraIDs != null && cameraIDs.length() > 0) {
    		String strCameraIDs = "";
    		for (int i = 0; i < cameraIDs.length(); i++) {
    			if (i > 0) {
    				strCameraIDs += ", ";
    			}
    			strCameraIDs += cameraIDs.optInt(i);
    		}
    		strCameraIDs = "[" + strCameraIDs + "]";
    		params.add(new BasicNameValuePair("CameraID", strCameraIDs));
    	}
    	JSONArray camerasArray = null;
        try {
	        camerasArray = (JSONArray) APIClient.requestPath("/api/getCameras", params, errorMessage);
        } catch (Exception ex)
	    {
	    }
        return camerasArray;
    }

    /**
     * Fetches camera categories with the server asked to include the cameras of each category;
     * null on failure or when the reply is not a JSON object.
     */
    public static JSONObject getCameraCategories() {
        StringBuilder errorMessage = new StringBuilder();
    	List<NameValuePair> params = new ArrayList<NameValuePair>(1);
    	params.add(new BasicNameValuePair("SessionID", sessionID));
    	params.add(new BasicNameValuePair("CategoryModeSupportIsEnabled", "1"));
    	params.add(new BasicNameValuePair("AddCameras", "1"));
    	JSONObject jsonObj = null;
        try {
	        jsonObj = (JSONObject) APIClient.requestPath("/api/getCameraCategories", params, errorMessage);
        } catch (Exception ex)
	    {
	    }
        return jsonObj;
    }

    /**
     * Fetches the server's current time for this session; updateUserSession also calls it just to
     * touch the session.
     */
    public static JSONObject getServerDateTime() {
        StringBuilder errorMessage = new StringBuilder();
    	List<NameValuePair> params = new ArrayList<NameValuePair>(1);
    	params.add(new BasicNameValuePair("SessionID", sessionID));
    	JSONObject jsonObj = null;
        try {
	        jsonObj = (JSONObject) APIClient.requestPath("/api/getCurrentTime", params, errorMessage);
        } catch (Exception ex)
	    {
	    }
        return jsonObj;
    }

    /**
     * Same as the full overload with a speed of 0.0, sent as the string "0.0".
     */
    public static String getTranslationURL(int cameraID, Date date, int timeZoneOffset, String format, boolean lightStream, StringBuilder errorMessage) {
    	return getTranslationURL(cameraID, date, timeZoneOffset, format, lightStream, 0.0f, errorMessage);
    }
    /**
     * Asks the server for a stream or snapshot URL for one camera at a moment in time. The date is
     * sent as whole seconds since the epoch, truncated by integer division, so 90500 ms becomes
     * "90", and a null date sends "0". The format, light-stream flag as "1" or "0", time-zone
     * offset and speed are passed through; the URL field of the reply is returned, or null when
     * absent or on failure.
     */
    public static String getTranslationURL(int cameraID, Date date, int timeZoneOffset, String format, boolean lightStream, float translationSpeed, StringBuilder errorMessage) {
    	String url = null;
    	Long dateTime = Long.valueOf(0);
    	if (date != null) {
    		dateTime = date.getTime() / 1000;
    	}
    	List<NameValuePair> params = new ArrayList<NameValuePair>(5);
    	params.add(new BasicNameValuePair("SessionID", sessionID));
    	params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));
    	params.add(new BasicNameValuePair("TS", dateTime.toString()));
    	params.add(new BasicNameValuePair("TZ", Integer.toString(timeZoneOffset)));
    	params.add(new BasicNameValuePair("Format", format));
    	params.add(new BasicNameValuePair("LightStream", (lightStream ? "1" : "0")));
    	String strSpeed = Float.toString(translationSpeed);
    	// The requested speed is also written to the support log before the request is sent.
    	SupportRequestActivity.addLogMessage("translationSpeed=" + strSpeed);
    	params.add(new BasicNameValuePair("Speed", strSpeed));
        try {
	        JSONObject jsonObj = (JSONObject) APIClient.requestPath("/api/getTranslationURL", params, errorMessage);
	        if (jsonObj != null) {
	        	if (!jsonObj.isNull("URL")) {
	        		url = jsonObj.getString("URL");
	        	}
	        }
        } catch (Exception ex)
	    {
	    }
        return url;
    }
    
    /**
     * Tells the server that a URL obtained from getTranslationURL is no longer needed; the reply
     * and any error are ignored.
     */
    public static void closeTranslationURL(String url)
    {
    	List<NameValuePair> params = new ArrayList<NameValuePair>(2);
    	params.add(new BasicNameValuePair("SessionID", sessionID));
    	params.add(new BasicNameValuePair("URL", url));
        StringBuilder errorMessage = new StringBuilder();
        try {
			APIClient.requestPath("/api/StopTranslation", params, errorMessage);
        } catch (Exception ex)
	    {
	    }
        return;
    }   
    
    /**
     * Fetches one camera frame as a Bitmap, choosing the method from the cached userSettings. When
     * UseSnapVideoJpeg equals 1, the image comes straight from /api/GetCameraArchiveImage;
     * otherwise a JPG URL is requested from getTranslationURL, downloaded and then released. With
     * userSettings not yet loaded by getUserSettings, the second method is used. Returns null when
     * any step fails or the data is not a decodable image.
     */
    public static Bitmap getImage(int cameraID, Date date, int timeZoneOffset)
    {
        Bitmap bitmap = null;
        // Absent settings or a missing key both count as 0, which selects the translation-URL
        // method.
        int userSettingsUseSnapVideoJpeg = ((userSettings == null || userSettings.isNull("UseSnapVideoJpeg")) ? 0 : userSettings.optInt("UseSnapVideoJpeg"));

        if (userSettingsUseSnapVideoJpeg == 1) {
            Long dateTime = Long.valueOf(0);
            if (date != null) {
                dateTime = date.getTime() / 1000;
            }
            // This direct request bypasses requestPath, so it carries no UserAgent, lang or
            // DeviceID fields and gets no expired-session renewal.
            List<NameValuePair> params = new ArrayList<NameValuePair>(5);
            params.add(new BasicNameValuePair("SessionID", sessionID));
            params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));
            params.add(new BasicNameValuePair("TS", dateTime.toString()));

            try {
                StringBuilder sbParams = new StringBuilder();
                boolean bFirst = true;
                for (NameValuePair pair : params) {
                    if (bFirst) {
                        bFirst = false;
                    } else {
                        sbParams.append("&");
                    }
                    sbParams.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                    sbParams.append("=");
                    sbParams.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                }
                byte[] data = sbParams.toString().getBytes();

                HttpURLConnection conn = (HttpURLConnection) new URL(sessionServerScheme + "://" + sessionServerAddress + "/api/GetCameraArchiveImage").openConnection();
                conn.setConnectTimeout(30000);
                // The read limit of 5 seconds is shorter than the 30-second connect limit and the
                // 30 seconds used by httpPostRequest.
                conn.setReadTimeout(5 * 1000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Length", Integer.toString(data.length));
                conn.setUseCaches(false);
                System.setProperty("java.net.preferIPv4Stack", "true");
                OutputStream os = conn.getOutputStream();
                os.write(data);
                os.close();
                int responseCode = conn.getResponseCode();
                String responseMessage = conn.getResponseMessage();
                InputStream inputStream;
                // For status codes of 400 and above the error body is handed to the decoder, which
                // yields null unless that body is an image.
                if (responseCode >= 400) {
                    inputStream = conn.getErrorStream();
                } else {
                    inputStream = conn.getInputStream();
                }
                bitmap = BitmapFactory.decodeStream(inputStream);
                if (inputStream != null) inputStream.close();
            } catch (Exception ex)
            {
                ex.printStackTrace();
    	    }

            Log.d("", "APIClient.getImage: data=" + String.valueOf(date) + ", res=" + ((bitmap != null) ? bitmap.getHeight() : "null" ));
        }
        else {
            StringBuilder errorMessage = new StringBuilder();
            // The speed is left at 0.0 and the light stream is off for snapshots.
            String url = getTranslationURL(cameraID, date, timeZoneOffset, "JPG", false, errorMessage);
            if (url != null)
            {
                try {
                    URL u = new URL(url);
                    HttpURLConnection c = (HttpURLConnection) u.openConnection();
                    c.setDoInput(true);
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(10000);
                    c.connect();
                    InputStream in = c.getInputStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The URL is released after a successful download and after an IOException alike,
                // because the call sits outside the try.
                closeTranslationURL(url);
            }
        }

	    return bitmap;
    }    
    
    /**
     * Fetches the picture attached to an event: the reply's Image field holds Base64 data that is
     * decoded to bytes and then to a Bitmap. Returns null when the field is missing, the request
     * fails or the bytes are not an image.
     */
    public static Bitmap getEventImage(long eventID)
    {
        Bitmap bitmap = null;
        JSONObject jsonObj = null;
        StringBuilder errorMessage = new StringBuilder();
    	List<NameValuePair> params = new ArrayList<NameValuePair>(2);
    	params.add(new BasicNameValuePair("SessionID", sessionID));
    	params.add(new BasicNameValuePair("EventID", Long.toString(eventID)));
        try {
	        jsonObj = (JSONObject) APIClient.requestPath("/api/EventImage", params, errorMessage);
	        if (jsonObj != null && !jsonObj.isNull("Image")) {
		        String base64Bitmap = jsonObj.getString("Image");
                byte[] decodedString = Base64.decode(base64Bitmap, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);	
	        }
        } catch (Exception ex)
	    {
       		Log.d("", ex.getMessage());
	    }
	    return bitmap;
    }      
        
    /**
     * Single-camera form of getEvents; the ID is wrapped in a one-element list.
     */
    public static JSONArray getEvents(int cameraID, String upperDate, long upperID, String lowerDate, long lowerID, int count, boolean isLight, ArrayList<Integer> eventSubjectIDs)
    {
    	ArrayList<Integer> cameraIDs = new ArrayList<Integer>();
    	cameraIDs.add(cameraID);
    	return getEvents(cameraIDs, upperDate, upperID, lowerDate, lowerID, count, isLight, eventSubjectIDs);
    }    
        
    /**
     * Same as the full overload with remoteMasterID -1, which leaves the RemoteMasterID field out.
     */
    public static JSONArray getEvents(ArrayList<Integer> cameraIDs, String upperDate, long upperID, String lowerDate, long lowerID, int count, boolean isLight, ArrayList<Integer> eventSubjectIDs) {
    	return getEvents(cameraIDs, upperDate, upperID, lowerDate, lowerID, count, isLight, eventSubjectIDs, -1);
    }

    /**
     * Pages through events between an upper and a lower bound, each given as a date string plus an
     * ID, returning at most count entries. Cameras are sent as CameraID for one ID, as
     * CameraIDList "[3, 7]" for several, and as CameraID 0 for a null or empty list. Subject
     * filters are sent the same bracketed way only when present; dates only when non-null, while
     * both IDs, Count, IsLight and AllEvents=1 are always sent. Returns null on failure or when
     * the reply is not a JSON array.
     */
    public static JSONArray getEvents(ArrayList<Integer> cameraIDs, String upperDate, long upperID, String lowerDate, long lowerID, int count, boolean isLight, ArrayList<Integer> eventSubjectIDs, int remoteMasterID) {
        StringBuilder errorMessage = new StringBuilder();
    	List<NameValuePair> params = new ArrayList<NameValuePair>(1);
    	params.add(new BasicNameValuePair("SessionID", sessionID));
    	if (cameraIDs != null && cameraIDs.size() != 0) {
    		if (cameraIDs.size() == 1) {
    			params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraIDs.get(0))));
        	}
	        else {
	    		String strCameraIDs = "";
	    		for (int i = 0; i < cameraIDs.size(); i++) {
	    			if (i > 0) {
	    				strCameraIDs += ", ";
	    			}
	    			strCameraIDs += String.valueOf(cameraIDs.get(i));
	    		}
	    		strCameraIDs = "[" + strCameraIDs + "]";
    		    params.add(new BasicNameValuePair("CameraIDList", strCameraIDs));
	        }
    	}
    	else {
    		params.add(new BasicNameValuePair("CameraID", Integer.toString(0)));
    	}
    	if (eventSubjectIDs != null && eventSubjectIDs.size() > 0) {
    		String strEventSubjectIDs = "";
    		for (int i = 0; i < eventSubjectIDs.size(); i++) {
    			if (i > 0) {
    				strEventSubjectIDs += ", ";
    			}
    			strEventSubjectIDs += String.valueOf(eventSubjectIDs.get(i));
    		}
    		strEventSubjectIDs = "[" + strEventSubjectIDs + "]";
		    params.add(new BasicNameValuePair("EventSubjectIDList", strEventSubjectIDs));
    	}
    	if (upperDate != null) {
    		params.add(new BasicNameValuePair("UpperDate", upperDate));
    	}
        params.add(new BasicNameValuePair("UpperID", Long.toString(upperID)));
    	if (lowerDate != null) {
    		params.add(new BasicNameValuePair("LowerDate", lowerDate));
    	}
        params.add(new BasicNameValuePair("LowerID", Long.toString(lowerID)));
        params.add(new BasicNameValuePair("Count", Integer.toString(count)));
        params.add(new BasicNameValuePair("IsLight", (isLight ? "1" : "0")));
        params.add(new BasicNameValuePair("AllEvents", "1"));
        // Any negative ID omits the field, so -1 from the shorter overloads means no remote master
        // filter.
        if (remoteMasterID >= 0) {
            params.add(new BasicNameValuePair("RemoteMasterID", Integer.toString(remoteMasterID)));
        }
        JSONArray eventsArray = null;
        try {
	        eventsArray = (JSONArray) APIClient.requestPath("/api/getEvents", params, errorMessage);
        } catch (Exception ex) {
	    }
        return eventsArray;
    }
    
    /**
     * Submits a support ticket about a camera with the user's text and device information; true
     * only when Result equals 1, and server error text stays in a local builder.
     */
    public static boolean addTicket(int cameraID, String complaint, String phoneInfo) {
        boolean res = true;
        StringBuilder errorMessage = new StringBuilder();
    	List<NameValuePair> params = new ArrayList<NameValuePair>(1);
    	params.add(new BasicNameValuePair("SessionID", sessionID));
    	params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));
    	params.add(new BasicNameValuePair("Message", complaint));
    	params.add(new BasicNameValuePair("TechInfo", phoneInfo));
    	JSONObject jsonObj = null;
        res = false;
        try {
	        jsonObj = (JSONObject) APIClient.requestPath("/api/addTicket", params, errorMessage);
	        if (jsonObj != null) {
	        	if (!jsonObj.isNull("Result")) {
		        	final int result = jsonObj.getInt("Result");
		        	res = (result == 1);
	        	}
	        	else if (!jsonObj.isNull("Error")) {
	        		final String error = jsonObj.getString("Error");
		        	errorMessage.append(error);
	        	}
	        }
        } catch (Exception ex)
	    {
	    }
        return res;
    }

    /**
     * Uploads user feedback as one text block holding the login, server, camera, message and
     * device info. The target host is chosen in order: with rateNum above 0 a rating line is
     * prepended and the session server is used; otherwise feedbackScheme and feedbackHost from
     * userSettings, when both are non-empty; otherwise the fixed https host given here. The
     * 5-argument requestPath is used so the host can differ from the session server. Result is
     * read as a boolean, so a reply of true or "true" counts as success.
     */
    public static boolean postUploadForpostFeedback(int cameraID, String complaint, String phoneInfo, int rateNum) {
        boolean res = false;
		String schemeName = "https";
		String serverName = "user.videoserver.example";
        StringBuilder errorMessage = new StringBuilder();
    	List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        String message = "Login=" + sessionLogin + "\n";
        message += "ServerAddress=" + sessionServerAddress + "\n";
        message += "CameraID=" + cameraID + "\n\n";
        message += "Message=" + complaint + "\n\n";
        message += "TechInfo=" + phoneInfo;
		try {
			if (rateNum > 0) {
				message = "Оценка: " + rateNum + "\n" + message;
				schemeName = sessionServerScheme;
				serverName= sessionServerAddress;
			}
			else if (userSettings != null && !userSettings.isNull("feedbackScheme") && !userSettings.isNull("feedbackHost")) {
				String feedbackScheme = userSettings.optString("feedbackScheme");
				String feedbackHost = userSettings.optString("feedbackHost");
				if (feedbackScheme.length() > 0 && feedbackHost.length() > 0) {
					schemeName = feedbackScheme;
					serverName = feedbackHost;
				}
			}
			params.add(new BasicNameValuePair("message", message));
	        JSONObject jsonObj = (JSONObject) APIClient.requestPath("/api/uploadwinclientfeedback", params, errorMessage, schemeName, serverName);
	        if (jsonObj != null) {
	        	if (!jsonObj.isNull("Result")) {
	        		res = jsonObj.getBoolean("Result");
	        	}
	        	else if (!jsonObj.isNull("Error")) {
	        		final String error = jsonObj.getString("Error");
		        	errorMessage.append(error);
	        	}
	        }
        } catch (Exception ex)
	    {
	    }
        return res;
    }
       
    /**
     * Changes the current user's password; true only when Result equals 1, with server or
     * connection errors appended to the caller's errorMessage. The stored session password is not
     * updated here.
     */
    public static boolean setNewPassword(String newPassword, StringBuilder errorMessage) {
        boolean res = true;

    	List<NameValuePair> params = new ArrayList<NameValuePair>(1);
    	params.add(new BasicNameValuePair("SessionID", sessionID));
    	params.add(new BasicNameValuePair("Password", newPassword));
    	JSONObject jsonObj = null;
        res = false;
        try {
	        jsonObj = (JSONObject) APIClient.requestPath("/api/setNewPassword", params, errorMessage);
	        if (jsonObj != null) {
	        	if (!jsonObj.isNull("Result")) {
		        	final int result = jsonObj.getInt("Result");
		        	res = (result == 1);
	        	}
	        	else if (!jsonObj.isNull("Error")) {
	        		final String error = jsonObj.getString("Error");
		        	errorMessage.append(error);
	        	}
	        }
        } catch (Exception ex)
	    {
	    }
        return res;
    }
    
    /**
     * Saves the user's email on the server; true only when Result equals 1, with errors appended
     * to errorMessage.
     */
    public static boolean setUserSettings(String userEmail, StringBuilder errorMessage)
    {
        boolean res = false;

    	List<NameValuePair> params = new ArrayList<NameValuePair>(2);
    	params.add(new BasicNameValuePair("SessionID", sessionID));
    	params.add(new BasicNameValuePair("Email", userEmail));
    	JSONObject jsonObj = null;
        try {
	        jsonObj = (JSONObject) APIClient.requestPath("/api/setUserSettings", params, errorMessage);
	        if (jsonObj != null) {
	        	if (!jsonObj.isNull("Result")) {
		        	final int result = jsonObj.getInt("Result");
		        	res = (result == 1);
	        	}
	        	else if (!jsonObj.isNull("Error")) {
	        		final String error = jsonObj.getString("Error");
		        	errorMessage.append(error);
	        	}
	        }
        } catch (Exception ex)
	    {
	    }
        return res;
    }
    
    /**
     * Last reply of getUserSettings; getImage and postUploadForpostFeedback read it to pick their
     * request method and target host.
     */
    public static JSONObject userSettings;
    
    /**
     * Loads the user's settings and caches them in userSettings. A failed request (null result)
     * also overwrites the cache with null, while a reply that is not a JSON object throws a cast
     * exception and leaves the previous cache in place.
     */
    public static JSONObject getUserSettings() {
        JSONObject jsonObj = null;
        
        StringBuilder errorMessage = new StringBuilder();
    	List<NameValuePair> params = new ArrayList<NameValuePair>(2);
    	params.add(new BasicNameValuePair("SessionID", sessionID));
        try {
	        jsonObj = (JSONObject) APIClient.requestPath("/api/getUserSettings", params, errorMessage);
	        userSettings = jsonObj;
        } catch (Exception ex)
	    {
       		Log.d("", ex.getMessage());
	    }
        return jsonObj;
    }
    
    /**
     * Registers the device's push token with the server. A non-empty argument replaces the stored
     * token, while null or "" resends the one stored earlier. Nothing is sent, and false is
     * returned, until both a server address and a token are known; the device is described as
     * brand[model] plus the build serial. True only when Result equals 1.
     */
    public static boolean setPushToken(String newPushToken)
    {
		if (newPushToken != null && newPushToken.length() > 0) {
	        pushToken = newPushToken;		
		}
        boolean res = false;
    	if (sessionServerAddress != null && sessionServerAddress.length() > 0
    			&& pushToken != null && pushToken.length() > 0) {
            String deviceModel = Build.BRAND + "[" + Build.MODEL + "]";
            String deviceSerial = Build.SERIAL;
	    	List<NameValuePair> params = new ArrayList<NameValuePair>(2);
	    	params.add(new BasicNameValuePair("SessionID", sessionID));
	    	params.add(new BasicNameValuePair("Token", pushToken));
	    	params.add(new BasicNameValuePair("DeviceModel", deviceModel));
	    	params.add(new BasicNameValuePair("DeviceSerial", deviceSerial));
	    	StringBuilder errorMessage = new StringBuilder();
	    	JSONObject jsonObj = null;
	        try {
		        jsonObj = (JSONObject) APIClient.requestPath("/api/setAndroidToken", params, errorMessage);
		        if (jsonObj != null) {
		        	if (!jsonObj.isNull("Result")) {
			        	final int result = jsonObj.getInt("Result");
			        	res = (result == 1);
		        	}
		        	else if (!jsonObj.isNull("Error")) {
		        		final String error = jsonObj.getString("Error");
			        	errorMessage.append(error);
		        	}
		        }
	        } catch (Exception ex)
		    {
		    }
    	}
        return res;
    }
        
    /**
     * Fetches the notification settings for this session; null on failure or when the reply is not
     * a JSON object.
     */
    public static JSONObject getNotificationSettings()
    {
        JSONObject jsonObj = null;
    	List<NameValuePair> params = new ArrayList<NameValuePair>(2);
    	params.add(new BasicNameValuePair("SessionID", sessionID));
    	StringBuilder errorMessage = new StringBuilder();
        try {
			jsonObj = (JSONObject) APIClient.requestPath("/api/getNotificationSettings", params, errorMessage);
        } catch (Exception ex)
	    {
	    }
        return jsonObj;
    }
    
    /**
     * Saves notification settings sent as their JSON text; settings must not be null, because
     * toString is called before the try block. True only when Result equals 1, with errors
     * appended to errorMessage.
     */
    public static boolean setNotificationSettings(JSONObject settings, StringBuilder errorMessage)
    {
        boolean res = false;
    	List<NameValuePair> params = new ArrayList<NameValuePair>(2);
    	params.add(new BasicNameValuePair("SessionID", sessionID));
    	params.add(new BasicNameValuePair("Settings", settings.toString()));
        JSONObject jsonObj = null;
        try {
	        jsonObj = (JSONObject) APIClient.requestPath("/api/setNotificationSettings", params, errorMessage);
	        if (jsonObj != null) {
	        	if (!jsonObj.isNull("Result")) {
		        	final int result = jsonObj.getInt("Result");
		        	res = (result == 1);
	        	}
	        	else if (!jsonObj.isNull("Error")) {
	        		final String error = jsonObj.getString("Error");
		        	errorMessage.append(error);
	        	}
	        }
        } catch (Exception ex)
	    {
	    }
        return res;
    }
    
    /**
     * Keeps the session active by making a cheap authenticated request; if the session has
     * expired, requestPath renews it with the stored credentials as a side effect.
     */
    public static void updateUserSession()
    {
    	getServerDateTime();
    }
    
    /**
     * Adopts an existing server session instead of logging in with a password. The given ID is
     * sent as LoginSessionID, and success is recognized by a Login field in the reply, after which
     * that ID becomes the session ID and the returned login is stored. The stored password and
     * token fields are not changed here. sessionID is cleared first, so a failed attempt leaves no
     * session.
     */
    public static boolean loginWithSessionID(String loginSessionID, StringBuilder errorMessage)
    {
        JSONObject jsonObj = null;
        boolean res = false;
        sessionID = null;
    	List<NameValuePair> params = new ArrayList<NameValuePair>(1);
    	params.add(new BasicNameValuePair("LoginSessionID", loginSessionID));
        try {
	        jsonObj = (JSONObject) APIClient.requestPath("/api/login", params, errorMessage);
	        if (jsonObj != null) {
	        	if (!jsonObj.isNull("Login")) {
	        		sessionID = loginSessionID;
	        		sessionLogin = jsonObj.getString("Login");
	        		res = true;
	        	}
	        	else if (!jsonObj.isNull("Error")) {
	        		final String error = jsonObj.getString("Error");
		        	errorMessage.append(error);
	        	}
	        }
        } catch (Exception ex)
	    {
	    }

        return res;
    }
    
    /**
     * Sends a command to a controlled device linked to a camera; true only when Result equals 1,
     * with errors collected in a local builder.
     */
    public static boolean callControlledDevice(int deviceID, int cameraID) {
        boolean res = false;
    	List<NameValuePair> params = new ArrayList<NameValuePair>(2);
    	params.add(new BasicNameValuePair("SessionID", sessionID));
    	params.add(new BasicNameValuePair("ControlledDeviceID", Integer.toString(deviceID)));
    	params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));
        JSONObject jsonObj = null;
        StringBuilder errorMessage = new StringBuilder();
        try {
	        jsonObj = (JSONObject) APIClient.requestPath("/api/callControlledDevice", params, errorMessage);
	        if (jsonObj != null) {
	        	if (!jsonObj.isNull("Result")) {
	        		int result = jsonObj.getInt("Result");
	        		res = (result == 1);
	        	}
	        	else if (!jsonObj.isNull("Error")) {
	        		final String error = jsonObj.getString("Error");
		        	errorMessage.append(error);
	        	}
	        }
        } catch (Exception ex)
	    {
	    }

        return res;
    }
        
    /**
     * Adds a camera identified by its GUID and returns the new camera ID, or 0 on failure;
     * errorMessage carries the outcome as text. It is preloaded with a generic failure text, so a
     * failure without a server error still explains itself, and a connection error is appended
     * after it. A server Error replaces that text and is then parsed as JSON, so a CameraModelName
     * inside it is appended as "CameraModelName=" followed by the name; an error that is not JSON
     * makes the parse throw and return 0 with the error text kept. On success the builder is
     * emptied and receives "Name=" plus the camera name and a newline when the reply has one.
     */
    public static int addCameraByGUID(String guid, String password, String cameraModelName, StringBuilder errorMessage) {
        int res = 0;
        errorMessage.append("Не удалось добавить камеру");
    	List<NameValuePair> params = new ArrayList<NameValuePair>(2);
    	params.add(new BasicNameValuePair("SessionID", sessionID));
    	params.add(new BasicNameValuePair("GUID", guid));
    	// Password and model name are optional; null leaves the field out entirely.
    	if (password != null) {
        	params.add(new BasicNameValuePair("Password", password));
    	}
    	if (cameraModelName != null) {
        	params.add(new BasicNameValuePair("CameraModelName", cameraModelName));
        }
        JSONObject jsonObj = null;
        try {
	        jsonObj = (JSONObject) APIClient.requestPath("/api/addcamerabyguid", params, errorMessage);
	        if (jsonObj == null) {
	        	return res;
	        }
	        if (jsonObj.isNull("ID")) {
		        if (!jsonObj.isNull("Error")) {
		        	errorMessage.setLength(0);
	        		String error = jsonObj.getString("Error");
		        	errorMessage.append(error);
		        	JSONObject jsonObjError = new JSONObject(jsonObj.getString("Error"));
		            if (!jsonObjError.isNull("CameraModelName")) {
			        	String fwName = jsonObjError.getString("CameraModelName");
			        	errorMessage.append("CameraModelName=" + fwName);
		            }
		        }
	        	return res;
        	}
        	// A reply with an ID that is not an integer throws here and the method returns 0.
        	res = jsonObj.getInt("ID");
        } catch (Exception e) {
        	return res;
        }
        // success
        try {
        	errorMessage.setLength(0);
	        if (!jsonObj.isNull("Name")) {
	        	String cameraName = jsonObj.getString("Name");
	        	errorMessage.append("Name=" + cameraName + "\n");
	        }
        } catch (Exception e) {
        	// nothing to do
        }
	    return res;
    }
    
    /**
     * Fetches a camera's pan-tilt-zoom state or capabilities as returned by the server; null on
     * failure.
     */
    public static JSONObject getCameraPTZ(int cameraID)
    {
        JSONObject jsonObj = null;
        StringBuilder errorMessage = new StringBuilder();

    	List<NameValuePair> params = new ArrayList<NameValuePair>(1);
    	params.add(new BasicNameValuePair("SessionID", sessionID));
    	params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));
        try {
	        jsonObj = (JSONObject) APIClient.requestPath("/api/getPTZ", params, errorMessage);
        } catch (Exception ex)
	    {
	    }
        return jsonObj;    	
    }
    
    /**
     * Sends one pan-tilt-zoom action string for a camera; the reply and any error are ignored.
     */
    public static void setCameraPTZ(int cameraID, String direction)
    {
        StringBuilder errorMessage = new StringBuilder();

    	List<NameValuePair> params = new ArrayList<NameValuePair>(1);
    	params.add(new BasicNameValuePair("SessionID", sessionID));
    	params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));
    	params.add(new BasicNameValuePair("Action", direction));
        try {
	        APIClient.requestPath("/api/PTZ", params, errorMessage);
        } catch (Exception ex)
	    {
	    }
        return;    	
    }    
    
    /**
     * Renames a camera and returns the server's Result as an integer, or 0 when it is missing or
     * the request fails; error text stays in a local builder.
     */
    public static int editCamera(int cameraID, String cameraName)
    {
        int res = 0;

        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("ID", Integer.toString(cameraID)));
        params.add(new BasicNameValuePair("Name", cameraName));
        JSONObject jsonObj = null;
        StringBuilder errorMessage = new StringBuilder();
        try {
            jsonObj = (JSONObject) APIClient.requestPath("/api/editCamera", params, errorMessage);
            if (jsonObj != null) {
                if (!jsonObj.isNull("Result")) {
                    res =  jsonObj.getInt("Result");
                } else if (!jsonObj.isNull("Error")) {
                    final String error = jsonObj.getString("Error");
                    errorMessage.setLength(0);
                    errorMessage.append(error);
                }
            }
        } catch (Exception ex) {
        }
        return res;
    } 
    
    /**
     * Fetches the event subject IDs that can be used as a filter, in the form getEvents accepts;
     * null unless the reply is a JSON array.
     */
    public static JSONArray getFilterEventSubjectIDs()
    {
    	List<NameValuePair> params = new ArrayList<NameValuePair>(1);
    	params.add(new BasicNameValuePair("SessionID", sessionID));
        StringBuilder errorMessage = new StringBuilder();
        JSONArray jsonArray = null;
        try {
        	jsonArray = (JSONArray) APIClient.requestPath("/api/getFilterEventSubjectIDs", params, errorMessage);
        } catch (Exception ex) {
	    }
        return jsonArray;
    }

    /**
     * The next four calls each address a camera's memory card: query its state, query or set the
     * record type, or format it. Each returns the raw reply object, or null on failure, leaving
     * the caller to interpret it.
     */
    public static JSONObject getCameraSDState(int cameraID)
    {
        JSONObject jsonObject = null;
        StringBuilder errorMessage = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));
        try {
            jsonObject = (JSONObject)APIClient.requestPath("/api/getCameraSDState", params, errorMessage);
        } catch (Exception ex) {
        }
        return jsonObject;
    }

    public static JSONObject getCameraSDRecord(int cameraID)
    {
        JSONObject jsonObject = null;
        StringBuilder errorMessage = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));
        try {
            jsonObject = (JSONObject)APIClient.requestPath("/api/getCameraSDRecord", params, errorMessage);
        } catch (Exception ex) {
        }
        return jsonObject;
    }

    public static JSONObject setCameraSDRecord(int cameraID, int value)
    {
        JSONObject jsonObject = null;
        StringBuilder errorMessage = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));
        params.add(new BasicNameValuePair("RecordType", Integer.toString(value)));
        try {
            jsonObject = (JSONObject)APIClient.requestPath("/api/setCameraSDRecord", params, errorMessage);
        } catch (Exception ex) {
        }
        return jsonObject;
    }

    public static JSONObject formatCameraSD(int cameraID)
    {
        JSONObject jsonObject = null;
        StringBuilder errorMessage = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));
        try {
            jsonObject = (JSONObject)APIClient.requestPath("/api/formatCameraSD", params, errorMessage);
        } catch (Exception ex) {
        }
        return jsonObject;
    }

    /**
     * Reads the device alarm setting for this session and push token, returning the server's
     * Result as an integer. -1 means there was no Result, an error, or a failed request.
     */
    public static int getUserDeviceAlarm()
    {
        int res = -1;
    	List<NameValuePair> params = new ArrayList<NameValuePair>(2);
    	params.add(new BasicNameValuePair("SessionID", sessionID));
		params.add(new BasicNameValuePair("DevicePushToken", pushToken));
        JSONObject jsonObj = null;
        StringBuilder errorMessage = new StringBuilder();
        try {
	        jsonObj = (JSONObject) APIClient.requestPath("/api/GetUserDeviceAlarm", params, errorMessage);
	        if (jsonObj != null) {
	        	if (!jsonObj.isNull("Result")) {
	        		res = jsonObj.getInt("Result");
	        	}
	        	else if (!jsonObj.isNull("Error")) {
	        		final String error = jsonObj.getString("Error");
		        	errorMessage.append(error);
	        	}
	        }
        } catch (Exception ex)
	    {
	    }

        return res;
    }

    /**
     * Turns the device alarm on or off, sent as "1" or "0" with the platform fixed to android; the
     * push token is sent only when one is known. True only when Result equals 1.
     */
    public static boolean setUserDeviceAlarm(boolean enable)
    {
        boolean res = false;
    	List<NameValuePair> params = new ArrayList<NameValuePair>(3);
    	params.add(new BasicNameValuePair("SessionID", sessionID));
    	if (pushToken != null) {
			params.add(new BasicNameValuePair("DevicePushToken", pushToken));
    	}
    	params.add(new BasicNameValuePair("DevicePlatform", "android"));
        params.add(new BasicNameValuePair("Enable", (enable ? "1" : "0")));
        JSONObject jsonObj = null;
        StringBuilder errorMessage = new StringBuilder();
        try {
	        jsonObj = (JSONObject) APIClient.requestPath("/api/SetUserDeviceAlarm", params, errorMessage);
	        if (jsonObj != null) {
	        	if (!jsonObj.isNull("Result")) {
	        		int result = jsonObj.getInt("Result");
	        		res = (result == 1);
	        	}
	        	else if (!jsonObj.isNull("Error")) {
	        		final String error = jsonObj.getString("Error");
		        	errorMessage.append(error);
	        	}
	        }
        } catch (Exception ex)
	    {
	    }

        return res;
    }

    /**
     * Sends a camera mirror setting; true only when Result equals 1, with errors kept in a local
     * builder.
     */
    public static boolean setMirrorSetting(int cameraID, int mirror)
    {
        boolean res = false;

        List<NameValuePair> params = new ArrayList<NameValuePair>(3);
        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));
        params.add(new BasicNameValuePair("Mirror", Integer.toString(mirror)));
        JSONObject jsonObj = null;
        StringBuilder errorMessage = new StringBuilder();
        try {
            jsonObj = (JSONObject) APIClient.requestPath("/api/SetCameraMirrorSetting", params, errorMessage);
            if (jsonObj != null) {
                if (!jsonObj.isNull("Result")) {
                    int result = jsonObj.getInt("Result");
                    res = (result == 1);
                } else if (!jsonObj.isNull("Error")) {
                    final String error = jsonObj.getString("Error");
                    errorMessage.append(error);
                }
            }
        } catch (Exception ex) {
        }

        return res;
    }

    /**
     * Fetches the list of remote masters, whose IDs can be passed to getEvents as remoteMasterID;
     * null unless the reply is a JSON array.
     */
    public static JSONArray getRemoteMasters() {
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        params.add(new BasicNameValuePair("SessionID", sessionID));
        StringBuilder errorMessage = new StringBuilder();
        JSONArray jsonArray = null;
        try {
            jsonArray = (JSONArray) APIClient.requestPath("/api/getRemoteMasters", params, errorMessage);
        } catch (Exception ex) {
        }
        return jsonArray;
    }

    /**
     * Finds a named time zone for an offset given in seconds, which is converted to milliseconds
     * for getAvailableIDs; 10800 becomes 10,800,000, that is UTC+3. The first ID, in the order the
     * platform lists them, that contains one of the six region prefixes is returned, so generic
     * IDs such as Etc/GMT-3 are skipped. Returns null when no ID matches, for example for an
     * offset no region zone uses.
     */
    public static TimeZone getTimeZoneByOffset(int offset){
        String[] ids = TimeZone.getAvailableIDs(offset * 1000);
        if (ids != null && ids.length > 0) {
            for (int j = 0; j < ids.length; j++) {
                String timezoneName = ids[j];
                if (timezoneName.contains("Pacific/") || timezoneName.contains("America/") || timezoneName.contains("Atlantic/") || timezoneName.contains("Africa/") || timezoneName.contains("Europe/") || timezoneName.contains("Asia/")) {
                    return TimeZone.getTimeZone(timezoneName);
                }
            }
        }

        return null;
    }

}

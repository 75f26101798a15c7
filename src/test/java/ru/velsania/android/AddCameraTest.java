/*
 * Walks the add-camera screens under Robolectric against the ServerTestCase server and a camera
 * started with CameraStandIn, checking the QR text each flow draws, the requests it makes and how
 * it ends. setUp signs in, resets the static AddCameraBaseActivity.cameraID, grants location,
 * reports a Wi-Fi connection to "Home" with a scan that also lists IPCAP_4D5E, and points both
 * camera models' address preferences at the local camera. Each screen is built by next() from the
 * intent started by the screen before it. until() moves the main looper's clock ahead while it
 * waits, so delayed work and polling get to run.
 */
package ru.velsania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import camera.CameraStandIn;

/** Adding a camera: the QR flows and the camera's access-point flow, on the server and camera stand-ins. */
public class AddCameraTest extends ServerTestCase {
	private CameraStandIn camera;
	private Application app;

	@Before
	public void setUp() throws Exception {
		login("user1", "pass1");
		// cameraID is static, so every test starts it at 0; afterwards the tests read 0 after a
		// cancel, -1 after giving up or choosing to add another camera, and at least 500 after a
		// finished add.
		AddCameraBaseActivity.cameraID = 0;
		app = RuntimeEnvironment.getApplication();
		// Granted so the Wi-Fi screens can read the scan;
		// cancelledLocationRequestShowsTheErrorAndLeavesNoScanReceiver denies it to cover the
		// other path.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The phone is on its home network "Home"; the scan also sees the camera's access point.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(info).setNetworkId(1);
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		// "Home" is also the connected network, which is why the Wi-Fi spinner preselects it;
		// IPCAP_4D5E is the only camera access point in this scan.
		shadowOf(wifi).setScanResults(Arrays.asList(scan("Соседи"), scan("IPCAP_4D5E"), scan("Home")));
		camera = CameraStandIn.start(0, 0);
		// Omny is pointed at the camera's settings port and Imou at its web port; commit() writes
		// at once, so the activities built next read these values.
		app.getSharedPreferences("UserInfo", 0).edit()
				.putString("cameraOmnyAddress", "127.0.0.1").putString("cameraOmnyPort", "" + camera.getSettingsPort())
				.putString("cameraImouAddress", "127.0.0.1").putString("cameraImouPort", "" + camera.getWebPort()).commit();
	}

	@After
	public void stopCamera() {
		// Stopped after every test so that its ports are freed.
		camera.stop();
	}

	@Test
	public void ethernetQrFlowFindsPlaysRenamesAndFinishes() throws Exception {
		AddCameraInstructionActivity instruction = open(AddCameraInstructionActivity.class, new Intent().putExtra("wifi", false));
		instruction.findViewById(R.id.save).performClick();
		AddCameraQrInstructionActivity qrInstruction = next(instruction, AddCameraQrInstructionActivity.class);
		assertEquals(View.GONE, qrInstruction.findViewById(R.id.access_point_layout).getVisibility());
		qrInstruction.findViewById(R.id.save).performClick();
		AddCameraByQrEthernetActivity ethernet = next(qrInstruction, AddCameraByQrEthernetActivity.class);
		ethernet.findViewById(R.id.next_button).performClick();
		final AddCameraByQrActivationActivity activation = next(ethernet, AddCameraByQrActivationActivity.class);
		// Without Wi-Fi the code is "1|" followed by the GUID the activity generated.
		assertEquals("1|" + activation.cameraGUID, qr(activation));

		// The camera comes online on the server's third answer; then its preview plays.
		until(() -> activation.findViewById(R.id.form).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activation.findViewById(R.id.qr_layout).getVisibility());
		// count only matches the path followed by "?", i.e. requests with a query string.
		assertEquals(3, count("/api/addcamerabyguid"));
		// The player reports a width of 256 only once the preview is playing.
		until(() -> activation.forpostPlayer.getVideoWidth() == 256);

		activation.findViewById(R.id.camera_name_textview).performClick();
		answerDialog("Крыльцо");
		until(() -> lastRequest("/api/editCamera") != null);
		// Decoded first, so the Cyrillic name is found however it was percent-encoded in the
		// request.
		assertTrue(URLDecoder.decode(lastRequest("/api/editCamera"), "UTF-8").contains("Name=Крыльцо"));
		assertEquals("Крыльцо", text(activation, R.id.camera_name_textview));

		activation.findViewById(R.id.next_button).performClick();
		assertTrue(activation.isFinishing());
		assertTrue(AddCameraBaseActivity.cameraID >= 500);	// the camera list reloads
		// destroy() runs pause, stop and destroy in order; the player must no longer be started
		// afterwards.
		destroy(activation);
		assertFalse(activation.forpostPlayer.isStarted());
	}

	@Test
	public void wifiQrFlowPutsTheNetworkIntoTheCodeAndCancelLeavesTheList() throws Exception {
		AddCameraInstructionActivity instruction = open(AddCameraInstructionActivity.class, new Intent().putExtra("wifi", true));
		instruction.findViewById(R.id.save).performClick();
		AddCameraQrInstructionActivity qrInstruction = next(instruction, AddCameraQrInstructionActivity.class);
		assertEquals(View.VISIBLE, qrInstruction.findViewById(R.id.access_point_layout).getVisibility());
		qrInstruction.findViewById(R.id.save).performClick();
		final AddCameraByQrWifiActivity wifi = next(qrInstruction, AddCameraByQrWifiActivity.class);
		until(() -> wifi.findViewById(R.id.wifi_ssid).getVisibility() == View.VISIBLE);
		assertEquals("Home", ((Spinner) wifi.findViewById(R.id.wifi_ssid)).getSelectedItem());
		((CheckBox) wifi.findViewById(R.id.wifi_checkbox)).setChecked(true);
		((EditText) wifi.findViewById(R.id.wifi_password)).setText("secret1");
		wifi.findViewById(R.id.next_button).performClick();
		AddCameraByQrActivationActivity activation = next(wifi, AddCameraByQrActivationActivity.class);
		// With Wi-Fi the code is "2|GUID|SSID|password", here the spinner's "Home" and the typed
		// "secret1".
		assertEquals("2|" + activation.cameraGUID + "|Home|secret1", qr(activation));

		activation.findViewById(R.id.qr_cancel_button).performClick();
		assertTrue(activation.isFinishing());
		assertFalse(activation.searchStarted);	// the polling has stopped
		// A cancel leaves cameraID at the 0 set in setUp.
		assertEquals(0, AddCameraBaseActivity.cameraID);
	}

	@Test
	public void accessPointFlowSendsWifiToOmnyCameraAndActivatesIt() throws Exception {
		AddCameraWifiActivity wifi = sendWifiThroughAccessPoint(false, "secret1");
		// The camera recorded a single settings message: model, SSID and password joined by "|".
		assertEquals(Collections.singletonList("omny|Home|secret1"), camera.settings());
		final AddCameraActivationActivity activation = next(wifi, AddCameraActivationActivity.class);
		// In the access-point flow the GUID is "mac: " plus the camera's MAC, and the default
		// camera name is "Камера " plus that GUID.
		assertEquals("mac: " + CameraStandIn.MAC, activation.cameraGUID);
		until(() -> text(activation, R.id.camera_name_textview).equals("Камера mac: " + CameraStandIn.MAC));
		until(() -> activation.forpostPlayer.isStarted());

		activation.findViewById(R.id.prev_button).performClick();	// add one more camera
		assertTrue(activation.isFinishing());
		// "Add one more camera" sets cameraID to -1.
		assertEquals(-1, AddCameraBaseActivity.cameraID);
		destroy(activation);
		assertFalse(activation.forpostPlayer.isStarted());
	}

	@Test
	public void accessPointFlowSendsWifiToImouWebInterface() throws Exception {
		AddCameraWifiActivity wifi = sendWifiThroughAccessPoint(true, "secret2");
		assertEquals(Collections.singletonList("imou|Home|secret2"), camera.settings());
		assertEquals("en123456", next(wifi, AddCameraActivationActivity.class).defaultCameraPassword);	// the Imou camera's own
	}

	@Test
	public void activationTriesDefaultPasswordThenAsksAndGivesUpWithoutSlots() throws Exception {
		// GUID "PWD-1" with the Omny model, for the password path.
		final AddCameraActivationActivity activation = open(AddCameraActivationActivity.class,
				new Intent().putExtra("cameraGUID", "PWD-1").putExtra("cameraModel", AddCameraBaseActivity.CAMERA_MODEL_OMNY));
		// "need password" -> the default one -> "bad password" -> the user is asked
		until(() -> ShadowDialog.getLatestDialog() != null);
		// The "&" after "admin" ensures the request carried exactly the default password and not a
		// longer one.
		assertTrue(lastRequest("/api/addcamerabyguid").contains("Password=admin&"));
		answerDialog("admin123");
		until(() -> text(activation, R.id.camera_name_textview).equals("Камера PWD-1"));

		ShadowDialog.reset();
		// No camera model is passed for this GUID.
		AddCameraActivationActivity full = open(AddCameraActivationActivity.class, new Intent().putExtra("cameraGUID", "FULL-1"));
		until(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(full.getString(R.string.unable_to_add_camera_no_slots), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(full.isFinishing());
		// Closing the no-slots dialog finishes the screen and sets cameraID to -1.
		assertEquals(-1, AddCameraBaseActivity.cameraID);
	}

	@Test
	public void ethernetWithRouterPutsTheTypedNetworkIntoTheCode() throws Exception {
		AddCameraByQrEthernetActivity ethernet = open(AddCameraByQrEthernetActivity.class, new Intent());
		((CheckBox) ethernet.findViewById(R.id.wifi_checkbox)).setChecked(true);
		((EditText) ethernet.findViewById(R.id.wifi_ssid_edittext)).setText("Dacha");
		((EditText) ethernet.findViewById(R.id.wifi_password)).setText("pw");
		ethernet.findViewById(R.id.next_button).performClick();
		AddCameraByQrActivationActivity activation = next(ethernet, AddCameraByQrActivationActivity.class);
		// With the router box ticked, the typed SSID "Dacha" and password "pw" go into the code.
		assertEquals("2|" + activation.cameraGUID + "|Dacha|pw", qr(activation));
	}

	@Test
	public void digestAnswerOpensTheCameraWebInterfaceOnlyWithItsPassword() throws Exception {
		// Any 127.x.x.x address is loopback, so this URL still reaches the local camera's web
		// port.
		URL url = new URL("http://127.0.0.108:" + camera.getWebPort() + "/cgi-bin/configManager.cgi?action=setConfig&WLan.eth2.SSID=Home&WLan.eth2.Keys[0]=k");
		// A fresh connection per call: the camera's own password passes the digest challenge
		// (200), while a wrong one gets 401.
		assertEquals(200, HttpDigestAuth.tryDigestAuthentication(connected(url), "admin", "en123456", null).getResponseCode());
		assertEquals(401, HttpDigestAuth.tryDigestAuthentication(connected(url), "admin", "wrong", null).getResponseCode());
		// This server path asks for no digest, so no Authorization header may be added to the
		// connection.
		HttpURLConnection unchallenged = connected(new URL("http://127.0.0.1:" + server.getPort() + "/crossdomain.xml"));
		assertNull(HttpDigestAuth.tryDigestAuthentication(unchallenged, "admin", "en123456", null).getRequestProperty("Authorization"));
		// Without qop: RFC 2069's example
		String answer = HttpDigestAuth.getAuthorization(HttpDigestAuth.parseChallenge(
				"realm=\"testrealm@host.com\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\""), "Mufasa", "CircleOfLife", "GET", "/dir/index.html");
		// The message passed to assertTrue shows the whole header if the expected response hash is
		// missing.
		assertTrue(answer, answer.contains("response=\"1949323746fe6a43ef61f9606e7febea\""));
		assertFalse(answer.contains("qop"));
	}

	@Test
	public void cancelledLocationRequestShowsTheErrorAndLeavesNoScanReceiver() {
		// Denied here to undo the grant in setUp.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		AddCameraInstructionActivity instruction = open(AddCameraInstructionActivity.class, new Intent().putExtra("wifi", true));
		instruction.findViewById(R.id.save).performClick();
		instruction.onRequestPermissionsResult(100, new String[0], new int[0]);	// the request was cancelled
		// The error shown comes from a string resource, so the test compares it with getString.
		assertEquals(instruction.getString(R.string.wifi_connecting_error), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		ShadowDialog.reset();
		AddCameraWifiActivity wifi = open(AddCameraWifiActivity.class, new Intent());
		wifi.onRequestPermissionsResult(100, new String[0], new int[0]);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(wifi.getString(R.string.wifi_connecting_error), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(wifi.isFinishing());
		destroy(wifi);
		// After destroy, no receiver for scan results is left registered.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty());
	}

	@Test
	public void accessPointSetupFailuresShowAnErrorAndGoNoFurther() throws Exception {
		// No camera access point is seen and none is named: no network can be asked for.
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Only "Home" is seen, so no camera network can be asked for and setupError(null) answers
		// no callback.
		shadowOf(wifiManager).setScanResults(Collections.singletonList(scan("Home")));
		assertEquals("Не удалось подключить устройство к WiFi-сети камеры", setupError(null));
		// The camera's network is not found.
		shadowOf(wifiManager).setScanResults(Arrays.asList(scan("IPCAP_4D5E"), scan("Home")));
		// An unavailable camera network adds its SSID to the message.
		assertEquals("Не удалось подключить устройство к WiFi-сети камеры: IPCAP_4D5E", setupError(false));
		// The camera's settings port does not answer.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		app.getSharedPreferences("UserInfo", 0).edit().putString("cameraOmnyPort", "" + closed.getLocalPort()).commit();
		assertEquals("Не удалось передать камере настройки WiFi-сети", setupError(true));
		// The refused connection delivered no settings to the camera.
		assertTrue(camera.settings().isEmpty());
	}

	/** Runs the access-point setup (the camera's network found or not, null: never asked for) and returns the error it shows. */
	private String setupError(Boolean available) throws Exception {
		// Cleared so that getLatestDialog only sees a dialog from this run.
		ShadowDialog.reset();
		final AddCameraWifiActivity wifi = open(AddCameraWifiActivity.class, new Intent().putExtra("cameraModel", AddCameraBaseActivity.CAMERA_MODEL_OMNY));
		until(() -> wifi.findViewById(R.id.wifi_ssid).getVisibility() == View.VISIBLE);
		wifi.findViewById(R.id.next_button).performClick();
		final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// null skips the network callbacks, for a flow that never asks for a network.
		if (available != null) {
			until(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
			// Walks a copy of the registered callbacks, so the loop is not disturbed if a callback
			// changes that list.
			for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks()))
				if (available)
					callback.onAvailable(ShadowNetwork.newInstance(7));
				else
					callback.onUnavailable();
		}
		// Waits for either outcome, a dialog or a started activity; the next line then demands the
		// dialog, failing if the flow moved on.
		until(() -> ShadowDialog.getLatestDialog() != null || shadowOf(wifi).peekNextStartedActivity() != null);
		assertNull(shadowOf(wifi).peekNextStartedActivity());
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** From the QR instruction's access-point part up to the settings reaching the camera stand-in. */
	private AddCameraWifiActivity sendWifiThroughAccessPoint(boolean imou, String password) throws Exception {
		AddCameraQrInstructionActivity qrInstruction = open(AddCameraQrInstructionActivity.class, new Intent().putExtra("wifi", true));
		// For Imou the model radio button is ticked and the access point named "IMOU-AP".
		if (imou) {
			((RadioButton) qrInstruction.findViewById(R.id.camera_model_imou_radiobutton)).setChecked(true);
			((EditText) qrInstruction.findViewById(R.id.camera_ssid_edittext)).setText("IMOU-AP");
		}
		qrInstruction.findViewById(R.id.access_point_button).performClick();
		final AddCameraWifiActivity wifi = next(qrInstruction, AddCameraWifiActivity.class);
		until(() -> wifi.findViewById(R.id.wifi_ssid).getVisibility() == View.VISIBLE);
		((EditText) wifi.findViewById(R.id.wifi_password)).setText(password);
		wifi.findViewById(R.id.next_button).performClick();
		// The host joins the camera's access point when the task asks for it.
		final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Waits until the flow has registered a network callback, then reports network 7 as
		// available to each one.
		until(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
		for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks()))
			callback.onAvailable(ShadowNetwork.newInstance(7));
		// Returns only once the Wi-Fi screen has started its next activity.
		until(() -> shadowOf(wifi).peekNextStartedActivity() != null);
		return wifi;
	}

	private static ScanResult scan(String ssid) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		// Every scan result reports WPA2 security.
		result.capabilities = "[WPA2-PSK-CCMP][ESS]";
		return result;
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Drives the lifecycle through Instrumentation in the order pause, stop, destroy, so the
	 * activity's teardown code runs.
	 */
	private static void destroy(Activity activity) {
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnStop(activity);
		instrumentation.callActivityOnDestroy(activity);
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity takes the intent off the queue, so each call sees the next start;
		// the class is checked and the intent passed on with its extras.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	/** Runs the main looper, its clock running ahead, until the condition holds. */
	private static void until(Callable<Boolean> condition) {
		// Each check made by waitFor first advances the main looper's clock by 250 ms and runs
		// what became due, e.g. a timed poll.
		waitFor(() -> {
			ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
			return condition.call();
		});
	}

	private static void answerDialog(String text) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Counts the server requests whose path is exactly the given one; "/api/addcamerabyguid?x=1"
	 * counts, "/api/addcamerabyguidX?x=1" does not.
	 */
	private int count(String path) {
		int n = 0;
		for (String request : server.requests())
			if (request.startsWith(path + "?"))
				n++;
		return n;
	}

	private static HttpURLConnection connected(URL url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Connected before it is passed in, so the request has already been sent when digest
		// authentication starts.
		connection.connect();
		return connection;
	}

	/**
	 * Reads the displayed bitmap as ARGB pixels and decodes it with ZXing's QR reader, returning
	 * the text.
	 */
	private static String qr(Activity activity) throws Exception {
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qr_imageview)).getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();	// a drawn code: the finder search misses a few in a thousand
	}
}

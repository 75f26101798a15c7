package ru.velsania.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import server.VideoServer;

/**
 * The start, not a test: starts the server stand-in, launches the app's launcher activity under
 * Robolectric as a user would, follows it to the login screen, prints what that screen shows and
 * draws it to target/app-start.png.
 * Run: mvn -q -o test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		// Port 0 lets the server take any free port, so the address setting can only be written
		// after start, from getPort.
		VideoServer server = VideoServer.start(0);
		// The server address is a setting: it points the app at the stand-in.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).edit()
				.putString("serverAddress", "127.0.0.1:" + server.getPort()).commit();
		// What Android does and Robolectric doesn't: the manifest's lifecycle-process provider.
		Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
		// The launcher is looked up through the package manager, so the run begins at whatever
		// activity the manifest marks as launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ru.velsania.android");
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("Server stand-in: 127.0.0.1:" + server.getPort() + " (user1/pass1)");
		System.out.println("Launched: " + activity.getClass().getSimpleName());
		Intent next;
		// Each screen may start another during setup; the chain is followed until one starts
		// nothing, so activity ends as the last screen reached.
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			System.out.println("Started: " + activity.getClass().getSimpleName());
		}
		// Runs the work posted to the main looper so the screen is laid out and filled before it
		// is printed and drawn.
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		print(root);
		// The bitmap takes the decor view's laid-out size, and createBitmap rejects a zero width
		// or height, so layout must have run.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/app-start.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png);
		server.stop();
	}

	/**
	 * Depth first, prints each shown TextView's text, with an EditText in brackets to tell fields
	 * from labels.
	 */
	static void print(View view) {
		// isShown is false when this view or any ancestor isn't VISIBLE, so a hidden group's whole
		// subtree is skipped.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			TextView text = (TextView) view;
			// As drawn: a password as dots, a button in capitals.
			CharSequence shown = text.getTransformationMethod() == null ? text.getText() : text.getTransformationMethod().getTransformation(text.getText(), text);
			// The StringBuilder is built from the sequence's characters, so the printed text never
			// depends on how the transformed sequence implements toString.
			System.out.println(view instanceof EditText ? "  [" + new StringBuilder(shown) + "]" : "  " + new StringBuilder(shown));
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}

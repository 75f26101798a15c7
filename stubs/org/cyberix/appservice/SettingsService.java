/*
 * Stand-in for the other app's settings service (org.cyberix.appservice.SettingsService), the peer that
 * CustomizationService binds to; that app is not available here. Its Messenger keeps every message a client sends
 * (HELLO brings the client's Messenger), send() passes a command to that client, and describe() reads a reply.
 */
package org.cyberix.appservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsService extends Service {
	/** Message names by code. */
	public static final String[] NAMES = { "HELLO", "SETTING_LIST", "SETTING_LIST_GET", "SETTING_GET", "SETTING_INFO",
			"SETTING_SET", "SESSION_START", "SESSION_APPLY", "SUCCESS", "FAILURE", "UNBIND", "BYE",
			"DEFAULT_SETTING_GET", "DEFAULT_SETTING_INFO", "SETTING_RESET_TO_DEFAULT" };
	public static final int SETTING_LIST_GET = 2, SETTING_GET = 3, SETTING_SET = 5, SESSION_START = 6,
			SESSION_APPLY = 7, UNBIND = 10, DEFAULT_SETTING_GET = 12, SETTING_RESET_TO_DEFAULT = 14;

	public final List<Message> received = new ArrayList<>();
	private Messenger client;
	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0)
				client = msg.replyTo;
			received.add(Message.obtain(msg));
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	/** Sends a command with an optional setting name and value. */
	public void send(int what, String name, String value) throws RemoteException {
		Message msg = Message.obtain(null, what);
		if (name != null)
			msg.getData().putString("SETTING_NAME", name);
		if (value != null)
			msg.getData().putString("SETTING_VALUE", value);
		msg.replyTo = messenger;
		client.send(msg);
	}

	/** A reply as the peer reads it, e.g. FAILURE command_code=SETTING_GET "name". */
	public static String describe(Message msg) {
		Bundle data = msg.getData();
		StringBuilder s = new StringBuilder(NAMES[msg.what]);
		if (data.containsKey("command_code"))
			s.append(" command_code=").append(NAMES[data.getInt("command_code")]);
		if (data.containsKey("SETTING_NAME"))
			s.append(' ').append(setting(data));
		ArrayList<Bundle> list = data.getParcelableArrayList("SETTING_LIST_NAME");
		if (list != null)
			for (Bundle setting : list)
				s.append(' ').append(setting(setting));
		return s.toString();
	}

	private static String setting(Bundle b) {
		String s = "\"" + b.getString("SETTING_NAME") + "\"";
		if (b.containsKey("SETTING_VALUE"))
			s += "=\"" + b.getString("SETTING_VALUE") + "\" (" + b.getString("SETTING_TYPE") + ", " + b.getString("SETTING_MODE")
					+ (b.getStringArray("SETTING_ALLOWED_VALUE") != null ? ", " + Arrays.toString(b.getStringArray("SETTING_ALLOWED_VALUE")) : "") + ")";
		return s;
	}
}

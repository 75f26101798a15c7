/*
 * Implements the CustomizationService hooks over a map of current values copied from DEFAULTS.
 * Reads wrap the current or default value in a Setting whose mode, type and allowed values depend
 * on the name. Writes are checked and return 0 or 1. After startSession, writes go to a separate
 * map and become visible only when applySession merges it into values.
 */
package org.cyberix.android.app.lib_customizationService.example;

import android.content.Context;
import android.content.Intent;

import org.cyberix.android.app.lib_customizationService.CustomizationEventListener;
import org.cyberix.android.app.lib_customizationService.CustomizationService;
import org.cyberix.android.app.lib_customizationService.Setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A minimal CustomizationService: three settings kept in a map. "volume" (0-10) and "quality" (low/high) can be
 * changed, "version" is read-only. Changes made in a session wait for applySession. 0 is success, 1 a refusal.
 */
public class ExampleCustomizationService extends CustomizationService {
	private static final String[] QUALITIES = { "low", "high" };
	/**
	 * Insertion order fixes the order volume, quality, version that getSettingList returns.
	 */
	private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();
	static {
		DEFAULTS.put("volume", "5");
		DEFAULTS.put("quality", "low");
		DEFAULTS.put("version", "1.0");
	}

	/**
	 * Public so that tests can change it directly; it starts as a copy of the defaults.
	 */
	public final Map<String, String> values = new LinkedHashMap<>(DEFAULTS);
	/**
	 * Null while no session is open.
	 */
	private Map<String, String> session;

	/** Starts the service when the app's broadcast arrives. */
	public static class Listener extends CustomizationEventListener {
		@Override
		public void startCustomizationService(Context context) {
			context.startService(new Intent(context, ExampleCustomizationService.class));
		}
	}

	private static Setting setting(String name, String value) {
		// A null value means the name is unknown, e.g. "brightness", and the caller gets null
		// instead of a Setting.
		if (value == null)
			return null;
		if (name.equals("volume"))
			return new Setting(name, value, Setting.SettingMode.RW, Setting.ValueTypes.VT_Int, null);
		if (name.equals("quality"))
			return new Setting(name, value, Setting.SettingMode.RW, Setting.ValueTypes.VT_String, QUALITIES);
		// Any other known name, which here can only be "version", is read-only.
		return new Setting(name, value, Setting.SettingMode.RO, Setting.ValueTypes.VT_String, null);
	}

	@Override
	public Setting getSetting(String name) {
		return setting(name, values.get(name));
	}

	@Override
	public Setting getDefaultSetting(String name) {
		return setting(name, DEFAULTS.get(name));
	}

	@Override
	public List<Setting> getSettingList() {
		List<Setting> list = new ArrayList<>();
		for (String name : values.keySet())
			list.add(getSetting(name));
		return list;
	}

	@Override
	public int setSetting(String name, String value) {
		// matches() must cover the whole string, so volume takes "0" to "10" ("7" passes, "11"
		// fails); any name other than volume or quality is refused.
		boolean valid = name.equals("volume") ? value.matches("\\d|10")
				: name.equals("quality") && Arrays.asList(QUALITIES).contains(value);
		if (!valid)
			return 1;
		(session != null ? session : values).put(name, value);
		return 0;
	}

	@Override
	public int resetSettingToDefault(String name) {
		// Only names present in values can be reset.
		if (!values.containsKey(name))
			return 1;
		values.put(name, DEFAULTS.get(name));
		return 0;
	}

	@Override
	public void startSession() {
		// A new session drops any changes staged in an earlier one.
		session = new HashMap<>();
	}

	@Override
	public int applySession() {
		if (session == null)
			return 1;
		values.putAll(session);
		// Cleared, so a second apply without a new session returns 1.
		session = null;
		return 0;
	}
}

package org.cyberix.android.app.lib_customizationService;

import android.os.Bundle;

/**
 * Plain holder converted to a Bundle with the string keys below; type and mode travel as strings,
 * not enum names.
 */
public class  Setting {

    /**
     * Name of setting
     */
    String settingName;

    /**
     * Current string value of setting
     */
    String settingValue;

    /**
     * Type of setting, allowed types are: [VT_String, VT_Int, VT_Double, VT_Boolean]
     */
    ValueTypes valueType;

    /**
     * How AppService may touch this setting, allowed modes are: [RW - read/write,RO - read only]
     */
    SettingMode settingMode;

    /**
     * This string array contains allowed values for this setting.
     */
    String[] allowedValues;

    public enum  ValueTypes {
        VT_String, VT_Int, VT_Double, VT_Boolean;

        /**
         * For VT_Int the bundle carries "int", and for VT_Boolean it carries "bool". A null type
         * throws NullPointerException in the switch.
         */
        public static String toString(ValueTypes type) {
            String res = null;
            switch (type) {
                case VT_String:
                    res = "string";
                    break;
                case VT_Int:
                    res = "int";
                    break;
                case VT_Double:
                    res = "double";
                    break;
                case VT_Boolean:
                    res = "bool";
                    break;
                default:
                    res = "Unknown";
            }

            return res;
        }
    };

    public enum  SettingMode {
        RW, RO;

        /**
         * RW is sent as "read_write" and RO as "read_only"; a null mode throws
         * NullPointerException.
         */
        public static String toString(SettingMode mode) {
            String res = null;
            switch (mode) {
                case RW:
                    res = "read_write";
                    break;
                case RO:
                    res = "read_only";
                    break;
                default:
                    res = "Unknown";
            }

            return res;
        }

    };

    /**
     * Parameter order is mode before type, which differs from the field order; nothing is
     * validated or copied.
     */
    public Setting(String settingName, String settingValue, SettingMode settingMode, ValueTypes valueType, String[] allowedValues) {
        this.settingName = settingName;
        this.settingValue = settingValue;
        this.valueType = valueType;
        this.settingMode = settingMode;
        this.allowedValues = allowedValues;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(Setting.SETTING_NAME, this.settingName);
        bundle.putString(Setting.SETTING_VALUE, this.settingValue);
        bundle.putString(Setting.SETTING_TYPE, ValueTypes.toString(this.valueType));
        bundle.putString(Setting.SETTING_MODE, SettingMode.toString(this.settingMode));
        // The array is stored as given and may be null.
        bundle.putStringArray(Setting.SETTING_ALLOWED_VALUE, allowedValues);

        return bundle;
    }

    public String getSettingName() {
        return this.settingName;
    }

    /**
     * Package name of sender (string)
     */
    public static final String PACKAGE_NAME = "package_name";

    /**
     * Setting name (string)
     */
    public static final String SETTING_NAME = "SETTING_NAME";

    /**
     * Setting type name (string)
     */
    public static final String SETTING_TYPE = "SETTING_TYPE";

    /**
     * Setting current value (string)
     */
    public static final String SETTING_VALUE = "SETTING_VALUE";

    /**
     * Setting mode
     */
    public static final String SETTING_MODE = "SETTING_MODE";

    /**
     * Allowed values (string array)
     */
    public static final String SETTING_ALLOWED_VALUE = "SETTING_ALLOWED_VALUE";
}

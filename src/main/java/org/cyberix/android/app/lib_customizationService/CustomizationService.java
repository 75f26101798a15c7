/*
 * Connects an app to an external settings service over Messenger IPC and answers that service's
 * setting requests for the app. A start command records the running instance and binds to one
 * fixed component. Once connected, the service sends HELLO with replyMessenger attached, so later
 * commands arrive at IncomingHandler. The handler reads the setting name and value from the
 * message data, calls the abstract hooks a subclass supplies, and replies with SETTING_INFO,
 * SETTING_LIST, SUCCESS or FAILURE messages built from createBundle. The bound flag and
 * serviceMessenger are shared by every send method and decide whether anything is sent; disconnect
 * and destroy both unbind, and only the first of them does anything.
 */
package org.cyberix.android.app.lib_customizationService;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The int hooks share one rule: 0 means success, and any other value produces a FAILURE reply
 * whose data names the command in "command_code".
 */
public abstract class CustomizationService extends Service implements ServiceConnection {

    /**
     * Command to get setting value from AppService
     */
    static final int MSG_SETTING_GET = 3;

    /**
     * Command to send setting value from AppService
     */
    static final int MSG_SETTING_SET = 5;

    /**
     * Command to get default setting from client
     */
    static final int MSG_DEFAULT_SETTING_GET = 12;

    /**
     * Command to say goodbye and unbind from AppService
     */
    static final int MSG_UNBIND = 10;

    /**
     * Command to session start from AppService
     */
    static final int MSG_SESSION_START = 6;

    /**
     * Command for session apply
     * Called from AppService
     */
    static final int MSG_SESSION_APPLY = 7;

    /**
     * Command to reset setting to default
     * Called from AppService
     */
    static final int MSG_SETTING_RESET_TO_DEFAULT = 14;

    /**
     * The what codes 0 to 14 are each used exactly once, so a receiver can tell requests from
     * replies by the code alone.
     */
    static final int MSG_BYE = 11;

    /**
     * SUCCESS and FAILURE data carries "command_code" with the request being answered, unless
     * sendFailure or sendSuccess is given a null bundle, in which case only the package name is
     * sent.
     */
    static final int FAILURE = 9;

    static final int SUCCESS = 8;

    /**
     * Command to get setting list from AppService
     */
    static final int MSG_SETTING_LIST_GET = 2;

    /**
     * Setting list sent to AppService
     */
    static final int MSG_SETTING_LIST = 1;

    /**
     * Reply to MSG_SETTING_GET carrying the setting's bundle plus the package name.
     */
    static final int MSG_SETTING_INFO = 4;

    /**
     * Reply to MSG_DEFAULT_SETTING_GET, shaped the same way as MSG_SETTING_INFO.
     */
    static final int MSG_DEFAULT_SETTING_INFO = 13;

    static final int MSG_HELLO = 0;

    /**
     * Null until onServiceConnected and set back to null on disconnect; the send methods use it as
     * the remote endpoint.
     */
    private Messenger serviceMessenger = null;
    private boolean bound = false;
    /**
     * Attached as replyTo on every outgoing message, so the remote side addresses its commands to
     * IncomingHandler.
     */
    final Messenger replyMessenger = new Messenger(new IncomingHandler());

    /**
     * Static so that the static IncomingHandler can reach the running service; it is assigned in
     * onStartCommand before binding, so it is set by the time any command arrives.
     */
    private static CustomizationService instance;

    private static final String TAG = "CustomizationEventListener";

    /**
     * Built with the no-argument Handler constructor when the service object is created, so
     * commands are handled one at a time on the main thread's looper.
     */
    static class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Goodbye must go out before unbinding, because sendGoodbye sends nothing once
                // bound has been cleared.
                case MSG_UNBIND:
                    instance.sendGoodbye();
                    instance.unbindFromAppService();
                    break;
                case MSG_DEFAULT_SETTING_GET:
                    String settingName = msg.getData().getString(Setting.SETTING_NAME);
                    // A null or empty name is answered with FAILURE instead of calling the hook;
                    // an empty name is echoed back as is, and only null becomes "Unknown".
                    if (settingName == null || settingName.length() == 0) {
                        Log.e(TAG, "Cannot get setting name from message: [MSG_DEFAULT_SETTING_GET]");
                        Bundle bundle = instance.createBundle();
                        bundle.putInt("command_code", MSG_DEFAULT_SETTING_GET);
                        bundle.putString(Setting.SETTING_NAME, settingName != null? settingName: "Unknown");
                        instance.sendFailure(bundle);
                    } else {
                        instance.sendDefaultSetting(settingName);
                    }
                    break;
                case MSG_SETTING_RESET_TO_DEFAULT:
                    settingName = msg.getData().getString(Setting.SETTING_NAME);
                    if (settingName == null || settingName.length() == 0) {
                        Log.e(TAG, "Cannot get setting name from message: [MSG_SETTING_RESET_TO_DEFAULT]");
                        Bundle bundle = instance.createBundle();
                        bundle.putInt("command_code", MSG_SETTING_RESET_TO_DEFAULT);
                        bundle.putString(Setting.SETTING_NAME, settingName != null? settingName: "Unknown");
                        instance.sendFailure(bundle);
                    } else {
                        // Unlike the empty-name branch, this reply omits the setting name. For
                        // example, a hook result of 2 sends FAILURE with command_code 14 and the
                        // package name only.
                        int res = instance.resetSettingToDefault(settingName);
                        Bundle bundle = instance.createBundle();
                        bundle.putInt("command_code", MSG_SETTING_RESET_TO_DEFAULT);
                        if (res != 0) {
                            instance.sendFailure(bundle);
                        } else {
                            instance.sendSuccess(bundle);
                        }
                    }
                    break;
                case MSG_SETTING_GET:
                    settingName = msg.getData().getString(Setting.SETTING_NAME);
                    if (settingName == null || settingName.length() == 0) {
                        Log.e(TAG, "Cannot get setting name from message: [MSG_SETTING_GET]");
                        Bundle bundle = instance.createBundle();
                        bundle.putInt("command_code", MSG_SETTING_GET);
                        bundle.putString(Setting.SETTING_NAME, settingName != null? settingName: "Unknown");
                        instance.sendFailure(bundle);
                    } else {
                        instance.sendSetting(settingName);
                    }
                    break;
                // reportSettings sends no reply at all when the list is null or empty.
                case MSG_SETTING_LIST_GET:
                    instance.reportSettings();
                    break;
                case MSG_SETTING_SET:
                    settingName = msg.getData().getString(Setting.SETTING_NAME);
                    String settingValue = msg.getData().getString(Setting.SETTING_VALUE);
                    // The reply bundle is built before validation, so both outcomes carry the
                    // name. For example, name "volume" with a missing value sends FAILURE with
                    // command_code 5, SETTING_NAME "volume" and the package name, and setSetting
                    // is never called.
                    Bundle bundle = instance.createBundle();
                    bundle.putInt("command_code", MSG_SETTING_SET);
                    bundle.putString(Setting.SETTING_NAME, settingName != null? settingName: "Unknown");
                    if (settingName == null || settingValue == null || settingName.length() == 0) {
                        Log.e(TAG, "Cannot handle: [MSG_SETTING_SET]; Corrupted data!");
                        instance.sendFailure(bundle);
                    } else {
                        int res = instance.setSetting(settingName, settingValue);
                        if (res != 0) {
                            instance.sendFailure(bundle);
                        } else {
                            instance.sendSuccess(bundle);
                        }
                    }
                    break;
                // Session start has no reply; only apply reports SUCCESS or FAILURE.
                case MSG_SESSION_START:
                    instance.startSession();
                    break;
                case MSG_SESSION_APPLY:
                    int res = instance.applySession();
                    bundle = instance.createBundle();
                    bundle.putInt("command_code", MSG_SESSION_APPLY);
                    if (res != 0) {
                        instance.sendFailure(bundle);
                    } else {
                        instance.sendSuccess(bundle);
                    }
                    break;
                default:
                    Log.w(TAG, "Unknown message: "+msg.what);
            }
        }
    }

    /**
     * Called for MSG_SESSION_START; its outcome is not reported back.
     */
    public abstract void startSession();

    /**
     * Return 0 on success; any other value makes the handler answer FAILURE.
     */
    public abstract int setSetting(String settingName, String settingValue);

    /**
     * Return null for an unknown name; sendSetting then answers FAILURE with command_code 3.
     */
    public abstract Setting getSetting(String settingName);

    /**
     *
     * @param settingName
     *
     * Можно не переопределять
     */
    public Setting getDefaultSetting(String settingName) {
        // With this default, every default-setting request is answered with FAILURE carrying
        // command_code 12.
        return null;
    }

    /**
     *
     * @param settingName
     *
     * Можно не переопределять
     */
    public int resetSettingToDefault(String settingName) {
        // With this default, every well-named reset request is answered with SUCCESS.
        return 0;
    }

    /**
     * Null or empty means nothing is sent for a list request.
     */
    public abstract List<Setting> getSettingList();

    /**
     * The result is reported as SUCCESS for 0 and FAILURE otherwise, with command_code 7.
     */
    public abstract int applySession();

    /**
     * Every start command rebinds; the request to the remote service only happens here, not in
     * onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service started");
        instance = this;

        bindToAppService();

        return super.onStartCommand(intent, flags, startId);
    }

    private void bindToAppService() {
        Log.d(TAG, "Trying to bind to customization server");

        Intent serviceIntent = new Intent();
        // The intent names both the package and the class, so binding goes to that one component.
        serviceIntent.setComponent(new ComponentName("org.cyberix.appservice", "org.cyberix.appservice.SettingsService"));
        serviceIntent.setAction("org.cyberix.appservice.SettingsService");

        // The connection is registered on the application context, so unbinding must use the same
        // context; BIND_AUTO_CREATE starts the remote service if it is not running.
        getApplicationContext().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    private void unbindFromAppService() {
        // The bound check makes repeated calls harmless, for example onServiceDisconnected
        // followed by onDestroy.
        if (instance.bound) {
            Log.d(TAG, "Package: "+this.getPackageName()+" tries to unbind from appservice");

            instance.getApplicationContext().unbindService(instance);
            instance.bound = false;
        }

    }

    /**
     * Clients are not allowed to bind to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Every outgoing message's data starts from this, so the remote side can tell which app it
     * came from.
     */
    Bundle createBundle() {
        Bundle data = new Bundle();
        data.putString(Setting.PACKAGE_NAME, this.getPackageName());

        return data;
    }

    void sendHello() {
        // Before connecting, or after a disconnect has cleared the messenger, the message is
        // silently dropped.
        if (bound && serviceMessenger != null) {
            Message msg = Message.obtain(null, MSG_HELLO);
            msg.replyTo = replyMessenger;
            msg.setData(createBundle());
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "Cannot send HELLO message");
            }
        }
    }

    void sendGoodbye() {
        if (bound && serviceMessenger != null) {
            Message msg = Message.obtain(null, MSG_BYE);
            msg.replyTo = replyMessenger;
            msg.setData(createBundle());
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "Cannot send GOODBYE message");
            }
        }
    }

    void sendFailure(Bundle bundle) {
        if (bound && serviceMessenger != null) {
            Message msg = Message.obtain(null, CustomizationService.FAILURE);
            msg.replyTo = replyMessenger;
            // A null bundle still yields data with the package name, but without command_code.
            if (bundle == null) {
                msg.setData(createBundle());
            } else {
                msg.setData(bundle);
            }
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "Cannot send FAIL message");
            }
        }
    }

    void sendSuccess(Bundle bundle) {
        if (bound && serviceMessenger != null) {
            Message msg = Message.obtain(null, CustomizationService.SUCCESS);
            msg.replyTo = replyMessenger;
            if (bundle == null) {
                msg.setData(createBundle());
            } else {
                msg.setData(bundle);
            }
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "Cannot send SUCCESS message");
            }
        }
    }

    void reportSettings() {

        // Only bound is checked here; the list is then read from the subclass on each request.
        if (!bound) {
            return;
        }

        List<Setting> settings = getSettingList();

        if (settings == null || settings.size() == 0) {
            Log.d(TAG, "Nothing to report, cause settings list is empty");
            return;
        }

        Bundle data = createBundle();
        // Each setting becomes its own bundle from toBundle; only the outer bundle carries the
        // package name.
        ArrayList<Bundle> list = new ArrayList<>(settings.size());
        for (Setting setting : settings) {
            list.add(setting.toBundle());
        }

        // The list is stored under the "SETTING_LIST_NAME" key, next to the package name.
        data.putParcelableArrayList("SETTING_LIST_NAME", list);

        Message msg = Message.obtain(null, MSG_SETTING_LIST);
        msg.setData(data);
        msg.replyTo = replyMessenger;
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "Cannot send message to customization service; reason: " + e.getMessage());
        }
    }

    /**
     * Like reportSettings, this sends nothing once unbound or disconnected.
     */
    void sendSetting(String settingName) {
        if (!bound) {
            return;
        }
        Bundle data = null;
        Message msg = null;
        // The hook decides between a SETTING_INFO reply and a FAILURE reply; a missing setting
        // never reaches toBundle.
        Setting setting = getSetting(settingName);
        if (setting != null) {
            msg = Message.obtain(null, MSG_SETTING_INFO);
            data = setting.toBundle();
        } else {
            Log.e(TAG, "Can't send setting: [" + settingName + "] to server cause it's not presented in app");
            msg = Message.obtain(null, FAILURE);
            // The failure bundle holds the command code, the requested name and the package name.
            data = new Bundle();
            data.putInt("command_code", MSG_SETTING_GET);
            data.putString(Setting.SETTING_NAME, settingName);
        }

        // Added after both branches so that the info reply and the failure reply both name the
        // sending package.
        data.putString(Setting.PACKAGE_NAME, this.getPackageName());
        msg.setData(data);
        msg.replyTo = replyMessenger;
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "Cannot send message to customization service; reason: " + e.getMessage());
        }
    }

    void sendDefaultSetting(String settingName) {
        if (!bound) {
            return;
        }
        Bundle data = null;
        Message msg = null;
        // Goes through the overridable getDefaultSetting, so an app that does not override it
        // always takes the FAILURE branch.
        Setting setting = getDefaultSetting(settingName);
        if (setting != null) {
            msg = Message.obtain(null, MSG_DEFAULT_SETTING_INFO);
            data = setting.toBundle();
        } else {
            Log.e(TAG, "Can't send default setting: [" + settingName + "] to server cause it's not presented in app");
            msg = Message.obtain(null, FAILURE);
            data = new Bundle();
            data.putInt("command_code", MSG_DEFAULT_SETTING_GET);
            data.putString(Setting.SETTING_NAME, settingName);
        }

        data.putString(Setting.PACKAGE_NAME, this.getPackageName());
        msg.setData(data);
        msg.replyTo = replyMessenger;
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "Cannot send message to customization service; reason: " + e.getMessage());
        }
    }

    /**
     * Called when the connection to AppService is established.
     *
     * @param name    the concrete component name of appService Service which is actually
     *                published.
     * @param service the IBinder of the Service's communication channel,
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG, "Service connected to customization server");

        // Set before sendHello, because sendHello checks both bound and the messenger.
        bound = true;
        serviceMessenger = new Messenger(service);
        // HELLO passes replyMessenger to the remote side; until it arrives, the remote side has no
        // way to send commands.
        sendHello();
    }

    /**
     * Called when a connection to the Service has been lost.  This typically
     * happens when the process hosting the service has crashed or been killed.
     * This does <em>not</em> remove the ServiceConnection itself -- this
     * binding to the service will remain active, and you will receive a call
     * to {@link #onServiceConnected} when the Service is next running.
     *
     * @param name the concrete component name of appService Service which is actually
     *             published.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // With the messenger cleared, sendHello, sendGoodbye, sendFailure and sendSuccess skip
        // sending even if bound is still true.
        serviceMessenger = null;
        // On disconnect the service unbinds and stops itself instead of waiting for the binding to
        // reconnect.
        unbindFromAppService();
        this.stopSelf();
    }

    /**
     * A service stopped while still bound lets go of its binding, so AppService does not connect
     * to it again once it is destroyed.
     */
    @Override
    public void onDestroy() {
        // After a disconnect bound is already false, so this call does nothing; it only matters
        // when the service is stopped while still connected.
        unbindFromAppService();
        super.onDestroy();
    }
}

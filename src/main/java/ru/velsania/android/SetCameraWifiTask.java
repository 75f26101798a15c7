/*
 * Moves a camera onto the user's home WiFi network from a background thread. The phone joins the
 * camera's own access point, sends it the SSID and password typed into the activity, and on the
 * older path rejoins its previous network afterwards. setCameraWifi drives the flow: on Android Q
 * and later it hands off to setCameraWifiAndroidQ, which requests the camera network through
 * ConnectivityManager; otherwise it uses WifiManager calls and polls for a connection and an IP
 * address. The camera model picks setImouWifi, an HTTP config request, or setOmnyWifi, a binary
 * TCP packet. Failures land in errorMessage, which onFinish on the UI thread either shows or
 * replaces with a hand-off of cameraGUID to the activity.
 */
package ru.velsania.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs with no parameters and no progress updates; the Boolean result is always true and is not
 * used by onPostExecute.
 */
public class SetCameraWifiTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Must be set before execute, since every step reads its wifiManager, views, shared
     * preferences and system services.
     */
    public AddCameraWifiActivity activity = null;
    /**
     * Any non-null value when the task ends makes onFinish show the error dialog instead of
     * handing the result to the activity; a later failure overwrites an earlier message.
     */
    protected String errorMessage = null;
    /**
     * Filled only by setOmnyWifi when the camera's reply contains a MAC-like token; otherwise it
     * stays null when passed back to the activity.
     */
    public String cameraGUID = null;
    public String cameraSSID = null; // Network name for camera
    public String cameraWifiPassword = null; // Network password for camera
    public int cameraModel = 0;
    /**
     * When false, the pre-Q path neither switches networks nor rejoins the old one, and ipAddress
     * stays null, so each setter uses the camera address from settings.
     */
    public boolean useWifiManager = true;
    private String currentSSID = null; // Current network name

    @Override
    protected Boolean doInBackground(Void... unused) {
        // Any exception, including one from the Q path or a missing view, replaces whatever
        // errorMessage already held; the return value carries no outcome.
        try {
            setCameraWifi();
        } catch (Exception e) {
            SupportRequestActivity.addLogMessage("SetCameraWifiTask.doInBackground: setCameraWifi exception=" + e.getMessage());
            errorMessage = "Не удалось подключить устройство к WiFi-сети камеры";
        }
        return true;
    }

    protected void setCameraWifi(){
        // Get current network info. Get network id (networkId).
        WifiInfo wifiConnection = activity.wifiManager.getConnectionInfo();
        // Remembered so the later checks can tell when the phone has really left this network, and
        // so step 5 can rejoin it.
        int oldNetworkId = wifiConnection.getNetworkId();
        currentSSID = wifiConnection.getSSID(); // Set current network name
        // Get network details to pass to the camera. Ssid and password
        String wifiSSID = ((EditText)activity.findViewById(R.id.wifi_ssid_edittext)).getText().toString();
        // These are the home network values sent to the camera; cameraSSID and cameraWifiPassword
        // are used only to reach the camera itself.
        String wifiPassword = ((EditText)activity.findViewById(R.id.wifi_password)).getText().toString();

        // Apps targeting Android Q can no longer add or enable networks through WifiManager, so
        // the network request API is used instead and steps 2 to 5 below are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setCameraWifiAndroidQ(wifiSSID, wifiPassword);
            return;
        }

        // Stays null unless the WifiManager path below works out the phone's address; with null,
        // the setters fall back to their configured camera address.
        String ipAddress = null;

        // Connect to camera's ssid
        if(useWifiManager) {
            // Get network list. Look for a configured network with camera ssid
            List<WifiConfiguration> wifiConfigs = activity.wifiManager.getConfiguredNetworks();
            // Stored SSIDs are wrapped in double quotes, so the quotes are stripped before
            // comparing with cameraSSID; only the first matching entry is tried, followed by a
            // 5-second wait.
            for (WifiConfiguration config : wifiConfigs) {
                if (config.SSID == null) {
                    continue;
                }
                if (config.SSID.replace("\"", "").equals(cameraSSID)) {
                    // Disconnect from current network
                    activity.wifiManager.disconnect();
                    // Connect to camera network
                    int networkID = config.networkId;
                    // Enable network
                    boolean enabledNetwork = activity.wifiManager.enableNetwork(networkID, true);
                    SupportRequestActivity.addLogMessage("AddCameraActivity_WiFi: wifiManager.enableNetwork result=" + enabledNetwork);
                    // Reconnect
                    boolean isConnected = activity.wifiManager.reconnect();
                    SupportRequestActivity.addLogMessage("AddCameraActivity_WiFi: wifiManager.reconnect result=" + isConnected);
                    // Sleep
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
            // Update network info. Get network id for current network.
            wifiConnection = activity.wifiManager.getConnectionInfo();

            // Step 2: wait for connection to required ssid
            int connectionIterations = 0;
            // Runs while the phone is still on the old network id, at most twice (iterations 0 and
            // 1). Each pass adds a fresh configuration for cameraSSID rather than reusing the
            // previous one, enables it and waits 5 seconds.
            while (wifiConnection == null || wifiConnection.getNetworkId() == oldNetworkId){
                if (connectionIterations > 1){
                    break;
                }
                SupportRequestActivity.addLogMessage("SetCameraWifiTask: wifi connection effort number=" + connectionIterations +
                        ", info=" + (wifiConnection != null ? "not null" : "null"));
                connectionIterations ++;
                // Create network info
                WifiConfiguration conf = new WifiConfiguration();
                // \" - quote symbol
                conf.SSID = String.format("\"%s\"", cameraSSID);
                // WifiConfiguration expects the passphrase in double quotes, as with the SSID
                // above; a null cameraWifiPassword produces an open network entry.
                if (cameraWifiPassword != null){
                    conf.preSharedKey = "\""+ cameraWifiPassword +"\"";
                    // 1 - secured network
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                } else {
                    // 0 - open network
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }

                // Add ap connection
                int networkID = activity.wifiManager.addNetwork(conf);
                // result = -1:error, >0:success
                SupportRequestActivity.addLogMessage("SetCameraWifiTask: addNetwork result=" + networkID);
                // Save configuration on phone
                boolean isSaved = activity.wifiManager.saveConfiguration();
                SupportRequestActivity.addLogMessage("SetCameraWifiTask: wifiManager.saveConfiguration result=" + isSaved);
                // Connect to network
                boolean enabledNetwork = activity.wifiManager.enableNetwork(networkID, true);
                SupportRequestActivity.addLogMessage("SetCameraWifiTask: wifiManager.enableNetwork result=" + enabledNetwork);
                // Reconnect
                boolean isConnected = activity.wifiManager.reconnect();
                SupportRequestActivity.addLogMessage("SetCameraWifiTask: wifiManager.reconnect result=" + isConnected);

                // Sleep for 5 sec
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                wifiConnection = activity.wifiManager.getConnectionInfo();
            }

            // Step 3: wait for ip address
            int attempts = 0;
            // Association can finish before an address is assigned, and getIpAddress returns 0
            // until then, so this polls up to five more times 3 seconds apart, about 15 seconds.
            int ipNumber = wifiConnection.getIpAddress();
            while (ipNumber == 0){
                if (attempts > 4){
                    break;
                }
                // Sleep for 3 sec
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                attempts ++;
                wifiConnection = activity.wifiManager.getConnectionInfo();
                ipNumber = wifiConnection.getIpAddress();
            }

            // Fails when there is still no address, or when the phone never left the old network
            // id and so is not on the camera's network.
            if (ipNumber == 0 || wifiConnection == null || wifiConnection.getNetworkId() == oldNetworkId) {
                errorMessage = "Не удалось подключить устройство к WiFi-сети камеры: " + cameraSSID;
                return;
            }


            // Set ip address (required for Imou camera)
            ipAddress = null;
            // Convert little-endian to big-endian if needed
            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                ipNumber = Integer.reverseBytes(ipNumber);
            }

            // toByteArray of that now negative int gives its four two's-complement bytes C0 A8 01
            // 05, which getByAddress turns into 192.168.1.5.
            byte[] ipByteArray = BigInteger.valueOf(ipNumber).toByteArray();

            try {
                InetAddress inetAddress = InetAddress.getByAddress(ipByteArray);
                ipAddress = inetAddress.getHostAddress();
            } catch (UnknownHostException e) {
                // On failure ipAddress stays null, and the setter falls back to the address from
                // settings.
                e.printStackTrace();
            }
        }

        SupportRequestActivity.addLogMessage("AddCameraActivity_WiFi: new ip address=" +
                (ipAddress != null ? ipAddress : "<unknown>") + ", new ssid=" + wifiConnection.getSSID());

        // Step 4: connect to local network
        if (cameraModel == AddCameraBaseActivity.CAMERA_MODEL_IMOU) {
            setImouWifi(ipAddress, wifiSSID, wifiPassword);
        } else {
            setOmnyWifi(ipAddress, wifiSSID, wifiPassword);
        }
        // Step 5: reconnect to previous wifi
        if(useWifiManager) {
            boolean isDisconnected = activity.wifiManager.disconnect(); // After this line connection info is blank
            boolean enabledNetwork = activity.wifiManager.enableNetwork(oldNetworkId, true);
            SupportRequestActivity.addLogMessage("AddCameraActivity_WiFi: wifiManager.enableNetwork result=" + enabledNetwork);
            boolean isConnected = activity.wifiManager.reconnect();
            SupportRequestActivity.addLogMessage("AddCameraActivity_WiFi: wifiManager.reconnect result=" + isConnected);
        }
    }

    /**
     * Joins cameraSSID through a ConnectivityManager network request and sends the settings from
     * the onAvailable callback while the process is bound to that network. This worker thread
     * polls every second until a callback sets stop. It then waits up to five times 3 seconds for
     * an address, only to log it, and always returns true; onUnavailable reports failure through
     * errorMessage.
     */
    private boolean setCameraWifiAndroidQ(String wifiSSID, String wifiPassword){
        SupportRequestActivity.addLogMessage("SetCameraWifiTask.setCameraWifiAndroidQ: cameraSSID=" + cameraSSID);
        // A one-element array so the anonymous callback, which runs on another thread, can signal
        // the waiting loop below.
        final boolean[] stop = {false};
        // New connection type -> WifiNetworkSpecifier
        final WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
        // filter only network ssid
        builder.setSsid(cameraSSID);
        // for case protected network
        if (cameraWifiPassword != null) {
            builder.setWpa2Passphrase(cameraWifiPassword);
        }
        // Build network request
        final WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();
        final NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Requests include the internet capability by default; removing it lets a network without
        // internet access satisfy the request.
        requestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        requestBuilder.setNetworkSpecifier(wifiNetworkSpecifier);
        final NetworkRequest request = requestBuilder.build();
        // Request network
        final ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                SupportRequestActivity.addLogMessage("SetCameraWifiTask.NetworkCallback.onAvailable: cameraSSID=" + cameraSSID
                        + ", network=" + network.toString());
                super.onAvailable(network);
                String connectedSSID = activity.wifiManager.getConnectionInfo().getSSID();
                SupportRequestActivity.addLogMessage("SetCameraWifiTask.NetworkCallback.onAvailable: current ssid=" + connectedSSID);

                // Binding the whole process sends the setters' plain sockets and HTTP connections
                // over the camera network instead of the default one. null is passed as the
                // address, so each setter uses its configured fallback.
                cm.bindProcessToNetwork(network); //  to be able to properly query a connected device with HTTP

                if (cameraModel == AddCameraBaseActivity.CAMERA_MODEL_IMOU) {
                    setImouWifi(null, wifiSSID, wifiPassword);
                } else {
                    setOmnyWifi(null, wifiSSID, wifiPassword);
                }

                // Undoes the binding before the callback is released, so later traffic uses the
                // default network again.
                cm.bindProcessToNetwork(null);
                cm.unregisterNetworkCallback(this);
                stop[0] = true;
            }

            @Override
            public void onUnavailable() {
                SupportRequestActivity.addLogMessage("SetCameraWifiTask.NetworkCallback.onUnavailable: cameraSSID=" + cameraSSID);
                super.onUnavailable();
                errorMessage = "Не удалось подключить устройство к WiFi-сети камеры: " + cameraSSID;
                cm.unregisterNetworkCallback(this);
                stop[0] = true;
            }
        });

        // There is no time limit here; only onAvailable or onUnavailable ends the wait.
        while(!stop[0]) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // 1. Current connection after the callback finished
        WifiInfo wifiConnection = activity.wifiManager.getConnectionInfo();
        SupportRequestActivity.addLogMessage("SetCameraWifiTask.setCameraWifiAndroidQ: after stop, current ssid=" + wifiConnection.getSSID());
        // 2. Waiting for getting ip
        int attempts = 0;
        // Runs even after onUnavailable; the address found is only logged, and the method returns
        // true whatever it finds.
        int ipNumber = wifiConnection.getIpAddress();
        while (ipNumber == 0){
            if (attempts > 4){
                break;
            }
            // Sleep for 3 sec
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            attempts ++;
            wifiConnection = activity.wifiManager.getConnectionInfo();
            ipNumber = wifiConnection.getIpAddress();
            SupportRequestActivity.addLogMessage("SetCameraWifiTask.setCameraWifiAndroidQ: after stop, current ssid=" + wifiConnection.getSSID());
        }

        return true;
    }

    /**
     * Sends the settings packet to the camera's address ending in .1 on TCP port 8889 (address
     * and port from settings) and stores the reported MAC in cameraGUID. It always returns false.
     */
    protected boolean setOmnyWifi(String ipAddress, String wifiSSID, String wifiPassword){
        // Base settings
        String localIP = ipAddress != null ? ipAddress : getCameraSetting("cameraOmnyAddress", "169.178.154.100");
        String[] ipParts = localIP.split("\\.");
        if(ipParts.length == 4){
            ipParts[3] = "1";
            localIP = ipParts[0] + "." + ipParts[1] + "." + ipParts[2] + "." + ipParts[3];
        }
        Socket s = new Socket();
        // Build packet: 16-byte header followed by 196-byte body, all numbers little-endian
        try {
            byte[] initialBuffer = new byte[16];
            // Step 1.0. Set magic value
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.putInt(30903268);
            byte[] byteBufferArray = byteBuffer.array();
            int iterator = 0;
            // ByteBuffer writes big-endian by default, so copying its array back to front gives
            // the little-endian layout; iterator carries the write position across all five fields
            // and ends at 16 (4+4+2+2+4).
            for(int i = byteBufferArray.length - 1; i >= 0; i--){
                initialBuffer[iterator] = byteBufferArray[i];
                iterator++;
            }
            // Step 1.1. Set some value. Don't know
            ByteBuffer byteBuffer2 = ByteBuffer.allocate(4);
            byteBuffer2.putInt(1);
            byte[] byteBufferArray2 = byteBuffer2.array();
            for(int i = byteBufferArray2.length - 1; i >= 0 ; i--){
                initialBuffer[iterator] = byteBufferArray2[i];
                iterator++;
            }
            // Step 1.2. 2 bytes =0
            ByteBuffer byteBuffer3 = ByteBuffer.allocate(2);
            byteBuffer3.putShort((short) (0));
            byte[] byteBufferArray3 = byteBuffer3.array();
            for(int i = byteBufferArray3.length - 1; i >= 0; i--){
                initialBuffer[iterator] = byteBufferArray3[i];
                iterator++;
            }
            // Step 1.3. 2 bytes =0
            ByteBuffer byteBuffer4 = ByteBuffer.allocate(2);
            byteBuffer4.putShort((short) (0));
            byte[] byteBufferArray4 = byteBuffer4.array();
            for(int i = byteBufferArray4.length - 1; i >= 0; i--){
                initialBuffer[iterator] = byteBufferArray4[i];
                iterator++;
            }
            // Step 1.4. Set message len
            ByteBuffer byteBuffer5 = ByteBuffer.allocate(4);
            // Copied by the same reversal: 196 is 00 00 00 C4 in the buffer and lands as C4 00 00
            // 00 in the header.
            byteBuffer5.putInt(196);
            byte[] byteBufferArray5 = byteBuffer5.array();
            for(int i = byteBufferArray5.length - 1; i >= 0; i--){
                initialBuffer[iterator] = byteBufferArray5[i];
                iterator++;
            }

            // Step 2.1. Body: ssid + password + case
            byte[] body = new byte[196];
            // Set ssid
            byte[] bytesForSetOmnyWifi = wifiSSID.getBytes();
            // Bytes are copied with no length check: an SSID of up to 64 bytes fits before the
            // password area, and a password reaching past byte 192 overwrites the trailing field
            // or, past 196, throws ArrayIndexOutOfBoundsException, which the outer catch reports
            // as the settings error.
            for(int i = 0; i < bytesForSetOmnyWifi.length; i++){
                body[i] = bytesForSetOmnyWifi[i];
            }
            // Set password
            bytesForSetOmnyWifi = wifiPassword.getBytes();
            int offset = 64; // Password offset is 64
            for(int i = 0; i < bytesForSetOmnyWifi.length; i++){
                body[i + offset] = bytesForSetOmnyWifi[i];
            }

            // Set case password
            ByteBuffer byteBuffer7 = ByteBuffer.allocate(4);
            byteBuffer7.putInt(3);
            byte[] byteBufferArray7 = byteBuffer7.array();
            int iterator2 = 0;
            // The final 4 bytes of the body, so after reversal bytes 192 to 195 hold 03 00 00 00.
            offset = 192;
            for(int i = byteBufferArray7.length - 1; i >= 0; i--){
                body[iterator2 + offset] = byteBufferArray7[i];
                iterator2++;
            }
            // Step 3. Fill up final (addOffset) buffer
            int addOffset = initialBuffer.length; // Next offset for body[]
            // Header then body, 16 + 196 = 212 bytes in all.
            byte[] finalBytesForSetOmnyWifi = new byte[initialBuffer.length + body.length];
            // Set final buffer
            for(int i = 0; i < initialBuffer.length; i++){
                finalBytesForSetOmnyWifi[i] = initialBuffer[i];
            }
            int iterator3 = 0;
            for(int i = addOffset; i < body.length + addOffset; i++){
                finalBytesForSetOmnyWifi[i] = body[iterator3];
                iterator3++;
            }

            // Send packet to camera, bind to wifi network
            s.setSoTimeout(5000);

            // Bind to wifi network
            Network network = getWifiNetwork();
            SupportRequestActivity.addLogMessage("AddCameraActivity_WiFi: setOmnyWifi active network is " +
                    (network != null ? "not null" : "null"));
            // Binding pins the socket to a connected WiFi network even when another network, such
            // as mobile data, is the default; when none is found, the system picks the route.
            if (network != null){
                network.bindSocket(s);
                SupportRequestActivity.addLogMessage("AddCameraActivity_WiFi: setOmnyWifi bind socket to wifi network");
            }

            // Step 4. Send data array
            SocketAddress sockaddr = new InetSocketAddress(localIP, Integer.parseInt(getCameraSetting("cameraOmnyPort", "8889")));
            // The connect waits up to 10 seconds, and later reads wait up to 5 seconds under the
            // socket timeout set above.
            s.connect(sockaddr, 10000); // 10 sec
            OutputStream out = s.getOutputStream();
            DataOutputStream dos = new DataOutputStream(out);
            dos.write(finalBytesForSetOmnyWifi, 0, finalBytesForSetOmnyWifi.length); // Send data array
            dos.flush();
            // Read response
            String strResponse = "";
            char buf[] = new char[10240];
            try
            {
                InputStream input = s.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                // Only one read is made, taking whatever has arrived, up to 10240 chars; a timeout
                // or read error is only logged and leaves the reply empty.
                int charsRead = reader.read(buf);
                if(charsRead != -1){
                    strResponse += String.copyValueOf(buf, 0, charsRead);
                }
                reader.close();
            }
            catch(Exception e)
            {
                SupportRequestActivity.addLogMessage("AddCameraActivity_WiFi: setOmnyWifi response error=" + e.getMessage());
            }
            // Log response
            SupportRequestActivity.addLogMessage("AddCameraActivity_WiFi: setOmnyWifi response length=" + strResponse.length());
            // Add camera info
            if (strResponse != null && !strResponse.isEmpty()) {
                strResponse = strResponse.trim();
                // Regex for mac address
                String targetText = "^.*([a-zA-Z0-9]{2}:[a-zA-Z0-9]{2}:[a-zA-Z0-9]{2}:[a-zA-Z0-9]{2}:[a-zA-Z0-9]{2}:[a-zA-Z0-9]{2}).*$";
                Pattern pattern = Pattern.compile(targetText);
                Matcher matcher = pattern.matcher(strResponse);
                if(matcher.matches()) {
                    cameraGUID = "mac: " + matcher.group(1);
                    SupportRequestActivity.addLogMessage(
                            "AddCameraActivity_WiFi: setOmnyWifi response mac=" + matcher.group(1));
                }
            }
            // Close stream
            dos.close();
            // Close socket
            s.close();
        } catch (Exception e) {
            SupportRequestActivity.addLogMessage("AddCameraActivity_WiFi: setOmnyWifi error=" + e.getMessage());
            // The settings did not reach the camera.
            errorMessage = "Не удалось передать камере настройки WiFi-сети";
            // Releases the socket on the error path as well; a failure to close is ignored.
            try {
                s.close();
            } catch (IOException e2) {
            }
        }
        return false;
    }

    /**
     * Sends the home network settings to an Imou camera as one HTTP GET to configManager.cgi with
     * setConfig parameters, answering the camera's digest challenge with fixed credentials. The
     * reply is only logged and the method always returns false; an I/O error is logged but, unlike
     * in setOmnyWifi, does not set errorMessage.
     */
    protected boolean setImouWifi(String ipAddress, String wifiSSID, String wifiPassword){
        // Execute command
        String localIP  = ipAddress != null ? ipAddress : getCameraSetting("cameraImouAddress", "192.168.0.110");
        String[] ipParts = localIP.split("\\.");
        if(ipParts.length == 4){
            ipParts[3] = "108";
            localIP = ipParts[0] + "." + ipParts[1] + "." + ipParts[2] + "." + ipParts[3];
        }
        // SSid
        // wifi-клиента: WLan.eth2.Enable
        // globals: WLan.eth2.Enable, WLan.eth2.Encryption, WLan.eth2.KeyFlag, WLan.eth2.KeyID,
        // WLan.eth2.ConnectEnable, WLan.eth2.LinkMode
        String authKey = "WPA2-PSK-AES"; // Authorization key
        // SSID and password are URL-encoded so that characters such as & or = cannot split into
        // extra parameters; a b&c is sent as a+b%26c.
        String commandString = "/cgi-bin/configManager.cgi?action=setConfig" + // Set params to configuration
                "&WLan.eth2.Enable=true" +  // Enable client-mode
                "&WLan.eth2.Encryption=" + authKey + // Protection mode
                "&WLan.eth2.KeyFlag=true" + // WiFi keys settings are available
                "&WLan.eth2.KeyID=0" + // Wifi key id
                "&WLan.eth2.ConnectEnable=true" + // Wifi connection is enable
                "&WLan.eth2.LinkMode=Auto" + // Automatic mode for wifi connection
                "&WLan.eth2.SSID=" + encodeQueryValue(wifiSSID);
        // Key type
        String keyType = "ASCII"; // Key type
        commandString += "&WLan.eth2.KeyType=" + keyType;
        // Password
        commandString += "&WLan.eth2.Keys[0]=" + encodeQueryValue(wifiPassword);

        try {
            // Connect to url address
            String urlString = "http://" + localIP + ":" + getCameraSetting("cameraImouPort", "80") + commandString;
            URL url = new URL(urlString);

            HttpURLConnection urlConnection = null;
            Network network = null;
            // On Q this is reached only from setCameraWifiAndroidQ, which has already bound the
            // process to the camera network, so a plain connection goes there and network stays
            // null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                urlConnection = (HttpURLConnection) url.openConnection();
            } else {
                // Get wifi network (to connect)
                network = getWifiNetwork();
                SupportRequestActivity.addLogMessage("SetCameraWifiTask.setImouWifi: active network is " +
                        (network != null ? "not null" : "null"));

                // Network.openConnection is available only from Lollipop on; without it, or
                // without a connected WiFi network, the default route is used.
                if (network == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    urlConnection = (HttpURLConnection) url.openConnection();
                } else {
                    urlConnection = (HttpURLConnection) network.openConnection(url);
                }
            }
            SupportRequestActivity.addLogMessage("SetCameraWifiTask.setImouWifi: connection=" + (urlConnection == null ? "null" : "not null"));
            if (urlConnection == null){
                return false;
            }
            urlConnection.setDoInput(true);
            // Timeout 10 sec
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            // Send the request.
            urlConnection.connect();

            // Get digest-authorization
            urlConnection = HttpDigestAuth.tryDigestAuthentication(urlConnection, "admin", "en123456", network);

            // The connection handed back by tryDigestAuthentication gets the same input flag and
            // 10-second limits before it is sent.
            urlConnection.setDoInput(true);
            // Timeout 10 sec
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            // Send the request.
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            SupportRequestActivity.addLogMessage("setImouWifi: responseCode=" + responseCode);
            // Error response
            InputStream in;
            // Responses with codes of 400 and up carry their body on the error stream, where
            // getInputStream would throw instead.
            if (responseCode >= 400) {
                in = urlConnection.getErrorStream();
            } else {
                in = urlConnection.getInputStream();
            }
            // Print string(only for support)
            StringBuilder stringBuilder = new StringBuilder();
            String inputLine;
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            while ((inputLine = br.readLine()) != null) {
                stringBuilder.append(inputLine);
            }
            br.close();
            urlConnection.disconnect();
            SupportRequestActivity.addLogMessage("setImouWifi: response=" + stringBuilder.toString());
        } catch(IOException e){
            SupportRequestActivity.addLogMessage("setImouWifi: exception=" + e.getMessage());
        }

        return false;
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the checked exception cannot arise
     * in practice and is rethrown unchecked.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Called on the UI thread after doInBackground, so onFinish makes its dialog and activity
     * calls there.
     */
    @Override
    protected void onPostExecute(final Boolean success) {
        SupportRequestActivity.addLogMessage("SetCameraWifiTask.onPostExecute: errorMessage=" + (errorMessage != null ? errorMessage : "null"));
        onFinish();
    }

    /**
     * Hides progress, then either shows errorMessage in a dialog that cannot be cancelled and
     * whose button closes the activity, or passes cameraGUID (null unless setOmnyWifi found a MAC)
     * and useWifiManager to the activity.
     */
    protected void onFinish() {
        activity.showProgress(false, null);
        if (errorMessage != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setTitle("Ошибка подключения камеры к WiFi");
            alertDialog.setMessage(errorMessage);
            alertDialog.setCancelable(false);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Закрыть", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            });
            alertDialog.show();
        } else {
            // onFinish is reached from onPostExecute on the UI thread, where runOnUiThread runs
            // the call at once.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.onFinishSetCameraWifiTask(cameraGUID, useWifiManager);
                }
            });
        }
    }

    /**
     * The camera's fallback address and port for each model, from the "UserInfo" settings with the
     * camera's own values by default, so that runs can point them at this machine (127.0.0.1).
     */
    protected String getCameraSetting(String key, String defaultValue) {
        // Values are kept as strings, and setOmnyWifi parses its port to an int.
        return activity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    /**
     * Get wifi network. Used to bind wifi connection.
     * @return net object
     */
    protected Network getWifiNetwork(){
        final ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        Network[] networks = cm.getAllNetworks();
        SupportRequestActivity.addLogMessage("SetCameraWifiTask.getWifiNetwork: networks.length=" + networks.length);
        Network active_network = null;
        // Picks the first network in getAllNetworks order that is CONNECTED and has a WiFi
        // transport; networks without capabilities are skipped.
        for (Network net : networks) {
            NetworkInfo networkInfo = cm.getNetworkInfo(net);
            NetworkCapabilities nc = cm.getNetworkCapabilities(net);

            boolean isConnected = networkInfo.getState().equals(NetworkInfo.State.CONNECTED);

            SupportRequestActivity.addLogMessage("SetCameraWifiTask.getWifiNetwork: networkInfo: isConnected=" + isConnected +
                    ", capabilities=" + (nc != null ? nc : "null"));
            if (isConnected && nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                active_network = net;
                break;
            }
        }

        SupportRequestActivity.addLogMessage("SetCameraWifiTask.getWifiNetwork: active network is " +
                (active_network != null ? "not null" : "null"));
        Network network = null;
        // Bind to wifi network
        if (active_network != null) {
            // Capabilities are read again for the chosen network and checked once more before it
            // is returned; null means that no connected WiFi network was found.
            NetworkCapabilities nc = cm.getNetworkCapabilities(active_network);
            SupportRequestActivity.addLogMessage("SetCameraWifiTask.getWifiNetwork: active network capabilities are " +
                    (nc != null ? nc : "null"));
            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                network = active_network;
            }
        }
        return network;
    }
}

/*
 * Shows the camera-connection instructions in a WebView and, on the connect action, opens the QR
 * instruction screen. For the Wi-Fi variant, asyncSave first requires Wi-Fi to be enabled and fine
 * location permission to be granted, and asks for the permission when it is missing. Either
 * failure shows an error dialog and keeps the user on this screen. The isWifi flag chooses the
 * page variant and is passed on as the "wifi" extra.
 */
package ru.velsania.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class AddCameraInstructionActivity extends AddCameraBaseActivity {
    @Override protected int getLayoutResourceID() {
        return R.layout.activity_add_camera_instruction;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //таким образом заносим текст в лог
        SupportRequestActivity.addLogMessage("AddCameraInstructionActivity.onCreate");

        ((TextView)findViewById(R.id.title_textview)).setText(getResources().getString(R.string.connect_camera));

        //отображаем инструкцию через WebView
        WebView webview=(WebView)findViewById(R.id.webview);
        webview.setBackgroundColor(Color.TRANSPARENT);	//делает WebView прозрачным
        webview.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps clicked links loading inside this WebView instead of handing
        // them to an external browser.
        webview.setWebViewClient(new WebViewClient());
        String package_=getPackageName();
        // The Wi-Fi variant adds a "_wifi" suffix to the page name, and the package name is sent
        // as a query parameter.
        String url="https://vendor.example/addcamera/instruction"+(isWifi ? "_wifi" : "")+".php?package="+package_;
        String langID=APIClient.getAppLangID();
        // The lang parameter is added only when the client has a language id.
        if(langID!=null)url+="&lang="+langID;
        webview.loadUrl(url);

        cameraID=0;
    }

    //подключить
    @Override public void asyncSave() {
        // The non-Wi-Fi variant goes straight to the next screen without checks.
        if(isWifi) {
            // проверка флага, включен ли Wi-Fi
            WifiManager wifiManager=(WifiManager)getSystemService(Context.WIFI_SERVICE);
            // If Wi-Fi is off, the user gets the error dialog and no permission request is made.
            if(!wifiManager.isWifiEnabled())
                finishOnGettingWifiError();
            else {
                int result=checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                SupportRequestActivity.addLogMessage("AddCameraActivity_WiFi: ACCESS_FINE_LOCATION permission="+result);
                if(result==PackageManager.PERMISSION_GRANTED)
                    startAddCameraQrInstructionActivity();
                else
                    requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},100);
            }
        }
        else
            startAddCameraQrInstructionActivity();
    }

    protected void startAddCameraQrInstructionActivity() {
        Intent intent=new Intent(this, AddCameraQrInstructionActivity.class);
        intent.putExtra("wifi",isWifi);
        // Request code 1 is used here, and this screen then closes itself.
        startActivityForResult(intent,1);
        finish();
    }

    /**
     * Request code 100 matches the request made in asyncSave; a refusal, or a request cancelled
     * with empty results, shows the same error as Wi-Fi being off.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SupportRequestActivity.addLogMessage("AddCameraActivity_WiFi.onRequestPermissionsResult: result="+(grantResults.length>0 ? String.valueOf(grantResults[0]) : "none"));
        if(requestCode==100) {
            if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                startAddCameraQrInstructionActivity();
            else
                finishOnGettingWifiError();
        }
    }

    protected void finishOnGettingWifiError() {
        new AlertDialog.Builder(getThisActivity())
                .setTitle("Ошибка")
                .setMessage(R.string.wifi_connecting_error)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // The handler is empty, so OK only closes the dialog and the activity stays
                    // open for another attempt.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }
}

/*
 * Collects the Wi-Fi network name and password the camera should use, then passes them to the QR
 * activation screen. onCreate makes the SSID box open a text-entry dialog, fills the password from
 * the "UserInfo" preferences and registers a scan-results receiver. Once fine location permission
 * is granted, either at once or later in onRequestPermissionsResult, it starts a scan behind a
 * progress indicator. The receiver fills a sorted spinner of distinct SSIDs, selects the current
 * network and hides the progress. The next button copies a visible spinner choice into the SSID
 * box, and onFinish then reads that box, the password and the router checkbox into the next
 * intent.
 */
package ru.velsania.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class AddCameraByQrWifiActivity extends AddCameraBaseActivity {
    /**
     * Set only by the scan receiver, from the scan results it reads.
     */
    private List<ScanResult> results;
    public WifiManager wifiManager;
    private BroadcastReceiver wifiReceiver;
    /**
     * Starts as the launching intent's "cameraSSID" extra, or null; for CAMERA_MODEL_OMNY the scan
     * loop fills it only while it is still null.
     */
    private String cameraSSID=null;
    private String cameraWifiPassword=null;

    @Override protected int getLayoutResourceID() {
        return R.layout.activity_add_camera_by_qr_wifi;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //заголовок
        ((TextView)findViewById(R.id.title_textview)).setText(getResources().getString(R.string.wifi_for_camera));

        //обработчик нажатия на поле с названием WiFi-сети для появления диалогового окна с полем ввода
        findViewById(R.id.wifi_ssid_edittext).setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN opens the dialog, but returning true for every event consumes
                // all touches, so the box is edited only through this dialog.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    final EditText input = new EditText(thisActivity);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The dialog field starts with the box's current text, so pressing OK without
                    // changes keeps the same name.
                    input.setText(((EditText)findViewById(R.id.wifi_ssid_edittext)).getText().toString());
                    AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            ((EditText)findViewById(R.id.wifi_ssid_edittext)).setText(input.getText().toString());
                            android.view.inputmethod.InputMethodManager imm =
                                    (android.view.inputmethod.InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);	//скрываем виртуальную клавиатуру при нажатии на кнопку
                            dialog.cancel();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            android.view.inputmethod.InputMethodManager imm =
                                    (android.view.inputmethod.InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);	//скрываем виртуальную клавиатуру при нажатии на кнопку
                            dialog.cancel();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.setTitle(getResources().getString(R.string.wifi_ssid));
                    dialog.setView(input);
                    input.requestFocus();
                    //устанавливаем режим, чтобы поле ввода сразу было активировано и появилась клавиатура ввода
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.show();
                }
                return true;
            }
        });

        //обработчик нажатия на кнопку далее (подключить)
        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                //если выпадающий список скрыт, название сети введено вручную в поле ввода
                if(findViewById(R.id.wifi_ssid).getVisibility()==View.VISIBLE) {
                    // The receiver makes the spinner visible and hides it again when there is no
                    // connection. When it is visible, its choice overwrites any typed text, so
                    // onFinish can read the SSID from the edit box alone.
                    String ssid=((Spinner)findViewById(R.id.wifi_ssid)).getSelectedItem().toString();
                    ((EditText)findViewById(R.id.wifi_ssid_edittext)).setText(ssid);
                }
                onFinish();
            }
        });

        // A saved "pnpWifiPassword" fills the password field; an empty or absent value leaves the
        // field as the layout set it.
        SharedPreferences settings=getSharedPreferences("UserInfo", MODE_PRIVATE);
        settings.edit();
        String pnpWifiPassword=settings.getString("pnpWifiPassword","");
        if(pnpWifiPassword.length()>0)((EditText)findViewById(R.id.wifi_password)).setText(pnpWifiPassword);

        //получаем список доступных Wi-Fi-сетей
        wifiManager=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // One-shot receiver: it unregisters itself on the first scan result, so a later scan
        // broadcast will not refill the list unless a new receiver is registered; onDestroy
        // unregisters it if no result came.
        wifiReceiver=new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                results=wifiManager.getScanResults();
                getApplicationContext().unregisterReceiver(this);
                wifiReceiver=null;
                //имя текущей Wi-Fi-сети
                WifiInfo wifiInfo=wifiManager.getConnectionInfo();
                // getSSID wraps a UTF-8 name in double quotes; stripping them lets the name match
                // the unquoted ScanResult.SSID values.
                String current_ssid = wifiInfo.getSSID().replace("\"","");
                SupportRequestActivity.addLogMessage("AddCameraActivity_WiFi: current SSID="+current_ssid);
                ArrayList<String> arrayList=new ArrayList();
                for(ScanResult res:results) {
                    SupportRequestActivity.addLogMessage("AddCameraActivity_WiFi: SSID="+res.SSID+", capabilities="+res.capabilities);
                    //для Omny берём первую подходящую Wi-Fi-сеть, начинающуюся на IPCAP_
                    if(cameraModel==AddCameraBaseActivity.CAMERA_MODEL_OMNY && cameraSSID==null) {
                        if(res.SSID.startsWith("IPCAP_"))
                            cameraSSID=res.SSID;
                    }
                    arrayList.add(res.SSID);
                }
                //добаляем текущую Wi-Fi-сеть к списку доступных Wi-Fi-сетей
                arrayList.add(current_ssid);
                // создание коллекции, без повторяющихся элементов
                HashSet<String> hashSet=new HashSet<String>(arrayList);
                // Очистка списка
                arrayList.clear();
                // добавляем новые элементы
                arrayList.addAll(hashSet);
                //сортируем список
                Collections.sort(arrayList, new Comparator<String>() {
                    @Override public int compare(String o1, String o2) {
                        return o1.compareTo(o2);
                    }
                });
                //выбираем текущую Wi-Fi-сеть
                int current_ssid_position=arrayList.indexOf(current_ssid);

                //заполняем выпадающий список со списком Wi-Fi-сетей
                ArrayAdapter<String> arrayAdapter=new ArrayAdapter(thisActivity,android.R.layout.simple_spinner_item,arrayList);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                final Spinner deviceSpinner=(Spinner)findViewById(R.id.wifi_ssid);
                deviceSpinner.setAdapter(arrayAdapter);
                deviceSpinner.setSelection(current_ssid_position);
                deviceSpinner.setVisibility(View.VISIBLE);
                //переопределяем цвет заголовка, который отображается в закрытом Spinner, когда не открыта его таблица с вариантами выбора
                ViewTreeObserver vto=deviceSpinner.getViewTreeObserver();
                // The listener is never removed, so it runs on every layout pass and sets the
                // color again each time the spinner redraws its selected item.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        TextView selectedItem=(TextView)deviceSpinner.getSelectedView();
                        // getSelectedView is null until the spinner has laid out its first item.
                        if(selectedItem!=null)selectedItem.setTextColor(getResources().getColor(R.color.title_color));
                    }
                });

                //нет подключения к Wi-Fi-сети: вместо списка показываем поле для ввода названия сети
                if(wifiInfo.getNetworkId()<0) {
                    findViewById(R.id.wifi_ssid).setVisibility(View.GONE);
                    findViewById(R.id.wifi_ssid_edittext).setVisibility(View.VISIBLE);
                }
                // Hides the progress indicator that startWifiScan showed.
                showProgress(false,null);
            }
        };
        // The receiver is registered on the application context, so every unregister call (in
        // onReceive and onDestroy) uses the same context.
        getApplicationContext().registerReceiver(wifiReceiver,new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Bundle bundle=getIntent().getExtras();
        if(bundle!=null) {
            cameraSSID=bundle.getString("cameraSSID");
            cameraWifiPassword=bundle.getString("cameraWifiPassword");
        }
        // This value must match the check in onRequestPermissionsResult.
        final int requestCode=100;
        int result=checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        SupportRequestActivity.addLogMessage("AddCameraActivity_WiFi: ACCESS_FINE_LOCATION permission="+result);
        // Scan results need location permission; if it is refused, onRequestPermissionsResult
        // closes the activity.
        if(result==PackageManager.PERMISSION_GRANTED)
            startWifiScan();
        else
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},requestCode);
    }

    /**
     * Returns null after hiding the progress indicator; the SSID and password leave through
     * onFinish, not through here.
     */
    @Override protected String save() {
        showProgress(false, "");
        return null;
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty if the request was interrupted; that counts as a refusal.
        SupportRequestActivity.addLogMessage("AddCameraActivity_WiFi.onRequestPermissionsResult: result="+(grantResults.length>0 ? String.valueOf(grantResults[0]) : "none"));
        // A refusal closes the activity without any message.
        if(requestCode==100) {
            if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                startWifiScan();
            else
                finish();
        }
    }

    protected void startWifiScan() {
        showProgress(true, getResources().getString(R.string.wifi_search));
        // The log records the boolean result of startScan, which shows whether the system accepted
        // the scan request.
        SupportRequestActivity.addLogMessage("AddCameraActivity_WiFi: wifiManager.startScan result="+wifiManager.startScan());
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // onReceive sets wifiReceiver to null after unregistering itself, which keeps this from
        // unregistering it a second time; a second unregister would throw
        // IllegalArgumentException.
        if(wifiReceiver!=null)getApplicationContext().unregisterReceiver(wifiReceiver);
    }

    protected void onFinish() {
        Intent intent=new Intent(this, AddCameraByQrActivationActivity.class);
        // With the box unchecked, the next screen receives neither "wifiSSID" nor "wifiPassword".
        boolean working_with_router=((CheckBox)findViewById(R.id.wifi_checkbox)).isChecked();
        if(working_with_router) {
            intent.putExtra("wifiSSID",((EditText)findViewById(R.id.wifi_ssid_edittext)).getText().toString());
            intent.putExtra("wifiPassword",((EditText)findViewById(R.id.wifi_password)).getText().toString());
        }
        startActivityForResult(intent,3);
        finish();
    }
}

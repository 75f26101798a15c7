/*
 * Base activity for screens with a navigation drawer. A subclass names its layout through
 * getLayoutResourceID. onCreate inflates that layout, wires the drawer's item listener and the
 * nav_button that opens the drawer, marks the menu item that launched this screen, and shows the
 * add-camera item only when APIClient.userSettings has AllowPnpCameraActivation equal to 1. A
 * drawer selection is not opened here: onNavigationItemSelected hands the item ID back to the
 * calling activity as a RESULT_OK result and finishes.
 */
package ru.velsania.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public class NavActivity extends AppCompatActivity {
    protected DrawerLayout mDrawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The permit-all thread policy is installed before super.onCreate, so disk and network
        // access on this main thread is not flagged by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        super.onCreate(savedInstanceState);

        int resID = getLayoutResourceID();
        // The default of 0 stops onCreate right after super. No layout is set, mDrawerLayout stays
        // null and no listeners are attached, so a subclass must override getLayoutResourceID to
        // get a drawer.
        if (resID <= 0) {
            return;
        }

        setContentView(resID);

        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        checkOwnMenuItem();

        NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);
        final NavActivity thisActivity = this;
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // uncheck the tapped item and restore this screen's own selection
                menuItem.setChecked(false);
                // Re-checking the launching item keeps the drawer highlight on this screen,
                // because the tapped item is only requested here and shown by the caller.
                checkOwnMenuItem();
                // close drawer when item is tapped
                mDrawerLayout.closeDrawers();
                // Dispatch goes through thisActivity, so a subclass override of
                // onNavigationItemSelected is the one that runs.
                return thisActivity.onNavigationItemSelected(menuItem);
            }
        });

        View navButton = findViewById(R.id.nav_button);
        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });

        // The item stays hidden when userSettings is null, when the key is missing or null, or
        // when the value is any number other than 1.
        boolean allowPnpCameraActivation;
        allowPnpCameraActivation = (APIClient.userSettings != null &&
                !APIClient.userSettings.isNull("AllowPnpCameraActivation") &&
                APIClient.userSettings.optInt("AllowPnpCameraActivation") == 1);

        // Allow PNP camera activation
        navigationView.getMenu().findItem(R.id.nav_add_camera).setVisible(allowPnpCameraActivation);
    }

    protected int getLayoutResourceID()
    {
        return 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The caller gets the chosen ID as the "itemID" extra and decides what to open next.
     */
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int itemID = menuItem.getItemId();
        Intent data = new Intent();
        data.putExtra("itemID", itemID);
        setResult(RESULT_OK, data);
        finish();

        return true;
    }

    protected void checkOwnMenuItem() {
        NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);
        Menu navMenu = navigationView.getMenu();
        if(navMenu == null)
            return;

        // Recall parent menu ID to restore selection
        Bundle bundle = getIntent().getExtras();
        int parentItemID = 0;
        if (bundle != null) {
            parentItemID = bundle.getInt("menuItemId");
        }

        MenuItem menuItem;
        // A missing or zero "menuItemId" extra falls back to the first menu item. An ID that is
        // not in the menu yields null, and then nothing is checked.
        if(parentItemID > 0)
            menuItem = navMenu.findItem(parentItemID);
        else
            menuItem = navMenu.getItem(0);

        if(menuItem != null)
            menuItem.setChecked(true);
    }
}

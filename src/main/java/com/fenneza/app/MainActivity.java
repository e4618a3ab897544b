/*
 * Reads the mode and messenger extras, loads the enabled pack ids and the mode-dependent tab
 * titles from userDBHandler, and hands them with the mode and messenger to a
 * SlidingTabsBasicFragment in sample_content_fragment. The fragment is created only on a fresh
 * start, and the fragment manager restores it after recreation. Both menu actions finish this
 * activity after starting their screen.
 */
package com.fenneza.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.fenneza.app.Download.DownloadActivity;
import com.fenneza.app.Tools.userDBHandler;

import java.util.ArrayList;

/**
 * Shows the tabs of the enabled packs. Extras: MODE, FULL_MODE (with the menu tab) unless
 * given, and MESSENGER, ALL unless given. In FULL_MODE with no pack it opens the store instead,
 * and otherwise starts the floating head for the first enabled messenger.
 */
public class MainActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mode = getIntent().getStringExtra("MODE");
        if (mode == null) mode = "FULL_MODE";
        String messenger = getIntent().getStringExtra("MESSENGER");
        if (messenger == null) messenger = "ALL";

        userDBHandler userDb = userDBHandler.getInstance(getApplicationContext());
        ArrayList<String> packIds = userDb.getTabIds();
        // POPUP_MODE skips this redirect, so an empty pack list still builds the screen; the
        // return keeps setContentView and the service start from running.
        if (mode.equals("FULL_MODE") && packIds.isEmpty()) {
            startActivity(new Intent(this, DownloadActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.main_activity_title)).setText(R.string.app_name);

        // Skipped on recreation, since a new replace would swap the restored fragment, and its
        // state, for a fresh one.
        if (savedInstanceState == null) {
            ArrayList<String> titles = userDb.getTabSlugs(mode);
            Bundle args = new Bundle();
            args.putStringArrayList("PACKS_IDS", packIds);
            args.putStringArrayList("PACKS_TITLES", titles);
            // The tab count comes from the titles list, which depends on mode, not from the id
            // list.
            args.putInt("TABS_NUMBER", titles.size());
            args.putString("MODE", mode);
            args.putString("MESSENGER", messenger);
            SlidingTabsBasicFragment fragment = new SlidingTabsBasicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.sample_content_fragment, fragment).commit();
        }

        // Runs on every FULL_MODE creation, recreation included, so the service gets a new start
        // command each time; POPUP_MODE does not start it.
        if (mode.equals("FULL_MODE")) {
            String head = firstMessenger();
            if (head != null) {
                Intent service = new Intent(this, FloatService.class);
                service.putExtra("MESSENGER", head);
                startService(service);
            }
        }
    }

    /** The first messenger enabled in settings, in the order shareDialog tries them. */
    private String firstMessenger() {
        // The first enabled setting wins: with the first off and the third and fourth on, the
        // third package is returned, and with none on the result is null and no service starts.
        if (SaveUserSettings.getTelegram(this)) return "org.telegram.messenger";
        if (SaveUserSettings.getWhatsapp(this)) return "com.whatsapp";
        if (SaveUserSettings.getLine(this)) return "jp.naver.line.android";
        if (SaveUserSettings.getViber(this)) return "com.viber.voip";
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            finish();
            return true;
        } else if (id == R.id.action_download) {
            startActivity(new Intent(this, DownloadActivity.class));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Lets the user pick which of four messenger apps, Telegram, Line, WhatsApp and Viber, are in use,
 * backed by the flags in SaveUserSettings. onCreate checks each app's package with isAppInstalled:
 * a missing app gets its checkbox disabled and unchecked and its row shows a "not installed" toast
 * on tap, while an installed app's checkbox starts from the stored flag. The submit button saves
 * the four choices only when at least one is checked, then returns to MainActivity with MODE and
 * MESSENGER extras; the back key and toolbar home go there too without saving. A separate row
 * opens DownloadedPacks.
 */
package com.fenneza.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenneza.app.Tools.userDBHandler;

public class SettingsActivity extends ActionBarActivity {

    CheckBox telegramCB,viberCB,lineCB,whatsappCB;
    Button submit;
    TextView textViewTitle;
    CharSequence pageTitle;
    userDBHandler userDb;
    Context context;
    RelativeLayout goToDownloadedPacks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must run before the findViewById calls below, which return null
        // otherwise.
        setContentView(R.layout.activity_settings);
        context = this;
        Toolbar mToolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        textViewTitle = (TextView) findViewById(R.id.setting_activity_title);
        pageTitle = getResources().getString(R.string.title_activity_settings);
        telegramCB = (CheckBox) findViewById(R.id.telegramCheckBox);
        lineCB = (CheckBox) findViewById(R.id.lineCheckBox);
        whatsappCB = (CheckBox) findViewById(R.id.whatsAppCheckBox);
        viberCB = (CheckBox) findViewById(R.id.viberCheckBox);


        submit = (Button) findViewById(R.id.settingsSubmitBtn);

        // When Viber's package is absent the checkbox is locked off and the row explains why on
        // tap, and the stored choice is not read.
        if(!isAppInstalled("com.viber.voip")){

            final RelativeLayout viberItem = (RelativeLayout) findViewById(R.id.viberItem);
            viberItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(context,getResources().getString(R.string.viber) +" "+ getResources().getString(R.string.not_installed),Toast.LENGTH_LONG).show();
                }
            });
            viberCB.setEnabled(false);
            // Unchecking matters because atLeastOne and the submit handler read isChecked, so a
            // missing app is saved as not selected.
            viberCB.setChecked(false);
        }else{
            viberCB.setChecked(SaveUserSettings.getViber(context));
        }


        if(!isAppInstalled("org.telegram.messenger")){

            final RelativeLayout telegramItem = (RelativeLayout) findViewById(R.id.telegramItem);
            telegramItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(context,getResources().getString(R.string.telegram) +" "+ getResources().getString(R.string.not_installed),Toast.LENGTH_LONG).show();
                }
            });
            telegramCB.setEnabled(false);
            telegramCB.setChecked(false);
        }else{
            // With no stored value this box starts checked, since getTelegram defaults to true;
            // the other three start unchecked.
            telegramCB.setChecked(SaveUserSettings.getTelegram(context));
        }
        if(!isAppInstalled("jp.naver.line.android")){

            final RelativeLayout lineItem = (RelativeLayout) findViewById(R.id.lineItem);
            lineItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(context,getResources().getString(R.string.line)  +" "+ getResources().getString(R.string.not_installed),Toast.LENGTH_LONG).show();
                }
            });
            lineCB.setEnabled(false);
            lineCB.setChecked(false);
        }else{
            lineCB.setChecked(SaveUserSettings.getLine(context));
        }
        if(!isAppInstalled("com.whatsapp")){

            final RelativeLayout whatsappItem = (RelativeLayout) findViewById(R.id.whatsappItem);
            whatsappItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(context,getResources().getString(R.string.whatsapp) +" "+ getResources().getString(R.string.not_installed),Toast.LENGTH_LONG).show();
                }
            });
            whatsappCB.setEnabled(false);
            whatsappCB.setChecked(false);
        }else{
            whatsappCB.setChecked(SaveUserSettings.getWhatsapp(context));
        }


        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SaveUserSettings.setTelegram(context, telegramCB.isChecked());
                SaveUserSettings.setLine(context,lineCB.isChecked());
                SaveUserSettings.setWhatsapp(context,whatsappCB.isChecked());

                Intent backToMain = new Intent(SettingsActivity.this,MainActivity.class);
                backToMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(backToMain);
                finish();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled boxes are unchecked, so they count as false; for example, with only
                // Line installed and its box cleared, all four values are false, so the toast
                // appears and nothing is saved.
                if(atLeastOne(telegramCB.isChecked(),lineCB.isChecked(),whatsappCB.isChecked(),viberCB.isChecked())) {

                    SaveUserSettings.setTelegram(context, telegramCB.isChecked());
                    SaveUserSettings.setLine(context, lineCB.isChecked());
                    SaveUserSettings.setWhatsapp(context, whatsappCB.isChecked());
                    // All four flags are written, including false for apps that are not installed,
                    // before leaving.
                    SaveUserSettings.setViber(context, viberCB.isChecked());

                    Intent backToMain = new Intent(SettingsActivity.this, MainActivity.class);
                    backToMain.putExtra("MODE", "FULL_MODE");
                    backToMain.putExtra("MESSENGER", "ALL");
                    // CLEAR_TOP removes activities above an existing MainActivity in the task, and
                    // finish closes this screen so back does not return to it.
                    backToMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(backToMain);
                    finish();
                } else {
                    Toast.makeText(context,R.string.atleast, Toast.LENGTH_LONG).show();
                }
            }
        });


        // The title goes into the layout's own TextView because the toolbar's built-in title is
        // switched off below.
        textViewTitle.setText(pageTitle);
        userDb = userDBHandler.getInstance(getApplicationContext());

        // Toolbar setup runs only when the layout provides settings_toolbar.
        if(mToolbar!=null) {
            setSupportActionBar(mToolbar);
            // setDisplayOptions replaces all display flags with custom-view only, and the later
            // calls turn the home button and up arrow back on.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        goToDownloadedPacks = (RelativeLayout)findViewById(R.id.goToDownloadedPacks);
        goToDownloadedPacks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this,DownloadedPacks.class);
                // Passes SETTINGS_PAGE as the SOURCE extra, and this screen finishes as the new
                // one opens.
                intent.putExtra("SOURCE","SETTINGS_PAGE");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
    }


    /**
     * True when any of the four flags is set; all false returns false.
     */
    boolean atLeastOne( boolean a, boolean b,boolean c,boolean d ) {
        return  a || b || c ||d;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so reaching
     * the next line means it exists; GET_ACTIVITIES only adds activity details the check does not
     * use.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = this.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Returns to MainActivity with the same extras as submit but saves nothing, so unsaved
     * checkbox changes are dropped, and no intent flags are added.
     */
    @Override
    public void onBackPressed() {
        Intent backToMain = new Intent(this, MainActivity.class);
        backToMain.putExtra("MODE", "FULL_MODE");
        backToMain.putExtra("MESSENGER", "ALL");
        startActivity(backToMain);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow takes the same path as the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }


        // The action_settings item is reported as handled without doing anything else; other items
        // go to the superclass.
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }
}

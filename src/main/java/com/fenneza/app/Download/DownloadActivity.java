/*
 * Shows the sticker packs offered by a server that are not yet downloaded and enabled on the
 * device, and opens the chosen one in SingleDownloadActivity. onCreate picks the list URL from a
 * user setting and sets up the toolbar. If a connection is present, it opens a progress dialog and
 * queues a Volley JSON array request; if not, it shows a no-connection message with a button to
 * Wi-Fi settings. The response listener filters the packs into packItems and binds them to the
 * list, while the error listener turns the dialog into a retry prompt. Back navigation depends on
 * whether the user's full-mode tab list holds exactly one slug.
 */
package com.fenneza.app.Download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.fenneza.app.AppController;
import com.fenneza.app.MainActivity;
import com.fenneza.app.PackItem;
import com.fenneza.app.PacksAdapter;
import com.fenneza.app.R;
import com.fenneza.app.SaveUserSettings;
import com.fenneza.app.SettingsActivity;
import com.fenneza.app.Tools.ConnectionDetector;
import com.fenneza.app.Tools.userDBHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadActivity extends ActionBarActivity {
    /**
     * Created by showProgressDialog, used by the error listener to show messages and the retry
     * button, and set to null by hidePDialog once dismissed.
     */
    ProgressDialog pDialog;
    String DL_TAG = "PACKDOWNLOAD";
    ListView packListView;
    PacksAdapter packAdapter;
    /**
     * Filled by the response listener; rows are appended, and nothing shown here clears the list.
     */
    ArrayList<PackItem> packItems = new ArrayList<>();
    Context context;
    TextView textViewTitle,listNotAvailableText;
    userDBHandler userDb;
    LinearLayout listNotAvailable;
    CharSequence pageTitle;
    String stickerListUrl;
    Button goOnline;
    boolean downloaded = false;
    /**
     * Scratch fields overwritten for each pack while the response is parsed.
     */
    ArrayList<String> packSlugs = null;
    boolean noPacksAtAll;
    JSONArray gottenArray;
    int length, price, header;
    String slug, title, about;
    /**
     * Static, so it is shared by every instance; set on a first back press and reset 2000 ms
     * later.
     */
    public static boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        context = this;

        // The cheater setting chooses which of two AppController list URLs every request uses.
        if (SaveUserSettings.getCheater(context)) {
            stickerListUrl = AppController.CHEATERS_STICKER_LIST_URL;
        } else {
            stickerListUrl = AppController.STICKER_LIST_URL;
        }

        Toolbar mToolbar = (Toolbar) findViewById(R.id.downloads_toolbar);
         textViewTitle = (TextView) findViewById(R.id.downloads_activity_title);
        listNotAvailable = (LinearLayout) findViewById(R.id.listNotAvailable);
        listNotAvailableText = (TextView) findViewById(R.id.listNotAvailableText);
        pageTitle = getResources().getString(R.string.title_activity_download);
        textViewTitle.setText(pageTitle);

        userDb = userDBHandler.getInstance(getApplicationContext());
        packSlugs = userDb.getTabSlugs("FULL_MODE");
        // A full-mode tab list of exactly one slug counts as having no packs, and onBackPressed
        // then stops returning to MainActivity.
        if(packSlugs.size() == 1)
            noPacksAtAll = true;
        goOnline = (Button) findViewById(R.id.goOnline);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);

            // The title comes from the custom TextView, so the built-in title is turned off and
            // only the up arrow is kept.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        Boolean isInternetPresent = cd.isConnectingToInternet();
// Connectivity is checked once at creation; without it, no request is queued and the list stays
// empty.
if(isInternetPresent)
{
    showProgressDialog();

     // requestPackList only builds the request and adds it to the shared queue, so this
     // thread ends as soon as the request is queued.
     Thread t = new Thread(new Runnable() {
        @Override
        public void run() {
           requestPackList();
        }
    });
    t.start();
}
        else
        {

            listNotAvailableText.setText(getResources().getString(R.string.no_conncetion));
            listNotAvailable.setVisibility(View.VISIBLE);
            goOnline.setVisibility(View.VISIBLE);
            goOnline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                }
            });
        }
    }

    /**
     * Pressing a dialog button closes the dialog, so the retry handler queues a new request and
     * then opens a fresh dialog, assigning it to pDialog.
     */
    private void showProgressDialog() {
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPackList();
                showProgressDialog();

            }
        });
        pDialog.show();
        // The button exists only after show(), and it stays hidden until the error listener
        // reveals it.
        pDialog.getButton(pDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
    }

    /**
     * Volley delivers both listeners on the main thread, so they can touch views even when this is
     * called from the worker thread in onCreate.
     */
    public void requestPackList() {

        JsonArrayRequest jsonPackList = new JsonArrayRequest(stickerListUrl,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Stores the full count from the server, including packs already
                            // downloaded.
                            SaveUserSettings.setAvailablePacks(context, response.length());
                            // Parsing json
                            for (int i = 0; i < response.length(); i++) {

                                // A missing key throws JSONException and leaves the loop, so packs
                                // parsed before the bad entry are kept, later ones are skipped,
                                // and the list is still bound below.
                                JSONObject pack = response.getJSONObject(i);
                                title = pack.getString("title");
                                slug = pack.getString("slug");
                                about = pack.getString("about");
                                length= pack.getInt("length");
                                price = pack.getInt("price");
                                header = pack.getInt("header");

                                // Example: the server returns 5 packs and 2 of them are downloaded
                                // and enabled, so 3 rows are added while 5 is saved as the
                                // available count.
                                downloaded=userDb.isDownloadedAndEnabled(slug);
                                if(!downloaded)
                                {

                                packItems.add(new PackItem(title, slug, about,0, 0, length, price, header));
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        packListView = (ListView) findViewById(R.id.downloadList);
                        // Adapter and click listener are rebuilt on every successful response.
                        packAdapter = new PacksAdapter(context, 0, packItems);
                        packListView.setAdapter(packAdapter);
                        packListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                                public void onItemClick(AdapterView<?> parent, View view,
                                                                                        int position, long id) {
                                                                    PackItem obj = packAdapter.getItem(position);

                                                                    Intent intent = new Intent(DownloadActivity.this, SingleDownloadActivity.class);
                                                                    intent.putExtra("SOURCE","DOWNLOAD");
                                                                    // Passing the object as an extra requires PackItem
                                                                    // to be Serializable or Parcelable; SOURCE tells the
                                                                    // next screen it was opened from this list.
                                                                    intent.putExtra("STICKER_PACK", obj);
                                                                    startActivity(intent);

                                                                }
                                                            }
                        );
                        // An empty list after filtering, including an empty server array, shows
                        // the all-downloaded message instead.
                        if(packItems.size() == 0)
                        {
                            listNotAvailableText.setText(getResources().getString(R.string.all_packs_downloaded));
                            listNotAvailable.setVisibility(View.VISIBLE);
                        }
                         hidePDialog();
                        packAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // on any error, offer a retry button in the progress dialog
                if (error instanceof TimeoutError) {
                    pDialog.setMessage(getResources().getString(R.string.timeout));
                } else {
                    pDialog.setMessage(getResources().getString(R.string.list_failed));
                }
                pDialog.getButton(pDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                Log.d(DL_TAG, error.toString());

            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonPackList);

    }

    @Override
    public void onBackPressed() {
        if(noPacksAtAll) {
            // A second press within 2000 ms of the first sends the user to the home screen without
            // finishing this activity.
            if (doubleBackToExitPressedOnce) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getResources().getString(R.string.clickBackTwice), Toast.LENGTH_SHORT).show();

            // Clears the flag so a later single press only shows the toast again.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
        else
        {
            // Returns to MainActivity in full mode; CLEAR_TOP with SINGLE_TOP reuses an existing
            // instance in the task and drops activities above it, and finish removes this screen.
            Intent intent = new Intent(DownloadActivity.this, MainActivity.class);
            intent.putExtra("MODE", "FULL_MODE");
            intent.putExtra("MESSENGER", "ALL");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }

    }
    /**
     * The null check lets this run after the dialog is already gone.
     */
    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_download, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intent = new Intent(DownloadActivity.this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        else
            if (id == android.R.id.home) {
               // The up arrow goes through onBackPressed, so it follows the same double-press or
               // return-to-main rule.
               onBackPressed();
                return true;
            }
        return super.onOptionsItemSelected(item);
    }

}

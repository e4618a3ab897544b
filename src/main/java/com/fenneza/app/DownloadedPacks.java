/*
 * Lists the sticker packs that the local user database reports as downloaded and opens the chosen
 * pack in SingleDownloadActivity. onCreate sets up the toolbar, queries the database once and
 * either binds the result to a ListView or, when the query returns null, shows the empty-state
 * layout. Back, up and the settings item all leave with NEW_TASK and CLEAR_TOP flags; back goes to
 * SettingsActivity or MainActivity depending on the SOURCE extra this screen was started with.
 */
package com.fenneza.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenneza.app.Download.SingleDownloadActivity;
import com.fenneza.app.Tools.userDBHandler;

import java.util.ArrayList;

public class DownloadedPacks extends ActionBarActivity {

	ListView	packListView;
	PacksAdapter packAdapter;
	ProgressDialog pDialog;
	TextView 	textViewTitle;
	CharSequence pageTitle;
	RelativeLayout noDownloaded;
	Bundle extras;
	Context context;
	userDBHandler userDb;

	String stickerListUrl	= AppController.STICKER_LIST_URL;
	String DL_TAG			= "PACKDOWNLOAD";

	ArrayList<PackItem> packItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloaded_packs);
		// Initiate class objects
		context			= this;
		packItems		= new ArrayList<PackItem>();
		extras			= getIntent().getExtras();

		final Toolbar mToolbar	= (Toolbar) findViewById(R.id.settings_toolbar);
		textViewTitle			= (TextView) findViewById(R.id.setting_activity_title);
		noDownloaded			= (RelativeLayout) findViewById(R.id.noDownloadedPack);
		// Setting page title
		pageTitle				= getResources().getString(R.string.title_activity_downloaded_packs);
		textViewTitle.setText(pageTitle);
		// Database Handler
		userDb					= userDBHandler.getInstance(getApplicationContext());

		// Setting toolbar
		if (mToolbar != null) {
			setSupportActionBar(mToolbar);
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// The empty list created above is replaced here. Only a null result shows the empty-state
		// layout; a non-null but empty list binds an adapter with no rows and leaves that layout
		// hidden.
		packItems	= userDb.getDownloadedPacks();
		if(packItems != null) {
			packListView	= (ListView) findViewById(R.id.downloadedList);
			packAdapter		= new PacksAdapter(context, 0, packItems);

			packListView.setAdapter(packAdapter);
			// Setting OnTouchListener to detect when user touch the list
			packListView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Disallow the touch request for parent scroll on touch of child view
					v.getParent().requestDisallowInterceptTouchEvent(true);
					// Returning false leaves the event unconsumed, so the list still scrolls and
					// reports item clicks itself.
					return false;
				}
			});

			packListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// The adapter holds the list the database returned, so the position maps
					// straight to a pack; the SOURCE extra tells the next screen it was opened
					// from this list.
					PackItem obj = packAdapter.getItem(position);

					Intent intent	= new Intent(DownloadedPacks.this, SingleDownloadActivity.class);
					// Put mode to the intent to identify packages
					intent.putExtra("SOURCE", "DOWNLOADED_PACKS");
					intent.putExtra("STICKER_PACK", obj);
					startActivity(intent);
				}
			});

			packAdapter.notifyDataSetChanged();

		} else {

			noDownloaded.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onBackPressed(){
		Intent intent;

		// Expects the starting intent to carry a SOURCE extra, read from the extras captured in
		// onCreate; SETTINGS_PAGE leads back to settings, and any other value returns to the main
		// screen in full mode for all messengers.
		if(extras.getString("SOURCE").equals("SETTINGS_PAGE")){

			intent	= new Intent(this, SettingsActivity.class);

		} else {

			intent	= new Intent(this, MainActivity.class);
			intent.putExtra("MODE", "FULL_MODE");
			intent.putExtra("MESSENGER", "ALL");
		}
		// Clear the activities above the target
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);

		// This screen is finished after the target starts, so it does not stay behind in the back
		// stack.
		finish();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_downloaded_packs, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {

			Intent intent	= new Intent(this, SettingsActivity.class);
			// Clear the activities above the target
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			return true;

		} else if(id == android.R.id.home){

			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


}

/*
 * Shows one sticker pack, read from the serialized "STICKER_PACK" extra, and either downloads it
 * or removes it, depending on whether the local database marks it as downloaded and enabled. A
 * download runs on the button click: it checks connectivity, builds the zip name from the slug and
 * the image format, and runs DownloadTask. That task streams the zip into AppController.SD_CARD
 * while updating a progress dialog and a notification, unpacks it, records it through addToDb, and
 * then lets onPostExecute leave the page. The activity and the task share pDialog, the
 * notification fields and downloadedAndEnabled, which the background thread sets and onPostExecute
 * reads. Back and up navigation choose their target from the incoming "SOURCE" extra.
 */
package com.fenneza.app.Download;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenneza.app.AppController;
import com.fenneza.app.DownloadedPacks;
import com.fenneza.app.GridStickerAdapter;
import com.fenneza.app.PackItem;
import com.fenneza.app.R;
import com.fenneza.app.SaveUserSettings;
import com.fenneza.app.SettingsActivity;
import com.fenneza.app.StickerItem;
import com.fenneza.app.Tools.ConnectionDetector;
import com.fenneza.app.Tools.userDBHandler;
import com.fenneza.app.common.logger.Log;
import com.renvavan.ripplebutton.widget.RippleButton;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SingleDownloadActivity extends ActionBarActivity {
	userDBHandler userDb;
	PackItem thePack;
	Context context;
	Intent intent;
	SQLiteDatabase db;
	ImageView heading;
	TextView name;
	TextView desc;
	RippleButton mDownload;
	ProgressDialog pDialog;
	/**
	 * Read from the database in onCreate to choose remove mode or download mode. DownloadTask sets
	 * it to true after a successful unzip, and onPostExecute reads it to decide between leaving
	 * the page and re-enabling the button.
	 */
	boolean downloadedAndEnabled = false;
	String url;
	/**
	 * Number of grid cells: the pack's full length when it is installed, otherwise a fixed preview
	 * of 8.
	 */
	int stickerCount;
	NotificationCompat.Builder mBuilder;
	NotificationManager mNotifyManager;
	/**
	 * Always set to 1 before notifying, so every progress and completion call replaces the same
	 * notification instead of stacking new ones.
	 */
	int notId;
	TextView price;
	TextView textViewTitle;
	Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_single_download);
		context = this;

        // Obtain the shared Tracker instance.
        AppController application = (AppController) getApplication();
        tracker = application.getTracker(AppController.TrackerName.APP_TRACKER);

		intent = getIntent();
		// Every later step dereferences thePack, so the launching intent has to carry this extra.
		thePack = (PackItem) intent.getSerializableExtra("STICKER_PACK");

		//Toolbar
		Toolbar mToolbar = (Toolbar) findViewById(R.id.single_download_toolbar);
		textViewTitle = (TextView)findViewById(R.id.single_download_activity_title);
		textViewTitle.setText(R.string.sticker_detail);

		userDb = userDBHandler.getInstance(getApplicationContext());
		// Writable handle kept for addToDb, which updates or inserts rows in the "packs" table.
		db = userDb.getWritableDatabase();

		if (mToolbar != null) {
			setSupportActionBar(mToolbar);
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setDisplayShowTitleEnabled(false); // disable title
			getSupportActionBar().setHomeButtonEnabled(true); // enable the toolbar button
			getSupportActionBar().setDisplayHomeAsUpEnabled(true); // set back arrow icon
		}

		GridView mList = (GridView) this.findViewById(R.id.singleGridView);

		heading = (ImageView) this.findViewById(R.id.item_heading);
		name = (TextView) this.findViewById(R.id.item_name);
		desc = (TextView) this.findViewById(R.id.item_desc);
		price = (TextView) this.findViewById(R.id.item_price);

		name.setText(thePack.getTitle());
		desc.setText(thePack.getAbout());
		price.setText(thePack.getStringPrice());

		// A header flag of exactly 1 loads the heading image from its URL; any other value hides
		// the view.
		if (thePack.getHeader() == 1) {
			url = thePack.getHeadingUrl();
			// load image
			Glide.with(context).load(url).into(heading);
		} else {
			heading.setVisibility(View.GONE);
		}

		mDownload = (RippleButton) this.findViewById(R.id.downloadBtn);
		// This single lookup fixes the button's role for the whole life of the page, because the
		// listener attached below is never swapped.
		downloadedAndEnabled = userDb.isDownloadedAndEnabled(thePack.getSlug());
		if (downloadedAndEnabled) {
			mDownload.setText(getResources().getString(R.string.remove));
			mDownload.setColors(getResources().getColor(R.color.material_red_darker),
					getResources().getColor(R.color.material_red));
			mDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removal deletes the pack's files first, then its database row, then sets the
					// latest tab to 1 and opens DownloadedPacks.
					File fileToDelete = new File(AppController.SD_CARD + thePack.getSlug());
					deleteDirectory(fileToDelete);
					userDb.removePack(thePack.getSlug());
					SaveUserSettings.setLatestTab(getApplicationContext(), 1);
					Intent intent = new Intent(SingleDownloadActivity.this, DownloadedPacks.class);
					intent.putExtra("SOURCE", "SINGLE_PACK_PAGE");
					startActivity(intent);
					finish();
				}
			});
		} else {
			// Only the exact string "FREE" is replaced by the localized free label; any other
			// price string is shown as it is.
			if (thePack.getStringPrice().equals("FREE")) {
				mDownload.setText(getResources().getString(R.string.free));
			} else {
				mDownload.setText(thePack.getStringPrice());
			}
			mDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ConnectionDetector cd = new ConnectionDetector(context);
					Boolean isInternetPresent = cd.isConnectingToInternet();
					if (isInternetPresent) {

						// For slug "cats" and format "png" this gives "cats-png.zip", fetched from
						// STICKERS_DIR_URL + "packs/cats-png.zip". The task saves the file under
						// the URL's last segment, which is this same name.
						String thePackZip = thePack.getSlug() + "-"
								+ SaveUserSettings.getImageFormat(context) + ".zip";
						DownloadTask downloadTask = new DownloadTask(context, thePackZip);
						// Disabling the button before execute keeps a second tap from starting a
						// parallel task. onPostExecute re-enables it only on failure.
						mDownload.setEnabled(false);
						mDownload.setBackground(getResources().getDrawable(R.drawable.btn_disabled));
						downloadTask.execute(AppController.STICKERS_DIR_URL + "packs" + File.separator + thePackZip);

						//Analytics
						tracker.setScreenName("dl: " + thePack.getTitle());
						tracker.send(new HitBuilders.AppViewBuilder().build());
						tracker.send(new HitBuilders.EventBuilder().setCategory("Download").setAction("Pack").setLabel(thePack.getTitle()).build());

					} else {
						Toast.makeText(context, R.string.no_conncetion, Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		ArrayList<StickerItem> gridArray = new ArrayList<StickerItem>();
		GridStickerAdapter mStickerAdapter;
		if (userDb.isDownloadedAndEnabled(thePack.getSlug())) {
			stickerCount = thePack.getLength();
		} else {
			stickerCount = 8;
		}
		for (int num = 1; num <= stickerCount; num++) {

			// "%02d" zero-pads the index, so cell 1 becomes "01" and cell 12 stays "12".
			gridArray.add(new StickerItem(String.format("%02d", num), thePack.getSlug()));
		}
		mStickerAdapter = new GridStickerAdapter(this, 0, gridArray,
				thePack.getSlug() , downloadedAndEnabled, 4);
		mList.setAdapter(mStickerAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				// Every tap shows the please_download toast, whether or not the pack is installed.
				Toast.makeText(context, R.string.please_download, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Deletes depth-first: files directly, subdirectories recursively, and then the path itself.
	 * Results from nested deletes are ignored. If listFiles gives null, the method returns true
	 * before deleting anything.
	 */
	public static boolean deleteDirectory(File path) {
		if( path.exists() ) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}
			for(int i=0; i<files.length; i++) {
				if(files[i].isDirectory()) {
					deleteDirectory(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}
		// The result comes only from this final delete, which returns false for a path that does
		// not exist or a directory that was not fully emptied.
		return( path.delete() );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent intentSettings = new Intent(this, SettingsActivity.class);
			intentSettings.putExtra("SOURCE", "SINGLE_DOWNLOAD");
			startActivity(intentSettings);
			return true;
		case android.R.id.home:
			Intent intent;
			// Up navigation opens DownloadedPacks with SOURCE "MAIN_PAGE" when the page came from
			// "DOWNLOADED_PACKS", and DownloadActivity otherwise. It does not finish this
			// activity.
			if(getIntent().getStringExtra("SOURCE").equals("DOWNLOADED_PACKS")) {
				intent = new Intent(this, DownloadedPacks.class);
				intent.putExtra("SOURCE", "MAIN_PAGE");
				startActivity(intent);
			} else {
				intent = new Intent(this, DownloadActivity.class);
				startActivity(intent);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent;
		// Back uses the same choice of target, but tags the intent "SINGLE_DOWNLOAD", clears the
		// activities above the target and finishes this page.
		if(getIntent().getExtras().getString("SOURCE").equals("DOWNLOADED_PACKS")) {
			intent = new Intent(this, DownloadedPacks.class);
			intent.putExtra("SOURCE", "SINGLE_DOWNLOAD");
		} else {
			intent = new Intent(this, DownloadActivity.class);
			intent.putExtra("SOURCE", "SINGLE_DOWNLOAD");
		}
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Takes the URL as its parameter and returns an error message, or null when nothing needs
	 * showing.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {

		Context context;
		String zipFile;

		public DownloadTask(Context context, String zipFile) {
			this.context = context;
			this.zipFile = zipFile;
			// Creates the activity's shared pDialog here, so onPreExecute, doInBackground and
			// onPostExecute all work with this instance.
			pDialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// set up the progress dialog
			pDialog.setMessage("Downloading file. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(sUrl[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();
				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return "Server returned HTTP " + connection.getResponseCode()
							+ " " + connection.getResponseMessage();
				}
				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection.getContentLength();
				// download the file
				input = connection.getInputStream();
				// Keeps the text after the last slash: ".../packs/cats-png.zip" becomes
				// "cats-png.zip".
				String fileName = url.getFile().substring(url.getFile().lastIndexOf('/') + 1);
				File file = new File(AppController.SD_CARD);
				// Creates the storage directory if it is missing; otherwise the FileOutputStream
				// below would fail.
				file.mkdirs();
				// SD_CARD is used as a plain prefix, so it must end with a separator. The remove
				// button's path relies on the same thing.
				output = new FileOutputStream(AppController.SD_CARD + fileName);
				byte data[] = new byte[4096];
				long total = 0;
				int count;

				//Notification
				notId = 1;
				mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mBuilder = new NotificationCompat.Builder(getApplicationContext());
				mBuilder.setContentTitle("Sticker Pack Download")
						.setContentText("Download in progress")
						.setSmallIcon(R.drawable.ic_stat_notify);

				while ((count = input.read(data)) != -1) {
					// stop if the task was cancelled
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
					// publishing the progress....
					if (fileLength > 0) {
						// only if total length is known
						publishProgress((int) (total * 100 / fileLength));
						pDialog.setProgress((int) (total * 100 / fileLength));
						mBuilder.setProgress(10, (int) (total * 10 / fileLength), false);
					}
					// Posted on every 4096-byte chunk, even when the length is unknown and the bar
					// is not advanced.
					mNotifyManager.notify(notId, mBuilder.build());
					output.write(data, 0, count);
				}

				//Notification Complete
				mBuilder.setContentText("Download complete")
						.setProgress(0,0,false);
				mNotifyManager.notify(notId, mBuilder.build());
				// The usage counter goes up once the stream is fully read, before the zip is
				// unpacked, so it also counts downloads whose unzip fails.
				SaveUserSettings.setUserUse(context, SaveUserSettings.getUserUse(context) + 1);

				// The zip name passed here must match the saved file name. That holds because the
				// download URL ends in thePackZip.
				if(unpackZip(AppController.SD_CARD, zipFile))
				{
					Log.d("unzip","Unzipped Successfully");
					// add it to db, only once its stickers are on storage
					addToDb();
					// onPostExecute closes the page only when this flag is set. A failed unzip
					// or an exception lets the button try again.
					downloadedAndEnabled = true;
				}
				else
				{
					Log.d("unzip","Unzipped Not So Successfully!");
				}

			} catch (Exception e) {
				// The same message is returned as well, so onPostExecute toasts it a second time.
				final String message = e.toString();
				// toasts must be shown from the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, message, Toast.LENGTH_LONG).show();
					}
				});
				return message;
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}

				if (connection != null)
					connection.disconnect();
			}
			return null;
		}

		/**
		 * Extracts every entry into path, then deletes the zip and returns true. An IOException at
		 * any point returns false and leaves the zip in place.
		 */
		private boolean unpackZip(String path, String zipname)
		{
			InputStream is;
			ZipInputStream zis;
			File zippedFile = new File(path + zipname);

			try
			{
				String filename;
				is = new FileInputStream(path + zipname);
				zis = new ZipInputStream(new BufferedInputStream(is));
				ZipEntry ze;
				byte[] buffer = new byte[1024];
				int count;
				// Canonical form plus a trailing separator, so that a sibling such as
				// ".../stickers2/x" does not pass the prefix check meant for ".../stickers/".
				String targetDir = new File(path).getCanonicalPath() + File.separator;

				while ((ze = zis.getNextEntry()) != null)
				{
					filename = ze.getName();

					// skip entries that would be written outside the target directory
					if (!new File(path + filename).getCanonicalPath().startsWith(targetDir)) {
						zis.closeEntry();
						continue;
					}

					// Need to create directories if not exists, or
					// it will generate an Exception...

					if (ze.isDirectory()) {
						File fmd = new File(path + filename);
						fmd.mkdirs();
						continue;
					}

					// Try-with-resources closes each extracted file even when a read or write
					// throws.
					try (FileOutputStream fout = new FileOutputStream(path + filename)) {
						while ((count = zis.read(buffer)) != -1)
						{
							fout.write(buffer, 0, count);
						}
					}
					zis.closeEntry();
				}

				assert zippedFile != null;
				// The zip is deleted only after every entry has been written.
				zippedFile.delete();
				zis.close();
				return true;
			}

			catch(IOException e)
			{
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// Null-checked because the dialog belongs to the activity.
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			// On success the button shows downloaded, stays disabled, and the page hands off to a
			// fresh DownloadActivity before finishing.
			if (downloadedAndEnabled) {
				mDownload.setText(R.string.downloaded);
				mDownload.setEnabled(false);
				mDownload.setBackground(getResources().getDrawable(R.drawable.btn_disabled));

				Intent intent = new Intent(SingleDownloadActivity.this, DownloadActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				Toast.makeText(getApplicationContext(), R.string.download_successfully,
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				// A failed download shows the returned error and lets the button start it again.
				mDownload.setEnabled(true);
				mDownload.setColors(getResources().getColor(R.color.button),
						getResources().getColor(R.color.button_ripple));
				// s is null when the unzip fails without an exception, so that failure shows no
				// toast here.
				if (s != null) {
					Toast.makeText(context, s, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Runs on the background thread from doInBackground. A row already present for the slug only
	 * gets enabled set to 1; otherwise a full row is inserted with enabled 1.
	 */
	private void addToDb() {
		if(userDb.isDownloaded(thePack.getSlug())) {
			ContentValues newValues = new ContentValues();
			newValues.put("enabled", "1");
			// Matches by slug through a bound argument, so slugs with quotes still match.
			db.update("packs", newValues, "slug=?", new String[]{thePack.getSlug()});
		} else {
			ContentValues values = new ContentValues();
			values.put("title", thePack.getTitle());
			values.put("about", thePack.getAbout());
			values.put("slug", thePack.getSlug());
			values.put("price", thePack.getPrice());
			values.put("length", thePack.getLength());
			values.put("enabled", 1);
			values.put("header", thePack.getHeader());

			// inserting row
			db.insert("packs", null, values);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_single_download, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

}

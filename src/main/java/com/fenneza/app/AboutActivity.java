/*
 * Shows the app's about page: a titled toolbar with an up button, a fixed body text, and five
 * image buttons that each hand a link to another app through an intent. Four buttons open a web
 * address with ACTION_VIEW and one composes an email, and the shared intent and uri fields are
 * simply overwritten by whichever handler runs last. Back and the toolbar's up button both leave
 * by finishing this screen and starting MainActivity in its full mode for all messengers.
 */
package com.fenneza.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutActivity extends ActionBarActivity {
	
	Intent intent;
	Uri uri;
	TextView textViewTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		final Toolbar mToolbar = (Toolbar) findViewById(R.id.settings_toolbar);
		textViewTitle	= (TextView) findViewById(R.id.setting_activity_title);
		// Setting page title
		textViewTitle.setText(R.string.about_fenneza);
		// The action bar is configured only when the layout supplies the toolbar, and the custom
		// title view set above stands in for the default title, which is hidden.
		if (mToolbar != null) {
			setSupportActionBar(mToolbar);
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		ImageView tenet			= (ImageView)findViewById(R.id.tenetUrl);
		ImageView twitter		= (ImageView)findViewById(R.id.twitter);
		ImageView facebook		= (ImageView)findViewById(R.id.facebook);
		ImageView gplus			= (ImageView)findViewById(R.id.gplus);
		ImageView email			= (ImageView)findViewById(R.id.email);

		// Each link handler rebuilds the shared uri and intent fields right before starting the
		// activity, so the reuse carries no state from one click to the next.
		tenet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Open the website
				uri		= Uri.parse("http://apps.sample-dev.example/SampleApp");
				intent	= new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		twitter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				uri		= Uri.parse("http://twitter.com/sampleapp");
				intent	= new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		facebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				uri		= Uri.parse("http://facebook.com/SampleApp");
				intent	= new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		gplus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				uri		= Uri.parse("https://plus.google.com/+sampledev");
				intent	= new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		email.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The email handler declares its own local intent, shadowing the field;
				// ACTION_SENDTO with a mailto uri limits the chooser to apps that handle email,
				// and the subject comes from a string resource.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto", "app@sample-dev.example", null));
				intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_title));
				startActivity(Intent.createChooser(intent, "Choose an Email client :"));
			}
		});

		TextView tv		= (TextView)findViewById(R.id.first_page);
		String str		= "استیکرام، اپلیکیشنی برای به اشتراک‌گذاری استیکر در مسنجرهای مختلف است.\n" +
						"هدف اصلی استیکرام ایجاد محیطی مناسب برای کاربران اپلیکیشن‌های وایبر، تلگرام، واتس‌اپ و لاین است تا بتوانند سریع و آسان به دنیایی از استیکرهای جذاب دسترسی داشته باشند.\n" +
						"همینطور سعی داریم از طراحان خلاق ایرانی استفاده کنیم تا استیکرهای بومی و خلاقانه داشته باشیم، اگر فکر می‌کنید در زمینه طراحی شخصیت و استیکر استعداد دارید از دکمه‌های زیر برای ارتباط با ما استفاده کنید.\n" +
						"با توجه به اینکه نسخه فعلی آزمایشی است، ممکن است اپلیکیشن با مشکلاتی همراه باشد، لطفا با راه‌های ارتباطی زیر و یا نظر در مارکت‌ها نظرات ارزشمند خودتون رو برای ما ارسال کنید، ما هم قول میدیم روز به روز امکانات بیشتری فراهم کنیم و اپ رو بهتر و بهتر کنیم.";

		tv.setText(str);
	}
	
	@Override
	public void onBackPressed(){
		// Finishing before starting MainActivity removes this screen from the back stack, and the
		// two extras select the main screen's full mode for all messengers.
		finish();

		intent	= new Intent(this, MainActivity.class);
		intent.putExtra("MODE", "FULL_MODE");
		intent.putExtra("MESSENGER", "ALL");
		startActivity(intent);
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
			return true;
		} else if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}

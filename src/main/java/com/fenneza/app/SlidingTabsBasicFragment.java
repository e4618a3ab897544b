/*
 * Shows sticker packs as swipeable tabs and shares a tapped sticker to a chat app. onViewCreated
 * reads the pack ids, page mode and target messenger from the fragment arguments, connects the
 * ViewPager to SamplePagerAdapter and the tab strip, and restores the last tab. Each pack page
 * lists its stickers in a grid. A tap goes to shareDialog, which picks a messenger from the user's
 * settings or asks through a dialog. shareThis then prepares an image file or URI, starts a
 * chooser and finishes the host activity. In FULL_MODE an extra menu page sits at position 0, so
 * pack positions are shifted by one against packIds.
 */
package com.fenneza.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenneza.app.Tools.userDBHandler;
import com.fenneza.app.Util.ZoomOutPageTransformer;
import com.fenneza.app.common.logger.Log;
import com.fenneza.app.common.view.SlidingTabLayout;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The host must supply the PACKS_IDS, PACKS_TITLES, TABS_NUMBER, MODE and MESSENGER arguments,
 * because each one is read directly from getArguments().
 */
public class SlidingTabsBasicFragment extends Fragment {
    /**
     * Refilled from PACKS_TITLES on every getPageTitle call and indexed directly by pager
     * position.
     */
    ArrayList<String> packTitles;
    /**
     * Pack ids as strings, parsed to int when a page is built. In FULL_MODE, entry i belongs to
     * pager position i+1; otherwise it belongs to position i.
     */
    ArrayList<String> packIds;
    Tracker tracker;
    /**
     * Either "ALL" or one messenger package name. shareDialog uses it to choose between asking the
     * user, picking the single enabled messenger, or sending only to that package.
     */
    String packageName;
    Context context;
    AssetManager assetManager;
    userDBHandler userDB;
    AlertDialog shareAlert;
    /**
     * Holds the last value returned by getCount, which overwrites it from TABS_NUMBER on each
     * call.
     */
    int mCount = 1;
    /**
     * Counts taps on the hidden image on the menu page. Each tap schedules its own reset to zero 5
     * seconds later.
     */
    int cheatClick = 0;

    /**
     * The PNG left over from the previous messenger-3 share. It is deleted at the start of the
     * next shareThis call.
     */
    File sharedFileToDelete;
    /**
     * FULL_MODE shows the menu page at position 0. Any other value shows packs starting from
     * position 0.
     */
    String pageMode;

    static final String LOG_TAG = "SlidingTabsBasicFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sample, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ViewPager mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        SamplePagerAdapter mViewPagerAdapter = new SamplePagerAdapter();
        mViewPager.setAdapter(mViewPagerAdapter);
        packIds = getArguments().getStringArrayList("PACKS_IDS");
        pageMode = getArguments().getString("MODE");
        packageName = getArguments().getString("MESSENGER");

        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.custom_tab, R.id.tabIcon);
        mSlidingTabLayout.setViewPager(mViewPager, pageMode);

        assetManager = getActivity().getAssets();
        context = getActivity();
        // GA
        tracker = ((AppController) getActivity().getApplication()).getTracker(AppController.TrackerName.APP_TRACKER);

        // The saved tab index counts the menu page, so outside FULL_MODE it is shifted down by one
        // to land on the same pack. For example, saved tab 3 opens position 3 in FULL_MODE and
        // position 2 otherwise, and both read packIds index 2.
        int current;
        if (pageMode.equals("FULL_MODE")) {
            current = SaveUserSettings.getLatestTab(context);
        } else {
            current = SaveUserSettings.getLatestTab(context)-1;
        }
        mViewPager.setCurrentItem(current);
        // Each pack page uses this handler to look up its PackItem by id.
        userDB = userDBHandler.getInstance(getActivity().getApplicationContext());
    }

    /**
     * The unlock check runs before the increment, so it fires on the eleventh tap. Taps 1 to 10
     * raise the counter from 0 to 10, and the eleventh tap sees 10. This works only if no earlier
     * reset has run yet, which means every tap must fall within 5 seconds of the first.
     */
    private View.OnClickListener onCheatClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cheatClick == 10) {
                    Toast.makeText(context, "YES! You Unlocked Our Hidden Stickers", Toast.LENGTH_LONG).show();
                    SaveUserSettings.setUserCheated(context,true);
                }

                // Reset the tap counter after a short pause
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        cheatClick = 0;
                    }
                };
                // Every tap posts its own reset, so the first tap of a burst clears the counter 5
                // seconds later, whatever taps follow it.
                handler.postDelayed(runnable, 5000);

                cheatClick++;
            }
        };
    }

    void shareDialog(final StickerItem stickerItemToShare) {
        // Number of messengers enabled in settings. With target ALL, only a count of exactly one
        // lets the dialog be skipped.
        int messengers = 0;
        if (SaveUserSettings.getTelegram(context)) {messengers ++; }
        if (SaveUserSettings.getLine(context)) {messengers ++; }
        if (SaveUserSettings.getWhatsapp(context)) {messengers ++; }
        if (SaveUserSettings.getViber(context)) {messengers ++; }

        // Target ALL with zero enabled messengers sends the user to settings. Target ALL with two
        // or more shows a picker dialog.
        if ((messengers != 1) && (packageName.equals("ALL"))) {
            if (messengers == 0) {
                Toast.makeText(context, R.string.no_messenger_selected, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                getActivity().finish();
            } else {
                shareAlert = new AlertDialog.Builder(getActivity()).create();
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_share,null);
                ImageView telegram = (ImageView) view.findViewById(R.id.share_telegram);
                ImageView line = (ImageView) view.findViewById(R.id.share_line);
                ImageView whatsapp = (ImageView) view.findViewById(R.id.share_whatsapp);
                ImageView viber = (ImageView) view.findViewById(R.id.share_viber);

                // Hidden icons use GONE and take no space, so the dialog lists only the enabled
                // messengers.
                if ( ! SaveUserSettings.getTelegram(context)) { telegram.setVisibility(View.GONE); }
                if ( ! SaveUserSettings.getLine(context)) { line.setVisibility(View.GONE); }
                if ( ! SaveUserSettings.getWhatsapp(context)) { whatsapp.setVisibility(View.GONE); }
                if ( ! SaveUserSettings.getViber(context)) { viber.setVisibility(View.GONE); }

                // Codes passed to shareThis are 1 Telegram, 2 WhatsApp, 3 Line and 4 Viber. They
                // match the package names set in shareThis's switch.
                telegram.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { shareThis(1, stickerItemToShare); }
                });
                whatsapp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { shareThis(2, stickerItemToShare); }
                });
                line.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { shareThis(3, stickerItemToShare); }
                });
                viber.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { shareThis(4, stickerItemToShare); }
                });
                shareAlert.setView(view);
                shareAlert.show();
            }
        } else  if ( ! packageName.equals("ALL")) {
            if ((SaveUserSettings.getTelegram(context)) && (packageName.equals("org.telegram.messenger"))) { shareThis(1, stickerItemToShare); }
            else if ((SaveUserSettings.getWhatsapp(context)) && (packageName.equals("com.whatsapp"))) { shareThis(2, stickerItemToShare); }
            else if ((SaveUserSettings.getLine(context)) && (packageName.equals("jp.naver.line.android"))) { shareThis(3, stickerItemToShare); }
            else if ((SaveUserSettings.getViber(context)) && (packageName.equals("com.viber.voip"))) { shareThis(4, stickerItemToShare); }
        } else {
            // Reached only with target ALL and exactly one enabled messenger, so at most one
            // branch matches and their order does not change the result.
            if (SaveUserSettings.getTelegram(context)) { shareThis(1, stickerItemToShare); }
            else if (SaveUserSettings.getWhatsapp(context)) { shareThis(2, stickerItemToShare); }
            else if (SaveUserSettings.getLine(context)) { shareThis(3, stickerItemToShare); }
            else if (SaveUserSettings.getViber(context)) { shareThis(4, stickerItemToShare); }
        }
    }

    /**
     * Builds the sticker path from SD_CARD, the pack, the sticker name and the user's image
     * format, then turns it into a URI suited to the messenger. It launches a chooser limited to
     * that app's package. An IOException while reading or writing ends the share after printing
     * the stack trace, with no chooser shown.
     */
    private void shareThis(int messenger, StickerItem stickerItemToShare) {
        String theStickerPack = stickerItemToShare.getPack();
        String theStickerPath = AppController.SD_CARD +
                theStickerPack + File.separator +
                stickerItemToShare.getName()+ "." +
                SaveUserSettings.getImageFormat(context);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        File imageFileToShare = new File(theStickerPath);
        Uri imageUri = null;

        // The usage counter is raised before any file work, so a share that later fails still
        // counts.
        SaveUserSettings.setUserUse(context, SaveUserSettings.getUserUse(context)+1);

        // Removes the file recorded by the previous messenger-3 share. The reference is reassigned
        // only in case 3 below.
        if (sharedFileToDelete != null) { sharedFileToDelete.delete(); }

        // PNG stickers, and any sticker sent to messengers 2 or 4, get a flattened copy. The
        // sticker is drawn over an opaque fill so its transparent pixels show the fill colour, and
        // the result goes into the media store through getImageUri.
        if ((SaveUserSettings.getImageFormat(context).equals("png")) || (messenger == 2) || (messenger == 4)) {
            try {
                FileInputStream fileInputStream = new FileInputStream (imageFileToShare);
                Bitmap sticker = BitmapFactory.decodeStream(fileInputStream);
                fileInputStream.close();
                // The new bitmap has the same size and config as the sticker, so drawing the
                // sticker at 0,0 covers it exactly.
                Bitmap imageWithBG = Bitmap.createBitmap(sticker.getWidth(), sticker.getHeight(),
                        sticker.getConfig());
                // Messenger 2 gets its own fill colour; every other messenger on this path gets
                // white.
                if (messenger == 2) {
                    imageWithBG.eraseColor(Color.parseColor("#f3ffe8"));
                } else {
                    imageWithBG.eraseColor(Color.WHITE);
                }
                Canvas canvas = new Canvas(imageWithBG);
                canvas.drawBitmap(sticker, 0, 0, null);
                imageUri = getImageUri(getActivity().getApplicationContext(), imageWithBG);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        } else {
            // With a non-PNG format, messenger 3 gets a PNG re-encode written next to the source
            // file. For example, sticker 05 in pack p is written to SD_CARD + p/05.png.
            if (messenger == 3) {
                try {
                    String theConvertedStickerPath = AppController.SD_CARD +
                            theStickerPack + File.separator +
                            stickerItemToShare.getName() + "." + "png";

                    FileInputStream fileInputStream = new FileInputStream(imageFileToShare);
                    FileOutputStream fileOutputStream = new FileOutputStream(theConvertedStickerPath);
                    File convertedImageFileToShare = new File(theConvertedStickerPath);

                    Bitmap sticker = BitmapFactory.decodeStream(fileInputStream);
                    sticker.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileInputStream.close();
                    fileOutputStream.close();
                    imageUri = Uri.fromFile(convertedImageFileToShare);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                // Messenger 1 with a non-PNG format shares the original file unchanged.
                imageUri = Uri.fromFile(imageFileToShare);
            }
        }

        // Locks the intent to the chosen app's package. The default case leaves the chooser open
        // to any app.
        switch (messenger) {
            default:
                break;
            case 1:
                share.setPackage("org.telegram.messenger");
                break;
            case 2:
                share.setPackage("com.whatsapp");
                break;
            case 3:
                share.setPackage("jp.naver.line.android");
                if (imageUri != null ) {
                    // Only the messenger-3 path records its file, so that file stays on disk until
                    // the next shareThis call deletes it.
                    sharedFileToDelete = new File(imageUri.getPath());
                }
                break;
            case 4:
                share.setPackage("com.viber.voip");
                break;
        }
        // shareAlert is set only when the multi-messenger dialog was shown.
        if (shareAlert != null) {shareAlert.dismiss();}
        share.putExtra(Intent.EXTRA_STREAM, imageUri);
        startActivity(Intent.createChooser(share, "Share With"));
        getActivity().finish();
    }
    /**
     * Inserts the bitmap into the device media store as a new image titled "Title". It returns the
     * location string reported by insertImage, parsed as a Uri.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Extracts every entry of path+zipName into path, then deletes the archive. Names are joined
     * by plain concatenation, so path must end with a separator. Returns true only when the whole
     * archive was read without an IOException; on failure the archive is kept, along with any
     * files already written.
     */
    private boolean unpackZip(String path, String zipName) {
        InputStream is;
        ZipInputStream zis;
        File ZipFile = new File(path+zipName);
        try {
            String filename;
            is = new FileInputStream(path + zipName);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();

                // Need to create directories if not exists, or it will generate an Exception...
                if (ze.isDirectory()) {
                    File fmd = new File(path + filename);
                    fmd.mkdirs();
                    continue;
                }

                FileOutputStream fout = new FileOutputStream(path + filename);

                // Copies the entry in 1024-byte chunks until read returns -1 at the end of the
                // current entry.
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }
            assert ZipFile != null;
            // The archive is deleted only after every entry has been written.
            ZipFile.delete();
            zis.close();
            return true;
        } catch(IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Builds pages on demand. In FULL_MODE position 0 is the menu page; every other position is a
     * pack grid. Each page's key object is its own root view.
     */
    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Reread from the arguments on every call. In FULL_MODE, TABS_NUMBER may be at most
            // the size of packIds plus one; otherwise it may be at most that size. A larger value
            // makes packIds.get throw in instantiateItem.
            mCount = getArguments().getInt("TABS_NUMBER");
            return mCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself, so an identity check is enough to
            // match them.
            return o == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are indexed by pager position, so in FULL_MODE title 0 belongs to the menu
            // page.
            packTitles = getArguments().getStringArrayList("PACKS_TITLES");
            return new SpannableString(packTitles.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            Boolean zeroPopMode = false;

            if (!pageMode.equals("FULL_MODE")) { // Tab 0 will not show in POPUP mode
                if (position == 0) { zeroPopMode = true; }
            }

            // zeroPopMode marks position 0 outside FULL_MODE, which falls through to the pack
            // branch.
            if ((position == 0) && !zeroPopMode) {
                view = getActivity().getLayoutInflater()
                        .inflate(R.layout.pager_first, container, false);
                Button settings_btn = (Button) view.findViewById(R.id.settings_btn);
                Button downloaded_btn = (Button) view.findViewById(R.id.downloaded_btn);
                Button about_btn = (Button) view.findViewById(R.id.about_btn);
                ImageView cheatCode = (ImageView) view.findViewById(R.id.cheatCode);
                // Each menu page gets a new listener, but all of them share the fragment's
                // cheatClick counter.
                cheatCode.setOnClickListener(onCheatClick());
                settings_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each menu button starts its screen with NEW_TASK | CLEAR_TOP and then
                        // finishes the host activity.
                        Intent intent = new Intent(getActivity(), SettingsActivity.class);
                        //noinspection ResourceType
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        );
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
                downloaded_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), DownloadedPacks.class);
                        intent.putExtra("SOURCE", "MAIN_PAGE");
                        //noinspection ResourceType
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        );
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
                about_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), AboutActivity.class);
                        //noinspection ResourceType
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        );
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
                container.addView(view);
            } else {
                view = getActivity().getLayoutInflater()
                        .inflate(R.layout.pager_item, container, false);
                container.addView(view);

                GridView mList = (GridView) view.findViewById(R.id.gridView);
                ArrayList<StickerItem> gridArray = new ArrayList<StickerItem>();
                int thePackId;

                if (pageMode.equals("FULL_MODE")) { // Set correct index if tab 0 will appear.
                    // For example, FULL_MODE position 1 reads packIds[0], while outside FULL_MODE
                    // position 0 reads packIds[0].
                    thePackId = Integer.valueOf(packIds.get(position - 1));
                } else {
                    thePackId = Integer.valueOf(packIds.get(position));
                }

                // The pack is fetched each time the page is instantiated, so revisiting a tab
                // sends the analytics hits below again.
                final PackItem thePack = userDB.getPack(thePackId);
                // GA
                tracker.setScreenName(thePack.getTitle());
                tracker.send(new HitBuilders.AppViewBuilder().build());
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Cats")
                        .setAction("Title")
                        .setLabel(thePack.getTitle())
                        .build());

                // Sticker names are 1-based and zero-padded to two digits, matching the file names
                // shareThis builds. For example, a pack of length 12 yields 01 to 12.
                for (int num = 1; num <= thePack.getLength(); num++) {
                     gridArray.add(new StickerItem(String.format("%02d", num), thePack.getSlug()));
                }

                // Counters need to be counted only if it's on "full mode"
                if ((thePack.getLength() % 3 == 0) && (pageMode.equals("FULL_MODE"))) {
                    StickerItem counterTile = new StickerItem(null, thePack.getSlug());
                    gridArray.add(counterTile);
                }

                // The adapter is final so the click listener can read items from it by grid
                // position.
                final GridStickerAdapter mStickerAdapter = new GridStickerAdapter(getActivity(), 0, gridArray, thePack.getSlug(), true, 3);

                mList.setAdapter(mStickerAdapter);
                mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Here position is the grid index, which shadows the pager position of the
                        // enclosing method.
                        StickerItem theSticker = mStickerAdapter.getItem(position);
                        shareDialog(theSticker);
                        SaveUserSettings.setPopupVisibility(context, false);
                    }
                });
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view returned by instantiateItem and clears the analytics screen name
            // that was set when a pack page was built.
            container.removeView((View) object);
            Log.i(LOG_TAG, "destroyItem() [position: " + position + "]");
            tracker.setScreenName(null);
        }
    }
}

/*
 * Registers a content provider under MediaStore.AUTHORITY and installs a four-sticker pack named
 * cats before each test, then follows each path a sticker tap can take: no enabled messenger, one,
 * several with a choice dialog, a copy written into the media store for one messenger and a PNG
 * copy for another. The settings screen, the menu tab's buttons and hidden unlock, and the about
 * screen are checked through the intents they start, their toasts and the saved settings.
 */
package com.fenneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareTest extends AppRun {
    static final String TELEGRAM = "org.telegram.messenger";

    /** The device's media store, as far as the share path uses it: images kept in files. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so tests can read what the share path inserted; onCreate clears it each time
         * setupContentProvider creates the provider, which happens before every test.
         */
        static final List<File> images = new ArrayList<>();

        @Override public boolean onCreate() { images.clear(); return true; }
        /**
         * Only insert and openFile do any work; query returns no cursor.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The file name comes from the list size before the add: the first insert records
            // image0.jpg and returns id 1.
            images.add(new File(getContext().getCacheDir(), "image" + images.size() + ".jpg"));
            return ContentUris.withAppendedId(uri, images.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Ids are 1-based, so id n opens images.get(n - 1); an id that was never inserted
            // throws IndexOutOfBoundsException.
            File image = images.get((int) ContentUris.parseId(uri) - 1);
            // parseMode turns a mode such as "w" into flags that create and truncate the file, so
            // the first write makes it.
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Before
    public void deviceWithAPack() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        installPack("cats", 4);
    }

    /**
     * All four are set, so the outcome never rests on the defaults.
     */
    static void messengers(boolean telegram, boolean whatsapp, boolean line, boolean viber) {
        SaveUserSettings.setTelegram(app(), telegram);
        SaveUserSettings.setWhatsapp(app(), whatsapp);
        SaveUserSettings.setLine(app(), line);
        SaveUserSettings.setViber(app(), viber);
    }

    static void tapSticker(Activity main, int position) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // The position doubles as the item id; position 1 is the pack's second sticker, 02.webp.
        grid(pager, "cats").performItemClick(null, position, position);
    }

    /** The ACTION_SEND inside the chooser that the activity started. */
    static Intent shared(Activity activity) {
        // Consumes the activity's next started intent and checks it is a chooser around one image
        // send.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        return send;
    }

    static Uri stream(Intent send) {
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void settingsEnableInstalledMessengersAndSaveAtLeastOne() {
        PackageInfo telegram = new PackageInfo();
        telegram.packageName = TELEGRAM;
        // Only the first messenger is installed in the package manager, so the other checkboxes
        // are disabled.
        shadowOf(app().getPackageManager()).installPackage(telegram);
        Activity settings = launchSettings();
        CheckBox telegramBox = (CheckBox) settings.findViewById(R.id.telegramCheckBox);
        assertTrue(telegramBox.isEnabled() && telegramBox.isChecked());
        assertFalse(settings.findViewById(R.id.viberCheckBox).isEnabled());
        settings.findViewById(R.id.viberItem).performClick();
        assertEquals("Viber not installed", ShadowToast.getTextOfLatestToast());

        // With every box unchecked, submit shows the atleast toast, keeps the stored settings and
        // leaves the screen open.
        telegramBox.setChecked(false);
        settings.findViewById(R.id.settingsSubmitBtn).performClick();
        assertEquals(app().getString(R.string.atleast), ShadowToast.getTextOfLatestToast());
        assertTrue(SaveUserSettings.getTelegram(app()));
        assertFalse(settings.isFinishing());

        // The fourth messenger is stored as on but is not installed; submit saves from the boxes,
        // so it becomes false, and starts MainActivity in FULL_MODE for ALL.
        SaveUserSettings.setViber(app(), true);
        telegramBox.setChecked(true);
        settings.findViewById(R.id.settingsSubmitBtn).performClick();
        assertFalse(SaveUserSettings.getViber(app()));
        Intent main = shadowOf(settings).getNextStartedActivity();
        assertEquals("FULL_MODE", main.getStringExtra("MODE"));
        assertEquals("ALL", main.getStringExtra("MESSENGER"));

        settings = launchSettings();
        telegramBox = (CheckBox) settings.findViewById(R.id.telegramCheckBox);
        telegramBox.setChecked(false);
        // Home leaves without saving: the box is unchecked but the stored setting stays true.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SaveUserSettings.getTelegram(app()));
        settings = launchSettings();
        settings.findViewById(R.id.goToDownloadedPacks).performClick();
        assertEquals("SETTINGS_PAGE", shadowOf(settings).getNextStartedActivity().getStringExtra("SOURCE"));
    }

    static Activity launchSettings() {
        return start(new Intent(app(), SettingsActivity.class));
    }

    @Test
    public void stickerTapWithNoMessengerSendsToSettings() {
        messengers(false, false, false, false);
        Activity main = launch();
        tapSticker(main, 0);
        assertEquals(app().getString(R.string.no_messenger_selected), ShadowToast.getTextOfLatestToast());
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void stickerTapWithOneMessengerSharesTheWebpAsItIs() {
        // Settings keep their starting values, under which the tap shares straight to the first
        // messenger with no dialog; position 1 shares cats/02.webp by file URI and counts one use.
        Activity main = launch();
        tapSticker(main, 1);
        Intent send = shared(main);
        assertEquals(TELEGRAM, send.getPackage());
        assertEquals(Uri.fromFile(new File(AppController.SD_CARD + "cats/02.webp")), stream(send));
        assertEquals(1, SaveUserSettings.getUserUse(app()));
        assertTrue(main.isFinishing());
    }

    @Test
    public void stickerTapWithSeveralMessengersAsksWhichOneAndWhatsappGetsAnOpaqueCopy() throws Exception {
        messengers(true, true, false, false);
        Activity main = launch();
        tapSticker(main, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows a button only for each enabled messenger.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.share_telegram).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.share_line).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.share_viber).getVisibility());
        dialog.findViewById(R.id.share_whatsapp).performClick();

        Intent send = shared(main);
        assertEquals("com.whatsapp", send.getPackage());
        // This messenger gets a media store URI instead of the file; the first recorded image is
        // decoded and its top-left alpha, the top byte of the ARGB int, must be 0xFF.
        assertEquals(MediaStore.AUTHORITY, stream(send).getAuthority());
        Bitmap image = BitmapFactory.decodeFile(MediaStoreProvider.images.get(0).getPath());
        assertEquals(0xFF, image.getPixel(0, 0) >>> 24);
        // Choosing a messenger dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void lineGetsAPngCopyThatTheNextShareDeletes() {
        messengers(false, false, true, false);
        Activity main = launch();
        tapSticker(main, 0);
        // The PNG copy sits beside the webp with the same number, so position 0 gives cats/01.png.
        File png = new File(AppController.SD_CARD + "cats/01.png");
        Intent send = shared(main);
        assertEquals("jp.naver.line.android", send.getPackage());
        assertEquals(Uri.fromFile(png), stream(send));
        assertTrue(png.isFile());
        // The next share removes the previous PNG and writes its own, 02.png for position 1.
        tapSticker(main, 1);
        assertFalse(png.exists());
        assertTrue(new File(AppController.SD_CARD + "cats/02.png").isFile());
    }

    @Test
    public void menuTabOpensScreensAndElevenQuickTapsUnlockHiddenStickers() {
        Activity main = launch();
        main.findViewById(R.id.about_btn).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.downloaded_btn).performClick();
        assertEquals("MAIN_PAGE", shadowOf(main).getNextStartedActivity().getStringExtra("SOURCE"));
        main.findViewById(R.id.settings_btn).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        View cheatCode = main.findViewById(R.id.cheatCode);
        // The taps run with no looper time between them; ten leave the flag off and the eleventh
        // sets it.
        for (int i = 0; i < 10; i++) cheatCode.performClick();
        assertFalse(SaveUserSettings.getCheater(app()));
        cheatCode.performClick();
        assertTrue(SaveUserSettings.getCheater(app()));
        assertEquals("YES! You Unlocked Our Hidden Stickers", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutLinksMailAndBack() {
        Activity about = start(new Intent(app(), AboutActivity.class));
        assertTrue(((android.widget.TextView) about.findViewById(R.id.first_page)).getText().length() > 0);
        // The link button starts an ACTION_VIEW on the configured address.
        about.findViewById(R.id.twitter).performClick();
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://twitter.com/sampleapp", view.getDataString());
        about.findViewById(R.id.email).performClick();
        // The mail intent is wrapped in a chooser: SENDTO with a mailto URI and the email_title
        // subject.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(app().getString(R.string.email_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Home returns to MainActivity in FULL_MODE and finishes the about screen.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertEquals("FULL_MODE", shadowOf(about).getNextStartedActivity().getStringExtra("MODE"));
        assertTrue(about.isFinishing());
    }
}

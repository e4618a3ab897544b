/*
 * Drives the sticker store against a local server started before each test. It covers the store
 * list, the offline and failure dialogs, a pack's page and its download into
 * AppController.SD_CARD, removal from the downloaded list, back and up navigation chosen by the
 * SOURCE extra, and the user database's removal and version-one upgrade rules. The static helpers
 * chain screens: storeList waits for the loaded list, openPack clicks a row and follows the page
 * it starts, and download also taps the page's button and waits for the page to finish. Some tests
 * point AppController's static URLs at servers of their own.
 */
package com.fenneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenneza.app.Download.DownloadActivity;
import com.fenneza.app.Download.SingleDownloadActivity;
import com.fenneza.app.Tools.userDBHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StoreTest extends AppRun {
    @Before
    public void serveStickers() throws Exception {
        serve();
    }

    static ListView storeList(Activity store) throws InterruptedException {
        ListView list = (ListView) store.findViewById(R.id.downloadList);
        // The list has no adapter until the store has loaded its packs, so every helper that reads
        // rows goes through this wait.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    static String text(View root, int id) {
        // The id must name a TextView under root; any other view type fails the cast.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        // Searching from the decor view reaches every view in the activity's window.
        return text(activity.getWindow().getDecorView(), id);
    }

    static userDBHandler db() {
        return userDBHandler.getInstance(app());
    }

    /** Opens the page of pack number position in the store. */
    static Activity openPack(Activity store, int position) throws InterruptedException {
        // The position is a row index of the list adapter, so 0 is the first pack the store shows.
        shadowOf(storeList(store)).performItemClick(position);
        return follow(store);
    }

    /** Opens the page of pack number position in the store from the app's start. */
    static Activity packPage(int position) throws InterruptedException {
        return openPack(follow(launch()), position);
    }

    /** Opens pack number position of the store, taps its button and waits for the store again. */
    static Activity download(Activity store, int position) throws InterruptedException {
        Activity page = openPack(store, position);
        page.findViewById(R.id.downloadBtn).performClick();
        // The page finishes only once the pack is stored, so waiting for that is what lets callers
        // read the database afterwards.
        waitFor(page::isFinishing);
        return follow(page);
    }

    @Test
    public void storeListsServerPacksNotYetEnabledWithTitlePriceAndIcon() throws Exception {
        ListView list = storeList(follow(launch()));
        // A fresh database shows both packs the server lists, and loading them saves 2 as the
        // count of available packs.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Dogs", text(row, R.id.pack_title));
        assertEquals("5000 Tomans", text(row, R.id.pack_price));
        assertEquals(2, SaveUserSettings.getAvailablePacks(app()));

        // With the cheat flag set, the store shows a pack titled Secret that the first list
        // lacked. The installed cats pack drops out of the rows. For example, 3 available packs
        // minus 1 installed leaves 2 rows.
        SaveUserSettings.setUserCheated(app(), true);
        installPack("cats", 10);
        list = storeList(start(new Intent(app(), DownloadActivity.class)));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Secret", ((PackItem) list.getAdapter().getItem(1)).getTitle());
        assertEquals(3, SaveUserSettings.getAvailablePacks(app()));
    }

    @Test
    public void storeOfflineOffersWifiSettingsAndATimeoutOrServerErrorOffersRetry() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline check.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity store = follow(launch());
        // With no active network, the store shows the no-connection text instead of loading the
        // list.
        assertEquals(app().getString(R.string.no_conncetion), text(store, R.id.listNotAvailableText));
        store.findViewById(R.id.goOnline).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(store).getNextStartedActivity().getAction());

        shadowOf(cm).setActiveNetworkInfo(online);
        // The socket is bound but never accepts or answers, so the list request hangs until the
        // app gives up. That is when the dialog's positive button shows. Closing the socket at the
        // end of the try frees the port.
        try (ServerSocket silent = new ServerSocket(0)) {
            AppController.STICKER_LIST_URL = "http://127.0.0.1:" + silent.getLocalPort() + "/list";
            start(new Intent(app(), DownloadActivity.class));
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            waitFor(() -> dialog.getButton(ProgressDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        }
        // A path the test server has no file for makes the request fail with an error, which also
        // shows the dialog's positive button.
        AppController.STICKER_LIST_URL = "http://127.0.0.1:" + PORT + "/nothing";
        start(new Intent(app(), DownloadActivity.class));
        ProgressDialog failed = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> failed.getButton(ProgressDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
    }

    @Test
    public void packPageShowsThePackAndDownloadAddsItsTab() throws Exception {
        Activity page = packPage(0);
        assertEquals("Cats", text(page, R.id.item_name));
        assertEquals("Ten cats for every mood", text(page, R.id.item_desc));
        assertEquals("FREE", text(page, R.id.item_price));
        assertEquals(View.VISIBLE, page.findViewById(R.id.item_heading).getVisibility());
        assertEquals(app().getString(R.string.free), text(page, R.id.downloadBtn));
        // The page's grid holds 8 items, while the installed pack's tab later holds 10.
        assertEquals(8, ((GridView) page.findViewById(R.id.singleGridView)).getAdapter().getCount());

        page.findViewById(R.id.downloadBtn).performClick();
        waitFor(page::isFinishing);
        assertTrue(follow(page) instanceof DownloadActivity);
        assertEquals(app().getString(R.string.download_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(db().isDownloadedAndEnabled("cats"));
        // After extraction the sticker files stay in the pack's folder and the downloaded zip is
        // deleted.
        assertTrue(new File(AppController.SD_CARD + "cats/10.webp").isFile());
        assertFalse(new File(AppController.SD_CARD + "cats-webp.zip").exists());

        ViewPager pager = (ViewPager) launch().findViewById(R.id.viewpager);
        // One installed pack gives two pages.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(10, grid(pager, "cats").getAdapter().getCount());
    }

    @Test
    public void paidPackShowsPriceAndAPackMissingOnTheServerIsNotAddedButCanBeTriedAgain() throws Exception {
        Activity page = packPage(1);
        assertEquals("5000 Tomans", text(page, R.id.downloadBtn));
        // This pack's page hides the heading that the free cats pack shows.
        assertEquals(View.GONE, page.findViewById(R.id.item_heading).getVisibility());

        Intent ghost = new Intent(app(), SingleDownloadActivity.class).putExtra("SOURCE", "DOWNLOAD")
                .putExtra("STICKER_PACK", new PackItem("Ghost", "ghost", "", 0, 0, 8, 0, 0));
        page = start(ghost);
        page.findViewById(R.id.downloadBtn).performClick();
        // The pack has no folder on the server, so its zip request gets a 404. The failure leaves
        // the page open, closes the progress dialog, enables the button again for another try,
        // shows the HTTP message as a toast and records nothing in the database.
        settle();
        assertFalse(db().isDownloaded("ghost"));
        assertFalse(page.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(page.findViewById(R.id.downloadBtn).isEnabled());
        assertEquals("Server returned HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void archiveEntriesOutsideThePackFolderAreSkippedAndAFailedExtractionAddsNoPack() throws Exception {
        // The archive holds one entry inside the pack folder and one that climbs out of it with
        // "..". Only the first is written.
        Activity page = downloadArchive("evil", "evil/", "evil/01.webp", "../outside.webp");
        waitFor(page::isFinishing);
        assertTrue(new File(AppController.SD_CARD + "evil/01.webp").isFile());
        assertFalse(new File(new File(AppController.SD_CARD).getParentFile(), "outside.webp").exists());

        // This archive lacks the "slug/" directory entry that the server's zips start with. Its
        // extraction fails, so the button comes back instead of the page finishing, and the pack
        // is not recorded.
        Activity broken = downloadArchive("broken", "broken/01.webp");
        waitFor(() -> broken.findViewById(R.id.downloadBtn).isEnabled());
        assertFalse(db().isDownloaded("broken"));
    }

    /** Downloads a pack whose archive holds these empty entries, from a server of its own. */
    Activity downloadArchive(String slug, String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The entries are empty, so only their names matter to the extraction.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : entries) {
                zip.putNextEntry(new ZipEntry(name));
                zip.closeEntry();
            }
        }
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer archive = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" answers every path with the same archive, so whatever URL the app builds
        // from STICKERS_DIR_URL gets it.
        archive.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        archive.start();
        try {
            AppController.STICKERS_DIR_URL = "http://127.0.0.1:" + archive.getAddress().getPort() + "/";
            Activity page = start(new Intent(app(), SingleDownloadActivity.class).putExtra("SOURCE", "DOWNLOAD")
                    .putExtra("STICKER_PACK", new PackItem(slug, slug, "", 0, 0, 1, 0, 0)));
            page.findViewById(R.id.downloadBtn).performClick();
            // The server is stopped in finally only after settle returns, so the page's request is
            // answered before shutdown.
            settle();
            return page;
        } finally {
            archive.stop(0);
        }
    }

    @Test
    public void downloadedPacksListsRemovesAndDownloadReEnables() throws Exception {
        Activity list = start(new Intent(app(), DownloadedPacks.class).putExtra("SOURCE", "MAIN_PAGE"));
        // With nothing installed, the downloaded list shows its empty-state view.
        assertEquals(View.VISIBLE, list.findViewById(R.id.noDownloadedPack).getVisibility());

        installPack("cats", 10);
        list = start(new Intent(app(), DownloadedPacks.class).putExtra("SOURCE", "MAIN_PAGE"));
        ListView packs = (ListView) list.findViewById(R.id.downloadedList);
        assertEquals(1, packs.getAdapter().getCount());
        shadowOf(packs).performItemClick(0);
        Activity page = follow(list);
        assertEquals(app().getString(R.string.remove), text(page, R.id.downloadBtn));
        page.findViewById(R.id.downloadBtn).performClick();
        // Removal deletes the pack's folder on the card at once and disables the pack in the
        // database.
        assertFalse(new File(AppController.SD_CARD + "cats").exists());
        assertFalse(db().isDownloadedAndEnabled("cats"));
        // After removal, the page leads back to the downloaded list, which is empty again.
        list = follow(page);
        assertEquals(View.VISIBLE, list.findViewById(R.id.noDownloadedPack).getVisibility());

        download(start(new Intent(app(), DownloadActivity.class)), 0);
        assertTrue(db().isDownloadedAndEnabled("cats"));
        // Downloading the removed pack again enables it without adding a second tab.
        assertEquals(1, db().getTabIds().size());
    }

    @Test
    public void backAndUpFollowSource() throws Exception {
        PackItem cats = new PackItem("Cats", "cats", "", 0, 0, 10, 0, 0);
        Activity page = start(new Intent(app(), SingleDownloadActivity.class)
                .putExtra("SOURCE", "DOWNLOADED_PACKS").putExtra("STICKER_PACK", cats));
        page.onBackPressed();
        // From a page opened by the downloaded list, back returns to that list.
        assertEquals(DownloadedPacks.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        page = start(new Intent(app(), SingleDownloadActivity.class)
                .putExtra("SOURCE", "DOWNLOAD").putExtra("STICKER_PACK", cats));
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertEquals(DownloadActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        Activity list = start(new Intent(app(), DownloadedPacks.class).putExtra("SOURCE", "SETTINGS_PAGE"));
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list = start(new Intent(app(), DownloadedPacks.class).putExtra("SOURCE", "MAIN_PAGE"));
        list.onBackPressed();
        // From the main page, back starts an activity with MODE set to FULL_MODE.
        assertEquals("FULL_MODE", shadowOf(list).getNextStartedActivity().getStringExtra("MODE"));

        Activity store = start(new Intent(app(), DownloadActivity.class));
        store.onBackPressed();
        // With no packs installed, the first back press in the store starts nothing. The second
        // one goes to the home screen.
        assertNull(shadowOf(store).getNextStartedActivity());
        store.onBackPressed();
        assertTrue(shadowOf(store).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        installPack("cats", 10);
        store = start(new Intent(app(), DownloadActivity.class));
        store.onBackPressed();
        // Once a pack is installed, back from the store opens MainActivity instead.
        assertEquals(MainActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void databaseKeepsRemovedPacksDisabledAndUpgradesVersionOne() throws Exception {
        installPack("cats", 3);
        db().removePack("cats");
        // Removing a pack keeps its row as downloaded but disabled. With no enabled pack,
        // getDownloadedPacks gives null and the FULL_MODE tabs hold only "typo".
        assertTrue(db().isDownloaded("cats"));
        assertFalse(db().isDownloadedAndEnabled("cats"));
        assertNull(db().getDownloadedPacks());
        assertEquals(java.util.Arrays.asList("typo"), db().getTabSlugs("FULL_MODE"));
        assertTrue(db().getTabSlugs("POPUP_MODE").isEmpty());

        File path = app().getDatabasePath("userdb.sql");
        dropDatabase();
        // Deleting the file makes openOrCreateDatabase start an empty database, which is then set
        // to version 1 by hand.
        path.delete();
        android.database.sqlite.SQLiteDatabase v1 = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null);
        // The version-one table has no header column.
        v1.execSQL("CREATE TABLE packs (_id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, title TEXT, slug TEXT,"
                + " about TEXT, enabled INTEGER, sort INTEGER, length INTEGER, price INTEGER)");
        v1.execSQL("INSERT INTO packs (title, slug, about, enabled, sort, length, price) VALUES ('Dogs', 'dogs', '', 1, 0, 8, 5)");
        v1.setVersion(1);
        v1.close();
        // Opening through userDBHandler upgrades the old table. The first AUTOINCREMENT row has id
        // 1 and reads back with price 5 and header 0.
        PackItem dogs = db().getPack(1);
        assertEquals(5, dogs.getPrice());
        assertEquals(0, dogs.getHeader());
    }
}

/*
 * Gives subclasses the steps of a device run under Robolectric: packs are written straight into
 * the database and the sticker folder, activities are started from explicit intents and the
 * intents they start are followed, and the main looper is advanced until background work has
 * landed. newProcess runs after every test, stopping the server if one was started and clearing
 * the database handler, PopupMainActivity.mainA and DownloadActivity's back-press flag. Native
 * graphics mode lets decoded images and screenshots hold real pixels.
 */
package com.fenneza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.fenneza.app.Tools.userDBHandler;
import com.fenneza.stubs.StickerServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: runs the app as the device would (the launcher's intent, started
 * activities, the sticker server stand-in), and drops the app's singletons after each test, as a
 * new process would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppRun {
    static final int PORT = 8765;
    StickerServer server;

    void serve() throws IOException {
        // Files are served from stubs/data, relative to the working directory, on PORT.
        server = new StickerServer(new File("stubs/data"), PORT);
        server.start();
    }

    @After
    public void newProcess() throws Exception {
        if (server != null) server.stop();
        dropDatabase();
        PopupMainActivity.mainA = null;
        com.fenneza.app.Download.DownloadActivity.doubleBackToExitPressedOnce = false;
    }

    /**
     * Reads the private static mInstance by reflection; it is null when the test never touched the
     * database, and the handler is closed before the field is cleared so a later getInstance does
     * not find it.
     */
    static void dropDatabase() throws ReflectiveOperationException {
        Field db = userDBHandler.class.getDeclaredField("mInstance");
        db.setAccessible(true);
        if (db.get(null) != null) ((userDBHandler) db.get(null)).close();
        db.set(null, null);
    }

    /** Adds an enabled pack to the database, with its sticker files under SD_CARD. */
    static void installPack(String slug, int length) throws IOException {
        // Values are bound as parameters; title and slug are both the slug, and about, sort, price
        // and header get fixed values, with enabled set to 1.
        userDBHandler.getInstance(app()).getWritableDatabase().execSQL(
                "INSERT INTO packs (title, slug, about, enabled, sort, length, price, header) VALUES (?, ?, '', 1, 0, ?, 0, 0)",
                new Object[]{slug, slug, length});
        File dir = new File(AppController.SD_CARD + slug);
        dir.mkdirs();
        // Names are two-digit and 1-based: length 4 gives 01.webp to 04.webp, each a copy of the
        // same sample file, replaced if already present.
        for (int i = 1; i <= length; i++) {
            Files.copy(new File("stubs/data/stickers/webp/cats/01.webp").toPath(),
                    new File(dir, String.format("%02d.webp", i)).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the launcher starts for this package. */
    static Activity launch() {
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    static Activity start(Intent intent) {
        try {
            // The intent must name a component; one without throws NullPointerException here.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives create, start and resume and makes the window visible; idle then runs
            // what those steps posted.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that this one asked for last, as Android would. */
    static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Some starts are recorded on the application rather than on the activity, so both are
        // checked; each getNextStartedActivity consumes the entry it returns.
        if (next == null) next = shadowOf(app()).getNextStartedActivity();
        if (next == null) throw new AssertionError(from + " started no activity");
        return start(next);
    }

    /** The sticker grid of the pager's page that shows this pack. */
    static GridView grid(ViewPager pager, String slug) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Only pages the pager currently holds as children are searched, and each page's
            // adapter must have a first item.
            if (page instanceof GridView && ((StickerItem) ((GridView) page).getAdapter().getItem(0)).getPack().equals(slug)) {
                return (GridView) page;
            }
        }
        throw new AssertionError("no page for " + slug);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs the main looper, letting background work land, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Twenty seconds of real time: each round sleeps 20 ms so background threads can progress,
        // then advances the looper 150 ms so their posted results run.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
    }

    /** Lets background work (network, images) land for a while. */
    static void settle() throws InterruptedException {
        // No condition: 30 rounds give about 1.5 s of real time and 4.5 s of looper time.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
    }

    static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

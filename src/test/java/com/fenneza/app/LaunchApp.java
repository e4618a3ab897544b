package com.fenneza.app;

import android.app.Activity;

import com.fenneza.stubs.StickerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: runs the sticker server stand-in, starts the app as the launcher
 * does, follows the screens it opens, and saves what the last one shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    @Test
    public void start() throws Exception {
        StickerServer server = AppRun.startServer();
        try {
            Activity screen = AppRun.launch();
            while (screen.isFinishing()) screen = AppRun.follow(screen);
            AppRun.settle();
            AppRun.screenshot(screen, new File("target/screen.png"));
            System.out.println("Showing " + screen.getClass().getSimpleName() + ", saved target/screen.png");
        } finally {
            server.stop();
        }
    }
}

package com.fenneza.app;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The README's start command: runs the sticker server stand-in, starts the app as the launcher
 * does, follows the screens it opens, and saves what the last one shows to target/screen.png.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp extends AppRun {
    @Test
    public void start() throws Exception {
        serve();
        Activity screen = launch();
        while (screen.isFinishing()) screen = follow(screen);
        settle();
        screenshot(screen, new File("target/screen.png"));
        System.out.println("Showing " + screen.getClass().getSimpleName() + ", saved target/screen.png");
    }
}

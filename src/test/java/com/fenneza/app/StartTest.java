/*
 * Checks how the app starts. With no packs in the database, the launched MainActivity finishes at
 * once and the next activity is the store. With two packs installed, it shows a pager whose tabs
 * switch pages, save the chosen tab and open the store from the menu.
 */
package com.fenneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.fenneza.app.Download.DownloadActivity;

import org.junit.Test;

public class StartTest extends AppRun {
    @Test
    public void launcherOpensStoreOnEmptyDatabaseAndTabsOnceFilled() throws Exception {
        Activity first = launch();
        assertTrue(first instanceof MainActivity && first.isFinishing());
        assertTrue(follow(first) instanceof DownloadActivity);

        installPack("cats", 4);
        installPack("dogs", 2);
        Activity main = launch();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // Two installed packs give three pages, one more than the number of packs.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        idle();
        assertEquals(2, grid(pager, "dogs").getAdapter().getCount());
        assertEquals(4, grid(pager, "cats").getAdapter().getCount());

        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        // The tab click both moves the pager to index 1 and saves 1 as the latest tab.
        assertEquals(1, SaveUserSettings.getLatestTab(app()));
        shadowOf(main).clickMenuItem(R.id.action_download);
        assertTrue(follow(main) instanceof DownloadActivity);
    }
}

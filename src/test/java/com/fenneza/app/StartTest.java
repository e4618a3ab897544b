package com.fenneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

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
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        idle();
        assertEquals(2, grid(pager, "dogs").getAdapter().getCount());
        assertEquals(4, grid(pager, "cats").getAdapter().getCount());
    }
}

/*
 * Drives FloatService through a Robolectric ServiceController and synthetic MotionEvents on
 * headContainer, and reads the outcome from the service's fields, the intents recorded as started
 * and the saved settings. The checks cover which messenger MainActivity passes to the service,
 * dragging and the drop zone that stops it, telling taps from small drags, toggling
 * PopupMainActivity, the older FloatService_old through reflection, and the popup's tabs and
 * shares.
 */
package com.fenneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class FloatTest extends AppRun {
    static final String TELEGRAM = "org.telegram.messenger";
    ServiceController<FloatService> controller;

    FloatService head(Intent intent) {
        // Creates the service and delivers one start command with flags 0 and startId 1, as the
        // system does after startService.
        controller = Robolectric.buildService(FloatService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    static void touch(View head, int action, float x, float y) {
        head.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void tap(View head, float dx, float dy) {
        touch(head, MotionEvent.ACTION_DOWN, 100, 100);
        // Down at (100, 100) and up moved by (dx, dy); the checks below show a 6-pixel horizontal
        // move counts as a drag while 5 pixels on both axes still counts as a tap.
        touch(head, MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
    }

    /** Lowest release y that does not stop the service. */
    static int dropZoneTop(FloatService head) {
        // Screen height less one and a half head heights, in whole pixels: with size.y 1280 and a
        // 96-pixel head it is 1280 - 96 - 48 = 1136, so release at 1136 keeps the service and
        // release at 1137 stops it.
        return head.size.y - head.headImage.getHeight() - head.headImage.getHeight() / 2;
    }

    @Test
    public void mainActivityStartsTheHeadWithTheFirstEnabledMessengersIcon() throws Exception {
        installPack("cats", 1);
        // The first messenger is off and the third and fourth are on, while the second keeps its
        // default, which this check expects to be off.
        SaveUserSettings.setTelegram(app(), false);
        SaveUserSettings.setLine(app(), true);
        SaveUserSettings.setViber(app(), true);
        launch();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals("jp.naver.line.android", started.getStringExtra("MESSENGER"));

        FloatService head = head(started);
        assertTrue(head.headContainer.getParent() != null);
        // One pixel of the head's bitmap is compared with a fixed color expected for that
        // messenger's icon.
        assertEquals(0xFF00C300, ((BitmapDrawable) head.headImage.getDrawable()).getBitmap().getPixel(24, 24));
        assertEquals("jp.naver.line.android", SaveUserSettings.getPopupPackage(app()));
        controller.destroy();
        FloatService restarted = Robolectric.buildService(FloatService.class).create().get();
        // Called directly with a null intent, as a restart by the system delivers, to check the
        // package is recovered from the saved popup package.
        restarted.onStartCommand(null, 0, 1);
        assertEquals("jp.naver.line.android", restarted.packageName);
    }

    @Test
    public void dragMovesTheHeadAndReleaseInTheDropZoneStopsIt() {
        FloatService head = head(new Intent().putExtra("MESSENGER", TELEGRAM));
        int x = head.headContainerParams.x, y = head.headContainerParams.y;
        int zone = dropZoneTop(head);
        touch(head.headContainer, MotionEvent.ACTION_DOWN, 100, 100);
        touch(head.headContainer, MotionEvent.ACTION_MOVE, 150, 180);
        // Moving the finger by (50, 80) moves the window parameters by the same amount.
        assertEquals(x + 50, head.headContainerParams.x);
        assertEquals(y + 80, head.headContainerParams.y);
        assertEquals(View.VISIBLE, head.closeContainer.getVisibility());
        View closeColor = head.closeContainer.findViewById(R.id.closeColorContainer);
        assertEquals(0x80000000, ((ColorDrawable) closeColor.getBackground()).getColor());
        // One pixel past the zone top, the close target's background switches to a second color.
        touch(head.headContainer, MotionEvent.ACTION_MOVE, 150, zone + 1);
        assertEquals(0xFFF44336, ((ColorDrawable) closeColor.getBackground()).getColor());

        // Release exactly at the zone top keeps the service running; the next gesture needs a new
        // ACTION_DOWN since this one ended the first.
        touch(head.headContainer, MotionEvent.ACTION_UP, 150, zone);
        assertFalse(shadowOf(head).isStoppedBySelf());
        touch(head.headContainer, MotionEvent.ACTION_DOWN, 100, 100);
        touch(head.headContainer, MotionEvent.ACTION_UP, 150, zone + 1);
        assertEquals(View.GONE, head.closeContainer.getVisibility());
        assertTrue(shadowOf(head).isStoppedBySelf());
        controller.destroy();
        assertNull(head.headContainer.getParent());
        assertNull(head.closeContainer.getParent());
    }

    @Test
    public void tapOpensThePopupAndTheNextTapClosesItButADragDoesNeither() {
        View head = head(new Intent().putExtra("MESSENGER", TELEGRAM)).headContainer;
        // A 6-pixel move is a drag: no activity starts and the popup flag stays false.
        tap(head, 6, 0);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(SaveUserSettings.getPopupVisibility(app()));

        tap(head, 5, 5);
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(PopupMainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("POPUP_MODE", open.getStringExtra("MODE"));
        assertEquals(TELEGRAM, open.getStringExtra("MESSENGER"));
        assertTrue(SaveUserSettings.getPopupVisibility(app()));

        // Starting the popup runs its onCreate, which sets mainA, the instance the next tap
        // finishes.
        Activity popup = start(open);
        tap(head, 0, 0);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(popup.isFinishing());
        assertFalse(SaveUserSettings.getPopupVisibility(app()));
    }

    @Test
    public void oldHeadTappedBeforeAnyDragTogglesThePopupAndDestroyRemovesItsWindows() throws Exception {
        ServiceController<FloatService_old> old = Robolectric.buildService(FloatService_old.class,
                new Intent().putExtra("MESSENGER", TELEGRAM)).create().startCommand(0, 1);
        View head = (View) field(old.get(), "headContainer");
        tap(head, 0, 0);
        assertFalse(shadowOf(old.get()).isStoppedBySelf());
        Activity popup = start(shadowOf(app()).getNextStartedActivity());

        tap(head, 0, 0);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(popup.isFinishing());
        old.destroy();
        assertNull(head.getParent());
        assertNull(((View) field(old.get(), "closeContainer")).getParent());
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField only sees fields declared on the object's own runtime class, not
        // inherited ones.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void popupShowsPackTabsAtTheSavedTabAndSharesOnlyToItsEnabledMessenger() throws Exception {
        installPack("cats", 4);
        installPack("dogs", 2);
        SaveUserSettings.setLatestTab(app(), 2);
        Intent intent = new Intent(app(), PopupMainActivity.class).putExtra("MODE", "POPUP_MODE");
        // This popup's messenger keeps its default setting, which this check expects to be off, so
        // tapping a sticker starts nothing.
        Activity popup = start(new Intent(intent).putExtra("MESSENGER", "com.viber.voip"));
        assertSame(popup, PopupMainActivity.mainA);
        ViewPager pager = (ViewPager) popup.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // Saved tab 2 opens POPUP_MODE at page 1, and the pager holds one page per pack with no
        // extra tab.
        assertEquals(1, pager.getCurrentItem());
        grid(pager, "dogs").performItemClick(null, 0, 0);
        assertNull(shadowOf(popup).getNextStartedActivity());

        popup = start(new Intent(intent).putExtra("MESSENGER", TELEGRAM));
        // Set to true first so the assertion after the tap shows that sharing cleared it.
        SaveUserSettings.setPopupVisibility(app(), true);
        pager = (ViewPager) popup.findViewById(R.id.viewpager);
        grid(pager, "dogs").performItemClick(null, 1, 1);
        // The send sits inside the chooser, and its package limits it to the popup's messenger.
        Intent send = shadowOf(popup).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(TELEGRAM, send.getPackage());
        assertFalse(SaveUserSettings.getPopupVisibility(app()));
        assertTrue(popup.isFinishing());
        assertEquals(2, SaveUserSettings.getLatestTab(app()));
    }
}

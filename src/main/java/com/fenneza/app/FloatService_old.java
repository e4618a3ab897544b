/*
 * Runs a floating overlay "head" on top of other apps and lets the user drag it, drop it to close,
 * or tap it to toggle a popup activity. onCreate adds two windows through WindowManager: a
 * full-screen close area that starts hidden, and a 64 dp head with a 20 dp icon inside it. The
 * head's touch listener moves the window with the finger and shows the close area while dragging.
 * On release it either stops the service, when dropped near the bottom edge, or treats a short
 * press as a tap. A tap opens or finishes PopupMainActivity, tracked through the SaveUserSettings
 * popup flag and PopupMainActivity.mainA. onStartCommand picks the head icon and stores the
 * messenger package that the tap passes on to the popup, and onDestroy removes both windows.
 */
package com.fenneza.app;

import android.animation.ObjectAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class FloatService_old extends Service {

    /**
     * Largest movement in pixels on either axis for a press to still count as a tap: moving 3 px
     * and 4 px is a tap, while moving 6 px on one axis is not.
     */
    private static final int CLICK_ACTION_THRESHOLD = 5;
    private RelativeLayout closeContainer;
    LayoutInflater inflater;
    View layout;
    boolean popupIsVisible;
    ImageView headImage;
    private RelativeLayout headContainer;
    ImageView popupImage;
    String packageName;
    long pressUpTime;
    /**
     * Display size in pixels, filled in onCreate and refreshed on each release; its y value is
     * copied into windowHeight.
     */
    Point size;
    /**
     * Bottom edge used by the close-zone test, copied from size.y on every down and move event.
     */
    int windowHeight;
    private WindowManager windowManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.float_service, null);

        float scale = getResources().getDisplayMetrics().density;
        // Clears the stored popup flag so the first tap after start opens a popup instead of
        // closing one.
        SaveUserSettings.setPopupVisibility(getApplicationContext(), false);

        // Converts 64 dp to pixels with rounding: at density 2.0 this is (int) 128.5 = 128.
        int headSize = (int) (64 * scale + 0.5f);
        size = new Point();
        windowManager.getDefaultDisplay().getSize(size);

        LayoutParams closeContainerParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                LayoutParams.TYPE_PHONE,
                LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        closeContainer = (RelativeLayout) layout.findViewById(R.id.closeContainer);
        windowManager.addView(closeContainer, closeContainerParams);
        // The close area is added as a window but kept hidden; only ACTION_MOVE shows it.
        closeContainer.setVisibility(View.GONE);

        popupImage = new ImageView(this);
        LayoutParams popupImageParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                LayoutParams.TYPE_PHONE,
                LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        popupImageParams.gravity = Gravity.CENTER;
        popupImageParams.x = 0;
        popupImageParams.y = 0;

        headContainer = new RelativeLayout(this);

        headContainer.setBackground(getResources().getDrawable(R.drawable.ic_launcher));

        final LayoutParams headContainerParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_PHONE,
                LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // With START|TOP gravity, x and y are pixel offsets from the top-left corner, so drag
        // deltas can be added to them directly.
        headContainerParams.gravity = Gravity.START | Gravity.TOP;
        headContainerParams.x = 10;
        headContainerParams.y = 10;

        headContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        windowManager.addView(headContainer, headContainerParams);

        headContainer.getLayoutParams().height = headSize;
        headContainer.getLayoutParams().width = headSize;

        headImage = new ImageView(this);

        LayoutParams headParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_PHONE,
                LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        headParams.gravity = Gravity.END;
        headParams.x = 0;
        headParams.y = 0;

        // Icon size of 20 dp in pixels, e.g. 40 px at density 2.0 (40.5 truncated).
        int headImageSize = (int) (20 * scale + 0.5f);
        headContainer.addView(headImage, headParams);
        headImage.getLayoutParams().height = headImageSize;
        headImage.getLayoutParams().width = headImageSize;

        // Pushes the size written above to the window manager; without this call the window keeps
        // its WRAP_CONTENT size.
        windowManager.updateViewLayout(headContainer, headContainerParams);

        try {
            headContainer.setOnTouchListener(new View.OnTouchListener() {

                // Window position and raw finger position captured at ACTION_DOWN; each move
                // computes the new position relative to these.
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:

                            initialX = headContainerParams.x;
                            initialY = headContainerParams.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            windowHeight = size.y;

                            break;

                        case MotionEvent.ACTION_UP:

                            pressUpTime = System.currentTimeMillis();

                            float finishX = event.getRawX();
                            float finishY = event.getRawY();

                            // The close area is hidden on every release, whether the gesture was a
                            // drop or a tap.
                            closeContainer.setVisibility(View.GONE);

                            int releaseY = (int) event.getRawY();

                            // windowHeight is set in ACTION_DOWN and ACTION_MOVE, from size.y.
                            windowManager.getDefaultDisplay().getSize(size);

                            // The stop zone starts 1.5 icon heights above the bottom edge: with
                            // windowHeight 1920 and a 40 px icon, any release below y = 1860 stops
                            // the service. stopSelf leads to onDestroy, which removes the windows,
                            // but this handler keeps running and still performs the tap check
                            // below.
                            if (releaseY > (windowHeight - headImage.getHeight() - (headImage.getHeight() / 2)))
                                stopSelf();

                            // A tap is judged only from the down and up positions, so a drag that
                            // returns close to its starting point also counts as a tap.
                            if (isAClick(initialTouchX, finishX, initialTouchY, finishY)) {


                                // A popup is started unless one is flagged visible and still open.
                                if (!SaveUserSettings.getPopupVisibility(getApplicationContext()) || PopupMainActivity.mainA == null) {

                                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
                                    // service context.
                                    Intent popupIntent = new Intent(getApplicationContext(), PopupMainActivity.class);
                                    popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    popupIntent.putExtra("MODE", "POPUP_MODE");
                                    // Forwards the package stored by onStartCommand; it stays null
                                    // if no start intent supplied one.
                                    popupIntent.putExtra("MESSENGER", packageName);
                                    startActivity(popupIntent);

                                }

                                // Flag clear: mark the popup visible, snap the head back to (10,
                                // 10) and fade it in over 500 ms. Flag set: finish the popup if it
                                // exists and clear the flag, so successive taps alternate between
                                // opening and closing.
                                if (!SaveUserSettings.getPopupVisibility(getApplicationContext())) {
                                    SaveUserSettings.setPopupVisibility(getApplicationContext(), true);
                                    headContainerParams.x = 10;
                                    headContainerParams.y = 10;
                                    windowManager.updateViewLayout(headContainer, headContainerParams);

                                    ObjectAnimator anim = ObjectAnimator.ofFloat(headContainer, "alpha", 0f, 1f);
                                    anim.setDuration(500);
                                    anim.start();

                                } else {


                                    if (PopupMainActivity.mainA != null)
                                        PopupMainActivity.mainA.finish();

                                    SaveUserSettings.setPopupVisibility(getApplicationContext(), false);
                                    popupIsVisible = false;

                                }

                            }

                            break;


                        case MotionEvent.ACTION_MOVE:

                            // size is only refreshed on release, so this reads the value from the
                            // last release or from onCreate.
                            windowHeight = size.y;
                            int dragY = (int) event.getRawY();

                            closeContainer.setVisibility(View.VISIBLE);

                            // here only draws graphics
                            if (dragY > (windowHeight - headImage.getHeight() - (headImage.getHeight() / 2))) {
                                // Uses the same threshold as the release check, turning the close
                                // area red exactly when a release there would stop the service.
                                closeContainer.findViewById(R.id.closeColorContainer).setBackgroundColor(getResources().getColor(R.color.material_red));
                            } else
                                closeContainer.findViewById(R.id.closeColorContainer).setBackgroundColor(getResources().getColor(R.color.black_semi_transparent));

                            // New position is the start position plus finger travel: starting at x
                            // = 10 with the touch moving from 100 to 160 gives x = 70.
                            headContainerParams.x = initialX
                                    + (int) (event.getRawX() - initialTouchX);
                            headContainerParams.y = initialY
                                    + (int) (event.getRawY() - initialTouchY);

                            windowManager.updateViewLayout(headContainer, headContainerParams);
                            break;
                    }
                    return false;
                }

                // True only when both axis distances are at most CLICK_ACTION_THRESHOLD.
                private boolean isAClick(float startX, float endX, float startY, float endY) {
                    float differenceX = Math.abs(startX - endX);
                    float differenceY = Math.abs(startY - endY);
                    if (differenceX > CLICK_ACTION_THRESHOLD
                            || differenceY > CLICK_ACTION_THRESHOLD) {
                        return false;
                    }
                    return true;
                }
            });
        } catch (Exception e) {
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The icon is chosen only while popupImage has no drawable. A null intent leaves the icon
        // unchanged.
        if (popupImage.getDrawable() == null) {

            // A null intent, as on a system restart of the service, skips icon selection.
            if (intent != null) {
                packageName = intent.getExtras().getString("MESSENGER");

                // Any package not listed here leaves headImage without an icon.
                switch (packageName) {
                    case "org.telegram.messenger":
                        headImage.setImageDrawable(getResources().getDrawable(R.drawable.telegram));
                        break;
                    case "jp.naver.line.android":
                        headImage.setImageDrawable(getResources().getDrawable(R.drawable.line));
                        break;
                    case "com.whatsapp":
                        headImage.setImageDrawable(getResources().getDrawable(R.drawable.whatsapp));
                        break;
                    case "com.viber.voip":
                        headImage.setImageDrawable(getResources().getDrawable(R.drawable.viber));
                        break;
                }
            }
        }

        // Keeps the default start mode from Service.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes both overlay windows added in onCreate, so the head and close area disappear
        // with the service.
        if (headContainer != null)
            windowManager.removeView(headContainer);
        if (closeContainer != null)
            windowManager.removeView(closeContainer);
    }

}

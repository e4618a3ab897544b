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

/**
 * Service that draws floating overlay windows: a draggable head, and a full-screen close area that
 * is shown only while the head is dragged.
 */
public class FloatService_old extends Service {

    private static final int CLICK_ACTION_THRESHHOLD = 5;
    private RelativeLayout closeContainer;
    LayoutInflater inflater;
    View layout;
    boolean mMapIsVisible;
    ImageView mapHead;
    private RelativeLayout mapHeadContainer;
    ImageView mapImageBig;
    String packageName;
    long pressUpTime;
    Point size;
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
        // Clears the stored popup flag on every create, so the first click on the head always
        // takes the "open" branch of the toggle.
        SaveUserSettings.setPopupVisibility(getApplicationContext(), false);

        // Converts 64 dp to pixels and rounds to the nearest pixel. For example, density 2.0 gives
        // 128 px.
        int mapHeadSIZE = (int) (64 * scale + 0.5f);
        size = new Point();
        windowManager.getDefaultDisplay().getSize(size);

        LayoutParams CloseContainerParam = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                LayoutParams.TYPE_PHONE,
                LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        closeContainer = new RelativeLayout(this);
        closeContainer = (RelativeLayout) layout.findViewById(R.id.closeContainer);
        // The close area is added as its own full-screen window and hidden right away. ACTION_MOVE
        // shows it and ACTION_UP hides it.
        windowManager.addView(closeContainer, CloseContainerParam);
        closeContainer.setVisibility(View.GONE);

        mapImageBig = new ImageView(this);
        LayoutParams mapViewParams1 = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                LayoutParams.TYPE_PHONE,
                LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        mapViewParams1.gravity = Gravity.CENTER;
        mapViewParams1.x = 0;
        mapViewParams1.y = 0;

        mapHeadContainer = new RelativeLayout(this);

        mapHeadContainer.setBackground(getResources().getDrawable(R.drawable.ic_launcher));

        final LayoutParams mapHeadContainerParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_PHONE,
                LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Offsets count from the top-left corner of the screen. ACTION_UP uses the same (10, 10)
        // to snap the head back.
        mapHeadContainerParams.gravity = Gravity.START | Gravity.TOP;
        mapHeadContainerParams.x = 10;
        mapHeadContainerParams.y = 10;

        mapHeadContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        windowManager.addView(mapHeadContainer, mapHeadContainerParams);

        // After addView the view carries the window params, so this size reaches the window
        // through updateViewLayout below.
        mapHeadContainer.getLayoutParams().height = mapHeadSIZE;
        mapHeadContainer.getLayoutParams().width = mapHeadSIZE;

        mapHead = new ImageView(this);

        LayoutParams mapHeadParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_PHONE,
                LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        mapHeadParams.gravity = Gravity.END;
        mapHeadParams.x = 0;
        mapHeadParams.y = 0;

        // Size of the icon inside the head. For example, 20 dp at density 2.0 gives 40 px.
        int mapHeadSIZE_sub = (int) (20 * scale + 0.5f);
        mapHeadContainer.addView(mapHead, mapHeadParams);
        mapHead.getLayoutParams().height = mapHeadSIZE_sub;
        mapHead.getLayoutParams().width = mapHeadSIZE_sub;

        windowManager.updateViewLayout(mapHeadContainer, mapHeadContainerParams);

        try {
            mapHeadContainer.setOnTouchListener(new View.OnTouchListener() {

                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:

                            // Saves the window position and the raw finger position at press.
                            // ACTION_MOVE and isAClick measure from these.
                            initialX = mapHeadContainerParams.x;
                            initialY = mapHeadContainerParams.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            windowHeight = size.y;

                            break;

                        case MotionEvent.ACTION_UP:

                            pressUpTime = System.currentTimeMillis();

                            // These hold the raw release position, not differences. isAClick
                            // subtracts them from the press position.
                            float Xdiff = event.getRawX();
                            float Ydiff = event.getRawY();

                            closeContainer.setVisibility(View.GONE);

                            int Y = (int) event.getRawY();

                            // windowHeight is set in ACTION_DOWN and ACTION_MOVE, from size.y.
                            windowManager.getDefaultDisplay().getSize(size);

                            // Releasing in the bottom strip, 1.5 icon heights tall, stops the
                            // service. For example, windowHeight 1920 and icon 40 give a limit of
                            // 1920 - 40 - 20 = 1860.
                            if (Y > (windowHeight - mapHead.getHeight() - (mapHead.getHeight() / 2)))
                                stopSelf();

                            // A release counts as a click only if the finger moved at most 5 px on
                            // each axis.
                            if (isAClick(initialTouchX, Xdiff, initialTouchY, Ydiff)) {


                                // A popup is started unless one is flagged visible and still open.
                                if (!SaveUserSettings.getPopupVisibility(getApplicationContext()) || PopupMainActivity.mainA == null) {

                                    // MESSENGER passes on the package name saved by
                                    // onStartCommand.
                                    Intent popupIntent = new Intent(getApplicationContext(), PopupMainActivity.class);
                                    popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    popupIntent.putExtra("MODE", "POPUP_MODE");
                                    popupIntent.putExtra("MESSENGER", packageName);
                                    startActivity(popupIntent);

                                }

                                // The stored flag toggles the popup. If it is off, the flag is
                                // set, the head snaps back to (10, 10) and fades in over 500 ms.
                                // If it is on, any open popup activity is finished and the flag is
                                // cleared.
                                if (!SaveUserSettings.getPopupVisibility(getApplicationContext())) {
                                    SaveUserSettings.setPopupVisibility(getApplicationContext(), true);
                                    mapHeadContainerParams.x = 10;
                                    mapHeadContainerParams.y = 10;
                                    windowManager.updateViewLayout(mapHeadContainer, mapHeadContainerParams);

                                    ObjectAnimator anim = ObjectAnimator.ofFloat(mapHeadContainer, "alpha", 0f, 1f);
                                    anim.setDuration(500);
                                    anim.start();

                                } else {


                                    if (PopupMainActivity.mainA != null)
                                        PopupMainActivity.mainA.finish();

                                    SaveUserSettings.setPopupVisibility(getApplicationContext(), false);
                                    mMapIsVisible = false;

                                }

                            }

                            break;


                        case MotionEvent.ACTION_MOVE:

                            // size holds the display size read in onCreate or at the last
                            // ACTION_UP.
                            windowHeight = size.y;
                            int Y2 = (int) event.getRawY();

                            closeContainer.setVisibility(View.VISIBLE);

                            // here only draws graphics
                            if (Y2 > (windowHeight - mapHead.getHeight() - (mapHead.getHeight() / 2))) {
                                closeContainer.findViewById(R.id.closeColorContainer).setBackgroundColor(getResources().getColor(R.color.material_red));
                            } else
                                closeContainer.findViewById(R.id.closeColorContainer).setBackgroundColor(getResources().getColor(R.color.black_semi_transparent));

                            // New position is the start position plus the finger delta. For
                            // example, start 10 with the finger moving from 300 to 350 gives 60.
                            mapHeadContainerParams.x = initialX
                                    + (int) (event.getRawX() - initialTouchX);
                            mapHeadContainerParams.y = initialY
                                    + (int) (event.getRawY() - initialTouchY);

                            windowManager.updateViewLayout(mapHeadContainer, mapHeadContainerParams);
                            break;
                    }
                    return false;
                }

                // The limit is inclusive: a 5 px move is still a click, and a 6 px move is a drag.
                private boolean isAClick(float startX, float endX, float startY, float endY) {
                    float differenceX = Math.abs(startX - endX);
                    float differenceY = Math.abs(startY - endY);
                    if (differenceX > CLICK_ACTION_THRESHHOLD/* =5 */
                            || differenceY > CLICK_ACTION_THRESHHOLD) {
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
        // The icon is chosen only while mapImageBig has no drawable. A null intent leaves the icon
        // unchanged.
        if (mapImageBig.getDrawable() == null) {

            if (intent != null) {
                // The intent must carry a MESSENGER string, because switching on a null string
                // throws NullPointerException. Unlisted packages leave the head without an icon.
                packageName = intent.getExtras().getString("MESSENGER");

                switch (packageName) {
                    case "org.telegram.messenger":
                        mapHead.setImageDrawable(getResources().getDrawable(R.drawable.telegram));
                        break;
                    case "jp.naver.line.android":
                        mapHead.setImageDrawable(getResources().getDrawable(R.drawable.line));
                        break;
                    case "com.whatsapp":
                        mapHead.setImageDrawable(getResources().getDrawable(R.drawable.whatsapp));
                        break;
                    case "com.viber.voip":
                        mapHead.setImageDrawable(getResources().getDrawable(R.drawable.viber));
                        break;
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapHeadContainer != null)
            windowManager.removeView(mapHeadContainer);
        if (closeContainer != null)
            windowManager.removeView(closeContainer);
    }

}

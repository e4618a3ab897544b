/*
 * Runs a floating head icon over other apps: a draggable bubble that opens or closes
 * PopupMainActivity on a tap, plus a full-screen remove area that appears while dragging. onCreate
 * builds both overlay windows through addViews, then attaches one touch listener to the head;
 * onStartCommand picks the messenger icon from the MESSENGER extra and stores it. The popup's open
 * state is shared through SaveUserSettings and the static PopupMainActivity.mainA. The service
 * stops itself when the head is dropped near the bottom of the screen, and onDestroy then removes
 * both windows.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class FloatService extends Service {

    RelativeLayout	headContainer, closeContainer;
    WindowManager	windowManager;
    View			layout;
    LayoutInflater 	inflater;
    ImageView		headImage;
    /**
     * Window parameters for the two overlays; the head's x and y change on every drag and are
     * reapplied with updateViewLayout.
     */
    WindowManager.LayoutParams closeContainerParams, headContainerParams;
    float scale;
    Point size;
    /**
     * headSize is 64 dp in pixels; windowHeight is copied from size.y at the start of each gesture
     * and bounds the remove area.
     */
    int headSize , windowHeight;
    boolean popupIsVisible, moved;
    String packageName;
    /**
     * Maximum movement in raw pixels, on each axis, between press and release for a gesture to
     * count as a tap.
     */
    private static final int CLICK_ACTION_THRESHOLD = 5;

    long pressUpTime;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Calling adding views method
        addViews();
        // addViews runs first because it creates windowManager, which the display size query below
        // needs; the popup flag is reset so the first tap opens the popup.
        SaveUserSettings.setPopupVisibility(getApplicationContext(), false);

        size = new Point();
        windowManager.getDefaultDisplay().getSize(size);

        // packageName starts from the stored popup package when one is stored, and onStartCommand
        // overwrites it whenever its intent is not null.
        if(!SaveUserSettings.getPopupPackage(getApplicationContext()).equals(""))
            packageName = SaveUserSettings.getPopupPackage(getApplicationContext());

        // Set the onTouchListener on root head layout
        headContainer.setOnTouchListener(onTouchListener());
    }

    // OnTouchListener for root head layout in order to detect clicks/touches & moving for the head icon
    private View.OnTouchListener onTouchListener()
    {
        return new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;


            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    // The press records where the head and the finger started; later moves add the
                    // finger's offset to these, so the head keeps its position relative to the
                    // finger.
                    case MotionEvent.ACTION_DOWN:
                        // Screen window size
                        windowHeight = size.y;
                        // Initial head position
                        initialX = headContainerParams.x;
                        initialY = headContainerParams.y;
                        // Initial touch position
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        break;

                    // Release hides the remove area, then makes two independent checks: a drop in
                    // the remove zone stops the service, and a press that barely moved counts as a
                    // tap.
                    case MotionEvent.ACTION_UP:
                        pressUpTime = System.currentTimeMillis();
                        float finishX = event.getRawX();
                        float finishY = event.getRawY();
                        // Hide remove layout
                        closeContainer.setVisibility(View.GONE);
                        // Get current touch y position
                        int removeImageTop = (int) event.getRawY();
                        // Update size
                        windowManager.getDefaultDisplay().getSize(size);
                        // Stop the service if the head was released over the remove area
                        if (removeImageTop > windowHeight-headImage.getHeight()-headImage.getHeight()/2) {

                            // Worked zone: with a 1920 px window and a 40 px head image (20 dp at
                            // density 2), the threshold is 1920 - 40 - 20 = 1860, so a release
                            // below y 1860 stops the service; the tap check still runs afterwards.
                            stopSelf();
                        }

                        // Taps compare the raw press and release coordinates, not the head's
                        // window position.
                        if (isAClick(initialTouchX, finishX, initialTouchY, finishY)){

                            // The tap closes the popup only if it is flagged visible and still open
                            // (Back closes it without clearing the flag); otherwise it opens one.
                            if(!SaveUserSettings.getPopupVisibility(getApplicationContext()) || PopupMainActivity.mainA == null) {

                                // Launch PopupMainActivity on head click
                                Intent popupIntent	= new Intent(getApplicationContext(), PopupMainActivity.class);
                                popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                popupIntent.putExtra("MODE", "POPUP_MODE");
                                popupIntent.putExtra("MESSENGER", packageName);
                                startActivity(popupIntent);

                                SaveUserSettings.setPopupVisibility(getApplicationContext(), true);

                                // Gravity is set back to top centre, and the head fades in from
                                // fully transparent over 500 ms as the popup opens.
                                headContainerParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                                windowManager.updateViewLayout(headContainer, headContainerParams);
                                ObjectAnimator headAnim	= ObjectAnimator.ofFloat(headContainer, "alpha", 0f, 1f);
                                headAnim.setDuration(500);
                                headAnim.start();

                            } else {

                                // The close branch finishes the popup only when the static
                                // reference is set, and it clears the stored flag so the next tap
                                // opens the popup again.
                                if(PopupMainActivity.mainA != null)
                                    PopupMainActivity.mainA.finish();

                                SaveUserSettings.setPopupVisibility(getApplicationContext(), false);
                                popupIsVisible = false;
                            }
                        }
                        break;

                    // Each move shows the remove area and colours it red while the finger is
                    // inside the same zone used on release, or semi-transparent black otherwise.
                    case MotionEvent.ACTION_MOVE: {
                        // Screen window size
                        windowHeight = size.y;
                        moved = true;
                        // Get current touch y position
                        removeImageTop = (int) event.getRawY();
                        // Show remove layour
                        closeContainer.setVisibility(View.VISIBLE);
                        // Change remove icon color if needed
                        if (removeImageTop > windowHeight-headImage.getHeight()-headImage.getHeight()/2) {

                            // Get remove image container and change background color
                            View removeColor = closeContainer.findViewById(R.id.closeColorContainer);
                            removeColor.setBackgroundColor(getResources().getColor(R.color.material_red));
                        } else {

                            // Get remove image container and change background color
                            View removeColor = closeContainer.findViewById(R.id.closeColorContainer);
                            removeColor.setBackgroundColor(getResources().getColor(R.color.black_semi_transparent));
                        }

                        // Move the head by the touch offset
                        headContainerParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                        headContainerParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                        // Update the main head layout.
                        windowManager.updateViewLayout(headContainer, headContainerParams);
                        break;
                    }
                }
                return false;
            }

            // Example: a press at (100, 200) and a release at (104, 203) differ by 4 and 3, both
            // within 5, so it is a tap; a shift of 6 pixels on either axis makes it a drag.
            private boolean isAClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                if (differenceX > CLICK_ACTION_THRESHOLD || differenceY > CLICK_ACTION_THRESHOLD) {
                    return false;
                }
                return true;
            }
        };
    }

    private void addViews() {

        scale = getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding: at density 2.0, 64 * 2 + 0.5 = 128.5, truncated to
        // 128.
        headSize = (int) (64 * scale + 0.5f);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Popup parent and main view set
        closeContainerParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.float_service, null);

        closeContainer  = (RelativeLayout) layout.findViewById(R.id.closeContainer);
        // The remove area is its own full-screen, non-focusable overlay window, added once and
        // afterwards only toggled between GONE and VISIBLE.
        windowManager.addView(closeContainer, closeContainerParams);
        closeContainer.setVisibility(View.GONE);

        // Set the head parent view
        headContainer = new RelativeLayout(this);
        headContainer.setBackground(getResources().getDrawable(R.drawable.ic_launcher));

        // Set the head parent view params
        headContainerParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);


        // Set the head parent view gravity
        headContainerParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        // Add the head parent view in the window
        headContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        windowManager.addView(headContainer, headContainerParams);

        // Set the head parent view height and width + image param
        headContainer.getLayoutParams().height = headSize;
        headContainer.getLayoutParams().width = headSize;

        // Generating single head image view
        headImage = new ImageView(this);

        WindowManager.LayoutParams headParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        headParams.gravity = Gravity.END;
        headParams.x = 0;
        headParams.y = 0;

        // The head image is 20 dp, and the remove threshold uses this height plus half of it above
        // the bottom edge.
        int headImageSize = (int) (20 * scale + 0.5f);
        // Add the head image in head parent view and set size
        headContainer.addView(headImage, headParams);
        headImage.getLayoutParams().height = headImageSize;
        headImage.getLayoutParams().width = headImageSize;

        // After addView the head's layout params are headContainerParams itself, so the width and
        // height set above change that object; this update applies them to the window.
        windowManager.updateViewLayout(headContainer, headContainerParams);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The default return from super is START_STICKY, so a killed service may be restarted with
        // a null intent; that case skips this block and keeps the package loaded in onCreate.
        if(intent != null) {

            packageName = intent.getExtras().getString("MESSENGER");
            setMessengerIcon();
            SaveUserSettings.setPopupModePackage(getApplicationContext(), packageName);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void setMessengerIcon(){

        // A package name matching none of the four cases leaves the head image unchanged.
        switch (packageName){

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


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removes the head and close windows so they do not stay on screen after the service stops.
        if (headContainer != null) windowManager.removeView(headContainer);
        if (closeContainer != null) windowManager.removeView(closeContainer);
    }
}

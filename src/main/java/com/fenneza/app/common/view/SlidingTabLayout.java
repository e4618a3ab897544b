/*
 * setViewPager inflates one tab per adapter page into an internal LinearLayout, loads each tab's
 * icon through the shared ImageLoader, and wires tab clicks and page changes so that selectTab
 * colors the selected tab and scrolls to it. setCustomTabView must be called first, since the
 * layout and icon ids start at 0, and the pager must already have its adapter.
 */
package com.fenneza.app.common.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.fenneza.app.AppController;
import com.fenneza.app.SaveUserSettings;

/**
 * A scrolling row of tabs over a ViewPager: one tab per page, showing the page's pack icon. A tap
 * selects the page, and the selected page is saved as the latest tab, counted as in full mode.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private static final int SELECTED_COLOR = Color.parseColor("#FFE0B2");

    private final LinearLayout mTabStrip;
    private int mTabViewLayoutId;
    private int mTabViewIconViewId;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mTabStrip = new LinearLayout(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabView(int layoutResId, int iconViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewIconViewId = iconViewId;
    }

    public void setViewPager(final ViewPager viewPager, final String mode) {
        // Old tabs are cleared so a second call rebuilds the row instead of appending to it.
        mTabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
            NetworkImageView icon = (NetworkImageView) tab.findViewById(mTabViewIconViewId);
            // The page title is the icon's file name: a title of cats loads STICKER_ICON_DIR_URL +
            // "cats.png".
            icon.setImageUrl(AppController.STICKER_ICON_DIR_URL + adapter.getPageTitle(i) + ".png",
                    AppController.getInstance().getImageLoader());
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tab);
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                // In FULL_MODE the page index is stored as it is; in any other mode one is added,
                // so selecting page 1 stores 2.
                SaveUserSettings.setLatestTab(getContext(), mode.equals("FULL_MODE") ? position : position + 1);
            }
        });
        // onPageSelected does not fire for the starting page, so the first highlight is set here.
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setBackgroundColor(i == position ? SELECTED_COLOR : Color.TRANSPARENT);
        }
        // getChildAt returns null for a position with no tab, such as with an empty adapter, so
        // the scroll is skipped.
        View tab = mTabStrip.getChildAt(position);
        if (tab != null) smoothScrollTo(tab.getLeft(), 0);
    }
}

package com.fenneza.app;

import android.os.Bundle;

/**
 * The tabs in POPUP_MODE, opened by the floating head. mainA is the open instance, which the
 * head finishes on its next tap.
 */
public class PopupMainActivity extends MainActivity {
    public static PopupMainActivity mainA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainA = this;
    }

    @Override
    protected void onDestroy() {
        if (mainA == this) mainA = null;
        super.onDestroy();
    }
}

package com.welretra.taojibijiashenqi.widget;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/**
 * The main screen's tab host (android.R.id.tabhost in activity_main). Everything MainActivity calls
 * (setup, newTabSpec, addTab, getTabWidget, setCurrentTab) is the support FragmentTabHost's own.
 */
public class FragmentTabHost2 extends FragmentTabHost {

    public FragmentTabHost2(Context context) {
        super(context);
    }

    public FragmentTabHost2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

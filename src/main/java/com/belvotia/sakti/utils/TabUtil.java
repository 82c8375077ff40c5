/*
 * Chooses a TabLayout mode after layout by posting the check to the view's queue, where the
 * measured width is available. Tabs narrower than the screen become fixed and stretched to full
 * width. Wider tabs scroll with fill gravity.
 */
package com.belvotia.sakti.utils;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;

public class TabUtil {
    private final Activity activity;

    public TabUtil(Activity activity) {
        this.activity = activity;
    }

    public void fixed(TabLayout tabLayout) {
        // With no activity the check is skipped, because the runnable reads display metrics
        // through it.
        if (activity != null) {
            tabLayout.post(runnable(tabLayout));
        }
    }

    private final Runnable runnable(final TabLayout tabLayout) {
        return new Runnable() {
            @Override
            public void run() {
                if (tabLayout.getWidth() < activity.getResources().getDisplayMetrics().widthPixels) {
                    tabLayout.setTabMode(TabLayout.MODE_FIXED);
                    ViewGroup.LayoutParams mParams = tabLayout.getLayoutParams();
                    mParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    tabLayout.setLayoutParams(mParams);
                } else {
                    tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                }
            }
        };
    }
}

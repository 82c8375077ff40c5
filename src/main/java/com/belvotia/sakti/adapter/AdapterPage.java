/*
 * Feeds a fragment pager from a fixed list: getItem returns the fragment at the page index and
 * getCount returns the list size, so the pages follow the list's order.
 */
package com.belvotia.sakti.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the search screen, one fragment per tab, in the order given.
 */
public class AdapterPage extends FragmentPagerAdapter {

    /**
     * The caller's list itself is held, so later changes to it show through getItem and getCount.
     */
    private final ArrayList<Fragment> listFragment;

    public AdapterPage(FragmentManager fragmentManager, ArrayList<Fragment> listFragment) {
        super(fragmentManager);
        this.listFragment = listFragment;
    }

    @Override
    public Fragment getItem(int position) {
        return listFragment.get(position);
    }

    @Override
    public int getCount() {
        return listFragment.size();
    }
}

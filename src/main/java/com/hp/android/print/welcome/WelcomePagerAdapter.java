/*
 * Pager adapter for two welcome pages, each a fresh WelcomeFragment; any position other than 0 or
 * 1 yields null.
 */
package com.hp.android.print.welcome;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class WelcomePagerAdapter extends FragmentPagerAdapter {
    public WelcomePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem, which cover positions 0 and 1.
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment frag = null;

        switch (position) {
            case 0:
                frag = new WelcomeFragment();
                break;

            case 1:
                frag = new WelcomeFragment();
                break;
        }

        return frag;
    }
}

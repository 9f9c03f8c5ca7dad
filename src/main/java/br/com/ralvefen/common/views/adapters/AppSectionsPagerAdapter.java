/*
 * Supplies the main pager's pages: the count and titles come from the ralvefen_sections string
 * array, and only position LOYALTY_SECTION gets real content.
 */
package br.com.ralvefen.common.views.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.views.fragments.LoyaltyFragment;

/**
 * The main screen's six sections, titled from ralvefen_sections. Page 2 is the loyalty card and
 * page 3 the stores; the other sections' screens are not part of this app, so their pages are empty.
 */
public class AppSectionsPagerAdapter extends FragmentPagerAdapter {

    private static final int LOYALTY_SECTION = 2;

    private String[] titles;

    public AppSectionsPagerAdapter(FragmentManager fm, LayoutInflater inflater) {
        super(fm);
        titles = inflater.getContext().getResources().getStringArray(R.array.ralvefen_sections);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when no fragment for that position exists yet,
        // so a new instance is returned each time; every position but 2 gets a Fragment without a
        // view.
        if (position == LOYALTY_SECTION) {
            return new LoyaltyFragment();
        }
        return new Fragment();
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}

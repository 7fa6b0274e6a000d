/*
 * Supplies a ViewPager with a fixed list of fragments and their tab titles, both given at
 * construction; getCount and getItem read the fragment list, and getPageTitle reads the title at
 * the same index.
 */
package app.approvals;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public final class ApprovalPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;
    private List<String> titles;

    public ApprovalPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments, List<String> titles) {
        super(fragmentManager);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A null title list gives every page an empty title; a non-null list needs an entry for
        // each fragment position.
        if (null != titles) {
            return titles.get(position);
        } else {
            return "";
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}

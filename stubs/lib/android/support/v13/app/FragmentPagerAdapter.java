/*
 * Stand-in for support-v13's FragmentPagerAdapter (the registry serves no support-v13), written
 * from what its one caller, EditSevenActivity, uses: a ViewPager adapter whose pages are framework
 * Fragments that the subclass hands out by position. A page's fragment goes into the pager the
 * first time the pager asks for it; when the page leaves the pager's range its fragment is only
 * detached, so it stays in the FragmentManager with its state, and it is attached again on return.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager manager;
    /** What the pager asks for in one update, carried out together in finishUpdate. */
    private FragmentTransaction changes;

    public FragmentPagerAdapter(FragmentManager manager) {
        this.manager = manager;
    }

    /** The fragment that shows the page at this position. */
    public abstract Fragment getItem(int position);

    private FragmentTransaction changes() {
        if (changes == null) {
            changes = manager.beginTransaction();
        }
        return changes;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = getItem(position);
        if (page.isDetached()) {
            changes().attach(page);
        } else if (!page.isAdded()) {
            changes().add(container.getId(), page);
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object page) {
        changes().detach((Fragment) page);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (changes != null) {
            changes.commitAllowingStateLoss();
            changes = null;
            manager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object page) {
        return ((Fragment) page).getView() == view;
    }
}

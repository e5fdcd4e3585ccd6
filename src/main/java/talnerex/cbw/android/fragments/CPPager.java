/*
 * Shows one swipeable control-panel page per component data controller held by the application
 * object. onCreate hides the host's bottom bar. onCreateView attaches an adapter whose page count
 * is the controller list size, and draws a line indicator when there are at least two pages. On
 * every resume it returns to the stored page, drives the tutorial's first and last steps, restarts
 * the current controller's timers and reloads data.
 */
package talnerex.cbw.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.viewpagerindicator.LinePageIndicator;

import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.ControlByWebActivity;
import talnerex.cbw.android.R;

public class CPPager extends Fragment
{
    ViewPager viewPager;
    AppDelegate delegate;
    /**
     * Its page count follows the delegate's controller list, so the pager shows one page per
     * controller.
     */
    cbwPagerAdapter pagerAdapter;
    ControlByWebActivity activity;

    public CPPager()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = (ControlByWebActivity)getActivity();
        delegate = (AppDelegate)activity.getApplicationContext();
        activity.bottomBar.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate (R.layout.control_panel_pager, container, false);

        //Create Page Adapter and set
        pagerAdapter = new cbwPagerAdapter(getChildFragmentManager());
        // Pages are nested inside this fragment, so the adapter uses the child fragment manager.
        viewPager = (ViewPager) v.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Makes the pager read the current controller count.
        pagerAdapter.notifyDataSetChanged();

        // With zero or one controller no indicator is set up, since there is nothing to swipe
        // between.
        if(delegate.getCompDataControllers().size() > 1)
        {
            //Set the indicator up
            LinePageIndicator indicator = (LinePageIndicator)v.findViewById(R.id.indicator);
            indicator.bringToFront();
            indicator.setSelectedColor(ContextCompat.getColor(activity, R.color.colorPrimary));
            indicator.setUnselectedColor(ContextCompat.getColor(activity, R.color.colorPrimaryClear));
            // Converts dp to pixels for the device; for example 4 dp at a density of 2 gives 8 px,
            // and the 20 dp line gives 40 px.
            indicator.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
            indicator.setLineWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
            indicator.setViewPager(viewPager);
        }
        activity.updateTitle(delegate.getCurrentDataController().controllerName, true);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        //Show the menu drawer.
        viewPager.setCurrentItem(delegate.getCurrentPage());
        // At tutorial step 0 the navigation icon is highlighted, and tapping it opens the drawer.
        if(delegate.tutorial == true && delegate.currentStep == 0)
        {
            TapTargetView.showFor(activity,
                    TapTarget.forToolbarNavigationIcon(activity.toolbar, "").id(1).outerCircleColor(R.color.colorPrimaryClear).targetCircleColor(R.color.white).dimColor(R.color.black).drawShadow(false).cancelable(true).transparentTarget(false),
                    new TapTargetView.Listener()
                    {
                        @Override
                        public void onTargetClick(TapTargetView view)
                        {
                            activity.drawer.openDrawer(Gravity.START);
                            view.dismiss(true);
                        }
                    }
            );
            // The step advances as soon as the highlight is shown, not when the user taps it.
            delegate.currentStep++;
        }
        else if(delegate.tutorial == true && delegate.currentStep == 14)
        {
            // Reaching step 14 on resume ends the tutorial.
            delegate.tutorial = false;
        }

        //Reload all data controllers
        delegate.getCurrentDataController().stopTimers();
        // The current controller's timers are stopped and then started again on each resume,
        // before delegate.load() reloads the data.
        delegate.getCurrentDataController().runTimers();
        delegate.load();
        activity.updateTitle(delegate.getCurrentDataController().controllerName, true);
    }

    private class cbwPagerAdapter extends FragmentStatePagerAdapter
    {
        private cbwPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int pageNumber)
        {
            // Each page is a new CPFragment that is told its index through the pageNumber field.
            CPFragment frag = new CPFragment();
            frag.pageNumber = pageNumber;
            return frag;
        }

        @Override
        public int getCount()
        {
            return delegate.getCompDataControllers().size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Every page reports the same title.
            return "Title";
        }
    }
}

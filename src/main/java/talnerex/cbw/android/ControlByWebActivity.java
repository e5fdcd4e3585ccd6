/*
 * Hosts the main screen: a navigation drawer whose items swap fragments into the content area, a
 * bottom toolbar shown for the editing screens, and a numbered tutorial that highlights drawer
 * items with TapTargetView when the drawer opens. The shared state lives in the AppDelegate
 * application object. Its advanced flag decides which drawer items appear, and tutorial and
 * currentStep drive the tutorial. Its toBackground flag decides whether pausing marks components
 * inactive and whether resuming refreshes device addresses. The drawer toggle is built before the
 * menu field is assigned, and its callbacks read menu only once the drawer actually opens.
 */
package talnerex.cbw.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import talnerex.cbw.android.fragments.AboutFragment;
import talnerex.cbw.android.fragments.CBWCloudSetupFragment;
import talnerex.cbw.android.fragments.CPPager;
import talnerex.cbw.android.fragments.DevicePagesFragment;
import talnerex.cbw.android.fragments.EditControlPanelFragment;
import talnerex.cbw.android.fragments.EditDeviceListFragment;
import talnerex.cbw.android.fragments.LockFragment;
import talnerex.cbw.android.fragments.TransferFragment;

public class ControlByWebActivity extends AppCompatActivity {

    /**
     * The bottom bar is made visible when the control-panel or device editing fragments are shown,
     * and it is hidden for the cloud, about, lock and transfer screens.
     */
    public Toolbar bottomBar, toolbar;
    public ActionMenuView bottomLeft, bottomRight;
    public NavigationView menu;
    public DrawerLayout drawer;
    ActionBarDrawerToggle toggle;
    DevicePagesFragment devicePagesFragment;
    /**
     * True while the control-panel styling applies; onPrepareOptionsMenu reads it to clear the
     * action items and show the drawer icon.
     */
    boolean isCP;
    AppDelegate delegate;
    /**
     * The switch inside the tutorial drawer item's action view. Checking it restarts the tutorial
     * at step 1, while unchecking it only clears delegate.tutorial.
     */
    SwitchCompat tutorialMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_panel_activity);
        delegate = ((AppDelegate)getApplicationContext());
        // Loading has to come first because the title, the advanced flag and the first-run check
        // below all read delegate state.
        delegate.load();
        isCP = true;
        // The support action bar is not installed yet, so updateTitle returns early here and only
        // its assignment of isCP takes effect.
        updateTitle(delegate.getCurrentDataController().controllerName, true);

        // On recreation the previous DevicePagesFragment is looked up by its tag instead of being
        // created again.
        if (savedInstanceState != null) {
            devicePagesFragment = (DevicePagesFragment)getFragmentManager().findFragmentByTag("DevicePagesFragment");
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        bottomBar = (Toolbar) findViewById(R.id.toolbar_bottom);
        bottomLeft = (ActionMenuView) findViewById(R.id.bottom_left);
        bottomRight = (ActionMenuView) findViewById(R.id.bottom_right);

        setSupportActionBar(toolbar);
        // Hidden at start because the control-panel pager is the first content shown.
        bottomBar.setVisibility(View.GONE);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The subclass drives the tutorial from onDrawerOpened, and each branch increments
        // currentStep as it fires, so a given step is shown at most once per drawer opening.
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.app_name, R.string.app_name /* "close drawer" description */) {

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (delegate.tutorial) {
                    menu.setCheckedItem(R.id.menu_tutorial);
                    // Step 1 highlights the tutorial switch. Tapping the switch ends the tutorial,
                    // and tapping outside it continues to the cloud highlight and then to the
                    // device highlight.
                    if (delegate.currentStep == 1) {
                        TapTargetView.showFor(ControlByWebActivity.this,
                                TapTarget.forView(
                                        menu.getMenu()
                                                .findItem(R.id.menu_tutorial)
                                                .getActionView(),
                                        "Turn off this tutorial at any time.",
                                        "\n\nTap anywhere to continue." ),
                                new TapTargetView.Listener() {
                                    // Stays true unless the target itself is tapped;
                                    // onTargetDismissed reads it to decide whether to chain on to
                                    // cloudMark.
                                    private Boolean cont = true;
                                    @Override
                                    public void onTargetClick(TapTargetView view) {
                                        // Unchecking fires the switch listener set in onCreate,
                                        // which clears delegate.tutorial. Clearing cont keeps the
                                        // dismissal that follows from continuing to the cloud
                                        // step.
                                        tutorialMode.setChecked(false);
                                        cont = false;
                                        view.dismiss(true);
                                    }

                                    @Override
                                    public void onOuterCircleClick(TapTargetView view) {
                                        // Tapping outside accepts the tutorial. Advanced mode is
                                        // switched on so that the hidden items become visible,
                                        // including the devices item that deviceMark highlights
                                        // later.
                                        delegate.advanced = true;
                                        menu.getMenu().findItem(R.id.menu_edit_control_panels).setVisible(delegate.advanced);
                                        menu.getMenu().findItem(R.id.menu_devices).setVisible(delegate.advanced);
                                        menu.getMenu().findItem(R.id.menu_lock).setVisible(delegate.advanced);
                                        menu.getMenu().findItem(R.id.menu_transfer).setVisible(delegate.advanced);
                                        view.dismiss(true);
                                    }

                                    @Override
                                    public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                                        super.onTargetDismissed(view, userInitiated);
                                        if (cont) cloudMark();
                                    }
                                });
                        // Incremented as soon as the highlight is shown, so reopening the drawer
                        // does not repeat step 1.
                        delegate.currentStep++;
                    } else if (delegate.currentStep == 3) {
                        // Step 3 goes straight to the devices highlight and skips the cloud
                        // prompt.
                        deviceMark();
                        delegate.currentStep++;
                    } else if (delegate.currentStep == 7) {
                        TapTargetView.showFor(ControlByWebActivity.this,
                                TapTarget.forView(
                                        menu.getMenu()
                                                .findItem(R.id.menu_edit_control_panels)
                                                .getActionView(),
                                        "Setup Control Panels."),
                                new TapTargetView.Listener() {
                                    @Override
                                    public void onTargetClick(TapTargetView view) {
                                        // Does the same as choosing the edit-control-panels item
                                        // in the drawer: it closes the drawer, checks the item,
                                        // swaps in EditControlPanelFragment and leaves the bottom
                                        // bar visible.
                                        drawer.closeDrawers();
                                        bottomBar.setVisibility(View.GONE);
                                        menu.getMenu().findItem(R.id.menu_edit_control_panels).setChecked(true);
                                        toggle.syncState();
                                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                        transaction.replace(R.id.content, new EditControlPanelFragment());
                                        bottomBar.setVisibility(View.VISIBLE);
                                        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                                        transaction.commit();

                                        view.dismiss(false);
                                    }

                                    @Override
                                    public void onOuterCircleClick(TapTargetView view) {
                                        view.dismiss(true);
                                    }
                                });
                        delegate.currentStep++;
                    } else if (delegate.currentStep == 13) {
                        TapTargetView.showFor(ControlByWebActivity.this,
                                TapTarget.forView(
                                        menu.getMenu()
                                                .findItem(R.id.menu_control_panels)
                                                .getActionView(),
                                        "View Controls"),
                                new TapTargetView.Listener() {
                                    @Override
                                    public void onTargetClick(TapTargetView view) {
                                        drawer.closeDrawers();
                                        bottomBar.setVisibility(View.GONE);
                                        menu.getMenu().findItem(R.id.menu_control_panels).setChecked(true);
                                        toggle.syncState();
                                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                        // Returning to the pager also restores the control-panel
                                        // title styling through updateTitle.
                                        transaction.replace(R.id.content, new CPPager());
                                        updateTitle(delegate.getCurrentDataController().controllerName, true);
                                        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                                        transaction.commit();

                                        view.dismiss(false);
                                    }

                                    @Override
                                    public void onOuterCircleClick(TapTargetView view) {
                                        view.dismiss(true);
                                    }
                                });
                        delegate.currentStep++;
                    }
                } else {
                    // Outside the tutorial, every opening of the drawer makes the advanced-mode
                    // item visible.
                    menu.getMenu().findItem(R.id.menu_advanced).setVisible(true);
                }
            }
            // Highlights the cloud item. Tapping it opens the cloud setup fragment and ends the
            // chain, while any other dismissal continues to deviceMark.
            void cloudMark() {
                TapTargetView.showFor(ControlByWebActivity.this,
                        TapTarget.forView(
                                menu.getMenu()
                                        .findItem(R.id.menu_cloud)
                                        .getActionView(),
                                "If you have a ControlByWeb.Cloud account log in now." ),
                        new TapTargetView.Listener() {
                            private Boolean cont = true;
                            @Override
                            public void onTargetClick(TapTargetView view) {
                                drawer.closeDrawers();
                                bottomBar.setVisibility(View.GONE);
                                menu.getMenu().findItem(R.id.menu_cloud).setChecked(true);
                                toggle.syncState();
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.content, new CBWCloudSetupFragment());
                                transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                                transaction.commit();
                                cont = false;
                                view.dismiss(true);
                            }

                            @Override
                            public void onOuterCircleClick(TapTargetView view) {
                                view.dismiss(true);
                            }

                            @Override
                            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                                super.onTargetDismissed(view, userInitiated);
                                if (cont) deviceMark();
                            }
                        });
            }

            // The last link of the chain. Tapping opens the device list editor with the bottom bar
            // shown, and no further highlight follows.
            void deviceMark() {
                TapTargetView.showFor(ControlByWebActivity.this,
                        TapTarget.forView(
                                menu.getMenu().findItem(R.id.menu_devices).getActionView(),
                                "Add a new device."),
                        new TapTargetView.Listener() {
                            @Override
                            public void onTargetClick(TapTargetView view) {
                                drawer.closeDrawers();
                                bottomBar.setVisibility(View.GONE);
                                menu.getMenu().findItem(R.id.menu_devices).setChecked(true);
                                toggle.syncState();
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.content, new EditDeviceListFragment());
                                bottomBar.setVisibility(View.VISIBLE);
                                transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                                transaction.commit();

                                view.dismiss(false);
                            }

                            @Override
                            public void onOuterCircleClick(TapTargetView view) {
                                view.dismiss(true);
                            }
                        });
            }


        };
        drawer.addDrawerListener(toggle);
        menu = (NavigationView) findViewById(R.id.navigation_drawer);
        // The editing, devices, lock and transfer items appear only in advanced mode; the same
        // four lines are repeated wherever the advanced flag changes.
        menu.getMenu().findItem(R.id.menu_edit_control_panels).setVisible(delegate.advanced);
        menu.getMenu().findItem(R.id.menu_devices).setVisible(delegate.advanced);
        menu.getMenu().findItem(R.id.menu_lock).setVisible(delegate.advanced);
        menu.getMenu().findItem(R.id.menu_transfer).setVisible(delegate.advanced);
        menu.setCheckedItem(R.id.menu_tutorial);
        tutorialMode = (SwitchCompat)menu.getMenu().findItem(R.id.menu_tutorial).getActionView().findViewById(R.id.tutorial_switch);
        menu.setNavigationItemSelectedListener(
                    new NavigationView.OnNavigationItemSelectedListener() {
                        @Override
                        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                            // A transaction is begun for every selection but is committed only at
                            // the end, so cases that return early simply discard it.
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            switch(item.getItemId()) {
                                case R.id.menu_edit_control_panels:
                                    transaction.replace(R.id.content, new EditControlPanelFragment());
                                    bottomBar.setVisibility(View.VISIBLE);
                                    break;
                                case R.id.menu_control_panels:
                                    transaction.replace(R.id.content, new CPPager());
                                    // Choosing the control panels at step 14 completes the
                                    // tutorial. Unchecking the switch also runs its listener,
                                    // which clears the same flag.
                                    if (delegate.currentStep == 14) {
                                        delegate.tutorial = false;
                                        tutorialMode.setChecked(delegate.tutorial);
                                    }
                                    break;
                                case R.id.menu_devices:
                                    transaction.replace(R.id.content, new EditDeviceListFragment());
                                    bottomBar.setVisibility(View.VISIBLE);
                                    break;
                                case R.id.menu_cloud:
                                    transaction.replace(R.id.content, new CBWCloudSetupFragment());
                                    bottomBar.setVisibility(View.GONE);
                                    break;
                                case R.id.menu_about:
                                    transaction.replace(R.id.content, new AboutFragment());
                                    bottomBar.setVisibility(View.GONE);
                                    break;
                                case R.id.menu_lock:
                                    transaction.replace(R.id.content, new LockFragment());
                                    bottomBar.setVisibility(View.GONE);
                                    break;
                                case R.id.menu_transfer:
                                    transaction.replace(R.id.content, new TransferFragment());
                                    bottomBar.setVisibility(View.GONE);
                                    break;
                                case R.id.menu_advanced:
                                    // Flips advanced mode and returns false, so the item is not
                                    // checked, the drawer stays open and the content does not
                                    // change.
                                    delegate.advanced = !delegate.advanced;
                                    menu.getMenu().findItem(R.id.menu_edit_control_panels).setVisible(delegate.advanced);
                                    menu.getMenu().findItem(R.id.menu_devices).setVisible(delegate.advanced);
                                    menu.getMenu().findItem(R.id.menu_lock).setVisible(delegate.advanced);
                                    menu.getMenu().findItem(R.id.menu_transfer).setVisible(delegate.advanced);
                                    return false;
                                case R.id.menu_exit:
                                    // The activity is finished first and then the whole process is
                                    // ended.
                                    finish();
                                    System.exit(0);
                            }
                            drawer.closeDrawers();
                            // Choosing the item that is already checked closes the drawer but
                            // commits nothing, so the current fragment is not rebuilt.
                            if (item.isChecked()) return false;
                            item.setChecked(true);
                            toggle.syncState();
                            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                            transaction.commit();

                            return true;
                        }
                    });
        // On first run the app shows StartupActivity and arms the tutorial at step 0. The switch
        // listener is not registered yet, so setChecked(true) neither resets the step to 1 nor
        // triggers a highlight, and onDrawerOpened at step 0 shows nothing.
        if (!delegate.hasBeenRun()) {
            Intent intent = new Intent(this, StartupActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            delegate.setHasBeenRun(true);
            delegate.tutorial = true;
            delegate.currentStep = 0;
            tutorialMode.setChecked(true);
        }

        // The control-panel pager is the starting content; after recreation the restored one is kept.
        if (savedInstanceState == null) {
            CPPager pager = new CPPager();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.add(R.id.content, pager);
            transaction.commit();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.background));
        // Turning the switch on restarts at step 1 and calls the toggle's onDrawerOpened directly,
        // so the first highlight appears without opening the drawer. Turning it off clears only
        // the flag and leaves currentStep as it was.
        tutorialMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    delegate.tutorial = true;
                    delegate.currentStep = 1;
                    toggle.onDrawerOpened(drawer);
                } else {
                    delegate.tutorial = false;
                }
            }
        });

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator after the drawer has restored its open or closed state.
        toggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can adjust its indicator to the new configuration.
        toggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // When the control-panel styling applies, every action item is removed and the home icon
        // becomes the menu drawable. The method always returns true, so the menu is still
        // displayed.
        if (isCP) {
            menu.clear();
            super.onPrepareOptionsMenu(menu);
            getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_menu));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button serves as the drawer icon, so it opens the drawer from the start
                // edge.
                drawer.openDrawer(Gravity.START);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * isCP is stored before the null check so that onPrepareOptionsMenu sees it even when there is
     * no action bar. A true cp gives the background drawable with black text, and false removes
     * the drawable and uses white text on the primary colour.
     */
    public void updateTitle(String title, Boolean cp) {

        isCP = cp;
        ActionBar actionBar = getSupportActionBar();

        if (actionBar == null)
            return;

        if (cp) {
            actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.background));
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.black));
        } else {
            actionBar.setBackgroundDrawable(null);
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        // Makes onPrepareOptionsMenu run again with the new isCP value.
        invalidateOptionsMenu();

        toolbar.setTitle(title);
        toggle.setDrawerIndicatorEnabled(true);
        toggle.syncState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The delegate's state is persisted each time the system saves this activity's instance
        // state.
        delegate.save();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A true toBackground means the activity is leaving for something other than the device
        // pages. In that case every component in every component controller is marked inactive.
        if (delegate.toBackground) {
            for (int j = 0; j < delegate.getCompDataControllers().size(); j++) {
                for (int i = 0; i < delegate.getCompDataControllers().get(j).getList().size(); i++) {
                    delegate.getCompDataControllers().get(j).getList().get(i).compIsActive = false;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a real trip to the background, each device's address is set again from the
        // application context. The flag is then re-armed, so the next pause counts as
        // backgrounding unless showDevicePages clears it again.
        if (delegate.toBackground) {
            for (int i = 0; i < delegate.getDeviceDataController().countOfList(); i++)
                delegate.getDeviceDataController().getList().get(i).setAddress(getApplicationContext());
        }
        delegate.toBackground = true;
        // Keeps the switch in step with the delegate. If delegate.tutorial is true while the
        // switch is off, the listener fires and restarts the tutorial at step 1.
        tutorialMode.setChecked(delegate.tutorial);
    }

    public void showDevicePages() {
        // Clearing the flag makes the coming onPause keep the components active, and lets the
        // onResume after returning skip the address refresh.
        delegate.toBackground = false;
        Intent intent = new Intent(delegate, DevicePagesActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
}

/*
 * Shows the current device's pages in a toolbar screen with four tabs: Control, Setup, Log and
 * Syslog. Picking a tab replaces the fragment container with a DevicePagesFragment for that page
 * name.
 */
package talnerex.cbw.android;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import talnerex.cbw.android.fragments.DevicePagesFragment;

/**
 * Shows the current device's web pages, one tab per page. Each tab puts in a new
 * DevicePagesFragment, because the fragment picks its page when its view is created.
 */
public class DevicePagesActivity extends AppCompatActivity {

	/**
	 * The titles double as the page types handed to setPageType, and a tab's position indexes this
	 * array, so order and spelling matter.
	 */
	private String[] TABS = {"Control", "Setup", "Log", "Syslog"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_pages_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
		for (String tab : TABS) {
			tabs.addTab(tabs.newTab().setText(tab));
		}
		tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Reached only when the selection changes; selecting the tab that is already shown
				// goes to onTabReselected, which does nothing.
				showPage(TABS[tab.getPosition()]);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

		// After a recreation the fragment manager restores the shown page itself, so Control is
		// added only on a first start.
		if (savedInstanceState == null) {
			showPage("Control");
		}
	}

	private void showPage(String page) {
		// replace removes whatever page is shown, so the container holds one page fragment at a
		// time under FRAGMENT_TAG.
		getFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, new DevicePagesFragment().setPageType(page), DevicePagesFragment.FRAGMENT_TAG)
				.commit();
	}
}

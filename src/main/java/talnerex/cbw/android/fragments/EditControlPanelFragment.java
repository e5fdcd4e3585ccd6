/*
 * Runs the control panel editing screen. It shows a ViewPager with one page fragment for each
 * ComponentDataController in the application delegate, plus a name field for the current panel and
 * add, delete and rearrange actions. The delegate's controller list and current page index are the
 * shared state: the pager adapter takes its count from that list, and both this fragment and its
 * page fragments read and move the current page. Edits to the name field are written back into the
 * current controller on pause and saved through the delegate. A tutorial step counter on the
 * delegate decides which tap-target highlights appear in onCreateView and onResume.
 */
package talnerex.cbw.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ActionMenuView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.viewpagerindicator.LinePageIndicator;

import java.util.ArrayList;

import talnerex.cbw.android.AddComponentsActivity;
import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.ControlByWebActivity;
import talnerex.cbw.android.DataControllers.ComponentDataController;
import talnerex.cbw.android.R;
import talnerex.cbw.android.RearrangeControlPanelsActivity;
import talnerex.cbw.android.SettingsLoginActivity;

public class EditControlPanelFragment extends Fragment{
	public final static String FRAGMENT_TAG = "EditControlPanelFragment";

	ControlByWebActivity activity;
	private static final int MODE_ADD = 0;
	int mode = MODE_ADD;
	AppDelegate delegate;
	/**
	 * Shared with addPage and the delete handler, which call notifyDataSetChanged on it after
	 * changing the controller list so the page count follows.
	 */
	cbwPagerAdapter pagerAdapter;
	EditText controllerNameField;
	LinePageIndicator indicator;
	ViewPager viewPager;
	/**
	 * Assigned in onCreateOptionsMenu, and dereferenced by addPage and the delete handler, so
	 * those need the menu to have been built first.
	 */
	MenuItem menuDelete;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		activity = (ControlByWebActivity) getActivity();
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		activity.updateTitle("Edit Control Panels", false);
		delegate = (AppDelegate) activity.getApplicationContext();

		// A non-empty settings password with settings still locked opens the login activity on
		// top. This fragment keeps creating underneath it.
		if(!delegate.getSettingsPassword().equals("") && !delegate.settingsUnlocked){
			Intent intent = new Intent(activity, SettingsLoginActivity.class);
			startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.edit_cp_fragment, container, false);

		Button btnAddComp = (Button) view.findViewById(R.id.add_comp);
		btnAddComp.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Clearing the current device first means AddComponentsActivity finds no device
				// selected in the delegate.
				delegate.setCurrentDevice(null);
				mode = MODE_ADD;
				Intent intent = new Intent(activity, AddComponentsActivity.class);
				// The extra carries the string resource id as an int, not the resolved text.
				intent.putExtra("title", R.string.add_device_title);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});

		pagerAdapter = new cbwPagerAdapter(getChildFragmentManager());
		viewPager = (ViewPager) view.findViewById(R.id.edit_pager);
		viewPager.setAdapter(pagerAdapter);
		pagerAdapter.notifyDataSetChanged();
		// Restores the page last recorded in the delegate, so the pager opens on the panel that
		// was current.
		viewPager.setCurrentItem(delegate.getCurrentPage());

		indicator = (LinePageIndicator) view.findViewById(R.id.indicator);
		indicator.bringToFront();
		indicator.setSelectedColor(ContextCompat.getColor(activity, R.color.colorPrimary));
		indicator.setUnselectedColor(ContextCompat.getColor(activity, R.color.colorPrimaryClear));
		// Stroke width is 4dp and line width is 20dp, converted to pixels. At a density of 2.0
		// they come out as 8px and 40px.
		indicator.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
		indicator.setLineWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
		indicator.setViewPager(viewPager);

		// The indicator only appears when there are at least two panels to page between.
		if(delegate.getCompDataControllers().size() > 1) {
			indicator.setVisibility(View.VISIBLE);
		}
		else {
			indicator.setVisibility(View.GONE);
		}

		controllerNameField = (EditText) view.findViewById(R.id.controller_name_text);
		controllerNameField.setText(delegate.getCurrentDataController().controllerName);
		// Puts the cursor after the last character of the name.
		controllerNameField.setSelection(delegate.getCurrentDataController().controllerName.length());

		/** Tutorial**/
		if(delegate.tutorial)
		{
			// Step 8 highlights the Add Component button. Its click handler repeats that button's
			// own action and then closes the highlight. The step advances as soon as the highlight
			// is shown, so a later onCreateView will not show it again.
			if(delegate.currentStep == 8)
			{
				// Add "Add Component" button target
				TapTargetView.showFor(activity, TapTarget.forView(btnAddComp, "")
						.dimColor(R.color.black)
						.transparentTarget(true)
						.targetRadius(100), new TapTargetView.Listener() {
					@Override
					public void onTargetClick(TapTargetView view) {
						delegate.setCurrentDevice(null);
						mode = MODE_ADD;
						Intent intent = new Intent(activity, AddComponentsActivity.class);
						intent.putExtra("title", R.string.add_device_title);
						startActivity(intent);
						activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
						view.dismiss(true);
					}
				});
				delegate.currentStep++;
			}
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Clears every menu before inflating, so repeated calls such as the one triggered by
		// invalidateOptionsMenu do not stack duplicate items.
		menu.clear();
		activity.bottomLeft.getMenu().clear();
		activity.bottomRight.getMenu().clear();

		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.edit_cp_menu, menu);
		inflater.inflate(R.menu.edit_cp_menu_bottom_left, activity.bottomLeft.getMenu());
		inflater.inflate(R.menu.edit_cp_menu_bottom_right, activity.bottomRight.getMenu());
		activity.bottomBar.setVisibility(View.VISIBLE);

		// Routes bottom-bar clicks into onOptionsItemSelected, so toolbar and bottom-bar items are
		// handled by one switch.
		activity.bottomLeft.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				return EditControlPanelFragment.this.onOptionsItemSelected(item);
			}
		});
		activity.bottomRight.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				return EditControlPanelFragment.this.onOptionsItemSelected(item);
			}
		});
		// The delete item lives in the bottom-left menu. It is disabled when one or no panels
		// exist, so the last panel cannot be deleted.
		menuDelete = activity.bottomLeft.getMenu().findItem(R.id.menu_delete);
		if(delegate.getCompDataControllers().size() <= 1) {
			menuDelete.setEnabled(false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the toolbar and bottom-bar menus for the new configuration.
		activity.invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Saves before finishing the activity on Up.
				delegate.save();
				activity.finish();
				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
				return true;
			case R.id.menu_delete:
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setCancelable(true);
				alert.setTitle("Delete Page?");
				alert.setMessage("This will delete all the components & device links you have added to this page.");
				alert.setPositiveButton("Delete", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Picks the neighbouring page before the current one is removed. Page 3
						// moves to 2, and page 0 moves to 1, which is page 0 after the removal.
						int currentPage = delegate.getCurrentPage();
						int newPage = currentPage - 1;
						if(currentPage == 0)
							newPage = 1;
						// The pager moves away from the doomed page before the controller is
						// removed from the list.
						viewPager.setCurrentItem(newPage);
						delegate.setCurrentPage(newPage);
						// Removes by index, shifting every later controller down by one.
						delegate.getCompDataControllers().remove(currentPage);
						if(currentPage == 0)
							delegate.setCurrentPage(newPage = 0);
						pagerAdapter.notifyDataSetChanged();

						// With one panel left, delete is disabled and the indicator hidden,
						// matching the checks in onCreateView and onCreateOptionsMenu.
						if (delegate.getCompDataControllers().size() == 1) {
							menuDelete.setEnabled(false);
							indicator.setVisibility(View.GONE);
						}
						// Re-attaching the adapter makes the pager lay out its pages again for the
						// shortened list before the current item is restored.
						viewPager.setAdapter(pagerAdapter);
						viewPager.setCurrentItem(newPage);
						// Shows the name of the controller that is now current.
						String controllerName = delegate.getCurrentDataController().controllerName;
						controllerNameField.setText(controllerName);

						dialog.dismiss();
					}
				});
				// A null listener means Cancel only closes the dialog.
				alert.setNegativeButton("Cancel", null);
				AlertDialog dialog = alert.create();
				dialog.show();
				return true;
			case R.id.menu_add:
				addPage();
				// The new panel is appended, so its index is size - 1. Both the pager and the
				// delegate move there before its name is shown.
				viewPager.setCurrentItem(delegate.getCompDataControllers().size() - 1);
				delegate.setCurrentPage(delegate.getCompDataControllers().size() - 1);
				controllerNameField.setText(delegate.getCurrentDataController().controllerName);
				return true;
			case R.id.menu_rearrange_pages:
				Intent intent = new Intent(activity, RearrangeControlPanelsActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the name and page from the delegate on every resume, including the return from
		// activities started here.
		controllerNameField.setText(delegate.getCurrentDataController().controllerName);
		controllerNameField.setSelection(delegate.getCurrentDataController().controllerName.length());

		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Re-attaching the adapter lets the pager pick up any change in the controller count while
		// paused.
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(delegate.getCurrentPage());

		/** Tutorial**/
		if(delegate.tutorial)
		{
			// Step 12 chains four highlights: add in the toolbar, then rearrange and delete in the
			// bottom bar, then the navigation icon. Each is shown from the previous one's
			// onTargetDismissed, so a tap or an outer-circle click both move on to the next.
			if(delegate.currentStep == 12)
			{
				TapTargetView.showFor(activity, TapTarget.forToolbarMenuItem(activity.toolbar, R.id.menu_add, "Add a new panel.")
								.dimColor(R.color.black)
						, new TapTargetView.Listener()
						{
							@Override
							public void onTargetClick(TapTargetView view)
							{
								view.dismiss(true);
							}

							@Override
							public void onOuterCircleClick(TapTargetView view)
							{
								view.dismiss(true);
							}

							@Override
							public void onTargetDismissed(TapTargetView view, boolean userInitiated)
							{
								super.onTargetDismissed(view, userInitiated);

								TapTargetView.showFor(activity, TapTarget.forToolbarMenuItem(activity.bottomBar, R.id.menu_rearrange_pages, "Reorder panels.\nPress and scroll up or down.")
												.dimColor(R.color.black)
										, new TapTargetView.Listener()
										{
											@Override
											public void onTargetClick(TapTargetView view)
											{
												view.dismiss(true);
											}

											@Override
											public void onOuterCircleClick(TapTargetView view)
											{
												view.dismiss(true);
											}

											@Override
											public void onTargetDismissed(TapTargetView view, boolean userInitiated)
											{
												super.onTargetDismissed(view, userInitiated);

												TapTargetView.showFor(activity, TapTarget.forToolbarMenuItem(activity.bottomBar, R.id.menu_delete, "Delete this panel.")
																.dimColor(R.color.black)
														, new TapTargetView.Listener()
														{
															@Override
															public void onTargetClick(TapTargetView view)
															{
																view.dismiss(true);
															}

															@Override
															public void onOuterCircleClick(TapTargetView view)
															{
																view.dismiss(true);
															}

															@Override
															public void onTargetDismissed(TapTargetView view, boolean userInitiated)
															{
																super.onTargetDismissed(view, userInitiated);

																TapTargetView.showFor(activity,
																		TapTarget.forToolbarNavigationIcon(activity.toolbar, "").id(1)
																				.outerCircleColor(R.color.colorPrimaryClear)
																				.targetCircleColor(R.color.white)
																				.dimColor(R.color.black)
																				.drawShadow(false)
																				.cancelable(true)
																				.transparentTarget(false),
																		new TapTargetView.Listener()
																		{
																			@Override
																			public void onTargetClick(TapTargetView view)
																			{
																				// The final highlight opens the navigation drawer
																				// from the start edge when tapped.
																				activity.drawer.openDrawer(Gravity.START);
																				view.dismiss(true);
																			}
																		});
															}
														});
											}
										});
							}
						});

				// The step advances once when the chain starts, not when it ends.
				delegate.currentStep++;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Copies the field into the current controller before saving, which is how name edits are
		// kept.
		delegate.getCurrentDataController().controllerName = controllerNameField.getText().toString();
		delegate.save();
	}

	/**
	 * Appends a new controller and suffixes its constructor-given name with the new list size.
	 * With two panels already, the new one gets " 3". Delete is then enabled and the indicator
	 * shown without checking the count.
	 */
	public void addPage()
	{
		ArrayList<ComponentDataController> controllers = delegate.getCompDataControllers();
		ComponentDataController newCon = new ComponentDataController(delegate);
		controllers.add(newCon);
		newCon.controllerName = newCon.controllerName + " " + controllers.size();

		pagerAdapter.notifyDataSetChanged();
		menuDelete.setEnabled(true);
		indicator.setVisibility(View.VISIBLE);
	}

	/**
	 * Creates page fragments on demand, each bound to its index. The count is read live from the
	 * delegate's list, so list changes show after notifyDataSetChanged.
	 */
	private class cbwPagerAdapter extends FragmentStatePagerAdapter
	{
		private cbwPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			EditControlPanelPageFragment frag = new EditControlPanelPageFragment();
			// The index is assigned to the public field directly, before the pager adds the
			// fragment.
			frag.page = position;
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
			return "Title";
		}
	}
}

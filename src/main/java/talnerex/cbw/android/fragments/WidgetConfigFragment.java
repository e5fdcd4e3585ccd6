/*
 * Builds a list of the devices held by the delegate's DeviceDataController and passes the index of
 * a tapped row to the host activity. DeviceAdapter reuses row views through a ViewHolder stored as
 * the view's tag, hides the rearrange handle and shows each device's name with a shortened
 * address. In AddComponentsActivity, when the delegate's tutorial is at step 9, the view also
 * shows a tap-target hint and moves the step counter on.
 */
package talnerex.cbw.android.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import java.util.ArrayList;

import talnerex.cbw.android.AddComponentsActivity;
import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.DataControllers.DeviceDataController;
import talnerex.cbw.android.Objects.Device;
import talnerex.cbw.android.R;
import talnerex.cbw.android.WidgetConfigActivity;

/**
 * Lists stored devices for widget setup or for adding components. Tapping a row passes its list
 * position to the host's setDevice (WidgetConfigActivity or AddComponentsActivity).
 */
public class WidgetConfigFragment extends Fragment
{
	Activity activity;
	AppDelegate delegate;
	DeviceDataController deviceData;

	ListView listView;
	DeviceAdapter deviceAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.add_comp_device_list_fragment, container, false);

		// The host is WidgetConfigActivity or AddComponentsActivity.
		activity = getActivity();

		delegate = (AppDelegate)activity.getApplicationContext();
		// deviceData's list feeds the adapter, so row positions are indexes into that same list.
		deviceData = delegate.getDeviceDataController();

		listView = (ListView) view.findViewById(R.id.add_comp_device_list);

		deviceAdapter = new DeviceAdapter(activity,deviceData.getList());
		listView.setAdapter(deviceAdapter);

		// Filtering only acts if the adapter supplies a filter, which DeviceAdapter does not.
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// Any host that is not an AddComponentsActivity is cast to WidgetConfigActivity,
				// and the cast throws if it is neither.
				if (activity instanceof AddComponentsActivity)
					((AddComponentsActivity) activity).setDevice(position);
				else
					((WidgetConfigActivity) activity).setDevice(position);
			}
		});

		// Tutorial step 9 points at the device list. The counter moves on as soon as the hint is
		// shown, as at the steps before and after it.
		if (delegate.tutorial && delegate.currentStep == 9 && activity instanceof AddComponentsActivity) {
			// The target is a rectangle 5 pixels wide and 0 high at the top centre of the screen.
			// For example, a width of 1080 gives left 540 and right 545.
			int middle = getResources().getDisplayMetrics().widthPixels / 2;
			TapTargetView.showFor(activity, TapTarget.forBounds(new Rect(middle, 0, middle + 5, 0), "Select the device to add components from.")
					.dimColor(R.color.black).tintTarget(false).transparentTarget(true), null);
			delegate.currentStep++;
		}

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				activity.finish();
				activity.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private class DeviceAdapter extends BaseAdapter
	{
		LayoutInflater vi;
		Device deviceAtIndex;
		private ArrayList<Device> devices;

		DeviceAdapter(Context context, ArrayList<Device> devices)
		{
			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.devices = devices;
		}

		@Override
		public int getCount()
		{
			return devices.size();
		}

		@Override
		public Object getItem(int i)
		{
			return devices.get(i);
		}

		@Override
		public long getItemId(int i)
		{
			// The row's position serves as its id.
			return i;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup)
		{
			// deviceAtIndex is a field overwritten on each getView call, so it only holds the row
			// currently being bound.
			deviceAtIndex = devices.get(position);

			ViewHolder holder;

			// A new row is inflated only when no recycled view is passed in; otherwise the holder
			// is taken from the view's tag.
			if(view == null)
			{
				holder = new ViewHolder();
				view = vi.inflate(R.layout.device_list_item, viewGroup, false);
				holder.nameText = (TextView) view.findViewById(R.id.device_name);
				holder.detailText = (TextView) view.findViewById(R.id.device_text);
				holder.arrange = (ImageView) view.findViewById(R.id.rearrange_handle);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}

			// The row layout is shared with the rearrange screen, so its drag handle is hidden on
			// every bind, including on recycled rows.
			holder.arrange.setVisibility(View.GONE);

			if(holder.nameText != null)
				holder.nameText.setText(deviceAtIndex.name);

			if(holder.detailText != null)
			{
				// Show the address without scheme, cloud prefix and anything up to '@'
				String detailText = deviceAtIndex.address
						.replace("http://", "")
						.replace(getString(R.string.cloud_address) + "/app/devices/","");

				int atPosition = detailText.indexOf("@");

				// The check is > 0, so an '@' at index 0 is kept and an address with no '@' is
				// shown whole.
				if (atPosition > 0)
					detailText = detailText.substring(atPosition + 1);

				holder.detailText.setText(detailText);
			}

			return view;
		}

		private class ViewHolder
		{
			TextView nameText;
			TextView detailText;
			ImageView arrange;
		}

	}
}

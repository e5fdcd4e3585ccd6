/*
 * Shows the stored component data controllers as a vertical list and lets the user reorder them by
 * long-press drag. Each drag step moves the entry in the delegate's list through
 * ControllerAdapter.swap and then reports the move to the adapter. onPause calls delegate.save so
 * the new order is stored when the screen is left, and onResume rebinds every row. The row holder
 * turns a row grey on long press and clears the colour when the touch ends.
 */
package talnerex.cbw.android.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.DataControllers.ComponentDataController;
import talnerex.cbw.android.R;

public class RearrangeControlPanelsFragment extends Fragment
{
	public static final String FRAGMENT_TAG = "RearrangeControlPanelsFragment";

	Context context;
	Activity activity;
	AppDelegate delegate;

	RecyclerView recyclerView;
	ControllerAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.rearrange_panels_fragment, container, false);

		// context and activity both hold the host activity. The first is used for the application
		// context and the second for layout and navigation calls.
		context = getActivity();
		activity = getActivity();

		delegate = (AppDelegate) context.getApplicationContext();

		recyclerView = (RecyclerView) view.findViewById(R.id.rearrange_control_panels);

		LinearLayoutManager layoutManager = new LinearLayoutManager(activity);

		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),DividerItemDecoration.VERTICAL);
		dividerItemDecoration.setDrawable(ContextCompat.getDrawable(activity,R.drawable.device_divider));

		recyclerView.addItemDecoration(dividerItemDecoration);
		// The adapter reads rows from this list, while swap edits the list fetched again from
		// delegate.getCompDataControllers.
		adapter = new ControllerAdapter(delegate.getCompDataControllers());
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(layoutManager);

		ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
			@Override public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
			{
				// Positions are read on each move callback, so a long drag arrives as a series of
				// one-step moves, each applied to the list at once.
				int fromPosition = viewHolder.getAdapterPosition();
				int toPosition = target.getAdapterPosition();

				// Arguments are (from, to): the dragged item is removed and reinserted at the
				// target's position, as notifyItemMoved shows it.
				adapter.swap(fromPosition, toPosition);
				adapter.notifyItemMoved(fromPosition, toPosition);
				return true;
			}

			@Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir)
			{

			}

			// A drag starts on long press, the same gesture that makes longListener grey the row.
			@Override public boolean isLongPressDragEnabled()
			{
				return true;
			}

			// With this false, swipe gestures do not start, so the swipe flags below have no
			// effect and onSwiped is left empty.
			@Override public boolean isItemViewSwipeEnabled()
			{
				return false;
			}

			@Override public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
			{
				// Drag is limited to up and down, which matches the vertical LinearLayoutManager.
				final int drag = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
				final int swipe = ItemTouchHelper.START | ItemTouchHelper.END;
				return makeMovementFlags(drag, swipe);
			}
		};

		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(recyclerView);

		return view;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The delegate's current page is set to 0 before the activity closes, unlike the
				// other screens' home handling.
				delegate.setCurrentPage(0);
				activity.finish();
				activity.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override public void onPause()
	{
		super.onPause();
		// Saving on every pause stores the order however the screen is left, whether by home, back
		// or the app going to the background.
		delegate.save();
	}

	@Override public void onResume()
	{
		super.onResume();
		// Rebinds every row in case the delegate's list changed while the screen was away.
		adapter.notifyDataSetChanged();
	}

	private class ControllerAdapter extends RecyclerView.Adapter<ControllerAdapter.ViewHolder>
	{

		/**
		 * Holds the list given at construction; getItemCount and binding read its size and
		 * entries.
		 */
		private List<ComponentDataController> controlPanels;

		class ViewHolder extends RecyclerView.ViewHolder
		{
			TextView nameText;

			int position;

			private final View.OnLongClickListener longListener = new View.OnLongClickListener() {
				@Override public boolean onLongClick(View view)
				{
					view.setBackgroundColor(Color.GRAY);
					// Returning false leaves the long click unconsumed, so the drag that
					// ItemTouchHelper starts on the same long press still happens.
					return false;
				}
			};

			private final View.OnTouchListener touchListener = new View.OnTouchListener() {
				@Override public boolean onTouch(View view, MotionEvent motionEvent)
				{
					// Passes the event on to the view first so its long click still fires. On
					// release, or on the cancel that a drag sends, it clears the grey highlight.
					// Returning true keeps the view from handling the event a second time.
					view.onTouchEvent(motionEvent);

					if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
					{
						itemView.setBackgroundColor(Color.TRANSPARENT);
					}
					return true;
				}
			};

			ViewHolder(View itemView)
			{
				super(itemView);
				nameText = (TextView) itemView.findViewById(R.id.device_name);
				itemView.setOnLongClickListener(longListener);
				itemView.setOnTouchListener(touchListener);
			}
		}

		private ControllerAdapter(List<ComponentDataController> controlPanels)
		{
			this.controlPanels = controlPanels;
		}

		@Override public ControllerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_item, parent, false);
			ViewHolder vh = new ViewHolder(v);
			return vh;
		}

		@Override public void onBindViewHolder(ControllerAdapter.ViewHolder holder, int position)
		{
			// The row's entry is read at the holder's adapter position, and its controllerName is
			// shown when the row has a name view.
			final ComponentDataController controller = controlPanels.get(holder.getAdapterPosition());

			if(holder.nameText != null)
				holder.nameText.setText(controller.controllerName);
		}

		@Override public int getItemCount()
		{
			return controlPanels.size();
		}

		public Object getItem(int position)
		{
			return controlPanels.get(position);
		}

		/**
		 * Moves an entry rather than exchanging two. For example, with [A,B,C,D], swap(0,2)
		 * removes A to give [B,C,D], then inserts it at 2 to give [B,C,A,D].
		 */
		private void swap(int firstPosition, int secondPosition)
		{
			// The entry is read before the removal, because afterwards the index would refer to
			// its neighbour.
			ComponentDataController dropped = (ComponentDataController) getItem(firstPosition);
			delegate.getCompDataControllers().remove(firstPosition);
			delegate.getCompDataControllers().add(secondPosition,dropped);
		}

	}
}

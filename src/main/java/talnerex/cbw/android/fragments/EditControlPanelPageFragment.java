/*
 * Shows one control panel's components as a reorderable list, as one page of the editing pager.
 * The `page` index picks the controller from the delegate, and the adapter keeps the list from
 * that controller's getList, removing and reordering entries in it. When the page becomes visible
 * it makes itself the delegate's current page and loads that controller's name into the parent's
 * name field. When hidden, it writes the field back into the current controller. Tapping a row
 * selects the component in the delegate and opens the component editor, a long press starts a
 * drag, and the trash button slides the row out before removing it.
 */
package talnerex.cbw.android.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.ControlByWebActivity;
import talnerex.cbw.android.EditComponentActivity;
import talnerex.cbw.android.Objects.Component;
import talnerex.cbw.android.R;

public class EditControlPanelPageFragment extends Fragment {
	ControlByWebActivity activity;
	RecyclerView recyclerView;
	EditCompAdapter adapter;
	AppDelegate delegate;
	/**
	 * Set by the parent's pager adapter, and must be a valid controller index by the time
	 * onCreateView runs.
	 */
	public int page;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		activity = (ControlByWebActivity) getActivity();
		delegate = (AppDelegate) activity.getApplicationContext();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinds every row on resume, so changes made in the component editor are shown.
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.edit_cp_page_fragment, container, false);
		view.setBackgroundResource(R.drawable.background);

		recyclerView = (RecyclerView) view.findViewById(R.id.edit_cp_list);
		adapter = new EditCompAdapter(delegate.getCompDataControllers().get(page).getList());
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);

		// Allows dragging up and down. Swipe directions are declared, but isItemViewSwipeEnabled
		// returns false, so user swipes never reach onSwiped.
		ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {

			//defines the enabled move directions in each state (idle, swiping, dragging).
			@Override
			public int getMovementFlags(RecyclerView recyclerView,
					RecyclerView.ViewHolder viewHolder) {

				return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
						ItemTouchHelper.START | ItemTouchHelper.END);
			}

			@Override
			public boolean onMove(RecyclerView recyclerView,
					RecyclerView.ViewHolder viewHolder,
					RecyclerView.ViewHolder target) {

				int fromPosition = viewHolder.getAdapterPosition();
				int toPosition = target.getAdapterPosition();
				// Arguments are (from, to): the dragged item is removed and put back at 'to'.
				// Dragging C from 2 to 1 in [A,B,C] removes C and inserts it at 1, which gives
				// [A,C,B].
				adapter.swap(fromPosition, toPosition);
				// After the data has moved, this notify lets RecyclerView animate the row to its
				// new slot.
				adapter.notifyItemMoved(fromPosition, toPosition);
				return true;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				adapter.onItemDismiss(viewHolder.getAdapterPosition());
			}

			@Override
			public boolean isLongPressDragEnabled() {
				return true;
			}

			@Override
			public boolean isItemViewSwipeEnabled() {
				return false;
			}
		};
		ItemTouchHelper helper = new ItemTouchHelper(callback);
		helper.attachToRecyclerView(recyclerView);

		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		EditText name;
        // The pager can call this before onCreate has set delegate, hence the null checks.
        if (isVisibleToUser) {
			if (delegate != null) {
                // Set first, so the getCurrentDataController call below runs with this page
                // current.
                delegate.setCurrentPage(page);
				adapter.notifyDataSetChanged();
				name = (EditText) activity.findViewById(R.id.controller_name_text);
				name.setText(delegate.getCurrentDataController().controllerName);
			}
		} else {
			if (delegate != null) {
				// On hide, the field's text is stored into whichever controller the delegate holds
				// as current at that moment.
				name = (EditText) activity.findViewById(R.id.controller_name_text);
				delegate.getCurrentDataController().controllerName = name.getText().toString();
            }
		}
    }

	private class EditCompAdapter extends RecyclerView.Adapter<EditCompAdapter.ViewHolder> {
		private List<Component> components;

		private EditCompAdapter(List<Component> list) {
			super();
			this.components = list;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View itemView = inflater.inflate(R.layout.edit_cp_list_item, parent, false);
			ViewHolder viewHolder = new ViewHolder(itemView);
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, final int position) {
			// Reads by the holder's adapter position rather than the bound position argument.
			final Component component = components.get(holder.getAdapterPosition());

			if(holder.nameText != null)
				holder.nameText.setText(component.name);

			if(holder.typeText != null)
				holder.typeText.setText(component.function + ",     For device: " + component.device.name);

			// The header is a vertical gradient from the component colour to its darkened version,
			// with 12dp corners.
			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] {component.compColor, darken(component.compColor)});
			gd.setCornerRadius((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
			holder.header.setBackgroundDrawable(gd);
			// These are luminance weights, and grayLevel ends up as one minus luminance. White
			// gives 0, below 0.4, so it gets black text and dark icons. Pure red gives 1 - 0.299 =
			// 0.701, so it gets white text and light icons.
			double grayLevel = Color.red(component.compColor) * 0.299;
			grayLevel += Color.green(component.compColor) * 0.587;
			grayLevel += Color.blue(component.compColor) * 0.114;
			grayLevel /= 255;
			grayLevel = 1 - grayLevel;

			if(grayLevel < 0.4) {
				holder.nameText.setTextColor(Color.BLACK);
				holder.arrange.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.rearrange_icon));
				holder.delete.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.trash_icon_dark));
			}
			else {
				holder.nameText.setTextColor(Color.WHITE);
				holder.arrange.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.rearrange_icon_light));
				holder.delete.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.trash_icon));
			}

			holder.typeText.setTextColor(component.onTextColor);

			holder.delete.setTag(position);
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The removal is delayed by the animation's 500ms so the slide finishes first.
					// It removes by object, not index, so it still hits the right component if
					// positions shift meanwhile.
					final Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.slide_out_right);
					anim.setDuration(500);
					holder.itemView.startAnimation(anim);

					// remove the item once the slide-out animation has finished
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							components.remove(component);
							adapter.notifyDataSetChanged();
						}
					}, anim.getDuration());
				}
			});
		}

		class ViewHolder extends RecyclerView.ViewHolder {
			LinearLayout header;
			TextView nameText, typeText;
			ImageView arrange;
			ImageButton delete;
			int position;
			/**
			 * Set by a long press so that only the matching ACTION_UP, or the ACTION_CANCEL that
			 * a drag sends, restores full header opacity.
			 */
			Boolean isPressed = false;

			ViewHolder(View itemView) {
				super(itemView);

				header = (LinearLayout) itemView.findViewById(R.id.header);
				nameText = (TextView) itemView.findViewById(R.id.component_name);
				typeText = (TextView) itemView.findViewById(R.id.component_type);
				arrange = (ImageView) itemView.findViewById(R.id.rearrange_handle);
				delete = (ImageButton) itemView.findViewById(R.id.delete_comp);
				itemView.setOnClickListener(listener);
				itemView.setOnLongClickListener(longListener);

				itemView.setOnTouchListener(touchListener);
			}

			private final View.OnClickListener listener = new View.OnClickListener()
			{
				@Override
				public void onClick(View view) {
					int position = getAdapterPosition();
					// Clicks can arrive while the row has no adapter position, for example during
					// a removal, so those are ignored.
					if (position != RecyclerView.NO_POSITION) {
						((GradientDrawable) header.getBackground()).setAlpha(150);
						// Looks up the component through the delegate's current controller, which
						// setUserVisibleHint made this page's.
						delegate.setCurrentComponent(delegate.getCurrentDataController().objectInListAtIndex(position));
						delegate.save();

						Intent intent = new Intent(activity, EditComponentActivity.class);
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
						adapter.notifyDataSetChanged();
					}
				}
			};

			private final View.OnLongClickListener longListener = new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					((GradientDrawable) header.getBackground()).setAlpha(150);
					isPressed = true;
					// Returning false leaves the long click unconsumed. The drag itself comes from
					// ItemTouchHelper's long-press handling.
					return false;
				}
			};

			private final View.OnTouchListener touchListener = new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// The event is forwarded to the view's own handler so clicks and long clicks
					// still fire. True is then returned regardless.
					v.onTouchEvent(event);
					if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
							&& isPressed)
					{
						((GradientDrawable) header.getBackground()).setAlpha(255);
						isPressed = false;
					}
					return true;
				}
			};
		}

		/**
		 * White maps to a fixed gray. Any other colour keeps its hue and saturation with its HSV
		 * value scaled by 0.4, so a value of 1.0 becomes 0.4.
		 */
		int darken (int color) {
			if (color == Color.WHITE)
				return 0xFFB3B3B3;
			float[] newColor = new float[3];
			Color.colorToHSV(color, newColor);
			newColor[2] *= 0.4f;    // value component
			color = Color.HSVToColor(newColor);
			return color;
		}

		/**
		 * Removes by index, and is called only from onSwiped.
		 */
		private void onItemDismiss(int position) {
			components.remove(position);
			notifyItemRemoved(position);
		}

		@Override
		public int getItemCount() {
			return components.size();
		}

		public Object getItem(int position) {
			return components.get(position);
		}

		private void swap(int firstPosition, int secondPosition){
			// Only the lower bound of the first position and the upper bound of the second are
			// checked. Equal positions return without any change.
			if(firstPosition >= 0 && secondPosition < getItemCount()) {
				if (firstPosition == secondPosition)
					return;
				// Remove then insert performs a move. Moving 0 to 2 in [A,B,C] gives [B,C] and
				// then [B,C,A].
				Object object = getItem(firstPosition);

				components.remove(firstPosition);
				components.add(secondPosition, (Component) object);
			}
		}
	}
}

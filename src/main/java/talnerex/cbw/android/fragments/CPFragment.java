/*
 * Shows one page of components as a scrolling list, gives each row controls that send commands,
 * and keeps the rows current by redrawing them once a second. CPFragment uses pageNumber to pick a
 * data controller from the AppDelegate, and ComponentAdapter reads that controller's component
 * list. The adapter picks one of eleven row types for each item and hands it to a builder for
 * cameras, weather stations, irrigation controllers, thermostats or the shared holder-based rows.
 * Row listeners find their component again through holder.position, call the current data
 * controller, then ask currentAdapter to redraw. startTimers and stopTimers pair the controller's
 * polling with the refresh runnable, driven by setUserVisibleHint and isOnline, while DoRead opens
 * camera MJPEG streams off the main thread.
 */
package talnerex.cbw.android.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.ControlByWebActivity;
import talnerex.cbw.android.DataControllers.ComponentDataController;
import talnerex.cbw.android.EditEventActivity;
import talnerex.cbw.android.EditSevenActivity;
import talnerex.cbw.android.MJPEGView.MjpegInputStream;
import talnerex.cbw.android.MJPEGView.MjpegView;
import talnerex.cbw.android.Objects.Compass;
import talnerex.cbw.android.Objects.Component;
import talnerex.cbw.android.R;

/**
 * One page of the control panel: a ListView whose rows are rebuilt from the page's component list
 * on every refresh tick and every user action that calls notifyDataSetChanged.
 */
public class CPFragment extends Fragment {
	
	/**
	 * Key under which the hosting code can find this fragment; nothing in this class reads it.
	 */
	public static final String FRAGMENT_TAG = "CPFragment";
    /**
     * Index into delegate.getCompDataControllers(). It must be set before onCreateView runs,
     * because onCreateView passes it to setControlPage, and setUserVisibleHint makes it the
     * delegate's current page when the fragment becomes visible.
     */
    public int pageNumber;
	/**
	 * Host activity, cast once in onCreate and used as the Context for inflating, dialogs,
	 * drawables and starting activities.
	 */
	ControlByWebActivity activity;
	ListView listView;
	/**
	 * Adapter bound to listView. loadListView replaces it on each call, and the refresh runnable,
	 * isOnline restarts and every row listener redraw through it.
	 */
	public ComponentAdapter currentAdapter;
	/**
	 * Non-null only while the refresh chain is running. stopTimers nulls it and startTimers
	 * assigns a fresh Handler, which is how the refresh runnable knows whether to repost.
	 */
	private Handler refreshHandler;
	/**
	 * Refresh period in seconds; it is multiplied by 1000 for postDelayed, so the list redraws
	 * every 1000 ms.
	 */
	static final int refreshTime = 1;
	/**
	 * Application object, cast in onCreate; it owns the data controllers, the current page, the
	 * current device and component, and the toBackground flag set before other activities start.
	 */
	AppDelegate delegate;
	/**
	 * Written only by isOnline and read by the row builders. While it is false every row takes its
	 * error branch: error icon shown, contents hidden, readings blanked.
	 */
	Boolean networkConnectivity = true;
	/**
	 * Set when connectivity is lost and cleared when it returns; it only records that the loss has
	 * been seen once.
	 */
	Boolean showedMessage = false;
	/**
	 * Last program letter (A to D) and station number (1 to 10) chosen in the irrigation spinners.
	 * They are fragment fields, so every irrigation row on this page shares them, and they stay
	 * null until the first irrigation bind replaces null with an empty string.
	 */
	String selection,selectionx;
	/**
	 * Program number 1 to 4 derived from selection on each irrigation bind and sent with
	 * programOff and programOnAdvance.
	 */
	int prgmNum;
	/**
	 * Station number parsed from selectionx, sent by the station-on button; it keeps its last
	 * value while selectionx is empty.
	 */
	int stationNum;
	/**
	 * Minutes shown in the irrigation run-time field and sent with stationOn. The up and down
	 * buttons change it, and it is shared by every irrigation row on the page.
	 */
	int mins = 0;
	/**
	 * Redraws the list and checks the network once a second. It reposts itself only while
	 * refreshHandler is set, so stopTimers ends the chain by removing the pending post and nulling
	 * the handler. When isOnline restarts the timers, the new handler's chain replaces this one.
	 */
	final Runnable refresh = new Runnable() {
        public void run() {
        	// Captured before isOnline runs, so the comparison below can tell whether isOnline
        	// swapped in a new handler during this pass and, if so, leave the reposting to that
        	// handler's chain.
        	Handler handler = refreshHandler;
        	// Rebinding every visible row picks up whatever the data controller's polling has
        	// written into the components since the last tick.
        	currentAdapter.notifyDataSetChanged();
        	isOnline();
            if (refreshHandler != null && refreshHandler == handler)
				refreshHandler.postDelayed(this, refreshTime * 1000);
        }
    };

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The host must be a ControlByWebActivity and the application context an AppDelegate;
    	// otherwise these casts throw ClassCastException when the fragment is created.
    	activity = (ControlByWebActivity)getActivity();
		delegate = (AppDelegate) activity.getApplicationContext();	
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// attachToRoot is false because the fragment manager adds the returned view to the
    	// container itself.
    	View view = inflater.inflate(R.layout.control_panel_fragment, container, false);
		view.setBackgroundResource(R.drawable.background);
    	listView = (ListView)view.findViewById(R.id.cp_list_view);
		// listView must already be assigned, because setControlPage goes through loadListView,
		// which sets its visibility and adapter.
		setControlPage(this.pageNumber);
    	return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    }
        
  	/**
  	 * Builds the adapter for the given page and starts polling only if that page is the delegate's
  	 * current page, so off-screen pages created ahead of time stay idle.
  	 */
  	public void setControlPage(int pageNumber){
  		// loadListView always creates and installs a new adapter, so currentAdapter is non-null by
  		// the next line.
  		loadListView(pageNumber);
		if(currentAdapter == null)
		{
			// Same data source loadListView uses: the controller at pageNumber and its component
			// list.
			currentAdapter = new ComponentAdapter(activity, delegate.getCompDataControllers().get(pageNumber).getList());
		}
		currentAdapter.notifyDataSetChanged();
	  	// Compares against this.pageNumber, not the argument, so the timers start only when this
	  	// fragment's own page is current.
	  	if(delegate.getCurrentPage() == this.pageNumber)
			startTimers();
  	}
	
  	/**
  	 * Turns each Component into a row. getView picks a builder from the component's type, and each
  	 * builder reuses the recycled view's holder when it has one, or inflates a layout and fills a
  	 * new holder. Every builder first reads compAtIndex, set at the top of getView, then attaches
  	 * listeners that look the component up again by holder.position when clicked.
  	 */
  	private class ComponentAdapter extends BaseAdapter {

  		/**
  		 * Row type ids returned by getItemViewType. ListView keeps a separate recycle pool for
  		 * each id, so each id must map to one layout.
  		 */
  		private static final int TYPE_LINK = 0;
		private static final int TYPE_STATUS = 1;
		private static final int TYPE_RELAY_0 = 2;
		private static final int TYPE_RELAY_1 = 3;
		private static final int TYPE_RELAY_2 = 4;
		private static final int TYPE_THERMOSTAT = 5;
		private static final int TYPE_INPUT = 6;
		private static final int TYPE_SPRINKLER_CONTROLLER = 7;
  		private static final int TYPE_EXTERNAL_VARIABLE = 8;
  		private static final int TYPE_WEATHER_STATION = 9;
  		private static final int TYPE_CAMERA = 10;
		/**
		 * Must be larger than every TYPE_ constant; ListView indexes its recycle pools by type, so
		 * an id of 11 or more would fail.
		 */
		private static final int MAX_TYPE_COUNT = 11;

		/**
		 * Read on every getCount and getView call, so the rows show whatever this list holds at
		 * redraw time.
		 */
		private ArrayList<Component> components;
		LayoutInflater vi;
		/**
		 * The component currently being bound. Each getView call overwrites it, so builders may
		 * use it only while binding; click listeners must go back through holder.position instead.
		 */
		Component compAtIndex;
		/**
		 * Self reference, so anonymous listeners nested in this class can call
		 * notifyDataSetChanged through a plain field.
		 */
		ComponentAdapter adapter;
		
		/**
		 * The context is used only to fetch the LayoutInflater; the component list comes from the
		 * caller.
		 */
		ComponentAdapter(Context context,ArrayList<Component> components){
			this.vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.components = components;
			this.adapter = this;
		}
		
		@Override
		public int getCount() {
			// Row count follows the list size directly, so an empty list gives an empty ListView.
			return components.size();
		}

		@Override
		public Object getItem(int index) {
			return components.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}
		
		@Override
		public int getViewTypeCount() {
			return MAX_TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			Component component = components.get(position);

			// Thermostat type
			if (component.isType("Thermostat")) {
				return TYPE_THERMOSTAT;
			}
	
			// Irrigation type
			if (component.isType("Irrigation Controller")) {
				return TYPE_SPRINKLER_CONTROLLER;
			}
	
			// Weather Station type
			if (component.isType("Weather Station")) {
				return TYPE_WEATHER_STATION;
			}
	
			// Camera type
	         if (component.isType("Camera")) {
	            return TYPE_CAMERA;
	         }
	
			// General device type
			if (component.isDevice()) {
				return TYPE_LINK;
			}
			
			// Standard views
			if (component.hasContentsView && !component.contentsHidden)
			{
				// input types
				if (component.isType("Input") || component.isDigitalInput()) {
					return TYPE_INPUT;
				}

		        if (component.isType("External Variable") || component.isType("Register") || component.isType("Analog Output")) {
		           return TYPE_EXTERNAL_VARIABLE;
		        }
	
				// A buttonCount above 2 hits the default branch and falls through to TYPE_STATUS.
				switch (component.buttonCount) {
					case 0:
						return TYPE_RELAY_0;
					case 1:
						return TYPE_RELAY_1;
					case 2:
						return TYPE_RELAY_2;
					default:
						break;
				}
			}
			return TYPE_STATUS;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			compAtIndex = components.get(position);
			View view = convertView;

			// drop a recycled view that belongs to another special view type
			if (view != null) {
				// The recycled view's tag is always one of the holder objects set by the builders,
				// so getTag() is expected to be non-null here.
				int type = getItemViewType(position);
				// With no toString override, a holder's string form is its class name plus a hash,
				// so a substring test on the name identifies which builder made the view.
				String tag = view.getTag().toString();

				if (tag.contains("CameraViewHolder") && type != TYPE_CAMERA) {
					// Returning null makes the chosen builder inflate its own layout instead of
					// casting a foreign holder from the tag.
					view = null;
				}
				if (tag.contains("WeatherStationViewHolder") && type != TYPE_WEATHER_STATION) {
					view = null;
				}
				if (tag.contains("SprinklerControllerViewHolder") && type != TYPE_SPRINKLER_CONTROLLER) {
					view = null;
				}
				if (tag.contains("ThermostatViewHolder") && type != TYPE_THERMOSTAT) {
					view = null;
				}
			}

			// Dispatch is by the component's type string, not by the view type, so a type change
			// takes effect even before ListView offers a matching recycled view.
			if(compAtIndex.isType("Camera"))
			{
				return cameraView(position, view, parent);
			}

			if(compAtIndex.isType("Weather Station"))
			{
				return weatherStationView(position, view, parent);
			}

			if(compAtIndex.isType("Irrigation Controller"))
			{
				return irrigationControllerView(position, view, parent);
			}

			if(compAtIndex.isType("Thermostat"))
			{
				return thermostatView(position, view, parent);
			}

			// Link, status, relay, input and external-variable rows all share one ViewHolder class
			// and one builder.
			return holderView(position, view, parent);
		}

	    /**
	     * Builds a camera row: header, a player sized to the screen, a play button, and either
	     * zoom/focus sliders with a preset spinner (controlType 1) or press-and-hold pan/tilt/zoom
	     * buttons with a preset spinner.
	     */
	    private View cameraView(int position, View convertView, ViewGroup parent) {
	      final CameraViewHolder camera;
	      View view;
			// No reusable view: inflate the camera layout and look up every child once, keeping
			// them in the holder stored as the view's tag.
			if (convertView == null) {
				camera = new CameraViewHolder();
				view = vi.inflate(R.layout.list_item_camera, parent, false);
				camera.header = (LinearLayout) view.findViewById(R.id.header);
				camera.nameText = (TextView) view.findViewById(R.id.component_name);
				camera.statusText = (TextView) view.findViewById(R.id.component_text);
				camera.compIcon = (ImageView) view.findViewById(R.id.comp_icon);
				camera.errorIcon = (ImageView) view.findViewById(R.id.error_icon);
				camera.contents = (LinearLayout) view.findViewById(R.id.camera_contents);
	         camera.cameraView = (MjpegView) view.findViewById(R.id.player);
				camera.play = (Button) view.findViewById(R.id.play);
				camera.zoom = (SeekBar) view.findViewById(R.id.zoom);
				camera.focus = (SeekBar) view.findViewById(R.id.focus);
				camera.presets = (Spinner) view.findViewById(R.id.presets);
	         camera.zoomIn = (ImageButton) view.findViewById(R.id.zoom_in);
	         camera.zoomOut = (ImageButton) view.findViewById(R.id.zoom_out);
	         camera.up = (ImageButton) view.findViewById(R.id.up);
	         camera.right = (ImageButton) view.findViewById(R.id.right);
	         camera.down = (ImageButton) view.findViewById(R.id.down);
	         camera.left = (ImageButton) view.findViewById(R.id.left);
	         camera.presetsPTZ = (Spinner) view.findViewById(R.id.presets_ptz);
	         camera.cameraType0 = (LinearLayout) view.findViewById(R.id.camera_type_0);
	         camera.cameraType1 = (LinearLayout) view.findViewById(R.id.camera_type_1);
	         // A freshly inflated player starts stopped; a recycled holder keeps its playing flag.
	         camera.isPlaying = false;
				view.setTag(camera);
			} else {
				view = convertView;
				camera = (CameraViewHolder)view.getTag();
			}
	      // Listeners read position from the holder, so it is refreshed on every bind, including
	      // binds of recycled views.
	      camera.position = position;
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			// The player is sized from the screen width, not the parent's width: a 1080-pixel-wide
			// display gives a 1060 by 1010 pixel player, centered in its frame.
			int width = size.x - 20;
	      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, width - 50);
	      params.gravity = Gravity.CENTER;
	      camera.cameraView.setLayoutParams(params);

			// nameText
			camera.nameText.setText(compAtIndex.name);

			// compIcon
			if(!compAtIndex.device.error)
			{
				// Icons are built lazily from the component and cached on it, so later binds reuse
				// the same drawable.
				if(compAtIndex.onIcon == null)
					compAtIndex.setIcon(activity);
				camera.compIcon.setImageDrawable(compAtIndex.onIcon);
			}

			// header color
			GradientDrawable headerBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { compAtIndex.compColor, darken(compAtIndex.compColor) });
			// The header is a vertical gradient from compColor to a darkened copy, with 12 dp
			// corners converted to pixels, for example 24 px at density 2.
			int CornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
			// When contents show below the header, only the top four radii (top-left and
			// top-right, x and y) are rounded, so the header joins the contents box with square
			// bottom corners.
			if(!compAtIndex.contentsHidden && compAtIndex.hasContentsView)
			{
				headerBackground.setCornerRadii(new float[]{CornerRadius,CornerRadius,CornerRadius,CornerRadius,0,0,0,0});
			}
			else
			{
				headerBackground.setCornerRadius(CornerRadius);
			}
			camera.header.setBackgroundDrawable(headerBackground);

			// Darkness is 1 minus the weighted luma over 255. Pure red (255,0,0) gives 1 − 0.299 =
			// 0.701, so white text; yellow (255,255,0) gives 1 − 0.886 = 0.114, so black text.
			double darkness = 1 - (0.299 * Color.red(compAtIndex.compColor) + 0.587 * Color.green(compAtIndex.compColor) + 0.114 * Color.blue(compAtIndex.compColor)) / 255;
			if(darkness<0.4){ // It's a light color
				camera.nameText.setTextColor(Color.BLACK);
			}
			else{
				camera.nameText.setTextColor(Color.WHITE);
			}
			// The header's tag is the holder, so its click listener can read the row's current
			// position.
			camera.header.setTag(camera);
			// Final copy so the anonymous listeners below can reach this holder's player and
			// flags.
			final CameraViewHolder finalCamera = camera;
			camera.header.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CameraViewHolder holder = (CameraViewHolder)v.getTag();

					// Toggles the component's contents flag in the data controller; the redraw
					// then shows or hides the contents and changes the header's corner shape.
					delegate.getCurrentDataController().showHideContents(holder.position);

	            // Every header tap, opening or closing, stops the stream and hides the player, so
	            // the user must press play again to restart it.
	            finalCamera.cameraView.stopPlayback();
	            finalCamera.cameraView.setVisibility(View.INVISIBLE);
	            finalCamera.isPlaying = false;
					currentAdapter.notifyDataSetChanged();
				}
			});

			// reading
			camera.statusText.setText("");
			camera.statusText.setTextColor(Color.GRAY);

			// compIcon
			camera.compIcon.setImageDrawable(compAtIndex.onIcon);

			// errorIcon
			camera.errorIcon.setVisibility(View.GONE);


			// A collapsed camera returns before the play, slider and preset listeners are
			// attached; they are bound the next time the row is drawn expanded.
			if(compAtIndex.contentsHidden){
				camera.contents.setVisibility(View.GONE);
				return view;
			}

			// contentView
				camera.contents.setVisibility(View.VISIBLE);

	      // play
	      camera.comp = compAtIndex;
	      // Reads the stream settings from finalCamera.comp, which is set just above on each bind,
	      // so a recycled row uses its current component.
	      camera.play.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	          // isPlaying keeps repeated taps from opening a second stream while one is loading or
	          // playing.
	          if (!finalCamera.isPlaying) {
	            finalCamera.cameraView.setVisibility(View.VISIBLE);
					// Indeterminate progress dialog; DoRead dismisses it in onPostExecute whether
					// or not the stream opened.
					ProgressDialog progresdialog = ProgressDialog.show(activity, "", "Video Loading", true);
					String adminURL=finalCamera.comp.device.adminAddress;
					String snapshotUrl = adminURL+"/mjpg/video.mjpg?streamprofile=Mobile";
	        // The stream is fetched on an AsyncTask with the device's credentials, and the result
	        // is handed to this row's MjpegView.
	        new DoRead(finalCamera.cameraView, progresdialog, finalCamera.comp.device.username, finalCamera.comp.device.password).execute(snapshotUrl);
	            finalCamera.isPlaying = true;
	          }
	        }
	      });

			// controlType 1 shows absolute zoom and focus sliders; any other value shows
			// press-and-hold direction buttons. Only one of the two panels is visible at a time.
			if (compAtIndex.controlType == 1) {
				camera.cameraType0.setVisibility(View.GONE);
				camera.cameraType1.setVisibility(View.VISIBLE);

				// zoom
				camera.zoom.setMax(compAtIndex.maxZoom - compAtIndex.minZoom);
				// SeekBar progress starts at zero, so zoom is offset by minZoom: with minZoom 1
				// and maxZoom 100 the bar runs 0 to 99, and a zoom of 40 shows as progress 39.
				camera.zoom.setProgress(compAtIndex.zoom - compAtIndex.minZoom);
				// A zoom command goes out only when the user lets go of the bar, not while
				// dragging; minZoom is added back to turn progress into an absolute zoom.
				camera.zoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						delegate.getCurrentDataController().zoomCamera(finalCamera.comp,seekBar.getProgress()+finalCamera.comp.minZoom);
					}

					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser)
					{
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// focus
				camera.focus.setMax(compAtIndex.maxFocus - compAtIndex.minFocus);
				// Same offset as zoom: progress 0 stands for minFocus, and onStopTrackingTouch
				// adds minFocus back before sending.
				camera.focus.setProgress(compAtIndex.focus - compAtIndex.minFocus);
				camera.focus.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						delegate.getCurrentDataController().focusCamera(finalCamera.comp,seekBar.getProgress()+finalCamera.comp.minFocus);
					}

					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser)
					{
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
				}
				);

				// presets
				String[] presets;
				// A null or empty preset list becomes a single "Loading..." entry, so the spinner
				// always has at least one item to show.
				if (compAtIndex.presets != null) {
					if (compAtIndex.presets.size() > 0) {
						presets = compAtIndex.presets.toArray(new String[compAtIndex.presets.size()]);
					} else {
						presets = new String[]{"Loading..."};
					}
				} else {
					presets = new String[]{"Loading..."};
				}

				// White 20 sp text for the closed spinner, and 90-pixel-high, vertically centered
				// rows in the drop-down.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, presets) {
					@NonNull
					@Override
					public View getView(int position, View convertView, @NonNull ViewGroup parent) {

						View v = super.getView(position, convertView, parent);

						((TextView) v).setTextSize(20);
						((TextView) v).setTextColor(Color.WHITE);

						return v;
					}

					public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {

						View v = super.getDropDownView(position, convertView, parent);

						((TextView) v).setTextSize(20);
						((TextView) v).setHeight(90);
						((TextView) v).setGravity(Gravity.CENTER_VERTICAL);

						return v;

					}
				};

				// The listener keeps the array it was built with, so a selected position always
				// indexes the same strings the spinner shows.
				final String[] finalPresets = presets;
				camera.presets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// A preset is sent only when the position differs from the stored one. The
						// selection event fired by setSelection below carries the stored position,
						// so binding the row does not resend the current preset.
						if (position != finalCamera.comp.presetSelection) {
							finalCamera.comp.presetSelection = position;
							delegate.getCurrentDataController().goToPreset(finalCamera.comp, finalPresets[position]);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
				camera.presets.setAdapter(adapter);
				// The adapter is set before the selection, since setSelection indexes into the
				// adapter's items.
				camera.presets.setSelection(compAtIndex.presetSelection);
			} else {
				// Pan/tilt/zoom panel: each button sends a speed while pressed and zero on any
				// later touch event.
				camera.cameraType1.setVisibility(View.GONE);
				camera.cameraType0.setVisibility(View.VISIBLE);

				// zoom in
				camera.zoomIn.setOnTouchListener(new View.OnTouchListener() {
					@Override
			      public boolean onTouch(View v, MotionEvent event) {
						// ACTION_DOWN starts zooming in at speed 20; any other action, including
						// move, up or cancel, sends speed 0 to stop.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							delegate.getCurrentDataController().zoomCamSpeed(finalCamera.comp, 20);
						} else {
							delegate.getCurrentDataController().zoomCamSpeed(finalCamera.comp, 0);
						}
						// Returning false leaves the event unconsumed, so the button still gets
						// its normal pressed state and click handling.
						return false;
					}
				});

				// zoom out
				camera.zoomOut.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							// Zoom out uses a negative speed, −20, and stops with 0 like zoom in.
							delegate.getCurrentDataController().zoomCamSpeed(finalCamera.comp, -20);
						} else {
							delegate.getCurrentDataController().zoomCamSpeed(finalCamera.comp, 0);
						}
						return false;
					}
				});

				// up
				camera.up.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							// Pan/tilt takes a horizontal and a vertical speed; up is (0, 20), and
							// any non-down action sends (0, 0).
							delegate.getCurrentDataController().panTiltCamera(finalCamera.comp, 0, 20);
						} else {
							delegate.getCurrentDataController().panTiltCamera(finalCamera.comp, 0, 0);
						}
						return false;
					}
				});

				// right
				camera.right.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							// Right pans at (20, 0); down and left below use (0, −20) and (−20,
							// 0).
							delegate.getCurrentDataController().panTiltCamera(finalCamera.comp, 20, 0);
						} else {
							delegate.getCurrentDataController().panTiltCamera(finalCamera.comp, 0, 0);
						}
						return false;
					}
				});

				// down
				camera.down.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							delegate.getCurrentDataController().panTiltCamera(finalCamera.comp, 0, -20);
						} else {
							delegate.getCurrentDataController().panTiltCamera(finalCamera.comp, 0, 0);
						}
						return false;
					}
				});

				// left
				camera.left.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							delegate.getCurrentDataController().panTiltCamera(finalCamera.comp, -20, 0);
						} else {
							delegate.getCurrentDataController().panTiltCamera(finalCamera.comp, 0, 0);
						}
						return false;
					}
				});

				// presets
				String[] presets;
				// Same placeholder rule as the slider panel's preset list.
				if (compAtIndex.presets != null) {
					if (compAtIndex.presets.size() > 0) {
						presets = compAtIndex.presets.toArray(new String[compAtIndex.presets.size()]);
					} else {
						presets = new String[]{"Loading..."};
					}
				} else {
					presets = new String[]{"Loading..."};
				}

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, presets) {
					@NonNull
					@Override
					public View getView(int position, View convertView, @NonNull ViewGroup parent) {

						View v = super.getView(position, convertView, parent);

						((TextView) v).setTextSize(20);
						((TextView) v).setTextColor(Color.WHITE);

						return v;
					}

					public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {

						View v = super.getDropDownView(position, convertView, parent);

						((TextView) v).setTextSize(20);
						((TextView) v).setHeight(90);
						((TextView) v).setGravity(Gravity.CENTER_VERTICAL);

						return v;

					}
				};

				final String[] finalPresets = presets;
				// The PTZ panel has its own spinner but shares presetSelection on the component
				// with the slider panel's spinner.
				camera.presetsPTZ.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (position != finalCamera.comp.presetSelection) {
							finalCamera.comp.presetSelection = position;
							delegate.getCurrentDataController().goToPreset(finalCamera.comp, finalPresets[position]);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
				camera.presetsPTZ.setAdapter(adapter);
				camera.presetsPTZ.setSelection(compAtIndex.presetSelection);
			}

	      return view;
	    }

		/**
		 * Builds a weather station row: a header with temperature and humidity, then an expanded
		 * panel of readings, a thermometer bar, four rain bars and a wind compass. Values come
		 * from compAtIndex.stationValues by key and are formatted with the component's unit
		 * strings.
		 */
		private View weatherStationView(int position, View convertView, ViewGroup parent) {
			WeatherStationViewHolder holder;


			View view;
			// Inflate once and cache every child view in the holder; recycled views only rebind
			// values.
			if (convertView == null) {
				holder = new WeatherStationViewHolder();
				view = vi.inflate(R.layout.list_item_weather_station, parent, false);
				holder.header = (LinearLayout) view.findViewById(R.id.header);
				holder.nameText = (TextView) view.findViewById(R.id.component_name);
				holder.tempLabel = (TextView) view.findViewById(R.id.temp_label);
				holder.humidityLabel = (TextView) view.findViewById(R.id.humidity_label);
				holder.compIcon = (ImageView) view.findViewById(R.id.comp_icon);
				holder.errorIcon = (ImageView) view.findViewById(R.id.error_icon);
				holder.contents = (LinearLayout) view.findViewById(R.id.weather_station_content);

				holder.temp = (TextView) view.findViewById(R.id.temp);
				holder.humidity = (TextView) view.findViewById(R.id.humidity);
				holder.tTempH = (TextView) view.findViewById(R.id.t_temp_h);
				holder.tTempL = (TextView) view.findViewById(R.id.t_temp_l);
				holder.yTempH = (TextView) view.findViewById(R.id.y_temp_h);
				holder.yTempL = (TextView) view.findViewById(R.id.y_temp_l);
				holder.tHumidityH = (TextView) view.findViewById(R.id.t_humidity_h);
				holder.tHumidityL = (TextView) view.findViewById(R.id.t_humidity_l);
				holder.yHumidityH = (TextView) view.findViewById(R.id.y_humidity_h);
				holder.yHumidityL = (TextView) view.findViewById(R.id.y_humidity_l);
				holder.heatIndex = (TextView) view.findViewById(R.id.heat_index);
				holder.windChill = (TextView) view.findViewById(R.id.wind_chill);
				holder.dewPoint = (TextView) view.findViewById(R.id.dew_point);
				holder.rainHour = (TextView) view.findViewById(R.id.rain_hour);
				holder.rainToday = (TextView) view.findViewById(R.id.rain_today);
				holder.rain7Day = (TextView) view.findViewById(R.id.rain_7_day);
				holder.rainTotal = (TextView) view.findViewById(R.id.rain_total);
				holder.wind = (TextView) view.findViewById(R.id.wind);
				holder.gust = (TextView) view.findViewById(R.id.gust);

				holder.pressure = (TextView) view.findViewById(R.id.pressure);
				holder.solar = (TextView) view.findViewById(R.id.solar);

				holder.thermoLabel = (TextView) view.findViewById(R.id.thermo_label);
				holder.thermometer = (ProgressBar) view.findViewById(R.id.thermometer);
				holder.rainHourGraph = (ProgressBar) view.findViewById(R.id.rain_hour_graph);
				holder.rainTodayGraph = (ProgressBar) view.findViewById(R.id.rain_today_graph);
				holder.rain7DayGraph = (ProgressBar) view.findViewById(R.id.rain_7_day_graph);
				holder.rainTotalGraph = (ProgressBar) view.findViewById(R.id.rain_total_graph);

				holder.rainHourLabel = (TextView) view.findViewById(R.id.rain_hour_label);
				holder.rainTodayLabel = (TextView) view.findViewById(R.id.rain_today_label);
				holder.rain7DayLabel = (TextView) view.findViewById(R.id.rain_7_day_label);
				holder.rainTotalLabel = (TextView) view.findViewById(R.id.rain_total_label);

				holder.gaugeLayout = (RelativeLayout) view.findViewById(R.id.gauge_layout);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (WeatherStationViewHolder)view.getTag();
			}
			// Kept current because the header listener reads it to know which component to expand
			// or collapse.
			holder.position = position;
			// nameText
			holder.nameText.setText(compAtIndex.name);

			// compIcon
			if(!compAtIndex.device.error)
			{
				// Builds the cached icon on first use; an error device skips this and gets the
				// error icon further down.
				if(compAtIndex.onIcon == null)
					compAtIndex.setIcon(activity);
				holder.compIcon.setImageDrawable(compAtIndex.onIcon);
			}

			// header color
			GradientDrawable headerBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { compAtIndex.compColor, darken(compAtIndex.compColor) });
			// Same 12 dp corner rule as the other rows: top corners only when the row is expanded.
			int CornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
			if(!compAtIndex.contentsHidden && compAtIndex.hasContentsView)
			{
				headerBackground.setCornerRadii(new float[]{CornerRadius,CornerRadius,CornerRadius,CornerRadius,0,0,0,0});
			}
			else
			{
				headerBackground.setCornerRadius(CornerRadius);
			}
			holder.header.setBackgroundDrawable(headerBackground);

			double darkness = 1 - (0.299 * Color.red(compAtIndex.compColor) + 0.587 * Color.green(compAtIndex.compColor) + 0.114 * Color.blue(compAtIndex.compColor)) / 255;
			if(darkness<0.4){ // It's a light color
				holder.nameText.setTextColor(Color.BLACK);
			}
			else{
				holder.nameText.setTextColor(Color.WHITE);
			}

			// The holder goes on the header so the click handler reads the position from this
			// bind, not from when the listener was made.
			holder.header.setTag(holder);
			holder.header.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					WeatherStationViewHolder holder = (WeatherStationViewHolder)v.getTag();

					delegate.getCurrentDataController().showHideContents(holder.position);

					currentAdapter.notifyDataSetChanged();
				}
			});

			// A component not yet active shows a gray loading label and an hourglass; an active
			// one shows current temperature and humidity in the header's text color.
			if(!compAtIndex.compIsActive && !compAtIndex.device.error)
			{
				holder.tempLabel.setText(R.string.loading);
				holder.tempLabel.setTextColor(Color.GRAY);
				holder.compIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.hourglass, null));
			}else if(!compAtIndex.device.error) {
				// A null map value formats as the text "null", since %s prints null as that word.
				holder.tempLabel.setText(String.format("%s°%s", compAtIndex.stationValues.get("temp"), compAtIndex.units));
				holder.tempLabel.setTextColor(holder.nameText.getCurrentTextColor());
				holder.humidityLabel.setText(String.format("%s%%", compAtIndex.stationValues.get("humidity")));
				holder.humidityLabel.setTextColor(holder.nameText.getCurrentTextColor());
				holder.compIcon.setImageDrawable(compAtIndex.onIcon);
			}
			// Device error or lost network both take the error branch, which hides the contents,
			// blanks the labels and returns before any reading is parsed.
			if (!compAtIndex.device.error && networkConnectivity) {
				// errorIcon
				holder.errorIcon.setVisibility(View.GONE);
			} else {
				holder.errorIcon.setVisibility(View.VISIBLE);
				holder.contents.setVisibility(View.GONE);
				holder.compIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.error_icon, null));
				holder.tempLabel.setText("");
				holder.humidityLabel.setText("");
				return view;
			}
			// A collapsed row stops here, so the parsing and compass work below runs only for
			// expanded rows.
			if(compAtIndex.contentsHidden){
				holder.contents.setVisibility(View.GONE);
				return view;
			}

			// content view
			holder.contents.setVisibility(View.VISIBLE);

			holder.temp.setText(String.format("%s°%s", compAtIndex.stationValues.get("temp"), compAtIndex.units));
			holder.humidity.setText(String.format("%s%%", compAtIndex.stationValues.get("humidity")));
			holder.tTempH.setText(String.format("%s°%s", compAtIndex.stationValues.get("tempH"), compAtIndex.units));
			holder.tTempL.setText(String.format("%s°%s", compAtIndex.stationValues.get("tempL"), compAtIndex.units));
			holder.yTempH.setText(String.format("%s°%s", compAtIndex.stationValues.get("tempHY"), compAtIndex.units));
			holder.yTempL.setText(String.format("%s°%s", compAtIndex.stationValues.get("tempLY"), compAtIndex.units));

			// The thermometer works in percent, 0 to 100, of the scale shown beside it.
			holder.thermometer.setMax(100);
			float currentTemperature = 0;
			// An unparsable or missing temperature leaves 0, but the emptiness check below then
			// forces the bar to 0 anyway.
			try {
				currentTemperature = Float.parseFloat(compAtIndex.stationValues.get("temp"));
			} catch (Exception e) {}

			// The scale starts at −40 in both units: 160 degrees wide for F (−40 to 120) and 96
			// for C (−40 to 56). A unit other than F or C keeps the F width and leaves the label
			// text as it was.
			float absoluteRangeOfTemperature = 160; // 160 °F (-40 to 120)
			if (compAtIndex.units.equals("F")) { // °F
				absoluteRangeOfTemperature = 160; // 160 °F (-40 to 120)
				holder.thermoLabel.setText("120\n100\n80\n60\n40\n20\n0\n-20\n-40");
			} else if (compAtIndex.units.equals("C")) { // °C
				absoluteRangeOfTemperature = 96; // 96 °C (-40 to 56)
				holder.thermoLabel.setText("56\n44\n32\n20\n8\n-4\n-16\n-28\n-40");
			}

			float multiplier;
			// The reading is shifted by 40 so −40 maps to the bottom. For 68 °F: (68 + 40) / 160 =
			// 0.675. A null or empty temperature gives 0.
			if (compAtIndex.stationValues.get("temp") != null && !compAtIndex.stationValues.get("temp").equals("")) {
				if (currentTemperature < 0) {
					multiplier = (currentTemperature + 40) / absoluteRangeOfTemperature;
				} else {
					multiplier = (currentTemperature + 40) / absoluteRangeOfTemperature;
				}
			} else {
				multiplier = 0;
			}

			// Rounds to a whole percent: 0.675 gives 68, and 20 °C gives (60 / 96) × 100 = 62.5,
			// which rounds to 63.
			int percentage = Math.round(multiplier * 100);
			holder.thermometer.setProgress (percentage);

			holder.tHumidityH.setText(String.format("%s%%", compAtIndex.stationValues.get("humidityH")));
			holder.tHumidityL.setText(String.format("%s%%", compAtIndex.stationValues.get("humidityL")));
			holder.yHumidityH.setText(String.format("%s%%", compAtIndex.stationValues.get("humidityHY")));
			holder.yHumidityL.setText(String.format("%s%%", compAtIndex.stationValues.get("humidityLY")));

			holder.heatIndex.setText(String.format("%s°%s", compAtIndex.stationValues.get("heatIndex"), compAtIndex.units));
			holder.windChill.setText(String.format("%s°%s", compAtIndex.stationValues.get("windChill"), compAtIndex.units));
			holder.dewPoint.setText(String.format("%s°%s", compAtIndex.stationValues.get("dewPoint"), compAtIndex.units));

			holder.rainHour.setText(String.format("%s %s", compAtIndex.stationValues.get("rain1h"), compAtIndex.rainUnits));
			holder.rainToday.setText(String.format("%s %s", compAtIndex.stationValues.get("rainToday"), compAtIndex.rainUnits));
			holder.rain7Day.setText(String.format("%s %s", compAtIndex.stationValues.get("rain7d"), compAtIndex.rainUnits));
			holder.rainTotal.setText(String.format("%s %s", compAtIndex.stationValues.get("rainTot"), compAtIndex.rainUnits));

			float rain1h = 0;
			float rainToday = 0;
			float rain7d = 0;
			float rainTot = 0;
			// One try covers all four parses, so if an earlier value fails, it and every later
			// value stay at 0.
			try {
				rain1h = Float.parseFloat(compAtIndex.stationValues.get("rain1h"));
				rainToday = Float.parseFloat(compAtIndex.stationValues.get("rainToday"));
				rain7d = Float.parseFloat(compAtIndex.stationValues.get("rain7d"));
				rainTot = Float.parseFloat(compAtIndex.stationValues.get("rainTot"));
			} catch (Exception e) {}

			// Each bar's full scale is the reading plus one, truncated, so the bar shows the
			// fraction of the next whole unit. For example, 2.4 gives a scale of 3 and a bar of
			// 80%; 0.35 gives a scale of 1 and a bar of 35%.
			int rain1hTotal = (int) (rain1h + 1.0f);
			int rainTodayTotal = (int) (rainToday + 1.0f);
			int rain7dTotal = (int) (rain7d + 1.0f);
			int rainTotTotal = (int) (rainTot + 1.0f);

			// Scales are always at least 1 because readings parsed as 0 give (int) 1.0 = 1, so
			// these divisions never divide by zero.
			holder.rainHourGraph.setProgress(Math.round((rain1h / rain1hTotal) * 100));
			holder.rainTodayGraph.setProgress(Math.round((rainToday / rainTodayTotal) * 100));
			holder.rain7DayGraph.setProgress(Math.round((rain7d / rain7dTotal) * 100));
			holder.rainTotalGraph.setProgress(Math.round((rainTot / rainTotTotal) * 100));

			// The labels show each bar's full-scale value, formatted as an integer in the default
			// locale.
			holder.rainHourLabel.setText(String.format(Locale.getDefault(),"%d", rain1hTotal));
			holder.rainTodayLabel.setText(String.format(Locale.getDefault(), "%d", rainTodayTotal));
			holder.rain7DayLabel.setText(String.format(Locale.getDefault(), "%d", rain7dTotal));
			holder.rainTotalLabel.setText(String.format(Locale.getDefault(), "%d", rainTotTotal));


			// Speed, wind unit and direction in degrees, taken from the map as strings.
			holder.wind.setText(String.format("%s %s %s°", compAtIndex.stationValues.get("windSpd"), compAtIndex.windUnits, compAtIndex.stationValues.get("windDir")));
			holder.gust.setText(String.format("%s %s %s°", compAtIndex.stationValues.get("windGust"), compAtIndex.windUnits, compAtIndex.stationValues.get("windGustDir")));

			// The compass is created once per row layout and stored as the gauge layout's tag, so
			// recycled views reuse it instead of stacking another view each bind.
			Compass compass = (Compass) holder.gaugeLayout.getTag();
			if (compass == null) {
				compass = new Compass(activity);
				compass.setMinValue(0);
				compass.setMaxValue(360);
				compass.setIncrementBy(45);
				compass.setTextColor(Color.WHITE);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(holder.gaugeLayout.getLayoutParams().width, holder.gaugeLayout.getLayoutParams().height);

				// Scale is 37.5% of the density: at density 2 the compass is drawn at 0.75 of its
				// size.
				float scale = (37.5f * getResources().getDisplayMetrics().density) / 100;

				compass.setScaleX(scale);
				compass.setScaleY(scale);

				// Negative margins pull the scaled compass up and left: at density 2, −86 / 2 +
				// 0.5 = −42.5, truncated to −42 pixels.
				params.topMargin = (int)(((-86.0f / getResources().getDisplayMetrics().density)) + 0.5);
				params.leftMargin = (int)(((-86.0f / getResources().getDisplayMetrics().density)) + 0.5);
				holder.gaugeLayout.setTag(compass);
				holder.gaugeLayout.addView(compass, params);
			}

			// An unparsable direction leaves the compass at the reading it had before.
			try {
				float currentWindDirection = Float.parseFloat(compAtIndex.stationValues.get("windDir"));
				compass.setCurrentReading(currentWindDirection);
			} catch (Exception e) {}

			holder.pressure.setText(String.format("%s %s", compAtIndex.stationValues.get("barPressure"), compAtIndex.pressureUnits));

			holder.solar.setText(String.format("%s W/m²", compAtIndex.stationValues.get("solarRad")));

			return view;
		}

		/**
		 * Builds an irrigation row: header status, ten stations with on/off state and time
		 * remaining, A to D program indicators, a run-mode toggle, program and station spinners, a
		 * minutes field, and buttons that send program and station commands.
		 */
		private View irrigationControllerView(int position, View convertView, ViewGroup parent) {
			SprinklerControllerViewHolder holder;

			View view;
			// Inflate once and look up all ten stations' name, state and time views; recycled rows
			// reuse the holder.
			if (convertView == null) {
				holder = new SprinklerControllerViewHolder();
				view = vi.inflate(R.layout.list_item_sprinkler_controller, parent, false);
				holder.header = (LinearLayout)view.findViewById(R.id.header);
				holder.nameText = (TextView)view.findViewById(R.id.component_name);
				holder.statusText = (TextView)view.findViewById(R.id.component_text);
				holder.compIcon = (ImageView)view.findViewById(R.id.comp_icon);
				holder.errorIcon = (ImageView)view.findViewById(R.id.error_icon);
				holder.contents = (LinearLayout)view.findViewById(R.id.sprinkler_controller_content);
				holder.labels = (LinearLayout)view.findViewById(R.id.sprinkler_controller_header);
				holder.s1name = (TextView)view.findViewById(R.id.station1name);
				holder.s1state = (TextView)view.findViewById(R.id.station1state);
				holder.s1time = (TextView)view.findViewById(R.id.s1TimeRemaining);
				holder.s2name=(TextView)view.findViewById(R.id.station2name);
				holder.s2state=(TextView)view.findViewById(R.id.station2state);
				holder.s2time = (TextView)view.findViewById(R.id.s2TimeRemaining);
				holder.s3name=(TextView)view.findViewById(R.id.station3name);
				holder.s3state=(TextView)view.findViewById(R.id.station3state);
				holder.s3time = (TextView)view.findViewById(R.id.s3TimeRemaining);
				holder.s4name=(TextView)view.findViewById(R.id.station4name);
				holder.s4state=(TextView)view.findViewById(R.id.station4state);
				holder.s4time = (TextView)view.findViewById(R.id.s4TimeRemaining);
				holder.s5name=(TextView)view.findViewById(R.id.station5name);
				holder.s5state=(TextView)view.findViewById(R.id.station5state);
				holder.s5time = (TextView)view.findViewById(R.id.s5TimeRemaining);
				holder.s6name=(TextView)view.findViewById(R.id.station6name);
				holder.s6state=(TextView)view.findViewById(R.id.station6state);
				holder.s6time = (TextView)view.findViewById(R.id.s6TimeRemaining);
				holder.s7name=(TextView)view.findViewById(R.id.station7name);
				holder.s7state=(TextView)view.findViewById(R.id.station7state);
				holder.s7time = (TextView)view.findViewById(R.id.s7TimeRemaining);
				holder.s8name=(TextView)view.findViewById(R.id.station8name);
				holder.s8state=(TextView)view.findViewById(R.id.station8state);
				holder.s8time = (TextView)view.findViewById(R.id.s8TimeRemaining);
				holder.s9name=(TextView)view.findViewById(R.id.station9name);
				holder.s9state=(TextView)view.findViewById(R.id.station9state);
				holder.s9time = (TextView)view.findViewById(R.id.s9TimeRemaining);
				holder.s10name=(TextView)view.findViewById(R.id.station10name);
				holder.s10state=(TextView)view.findViewById(R.id.station10state);
				holder.s10time = (TextView)view.findViewById(R.id.s10TimeRemaining);
				holder.A = (TextView)view.findViewById(R.id.programA);
				holder.B = (TextView)view.findViewById(R.id.programB);
				holder.C = (TextView)view.findViewById(R.id.programC);
				holder.D = (TextView)view.findViewById(R.id.programD);
				holder.programs = (Spinner)view.findViewById(R.id.programs_spinner);
				holder.stations = (Spinner)view.findViewById(R.id.stations_spinner);
				holder.stationTime = (TextView)view.findViewById(R.id.mins);
				holder.runModeOnOff = (ToggleButton)view.findViewById(R.id.run_mode);
				holder.programOff = (Button)view.findViewById(R.id.program_off);
				holder.programOnAdvance = (Button)view.findViewById(R.id.program_on);
				holder.stationOn = (Button)view.findViewById(R.id.station_on);
				holder.up = (ImageButton)view.findViewById(R.id.minutes_up);
				holder.down = (ImageButton)view.findViewById(R.id.minutes_down);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (SprinklerControllerViewHolder)view.getTag();
			}
			// Kept current for the header, run-mode and button listeners, which all address the
			// controller by position.
			holder.position = position;
			// nameText
			holder.nameText.setText(compAtIndex.name);

			// compIcon
			if(!compAtIndex.device.error)
			{
				if(compAtIndex.onIcon == null)
					compAtIndex.setIcon(activity);
				holder.compIcon.setImageDrawable(compAtIndex.onIcon);
			}

			// header color
			GradientDrawable headerBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { compAtIndex.compColor, darken(compAtIndex.compColor) });
			int CornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
			if(!compAtIndex.contentsHidden && compAtIndex.hasContentsView)
			{
				headerBackground.setCornerRadii(new float[]{CornerRadius,CornerRadius,CornerRadius,CornerRadius,0,0,0,0});
			}
			else
			{
				headerBackground.setCornerRadius(CornerRadius);
			}
			holder.header.setBackgroundDrawable(headerBackground);

			double darkness = 1 - (0.299 * Color.red(compAtIndex.compColor) + 0.587 * Color.green(compAtIndex.compColor) + 0.114 * Color.blue(compAtIndex.compColor)) / 255;
			if(darkness<0.4){ // It's a light color
				holder.nameText.setTextColor(Color.BLACK);
			}
			else{
				holder.nameText.setTextColor(Color.WHITE);
			}

			holder.header.setTag(holder);
			holder.header.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SprinklerControllerViewHolder holder = (SprinklerControllerViewHolder)v.getTag();
					delegate.getCurrentDataController().showHideContents(holder.position);
					currentAdapter.notifyDataSetChanged();
				}
			});
			// Tablets get a wider right pad on the station header row.
			if (delegate.isTablet())
			{
				holder.labels.setPadding(2, 2, 100, 2);
			}

			  // reading

			if(!compAtIndex.device.error){
			// Before the component is active the header shows loading and an hourglass; after that
			// it shows running in green if any of the ten stations is on, otherwise off in gray.
			if(!compAtIndex.compIsActive)
			{
				holder.statusText.setText(R.string.loading);
				holder.statusText.setTextColor(Color.GRAY);
				holder.compIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.hourglass, null));
			} else {
			if (compAtIndex.station1state || compAtIndex.station2state|| compAtIndex.station3state|| compAtIndex.station4state|| compAtIndex.station5state|| compAtIndex.station6state|| compAtIndex.station7state|| compAtIndex.station8state|| compAtIndex.station9state|| compAtIndex.station10state) {
				holder.statusText.setText(R.string.running);
				holder.statusText.setTextColor(Color.GREEN);
				holder.compIcon.setImageDrawable(compAtIndex.onIcon);
			} else {
				holder.statusText.setText(R.string.off);
				holder.statusText.setTextColor(Color.GRAY);
				holder.compIcon.setImageDrawable(compAtIndex.offIcon);
			}
			}
			}
			// errorIcon
			if (!compAtIndex.device.error && networkConnectivity) {
				// errorIcon
				holder.errorIcon.setVisibility(View.GONE);
			} else {
				// Error or lost network shows the error icon, hides the contents and clears the
				// status, then returns before any station data is read.
				holder.errorIcon.setVisibility(View.VISIBLE);
				holder.contents.setVisibility(View.GONE);
				holder.compIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.error_icon, null));
				holder.statusText.setText("");
				return view;
			}
			// Collapsed rows stop here, so the time strings below are parsed only for expanded,
			// error-free rows.
			if(compAtIndex.contentsHidden){
				holder.contents.setVisibility(View.GONE);
				return view;
			}


			// contentView
			holder.contents.setVisibility(View.VISIBLE);

			// stations
			holder.s1name.setText(compAtIndex.station1name);
			// Names are set whatever the state; the state and time fields below fall back to
			// placeholders when data is not live.
			holder.s2name.setText(compAtIndex.station2name);
			holder.s3name.setText(compAtIndex.station3name);
			holder.s4name.setText(compAtIndex.station4name);
			holder.s5name.setText(compAtIndex.station5name);
			holder.s6name.setText(compAtIndex.station6name);
			holder.s7name.setText(compAtIndex.station7name);
			holder.s8name.setText(compAtIndex.station8name);
			holder.s9name.setText(compAtIndex.station9name);
			holder.s10name.setText(compAtIndex.station10name);



			//station 1 state
			if(compAtIndex.compIsActive && !compAtIndex.device.error && networkConnectivity){
			// Each station shows on in green or off in white only when the component is active,
			// error-free and online; otherwise the no_value string. The text color is left as it
			// was on the fallback path.
			if(compAtIndex.station1state){
				holder.s1state.setText(R.string.on);
				holder.s1state.setTextColor(Color.GREEN);
			}
				else{
				holder.s1state.setText(R.string.off);
				holder.s1state.setTextColor(Color.WHITE);
			}
			}
			else
			{
				holder.s1state.setText(R.string.no_value);
			}
			//station 2 state
			if(compAtIndex.compIsActive && !compAtIndex.device.error && networkConnectivity){
				if(compAtIndex.station2state){
					holder.s2state.setText(R.string.on);
					holder.s2state.setTextColor(Color.GREEN);
				}
				else{
					holder.s2state.setText(R.string.off);
					holder.s2state.setTextColor(Color.WHITE);
				}
			}
			else
			{
				holder.s2state.setText(R.string.no_value);
			}
			//station 3 state
			if(compAtIndex.compIsActive && !compAtIndex.device.error && networkConnectivity){
				if(compAtIndex.station3state){
					holder.s3state.setText(R.string.on);
					holder.s3state.setTextColor(Color.GREEN);
				}
				else{
					holder.s3state.setText(R.string.off);
					holder.s3state.setTextColor(Color.WHITE);
				}
			}
			else
			{
				holder.s3state.setText(R.string.no_value);
			}
			//station 4 state
			if(compAtIndex.compIsActive && !compAtIndex.device.error && networkConnectivity){
				if(compAtIndex.station4state){
					holder.s4state.setText(R.string.on);
					holder.s4state.setTextColor(Color.GREEN);
				}
				else{
					holder.s4state.setText(R.string.off);
					holder.s4state.setTextColor(Color.WHITE);
				}
			}
			else
			{
				holder.s4state.setText(R.string.no_value);
			}

			//station 5 state
			if(compAtIndex.compIsActive && !compAtIndex.device.error && networkConnectivity){
				if(compAtIndex.station5state){
					holder.s5state.setText(R.string.on);
					holder.s5state.setTextColor(Color.GREEN);
				}
				else{
					holder.s5state.setText(R.string.off);
					holder.s5state.setTextColor(Color.WHITE);
				}
			}
			else
			{
				holder.s5state.setText(R.string.no_value);
			}
			//station 6 state
			if(compAtIndex.compIsActive && !compAtIndex.device.error && networkConnectivity){
				if(compAtIndex.station6state){
					holder.s6state.setText(R.string.on);
					holder.s6state.setTextColor(Color.GREEN);
				}
				else{
					holder.s6state.setText(R.string.off);
					holder.s6state.setTextColor(Color.WHITE);
				}
			}
			else
			{
				holder.s6state.setText(R.string.no_value);
			}
			//station 7 state
			if(compAtIndex.compIsActive && !compAtIndex.device.error && networkConnectivity){
				if(compAtIndex.station7state){
					holder.s7state.setText(R.string.on);
					holder.s7state.setTextColor(Color.GREEN);
				}
				else{
					holder.s7state.setText(R.string.off);
					holder.s7state.setTextColor(Color.WHITE);
				}
			}
			else
			{
				holder.s7state.setText(R.string.no_value);
			}
			//station 8 state
			if(compAtIndex.compIsActive && !compAtIndex.device.error && networkConnectivity){
				if(compAtIndex.station8state){
					holder.s8state.setText(R.string.on);
					holder.s8state.setTextColor(Color.GREEN);
				}
				else{
					holder.s8state.setText(R.string.off);
					holder.s8state.setTextColor(Color.WHITE);
				}
			}
			else
			{
				holder.s8state.setText(R.string.no_value);
			}
			//station 9 state
			if(compAtIndex.compIsActive && !compAtIndex.device.error && networkConnectivity){
				if(compAtIndex.station9state){
					holder.s9state.setText(R.string.on);
					holder.s9state.setTextColor(Color.GREEN);
				}
				else{
					holder.s9state.setText(R.string.off);
					holder.s9state.setTextColor(Color.WHITE);
				}
			}
			else
			{
				holder.s9state.setText(R.string.no_value);
			}
			//station 10 state
			if(compAtIndex.compIsActive && !compAtIndex.device.error && networkConnectivity){
				if(compAtIndex.station10state){
					holder.s10state.setText(R.string.on);
					holder.s10state.setTextColor(Color.GREEN);
				}
				else{
					holder.s10state.setText(R.string.off);
					holder.s10state.setTextColor(Color.WHITE);
				}
			}
			else
			{
				holder.s10state.setText(R.string.no_value);
			}
			// Each sNTimeRemaining must hold an integer string, since Integer.parseInt throws
			// NumberFormatException otherwise, which would abort the bind of this row.
			int s1Remain= Integer.parseInt(compAtIndex.s1TimeRemaining);
			int s2Remain= Integer.parseInt(compAtIndex.s2TimeRemaining);
			int s3Remain= Integer.parseInt(compAtIndex.s3TimeRemaining);
			int s4Remain= Integer.parseInt(compAtIndex.s4TimeRemaining);
			int s5Remain= Integer.parseInt(compAtIndex.s5TimeRemaining);
			int s6Remain= Integer.parseInt(compAtIndex.s6TimeRemaining);
			int s7Remain= Integer.parseInt(compAtIndex.s7TimeRemaining);
			int s8Remain= Integer.parseInt(compAtIndex.s8TimeRemaining);
			int s9Remain= Integer.parseInt(compAtIndex.s9TimeRemaining);
			int s10Remain= Integer.parseInt(compAtIndex.s10TimeRemaining);
			//station 1 remaining time
			if(compAtIndex.compIsActive && !compAtIndex.device.error && networkConnectivity) {


				// Seconds are split into hours, minutes and seconds: 3725 gives 1, 2, 5, shown as
				// 01:02:05.
				int hours = s1Remain / 3600;
				int minutes = (s1Remain % 3600) / 60;
				int seconds = s1Remain % 60;

				holder.s1time.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds));

			}
			else{
				// Dashes replace the time whenever the data is not live.
				holder.s1time.setText("--:--:--");
			}

			//station 2 remaining time
			if(compAtIndex.compIsActive && !compAtIndex.device.error && networkConnectivity) {

				int hours = s2Remain / 3600;
				int minutes = (s2Remain % 3600) / 60;
				int seconds = s2Remain % 60;
				holder.s2time.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds));
			}
			else{
				holder.s2time.setText("--:--:--");
			}
			//station 3 remaining time
			if(compAtIndex.compIsActive && !compAtIndex.device.error && networkConnectivity) {

				int hours = s3Remain / 3600;
				int minutes = (s3Remain % 3600) / 60;
				int seconds = s3Remain % 60;
				holder.s3time.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds));
			}
			else{
				holder.s3time.setText("--:--:--");
			}
			//station 4 remaining time
			if(compAtIndex.compIsActive && !compAtIndex.device.error && networkConnectivity) {

				int hours = s4Remain / 3600;
				int minutes = (s4Remain % 3600) / 60;
				int seconds = s4Remain % 60;
				holder.s4time.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds));
			}
			else{
				holder.s4time.setText("--:--:--");
			}
			//station 5 remaining time
			if(compAtIndex.compIsActive && !compAtIndex.device.error && networkConnectivity) {

				int hours = s5Remain / 3600;
				int minutes = (s5Remain % 3600) / 60;
				int seconds = s5Remain % 60;
				holder.s5time.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds));
			}
			else{
				holder.s5time.setText("--:--:--");
			}
			//station 6 remaining time
			if(compAtIndex.compIsActive && !compAtIndex.device.error && networkConnectivity) {

				int hours = s6Remain / 3600;
				int minutes = (s6Remain % 3600) / 60;
				int seconds = s6Remain % 60;
				holder.s6time.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds));
			}
			else{
				holder.s6time.setText("--:--:--");
			}
			//station 7 remaining time
			if(compAtIndex.compIsActive && !compAtIndex.device.error && networkConnectivity) {

				int hours = s7Remain / 3600;
				int minutes = (s7Remain % 3600) / 60;
				int seconds = s7Remain % 60;
				holder.s7time.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds));
			}
			else{
				holder.s7time.setText("--:--:--");
			}
			//station 8 remaining time
			if(compAtIndex.compIsActive && !compAtIndex.device.error && networkConnectivity) {

				int hours = s8Remain / 3600;
				int minutes = (s8Remain % 3600) / 60;
				int seconds = s8Remain % 60;
				holder.s8time.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds));
			}
			else{
				holder.s8time.setText("--:--:--");
			}
			//station 9 remaining time
			if(compAtIndex.compIsActive && !compAtIndex.device.error && networkConnectivity && s9Remain!=9999) {

				// Stations 9 and 10 also show dashes when their remaining time is 9999, on top of
				// the usual live-data checks.
				int hours = s9Remain / 3600;
				int minutes = (s9Remain % 3600) / 60;
				int seconds = s9Remain % 60;
				holder.s9time.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds));
			}
			else{
				holder.s9time.setText("--:--:--");
			}
			//station 10 remaining time
			if(compAtIndex.compIsActive && !compAtIndex.device.error && networkConnectivity && s10Remain!=9999) {

				int hours = s10Remain / 3600;
				int minutes = (s10Remain % 3600) / 60;
				int seconds = s10Remain % 60;
				holder.s10time.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds));
			}
			else{
				holder.s10time.setText("--:--:--");
			}



			//program indicators
			if(compAtIndex.prgmsRunning.equals("1")||compAtIndex.prgmsRunning.equals("3")||compAtIndex.prgmsRunning.equals("5")||compAtIndex.prgmsRunning.equals("7")||compAtIndex.prgmsRunning.equals("9")||compAtIndex.prgmsRunning.equals("11")||compAtIndex.prgmsRunning.equals("13")||compAtIndex.prgmsRunning.equals("15")){
				// prgmsRunning is compared as a decimal string of a four-bit mask: A is the 1 bit,
				// so every odd value from 1 to 15 lights it. For example, "5" lights A and C.
				holder.A.setText("A");
			}else holder.A.setText(" ");

			if(compAtIndex.prgmsRunning.equals("2")||compAtIndex.prgmsRunning.equals("3")||compAtIndex.prgmsRunning.equals("6")||compAtIndex.prgmsRunning.equals("7")||compAtIndex.prgmsRunning.equals("10")||compAtIndex.prgmsRunning.equals("11")||compAtIndex.prgmsRunning.equals("14")||compAtIndex.prgmsRunning.equals("15")){
				// B is the 2 bit: 2, 3, 6, 7, 10, 11, 14 and 15.
				holder.B.setText("B");
			}else holder.B.setText(" ");

			if(compAtIndex.prgmsRunning.equals("4")||compAtIndex.prgmsRunning.equals("5")||compAtIndex.prgmsRunning.equals("6")||compAtIndex.prgmsRunning.equals("7")||compAtIndex.prgmsRunning.equals("12")||compAtIndex.prgmsRunning.equals("13")||compAtIndex.prgmsRunning.equals("14")||compAtIndex.prgmsRunning.equals("15")){
				// C is the 4 bit: 4 to 7 and 12 to 15.
				holder.C.setText("C");
			}else holder.C.setText(" ");

			if(compAtIndex.prgmsRunning.equals("8")||compAtIndex.prgmsRunning.equals("9")||compAtIndex.prgmsRunning.equals("10")||compAtIndex.prgmsRunning.equals("11")||compAtIndex.prgmsRunning.equals("12")||compAtIndex.prgmsRunning.equals("13")||compAtIndex.prgmsRunning.equals("14")||compAtIndex.prgmsRunning.equals("15")){
				// D is the 8 bit: 8 to 15. A string outside "1" to "15", such as "0" or "16",
				// shows no letters.
				holder.D.setText("D");
			}else holder.D.setText(" ");


			//run mode
			if (selection==null)
			{
				// The switch on selection below throws on null, so null becomes an empty string
				// first.
				selection="";
			}
	holder.runModeOnOff.setChecked(compAtIndex.runMode);
	// The toggle's tag is the holder, so the listener addresses whichever row the view is bound to
	// now.
	holder.runModeOnOff.setTag(holder);
	// Sends 1 or 0 for the holder's row and copies the state into that row's component.
	holder.runModeOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SprinklerControllerViewHolder holder = (SprinklerControllerViewHolder)buttonView.getTag();
		if (isChecked==true){
			delegate.getCurrentDataController().runMode(holder.position,1);
			components.get(holder.position).runMode=true;
		}
		else{
			delegate.getCurrentDataController().runMode(holder.position,0);
			components.get(holder.position).runMode=false;
		}

	}
});

	//programs dropdown menu
			final String[] prgms = {"A","B","C","D"};
			// Program spinner adapter. Its getDropDownView calls CustomArrayAdapter's version,
			// which returns white text, then forces each drop-down row to 60 by 100 pixels.
			CustomArrayAdapter<String> adapter = new CustomArrayAdapter<String>(delegate, prgms) {

				@Override
				public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {

					View view = super.getDropDownView(position, convertView,
							parent);

					view.setVisibility(view.VISIBLE);
					ViewGroup.LayoutParams params = view.getLayoutParams();
					params.height = 60; //this is in pixels
					params.width = 100;
					view.setLayoutParams(params);
					return view;

				}
			};
			// The resource is passed to ArrayAdapter, but CustomArrayAdapter.getDropDownView
			// builds rows with getView, so drop-down rows come from the spinner item layout.
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			holder.programs.setAdapter(adapter);

			// Spinner.setDropDownWidth exists from API level 16, so older versions keep the
			// default width.
			if (Build.VERSION.SDK_INT >= 16) {
				holder.programs.setDropDownWidth(100);

			}




			// On each pick the closed spinner's text is made white and the letter is stored in the
			// shared selection field; nothing is sent until a program button is pressed.
			holder.programs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapter, View v, int pos, long id) {

							((TextView) adapter.getChildAt(0)).setTextColor(Color.WHITE);
							selection = prgms[pos];


					}

				@Override
				public void onNothingSelected(AdapterView<?> adapter) {

				}
			});

			// Maps the stored letter to an index 0 to 3, then to program number 1 to 4: "C" gives
			// index 2 and prgmNum 3. An empty selection matches no case, so prgmNum keeps its last
			// value.
			int prgmSel = -1;
			switch(selection) {
				case "A":
					prgmSel = 0;
					break;
				case "B":
					prgmSel = 1;
					break;
				case "C":
					prgmSel = 2;
					break;
				case "D":
					prgmSel = 3;
					break;
			}

			switch (prgmSel) {
				case 0:
					prgmNum = 1;
					break;
				case 1:
					prgmNum = 2;
					break;
				case 2:
					prgmNum = 3;
					break;
				case 3:
					prgmNum = 4;
					break;
			}
			// Restores the spinner to the stored program, so a redraw does not jump back to the
			// first item.
			holder.programs.setSelection(prgmNum-1);

			//program on/off
			holder.programOff.setTag(holder);
			holder.programOff.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SprinklerControllerViewHolder holder = (SprinklerControllerViewHolder)v.getTag();
					// Sends the shared prgmNum, the last program picked on this page, for the row
					// the button belongs to.
					delegate.getCurrentDataController().programOff(holder.position,prgmNum);
				}
			});

			holder.programOnAdvance.setTag(holder);
			holder.programOnAdvance.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SprinklerControllerViewHolder holder = (SprinklerControllerViewHolder)v.getTag();
					// Looks the controller up by the current page rather than through
					// getCurrentDataController, then redraws.
					delegate.getCompDataControllers().get(delegate.getCurrentPage()).programOnAdvance(holder.position,prgmNum);
					currentAdapter.notifyDataSetChanged();
				}
			});


			//station select dropdown menu
			if (selectionx==null)
			{
				// Null becomes an empty string so the equals test further down can run.
				selectionx="";
			}
			// Station choices 1 to 10, matching the ten station rows shown above.
			final String[] stations = {"1","2","3","4","5","6","7","8","9","10"};
			// Same sizing override as the program spinner, over the station labels.
			CustomArrayAdapter<String> adapter1 = new CustomArrayAdapter<String>(delegate, stations) {

				@Override
				public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {

					View view = super.getDropDownView(position, convertView,
							parent);

					view.setVisibility(view.VISIBLE);
					ViewGroup.LayoutParams params = view.getLayoutParams();
					params.height = 60; //this is in pixels
					params.width = 100;
					view.setLayoutParams(params);
					return view;

				}
			};
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			holder.stations.setAdapter(adapter1);

			if (Build.VERSION.SDK_INT >= 16) {
				holder.stations.setDropDownWidth(100);

			}

			// Centers the closed station spinner's text.
			holder.stations.setGravity(Gravity.CENTER);
			// Stores the picked station as a string; it becomes stationNum on the next bind.
			holder.stations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapter, View v, int pos, long id) {

					((TextView) adapter.getChildAt(0)).setTextColor(Color.WHITE);
					selectionx = stations[pos];


				}

				@Override
				public void onNothingSelected(AdapterView<?> adapter) {

				}
			});
			// selectionx turns into stationNum only when non-empty; "7" gives 7. While empty,
			// stationNum keeps its value, which starts at 0.
			if (!selectionx.equals("")){
				stationNum = Integer.parseInt(selectionx);
			}
			// Index is one less than the station number, so station 7 selects item 6.
			holder.stations.setSelection(stationNum-1);

			//station run time up/down
			holder.stationTime.setText(String.valueOf(mins));
			holder.up.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// mins is a fragment field, so every irrigation row on this page sees the new
					// value after the redraw.
					++mins;
					ComponentAdapter.this.adapter.notifyDataSetChanged();
				}
			});

			holder.down.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					--mins;
					ComponentAdapter.this.adapter.notifyDataSetChanged();
				}
			});

			//station on button
			holder.stationOn.setTag(holder);
			holder.stationOn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SprinklerControllerViewHolder holder = (SprinklerControllerViewHolder)v.getTag();
					// Starts stationNum for mins minutes on this row's controller, then redraws.
					delegate.getCompDataControllers().get(delegate.getCurrentPage()).stationOn(holder.position,stationNum,mins);
					currentAdapter.notifyDataSetChanged();

				}
			});



			return view;
		}

		/**
		 * Builds a thermostat row: header with inside and outside temperature, a set point with up
		 * and down buttons, heat/cool/fan indicators, and optional panels for an aux sensor, heat
		 * and fan modes, hold, seven-day program, filter reset and today/yesterday highs and lows,
		 * each shown by its component flag.
		 */
		private View thermostatView(int position, View convertView, ViewGroup parent) {
			ThermostatViewHolder holder;

			View view;
			// Inflate once and cache every control; the optional panels stay in the layout and are
			// shown or hidden on each bind.
			if (convertView == null) {
				holder = new ThermostatViewHolder();
				view = vi.inflate(R.layout.list_item_thermostat, parent, false);
				holder.header = (LinearLayout)view.findViewById(R.id.header);
				holder.nameText = (TextView) view.findViewById(R.id.component_name);
				holder.insideTempLabel = (TextView) view.findViewById(R.id.inside_temp_label);
				holder.outsideTempLabel = (TextView) view.findViewById(R.id.outside_temp_label);
				holder.errorIcon = (ImageView) view.findViewById(R.id.error_icon);
				holder.compIcon = (ImageView) view.findViewById(R.id.comp_icon);
				holder.setTempField = (TextView) view.findViewById(R.id.set_temp_field);
				holder.up = (ImageButton) view.findViewById(R.id.temperature_up);
				holder.down = (ImageButton) view.findViewById(R.id.temperature_down);
				holder.fanState = (ImageView) view.findViewById(R.id.fan_state);
				holder.heatState = (ImageView) view.findViewById(R.id.heat_state);
				holder.coolState = (ImageView) view.findViewById(R.id.cool_state);
				holder.program = (Button) view.findViewById(R.id.program_button);

				holder.auxTempLabel = (TextView) view.findViewById(R.id.aux_temp_label);
				holder.auxTempField = (TextView) view.findViewById(R.id.aux_temp_field);

				holder.auxTempLayout = (LinearLayout) view.findViewById(R.id.aux_temp_layout);
				holder.heatModeLayout = (LinearLayout) view.findViewById(R.id.heat_mode_layout);
				holder.heatOff = (Button) view.findViewById(R.id.heat_mode_off);
				holder.heatHeat = (Button) view.findViewById(R.id.heat_mode_heat);
				holder.heatCool = (Button) view.findViewById(R.id.heat_mode_cool);
				holder.heatAuto = (Button) view.findViewById(R.id.heat_mode_auto);
				holder.fanOn = (Button) view.findViewById(R.id.fan_mode_on);
				holder.fanAuto = (Button) view.findViewById(R.id.fan_mode_auto);
				holder.fanModeLayout = (LinearLayout) view.findViewById(R.id.fan_mode_layout);
				holder.hold = (Button) view.findViewById(R.id.hold_button);
				holder.holdState = (TextView) view.findViewById(R.id.hold_text);

				holder.resetFilter = (Button) view.findViewById(R.id.reset_filter_button);
				holder.changeFilterTime = (TextView) view.findViewById(R.id.filter_time);

				holder.todayHighText = (TextView) view.findViewById(R.id.today_high_text);
				holder.todayHighTime = (TextView) view.findViewById(R.id.today_high_time);
				holder.todayLowText = (TextView) view.findViewById(R.id.today_low_text);
				holder.todayLowTime = (TextView) view.findViewById(R.id.today_low_time);
				holder.todayLayout= (LinearLayout) view.findViewById(R.id.thermostat_today_layout);

				holder.yesterdayLayout= (LinearLayout) view.findViewById(R.id.thermostat_yesterday_layout);
				holder.yesterdayHighText = (TextView) view.findViewById(R.id.yesterday_high_text);
				holder.yesterdayHighTime = (TextView) view.findViewById(R.id.yesterday_high_time);
				holder.yesterdayLowText = (TextView) view.findViewById(R.id.yesterday_low_text);
				holder.yesterdayLowTime = (TextView) view.findViewById(R.id.yesterday_low_time);

				holder.filterLayout = (LinearLayout) view.findViewById(R.id.filter_layout);


				holder.contents = (LinearLayout) view.findViewById(R.id.thermostat_content);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ThermostatViewHolder)view.getTag();
			}
			// Kept current for the header and button listeners, which act by position.
			holder.position = position;
			// nameText
			holder.nameText.setText(compAtIndex.name);

			// compIcon
			if(!compAtIndex.device.error)
			{
				if(compAtIndex.onIcon == null)
					compAtIndex.setIcon(activity);
				holder.compIcon.setImageDrawable(compAtIndex.onIcon);
			}

			// header color
			GradientDrawable headerBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { compAtIndex.compColor, darken(compAtIndex.compColor) });
			int CornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
			if(!compAtIndex.contentsHidden && compAtIndex.hasContentsView)
			{
				headerBackground.setCornerRadii(new float[]{CornerRadius,CornerRadius,CornerRadius,CornerRadius,0,0,0,0});
			}
			else
			{
				headerBackground.setCornerRadius(CornerRadius);
			}
			holder.header.setBackgroundDrawable(headerBackground);

			double darkness = 1 - (0.299 * Color.red(compAtIndex.compColor) + 0.587 * Color.green(compAtIndex.compColor) + 0.114 * Color.blue(compAtIndex.compColor)) / 255;
			if(darkness<0.4){ // It's a light color

				holder.nameText.setTextColor(Color.BLACK);
			}
			else{
				holder.nameText.setTextColor(Color.WHITE);
			}

			// errorIcon
			if (!compAtIndex.device.error && networkConnectivity) {
				// errorIcon
				holder.errorIcon.setVisibility(View.GONE);
			} else {
				// Error or lost network shows the error icon, hides the contents and blanks both
				// temperature labels, then returns.
				holder.errorIcon.setVisibility(View.VISIBLE);
				holder.compIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.error_icon, null));
				holder.contents.setVisibility(View.GONE);
				holder.insideTempLabel.setText("");
				holder.outsideTempLabel.setText("");
				return view;
			}

			// An empty set point becomes "75" on the component itself, so the field and the
			// up/down steps always have a number to parse.
			if(compAtIndex.set.equals(""))
				compAtIndex.set = "75";
			// The holder's copy is reloaded from the component on every bind; since each press
			// redraws the list, the next press steps from whatever the component holds then.
			holder.setTemp = compAtIndex.set;

			// temperature text
			holder.header.setTag(holder);
			holder.header.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ThermostatViewHolder holder = (ThermostatViewHolder)v.getTag();

					delegate.getCurrentDataController().showHideContents(holder.position);

					currentAdapter.notifyDataSetChanged();
				}
			});

			// Header temperature labels follow the same light/dark rule as the name.
			if(darkness<0.4){
				holder.insideTempLabel.setTextColor(Color.BLACK);
				holder.outsideTempLabel.setTextColor(Color.BLACK);
			}
			else{
				holder.insideTempLabel.setTextColor(Color.WHITE);
				holder.outsideTempLabel.setTextColor(Color.WHITE);
			}

			if(!compAtIndex.device.error)
			{
			// Inactive rows show loading and an hourglass. Active rows show inside and outside
			// readings, unless outdoor is "x.x", in which case only the inside value shows,
			// stretched to the header's height.
			if(!compAtIndex.compIsActive)
			{
				holder.insideTempLabel.setText(R.string.loading);
				holder.insideTempLabel.setTextColor(Color.GRAY);
				holder.outsideTempLabel.setText("");
				holder.compIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.hourglass, null));
			} else if(!compAtIndex.outdoor.equals("x.x")) {
				holder.insideTempLabel.setText(String.format("Inside: %s°%s", compAtIndex.indoor, compAtIndex.units));
				// An outdoor value starting with H is humidity: "H45" shows as "Outside: 45%RH".
				if (compAtIndex.outdoor.startsWith("H"))
					holder.outsideTempLabel.setText(String.format("Outside: %s%%RH", compAtIndex.outdoor.substring(1)));
				else
					holder.outsideTempLabel.setText(String.format("Outside: %s°%s", compAtIndex.outdoor, compAtIndex.units));

			} else {
				holder.insideTempLabel.setText(String.format("%s°%s", compAtIndex.indoor, compAtIndex.units));
				// These layout changes are made on the holder's views, which keep them when
				// recycled.
				LinearLayout.LayoutParams mParam = (LinearLayout.LayoutParams) holder.insideTempLabel.getLayoutParams();
				mParam.height = LinearLayout.LayoutParams.MATCH_PARENT;
				holder.insideTempLabel.setLayoutParams(mParam);
				holder.insideTempLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				holder.insideTempLabel.setTextSize(16);
				holder.outsideTempLabel.setVisibility(View.GONE);
			}
			}

			// setTempField
			if(compAtIndex.compIsActive) {
				// Inactive components show "--" with the unit and the hourglass icon in place of
				// the set point.
				holder.setTempField.setText(String.format("%s°%s", compAtIndex.set, compAtIndex.units));
				holder.compIcon.setImageDrawable(compAtIndex.onIcon);
			}else{
				holder.setTempField.setText(String.format("--°%s", compAtIndex.units));
				holder.compIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.hourglass, null));
			}

			// Collapsed rows return here, so the contents listeners are attached only while
			// expanded.
			if(compAtIndex.contentsHidden){
				holder.contents.setVisibility(View.GONE);
				return view;
			}

			// content view
			holder.contents.setVisibility(View.VISIBLE);

			// up or down button
			holder.up.setTag(holder);
			holder.up.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ThermostatViewHolder holder = (ThermostatViewHolder)v.getTag();
			        // Steps as a double and rebuilds the string, so "75" becomes "76.0", and that
			        // string is what is sent to setTemp.
			        holder.setTemp = (Double.parseDouble(holder.setTemp) + 1) + "";
					delegate.getCurrentDataController().setTemp(holder.position, holder.setTemp);
					adapter.notifyDataSetChanged();
				}
			});

			holder.down.setTag(holder);
			holder.down.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ThermostatViewHolder holder = (ThermostatViewHolder)v.getTag();
					holder.setTemp = (Double.parseDouble(holder.setTemp) - 1) + "";
					// Down mirrors up: "75" becomes "74.0".
					delegate.getCurrentDataController().setTemp(holder.position, holder.setTemp);
					adapter.notifyDataSetChanged();
				}
			});

			// fan
			if(compAtIndex.fan)
				holder.fanState.setVisibility(View.VISIBLE);
			else
				holder.fanState.setVisibility(View.INVISIBLE);

			// heat cool
			if(compAtIndex.heat)
			{
				// Heat takes precedence: if both heat and cool are set, only the heat icon shows.
				holder.heatState.setVisibility(View.VISIBLE);
				holder.coolState.setVisibility(View.INVISIBLE);
			}
			else if(compAtIndex.cool)
			{
				holder.coolState.setVisibility(View.VISIBLE);
				holder.heatState.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.heatState.setVisibility(View.INVISIBLE);
				holder.coolState.setVisibility(View.INVISIBLE);
			}

            // auxTempLayout
            if(compAtIndex.showExtraSensor)
            {
                // The aux row shows the sensor name and either humidity or temperature.
                holder.auxTempLayout.setVisibility(View.VISIBLE);

                holder.auxTempLabel.setText(String.format("%s: ", compAtIndex.auxName));

                // A null aux value becomes an empty string so the startsWith check below can run.
                if(compAtIndex.aux == null)
                    compAtIndex.aux = "";

                // As with outdoor, a leading H marks humidity: "H52" shows as 52%RH.
                if(compAtIndex.aux.startsWith("H")){
                    holder.auxTempField.setText(String.format("%s%%RH", compAtIndex.aux.substring(1)));
                }else{
                    holder.auxTempField.setText(String.format("%s°%s", compAtIndex.aux, compAtIndex.units));
                }
                holder.auxTempField.setTextColor(Color.argb(192, 0, 140, 197));
            }
            else
            {
                holder.auxTempLayout.setVisibility(View.GONE);
            }

            // heatModeLayout
            if(compAtIndex.showHeatModeSettings)
            {
                holder.heatModeLayout.setVisibility(View.VISIBLE);
				// All four mode buttons are reset to the unselected style first, so a recycled row
				// does not keep an earlier highlight.
				holder.heatOff.setBackgroundResource(R.drawable.button_border_left);
				holder.heatOff.setTextColor(Color.argb(192, 0, 140, 197));
				holder.heatHeat.setBackgroundResource(R.drawable.button_border);
				holder.heatHeat.setTextColor(Color.argb(192, 0, 140, 197));
				holder.heatCool.setBackgroundResource(R.drawable.button_border);
				holder.heatCool.setTextColor(Color.argb(192, 0, 140, 197));
                holder.heatAuto.setBackgroundResource(R.drawable.button_border_right);
				holder.heatAuto.setTextColor(Color.argb(192, 0, 140, 197));
                // Only an active component highlights its mode, 0 to 3 for off, heat, cool and
                // auto; any other value leaves all four unselected.
                if(compAtIndex.compIsActive) {
                    if (compAtIndex.heatMode == 0) {
                        holder.heatOff.setBackgroundResource(R.drawable.left_selected);
                        holder.heatOff.setTextColor(ContextCompat.getColor(activity, R.color.white));
                    }
                    else if (compAtIndex.heatMode == 1) {
                        holder.heatHeat.setBackgroundResource(R.drawable.center_selected);
                        holder.heatHeat.setTextColor(ContextCompat.getColor(activity, R.color.white));
                    }
                    else if (compAtIndex.heatMode == 2) {
                        holder.heatCool.setBackgroundResource(R.drawable.center_selected);
                        holder.heatCool.setTextColor(ContextCompat.getColor(activity, R.color.white));
                    }
                    else if (compAtIndex.heatMode == 3) {
                        holder.heatAuto.setBackgroundResource(R.drawable.right_selected);
                        holder.heatAuto.setTextColor(ContextCompat.getColor(activity, R.color.white));
                    }
                }
            }
            else
            {
                holder.heatModeLayout.setVisibility(View.GONE);
            }

            // heat/cool mode buttons
			holder.heatOff.setTag(holder);
			holder.heatOff.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ThermostatViewHolder holder = (ThermostatViewHolder)v.getTag();
					// Mode buttons send the mode number by position and do not redraw; the new
					// mode shows once the controller updates the component and the next refresh
					// runs.
					delegate.getCurrentDataController().setHeatMode(holder.position, 0);
				}
			});

			holder.heatHeat.setTag(holder);
			holder.heatHeat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ThermostatViewHolder holder = (ThermostatViewHolder)v.getTag();
					delegate.getCurrentDataController().setHeatMode(holder.position, 1);
				}
			});

			holder.heatCool.setTag(holder);
			holder.heatCool.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ThermostatViewHolder holder = (ThermostatViewHolder)v.getTag();
					delegate.getCurrentDataController().setHeatMode(holder.position, 2);
				}
			});

			holder.heatAuto.setTag(holder);
			holder.heatAuto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ThermostatViewHolder holder = (ThermostatViewHolder)v.getTag();
					delegate.getCurrentDataController().setHeatMode(holder.position, 3);
				}
			});

            // fanModeLayout
            if(compAtIndex.showFanModeSettings)
            {
                holder.fanModeLayout.setVisibility(View.VISIBLE);
				// Both fan buttons are reset before fanMode 0 or 1 highlights one of them.
				holder.fanOn.setBackgroundResource(R.drawable.button_border_left);
				holder.fanOn.setTextColor(Color.argb(192, 0, 140, 197));
				holder.fanAuto.setBackgroundResource(R.drawable.button_border_right);
				holder.fanAuto.setTextColor(Color.argb(192, 0, 140, 197));
                if(compAtIndex.compIsActive) {
                    if (compAtIndex.fanMode == 0) {
                        holder.fanOn.setBackgroundResource(R.drawable.left_selected);
                        holder.fanOn.setTextColor(ContextCompat.getColor(activity, R.color.white));
                    }
                    else if (compAtIndex.fanMode == 1) {
                        holder.fanAuto.setBackgroundResource(R.drawable.right_selected);
						holder.fanAuto.setTextColor(ContextCompat.getColor(activity, R.color.white));
                    }
                }
            }
            else if(compAtIndex.showHoldSettings || compAtIndex.show7DaySettings)
            {
                // INVISIBLE keeps the fan panel's space in the layout while the hold or seven-day
                // controls are shown; GONE below removes it.
                holder.fanModeLayout.setVisibility(View.INVISIBLE);
            }
            else
            {
                holder.fanModeLayout.setVisibility(View.GONE);
            }

            // fan mode buttons
			holder.fanOn.setTag(holder);
			holder.fanOn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ThermostatViewHolder holder = (ThermostatViewHolder)v.getTag();
					// Fan mode 0 or 1 is sent by position, with no redraw.
					delegate.getCurrentDataController().setFanMode(holder.position, 0);
				}
			});

			holder.fanAuto.setTag(holder);
			holder.fanAuto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ThermostatViewHolder holder = (ThermostatViewHolder)v.getTag();
					delegate.getCurrentDataController().setFanMode(holder.position, 1);
				}
			});

            // hold button
            if(compAtIndex.showHoldSettings)
            {
                holder.hold.setVisibility(View.VISIBLE);
                holder.hold.setTextColor(Color.argb(192, 0, 140, 197));
                holder.hold.setTag(holder);
                holder.hold.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThermostatViewHolder holder = (ThermostatViewHolder)v.getTag();
						// Hold is sent for the row's position; the hold label below reflects
						// compAtIndex.hold as of this bind.
						delegate.getCurrentDataController().setHold(holder.position);
                    }
                });

                if(compAtIndex.hold) {
                    holder.holdState.setVisibility(View.VISIBLE);
                    holder.holdState.setText(R.string.hold);
                    holder.holdState.setTextColor(Color.YELLOW);
                }
                else {
                    holder.holdState.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                holder.hold.setVisibility(View.GONE);
            }

			// edit 7 day settings
			if(compAtIndex.show7DaySettings) {
				holder.program.setVisibility(View.VISIBLE);
				holder.program.setTextColor(Color.argb(192, 0, 140, 197));
				holder.program.setTag(holder);
				holder.program.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The flag on the delegate is cleared before another activity is started.
						delegate.toBackground = false;

						ThermostatViewHolder holder = (ThermostatViewHolder) v.getTag();

						// The component is looked up again from the current page's list, so the
						// device set is the one at this row's position when clicked.
						Component component = delegate.getCompDataControllers().get(delegate.getCurrentPage()).componentList.get(holder.position);
						// The schedule editor reads its target device from the delegate, so the
						// device must be set before the activity starts.
						delegate.setCurrentDevice(component.device);
						Intent i = new Intent(activity, EditSevenActivity.class);
						startActivity(i);
						activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					}
				});
			}
			else
			{
				holder.program.setVisibility(View.GONE);
			}

			// reset filter
			if(compAtIndex.showFilterSettings)
			{
				// The filter panel shows the days until change as text; reset sends by position
				// without redrawing.
				holder.filterLayout.setVisibility(View.VISIBLE);
				holder.resetFilter.setVisibility(View.VISIBLE);
				holder.resetFilter.setTextColor(Color.argb(192, 0, 140, 197));
				holder.resetFilter.setTag(holder);
				holder.resetFilter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ThermostatViewHolder holder = (ThermostatViewHolder)v.getTag();
						delegate.getCurrentDataController().resetFilter(holder.position);
					}
				});

	  			// update change filter time field
				holder.changeFilterTime.setText(String.format("%s days", compAtIndex.filterChange));
			}
			else
			{
				holder.filterLayout.setVisibility(View.GONE);
				holder.resetFilter.setVisibility(View.GONE);
			}

            // todayLayout
            if(compAtIndex.showTodayHighLow)
            {
                // High and low values use the temperature unit, with their times shown as given.
                holder.todayLayout.setVisibility(View.VISIBLE);
                holder.todayHighText.setText(String.format("%s°%s", compAtIndex.highT, compAtIndex.units));
                holder.todayHighTime.setText(compAtIndex.highDateT);
                holder.todayLowText.setText(String.format("%s°%s", compAtIndex.lowT, compAtIndex.units));
			    holder.todayLowTime.setText(compAtIndex.lowDateT);
            }
            else
            {
                holder.todayLayout.setVisibility(View.GONE);
            }

            // yesterdayLayout
            if(compAtIndex.showYesterdayHighLow)
            {
                // Same layout for yesterday's values.
                holder.yesterdayLayout.setVisibility(View.VISIBLE);
                holder.yesterdayHighText.setText(String.format("%s°%s", compAtIndex.highY, compAtIndex.units));
                holder.yesterdayHighTime.setText(compAtIndex.highDateY);
                holder.yesterdayLowText.setText(String.format("%s°%s", compAtIndex.lowY, compAtIndex.units));
                holder.yesterdayLowTime.setText(compAtIndex.lowDateY);
            }
            else
            {
                holder.yesterdayLayout.setVisibility(View.GONE);
            }

			return view;
		}
		
		/**
		 * Builds the shared rows: links, status rows, relays with zero, one or two buttons, inputs
		 * and external variables. The layout and holder fields are chosen by view type at
		 * inflation, then the common header, icon and status text are bound, followed by
		 * type-specific buttons, events, pulse, header toggling, input count and error state.
		 */
		private View holderView(int position, View convertView, ViewGroup parent){
			final ViewHolder holder;
			// The type decides which layout is inflated and which holder fields exist, so fields
			// for other types stay null for this holder.
			int type = getItemViewType(position);
			View view;
			if (convertView == null) {
				holder = new ViewHolder();
				switch (type) {
					case TYPE_LINK:
						// Link rows bind only the icon, so their holder has no error icon.
						view = vi.inflate(R.layout.list_item_link, parent, false);
						holder.compIcon=(ImageView)view.findViewById(R.id.comp_icon);
						break;
					case TYPE_STATUS:
						view = vi.inflate(R.layout.list_item_status, parent, false);
						holder.errorIcon=(ImageView)view.findViewById(R.id.error_icon);
						holder.compIcon=(ImageView)view.findViewById(R.id.comp_icon);
						break;
					case TYPE_RELAY_0:
						// Relay rows with 0, 1 and 2 buttons use separate layouts and all carry
						// pulse, events and error views.
						view = vi.inflate(R.layout.list_item_relay1, parent, false);
						holder.pulse = (Button)view.findViewById(R.id.button_pulse);
						holder.compIcon=(ImageView)view.findViewById(R.id.comp_icon);
						holder.errorIcon=(ImageView)view.findViewById(R.id.error_icon);
						holder.events=(Button)view.findViewById(R.id.button_events);
	                    break;
					case TYPE_RELAY_1:
						view = vi.inflate(R.layout.list_item_relay2, parent, false);
						holder.onOff = (Button)view.findViewById(R.id.button_onOff);
						holder.pulse = (Button)view.findViewById(R.id.button_pulse);
						holder.compIcon = (ImageView)view.findViewById(R.id.comp_icon);
						holder.errorIcon=(ImageView)view.findViewById(R.id.error_icon);
						holder.events=(Button)view.findViewById(R.id.button_events);
						break;
					case TYPE_RELAY_2:
						view = vi.inflate(R.layout.list_item_relay4, parent, false);
						holder.events=(Button)view.findViewById(R.id.button_events);
						holder.on = (Button)view.findViewById(R.id.button_on);
	                    holder.off = (Button)view.findViewById(R.id.button_off);
	                    holder.pulse = (Button)view.findViewById(R.id.button_pulse);
	                    holder.compIcon = (ImageView)view.findViewById(R.id.comp_icon);
	                    holder.errorIcon=(ImageView)view.findViewById(R.id.error_icon);
						break;
					case TYPE_INPUT:
						view = vi.inflate(R.layout.list_item_input, parent, false);
	                    holder.compIcon = (ImageView)view.findViewById(R.id.comp_icon);
	                    holder.errorIcon=(ImageView)view.findViewById(R.id.error_icon);
	                    holder.inputCountLabel = (TextView)view.findViewById(R.id.input_count_label);
	                    holder.inputCount = (TextView)view.findViewById(R.id.input_count_text);
	                    break;
	                case TYPE_EXTERNAL_VARIABLE:
	                   // External variable rows inflate one layout holding every control set, then
	                   // hide all the groups and show one by variableType.
	                   view = vi.inflate(R.layout.list_item_external_variable, parent, false);
	                   holder.onOff = (Button)view.findViewById(R.id.button_on);
	                   holder.on = (Button)view.findViewById(R.id.button_on);
	                   holder.off = (Button)view.findViewById(R.id.button_off);
	                   holder.events = (Button)view.findViewById(R.id.button_events);
	                   holder.up = (ImageButton)view.findViewById(R.id.button_up);
	                   holder.down = (ImageButton)view.findViewById(R.id.button_down);
	                   holder.buttons = (LinearLayout)view.findViewById(R.id.buttons);
	                   holder.sliders = (LinearLayout)view.findViewById(R.id.slider_layout);
					   holder.buttons3 = (LinearLayout)view.findViewById(R.id.buttons3);
					   holder.buttons6 = (LinearLayout)view.findViewById(R.id.buttons6);
					   holder.b_one = (Button)view.findViewById(R.id.button_one);
					   holder.b_two = (Button)view.findViewById(R.id.button_two);
					   holder.b_three = (Button)view.findViewById(R.id.button_three);
					   holder.b_four = (Button)view.findViewById(R.id.button_four);
					   holder.b_five = (Button)view.findViewById(R.id.button_five);
					   holder.b_six = (Button)view.findViewById(R.id.button_six);
	                   holder.sliders.setVisibility(View.GONE);
	                   holder.buttons.setVisibility(View.GONE);
					   holder.buttons3.setVisibility(View.GONE);
					   holder.buttons6.setVisibility(View.GONE);
	                   // This setup runs only at inflation and writes to the component itself:
	                   // buttonCount 0 or an unknown variableType clears hasContentsView, and
	                   // types 0, 1 and 2 clear showEvents.
	                   if (compAtIndex.variableType == 0) {
	                      holder.up.setVisibility(View.INVISIBLE);
	                      holder.down.setVisibility(View.INVISIBLE);
	                      if (compAtIndex.buttonCount == 0) {
	                         compAtIndex.hasContentsView = false;
	                      } else if (compAtIndex.buttonCount == 1) {
	                         holder.onOff.setVisibility(View.VISIBLE);
	                      } else {
	                         holder.on.setVisibility(View.VISIBLE);
	                         holder.off.setVisibility(View.VISIBLE);
	                      }
	                      if (compAtIndex.showEvents)
	                         holder.events.setVisibility(View.VISIBLE);
	                      else
	                         holder.events.setVisibility(View.INVISIBLE);
	                      holder.sliders.setVisibility(View.GONE);
	                      compAtIndex.showEvents = false;
	                   } else if (compAtIndex.variableType == 1) {
	                      holder.on.setVisibility(View.INVISIBLE);
	                      holder.off.setVisibility(View.INVISIBLE);
	                      holder.up.setVisibility(View.VISIBLE);
	                      holder.down.setVisibility(View.VISIBLE);
	                      holder.sliders.setVisibility(View.GONE);
	                      compAtIndex.showEvents = false;
	                   } else if (compAtIndex.variableType == 2) {
	                      holder.slider = (SeekBar)view.findViewById(R.id.slider);
	                      holder.sliders.setVisibility(View.VISIBLE);
	                      holder.buttons.setVisibility(View.GONE);
	                      compAtIndex.showEvents = false;
						}
	                   else if (compAtIndex.variableType == 4) {
						   // For variableType 4, min holds the index of the last button to show:
						   // with min 2, buttons two and three stay visible, and five and six are
						   // hidden.
						   if (compAtIndex.min< 1){
							   holder.b_two.setVisibility(View.INVISIBLE);
						   }

						   if (compAtIndex.min< 2){
							   holder.b_three.setVisibility(View.INVISIBLE);
						   }
						   if (compAtIndex.min< 4){
							   holder.b_five.setVisibility(View.INVISIBLE);
						   }
						   if (compAtIndex.min< 5){
							   holder.b_six.setVisibility(View.INVISIBLE);
						   }
						   // With min 3 or more the second row of three buttons is shown as well.
						   if (compAtIndex.min< 3) {
							   holder.buttons3.setVisibility(View.VISIBLE);
						   }
						   else{
							   holder.buttons3.setVisibility(View.VISIBLE);
							   holder.buttons6.setVisibility(View.VISIBLE);
						   }
					   }
					   else{
	                      compAtIndex.hasContentsView = false;
	                   }
	                   holder.errorIcon=(ImageView)view.findViewById(R.id.error_icon);
	                   holder.compIcon=(ImageView)view.findViewById(R.id.comp_icon);
	                   break;
					default:
						// Any other view type reuses convertView, which is null on this path.
						view = convertView;
						break;
				}
				// Name and status are looked up whatever the layout; in layouts without these ids
				// the fields stay null.
				holder.nameText = (TextView) view.findViewById(R.id.component_name);
				holder.statusText = (TextView) view.findViewById(R.id.component_text);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder)view.getTag();
				// A holder marked changedView is discarded and the row rebuilt through getView
				// with no recycled view; the flag is reset first.
				if(holder.changedView) {
					holder.changedView = false;
					return getView(position,null,parent);
				}
			}

			// The header is looked up on every bind, since the inflation cases above do not store
			// it.
			holder.header = (LinearLayout)view.findViewById(R.id.header);
			holder.position = position;

			// header color
			GradientDrawable headerBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { compAtIndex.compColor, darken(compAtIndex.compColor) });
			// Same corner rule as the special rows: top corners only when the row has a contents
			// view and it is showing.
			int CornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
			if(!compAtIndex.contentsHidden && compAtIndex.hasContentsView)
			{
				headerBackground.setCornerRadii(new float[]{CornerRadius,CornerRadius,CornerRadius,CornerRadius,0,0,0,0});
			}
			else
			{
				headerBackground.setCornerRadius(CornerRadius);
			}
			holder.header.setBackgroundDrawable(headerBackground);

			if(holder.nameText != null){
			    holder.nameText.setText(compAtIndex.name);
			}

			// The cached icon is built once; the status logic below may replace the displayed
			// drawable for this bind.
			if(compAtIndex.onIcon == null) {
				compAtIndex.setIcon(activity);
			}
			holder.compIcon.setImageDrawable(compAtIndex.onIcon);

			// Same luma rule as the other rows; the statusText branch below reuses darkness for
			// some types.
			double darkness = 1 - (0.299 * Color.red(compAtIndex.compColor) + 0.587 * Color.green(compAtIndex.compColor) + 0.114 * Color.blue(compAtIndex.compColor)) / 255;
			if(darkness<0.4){ // It's a light color
				holder.nameText.setTextColor(Color.BLACK);
			}
			else{
				holder.nameText.setTextColor(Color.WHITE);
			}

			// Skipped when the layout has no component_text view.
			if(holder.statusText != null) {
				if(!compAtIndex.showStatus)
					holder.statusText.setVisibility(View.INVISIBLE);
				else
					holder.statusText.setVisibility(View.VISIBLE);
				holder.statusText.setTextColor(Color.GRAY);
            	// A null unit becomes an empty string so the equals checks and string formats
            	// below can run.
            	if(compAtIndex.units == null)
            		compAtIndex.units = "";
            	// Device rows show no status text.
            	if (compAtIndex.isDevice()) {
				   holder.statusText.setText("");
	            }
	            else if (compAtIndex.isType("Relay") || compAtIndex.isType("Digital I/O") 
	            || (((compAtIndex.isType("External Variable")||compAtIndex.isType("Register")) && compAtIndex.variableType == 0))
	            ||compAtIndex.isType("Input") || compAtIndex.isAnalogDigital()) {
	               // For variable, register and analog output rows, relayState is derived from the
	               // reading truncated to int: "3.7" gives true, "0.5" gives false, and an
	               // unparsable reading gives false. An empty reading leaves relayState as it was.
	               if ((compAtIndex.isType("External Variable")||compAtIndex.isType("Register")||compAtIndex.isType("Analog Output")) && !compAtIndex.reading.equals("")){
	            	try{
	            	   double reading = Float.parseFloat(compAtIndex.reading);
	                  compAtIndex.relayState = (((int)reading) != 0);
	            	}catch(Exception e){
	            		compAtIndex.relayState = false;
	            	}
	               }
	               // Drawable table indexed by icon1 for the on state and icon2 for the off state,
	               // mostly in on/off pairs. Both indexes must fall within its 19 entries.
	               int[] r  = {R.drawable.green_button, R.drawable.red_button, R.drawable.on_button, R.drawable.off_button,
	                        R.drawable.lightbulb_on, R.drawable.lightbulb_off, R.drawable.lightbulbon, R.drawable.lightbulboff,
	                        R.drawable.lock_open, R.drawable.lock_closed, R.drawable.unlocked, R.drawable.locked,
	                        R.drawable.bell_ringing, R.drawable.bell, R.drawable.switch_on, R.drawable.switch_off,
	                        R.drawable.irrigation_on, R.drawable.irrigation_off, R.drawable.camera_button};
	               
	            	if(compAtIndex.relayState) {
						holder.statusText.setText(compAtIndex.ONText);
						holder.statusText.setTextColor(compAtIndex.onTextColor);
	            		holder.compIcon.setImageDrawable(ContextCompat.getDrawable(activity,r[compAtIndex.icon1]));
	            	}
	            	else {
		               holder.statusText.setText(compAtIndex.OFFText);
		            	holder.statusText.setTextColor(compAtIndex.offTextColor);
	            		holder.compIcon.setImageDrawable(ContextCompat.getDrawable(activity, r[compAtIndex.icon2]));
	            	}
	               // A reading of exactly "xx" replaces the on/off text with the raw reading in
	               // gray.
	               if(compAtIndex.reading.equals("xx")){
	            		   holder.statusText.setText(compAtIndex.reading);
	            		   holder.statusText.setTextColor(Color.GRAY);
	            	   }
	            }
	            else if (compAtIndex.isType("Temperature/Humidity Sensor") || compAtIndex.isType("Digital Temperature Sensor")) {
                    // H or RH units show the reading as relative humidity, F or C with a degree
                    // sign, and any other unit after a space.
                    if(compAtIndex.units.equals("H") || compAtIndex.units.equals("RH"))
                       holder.statusText.setText(String.format("%s %%RH", compAtIndex.reading));
                    else if (compAtIndex.units.equals("F") || compAtIndex.units.equals("C"))
                       holder.statusText.setText(String.format("%s °%s", compAtIndex.reading, compAtIndex.units));
                    else
                       holder.statusText.setText(String.format("%s %s", compAtIndex.reading, compAtIndex.units));
                    holder.statusText.setTextColor(compAtIndex.onTextColor);
                    if(compAtIndex.readingAlarm == null)
                    	compAtIndex.readingAlarm = "0";
                    // Alarm values 1, 2 and 3 turn the text red and put "Alarm N" on a first line
                    // above the reading; null was mapped to "0" just above.
                    if(compAtIndex.readingAlarm.equals("1") || compAtIndex.readingAlarm.equals("2") || compAtIndex.readingAlarm.equals("3")){
                       holder.statusText.setTextColor(Color.RED);
                       holder.statusText.setMaxLines(2);
                    	if(compAtIndex.units.equals("H") || compAtIndex.units.equals("RH"))
 		               holder.statusText.setText(String.format("Alarm %s\n%s %%RH", compAtIndex.readingAlarm, compAtIndex.reading));
 		              else if (compAtIndex.units.equals("F") || compAtIndex.units.equals("C"))
 		           	   holder.statusText.setText(String.format("Alarm %s\n%s°%s", compAtIndex.readingAlarm, compAtIndex.reading, compAtIndex.units));
 		              else
 		                 holder.statusText.setText(String.format("Alarm %s\n%s %s", compAtIndex.readingAlarm, compAtIndex.reading,
 		                          compAtIndex.units));
                    }
                }
                else if (compAtIndex.isType("Analog Input") || compAtIndex.isType("Frequency Input") || compAtIndex.isType("Counter")
                         || compAtIndex.isType("Supply Voltage") || compAtIndex.isType("External Variable") || compAtIndex.isType("Analog Output")
                         || compAtIndex.isType("Thermocouple") || compAtIndex.isType("Input High Time") || compAtIndex.isType("Input On Time")
                         || compAtIndex.isType("Register") || compAtIndex.isType("Timer") || compAtIndex.isType("Input Count")) {
                    // Numeric types start from "reading unit"; the checks below may replace the
                    // text or color.
                    holder.statusText.setText(String.format("%s %s", compAtIndex.reading, compAtIndex.units));
		            if (compAtIndex.isZWave) {
		               try {
		                  float reading = Float.parseFloat(compAtIndex.reading);
		                  
		                  // Z-Wave readings equal to min or max show as off and on; other values
		                  // drop ".00", so "42.00" shows "42". An unparsable reading keeps the
		                  // plain text.
		                  if (reading == compAtIndex.min)
		                     holder.statusText.setText(R.string.off);
		                  else if (reading == compAtIndex.max)
		                     holder.statusText.setText(R.string.on);
		                  else { // drop a trailing .00
		                     holder.statusText.setText(compAtIndex.reading.replace(".00", ""));
		                  }
		               } catch (Exception e) { }
		            }
		            if((compAtIndex.isType("External Variable")||compAtIndex.isType("Register") || compAtIndex.isType("Analog Output")) && compAtIndex.variableType > 0) {
		               // Configured variables, registers and analog outputs take their icon from
		               // this table by icon1, which must be below its 12 entries.
		               Integer[] r  = {R.drawable.ekg, R.drawable.chart, R.drawable.chart_bar, R.drawable.gears,
		                        R.drawable.equalizer, R.drawable.settings, R.drawable.speaker, R.drawable.thermometer_red,
		                        R.drawable.clock, R.drawable.link, R.drawable.camera, R.drawable.timer};
		               holder.compIcon.setImageDrawable(ContextCompat.getDrawable(activity,r[compAtIndex.icon1]));
		            }
		            if (compAtIndex.isType("Thermocouple") && (compAtIndex.units.equals("F") || compAtIndex.units.equals("C"))) {
		               holder.statusText.setText(String.format("%s °%s", compAtIndex.reading, compAtIndex.units));
		            }
		            if (compAtIndex.isType("Analog Input")) {
		               // An X-4 device's analog input with controlType 4 is shown as on/off text
		               // and icons from relayState.
		               if (compAtIndex.device.type.startsWith("X-4")  && compAtIndex.controlType == 4) {
		                  if(compAtIndex.relayState) {
							  holder.statusText.setText(compAtIndex.ONText);
							  holder.statusText.setTextColor(compAtIndex.onTextColor);
							  holder.compIcon.setImageDrawable(compAtIndex.onIcon);
		                  }
			            	else {
				               holder.statusText.setText(compAtIndex.OFFText);
				            	holder.statusText.setTextColor(compAtIndex.offTextColor);
				            	holder.compIcon.setImageDrawable(compAtIndex.offIcon);
			            	}
		               } 
		            }
		            // This contrast color overrides the on/off colors set just above, so for types
		            // outside the next list the text ends up black or white.
		            if (darkness<0.4){ // It's a light color
		               holder.statusText.setTextColor(Color.BLACK);
		            }
		            else{
		               holder.statusText.setTextColor(Color.WHITE);
		            }

		            // For these types the text color is reset to onTextColor after the contrast
		            // rule.
		            if(compAtIndex.isType("External Variable") || compAtIndex.isType("Register") || compAtIndex.isType("Analog Output") || compAtIndex.isType("Supply Voltage") 
		               || compAtIndex.isType("Analog Input") || compAtIndex.isType("Frequency Input") || compAtIndex.isType("Temperature/Humidity Sensor")) {
		               holder.statusText.setTextColor(compAtIndex.onTextColor);
		            }
                }
				else if (compAtIndex.device.type.startsWith("X-320M")) {
					// X-320M devices of other types show the reading joined to the unit with no
					// space.
					holder.statusText.setText(String.format("%s%s", compAtIndex.reading, compAtIndex.units));
					holder.statusText.setTextColor(Color.WHITE);
				}
				else{
               	holder.statusText.setText("");
				}
            	// Inactive components always show loading, in gray with an hourglass, overriding
            	// everything above.
            	if(!compAtIndex.compIsActive){
        			holder.statusText.setText(R.string.loading);
        			holder.statusText.setTextColor(Color.GRAY);
        			holder.compIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.hourglass, null));
    			}
			}
			// Type-specific buttons; TYPE_LINK, TYPE_STATUS and TYPE_INPUT have none.
			switch (type) {
				case TYPE_RELAY_2:
		            // Looked up here if still null; the relay-4 layout binds on, off and events
		            // but not these.
		            if(holder.up == null)
		            {
		               holder.up = (ImageButton)view.findViewById(R.id.button_up);
		            }
		            holder.on.setText(compAtIndex.onButtonName);
		            holder.on.setTextColor(Color.BLUE);
		            holder.on.setTag(holder);
		            // On and off both call switchRelay with an explicit state and redraw.
		            holder.on.setOnClickListener(new View.OnClickListener() {
		               @Override
		               public void onClick(View v) {
		                  ViewHolder holder = (ViewHolder)v.getTag();
		               	delegate.getCompDataControllers().get(delegate.getCurrentPage()).switchRelay(holder.position, true);
		               	currentAdapter.notifyDataSetChanged();
		               }
		            });
		            if(holder.down == null)
		            {
		               holder.down = (ImageButton)view.findViewById(R.id.button_down);
		            }
		            holder.off.setText(compAtIndex.offButtonName);
		            holder.off.setTextColor(Color.BLUE);
		            holder.off.setTag(holder);
		            holder.off.setOnClickListener(new View.OnClickListener() {
		               @Override
		               public void onClick(View v) {
		                  ViewHolder holder = (ViewHolder)v.getTag();
		               	delegate.getCompDataControllers().get(delegate.getCurrentPage()).switchRelay(holder.position, false);
		               	currentAdapter.notifyDataSetChanged();
		               }
		            });
		            // Events visibility follows showEvents on every bind for two-button relays.
		            if(compAtIndex.showEvents == false) {
							holder.events.setVisibility(View.GONE);
		            }
		            else{
							holder.events.setVisibility(View.VISIBLE);
		            }
					break;

				case TYPE_RELAY_1:
		            holder.onOff.setText(compAtIndex.onOffButtonName);
		            holder.onOff.setTextColor(Color.BLUE);
		            holder.onOff.setTag(holder);
		            // buttonFunction 0 toggles through switchRelay(position), 1 always turns off,
		            // and any other value always turns on.
		            if(compAtIndex.buttonFunction == 0)
		            {
		               holder.onOff.setOnClickListener(new View.OnClickListener() {
		                  @Override
		                  public void onClick(View v) {
		                     ViewHolder holder = (ViewHolder)v.getTag();
		                  	delegate.getCompDataControllers().get(delegate.getCurrentPage()).switchRelay(holder.position);
		                  	currentAdapter.notifyDataSetChanged();
		                  }
		               });
		            }
		            else if (compAtIndex.buttonFunction == 1)
		            {
		               holder.onOff.setOnClickListener(new View.OnClickListener() {
		                  @Override
		                  public void onClick(View v) {
		                     ViewHolder holder = (ViewHolder)v.getTag();
		                  	delegate.getCompDataControllers().get(delegate.getCurrentPage()).switchRelay(holder.position, false);
		                  	currentAdapter.notifyDataSetChanged();
		                  }
		               });
		            }
		            else
		            {
		               holder.onOff.setOnClickListener(new View.OnClickListener() {
		                  @Override
		                  public void onClick(View v) {
		                     ViewHolder holder = (ViewHolder)v.getTag();
		                  	delegate.getCompDataControllers().get(delegate.getCurrentPage()).switchRelay(holder.position,true);
		                  	currentAdapter.notifyDataSetChanged();
		                  }
		               });
		            }
					break;
				case TYPE_RELAY_0:
		            // Zero-button relays only label their pulse button here; the pulse block below
		            // attaches the action.
		            holder.pulse.setText(compAtIndex.pulseButtonName);
		            holder.pulse.setTextColor(Color.RED);
					break;
				case TYPE_EXTERNAL_VARIABLE:
					// Every control group and button is hidden first, so a recycled row shows only
					// what this component's variableType asks for.
					holder.buttons.setVisibility(View.GONE);
					holder.sliders.setVisibility(View.GONE);
					holder.buttons3.setVisibility(View.GONE);
					holder.buttons6.setVisibility(View.GONE);
					holder.on.setVisibility(View.GONE);
					holder.onOff.setVisibility(View.GONE);
					holder.off.setVisibility(View.GONE);
					holder.up.setVisibility(View.GONE);
					holder.down.setVisibility(View.GONE);
					holder.b_one.setVisibility(View.INVISIBLE);
					holder.b_two.setVisibility(View.INVISIBLE);
					holder.b_three.setVisibility(View.INVISIBLE);
					holder.b_four.setVisibility(View.INVISIBLE);
					holder.b_five.setVisibility(View.INVISIBLE);
					holder.b_six.setVisibility(View.INVISIBLE);
					// variableType 0 shows one toggle button (buttonCount 1) or separate on/off
					// buttons (buttonCount 2), using switchVariable in place of switchRelay.
					if (compAtIndex.variableType == 0) {
						holder.buttons.setVisibility(View.VISIBLE);
						if (compAtIndex.buttonCount == 1) {
							holder.onOff.setText(compAtIndex.onOffButtonName);
							holder.onOff.setTextColor(Color.BLUE);
							holder.onOff.setTag(holder);
							holder.onOff.setVisibility(View.VISIBLE);
							// buttonFunction has the same meaning as for relays: 0 toggles, 1
							// sends off, anything else sends on.
							if (compAtIndex.buttonFunction == 0) {
								holder.onOff.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										ViewHolder holder = (ViewHolder)v.getTag();
										delegate.getCompDataControllers().get(delegate.getCurrentPage()).switchVariable(holder.position);
										currentAdapter.notifyDataSetChanged();
									}
								});
							} else if (compAtIndex.buttonFunction == 1) {
								holder.onOff.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										ViewHolder holder = (ViewHolder)v.getTag();
										delegate.getCompDataControllers().get(delegate.getCurrentPage()).switchVariable(holder.position, false);
										currentAdapter.notifyDataSetChanged();
									}
								});
							} else {
								holder.onOff.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										ViewHolder holder = (ViewHolder)v.getTag();
										delegate.getCompDataControllers().get(delegate.getCurrentPage()).switchVariable(holder.position, true);
										currentAdapter.notifyDataSetChanged();
									}
								});
							}
						} else if (compAtIndex.buttonCount == 2) {
							// Two-button variables send explicit true and false.
							holder.on.setVisibility(View.VISIBLE);
							holder.on.setText(compAtIndex.onButtonName);
							holder.on.setTextColor(Color.BLUE);
							holder.on.setTag(holder);
							holder.on.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ViewHolder holder = (ViewHolder)v.getTag();
									delegate.getCompDataControllers().get(delegate.getCurrentPage()).switchVariable(holder.position, true);
									currentAdapter.notifyDataSetChanged();
								}
							});
							holder.off.setVisibility(View.VISIBLE);
							holder.off.setText(compAtIndex.offButtonName);
							holder.off.setTextColor(Color.BLUE);
							holder.off.setTag(holder);
							holder.off.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ViewHolder holder = (ViewHolder)v.getTag();
									delegate.getCompDataControllers().get(delegate.getCurrentPage()).switchVariable(holder.position, false);
									currentAdapter.notifyDataSetChanged();
								}
							});
						}
					} else if (compAtIndex.variableType == 1) {
						// variableType 1 shows up and down arrows that step the value by one
						// within min and max.
						holder.buttons.setVisibility(View.VISIBLE);
						holder.sliders.setVisibility(View.GONE);
						holder.up.setVisibility(View.VISIBLE);
						holder.down.setVisibility(View.VISIBLE);
						holder.up.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.up, null));
						holder.down.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.down, null));
						holder.up.setTag(holder);
						holder.down.setTag(holder);
						holder.up.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ViewHolder holder = (ViewHolder)v.getTag();
								ComponentDataController controller = delegate.getCompDataControllers().get(delegate.getCurrentPage());
								Component component = controller.getList().get(holder.position);
								// An empty reading makes the press do nothing. An unparsable
								// reading starts from 0, and the float is truncated, so "7.9"
								// steps up to 8.
								if (!component.reading.equals("")) {
									int value = 0;
									try {
										value = (int)Float.parseFloat(component.reading);
									} catch (Exception e) {}
									value++;
									// Values above max are clamped: with max 10 and reading 10,
									// the press sends 10 again.
									if (value > component.max)
										value = component.max;
									// Analog outputs go through updateOutput and all other types
									// through updateVariable, both by position.
									if (component.isType("Analog Output"))
										controller.updateOutput(holder.position, value);
									else
										controller.updateVariable(holder.position, value);
									currentAdapter.notifyDataSetChanged();
								}
							}
						});
						holder.down.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ViewHolder holder = (ViewHolder)v.getTag();
								ComponentDataController controller = delegate.getCompDataControllers().get(delegate.getCurrentPage());
								Component component = controller.getList().get(holder.position);
								if (!component.reading.equals("")) {
									int value = 0;
									try {
										value = (int)Float.parseFloat(component.reading);
									} catch (Exception e) {}
									// Down mirrors up and clamps at min.
									value--;
									if (value < component.min)
										value = component.min;
									if (component.isType("Analog Output"))
										controller.updateOutput(holder.position, value);
									else
										controller.updateVariable(holder.position, value);
									currentAdapter.notifyDataSetChanged();
								}
							}
						});
					} else if (compAtIndex.variableType == 2) {
						// variableType 2 shows a slider. SeekBar starts at 0, so the range is max
						// − min, with at least 1 so the bar has a usable span.
						int range = compAtIndex.max - compAtIndex.min;
						holder.buttons.setVisibility(View.GONE);
						holder.sliders.setVisibility(View.VISIBLE);
						holder.slider = (SeekBar)view.findViewById(R.id.slider);
						int sliderMax = range < 1 ? 1 : range;
						try {
							holder.slider.setMax(sliderMax);
							holder.slider.setTag(holder);
							// If the reading does not parse, the catch skips the rest, so no
							// progress is set and no listener is attached on this bind.
							float reading = Float.parseFloat(compAtIndex.reading);
							// Example: min −10, max 40, reading 15 gives a bar of 0 to 50 at
							// progress 25.
							holder.slider.setProgress((int)reading - compAtIndex.min);
							holder.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
								@Override
								public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
									// Only user drags send values; setProgress during binding also
									// calls this listener and is ignored. In the example above,
									// dragging to 30 sends 20.
									if (fromUser) {
										ViewHolder holder = (ViewHolder)seekBar.getTag();
										ComponentDataController controller = delegate.getCompDataControllers().get(delegate.getCurrentPage());
										Component component = controller.getList().get(holder.position);
										if (component.isType("Analog Output"))
											controller.updateOutput(holder.position, progress + component.min);
										else
											controller.updateVariable(holder.position, progress + component.min);
									}
								}

								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {
								}

								@Override
								public void onStopTrackingTouch(SeekBar seekBar) {
								}
							});
						} catch (Exception e) {}
					} else if (compAtIndex.variableType == 4) {
						// min holds the index of the last button to show
						holder.buttons3.setVisibility(View.VISIBLE);
						// variableType 4 shows up to six buttons. The second row appears once min
						// reaches 3, and the first row then gets the contents box background.
						if (compAtIndex.min >= 3) {
							holder.buttons6.setVisibility(View.VISIBLE);
							holder.buttons3.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.contents_box));
						}
						// Each further button appears when min reaches its index, 0 to 5; all six
						// were set INVISIBLE above.
						if (compAtIndex.min >= 0)
							holder.b_one.setVisibility(View.VISIBLE);
						holder.b_one.setTag(holder);
						holder.b_one.setText(compAtIndex.station1name);
						holder.b_one.setTextColor(Color.BLUE);
						holder.b_one.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ViewHolder holder = (ViewHolder)v.getTag();
								ComponentDataController controller = delegate.getCompDataControllers().get(delegate.getCurrentPage());
								Component component = controller.getList().get(holder.position);
								// Each button sends a pair of the component's strings: button one
								// station1name and station2name, button two the 3rd and 4th names,
								// and so on.
								controller.buttonVariable(holder.position, component.station1name, component.station2name);
								currentAdapter.notifyDataSetChanged();
							}
						});
						if (compAtIndex.min >= 1)
							holder.b_two.setVisibility(View.VISIBLE);
						holder.b_two.setTag(holder);
						holder.b_two.setText(compAtIndex.station3name);
						holder.b_two.setTextColor(Color.BLUE);
						holder.b_two.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ViewHolder holder = (ViewHolder)v.getTag();
								ComponentDataController controller = delegate.getCompDataControllers().get(delegate.getCurrentPage());
								Component component = controller.getList().get(holder.position);
								controller.buttonVariable(holder.position, component.station3name, component.station4name);
								currentAdapter.notifyDataSetChanged();
							}
						});
						if (compAtIndex.min >= 2)
							holder.b_three.setVisibility(View.VISIBLE);
						holder.b_three.setTag(holder);
						holder.b_three.setText(compAtIndex.station5name);
						holder.b_three.setTextColor(Color.BLUE);
						holder.b_three.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ViewHolder holder = (ViewHolder)v.getTag();
								ComponentDataController controller = delegate.getCompDataControllers().get(delegate.getCurrentPage());
								Component component = controller.getList().get(holder.position);
								controller.buttonVariable(holder.position, component.station5name, component.station6name);
								currentAdapter.notifyDataSetChanged();
							}
						});
						if (compAtIndex.min >= 3) {
							holder.b_four.setVisibility(View.VISIBLE);
							holder.b_four.setTag(holder);
							holder.b_four.setText(compAtIndex.station7name);
							holder.b_four.setTextColor(Color.BLUE);
							holder.b_four.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ViewHolder holder = (ViewHolder)v.getTag();
									ComponentDataController controller = delegate.getCompDataControllers().get(delegate.getCurrentPage());
									Component component = controller.getList().get(holder.position);
									controller.buttonVariable(holder.position, component.station7name, component.station8name);
									currentAdapter.notifyDataSetChanged();
								}
							});
							if (compAtIndex.min >= 4)
								holder.b_five.setVisibility(View.VISIBLE);
							holder.b_five.setTag(holder);
							holder.b_five.setText(compAtIndex.station9name);
							holder.b_five.setTextColor(Color.BLUE);
							holder.b_five.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ViewHolder holder = (ViewHolder)v.getTag();
									ComponentDataController controller = delegate.getCompDataControllers().get(delegate.getCurrentPage());
									Component component = controller.getList().get(holder.position);
									controller.buttonVariable(holder.position, component.station9name, component.station10name);
									currentAdapter.notifyDataSetChanged();
								}
							});
							if (compAtIndex.min >= 5)
								holder.b_six.setVisibility(View.VISIBLE);
							holder.b_six.setTag(holder);
							// The sixth button is labeled with ONText and sends ONText and OFFText
							// in place of station names.
							holder.b_six.setText(compAtIndex.ONText);
							holder.b_six.setTextColor(Color.BLUE);
							holder.b_six.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ViewHolder holder = (ViewHolder)v.getTag();
									ComponentDataController controller = delegate.getCompDataControllers().get(delegate.getCurrentPage());
									Component component = controller.getList().get(holder.position);
									controller.buttonVariable(holder.position, component.ONText, component.OFFText);
									currentAdapter.notifyDataSetChanged();
								}
							});
						}
					}
					break;
			}

         // Non-status rows with showEvents get a green events button that opens EditEventActivity
         // for this row's device.
         if (compAtIndex.showEvents && type != TYPE_STATUS && compAtIndex.showEvents) {
            holder.events.setTextColor(Color.GREEN);
            holder.events.setText(R.string.events);
            holder.events.setTag(holder);
            holder.events.setOnClickListener(new View.OnClickListener() {

               @Override
               public void onClick(View v) {
                  delegate.toBackground = false;
                  ViewHolder holder = (ViewHolder)v.getTag();

            		// The device is fetched by position from the current page's list when clicked
            		// and stored on the delegate, which the events screen reads from.
            		Component component = delegate.getCompDataControllers().get(delegate.getCurrentPage()).componentList.get(holder.position);
         			delegate.setCurrentDevice(component.device);
                  Intent i = new Intent(activity,EditEventActivity.class);
                  startActivity(i);
                  activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
               }
            });
         }
				
			// Pulse applies only to expanded rows whose layout has a pulse button; showPulse
			// decides between an active button and an invisible one that keeps its space.
			if(compAtIndex.hasContentsView && !compAtIndex.contentsHidden && holder.pulse != null){
				if(compAtIndex.showPulse){
					holder.pulse.setVisibility(View.VISIBLE);
					holder.pulse.setText(compAtIndex.pulseButtonName);
					holder.pulse.setTextColor(Color.RED);
					holder.pulse.setTag(holder);
					holder.pulse.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ViewHolder holder = (ViewHolder)v.getTag();
							delegate.getCompDataControllers().get(delegate.getCurrentPage()).pulseRelay(holder.position);
							currentAdapter.notifyDataSetChanged();
						}
					});
				}
				else{
					holder.pulse.setVisibility(View.INVISIBLE);
				}
			}
			// The header toggles contents for rows with a contents view, and for Input and Digital
			// I/O rows, except variableType 3.
			if( ((compAtIndex.hasContentsView || compAtIndex.isType("Input")) || compAtIndex.isType("Digital I/O")) && compAtIndex.variableType != 3 && holder.header != null){
				holder.header.setTag(holder);
				holder.header.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ViewHolder holder = (ViewHolder)v.getTag();

						delegate.getCompDataControllers().get(delegate.getCurrentPage()).showHideContents(holder.position);

						currentAdapter.notifyDataSetChanged();
					}
				});
			}
			
			// Only input layouts have these views; the count shows when showInputCount is set, as
			// " -" until the component is active.
			if(holder.inputCountLabel != null && holder.inputCount != null)
			{
				if(type==TYPE_INPUT && compAtIndex.showInputCount){
					holder.inputCountLabel.setVisibility(View.VISIBLE);
					holder.inputCount.setVisibility(View.VISIBLE);
				  	if(compAtIndex.compIsActive){
				  		holder.inputCount.setText(compAtIndex.inputCount);
				  	}
				  	else{
				  		holder.inputCount.setText(" -");
				  	}
			    }
			    else{
					holder.inputCountLabel.setVisibility(View.GONE);
					holder.inputCount.setVisibility(View.GONE);
			    }
			}
			// errorIcon
			if (compAtIndex.device.error || !networkConnectivity || compAtIndex.isDevice()) {
				// Device rows are excluded because link layouts have no error icon view; other
				// rows in error or offline get the error icon, blank status and error drawable.
				if (!compAtIndex.isDevice()) {
					holder.errorIcon.setVisibility(View.VISIBLE);
					holder.statusText.setText("");
					holder.compIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.error_icon, null));
				}
			}
			else
			{
				// errorIcon
				holder.errorIcon.setVisibility(View.GONE);
			}

			// The error state is applied last, so it overrides any status text or icon set above.
			return view;
		}

		/**
		 * Darkens a color for the bottom of the header gradient by scaling its HSV value channel
		 * to 40%.
		 */
		int darken(int color) {
			if (color==Color.WHITE){
				// White is special-cased to a light gray; scaling white's value by 0.4 would give
				// the darker 0xFF666666 instead.
				return 0xFFB3B3B3;
			}
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			// Example: 0xFF3399FF has value 1.0, which becomes 0.4, giving 0xFF143D66; hue and
			// saturation are unchanged.
			hsv[2] *= 0.4f;
			return Color.HSVToColor(hsv);
		}

		/**
		 * Child views and state for a camera row, stored as the row view's tag.
		 */
		private class CameraViewHolder {
        int position;
   	   LinearLayout header;
	      TextView nameText;
	      TextView statusText;
	      ImageView errorIcon;
	      ImageView compIcon;
	      LinearLayout contents;
	      MjpegView cameraView;
	      Button play;
	      SeekBar zoom;
	      SeekBar focus;
	      Spinner presets;
	      ImageButton zoomIn;
	      ImageButton zoomOut;
	      ImageButton up;
	      ImageButton right;
	      ImageButton down;
	      ImageButton left;
	      Spinner presetsPTZ;
	      LinearLayout cameraType0;
	      LinearLayout cameraType1;
	      Component comp;
	      /**
	       * True after play is pressed until the header is tapped; it is not reset when the stream
	       * fails to open.
	       */
	      Boolean isPlaying;
		}

		/**
		 * Child views for a weather station row, looked up once at inflation.
		 */
		private class WeatherStationViewHolder {
			int position;
			LinearLayout header;
			TextView nameText;
			TextView tempLabel;
			TextView humidityLabel;
			ImageView errorIcon;
			ImageView compIcon;
			LinearLayout contents;

			TextView temp;
			TextView humidity;
			TextView tTempH;
			TextView tTempL;
			TextView yTempH;
			TextView yTempL;
			TextView tHumidityH;
			TextView tHumidityL;
			TextView yHumidityH;
			TextView yHumidityL;
			TextView heatIndex;
			TextView windChill;
			TextView dewPoint;
			TextView rainHour;
			TextView rainToday;
			TextView rain7Day;
			TextView rainTotal;
			TextView wind;
			TextView gust;

			TextView pressure;
			TextView solar;

			TextView thermoLabel;
			ProgressBar thermometer;
			ProgressBar rainHourGraph;
			ProgressBar rainTodayGraph;
			ProgressBar rain7DayGraph;
			ProgressBar rainTotalGraph;

			TextView rainHourLabel;
			TextView rainTodayLabel;
			TextView rain7DayLabel;
			TextView rainTotalLabel;

			/**
			 * Parent of the compass view; its tag holds the Compass once created.
			 */
			RelativeLayout gaugeLayout;
		}

       /**
        * Child views for an irrigation row: per-station name, time and state fields plus the
        * program and station controls.
        */
       private class SprinklerControllerViewHolder
        {
            int position;
            TextView nameText;
            TextView statusText;
            LinearLayout header;
            LinearLayout labels;
            LinearLayout contents;
            ImageView errorIcon,compIcon;
            TextView s1name,s2name,s3name,s4name,s5name,s6name,s7name,s8name,s9name,s10name;
            TextView s1time,s2time,s3time,s4time,s5time,s6time,s7time,s8time,s9time,s10time;
            TextView s1state,s2state,s3state,s4state,s5state,s6state,s7state,s8state, s9state, s10state;
            TextView A,B,C,D,stationTime;
            Spinner programs,stations;
            ToggleButton runModeOnOff;
            Button programOff,stationOn,programOnAdvance;
            ImageButton up,down;

        }

      /**
       * Child views for a thermostat row, plus the set-point string the up and down buttons step.
       */
      private class ThermostatViewHolder
      {
            int position;
            TextView nameText;
            TextView insideTempLabel;
            TextView outsideTempLabel;
            ImageView errorIcon;
            ImageView compIcon;
            LinearLayout contents;
            TextView setTempField;
            /**
             * Set point as a decimal string, copied from the component on each bind and rewritten
             * by the up and down buttons before being sent.
             */
            String setTemp;
            ImageButton up;
            ImageButton down;
            ImageView fanState;
            ImageView heatState;
            ImageView coolState;
            Button program;
            LinearLayout auxTempLayout;
            LinearLayout heatModeLayout;
            Button heatOff;
            Button heatHeat;
            Button heatCool;
            Button heatAuto;
            Button fanOn;
            Button fanAuto;
            LinearLayout fanModeLayout;
            Button hold;
            TextView holdState;
            Button resetFilter;
            TextView changeFilterTime;
            TextView todayHighText;
            TextView todayHighTime;
            TextView todayLowText;
            TextView todayLowTime;
            TextView yesterdayHighText;
            TextView yesterdayHighTime;
            TextView yesterdayLowText;
            TextView yesterdayLowTime;
            LinearLayout filterLayout;
            LinearLayout header;
            LinearLayout todayLayout;
            LinearLayout yesterdayLayout;
            TextView auxTempField;
            TextView auxTempLabel;
        }

		/**
		 * Shared holder for the simpler row types; which fields are non-null depends on the layout
		 * inflated for the row's view type.
		 */
		private class ViewHolder {
			int position;
			LinearLayout header;
			TextView nameText;
			TextView statusText;
			ImageView errorIcon;
			ImageView compIcon;
	      Button on;
	      Button onOff;
	      Button off;
	      Button pulse;
	      Button events;
	      ImageButton up, down;
	      SeekBar slider;
	      /**
	       * When true, holderView drops this holder and rebuilds the row from scratch.
	       */
	      Boolean changedView = false;
	      LinearLayout buttons, sliders, buttons3, buttons6;
	      TextView inputCountLabel;
	      TextView inputCount;
			Button b_one,b_two,b_three,b_four,b_five,b_six;
		}

		/**
		 * Opens an MJPEG stream off the main thread and, back on the main thread, hands it to the
		 * player and closes the loading dialog.
		 */
		class DoRead extends AsyncTask<String, Void, MjpegInputStream> {
	      MjpegView mv;
	      ProgressDialog progress;
	      String username;
		   String password;
		   
		   DoRead(MjpegView imageView, ProgressDialog dialog, String user, String userpass){
	         this.mv = imageView;
	         this.progress = dialog;
	         this.username = user;
	         this.password = userpass;
	      }
	      
	      /**
	       * Connects with HTTP Basic authentication. A 401 response or any exception posts an
	       * alert to the UI thread and returns null; otherwise the response body is wrapped in an
	       * MjpegInputStream.
	       */
	      protected MjpegInputStream doInBackground(String... url) {
	         MjpegInputStream res = null;
	         try {
	            URL snapshotURL = new URL(url[0]);
	            HttpURLConnection urlConnection = (HttpURLConnection) snapshotURL.openConnection();
	            // Only connecting is limited to 5000 ms; reads from the stream have no timeout set
	            // here.
	            urlConnection.setConnectTimeout(5000);
	            // Basic credentials are username:password in Base64, with NO_WRAP so no line break
	            // is added inside the header value.
	            String authString = Base64.encodeToString(new String(username+":"+password).getBytes(), Base64.NO_WRAP);
	            urlConnection.setRequestProperty("Authorization", "Basic "+authString);
	            urlConnection.connect();
	            // getResponseCode waits for the response headers; a 401 reports a credential
	            // problem instead of a playback failure.
	            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
	               // Dialogs must be created on the UI thread, and doInBackground runs on a worker
	               // thread.
	               activity.runOnUiThread(new Runnable() {
	                  public void run() {
	                     AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	                     builder.setMessage("Please check your username and password.").setTitle("Authentication Error!");             
	                     builder.setPositiveButton("OK",
	                           new DialogInterface.OnClickListener() {
	                              public void onClick(DialogInterface dialog,int id) {
	                                 dialog.dismiss();
	                              }
	                           });
	                        builder.setNegativeButton(null, null);
	                        AlertDialog dialog = builder.create();
	                     dialog.show();
	                  }
	               });
	               return null;
	            }
	            else {
	               // The stream stays open and is read by the player after onPostExecute.
	               InputStream in = urlConnection.getInputStream();
	                  res = new MjpegInputStream(in);
	            }
	         } catch (Exception e) {
	            // Bad URLs, connection failures and I/O errors all show the same playback alert.
	            activity.runOnUiThread(new Runnable() {
	               public void run() {
	                  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	                  builder.setMessage("This video is unable to be played.").setTitle("Video Play Issue!");             
	                  builder.setPositiveButton("OK",
	                        new DialogInterface.OnClickListener() {
	                           public void onClick(DialogInterface dialog,int id) {
	                              dialog.dismiss();
	                           }
	                        });
	                     builder.setNegativeButton(null, null);
	                     AlertDialog dialog = builder.create();
	                  dialog.show();
	               }
	            });
	            return null;
	         }
	      return res;
	      }

	      /**
	       * Runs on the UI thread. The dialog is dismissed in every case, and setSource receives
	       * null when opening failed.
	       */
	      protected void onPostExecute(MjpegInputStream result) {
	         progress.dismiss();
	         mv.setSource(result);
	         mv.setDisplayMode(MjpegView.SIZE_BEST_FIT);
	         mv.showFps(false);
	      }
	    }
	}

    /**
     * Checks the active network, records the result in networkConnectivity and returns it. When
     * the network comes back after being down, it restarts the timers so polling and the refresh
     * chain start fresh.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
        	// A restart happens only on the change from offline to online; while the network stays
        	// up, the running timers are left alone.
        	if (!networkConnectivity) {
        		stopTimers();
        		startTimers();
        	}
	        networkConnectivity = true;
	        showedMessage = false;
  		}
        else {
	        // Going offline does not stop the timers, so the refresh keeps running and redraws
	        // rows in their error state.
	        networkConnectivity = false;
	        if(!showedMessage)
	        {
	        	showedMessage = true;
	        }
        }

        return networkConnectivity;
    }
    
    /**
     * Starts the current data controller's polling and the once-a-second refresh. It uses
     * getCurrentDataController, so the delegate's current page should already point at this
     * fragment's page.
     */
    public void startTimers(){
    	delegate.getCurrentDataController().runTimers();
    	// A new Handler is tied to the calling thread's looper, so this must be called from the UI
    	// thread for refresh to touch views.
    	refreshHandler = new Handler();
		refreshHandler.removeCallbacks(refresh);
	    // The first redraw comes one period later; each run then posts the next.
	    refreshHandler.postDelayed(refresh, refreshTime * 1000);
    }
    
    /**
     * Stops the controller's polling and the refresh chain. Each step is guarded, so it can be
     * called before onCreate or twice in a row.
     */
    public void stopTimers(){
    	if (delegate !=null && delegate.getCurrentDataController() != null) {
    		delegate.getCurrentDataController().stopTimers();
    	}
    	if (refreshHandler != null) {
    		refreshHandler.removeCallbacks(refresh);
    	}
    	// Clearing the handler also stops a refresh run that is already executing from reposting
    	// itself.
    	refreshHandler = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        if (isVisible) {
				// delegate is null before onCreate, so an early call does nothing.
				if (delegate != null) {
					// The current page must be set before startTimers, which polls through
					// getCurrentDataController.
					delegate.setCurrentPage(this.pageNumber);
					startTimers();
					currentAdapter.notifyDataSetChanged();
					// The title comes from the controller just made current.
					activity.updateTitle(delegate.getCurrentDataController().controllerName, true);
				}
        } else {
			if (delegate != null) {
				// A page that is no longer visible stops its timers, so only the visible page
				// polls.
				stopTimers();
			}
        }
    }

    /**
     * Installs a new adapter over the given page's component list and makes only device rows
     * clickable, opening that device's pages.
     */
    public void loadListView(int tabNumber) {
        listView.setVisibility(View.VISIBLE);
		// A fresh adapter on each call; any earlier adapter is dropped.
		currentAdapter = new ComponentAdapter(activity, delegate.getCompDataControllers().get(tabNumber).getList());
		listView.setAdapter(currentAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click resolves the component through the current data controller rather than
				// through this adapter's list.
				Component component = delegate.getCurrentDataController().objectInListAtIndex(position);
				if(component.isDevice())
				{
					// Device and component are stored on the delegate before the activity switches
					// to the device pages, which read them.
					delegate.setCurrentDevice(component.device);
					delegate.setCurrentComponent(component);
			    	activity.showDevicePages();
				}
			}

		});
    }
    
    /**
     * Spinner adapter whose drop-down rows are built like the closed spinner's item, with white
     * text.
     */
    static class CustomArrayAdapter<T> extends ArrayAdapter<T> {
	    CustomArrayAdapter(Context context, T[] objects) {
	        super(context, android.R.layout.simple_spinner_item, objects);
	    }
	    
		public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent)
		{
			// Calls getView, not getDropDownView, so drop-down rows use the simple_spinner_item
			// layout. The irrigation adapters build on this and then resize each row.
			View v = super.getView(position, convertView, parent);

			((TextView)v.findViewById(android.R.id.text1)).setTextColor(Color.WHITE);
			
			return v;
		}
	}
}

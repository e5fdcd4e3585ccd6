/*
 * Shows the app's stored device list in a pull-to-refresh RecyclerView. From it the user can open
 * a device for editing, add one through a chooser dialog, reorder rows by long-press drag in edit
 * mode, and swipe a row to delete it locally or from the cloud account as well. Taps, moves and
 * removals act on the list held by the application's DeviceDataController. Cloud deletion runs in
 * an AsyncTask that encrypts the device's unique id, posts it with the current token, stores the
 * token returned in the Authorization header and reports back through dialogs on the UI thread. A
 * repeating timer and onResume show guided tutorial steps tracked in AppDelegate.currentStep, and
 * onCloudConnectCompleted stops the refresh spinner after each cloud sync started here.
 */
package talnerex.cbw.android.fragments;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.getkeepsafe.taptargetview.TapTargetView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Handler;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.ControlByWebActivity;
import talnerex.cbw.android.DataControllers.DeviceDataController;
import talnerex.cbw.android.EditDeviceActivity;
import talnerex.cbw.android.FindCloudDevicesActivity;
import talnerex.cbw.android.FindNetworkDevicesActivity;
import talnerex.cbw.android.Objects.Device;
import talnerex.cbw.android.Objects.OnCloudConnectCompleted;
import talnerex.cbw.android.R;
import talnerex.cbw.android.SettingsLoginActivity;

/**
 * Implements OnCloudConnectCompleted so that delegate.ConnectToCBWCloud can call back into this
 * fragment after the syncs started from onCreate, onResume and pull-to-refresh.
 */
public class EditDeviceListFragment extends Fragment implements OnCloudConnectCompleted {
	public static final String FRAGMENT_TAG = "EditDeviceListFragment";

	//
	// Modes
	// 
	final private static int MODE_ADD = 0;
	final private static int MODE_EDIT = 1;
	/**
	 * Starts in MODE_ADD and is toggled by the menu_edit item. MODE_EDIT shows the rearrange
	 * handles in onBindViewHolder and enables long-press drag in the touch callback.
	 */
	int mode = MODE_ADD;

	/**
	 * Set in onCreate by casting getActivity(), so the host must be a ControlByWebActivity or the
	 * cast throws. Its toolbar, bottom bars and drawer are used throughout.
	 */
	ControlByWebActivity activity;

	/**
	 * The application object cast to AppDelegate. It holds the current device, cloud token, cloud
	 * device counts, settings lock and tutorial step that this screen reads and changes.
	 */
	AppDelegate delegate;
	SwipeRefreshLayout refreshView;

	/**
	 * Taps read rows through deviceData.objectInListAtIndex and swap writes through deviceData.
	 * Dismissal removes from the list passed to the constructor, which onCreateView takes from
	 * deviceData.getList().
	 */
	public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {
		public class ViewHolder extends RecyclerView.ViewHolder {
			int position;

			TextView nameText;
			TextView detailText;

			ImageView arrangeLayout;

			ViewHolder(View itemView) {
				super(itemView);

				nameText = (TextView) itemView.findViewById(R.id.device_name);
				detailText = (TextView) itemView.findViewById(R.id.device_text);

				arrangeLayout = (ImageView) itemView.findViewById(R.id.rearrange_handle);

				// The listener field is already set at this point, because Java runs field
				// initializers right after super(itemView) and before the rest of this constructor
				// body.
				itemView.setOnClickListener(listener);
			}

			private final View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int position = getAdapterPosition();

					// getAdapterPosition returns NO_POSITION while the row is being removed or the
					// adapter's data is waiting for a layout pass, so such taps are ignored.
					if(position != RecyclerView.NO_POSITION) {
						Device device = deviceData.objectInListAtIndex(position);

						// Makes the tapped device the current one so that EditDeviceActivity edits
						// it. The add paths set null here instead, which asks for a new device.
						delegate.setCurrentDevice(device);

						Intent device_intent = new Intent(activity, EditDeviceActivity.class);
						// The extra carries the string resource id as an int, not the text itself.
						// The add flows pass the same id.
						device_intent.putExtra("title", R.string.add_device_title);
						startActivity(device_intent);
						activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

						PendingIntent resultPendingIntent = TaskStackBuilder.create(activity)
							.addNextIntent(device_intent)
							.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

						NotificationCompat.Builder builder = new NotificationCompat.Builder(activity)
							.setContentIntent(resultPendingIntent);
					}
				}
			};
		}

		private List<Device> devices;

		private DeviceAdapter(List<Device> devices) {
			this.devices = devices;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_item, parent, false);

			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			Device device = devices.get(holder.getAdapterPosition());

			// Each view lookup may return null if the row layout lacks that id, so every field is
			// checked before use.
			if(holder.nameText != null) {
				holder.nameText.setText(device.name);
			}

			if(holder.detailText != null) {
				holder.detailText.setText(device.addressName);
				holder.detailText.setVisibility(View.VISIBLE);

				// connection type 1 is a cloud device
				if(device.connType == 1) {
					holder.detailText.setText("Cloud");
				}
			}

			if(holder.arrangeLayout != null) {
				// Handles are shown only in edit mode. Toggling the mode calls
				// notifyDataSetChanged, so every visible row is rebound and picks up the change.
				if(mode == MODE_EDIT) {
					holder.arrangeLayout.setVisibility(View.VISIBLE);
				} else {
					holder.arrangeLayout.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Called from onSwiped with the position captured when the swipe ended. The dialog cannot
		 * be cancelled from outside, so the swiped row stays offset until one of its buttons is
		 * pressed.
		 */
		private void onItemDismiss(final int position) {
			final Dialog d = new Dialog(activity);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setCancelable(false);
			d.setContentView(R.layout.alert_delete);

			TextView title = (TextView) d.findViewById(R.id.txt_message2);
			Button btnAccept = (Button) d.findViewById(R.id.btn_network);

			Button btnApp = (Button) d.findViewById(R.id.btn_app);
			btnApp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Companion data is removed through the delegate before the device leaves the
					// list. notifyItemRemoved then animates the row out and shifts every later
					// position down by one.
					Device device = devices.get(position);
					delegate.removeCompsForDevice(device);

					devices.remove(position);
					notifyItemRemoved(position);
					d.dismiss();
				}
			});

			// Only cloud devices (connType 1) get the cloud-delete button. For others it is
			// hidden, leaving local removal and cancel.
			if(devices.get(position).connType == 1) {
				Button btnCloud = (Button) d.findViewById(R.id.btn_cloud);
				btnCloud.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Device device = devices.get(position);
						delegate.removeCompsForDevice(device);

						// check the cloud for MAC devices.
						if (devices.get(position).mac != null && !devices.get(position).mac.equals("")) {
							// progress dialog
							progress = new ProgressDialog(activity);
							progress.setTitle(null);
							progress.setMessage("Removing Device...");
							progress.show();

							// The unique id is read and handed to execute before devices.remove
							// below, so the background request still gets this device's id after
							// the list shifts.
							new RemoveDeviceFromCloud().execute(devices.get(position).uniqueid);
						}

						// The local removal happens at once, whatever the server later replies. A
						// failure is reported only through the task's error dialogs.
						devices.remove(position);
						notifyItemRemoved(position);
						d.dismiss();
					}
				});
			} else {
				Button btnCloud = (Button) d.findViewById(R.id.btn_cloud);
				btnCloud.setVisibility(View.GONE);
			}

			Button btnCancel = (Button) d.findViewById(R.id.btn_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					d.dismiss();
					// Rebinding every row redraws the swiped row back in place, since nothing was
					// removed.
					notifyDataSetChanged();
				}
			});

			Window window = d.getWindow();
			// The window background is made transparent so that only the custom alert_delete
			// layout is drawn, without the default dialog frame.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			d.show();
		}

		@Override
		public int getItemCount() {
			return devices.size();
		}

		public Object getItem(int i) {
			return devices.get(i);
		}

		/**
		 * Moves rather than exchanges: the device at firstPosition is removed and reinserted at
		 * secondPosition. For example, with A,B,C, swap(0,2) gives B,C after the removal and B,C,A
		 * after the insert. Equal positions return early.
		 */
		private void swap(int firstPosition, int secondPosition) {
			if(firstPosition >= 0 && secondPosition < getItemCount()) {
				if(firstPosition == secondPosition)
					return;

				// The device is fetched before the removal so that the shifting indices cannot
				// change which device is reinserted.
				Device device = (Device) getItem(firstPosition);
				deviceData.remove(firstPosition);
				deviceData.addAtIndex(secondPosition, device);
			}
		}

		/**
		 * Takes the device's unique id as params[0] and runs the delete request off the UI thread.
		 * Every UI change is posted through activity.runOnUiThread.
		 */
		class RemoveDeviceFromCloud extends AsyncTask<String, Void, Void> {
			@Override
			protected Void doInBackground(final String... params) {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

				HttpsURLConnection con = null;
				try {
					// A new token is requested before the URL that carries delegate.token is
					// built.
					delegate.getNewToken();

					SecretKeySpec sks = new SecretKeySpec(Base64.decode(delegate.getString(R.string.cloud_aes_key), Base64.DEFAULT), "AES");
					Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					// The key is decoded from Base64 resource text. Initialising CBC without an IV
					// makes the cipher generate a random one from the SecureRandom, which getIV
					// reads back below.
					cipher.init(Cipher.ENCRYPT_MODE, sks, new SecureRandom());
					byte[] encrypted = cipher.doFinal(params[0].getBytes());

					// The IV and the ciphertext are each Base64-encoded and sent as iv:ciphertext,
					// so the receiver gets the random IV needed to decrypt.
					String iv = Base64.encodeToString(cipher.getIV(), Base64.DEFAULT);
					String devvalue = Base64.encodeToString(encrypted, Base64.DEFAULT);

					URL obj = new URL(getString(R.string.cloud_address) + "/app/delete?token=" + delegate.token);

					con = (HttpsURLConnection) obj.openConnection();
					// Waits up to 5 s to connect and 15 s for the reply. A timeout throws and
					// lands in the catch block.
					con.setConnectTimeout(5000);
					con.setReadTimeout(15000);

					con.setRequestMethod("POST");
					con.setDoOutput(true);
					OutputStream os = con.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

					writer.write("device=" + iv + ":" + devvalue);
					writer.flush();
					writer.close();

					os.close();

					con.connect();

					// The server returns a replacement token in the Authorization header, which is
					// stored without its prefix, so "Bearer abc" becomes "abc". If the header is
					// absent, the token becomes null and the body is not read.
					delegate.token = con.getHeaderField("Authorization");

					if (delegate.token != null) {
						delegate.token = delegate.token.replace("Bearer ", "");

						BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(),
								"UTF-8"));

						readerValue = reader.readLine();
						reader.close();

						// Only the first line of the reply is checked. On SUCCESS the cloud device
						// count drops by one, clamped at zero (0 would become -1, then 0), so the
						// add dialog's "x of max" text never shows a negative count.
						if (readerValue.equals("SUCCESS")) {
							delegate.cbwDevicesCount--;
							if (delegate.cbwDevicesCount < 0)
								delegate.cbwDevicesCount = 0;
						} else {
							// Any other reply shows an error dialog. readerValue is a fragment
							// field so that this Runnable can still read it when it runs later on
							// the UI thread. ErrorNull gets a message saying the device may
							// already be deleted.
							activity.runOnUiThread(new Runnable() {
								public void run() {
									progress.dismiss();

									AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
									alertDialog.setTitle("Error!");
									alertDialog.setMessage("There was an error deleting the device from ControlByWeb.Cloud. Refresh to try again.");

									if (readerValue.equals("ErrorNull")) {
										alertDialog.setMessage("There was an error deleting the device from ControlByWeb.Cloud, or the device has already been deleted. Refresh to try again.\r\n(Swipe down)");
									}

									alertDialog.setNeutralButton("OK", null);

									alertDialog.create().show();
								}
							});
						}
					}

					// Runs after both the success and error branches, whenever no exception was
					// thrown.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							progress.dismiss();
						}
					});
				} catch (Exception e) {
					// After an exception, the error dialog is shown only while a token is held.
					if (delegate.getToken().length() > 0) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								progress.dismiss();

								AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
								alertDialog.setTitle("Error!");
								alertDialog.setMessage("There was an error trying to connect to ControlByWeb.Cloud. Refresh to try again.");
								alertDialog.setNeutralButton("OK", null);

								alertDialog.create().show();
							}
						});
					}
				} finally {
					// Disconnecting in finally releases the connection on the success, error and
					// exception paths.
					if (con != null)
						con.disconnect();
				}

				return null;
			}
		}
	}

	RecyclerView recyclerView;
	DeviceAdapter adapter;
	DeviceDataController deviceData;
	ArrayList<Integer> selectedItems;

	/**
	 * The spinner is created in the cloud-delete button handler and dismissed by
	 * RemoveDeviceFromCloud on the UI thread.
	 */
	ProgressDialog progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		activity = ((ControlByWebActivity)getActivity());
		delegate = (AppDelegate) activity.getApplicationContext();
		deviceData = delegate.getDeviceDataController();

		selectedItems = new ArrayList<>();
		activity.updateTitle("Devices", false);

		// If a settings password is set and settings have not been unlocked yet, the login screen
		// is opened on top of this one.
		if(!delegate.getSettingsPassword().equals("") && !delegate.settingsUnlocked) {
			Intent login = new Intent(activity, SettingsLoginActivity.class);
			startActivity(login);
			activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}

		// Starts a cloud sync with this fragment as the callback. onCloudConnectCompleted then
		// refreshes the rows.
		delegate.ConnectToCBWCloud(this, delegate);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		super.onCreateView(inflater, parent, savedInstanceState);
		View v = inflater.inflate(R.layout.edit_device_list_fragment, parent, false);

		refreshView = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
		recyclerView = (RecyclerView) v.findViewById(R.id.device_list_view);

		RecyclerView.LayoutManager manager = new LinearLayoutManager(activity);
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL);
		Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.device_divider);
		dividerItemDecoration.setDrawable(drawable);
		recyclerView.addItemDecoration(dividerItemDecoration);
		// The adapter is given the controller's list, so rows mirror deviceData's order.
		adapter = new DeviceAdapter(deviceData.getList());
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(manager);

		// Lets rows be dragged up or down (in edit mode only) and swiped either way (always).
		// Swipes lead to the delete dialog, and onChildDraw paints a colored strip with a delete
		// icon behind the row as it slides.
		ItemTouchHelper.Callback itemTouchHelperCallback = new ItemTouchHelper.Callback() {
			private Drawable deleteIcon;
			private int xMarkMargin;
			private boolean initiated;

			// Resources are set up lazily on the first onChildDraw. The system delete icon is
			// tinted white so it shows on the strip.
			private void init() {
				background = new ColorDrawable();
				xMarkMargin = (int) activity.getResources().getDimension(R.dimen.ic_clear_margin);
				deleteIcon = ContextCompat.getDrawable(activity, android.R.drawable.ic_menu_delete);
				deleteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
				initiated = true;
			}

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
				int fromPosition = source.getAdapterPosition();
				int toPosition = target.getAdapterPosition();

				// ItemTouchHelper calls onMove for each adjacent step, and for neighbours swap(to,
				// from) matches notifyItemMoved(from, to). For example, dragging B (1) onto C (2)
				// in A,B,C removes C and reinserts it at 1, giving A,C,B. Returning true tells the
				// helper the move was accepted.
				adapter.swap(toPosition, fromPosition);
				adapter.notifyItemMoved(fromPosition, toPosition);

				return true;
			}

			@Override
			public boolean isLongPressDragEnabled() {
				// Checked at the start of each gesture, so toggling the mode applies to the next
				// long press.
				return mode == MODE_EDIT;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
				// Nothing is removed here. onItemDismiss asks the user and either deletes the row
				// or rebinds it.
				adapter.onItemDismiss(viewHolder.getAdapterPosition());
			}

			private Drawable background;

			@Override
			public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder source, float dX, float dY, int actionState, boolean isCurrentlyActive) {
				View itemView = source.itemView;

				if (!initiated) {
					init();
				}

				int itemHeight = itemView.getBottom() - itemView.getTop();

				// A positive dX means a swipe to the right, so the strip covers the left edge up
				// to dX. Otherwise it covers from right + dX (dX is negative) to the right edge.
				if (dX > 0) {
					((ColorDrawable) background).setColor(Color.argb(0xFF, 0xBC, 0x17, 0x17));
					background.setBounds(itemView.getLeft(), itemView.getTop(), (int) dX, itemView.getBottom());
					background.draw(c);

					int intrinsicWidth = deleteIcon.getIntrinsicWidth();
					int intrinsicHeight = deleteIcon.getIntrinsicWidth();
					int xMarkLeft = itemView.getLeft() + xMarkMargin + intrinsicWidth;
					int xMarkRight = itemView.getLeft() + xMarkMargin;
					// Centers the icon vertically. For example, a 120 px row with a 48 px icon
					// gives a top 36 px below the row's top.
					int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
					int xMarkBottom = xMarkTop + intrinsicHeight;

					// setBounds takes left, top, right, bottom, so the icon here spans from margin
					// to margin plus width measured from the row's left edge. For example, a
					// margin of 16 and a width of 48 give 16 to 64.
					deleteIcon.setBounds(xMarkRight, xMarkTop, xMarkLeft, xMarkBottom);
					deleteIcon.draw(c);
				} else {
					((ColorDrawable) background).setColor(Color.argb(0xFF, 0xBC, 0x17, 0x17));
					background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
					background.draw(c);

					int intrinsicWidth = deleteIcon.getIntrinsicWidth();
					int intrinsicHeight = deleteIcon.getIntrinsicWidth();
					// Mirrors the left case: the icon ends xMarkMargin in from the row's right
					// edge.
					int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
					int xMarkRight = itemView.getRight() - xMarkMargin;
					int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
					int xMarkBottom = xMarkTop + intrinsicHeight;
					deleteIcon.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

					deleteIcon.draw(c);
				}

				// The base class applies the dX/dY translation to the row itself. The strip and
				// icon are drawn straight onto the canvas beneath it.
				super.onChildDraw(c, recyclerView, source, dX, dY, actionState, isCurrentlyActive);
			}

			@Override
			public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder source) {
				final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
				final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
				return makeMovementFlags(dragFlags, swipeFlags);
			}

			@Override
			public boolean isItemViewSwipeEnabled() {
				return true;
			}
		};

		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
		itemTouchHelper.attachToRecyclerView(recyclerView);

		// set refresh listener
		final EditDeviceListFragment frag = this;

		// Pull-to-refresh starts a cloud sync, whose callback stops the spinner. It also clears
		// the bottom bar hint set in onResume and saves the app data.
		refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				delegate.ConnectToCBWCloud(frag, delegate);

				activity.bottomBar.setTitle("");

				delegate.save();
			}
		});

		// Tutorial
		tutorialTimer = new Timer();
		// While the tutorial is active, a tick fires every 1000 ms from time 0. Each tick posts
		// Timer_Tick to the UI thread until that runnable cancels the timer.
		if(delegate.tutorial) {
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					TimerMethod();
				}
			};

			int delay = 0;
			int period = 1000;

			tutorialTimer.schedule(timerTask, delay, period);
		}

		return v;
	}

	Timer tutorialTimer = new Timer();

	/**
	 * TimerTask runs on the timer's own thread, so the UI work is forwarded to the activity's UI
	 * thread.
	 */
	private void TimerMethod() {
		// This method is called directly by the tutorial timer thread
		activity.runOnUiThread(Timer_Tick);
	}

	private Handler tutorialDelay;

	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			// This method runs in the same thread as the UI.
			if(delegate.tutorial) {
				// Waits for step 2 or 4, then points at the add menu item once. Setting the step
				// to 5 and cancelling the timer stop later ticks from showing it again.
				if (delegate.currentStep == 2 || delegate.currentStep == 4) {
					try {
						TapTargetView.showFor(activity,                 // `this` is an Activity
								TapTarget.forToolbarMenuItem(activity.toolbar, R.id.menu_add, "Add a device.").dimColor(R.color.black),
								new TapTargetView.Listener() {          // The listener can listen for regular clicks, long clicks or cancels
									@Override
									public void onTargetClick(TapTargetView view) {
										// The tutorial target opens EditDeviceActivity for a new
										// device, the same as the manual-add button.
										delegate.setCurrentDevice(null);

										Intent device_intent = new Intent(activity, EditDeviceActivity.class);
										device_intent.putExtra("title", R.string.add_device_title);
										startActivity(device_intent);
										activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

										view.dismiss(true);
									}
								});

						delegate.currentStep = 5;
					} catch (Exception e) {

					}
					// Reached whether or not showFor threw, so a failed tutorial step still stops
					// the timer.
					tutorialTimer.cancel();
				}
			}
		}
	};


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The toolbar and both bottom menus are cleared before inflating, so items left by other
		// screens do not pile up.
		menu.clear();

		activity.bottomLeft.getMenu().clear();
		activity.bottomRight.getMenu().clear();

		// add menu
		inflater.inflate(R.menu.device_list_menu, menu);

		// bottom left
		inflater.inflate(R.menu.device_list_menu_bottom_left, activity.bottomLeft.getMenu());
		// Bottom-left menu clicks are routed through onOptionsItemSelected, so items such as
		// menu_edit work the same from either bar.
		activity.bottomLeft.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				return onOptionsItemSelected(menuItem);
			}
		});

		// Show Bottom bar
		activity.bottomBar.setVisibility(View.VISIBLE);

		// Tutorial
		if(delegate.tutorial && delegate.currentStep != 2) {
			int step = delegate.currentStep;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinds all rows on return, so changes made in the edit or find screens are shown.
		adapter.notifyDataSetChanged();

		// Tutorial step 6 shows a three-target sequence, then a target on the navigation icon that
		// opens the drawer. The step is incremented even if showing fails, so this runs only once.
		if(delegate.tutorial && delegate.currentStep == 6) {
			try{
				DisplayMetrics metrics = getResources().getDisplayMetrics();

				float xvalue = metrics.widthPixels;
				float yvalue = metrics.heightPixels;

				Rect swipe_right = new Rect((int)xvalue * 2, (int)yvalue, 0, 0);

				new TapTargetSequence(activity)
						.targets(
								TapTarget.forView(activity.toolbar, "Pull to refresh devices from ControlByWeb.Cloud.").dimColor(R.color.black).tintTarget(false).transparentTarget(true),
								TapTarget.forBounds(swipe_right, "Swipe left to right to delete devices.").dimColor(R.color.black).tintTarget(false).transparentTarget(true),
								TapTarget.forView(activity.bottomLeft, "Reorder to change the order of devices.\nPress and scroll up or down.").dimColor(R.color.black).tintTarget(false).transparentTarget(true))
						.considerOuterCircleCanceled(true)
						.continueOnCancel(true)
						.listener(new TapTargetSequence.Listener() {
							@Override
							public void onSequenceFinish() {
								TapTargetView.showFor(activity,                 // `this` is an Activity
										TapTarget.forToolbarNavigationIcon(activity.toolbar, "").id(1).outerCircleColor(R.color.colorPrimaryClear).targetCircleColor(R.color.white).dimColor(R.color.black).drawShadow(false).cancelable(true).transparentTarget(false),
										new TapTargetView.Listener() {          // The listener can listen for regular clicks, long clicks or cancels
											@Override
											public void onTargetClick(TapTargetView view) {
												activity.drawer.openDrawer(Gravity.START);
												view.dismiss(true);
											}
										});
							}

							@Override
							public void onSequenceStep(TapTarget tapTarget) {
							}

							@Override
							public void onSequenceCanceled(TapTarget tapTarget) {
							}
						})
						.start();

			} catch(Exception e) {
				System.out.println("Tutorial EditDeviceListFrament: " + e);
			}

			delegate.currentStep++;
		}

		// When addedDevice is set, a sync runs and the flag is cleared, so it happens once per
		// set. The grey swipe hint appears only when cloud login has given a positive device
		// limit.
		if(delegate.addedDevice) {
			delegate.ConnectToCBWCloud(this, delegate);
			delegate.addedDevice = false;

			if(delegate.cbwMaxDevices > 0) {
				activity.bottomBar.setTitle("(Swipe Down to Refresh)  ");
				activity.bottomBar.setTitleTextColor(Color.LTGRAY);
			}
		}

		// Show Bottom bar
		activity.bottomBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the menus, and with them the bottom-bar menus, through onCreateOptionsMenu
		// after a configuration change.
		activity.invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// toolbar hamburger
			case android.R.id.home:
				// Saves app data before finishing, so changes such as reordering or removals made
				// here are stored.
				delegate.save();
				activity.finish();
				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

				return true;

			case R.id.menu_add:
				// Show dialog
				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCancelable(false);
				dialog.setContentView(R.layout.alert_dialog);

				TextView title = (TextView) dialog.findViewById(R.id.txt_message2);
				title.setText("Add Device");

				Button btnAccept = (Button) dialog.findViewById(R.id.btn_network);

				// The dialog title reflects the cloud quota. With a limit of 0 or less it asks for
				// login (orange). With a count of 5 and a limit of 5 it shows the limit message
				// (red). With 3 of 5 it shows "Cloud devices 3 of 5." (blue). Only text and colors
				// change, and every button keeps its handler.
				if(delegate.cbwMaxDevices > 0) {
						if(delegate.cbwDevicesCount >= delegate.cbwMaxDevices) {
							title.setText("Maximum cloud devices has been reached! (" + delegate.cbwDevicesCount + " of " + delegate.cbwMaxDevices + ")\r\nPlease contact customer support.");
							title.setTextColor(Color.parseColor("#ff0000"));
							btnAccept.setTextColor(Color.parseColor("#ff0000"));
						} else {
							title.setText("Cloud devices " + delegate.cbwDevicesCount + " of " + delegate.cbwMaxDevices + ".");
							title.setTextColor(Color.parseColor("#15446f"));
							btnAccept.setTextColor(Color.parseColor("#15446f"));
						}
				} else { // not logged in to ControlByWeb.Cloud
					title.setText("Please login in to ControlByWeb.Cloud to ADD device.");
					title.setTextColor(Color.parseColor("#ff7f00"));
					btnAccept.setTextColor(Color.parseColor("#ff7f00"));
				}

				Button btnEdit = (Button) dialog.findViewById(R.id.btn_manual);
				btnEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A null current device makes EditDeviceActivity create a new device
						// rather than edit one.
						delegate.setCurrentDevice(null);

						Intent device_intent = new Intent(activity, EditDeviceActivity.class);
						device_intent.putExtra("title", R.string.add_device_title);
						startActivity(device_intent);
						activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

						dialog.dismiss();
					}
				});

				// The same variable is reused for each button lookup. Each assignment wires the
				// view with a different id.
				btnAccept = (Button) dialog.findViewById(R.id.btn_network);
				btnAccept.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(activity, FindNetworkDevicesActivity.class);
						startActivity(i);

						activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

						dialog.dismiss();
					}
				});

				btnAccept = (Button) dialog.findViewById(R.id.btn_cloud);
				btnAccept.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(activity, FindCloudDevicesActivity.class);
						startActivity(i);

						activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

						dialog.dismiss();
					}
				});

				btnAccept = (Button) dialog.findViewById(R.id.btn_cancel);
				btnAccept.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});

				Window window = dialog.getWindow();
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.show();

				return true;

			case R.id.menu_edit:
				// Toggles between the two modes, then rebinds every row so the handles appear or
				// disappear.
				if (mode != MODE_ADD)
					mode = MODE_ADD;
				else
					mode = MODE_EDIT;

				adapter.notifyDataSetChanged();

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Written on the AsyncTask's thread and read in the Runnables it posts to the UI thread.
	 */
	private String readerValue;

	@Override
	public void onCloudConnectCompleted() {
		// Stops the pull-to-refresh spinner and rebinds every row so that any list changes from
		// the sync are shown.
		refreshView.setRefreshing(false);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}

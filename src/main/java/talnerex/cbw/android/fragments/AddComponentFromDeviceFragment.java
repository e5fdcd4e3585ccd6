/*
 * Lets the user pick components of one device and add them to the control panel. setDevice builds
 * the candidate list with populate. For most models populate fills a fixed list; for X-600M and
 * X-4 models it starts beginConnection, which logs in or authenticates and downloads the device's
 * I/O list as JSON. loadX600Components or loadX400Components then parse that list into the shared
 * compsForDevice controller. Tapped rows are collected in selectedComponents and opened in
 * EditComponentActivity, and the save menu item appends them in tap order to the delegate's
 * controllers and saves.
 */
package talnerex.cbw.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import talnerex.cbw.android.AddComponentsActivity;
import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.DataControllers.ComponentDataController;
import talnerex.cbw.android.DataControllers.DeviceDataController;
import talnerex.cbw.android.EditComponentActivity;
import talnerex.cbw.android.Objects.Component;
import talnerex.cbw.android.Objects.Device;
import talnerex.cbw.android.R;

public class AddComponentFromDeviceFragment extends Fragment
{
    /**
     * Candidates for the selected device. Index 0 holds the device-pages entry for every type
     * except Axis Camera, so fetched components start at index 1. The loaders' index offsets and
     * the row-click lookup both rely on this layout.
     */
    ComponentDataController compsForDevice;
    /**
     * Components the user has checked, in the order tapped, which is the order the save item
     * appends them. It stays null until setDevice runs, and onOptionsItemSelected checks for that.
     */
    ArrayList<Component> selectedComponents;
    AddComponentAdapter componentAdapter;
    ListView listView;
    DeviceDataController deviceData;
    AppDelegate delegate;
    Activity activity;
    Device selectedDevice;
    /**
     * The row most recently checked; onResume removes it from selectedComponents when the editor
     * returns without a current component.
     */
    Component lastAdded;
    /**
     * Set when a row is checked and the editor is started, so only the next onResume refreshes the
     * list and checks lastAdded; onResume clears it again.
     */
    Boolean refresh = false;

    /**
     * Registers for the options menu so onCreateOptionsMenu and onOptionsItemSelected are called
     * for this fragment.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Inflates the list, binds the delegate and device controller, and loads the delegate's
     * current device if one is set. The activity field is assigned before setDevice because
     * setDevice and its click handler use it. With no current device the list stays empty and
     * selectedComponents stays null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.add_comp_device_list_fragment, container, false);
        this.activity = getActivity();

        // The application context is cast to AppDelegate, which holds the current device, current
        // component and tutorial state this fragment reads and writes.
        delegate = (AppDelegate) activity.getApplicationContext();
        deviceData = delegate.getDeviceDataController();
        listView = (ListView) view.findViewById(R.id.add_comp_device_list);
        listView.setTextFilterEnabled(true);

        if (delegate.getCurrentDevice() != null)
        {
            setDevice(delegate.getCurrentDevice());
        }

        if (delegate.tutorial)
        {
            // Tutorial step 10 shows one hint and then advances the step, so coming back to this
            // screen at a later step shows nothing.
            if (delegate.currentStep == 10)
            {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                final float width = displayMetrics.widthPixels;
                final int height = displayMetrics.heightPixels;
                // The target is a 5-pixel-wide, zero-height rect at the top centre of the screen
                // and is not tied to any view. For example, a width of 1080 gives middle 540 and
                // bounds from 540 to 545.
                int middle = (int) width / 2;

                Rect rect = new Rect(middle, 0, middle+5,0);
                TapTargetView.showFor(activity,
                        TapTarget.forBounds(rect, "Select the component from the list of components.\n" +
                                "After it's edited, it will show a check. Once all the components that you want to add to the control panel are checked, click the add button to add them to the control panel.\n" +
                                "\nIf checked, click the line to uncheck if needed.\n\n(The order that the components are checked will be the order they show up in the control panel.)")
                                .dimColor(R.color.black)
                                .tintTarget(false)
                                .transparentTarget(true),
                        new TapTargetView.Listener() {
                            @Override
                            public void onTargetClick(TapTargetView view) {
                                // Tapping the target clears the current device, opens
                                // AddComponentsActivity with a title extra, and then dismisses the
                                // hint.
                                delegate.setCurrentDevice(null);
                                Intent intent = new Intent(activity, AddComponentsActivity.class);
                                intent.putExtra("title", R.string.add_device_title);
                                startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                                view.dismiss(true);
                            }
                        });

                // Incremented right after the hint is shown, not on tap, so the step moves on
                // whether or not the target is tapped.
                delegate.currentStep++;
            }
        }
        return view;
    }

    /**
     * Handles the back arrow and the save item. Returning true marks the item handled; the save
     * item returns false when no device was ever set.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // With nothing checked, the screen closes at once and the delegate's current
                // device is cleared. Otherwise a non-cancelable dialog asks before discarding the
                // checked components.
                if (selectedComponents == null || selectedComponents.size() == 0)
                {
                    delegate.setCurrentDevice(null);
                    activity.finish();
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                }
                else
                {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setTitle("Cancel Add Components?");
                    builder.setMessage("No components will be added to the control panel.");

                    builder.setPositiveButton("Cancel Adding", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activity.finish();
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                            dialog.dismiss();
                        }
                    });

                    // A null listener still lets the button dismiss the dialog, and the selection
                    // is left as it is.
                    builder.setNegativeButton("Continue Adding", null);

                    AlertDialog alert11 = builder.create();
                    alert11.show();
                }
                return true;
            case R.id.add_menu_save:
                // selectedComponents is null only when setDevice never ran. An empty list passes
                // this check, so the item just saves and closes.
                if (selectedComponents == null)
                {
                    return false;
                }

                // Each pick is appended to the list of the controller the delegate returns for it,
                // in tap order. delegate.save runs once after all the adds.
                for (int i = 0; i < selectedComponents.size(); i++)
                {
                    Component comp = selectedComponents.get(i);
                    delegate.getControllerForComp(comp).getList().add(comp);
                }

                delegate.save();
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Makes device the one being browsed: it titles the activity, rebuilds compsForDevice through
     * populate, resets the selection, and rebinds the list and its click handler. activity and
     * listView must be set first, as onCreateView does. For network-loaded models populate starts
     * a fetch, so the adapter made here shows the list as it stood then, until onPostExecute binds
     * a new one.
     */
    public void setDevice(Device device)
    {
        selectedDevice = device;
        activity.setTitle("Add From " + selectedDevice.name);
        compsForDevice = populate(selectedDevice);

        // A new list for each device, so picks from a previously shown device are dropped.
        selectedComponents = new ArrayList<>();

        // A copy, as a background fetch may still add to the list; onPostExecute then hands the
        // filled list to a new adapter on the UI thread.
        componentAdapter = new AddComponentAdapter(activity, new ArrayList<>(compsForDevice.getList()));

        listView.setAdapter(componentAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Looks up the tapped row in compsForDevice, not in the adapter's own list. For
                // fixed models the copy holds the same items in the same order. After
                // onPostExecute the adapter holds compsForDevice's list itself.
                lastAdded = compsForDevice.objectInListAtIndex(position);

                // Tapping a checked row unchecks it without opening the editor. Tapping an
                // unchecked row checks it, makes it the delegate's current component with isAdding
                // set, and opens EditComponentActivity.
                if (selectedComponents.contains(lastAdded))
                {
                    selectedComponents.remove(lastAdded);
                    componentAdapter.notifyDataSetChanged();
                }
                else
                {
                    selectedComponents.add(lastAdded);
                    delegate.setCurrentComponent(lastAdded);
                    delegate.isAdding = true;
                    Intent intent = new Intent(activity, EditComponentActivity.class);
                    startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    // Tells onResume that the editor was opened, so it refreshes the checkmarks
                    // and can undo this pick.
                    refresh = true;
                }
            }
        });

        // Rebuilds the options menu for the new device.
        activity.invalidateOptionsMenu();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.add_from_device_menu, menu);
    }

    /**
     * Adapter over the list it is given, held by reference, so entries added to it appear
     * after notifyDataSetChanged or a new adapter. A row's checkmark follows membership in
     * selectedComponents.
     */
    private class AddComponentAdapter extends BaseAdapter
    {
        /**
         * Holder of the row being bound in the current getView call. It is reassigned on each
         * call, so it is only meaningful within that call.
         */
        private ViewHolder holder;
        private ArrayList<Component> components;
        LayoutInflater vi;
        /**
         * Component of the row being bound; like holder, it is only meaningful during getView.
         */
        Component compAtIndex;

        /**
         * Cached child views of one row, stored as the row's tag so a recycled row skips the
         * findViewById lookups.
         */
        private class ViewHolder
        {
            TextView nameText;
            ImageView checkmark;
        }

        @Override
        public int getCount()
        {
            return components.size();
        }

        @Override
        public Object getItem(int position)
        {
            return components.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the id, so ids stay stable only while the list order does
            // not change.
            return position;
        }

        private AddComponentAdapter(Context context, ArrayList<Component> components)
        {
            vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.components = components;
        }

        /**
         * Reuses convertView when one is given; otherwise it inflates a row and attaches a new
         * ViewHolder. The checkmark is set on every bind, visible or invisible, because a recycled
         * row still shows the state of the item it held before.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View v = convertView;

            compAtIndex = components.get(position);

            if (convertView == null)
            {
                holder = new ViewHolder();
                v = vi.inflate(R.layout.add_comp_list_item, parent, false);
                holder.nameText = (TextView) v.findViewById(R.id.component_name);
                holder.checkmark = (ImageView) v.findViewById(R.id.checkmark);

                v.setTag(holder);
            }
            else
                holder = (ViewHolder) convertView.getTag();

            // The name is set only when the layout provides the name view.
            if (holder.nameText != null)
            {
                holder.nameText.setText(compAtIndex.name);
            }

            // ArrayList.contains compares with Component.equals, so the mark follows
            // selectedComponents as the click handler and onResume change it.
            if (selectedComponents.contains(compAtIndex))
            {
                holder.checkmark.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.checkmark.setVisibility(View.INVISIBLE);
            }
            return v;

        }
    }

    /**
     * Background fetch of a device's I/O list, started by establishSession. doInBackground logs in
     * for X-600M and then calls getJSON, which fills compsForDevice. onPostExecute runs on the UI
     * thread and either rebinds the list or reports the failure. A progress dialog covers the
     * whole run.
     */
    private class beginConnection extends AsyncTask<Void, Void, Void>
    {
        /**
         * Built with the fragment's activity when the task object is created, so activity must be
         * set before establishSession runs.
         */
        private ProgressDialog dialog = new ProgressDialog(activity);

        @Override
        protected Void doInBackground(Void... params)
        {
            // The primary address. After a failure onPostExecute may swap it with addressTwo, and
            // a later run then uses the other address.
            String address = selectedDevice.address;
            try
            {
                // A fresh in-memory cookie store for each run that accepts every cookie. For types
                // other than X-600M it stays empty, and getJSON then sends an empty Cookie header.
                CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

                // X-600M needs a login session; its cookies are sent with the IO request
                if (selectedDevice.type.equals("X-600M"))
                {
                    // POSTs the stored username and password to the device's login page, with a
                    // 10-second connect timeout and a 15-second read timeout.
                    URL url = new URL(address + "/login.php");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    // Form-encoded body with the credentials stored on the Device.
                    String data = "username=" + URLEncoder.encode(String.valueOf(selectedDevice.username), "UTF-8")
                            + "&password=" + URLEncoder.encode(String.valueOf(selectedDevice.password), "UTF-8");
                    // The form body is flushed and both streams are closed before the response
                    // headers are read below.
                    writer.write(data);
                    writer.flush();
                    writer.close();
                    os.close();
                    conn.connect();

                    Map<String, List<String>> headerFields = conn.getHeaderFields();
                    // Each Set-Cookie header value is parsed, and its first cookie is stored with
                    // a null URI so getJSON can send it back. A value with no parsable cookie
                    // makes HttpCookie.parse throw, which ends this run in the catch below.
                    List<String> cookiesHeader = headerFields.get("Set-Cookie");
                    if (cookiesHeader != null)
                    {
                        for (String cookie : cookiesHeader)
                        {
                            cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                        }
                    }


                }

                // Runs for every type, after the optional login, on this background thread.
                getJSON(address, cookieManager);

            }
            catch (Exception e)
            {
                // Failures are only printed. onPostExecute still runs and treats a list without
                // fetched rows as a connection error.
                System.out.println(e.toString());
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before doInBackground, naming the device in the message.
            dialog.setMessage("Loading I/O from " + selectedDevice.name + "...");
            dialog.show();
        }

        @Override
        protected void onPostExecute(final Void result)
        {
            // More than one entry means at least one row was fetched besides the device-pages
            // entry at index 0. The new adapter holds compsForDevice's list itself, not a copy, so
            // its positions match the click handler's lookups.
            if (compsForDevice.getList().size() > 1)
            {
                componentAdapter = new AddComponentAdapter(activity, compsForDevice.getList());
                listView.setAdapter(componentAdapter);
                activity.invalidateOptionsMenu();
                dialog.dismiss();
            }
            else
            {
                dialog.dismiss();
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCancelable(false);
                builder.setTitle("Connection Error!");
                builder.setMessage("Check device settings and password then try again.");

                // When a second address longer than 3 characters is stored, the two addresses and
                // their names are swapped so the next attempt uses the other network. For example,
                // address A named Home with addressTwo B named Remote becomes address B named
                // Remote with addressTwo A named Home, and the message names Remote.
                if (selectedDevice.addressTwo.length() > 3)
                {
                    String tempAddress = selectedDevice.address;
                    selectedDevice.address = selectedDevice.addressTwo;
                    selectedDevice.addressTwo = tempAddress;

                    String tempName = selectedDevice.addressName;
                    selectedDevice.addressName = selectedDevice.addressTwoName;
                    selectedDevice.addressTwoName = tempName;

                    builder.setMessage("Switched networks to " + selectedDevice.addressName + ". Try again. \nIf still having problems check device settings and password then try again.");
                }


                builder.setPositiveButton("Okay", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        }
    }

    /**
     * Builds a fresh ComponentDataController of the components a device offers. Fixed models get a
     * hard-coded list after the device-pages entry. X-600M and any type starting with X-4 get back
     * only that entry, and a background fetch appends the rest. A type that matches no branch
     * yields just the device-pages entry.
     */
    public ComponentDataController populate(Device device)
    {
        ComponentDataController compDataController = new ComponentDataController(delegate);
        String type = device.type;

        // Axis Camera gets no device-pages entry, so its camera entry, added further down, becomes
        // index 0.
        if (device.isType("Axis Camera"))
        {
        }
        else
        {
            String deviceLabel = device.name + " Device Pages";
            compDataController.addComponent(deviceLabel, device, "Device (Ensure passwords are set!)", 0);
            // Flagged right after adding, while it is index 0 of the new controller.
            compDataController.objectInListAtIndex(0).setIsDevice(true);
        }

        // Branches are tested in order and the first match wins. Most compare the exact type, but
        // Thermostat and Temperature Monitor match as substrings, and X-320M and X-4 match as
        // prefixes. The last argument is the I/O number as written for each model: some start
        // External Variables at 0, others at 1.
        if (type.equals("WebRelay"))
        {
            compDataController.addComponent("Input 1", device, "Input", 1);
            compDataController.addComponent("Relay 1", device, "Relay", 1);
        }
        else if (type.equals("WebRelay Dual X-301"))
        {
            compDataController.addComponent("Input 1", device, "Input", 1);
            compDataController.addComponent("Input 2", device, "Input", 2);
            compDataController.addComponent("Relay 1", device, "Relay", 1);
            compDataController.addComponent("Relay 2", device, "Relay", 2);
            compDataController.addComponent("External Variable 0", device, "External Variable", 0);
            compDataController.addComponent("External Variable 1", device, "External Variable", 1);
            compDataController.addComponent("External Variable 2", device, "External Variable", 2);
            compDataController.addComponent("External Variable 3", device, "External Variable", 3);
            compDataController.addComponent("External Variable 4", device, "External Variable", 4);
        }
        else if (type.equals("WebRelay Quad"))
        {
            compDataController.addComponent("Relay 1", device, "Relay", 1);
            compDataController.addComponent("Relay 2", device, "Relay", 2);
            compDataController.addComponent("Relay 3", device, "Relay", 3);
            compDataController.addComponent("Relay 4", device, "Relay", 4);
        }
        else if (type.equals("X-310"))
        {
            compDataController.addComponent("Relay 1", device, "Relay", 1);
            compDataController.addComponent("Relay 2", device, "Relay", 2);
            compDataController.addComponent("Relay 3", device, "Relay", 3);
            compDataController.addComponent("Relay 4", device, "Relay", 4);
            compDataController.addComponent("Input 1", device, "Input", 1);
            compDataController.addComponent("Input 2", device, "Input", 2);
            compDataController.addComponent("Input 3", device, "Input", 3);
            compDataController.addComponent("Input 4", device, "Input", 4);
            compDataController.addComponent("Temp./Hum. Sensor 1", device, "Temperature/Humidity Sensor", 1);
            compDataController.addComponent("Temp./Hum. Sensor 2", device, "Temperature/Humidity Sensor", 2);
            compDataController.addComponent("Temp./Hum. Sensor 3", device, "Temperature/Humidity Sensor", 3);
            compDataController.addComponent("Temp./Hum. Sensor 4", device, "Temperature/Humidity Sensor", 4);
            compDataController.addComponent("External Variable 0", device, "External Variable", 0);
            compDataController.addComponent("External Variable 1", device, "External Variable", 1);
            compDataController.addComponent("External Variable 2", device, "External Variable", 2);
            compDataController.addComponent("External Variable 3", device, "External Variable", 3);
            compDataController.addComponent("Vin", device, "Supply Voltage", 0);
        }
        else if (type.equals("X-315"))
        {
            compDataController.addComponent("Relay 1", device, "Relay", 1);
            compDataController.addComponent("Relay 2", device, "Relay", 2);
            compDataController.addComponent("Relay 3", device, "Relay", 3);
            compDataController.addComponent("Relay 4", device, "Relay", 4);
            compDataController.addComponent("Relay 5", device, "Relay", 5);
            compDataController.addComponent("Input 1", device, "Input", 1);
            compDataController.addComponent("Input 2", device, "Input", 2);
            compDataController.addComponent("Input 3", device, "Input", 3);
            compDataController.addComponent("Input 4", device, "Input", 4);
            compDataController.addComponent("Input 5", device, "Input", 5);
            compDataController.addComponent("Input 6", device, "Input", 6);
            compDataController.addComponent("Input 7", device, "Input", 7);
            compDataController.addComponent("Input 8", device, "Input", 8);
            compDataController.addComponent("Input 9", device, "Input", 9);
            compDataController.addComponent("Input 10", device, "Input", 10);
            compDataController.addComponent("Input 11", device, "Input", 11);
            compDataController.addComponent("Input 12", device, "Input", 12);
            compDataController.addComponent("Temp./Hum. Sensor 1", device, "Temperature/Humidity Sensor", 1);
            compDataController.addComponent("Temp./Hum. Sensor 2", device, "Temperature/Humidity Sensor", 2);
            compDataController.addComponent("Temp./Hum. Sensor 3", device, "Temperature/Humidity Sensor", 3);
            compDataController.addComponent("Temp./Hum. Sensor 4", device, "Temperature/Humidity Sensor", 4);
            compDataController.addComponent("External Variable 1", device, "External Variable", 1);
            compDataController.addComponent("External Variable 2", device, "External Variable", 2);
            compDataController.addComponent("External Variable 3", device, "External Variable", 3);
            compDataController.addComponent("External Variable 4", device, "External Variable", 4);
            compDataController.addComponent("External Variable 5", device, "External Variable", 5);
        }
        else if ((type.equals("WebRelay 10 Irrigation Controller")))
        {
            compDataController.addComponent("Irrigation Controller", device, "Irrigation Controller", 1);
        }
        else if ((type.equals("SmartStorm Irrigation Controller")))
        {
            compDataController.addComponent("Irrigation Controller", device, "Irrigation Controller", 1);
        }
        else if (type.equals("WebRelay 10"))
        {
            compDataController.addComponent("Relay 1", device, "Relay", 1);
            compDataController.addComponent("Relay 2", device, "Relay", 2);
            compDataController.addComponent("Relay 3", device, "Relay", 3);
            compDataController.addComponent("Relay 4", device, "Relay", 4);
            compDataController.addComponent("Relay 5", device, "Relay", 5);
            compDataController.addComponent("Relay 6", device, "Relay", 6);
            compDataController.addComponent("Relay 7", device, "Relay", 7);
            compDataController.addComponent("Relay 8", device, "Relay", 8);
            compDataController.addComponent("Relay 9", device, "Relay", 9);
            compDataController.addComponent("Relay 10", device, "Relay", 10);
        }
        else if (type.equals("WebRelay 10 Plus"))
        {
            compDataController.addComponent("Input 1", device, "Input", 1);
            compDataController.addComponent("Input 2", device, "Input", 2);
            compDataController.addComponent("Relay 1", device, "Relay", 1);
            compDataController.addComponent("Relay 2", device, "Relay", 2);
            compDataController.addComponent("Relay 3", device, "Relay", 3);
            compDataController.addComponent("Relay 4", device, "Relay", 4);
            compDataController.addComponent("Relay 5", device, "Relay", 5);
            compDataController.addComponent("Relay 6", device, "Relay", 6);
            compDataController.addComponent("Relay 7", device, "Relay", 7);
            compDataController.addComponent("Relay 8", device, "Relay", 8);
            compDataController.addComponent("Relay 9", device, "Relay", 9);
            compDataController.addComponent("Relay 10", device, "Relay", 10);
            compDataController.addComponent("Temp./Hum. Sensor 1", device, "Temperature/Humidity Sensor", 1);
            compDataController.addComponent("Temp./Hum. Sensor 2", device, "Temperature/Humidity Sensor", 2);
            compDataController.addComponent("Temp./Hum. Sensor 3", device, "Temperature/Humidity Sensor", 3);
            compDataController.addComponent("Temp./Hum. Sensor 4", device, "Temperature/Humidity Sensor", 4);
            compDataController.addComponent("Temp./Hum. Sensor 5", device, "Temperature/Humidity Sensor", 5);
            compDataController.addComponent("Temp./Hum. Sensor 6", device, "Temperature/Humidity Sensor", 6);
            compDataController.addComponent("Temp./Hum. Sensor 7", device, "Temperature/Humidity Sensor", 7);
            compDataController.addComponent("Temp./Hum. Sensor 8", device, "Temperature/Humidity Sensor", 8);
            compDataController.addComponent("External Variable 0", device, "External Variable", 0);
            compDataController.addComponent("External Variable 1", device, "External Variable", 1);
            compDataController.addComponent("External Variable 2", device, "External Variable", 2);
            compDataController.addComponent("External Variable 3", device, "External Variable", 3);
            compDataController.addComponent("External Variable 4", device, "External Variable", 4);
        }
        else if (type.equals("X-332"))
        {
            compDataController.addComponent("Relay 1", device, "Relay", 1);
            compDataController.addComponent("Relay 2", device, "Relay", 2);
            compDataController.addComponent("Relay 3", device, "Relay", 3);
            compDataController.addComponent("Relay 4", device, "Relay", 4);
            compDataController.addComponent("Relay 5", device, "Relay", 5);
            compDataController.addComponent("Relay 6", device, "Relay", 6);
            compDataController.addComponent("Relay 7", device, "Relay", 7);
            compDataController.addComponent("Relay 8", device, "Relay", 8);
            compDataController.addComponent("Relay 9", device, "Relay", 9);
            compDataController.addComponent("Relay 10", device, "Relay", 10);
            compDataController.addComponent("Relay 11", device, "Relay", 11);
            compDataController.addComponent("Relay 12", device, "Relay", 12);
            compDataController.addComponent("Relay 13", device, "Relay", 13);
            compDataController.addComponent("Relay 14", device, "Relay", 14);
            compDataController.addComponent("Relay 15", device, "Relay", 15);
            compDataController.addComponent("Relay 16", device, "Relay", 16);
            compDataController.addComponent("Input 1", device, "Input", 1);
            compDataController.addComponent("Input 2", device, "Input", 2);
            compDataController.addComponent("Input 3", device, "Input", 3);
            compDataController.addComponent("Input 4", device, "Input", 4);
            compDataController.addComponent("Input 5", device, "Input", 5);
            compDataController.addComponent("Input 6", device, "Input", 6);
            compDataController.addComponent("Input 7", device, "Input", 7);
            compDataController.addComponent("Input 8", device, "Input", 8);
            compDataController.addComponent("Input 9", device, "Input", 9);
            compDataController.addComponent("Input 10", device, "Input", 10);
            compDataController.addComponent("Input 11", device, "Input", 11);
            compDataController.addComponent("Input 12", device, "Input", 12);
            compDataController.addComponent("Input 13", device, "Input", 13);
            compDataController.addComponent("Input 14", device, "Input", 14);
            compDataController.addComponent("Input 15", device, "Input", 15);
            compDataController.addComponent("Input 16", device, "Input", 16);
            compDataController.addComponent("Input 17", device, "Input", 17);
            compDataController.addComponent("Input 18", device, "Input", 18);
            compDataController.addComponent("Analog Input 1", device, "Analog Input", 1);
            compDataController.addComponent("Analog Input 2", device, "Analog Input", 2);
            compDataController.addComponent("Analog Input 3", device, "Analog Input", 3);
            compDataController.addComponent("Analog Input 4", device, "Analog Input", 4);
            compDataController.addComponent("Temp./Hum. Sensor 1", device, "Temperature/Humidity Sensor", 1);
            compDataController.addComponent("Temp./Hum. Sensor 2", device, "Temperature/Humidity Sensor", 2);
            compDataController.addComponent("Temp./Hum. Sensor 3", device, "Temperature/Humidity Sensor", 3);
            compDataController.addComponent("Temp./Hum. Sensor 4", device, "Temperature/Humidity Sensor", 4);
            compDataController.addComponent("External Variable 1", device, "External Variable", 1);
            compDataController.addComponent("External Variable 2", device, "External Variable", 2);
            compDataController.addComponent("External Variable 3", device, "External Variable", 3);
            compDataController.addComponent("External Variable 4", device, "External Variable", 4);
            compDataController.addComponent("External Variable 5", device, "External Variable", 5);
        }
        else if (type.equals("Five-Input Module"))
        {
            compDataController.addComponent("Input 1", device, "Input", 1);
            compDataController.addComponent("Input 2", device, "Input", 2);
            compDataController.addComponent("Input 3", device, "Input", 3);
            compDataController.addComponent("Input 4", device, "Input", 4);
            compDataController.addComponent("Input 5", device, "Input", 5);
        }
        else if (type.equals("Temperature Module"))
        {
            compDataController.addComponent("Dig. Temp. Sensor 1", device, "Digital Temperature Sensor", 1);
            compDataController.addComponent("Dig. Temp. Sensor 2", device, "Digital Temperature Sensor", 2);
            compDataController.addComponent("Dig. Temp. Sensor 3", device, "Digital Temperature Sensor", 3);
            compDataController.addComponent("Dig. Temp. Sensor 4", device, "Digital Temperature Sensor", 4);
            compDataController.addComponent("Relay 1", device, "Relay", 1);
            compDataController.addComponent("Relay 2", device, "Relay", 2);
        }
        else if (type.contains("Thermostat"))
        {
            // A substring match tested before the Temperature Monitor branch, so a type containing
            // both phrases gets only the thermostat entry.
            compDataController.addComponent("Thermostat", device, "Thermostat", 1);
        }
        else if (type.contains("Temperature Monitor"))
        {
            compDataController.addComponent("Dig. Temp. Sensor 1", device, "Digital Temperature Sensor", 1);
            compDataController.addComponent("Dig. Temp. Sensor 2", device, "Digital Temperature Sensor", 2);
            compDataController.addComponent("Dig. Temp. Sensor 3", device, "Digital Temperature Sensor", 3);
            compDataController.addComponent("Dig. Temp. Sensor 4", device, "Digital Temperature Sensor", 4);
            compDataController.addComponent("Dig. Temp. Sensor 5", device, "Digital Temperature Sensor", 5);
            compDataController.addComponent("Dig. Temp. Sensor 6", device, "Digital Temperature Sensor", 6);
            compDataController.addComponent("Dig. Temp. Sensor 7", device, "Digital Temperature Sensor", 7);
            compDataController.addComponent("Dig. Temp. Sensor 8", device, "Digital Temperature Sensor", 8);
            compDataController.addComponent("Relay 1", device, "Relay", 1);
            compDataController.addComponent("Relay 2", device, "Relay", 2);
            compDataController.addComponent("Relay 3", device, "Relay", 3);
            compDataController.addComponent("External Variable 0", device, "External Variable", 0);
            compDataController.addComponent("External Variable 1", device, "External Variable", 1);
            compDataController.addComponent("External Variable 2", device, "External Variable", 2);
            compDataController.addComponent("External Variable 3", device, "External Variable", 3);
            compDataController.addComponent("External Variable 4", device, "External Variable", 4);
            compDataController.addComponent("External Variable 5", device, "External Variable", 5);
        }
        else if (type.equals("Analog Module"))
        {
            compDataController.addComponent("Analog Input 0", device, "Analog Input", 0);
            compDataController.addComponent("Analog Input 1", device, "Analog Input", 1);
            compDataController.addComponent("Analog Input 2", device, "Analog Input", 2);
            compDataController.addComponent("Analog Input 3", device, "Analog Input", 3);
            compDataController.addComponent("Analog Input 4", device, "Analog Input", 4);
            compDataController.addComponent("Analog Input 5", device, "Analog Input", 5);
            compDataController.addComponent("Analog Input 6", device, "Analog Input", 6);
            compDataController.addComponent("Analog Input 7", device, "Analog Input", 7);
        }
        else if (type.equals("X-317 Analog Output Module"))
        {
            compDataController.addComponent("Analog Output 1", device, "Analog Output", 1);
            compDataController.addComponent("Analog Output 2", device, "Analog Output", 2);
            compDataController.addComponent("Analog Output 3", device, "Analog Output", 3);
            compDataController.addComponent("Analog Output 4", device, "Analog Output", 4);
            compDataController.addComponent("Analog Output 5", device, "Analog Output", 5);
            compDataController.addComponent("External Variable 1", device, "External Variable", 1);
            compDataController.addComponent("External Variable 2", device, "External Variable", 2);
            compDataController.addComponent("External Variable 3", device, "External Variable", 3);
            compDataController.addComponent("External Variable 4", device, "External Variable", 4);
        }
        else if (type.equals("X-320 Web-Enabled Instrumentation"))
        {
            compDataController.addComponent("Digital I/O 1", device, "Digital I/O", 1);
            compDataController.addComponent("Digital I/O 2", device, "Digital I/O", 2);
            compDataController.addComponent("Analog Input 1", device, "Analog Input", 1);
            compDataController.addComponent("Analog Input 2", device, "Analog Input", 2);
            compDataController.addComponent("Analog Input 3", device, "Analog Input", 3);
            compDataController.addComponent("Analog Input 4", device, "Analog Input", 4);
            compDataController.addComponent("Temp./Hum. Sensor 1", device, "Temperature/Humidity Sensor", 1);
            compDataController.addComponent("Temp./Hum. Sensor 2", device, "Temperature/Humidity Sensor", 2);
            compDataController.addComponent("Temp./Hum. Sensor 3", device, "Temperature/Humidity Sensor", 3);
            compDataController.addComponent("Temp./Hum. Sensor 4", device, "Temperature/Humidity Sensor", 4);
            compDataController.addComponent("Temp./Hum. Sensor 5", device, "Temperature/Humidity Sensor", 5);
            compDataController.addComponent("Temp./Hum. Sensor 6", device, "Temperature/Humidity Sensor", 6);
            compDataController.addComponent("Frequency Input 1", device, "Frequency Input", 1);
            compDataController.addComponent("External Variable 0", device, "External Variable", 0);
            compDataController.addComponent("External Variable 1", device, "External Variable", 1);
            compDataController.addComponent("External Variable 2", device, "External Variable", 2);
            compDataController.addComponent("External Variable 3", device, "External Variable", 3);
        }
        else if (type.startsWith("X-320M"))
        {
            // Any type starting with X-320M lands here. Each weather reading becomes its own
            // component whose kind is a short key such as windSpd, with the number given beside
            // it.
            compDataController.addComponent("Weather Station", device, "Weather Station", 1);
            compDataController.addComponent("Wind Speed", device, "windSpd", 1);
            compDataController.addComponent("Wind Direction", device, "windDir", 2);
            compDataController.addComponent("Rain Total", device, "rainTot", 1);
            compDataController.addComponent("Temperature", device, "temp", 2);
            compDataController.addComponent("Humidity", device, "humidity", 2);
            compDataController.addComponent("Solar Radiation", device, "solarRad", 3);
            compDataController.addComponent("Barometric Pressure", device, "barPressure", 4);
            compDataController.addComponent("Auxiliary 1", device, "aux1", 1);
            compDataController.addComponent("Auxiliary 2", device, "aux2", 2);
            compDataController.addComponent("Rain 1 Hour", device, "rain1h", 3);
            compDataController.addComponent("Rain 24 Hours", device, "rainToday", 4);
            compDataController.addComponent("Rain 7 Days", device, "rain7d", 5);
            compDataController.addComponent("Temp. High", device, "tempH", 1);
            compDataController.addComponent("Temp. Low", device, "tempL", 1);
            compDataController.addComponent("Temp. High (Yesterday)", device, "tempHY", 1);
            compDataController.addComponent("Temp. Low (Yesterday)", device, "tempLY", 1);
            compDataController.addComponent("Heat Index", device, "heatIndex", 1);
            compDataController.addComponent("Wind Chill", device, "windChill", 1);
            compDataController.addComponent("Dew Point", device, "dewPoint", 1);
            compDataController.addComponent("Humidity H", device, "humidityH", 1);
            compDataController.addComponent("Humidity L", device, "humidityL", 1);
            compDataController.addComponent("Humidity H (Yesterday)", device, "humidityHY", 1);
            compDataController.addComponent("Humidity L (Yesterday)", device, "humidityLY", 1);
            compDataController.addComponent("Barometric Pressure 1H", device, "presN1", 1);
            compDataController.addComponent("Barometric Pressure 3H", device, "presN3", 1);
            compDataController.addComponent("Barometric Pressure 6H", device, "presN6", 1);
            compDataController.addComponent("Barometric Pressure 9H", device, "presN9", 1);
            compDataController.addComponent("Barometric Pressure 12H", device, "presN12", 1);
            compDataController.addComponent("Barometric Pressure 15H", device, "presN15", 1);
            compDataController.addComponent("Barometric Pressure 24H", device, "presN24", 1);
            compDataController.addComponent("Wind Gust", device, "windGust", 1);
            compDataController.addComponent("Wind Gust Direction", device, "windGustDir", 1);

        }
        else if ((type.equals("WebSwitch")))
        {
            compDataController.addComponent("A/C Relay 1", device, "Relay", 1);
            compDataController.addComponent("A/C Relay 2", device, "Relay", 2);
        }
        else if ((type.equals("WebSwitch Plus")))
        {
            compDataController.addComponent("A/C Relay 1", device, "Relay", 1);
            compDataController.addComponent("A/C Relay 2", device, "Relay", 2);
            compDataController.addComponent("Temp./Hum. Sensor 1", device, "Temperature/Humidity Sensor", 1);
            compDataController.addComponent("Temp./Hum. Sensor 2", device, "Temperature/Humidity Sensor", 2);
            compDataController.addComponent("Temp./Hum. Sensor 3", device, "Temperature/Humidity Sensor", 3);
            compDataController.addComponent("Input 1", device, "Input", 1);
            compDataController.addComponent("Input 2", device, "Input", 2);
            compDataController.addComponent("External Variable 0", device, "External Variable", 0);
            compDataController.addComponent("External Variable 1", device, "External Variable", 1);
            compDataController.addComponent("External Variable 2", device, "External Variable", 2);
            compDataController.addComponent("External Variable 3", device, "External Variable", 3);
            compDataController.addComponent("External Variable 4", device, "External Variable", 4);
        }
        else if (type.equals("X-600M"))
        {
            // The I/O list is not known ahead of time. establishSession starts beginConnection,
            // which appends fetched components through the compsForDevice field, not through this
            // local controller.
            establishSession();
        }
        else if (type.startsWith("X-4"))
        {
            // Every type with the X-4 prefix is fetched the same way; getJSON and
            // loadX400Components handle them.
            establishSession();
        }
        else if (type.equals("Axis Camera"))
        {
            // Named after the device and numbered 0.
            compDataController.addComponent(device.name + " Camera", device, "Camera", 0);
        }
        else if (type.equals("XW-110B"))
        {
            compDataController.addComponent("Dig. Temp. Sensor", device, "Digital Temperature Sensor", 1);
            compDataController.addComponent("Battery", device, "Battery", 1);
        }
        else if (type.equals("XW-111B"))
        {
            compDataController.addComponent("Input 1", device, "Input", 1);
            compDataController.addComponent("Input 2", device, "Input", 2);
            compDataController.addComponent("Battery", device, "Battery", 1);
        }
        else if (type.equals("XW-110P-B"))
        {
            compDataController.addComponent("Dig. Temp. Sensor 1", device, "Digital Temperature Sensor", 1);
            compDataController.addComponent("Dig. Temp. Sensor 2", device, "Digital Temperature Sensor", 2);
            compDataController.addComponent("Dig. Temp. Sensor 3", device, "Digital Temperature Sensor", 3);
            compDataController.addComponent("Battery", device, "Battery", 1);
        }
        else if (type.equals("XW-112"))
        {
            // The water sensor is registered as input 1.
            compDataController.addComponent("Water Detection", device, "Input", 1);
            compDataController.addComponent("Battery", device, "Battery", 1);
        }
        else if (type.equals("XW-210I"))
        {
            compDataController.addComponent("Input 1", device, "Input", 1);
            compDataController.addComponent("Relay 1", device, "Relay", 1);
            compDataController.addComponent("Temp./Hum. Sensor 1", device, "Temperature/Humidity Sensor", 1);
            compDataController.addComponent("Temp./Hum. Sensor 2", device, "Temperature/Humidity Sensor", 2);
            compDataController.addComponent("Temp./Hum. Sensor 3", device, "Temperature/Humidity Sensor", 3);
            compDataController.addComponent("Temp./Hum. Sensor 4", device, "Temperature/Humidity Sensor", 4);
            compDataController.addComponent("Register 1", device, "External Variable", 1);
            compDataController.addComponent("Register 2", device, "External Variable", 2);
            compDataController.addComponent("Register 3", device, "External Variable", 3);
            compDataController.addComponent("Register 4", device, "External Variable", 4);
        }

        return compDataController;
    }

    /**
     * Starts the fetch asynchronously. execute returns after onPreExecute has shown the progress
     * dialog, so populate returns before any fetched component exists.
     */
    void establishSession()
    {
        new beginConnection().execute();
    }

    /**
     * Downloads the I/O list and hands it to a loader. X-4 types read io.json with a token and
     * Basic auth and are parsed by loadX400Components. Every other type reads getIOsInfoJSON.php
     * with the login cookies and, for X-600M, is parsed by loadX600Components. Errors are printed,
     * and the load stops where it failed.
     */
    void getJSON(String address, CookieManager cookieManager)
    {
        // A new token is requested before the X-4 URL below reads delegate.token.
        delegate.getNewToken();

        URL compsURL;
        HttpURLConnection conn;
        URLConnection urlCon;
        try
        {
            compsURL = new URL(address + "/io/getIOsInfoJSON.php?ioPageType=-1");                     //url for device connection
            if (selectedDevice.type.startsWith("X-4"))
            {
                compsURL = new URL(address + "/io.json?token=" + delegate.token);

                urlCon = compsURL.openConnection();
                urlCon.setConnectTimeout(5000);

                // Credentials use admin with password when it has at least 2 characters, else user
                // with cpPassword under the same rule, else no Authorization header is sent. The
                // header value is user:password in Base64 without line breaks, as HTTP Basic auth
                // expects. getControl400JSON repeats the same choice.
                if (selectedDevice.password.length() > 1)
                {
                    String adminCredentials = "admin:" + selectedDevice.password.toString();
                    urlCon.setRequestProperty("Authorization", "Basic " + new String(android.util.Base64.encode(adminCredentials.getBytes(), Base64.NO_WRAP)));
                }
                else if (selectedDevice.cpPassword.length() > 1)
                {
                    String userCredentials = "user:" + selectedDevice.cpPassword.toString();
                    urlCon.setRequestProperty("Authorization", "Basic " + new String(android.util.Base64.encode(userCredentials.getBytes(), Base64.NO_WRAP)));
                }

                // The whole body is read line by line and joined without newlines.
                InputStream jsonInputStream = urlCon.getInputStream();

                BufferedReader in = new BufferedReader(new InputStreamReader(jsonInputStream));
                StringBuilder jsonString = new StringBuilder();
                String line;

                while ((line = in.readLine()) != null)
                    jsonString.append(line);

                String json400 = jsonString.toString();
                // The body is a bare JSON array, which JSONObject cannot parse, so it is wrapped
                // as the value of a comp key and read back out as a JSONArray. For example, a
                // two-element array becomes an object whose comp key holds those two elements.
                json400 = "{ \"comp\" :" + json400 + "}";
                JSONObject jsonObject;

                jsonObject = new JSONObject(json400);

                JSONArray jsonArray = jsonObject.getJSONArray("comp");
                loadX400Components(jsonArray);
                // Returns so the cookie-based request below is not made for X-4 types.
                return;
            }

            conn = (HttpURLConnection) compsURL.openConnection();                                            //creates connection
            conn.setConnectTimeout(5000);
            conn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));     //inserts authentication into header
            conn.connect();

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            // Only the first line is read, so the JSON reply must arrive on one line. A missing
            // line makes the JSONObject constructor throw into the catch.
            String xmlJS = in.readLine();

            JSONObject jsonObject = new JSONObject(xmlJS);
            // Rows sit under the aaData key, and each row is itself an array.
            JSONArray jsonArray = jsonObject.getJSONArray("aaData");

            if (selectedDevice.type.equals("X-600M"))
            {
                loadX600Components(jsonArray);
            }
            else if (selectedDevice.type.startsWith("X-4"))
            {
                loadX400Components(jsonArray);
            }
        }

        catch (Exception e)
        {
            System.out.println("Error" + e);
        }
    }

    /**
     * Turns X-600M rows into components. Row i becomes list index i+1, behind the device-pages
     * entry. Its name comes from column 2, and its type number from column 9 is mapped through the
     * x600IO string array. The same column 2 is kept as stateName.
     */
    void loadX600Components(JSONArray jsonArray)
    {
        for (int i = 0; i < jsonArray.length(); i++)
        {
            String IOName = "";
            String IOType = "";
            String IOTypeLong;
            String stateName;

            try
            {
                JSONArray ioTypeJSON = jsonArray.getJSONArray(i);
                IOName = ioTypeJSON.getString(2);
                IOType = ioTypeJSON.getString(9);
                stateName = ioTypeJSON.getString(2);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                // If the row cannot be read, the name and type stay empty. Integer.parseInt then
                // throws on the empty type, and the exception leaves this method and ends the load
                // in getJSON's catch.
                stateName = "";
            }

            int typeInt = Integer.parseInt(IOType);

            // The resource array is fetched once per row. A type number outside its range gives an
            // empty type name instead of an error.
            final String[] iotypeArray = getResources().getStringArray(R.array.x600IO);

            try
            {
                IOTypeLong = iotypeArray[Integer.parseInt(IOType)];
            }
            catch (Exception e)
            {
                IOTypeLong = "";
            }

            // Attached to the delegate's current device rather than selectedDevice, with the row
            // index i as the number.
            compsForDevice.addComponent(IOName, delegate.getCurrentDevice(), IOTypeLong, i);
            try
            {
                // i+1 skips the device-pages entry at index 0, so row 0 is the component at index
                // 1. A missing entry is ignored.
                compsForDevice.getList().get(i+1).stateName = stateName;
            } catch (Exception e)
            {

            }

            // Type numbers 19 to 23 inclusive are flagged isZWave: 19 and 23 are flagged, while 18
            // and 24 are not.
            if (typeInt > 18 && typeInt < 24)
            {
                compsForDevice.getList().get(i+1).isZWave = true;     // sets to zwave
            }
        }
    }

    /**
     * Turns X-4 rows, objects read from io.json, into components. Each row is merged with its
     * controls.json entry whose ioID equals the row index, and ioTypeID indexes two parallel
     * 20-entry tables of type names and icon keys. Only enabled rows are added, and intValue
     * tracks where the next one lands in compsForDevice, starting at 1 behind the device-pages
     * entry.
     */
    void loadX400Components(JSONArray jsonArray)
    {
        // The position in this table is the device's ioTypeID: 1 Relay, 2 Input, 8 Analog Output,
        // 9 Analog Input, 10 External Variable, 12 Timer, and so on, with na at 0.
        final String[] iotypeArray = {"na", "Relay", "Input", "Counter", "Input On Time", "Input High Time", "Temperature/Humidity Sensor", "Thermocouple",
                "Analog Output", "Analog Input", "External Variable", "Supply Voltage", "Timer", "Pulse Duration", "Frequency Input", "RTD", "Battery",
                "Digital I/O", "Frequency Input", "Dimmer"};

        // Icon keys in the same order as iotypeArray; the key for a row's ioTypeID becomes the
        // component's stateName.
        final String[] iotypeIcons = {"na", "relay", "digitalInput", "count", "onTime", "totalOnTime", "oneWireSensor", "thermocouple",
                "analogOutput", "analogInput", "register", "vin", "timer", "", "frequencyInput", "RTD", "battery", "digitalIO", "frequencyInput", ""};

        String type = selectedDevice.type;

        // controls.json is fetched once for all rows, using the delegate's current device address.
        // On failure it comes back empty, and every row keeps the default button values below.
        JSONArray controlsArray = getControl400JSON(delegate.getCurrentDevice().address);

        // Index in compsForDevice of the next added component. It advances only when a row is
        // added, so disabled rows leave no gap: rows 0 and 2 enabled with row 1 disabled puts
        // components at indices 1 and 2.
        int intValue = 1;
        for (int i = 0; i < jsonArray.length(); i++)
        {
            // Defaults for fields that are missing. The button values and texts are the fallback
            // when no controls entry matches.
            String IONameIn = "";
            String IOTypeLong;
            String units = "";
            String pulseTime = "";
            int min = 0;
            int max = 0;
            int controlType = 0;
            String ONText = "";
            String OFFText = "";
            int enabled = 0;
            int devID = 0;
            int ioTypeID = 0;
            int localIONum = 0;
            int devIONum = 0;
            int digInputMode = 0;
            boolean alertWhenOn;
            int buttonCount = 0;
            int buttonEnabled1 = 0;
            int buttonEnabled2 = 0;
            int buttonEnabled3 = 0;
            int buttonEnabled4 = 0;
            String buttonValue1 = "1.00";
            String buttonValue2 = "0.00";
            String buttonValue3 = "2.00";
            String buttonValue4 = "5.0";
            String buttonText1 = "On";
            String buttonText2 = "Off";
            String buttonText3 = "Pulse";
            String buttonText4 = "Toggle";
            int incButtonEnabled = 0;
            int decButtonEnabled = 0;
            int countEnabled = 0;
            int onTimeEnabled = 0;
            int totalOnTimeEnabled = 0;
            String icon;

            try
            {
                // Fields are read in order as strings and converted by string2int or string2bool.
                // A missing field throws and leaves it and every later field at its default.
                // localIONum is the exception, as it has its own catch.
                JSONObject objectInArray = jsonArray.getJSONObject(i);
                enabled = string2int(objectInArray.getString("enabled"));
                IONameIn = objectInArray.getString("name");
                devID = string2int(objectInArray.getString("devID"));
                ioTypeID = string2int(objectInArray.getString("ioTypeID"));
                devIONum = string2int(objectInArray.getString("devIONum"));

                try
                {
                    localIONum = string2int(objectInArray.getString("localIONum"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                units = objectInArray.getString("units");
                pulseTime = objectInArray.getString("relayPulseTime");
                min = string2int(objectInArray.getString("minVal"));
                max = string2int(objectInArray.getString("maxVal"));
                ONText = objectInArray.getString("onStatusText");
                OFFText = objectInArray.getString("offStatusText");
                controlType = string2int(objectInArray.getString("mode"));
                // The decimalPlaces field is read into buttonCount, which is stored on the
                // component only when variableType becomes 4.
                buttonCount = string2int(objectInArray.getString("decimalPlaces"));
                digInputMode = string2int(objectInArray.getString("digInputMode"));
                alertWhenOn = string2bool(objectInArray.getString("measureOnTime"));
                alertWhenOn = string2bool(objectInArray.getString("measureTotalOnTime"));
            }

            catch (JSONException e)
            {
                e.printStackTrace();
            }

            try
            {
                // Scans every controls entry and keeps the values of the last one whose ioID
                // equals this row's index. An entry that cannot be read stops the scan for this
                // row. A matching entry that lacks some field keeps the fields read before it.
                for (int j = 0; j < controlsArray.length(); j++)
                {
                    JSONObject objectInArray;
                    int ioID;
                    try
                    {
                        objectInArray = controlsArray.getJSONObject(j);
                        ioID = string2int(objectInArray.getString("ioID"));
                    }
                    catch (Exception e)
                    {
                        break;
                    }

                    // Controls are matched by the row's position in io.json, not by any id field
                    // of the row.
                    if (ioID == i)
                    {
                        try
                        {
                            buttonValue1 = objectInArray.getString("buttonValue1");
                            buttonValue2 = objectInArray.getString("buttonValue2");
                            buttonValue3 = objectInArray.getString("buttonValue3");
                            buttonValue4 = objectInArray.getString("buttonValue4");
                            buttonText1 = objectInArray.getString("buttonText1");
                            buttonText2 = objectInArray.getString("buttonText2");
                            buttonText3 = objectInArray.getString("buttonText3");
                            buttonText4 = objectInArray.getString("buttonText4");
                            buttonEnabled1 = string2int(objectInArray.getString("buttonEnabled1"));
                            buttonEnabled2 = string2int(objectInArray.getString("buttonEnabled2"));
                            buttonEnabled3 = string2int(objectInArray.getString("buttonEnabled3"));
                            buttonEnabled4 = string2int(objectInArray.getString("buttonEnabled4"));
                            incButtonEnabled = string2int(objectInArray.getString("incButtonEnabled"));
                            decButtonEnabled = string2int(objectInArray.getString("decButtonEnabled"));
                            onTimeEnabled = string2int(objectInArray.getString("onTimeEnabled"));
                            totalOnTimeEnabled = string2int(objectInArray.getString("totalOnTimeEnabled"));
                            countEnabled = string2int(objectInArray.getString("countEnabled"));
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }

            // A nonzero localIONum replaces devIONum as the component's number.
            if (localIONum != 0)
            {
                devIONum = localIONum;
            }

            // An ioTypeID outside 0 to 19 gives an empty type name here. The icon lookup just
            // below has no catch, so such an id throws out of this method and ends the load in
            // getJSON's catch.
            try
            {
                IOTypeLong = iotypeArray[ioTypeID];
            }
            catch (Exception e)
            {
                e.printStackTrace();
                IOTypeLong = "";
            }
            if (devIONum > 0)
            {
                icon = iotypeIcons[ioTypeID] + devIONum;
            }
            else
            {
                icon = iotypeIcons[ioTypeID];
            }

            // On X-4 types other than X-400 itself, a row with a devID above 0 is skipped by
            // clearing enabled.
            if (type.startsWith("X-4"))
            {
                if (!type.equals("X-400"))
                {
                    if (devID > 0)
                    {
                        enabled = 0;        //do not add data points attached to slaved devices
                    }
                }
            }

            // Only rows with enabled above 0 become components.
            if (enabled > 0)
            {
                // The component's number is devIONum after the localIONum override.
                compsForDevice.addComponent(IONameIn, delegate.getCurrentDevice(), IOTypeLong, devIONum);

                try
                {
                    // The fields are set through intValue, the index this add just filled. A
                    // failure such as an unparsable pulseTime skips the rest of this row's
                    // settings, but intValue still advances, so later rows stay aligned.
                    compsForDevice.getList().get(intValue).stateName = iotypeIcons[ioTypeID];
                    compsForDevice.getList().get(intValue).units = units;
                    compsForDevice.getList().get(intValue).pulseTime = Double.parseDouble(pulseTime);
                    compsForDevice.getList().get(intValue).min = min;
                    compsForDevice.getList().get(intValue).max = max;
                    compsForDevice.getList().get(intValue).controlType = controlType;
                    compsForDevice.getList().get(intValue).ONText = ONText;
                    compsForDevice.getList().get(intValue).OFFText = OFFText;
                    // The status texts also serve as the on and off button names, and the row name
                    // is copied into windUnits as well.
                    compsForDevice.getList().get(intValue).onButtonName = ONText;
                    compsForDevice.getList().get(intValue).offButtonName = OFFText;
                    compsForDevice.getList().get(intValue).pulseButtonName = buttonText3;
                    compsForDevice.getList().get(intValue).windUnits = IONameIn;

                    // Mode 4 on an analog input gets the on and off button drawables.
                    if (controlType == 4)
                    {
                        if (ioTypeID == 9)
                        {
                            compsForDevice.getList().get(intValue).onIcon = ContextCompat.getDrawable(activity, R.drawable.on_button);
                            compsForDevice.getList().get(intValue).offIcon = ContextCompat.getDrawable(activity, R.drawable.off_button);
                        }
                    }

                    if (ioTypeID == 10 || ioTypeID == 8)        // external variable or analog output: button types
                    {
                        // The four button text and value pairs fill station1name to station8name
                        // in text-then-value order. Two fixed extra pairs go into station9name and
                        // station10name and into ONText and OFFText.
                        compsForDevice.getList().get(intValue).station1name = buttonText1;
                        compsForDevice.getList().get(intValue).station2name = buttonValue1;
                        compsForDevice.getList().get(intValue).station3name = buttonText2;
                        compsForDevice.getList().get(intValue).station4name = buttonValue2;
                        compsForDevice.getList().get(intValue).station5name = buttonText3;
                        compsForDevice.getList().get(intValue).station6name = buttonValue3;
                        compsForDevice.getList().get(intValue).station7name = buttonText4;
                        compsForDevice.getList().get(intValue).station8name = buttonValue4;
                        compsForDevice.getList().get(intValue).station9name = "Other 1";
                        compsForDevice.getList().get(intValue).station10name = "3.00";
                        compsForDevice.getList().get(intValue).ONText = "Other 2";
                        compsForDevice.getList().get(intValue).OFFText = "4.00";

                        compsForDevice.getList().get(intValue).onIcon = ContextCompat.getDrawable(activity, R.drawable.ekg);
                        compsForDevice.getList().get(intValue).icon1 = 0;

                        // variableType follows the enabled buttons. Increment or decrement gives
                        // 1. Otherwise button 4 gives 4 with min 3, button 3 gives 4 with min 2,
                        // button 1 or 2 alone gives 0 with on and off texts and min 0, and no
                        // buttons gives 3. For example, buttons 1 and 3 enabled give variableType
                        // 4 and min 2.
                        int variableType = 0;

                        if (incButtonEnabled == 1 || decButtonEnabled == 1) // if +/- buttons
                        {
                            variableType = 1;
                        }
                        else
                        {
                            if (buttonEnabled1 == 1 || buttonEnabled2 == 1 || buttonEnabled3 == 1 || buttonEnabled4 == 1)      // if other buttons
                            {
                                // The highest enabled button wins, and min is set to one less than
                                // its number.
                                if (buttonEnabled4 == 1)
                                {
                                    variableType = 4;
                                    compsForDevice.getList().get(intValue).min = 3;
                                }
                                else if (buttonEnabled3 == 1)
                                {
                                    variableType = 4;
                                    compsForDevice.getList().get(intValue).min = 2;
                                }
                                else if (buttonEnabled2 == 1)            // on/off
                                {
                                    // Either of the first two buttons on its own gives the same
                                    // setup in both branches: buttons 1 and 2 become the texts and
                                    // button names, icon1 is 2, and min is 0.
                                    compsForDevice.getList().get(intValue).icon1 = 2;
                                    compsForDevice.getList().get(intValue).ONText = buttonText1;
                                    compsForDevice.getList().get(intValue).OFFText = buttonText2;
                                    compsForDevice.getList().get(intValue).onButtonName = buttonText1;
                                    compsForDevice.getList().get(intValue).offButtonName = buttonText2;
                                    compsForDevice.getList().get(intValue).min = 0;
                                }
                                else
                                {
                                    compsForDevice.getList().get(intValue).icon1 = 2;
                                    compsForDevice.getList().get(intValue).ONText = buttonText1;
                                    compsForDevice.getList().get(intValue).OFFText = buttonText2;
                                    compsForDevice.getList().get(intValue).onButtonName = buttonText1;
                                    compsForDevice.getList().get(intValue).offButtonName = buttonText2;
                                    compsForDevice.getList().get(intValue).min = 0;
                                }
                            }
                            else
                            {
                                // No buttons at all gives variableType 3, with the ekg icon, icon1
                                // 0, and buttons 1 and 2 as the texts.
                                variableType = 3;
                                compsForDevice.getList().get(intValue).icon1 = 0;
                                compsForDevice.getList().get(intValue).ONText = buttonText1;
                                compsForDevice.getList().get(intValue).OFFText = buttonText2;
                                compsForDevice.getList().get(intValue).onButtonName = buttonText1;
                                compsForDevice.getList().get(intValue).offButtonName = buttonText2;
                                compsForDevice.getList().get(intValue).onIcon = ContextCompat.getDrawable(activity, R.drawable.ekg);
                            }
                        }

                        compsForDevice.getList().get(intValue).variableType = variableType;

                        // The decimalPlaces value read earlier is stored as buttonCount only for
                        // this button style.
                        if (variableType == 4)
                        {
                            compsForDevice.getList().get(intValue).buttonCount = buttonCount;
                        }
                    }

                    if (ioTypeID == 12) // timer
                    {
                        compsForDevice.getList().get(intValue).onIcon = ContextCompat.getDrawable(activity, R.drawable.ekg);
                    }
                    // Runs after the block above, so an analog output ends with max 5 whatever
                    // maxVal said.
                    if (ioTypeID == 8)  // analog output
                    {
                        compsForDevice.getList().get(intValue).max = 5;
                    }

                    // Digital inputs show their count only when digInputMode is 1.
                    if (ioTypeID == 2)
                    {
                        if (digInputMode == 1)
                        {
                            compsForDevice.getList().get(intValue).showInputCount = true;
                        }
                        else
                        {
                            compsForDevice.getList().get(intValue).showInputCount = false;
                        }
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                intValue++;
            }
        }
    }

    /**
     * Fetches controls.json for the given address with the same token and Basic auth choice as
     * getJSON, wrapping the bare array under a comp key so it can be parsed. Any failure returns
     * an empty array, never null, so loadX400Components can loop over the result without a check.
     */
    JSONArray getControl400JSON(String address)
    {
        delegate.getNewToken();
        URL compsURL;
        URLConnection urlCon;
        JSONArray jsonArray = new JSONArray();

        try
        {
            compsURL = new URL(address + "/controls.json?token=" + delegate.token);                     //url for device connection

            urlCon = compsURL.openConnection();
            urlCon.setConnectTimeout(5000);

            if (selectedDevice.password.length() > 1)
            {
                String adminCredentials = "admin:" + selectedDevice.password.toString();
                urlCon.setRequestProperty("Authorization", "Basic " + new String(android.util.Base64.encode(adminCredentials.getBytes(), Base64.NO_WRAP)));
            }
            else if (selectedDevice.cpPassword.length() > 1)
            {
                String userCredentials = "user:" + selectedDevice.cpPassword.toString();
                urlCon.setRequestProperty("Authorization", "Basic " + new String(android.util.Base64.encode(userCredentials.getBytes(), Base64.NO_WRAP)));
            }

            InputStream inputStream = urlCon.getInputStream();

            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder jsonString = new StringBuilder();
            String line;

            while ((line = in.readLine()) != null)
            {
                jsonString.append(line);
            }

            String jsonText = jsonString.toString();
            jsonText = "{ \"comp\" :" + jsonText + "}";
            JSONObject jsonObject = new JSONObject(jsonText);
            JSONArray returnArray = jsonObject.getJSONArray("comp");

            return returnArray;
        }

        catch (Exception e)
        {
            e.printStackTrace();
            return jsonArray;
        }
    }

    /**
     * Runs when the fragment resumes, including after the editor returns. It refreshes the
     * checkmarks and, when the delegate has no current component, unchecks lastAdded. The refresh
     * flag limits this to resumes that follow a pick, and it is cleared on every resume.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (refresh)
        {
            componentAdapter.notifyDataSetChanged();
            // A null current component after the editor returns drops the last pick from the
            // selection.
            if (delegate.getCurrentComponent() == null)
            {
                if (lastAdded != null)
                {
                    selectedComponents.remove(lastAdded);
                }
            }
        }
        refresh = false;
    }

    /**
     * Parses an integer, truncating decimals toward zero: "3.7" gives 3, "-2.5" gives -2 and "12"
     * gives 12. Null, empty or non-numeric text returns 0, as do whole numbers beyond int range.
     * Decimals beyond int range are clamped to the int limits by the double-to-int conversion.
     */
    public int string2int(String inputString)
    {
        int returnInt = 0;

        try
        {
            if (inputString.contains("."))
            {
                Double dbl = Double.parseDouble(inputString);
                Integer inte = dbl.intValue();
                returnInt = inte;
            }
            else
            {
                returnInt = Integer.parseInt(inputString);
            }

        }
        catch (Exception e)
        {

        }

        return returnInt;
    }

    public boolean string2bool(String inputString)
    {
        boolean output = false;

        try
        {
            // Only "true" in any letter case yields true; "1", "yes" or null give false.
            output = Boolean.parseBoolean(inputString);
        }
        catch (Exception e)
        {

        }

        return output;
    }
}

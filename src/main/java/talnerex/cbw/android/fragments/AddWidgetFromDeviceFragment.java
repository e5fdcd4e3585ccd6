/*
 * Lists the I/O components of one device so the user can pick one to turn into a widget.
 * onCreateView takes the current device from the application delegate and passes it to setDevice,
 * which builds the list through populate and shows it in an AddComponentAdapter. For most device
 * types populate adds a fixed set of relays or inputs; for "X-600M" it starts a background task
 * that logs in, collects the session cookies, fetches an I/O JSON table and adds its relay rows,
 * and onPostExecute then swaps in a new adapter or shows an error. Tapping an unselected row marks
 * it in selectedComponents, which the adapter reads for its checkmarks, and opens
 * EditWidgetActivity; onResume undoes that mark when the delegate's current component is null on
 * return.
 */
package talnerex.cbw.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.DataControllers.ComponentDataController;
import talnerex.cbw.android.DataControllers.DeviceDataController;
import talnerex.cbw.android.EditWidgetActivity;
import talnerex.cbw.android.Objects.Component;
import talnerex.cbw.android.Objects.Device;
import talnerex.cbw.android.R;

public class AddWidgetFromDeviceFragment extends Fragment {

    /**
     * Set in onCreateView, so onCreateView must run before setDevice, populate or the background
     * task use them.
     */
    AppDelegate delegate;
    Activity activity;

    DeviceDataController deviceData;
    ComponentDataController compsForDevice;
    /**
     * The background task reads this device's address, username and password.
     */
    Device selectedDevice;
    /**
     * Recreated by each setDevice call; the adapter draws a checkmark for every component in this
     * list.
     */
    ArrayList<Component> selectedComponents;
    /**
     * The component most recently added to the selection, kept so onResume can take it back out.
     */
    Component lastAdded;
    AddComponentAdapter componentAdapter;

    ListView listView;
    /**
     * Set when the editor is opened and cleared by the next onResume, so the return check runs
     * once per launch.
     */
    Boolean refresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment gets no menu callbacks, and the home press below would not
        // reach onOptionsItemSelected.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.add_comp_device_list_fragment, container, false);

        activity = getActivity();
        // Assumes the application object is an AppDelegate; the cast fails otherwise.
        delegate = (AppDelegate)activity.getApplicationContext();
        deviceData = delegate.getDeviceDataController();

        listView = (ListView)rootView.findViewById(R.id.add_comp_device_list);
        listView.setTextFilterEnabled(true);

        // Runs after activity and listView are assigned, because setDevice needs both.
        if(this.delegate.getCurrentDevice() != null)
            this.setDevice(this.delegate.getCurrentDevice());

        return rootView;

    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()){
		
			case android.R.id.home:{
				
				// Clears the delegate's device before the activity closes, so it no longer points
				// at the device shown here.
				delegate.setCurrentDevice(null); 
				activity.finish();
				// Slides to the right, the reverse of the leftward slide used when the editor
				// opens.
				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
				return true;
			}
			
		}
		
		// Any item other than home gets the default handling.
		return super.onOptionsItemSelected(item);
	}


    /**
     * Rebuilds the whole screen for one device: title, component list, empty selection, adapter
     * and click handling.
     */
    public void setDevice(Device device){

        this.selectedDevice = device;
        activity.setTitle("Add From " + this.selectedDevice.name);

        // For "X-600M" this returns an empty controller that the background task fills later.
        this.compsForDevice = this.populate(this.selectedDevice);

        this.selectedComponents = new ArrayList<>();

        // A copy, as the X-600M fetch adds to the list in the background; onPostExecute then
        // hands the filled list to a new adapter on the UI thread.
        this.componentAdapter = new AddComponentAdapter(activity, new ArrayList<>(this.compsForDevice.getList()));

        listView.setAdapter(this.componentAdapter);

        // register onclick to perform action
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parentAdapterView, View childView, int itemPosition, long itemID) {

                // Positions map straight onto compsForDevice, because the adapter shows that list,
                // or a copy of it, in the same order.
                lastAdded = compsForDevice.objectInListAtIndex(itemPosition);

                // add or remove from selectedComponents
                if (selectedComponents.contains(lastAdded)) {
                    selectedComponents.remove(lastAdded);
                    // Redraws the list so the removed component loses its checkmark.
                    componentAdapter.notifyDataSetChanged();
                } else {
                    // A newly picked component also opens the editor at once, so selecting and
                    // editing go together.
                    selectedComponents.add(lastAdded);

                    // The editor learns from the delegate which component to edit and that it is
                    // being added, not changed.
                    delegate.setCurrentComponent(lastAdded);
                    delegate.isAdding = true;
                    Intent toEditWidget = new Intent(activity, EditWidgetActivity.class);
                    // Passes the extras this activity was started with on to the editor.
                    toEditWidget.putExtras(activity.getIntent().getExtras());
                    startActivity(toEditWidget);
                    activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

                    // Tells onResume to check, on return, whether the editor left a current
                    // component.
                    refresh = true;
                }
            }
        });

        // setup action bar buttons
        activity.invalidateOptionsMenu();

    }

    /**
     * Maps the device's type string to its I/O. The branches are an if-else chain, so the first
     * match wins and an unknown type gives an empty controller. The last argument numbers
     * components within their own kind: "WebRelay 10 Plus" gets Input 1 and 2, then Relay 1 to 10.
     */
    public ComponentDataController populate(Device device){

        ComponentDataController compController = new ComponentDataController(delegate);

        // Create I/O components based on model type
        if (device.type.equals("WebRelay")){
            compController.addComponent("Relay 1", device, "Relay", 1);
        }
        else if (device.type.equals("WebRelay Dual X-301")){
            compController.addComponent("Relay 1", device, "Relay", 1);
            compController.addComponent("Relay 2", device, "Relay", 2);
        }
        else if (device.type.equals("WebRelay Quad")){
            compController.addComponent("Relay 1", device, "Relay", 1);
            compController.addComponent("Relay 2", device, "Relay", 2);
            compController.addComponent("Relay 3", device, "Relay", 3);
            compController.addComponent("Relay 4", device, "Relay", 4);
        }
        else if (device.type.equals("X-310")){
            compController.addComponent("Relay 1", device, "Relay", 1);
            compController.addComponent("Relay 2", device, "Relay", 2);
            compController.addComponent("Relay 3", device, "Relay", 3);
            compController.addComponent("Relay 4", device, "Relay", 4);
        }
        else if (device.type.equals("X-315")){
            compController.addComponent("Relay 1", device, "Relay", 1);
            compController.addComponent("Relay 2", device, "Relay", 2);
            compController.addComponent("Relay 3", device, "Relay", 3);
            compController.addComponent("Relay 4", device, "Relay", 4);
            compController.addComponent("Relay 5", device, "Relay", 5);
        }
        else if (device.type.equals("WebRelay 10")){
            compController.addComponent("Relay 1", device, "Relay", 1);
            compController.addComponent("Relay 2", device, "Relay", 2);
            compController.addComponent("Relay 3", device, "Relay", 3);
            compController.addComponent("Relay 4", device, "Relay", 4);
            compController.addComponent("Relay 5", device, "Relay", 5);

            compController.addComponent("Relay 6", device, "Relay", 6);
            compController.addComponent("Relay 7", device, "Relay", 7);
            compController.addComponent("Relay 8", device, "Relay", 8);
            compController.addComponent("Relay 9", device, "Relay", 9);
            compController.addComponent("Relay 10", device, "Relay", 10);
        }
        else if (device.type.equals("WebRelay 10 Plus")){
            compController.addComponent("Input 1", device, "Input", 1);
            compController.addComponent("Input 2", device, "Input", 2);

            compController.addComponent("Relay 1", device, "Relay", 1);
            compController.addComponent("Relay 2", device, "Relay", 2);
            compController.addComponent("Relay 3", device, "Relay", 3);
            compController.addComponent("Relay 4", device, "Relay", 4);
            compController.addComponent("Relay 5", device, "Relay", 5);

            compController.addComponent("Relay 6", device, "Relay", 6);
            compController.addComponent("Relay 7", device, "Relay", 7);
            compController.addComponent("Relay 8", device, "Relay", 8);
            compController.addComponent("Relay 9", device, "Relay", 9);
            compController.addComponent("Relay 10", device, "Relay", 10);
        }
        else if (device.type.equals("X-332")){
            compController.addComponent("Relay 1", device, "Relay", 1);
            compController.addComponent("Relay 2", device, "Relay", 2);
            compController.addComponent("Relay 3", device, "Relay", 3);
            compController.addComponent("Relay 4", device, "Relay", 4);
            compController.addComponent("Relay 5", device, "Relay", 5);

            compController.addComponent("Relay 6", device, "Relay", 6);
            compController.addComponent("Relay 7", device, "Relay", 7);
            compController.addComponent("Relay 8", device, "Relay", 8);
            compController.addComponent("Relay 9", device, "Relay", 9);
            compController.addComponent("Relay 10", device, "Relay", 10);

            compController.addComponent("Relay 11", device, "Relay", 11);
            compController.addComponent("Relay 12", device, "Relay", 12);
            compController.addComponent("Relay 13", device, "Relay", 13);
            compController.addComponent("Relay 14", device, "Relay", 14);
            compController.addComponent("Relay 15", device, "Relay", 15);
            compController.addComponent("Relay 16", device, "Relay", 16);
        }
        else if (device.type.equals("Temperature Module")){

            compController.addComponent("Relay 1", device, "Relay", 1);
            compController.addComponent("Relay 2", device, "Relay", 2);

        }
        else if (device.type.contains("Temperature Monitor")){

            compController.addComponent("Relay 1", device, "Relay", 1);
            compController.addComponent("Relay 2", device, "Relay", 2);
            compController.addComponent("Relay 3", device, "Relay", 3);

        }
        else if (device.type.equals("X-320 Web-Enabled Instrumentation")){
            compController.addComponent("Digital I/O 1", device, "Digital I/O", 1);
            compController.addComponent("Digital I/O 2", device, "Digital I/O", 2);
        }
        else if (device.type.equals("WebSwitch")){
            compController.addComponent("A/C Relay 1", device, "Relay", 1);
            compController.addComponent("A/C Relay 2", device, "Relay", 2);
        }
        else if (device.type.equals("WebSwitch Plus")){
            compController.addComponent("A/C Relay 1", device, "Relay", 1);
            compController.addComponent("A/C Relay 2", device, "Relay", 2);
        }
        else if (device.type.equals("X-600M")){
            // X-600M I/O is loaded from the device itself
            establishSession();

        }
        else if (device.type.equals("XW-210I")){

            compController.addComponent("Relay 1", device, "Relay", 1);

        }
        else if (device.type.startsWith("X-4")){
            compController.addComponent("Relay 1", device, "Relay", 1);
            compController.addComponent("Relay 2", device, "Relay", 2);
            compController.addComponent("Relay 3", device, "Relay", 3);
            compController.addComponent("Relay 4", device, "Relay", 4);
        }


        return compController;

    }

    // logs in with info from the Device model object and loads its I/O in the background
    void establishSession(){
        // The task runs off the UI thread; its onPreExecute shows the loading dialog before
        // execute returns.
        new beginConnection().execute();
    }

    // fetches the I/O info JSON and populates the ComponentDataController from it
    void getJSON(String deviceAddress, CookieStore cStore){
        try {
            // Address plus path, with the query parameter sent exactly as written.
            URL url = new URL(deviceAddress + "/io/getIOsInfoJSON.php?ioPageType=-1");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Only a connect timeout is set, so a read on this connection can block until the
            // server answers or the connection drops.
            connection.setConnectTimeout(5000);

            // Joins the stored cookies into one Cookie header, separated by ";".
            String strCookie = TextUtils.join(";",  cStore.getCookies());

            connection.setRequestProperty("Cookie", strCookie);
            connection.connect();

            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // Parses only the first line of the response, so the whole JSON must arrive on one
            // line.
            JSONObject mainObject = new JSONObject(rd.readLine());
            // Each entry of "aaData" is itself an array, a row of the device's I/O table.
            JSONArray componentArray = mainObject.getJSONArray("aaData");

            // loads the relays from the I/O list
            this.loadX600Components(componentArray);
        } catch (Exception e) {

        }
    }

    // creates components from JSON array
    void loadX600Components(JSONArray componentArray){
        JSONArray ioGroup;

        String type;

        for (int i = 0; i < componentArray.length(); ++i) {
            String name = "";
            String stateStr = "";
            String typeStr = "";

            try {
                ioGroup = componentArray.getJSONArray(i);
                name = ioGroup.getString(2);
                typeStr = ioGroup.getString(9);
                stateStr = ioGroup.getString(2);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            int JSONIO = Integer.parseInt(typeStr);
            // The string array is looked up again on every pass.
            String[] arr = getResources().getStringArray(R.array.x600IO);
            try {
                // An index outside the array, negative or too large, leaves type empty, so the row
                // is skipped.
                type = arr[JSONIO];
            } catch (Exception e) {
                type = "";
            }

            if(type.equals("Relay")){
                this.compsForDevice.addComponent(name, this.delegate.getCurrentDevice(), type, i);
                // set initial state
                this.compsForDevice.getList().get(this.compsForDevice.getList().size()-1).stateName = stateStr;
            }

        }

    }

    @Override
    public void onResume(){
        super.onResume();

        if(refresh == true){
            // Redraws the list so checkmarks follow the selection.
            this.componentAdapter.notifyDataSetChanged();
            // if they backed out, remove component they added
            if(this.delegate.getCurrentComponent() == null)
                if(lastAdded != null)
                    this.selectedComponents.remove(lastAdded);

            refresh = false;
        }
    }

    /**
     * Shows a component name per row with a checkmark for selected ones; row positions match the
     * order of the list it is given.
     */
    private class AddComponentAdapter extends BaseAdapter {

        private ArrayList<Component> components;
        LayoutInflater vi;
        Component compAtIndex;

        /**
         * Keeps a reference to the list it is given; setDevice passes a copy, onPostExecute the
         * controller's own list.
         */
        AddComponentAdapter(Context context, ArrayList<Component> components){

            vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.components = components;

        }

        @Override
        public int getCount() {
            return components.size();
        }

        @Override
        public Object getItem(int position) {
            return components.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id; ids are not stable across list changes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Overwritten on every call, so this field only means the row currently being bound.
            compAtIndex = components.get(position);

            final ViewHolder holder;
            View v = convertView;

            // Inflates and looks up child views only for a new row; a recycled row reuses the
            // holder stored in its tag.
            if(convertView==null)
            {
                // initialize components to set in ViewHolder
                holder = new ViewHolder();
                v = vi.inflate(R.layout.add_comp_list_item, parent, false);
                holder.nameText = (TextView) v.findViewById(R.id.component_name);
                holder.checkmark = (ImageView) v.findViewById(R.id.checkmark);
                v.setTag(holder);
            }
            else
            {
                holder=(ViewHolder) v.getTag();
            }

            if(holder.nameText!=null) {
                holder.nameText.setText(compAtIndex.name);
            }

            // The membership test uses Component's equals, and INVISIBLE keeps the checkmark's
            // space, so names stay aligned.
            if(selectedComponents.contains(compAtIndex))
                holder.checkmark.setVisibility(View.VISIBLE);
            else
                holder.checkmark.setVisibility(View.INVISIBLE);

            return v;

        }

        /**
         * Holds the looked-up child views so each recycled row avoids findViewById calls.
         */
        private class ViewHolder {

            TextView nameText;
            ImageView checkmark;

        }
    }

    /**
     * Logs in to the device by POST, keeps the session cookies from the reply, fetches and loads
     * the I/O table, then updates the list or shows an error on the UI thread.
     */
    private class beginConnection extends AsyncTask<Void, Void, Void> {

        /**
         * Built when the task is created, with the activity cached by onCreateView.
         */
        private ProgressDialog dialog = new ProgressDialog(activity);

        protected void onPreExecute(){
            dialog.setMessage("Loading I/O from " + selectedDevice.name + "...");
            dialog.show();
        }

        protected Void doInBackground(Void... unused) {

            // Used as the URL prefix, so it must include a scheme; new URL throws
            // MalformedURLException for an address without one.
            String addy = selectedDevice.address;
            HttpURLConnection urlConnection;
            URL url;

            try {

                url = new URL(addy + "/login.php");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(15000);
                urlConnection.setDoOutput(true);

                // Form-encoded body: a username "a b" is sent as "a+b", and String.valueOf turns a
                // null field into the text "null".
                String query = "username=" + URLEncoder.encode(String.valueOf(selectedDevice.username), "UTF-8")
                        + "&password=" + URLEncoder.encode(String.valueOf(selectedDevice.password), "UTF-8");

                OutputStream os = urlConnection.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                writer.write(query);
                writer.flush();
                // Closing the writer finishes the request body; getOutputStream has already opened
                // the connection, so the later connect call has no further effect.
                writer.close();

                os.close();

                urlConnection.connect();
                CookieManager msCookieManager = new CookieManager();
                // Reading the headers waits for the server's response to the login POST.
                Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
                List<String> cookiesHeader = headerFields.get("Set-Cookie");
                if(cookiesHeader != null){
                    for (String cookie : cookiesHeader)
                    {
                        // HttpCookie.parse returns a list; only its first cookie is kept, stored
                        // with no URI so getJSON can send it as is.
                        msCookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                    }
                }
                // Runs on this same background thread, so both requests stay off the UI thread.
                getJSON(addy, msCookieManager.getCookieStore());

            } catch (Exception e) {
                // Login errors are printed and leave the component list unchanged.
                System.out.println (e.toString());
            }

            return null;
        }

        /**
         * Runs on the UI thread after the fetch. A non-empty list means success; a failed login
         * and a table with no relay rows both lead to the error dialog.
         */
        protected void onPostExecute(Void unused) {

            if(compsForDevice.getList().size() > 0){
                // No copy is needed now, as the background writes have finished.
                componentAdapter = new AddComponentAdapter(activity, compsForDevice.getList());
                listView.setAdapter(componentAdapter);
                activity.invalidateOptionsMenu();
                dialog.dismiss();
            }
            else {
                dialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Cannot be dismissed by tapping outside or pressing back, so the user has to
                // press "Okay".
                builder.setCancelable(false);
                builder.setTitle("Connection Error!");
                builder.setMessage("Check device settings and try again.");
                builder.setPositiveButton("Okay",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }

        }


    }

}

/*
 * Edits one day's schedule of four time slots (morning, afternoon, evening and night), each with a
 * time, a count and a hint. The values live in a flat string map under the letters z (hour), y
 * (minute), c (count) and h (hint), each followed by a number. That number is the slot offset 0,
 * 7, 14 or 21 plus a day anchor from 0 to 6 derived from title, so keys run from 0 to 27.
 * onCreateView binds the views and listeners, loadData fills them from the map and saveData writes
 * them back for a single day. When title is "All", per-field buttons instead push one value to all
 * seven day keys of a slot through EditSevenActivity.saveValue.
 */
package talnerex.cbw.android.fragments;

import android.app.Fragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Locale;
import java.util.Map;

import talnerex.cbw.android.EditSevenActivity;
import talnerex.cbw.android.R;

public class EditSevenFragment extends Fragment {
    /**
     * Selects which day's keys the fragment reads and writes, and whether the apply buttons
     * appear. It must be set before onCreateView, because button visibility is decided only there.
     */
    public String title = "";
    /**
     * Host activity, cast in onCreateView; it stays null until then, and loadData and saveData
     * test it to do nothing before the view exists.
     */
    EditSevenActivity activity;
    /**
     * Each of the four listeners writes the picked time back into its slot's TextView as
     * zero-padded 24-hour "HH:MM", e.g. hour 7 and minute 5 give "07:05". The click handlers, the
     * apply buttons and saveData later split this text on ':'.
     */
    private TimePickerDialog.OnTimeSetListener mtTimeListener=new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            morningTime.setText(String.format(Locale.getDefault(),"%02d",hourOfDay)+":"+String.format(Locale.getDefault(),"%02d",minute));
        }
    };
    private TimePickerDialog.OnTimeSetListener atTimeListener=new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            afternoonTime.setText(String.format(Locale.getDefault(),"%02d",hourOfDay)+":"+String.format(Locale.getDefault(),"%02d",minute));
        }
    };
    private TimePickerDialog.OnTimeSetListener etTimeListener=new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            eveningTime.setText(String.format(Locale.getDefault(),"%02d",hourOfDay)+":"+String.format(Locale.getDefault(),"%02d",minute));
        }
    };
    private TimePickerDialog.OnTimeSetListener ntTimeListener=new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            nightTime.setText(String.format(Locale.getDefault(),"%02d",hourOfDay)+":"+String.format(Locale.getDefault(),"%02d",minute));
        }
    };
    /**
     * Time fields are TextViews changed only by the pickers and loadData, while count and hint are
     * free-text EditTexts; all twelve are assigned only in onCreateView.
     */
    private TextView morningTime;
    private EditText morningCount;
    private EditText morningHint;
    private TextView afternoonTime;
    private EditText afternoonCount;
    private EditText afternoonHint;
    private TextView eveningTime;
    private EditText eveningCount;
    private EditText eveningHint;
    private TextView nightTime;
    private EditText nightCount;
    private EditText nightHint;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // With no parent container nothing is inflated and no view is shown, so the view fields
        // stay unassigned for this call.
        if (container==null){
            return null;
        }
        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        activity=(EditSevenActivity) getActivity();
        // Inflated with attachToRoot false; the container supplies only layout parameters and the
        // framework attaches the returned view.
        View view = inflater.inflate(R.layout.edit_seven_fragment,container,false);
        Button mtButton=view.findViewById(R.id.mtb);
        Button mcButton=view.findViewById(R.id.mcb);
        Button mhButton=view.findViewById(R.id.mhb);
        Button atButton=view.findViewById(R.id.atb);
        Button acButton=view.findViewById(R.id.acb);
        Button ahButton=view.findViewById(R.id.ahb);
        Button etButton=view.findViewById(R.id.etb);
        Button ecButton=view.findViewById(R.id.ecb);
        Button ehButton=view.findViewById(R.id.ehb);
        Button ntButton=view.findViewById(R.id.ntb);
        Button ncButton=view.findViewById(R.id.ncb);
        Button nhButton=view.findViewById(R.id.nhb);
        // The twelve apply buttons are shown only in the "All" view and hidden for any single day;
        // their listeners are still attached below either way.
        if (!title.equals("All")){
            mtButton.setVisibility(View.GONE);
            mcButton.setVisibility(View.GONE);
            mhButton.setVisibility(View.GONE);
            atButton.setVisibility(View.GONE);
            acButton.setVisibility(View.GONE);
            ahButton.setVisibility(View.GONE);
            etButton.setVisibility(View.GONE);
            ecButton.setVisibility(View.GONE);
            ehButton.setVisibility(View.GONE);
            ntButton.setVisibility(View.GONE);
            ncButton.setVisibility(View.GONE);
            nhButton.setVisibility(View.GONE);
        }
        morningTime=view.findViewById(R.id.mt);
        morningCount=view.findViewById(R.id.mc);
        morningHint=view.findViewById(R.id.mh);
        afternoonTime=view.findViewById(R.id.at);
        afternoonCount=view.findViewById(R.id.ac);
        afternoonHint=view.findViewById(R.id.ah);
        eveningTime=view.findViewById(R.id.et);
        eveningCount=view.findViewById(R.id.ec);
        eveningHint=view.findViewById(R.id.eh);
        nightTime=view.findViewById(R.id.nt);
        nightCount=view.findViewById(R.id.nc);
        nightHint=view.findViewById(R.id.nh);
        // Opens a 24-hour picker seeded with the hour and minute parsed from the current text, so
        // the field must already hold "HH:MM". Empty text splits to a single empty string, and
        // parseInt then throws NumberFormatException.
        morningTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(activity,mtTimeListener,Integer.parseInt(((String) morningTime.getText()).split(":")[0]),Integer.parseInt(((String) morningTime.getText()).split(":")[1]),true).show();
            }
        });
        afternoonTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(activity,atTimeListener,Integer.parseInt(((String) afternoonTime.getText()).split(":")[0]),Integer.parseInt(((String) afternoonTime.getText()).split(":")[1]),true).show();
            }
        });
        eveningTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(activity,etTimeListener,Integer.parseInt(((String) eveningTime.getText()).split(":")[0]),Integer.parseInt(((String) eveningTime.getText()).split(":")[1]),true).show();
            }
        });
        nightTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(activity,ntTimeListener,Integer.parseInt(((String) nightTime.getText()).split(":")[0]),Integer.parseInt(((String) nightTime.getText()).split(":")[1]),true).show();
            }
        });
        // Applies the morning time to every day: the hour part goes to z0..z6 and the minute part
        // to y0..y6. For example, "08:30" stores "08" in each z key and "30" in each y key. The
        // zero padding is kept, and loadData's parseInt reads "08" back as 8.
        mtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.saveValue(new String[]{"z0","z1","z2","z3","z4","z5","z6"},((String) morningTime.getText()).split(":")[0]);
                activity.saveValue(new String[]{"y0","y1","y2","y3","y4","y5","y6"},((String) morningTime.getText()).split(":")[1]);
                Toast.makeText(activity,"Value Applied.",Toast.LENGTH_LONG).show();
            }
        });
        // The count and hint buttons copy the raw text to the slot's seven day keys, passing it on
        // even when it is empty.
        mcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.saveValue(new String[]{"c0","c1","c2","c3","c4","c5","c6"},morningCount.getText().toString());
                Toast.makeText(activity,"Value Applied.",Toast.LENGTH_LONG).show();
            }
        });
        mhButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.saveValue(new String[]{"h0","h1","h2","h3","h4","h5","h6"},morningHint.getText().toString());
                Toast.makeText(activity,"Value Applied.",Toast.LENGTH_LONG).show();
            }
        });
        // Same pattern as the morning handlers with keys shifted by 7: afternoon uses 7..13,
        // evening 14..20 and night 21..27, one key per day anchor.
        atButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.saveValue(new String[]{"z7","z8","z9","z10","z11","z12","z13"},((String) afternoonTime.getText()).split(":")[0]);
                activity.saveValue(new String[]{"y7","y8","y9","y10","y11","y12","y13"},((String) afternoonTime.getText()).split(":")[1]);
                Toast.makeText(activity,"Value Applied.",Toast.LENGTH_LONG).show();
            }
        });
        acButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.saveValue(new String[]{"c7","c8","c9","c10","c11","c12","c13"},afternoonCount.getText().toString());
                Toast.makeText(activity,"Value Applied.",Toast.LENGTH_LONG).show();
            }
        });
        ahButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.saveValue(new String[]{"h7","h8","h9","h10","h11","h12","h13"},afternoonHint.getText().toString());
                Toast.makeText(activity,"Value Applied.",Toast.LENGTH_LONG).show();
            }
        });
        etButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.saveValue(new String[]{"z14","z15","z16","z17","z18","z19","z20"},((String) eveningTime.getText()).split(":")[0]);
                activity.saveValue(new String[]{"y14","y15","y16","y17","y18","y19","y20"},((String) eveningTime.getText()).split(":")[1]);
                Toast.makeText(activity,"Value Applied.",Toast.LENGTH_LONG).show();
            }
        });
        ecButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.saveValue(new String[]{"c14","c15","c16","c17","c18","c19","c20"},eveningCount.getText().toString());
                Toast.makeText(activity,"Value Applied.",Toast.LENGTH_LONG).show();
            }
        });
        ehButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.saveValue(new String[]{"h14","h15","h16","h17","h18","h19","h20"},eveningHint.getText().toString());
                Toast.makeText(activity,"Value Applied.",Toast.LENGTH_LONG).show();
            }
        });
        ntButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.saveValue(new String[]{"z21","z22","z23","z24","z25","z26","z27"},((String) nightTime.getText()).split(":")[0]);
                activity.saveValue(new String[]{"y21","y22","y23","y24","y25","y26","y27"},((String) nightTime.getText()).split(":")[1]);
                Toast.makeText(activity,"Value Applied.",Toast.LENGTH_LONG).show();
            }
        });
        ncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.saveValue(new String[]{"c21","c22","c23","c24","c25","c26","c27"},nightCount.getText().toString());
                Toast.makeText(activity,"Value Applied.",Toast.LENGTH_LONG).show();
            }
        });
        nhButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.saveValue(new String[]{"h21","h22","h23","h24","h25","h26","h27"},nightHint.getText().toString());
                Toast.makeText(activity,"Value Applied.",Toast.LENGTH_LONG).show();
            }
        });
        // Registers the fragment to receive options menu callbacks from its host activity.
        setHasOptionsMenu(true);
        return view;
    }
    /**
     * Fills the twelve fields from the map for this fragment's day and returns silently before
     * onCreateView has run. Every z and y key for the day must be present and numeric, because a
     * missing or non-numeric value makes Integer.parseInt throw. Counts and hints are shown
     * exactly as stored.
     */
    public void loadData(Map<String,String> data) {
        if (activity==null){
            return;
        }
        int index=-1;
        int anchor;
        // Maps a weekday title to 0..5; any other title, "All" included, leaves index at -1 and so
        // falls to the default anchor below.
        switch (title){
            case "Monday":{index=0;break;}
            case "Tuesday":{index=1;break;}
            case "Wednesday":{index=2;break;}
            case "Thursday":{index=3;break;}
            case "Friday":{index=4;break;}
            case "Saturday":{index=5;break;}
        }
        // Key suffix of the day's morning slot; 0 when the title is no weekday from Monday to Saturday
        switch (index){
            case 0:{anchor=1;break;}
            case 1:{anchor=2;break;}
            case 2:{anchor=3;break;}
            case 3:{anchor=4;break;}
            case 4:{anchor=5;break;}
            case 5:{anchor=6;break;}
            default:{anchor=0;break;}
        }
        // Example: title "Wednesday" gives index 2 and anchor 3, so the slots read z3/y3, z10/y10,
        // z17/y17 and z24/y24. Stored "8" and "5" display as "08:05".
        morningTime.setText(String.format(Locale.getDefault(),"%02d:%02d",Integer.parseInt(data.get("z"+anchor)),Integer.parseInt(data.get("y"+anchor))));
        morningCount.setText(data.get("c"+anchor));
        morningHint.setText(data.get("h"+anchor));
        // The offsets 7, 14 and 21 must match the key ranges the apply buttons use for afternoon,
        // evening and night.
        afternoonTime.setText(String.format(Locale.getDefault(),"%02d:%02d",Integer.parseInt(data.get("z"+(anchor+7))),Integer.parseInt(data.get("y"+(anchor+7)))));
        afternoonCount.setText(data.get("c"+(anchor+7)));
        afternoonHint.setText(data.get("h"+(anchor+7)));
        eveningTime.setText(String.format(Locale.getDefault(),"%02d:%02d",Integer.parseInt(data.get("z"+(anchor+14))),Integer.parseInt(data.get("y"+(anchor+14)))));
        eveningCount.setText(data.get("c"+(anchor+14)));
        eveningHint.setText(data.get("h"+(anchor+14)));
        nightTime.setText(String.format(Locale.getDefault(),"%02d:%02d",Integer.parseInt(data.get("z"+(anchor+21))),Integer.parseInt(data.get("y"+(anchor+21)))));
        nightCount.setText(data.get("c"+(anchor+21)));
        nightHint.setText(data.get("h"+(anchor+21)));
    }

    /**
     * Writes the fields back into the caller's map for one day and reports success. It returns
     * false before onCreateView has run, or when any of the twelve fields is empty. In the "All"
     * view it returns true without writing anything, since that view stores values through the
     * apply buttons instead.
     */
    public Boolean saveData(Map<String, String> data) {
        if (activity==null || morningTime.getText().length()==0 || morningCount.getText().length()==0 || morningHint.getText().length()==0 || afternoonTime.getText().length()==0 || afternoonCount.getText().length()==0 || afternoonHint.getText().length()==0 || eveningTime.getText().length()==0 || eveningCount.getText().length()==0 || eveningHint.getText().length()==0 || nightTime.getText().length()==0 || nightCount.getText().length()==0 || nightHint.getText().length()==0){
            return false;
        }
        if (title.equals("All")){
            return true;
        }
        int index=-1;
        int anchor;
        // Same title-to-anchor mapping as loadData, so a day saves to exactly the keys it was
        // loaded from.
        switch (title){
            case "Monday":{index=0;break;}
            case "Tuesday":{index=1;break;}
            case "Wednesday":{index=2;break;}
            case "Thursday":{index=3;break;}
            case "Friday":{index=4;break;}
            case "Saturday":{index=5;break;}
        }
        // Key suffix of the day's morning slot; 0 when the title is no weekday from Monday to Saturday
        switch (index){
            case 0:{anchor=1;break;}
            case 1:{anchor=2;break;}
            case 2:{anchor=3;break;}
            case 3:{anchor=4;break;}
            case 4:{anchor=5;break;}
            case 5:{anchor=6;break;}
            default:{anchor=0;break;}
        }
        // Each time is split on ':' into hour and minute text. A time without ':' throws
        // ArrayIndexOutOfBoundsException, which is caught and reported as false. Keys put before
        // the failing line remain in the map.
        try {
            data.put("z"+anchor,morningTime.getText().toString().split(":")[0]);
            data.put("y"+anchor,morningTime.getText().toString().split(":")[1]);
            data.put("c"+anchor,morningCount.getText().toString());
            data.put("h"+anchor,morningHint.getText().toString());
            // The afternoon, evening and night keys use offsets 7, 14 and 21 from the anchor, e.g.
            // Monday (anchor 1) writes keys 8, 15 and 22.
            data.put("z"+(anchor+7),afternoonTime.getText().toString().split(":")[0]);
            data.put("y"+(anchor+7),afternoonTime.getText().toString().split(":")[1]);
            data.put("c"+(anchor+7),afternoonCount.getText().toString());
            data.put("h"+(anchor+7),afternoonHint.getText().toString());
            data.put("z"+(anchor+14),eveningTime.getText().toString().split(":")[0]);
            data.put("y"+(anchor+14),eveningTime.getText().toString().split(":")[1]);
            data.put("c"+(anchor+14),eveningCount.getText().toString());
            data.put("h"+(anchor+14),eveningHint.getText().toString());
            data.put("z"+(anchor+21),nightTime.getText().toString().split(":")[0]);
            data.put("y"+(anchor+21),nightTime.getText().toString().split(":")[1]);
            data.put("c"+(anchor+21),nightCount.getText().toString());
            data.put("h"+(anchor+21),nightHint.getText().toString());
        }catch (Exception e){
            return false;
        }
        // Reached only when all sixteen keys for the day were written.
        return true;
    }
}

/*
 * Lets the user pick a color for the delegate's current component and then closes the activity.
 * Five fixed colors come from the layout. Further rows are built for every custom color already
 * used by any component, and for colors chosen in a picker dialog. Each row's background is a
 * rounded gradient from the color down to darken(color). Each color row stores its color in the
 * current component's compColor and finishes the activity with a slide-right transition. The
 * custom row is taken out and put back whenever rows are added, so it stays last in the table.
 */
package talnerex.cbw.android.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.DataControllers.ComponentDataController;
import talnerex.cbw.android.Objects.Component;
import talnerex.cbw.android.R;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ChooseColorFragment extends Fragment
{
    Activity activity;
    AppDelegate delegate;
    TableLayout colorTable;
    /**
     * Rows defined in the layout; custom opens the picker instead of choosing a color.
     */
    TableRow red, blue, green, gray, white, custom;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        delegate = (AppDelegate)activity.getApplicationContext();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.choose_color_fragment, container, false);
        v.setBackgroundResource(R.drawable.background);
        colorTable = (TableLayout)v.findViewById(R.id.choose_color_table);

        //Get common colors
        red = (TableRow)v.findViewById(R.id.red_row);
        blue = (TableRow)v.findViewById(R.id.blue_row);
        green = (TableRow)v.findViewById(R.id.green_row);
        gray = (TableRow)v.findViewById(R.id.gray_row);
        white = (TableRow)v.findViewById(R.id.white_row);
        custom = (TableRow)v.findViewById(R.id.custom_row);

        //Set Background colors and round corners
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.RED, darken(Color.RED)});
        // Every swatch uses a 12 dp corner radius, converted to pixels for the screen.
        gd.setCornerRadius((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
        red.setBackgroundDrawable(gd);
        gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.BLUE, darken(Color.BLUE)});
        gd.setCornerRadius((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
        blue.setBackgroundDrawable(gd);
        gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.GREEN, darken(Color.GREEN)});
        gd.setCornerRadius((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
        green.setBackgroundDrawable(gd);
        // This light gray is the fourth standard color; the same value must stay in the skip list
        // of the scan below and in the gray click handler.
        gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFD3D3D3, darken(0xFFD3D3D3)});
        gd.setCornerRadius((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
        gray.setBackgroundDrawable(gd);
        gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.WHITE, darken(Color.WHITE)});
        gd.setCornerRadius((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
        white.setBackgroundDrawable(gd);

        red.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Writes straight into the current component and closes the picker, returning with
                // the slide-right transition.
                delegate.getCurrentComponent().compColor = Color.RED;
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            }
        });

        blue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                delegate.getCurrentComponent().compColor = Color.BLUE;
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            }
        });

        green.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                delegate.getCurrentComponent().compColor = Color.GREEN;
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            }
        });

        gray.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                delegate.getCurrentComponent().compColor = 0xFFD3D3D3;
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            }
        });

        white.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                delegate.getCurrentComponent().compColor = Color.WHITE;
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            }
        });

        custom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The picker opens at the component's current color; OK only adds a row, so the
                // user must then tap that row to apply the color, and cancel does nothing.
                AmbilWarnaDialog dialog = new AmbilWarnaDialog(activity, delegate.getCurrentComponent().compColor, new AmbilWarnaDialog.OnAmbilWarnaListener()
                {
                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color)
                    {
                        // Removing and re-adding the custom row puts the new color row just above
                        // it.
                        colorTable.removeView(custom);
                        addColorRow(color);
                        colorTable.addView(custom);
                    }

                    @Override
                    public void onCancel(AmbilWarnaDialog dialog)
                    {

                    }
                });

                dialog.show();
            }
        });

        //remove custom row (at end) from table, then re-add it. so it will always be last.
        colorTable.removeView(custom);

        //Scan components to identify previously selected custom colors.  Show those too.
        List<Integer> colors = new ArrayList<>();
        // Visits every component of every controller; the colors list removes duplicates and keeps
        // the order in which colors are first seen. For example, components colored RED,
        // 0xFF123456 and 0xFF123456 add one extra row, for 0xFF123456.
        for(ComponentDataController controller: delegate.getCompDataControllers())
        {
            //Go through each component
            for(Component comp : controller.getList())
            {
                //If it's not one of the standard colors, and list doesn't contain it aleady, add it.
                if(comp.compColor != Color.RED &&
                   comp.compColor != Color.GREEN &&
                   comp.compColor != Color.BLUE &&
                   comp.compColor != 0xFFD3D3D3 &&
                   comp.compColor != Color.WHITE &&
                   !colors.contains(comp.compColor))
                {
                    colors.add(comp.compColor);
                    addColorRow(comp.compColor);
                }
            }
        }

        //Add it back:
        colorTable.addView(custom);

        return v;
    }

    /**
     * Builds one tappable swatch row for color and appends it to the end of the table, so callers
     * move the custom row around it.
     */
    void addColorRow(int color)
    {

        TableRow newRow = new TableRow(activity);
        TableLayout.LayoutParams p = new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        // The same 10 dp value is used as the row's bottom margin and as its inner padding.
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        p.setMargins(0, 0, 0, padding);
        newRow.setLayoutParams(p);
        newRow.setPadding(padding, padding, padding, padding);
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, darken(color)});
        gd.setCornerRadius((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
        newRow.setBackgroundDrawable(gd);
        TextView label = new TextView(activity);
        // %S prints the hex in upper case, and toHexString drops leading zeros: 0xFF00FF00 shows
        // as "0xFF00FF00", but 0x00ABCDEF shows as "0xABCDEF".
        label.setText(String.format(Locale.getDefault(), "0x%S", Integer.toHexString(color)));
        label.setHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics()));
        label.setTextSize(18);
        // r is the weighted brightness (0.299 R + 0.587 G + 0.114 B). step is below 0.4 only when
        // r is above 153, which gives black text. White has r = 255 and step 0, so its text is
        // black. Pure blue has r ≈ 29 and step ≈ 0.89, so its text is white.
        double r = (0.299 * (double)Color.red(color)) + (0.587 * (double)Color.green(color)) + (0.114 * (double)Color.blue(color));
        double step = 1 - (r / 255);
        if(step < 0.4)
            label.setTextColor(Color.BLACK);
        else
            label.setTextColor(Color.WHITE);

        label.setGravity(Gravity.CENTER_VERTICAL);
        newRow.addView(label, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
        newRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The click handler captures this call's color, so each row applies its own value.
                delegate.getCurrentComponent().compColor = color;
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            }
        });

        colorTable.addView(newRow, p);
    }

    /**
     * Returns the darker bottom color of a swatch gradient. White maps to a fixed gray; any other
     * color keeps its hue and saturation while its HSV value drops to 40%. For example, Color.RED
     * (value 1.0) becomes 0xFF660000.
     */
    int darken(int color)
    {
        //the white color is really pale, so it won't darken well.  it will appear gray, which we don't want.
        if(color == Color.WHITE)
            return 0xFFB3B3B3;
        else
        {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // Index 2 of the HSV array is the value (brightness), between 0 and 1.
            hsv[2] *= 0.4f; // value component
            color = Color.HSVToColor(hsv);
            return color;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Home closes the host activity with the same transition the color rows use.
            case android.R.id.home:
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

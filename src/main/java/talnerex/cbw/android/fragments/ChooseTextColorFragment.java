/*
 * Shows a table of text colors for the current component and stores the one the user taps.
 * onCreateView fills the table with eleven standard colors, then with each distinct non-standard
 * on or off text color already used by any component, and ends with a custom row that opens a
 * color picker. addColorRow builds each tappable row; tapping a row writes its color to the on or
 * off text color, as chosen by the activity's on flag, and closes the activity. onCreate must run
 * first, since it sets the activity and delegate fields the other methods read.
 */
package talnerex.cbw.android.fragments;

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
import java.util.Locale;

import talnerex.cbw.android.AppDelegate;
import talnerex.cbw.android.ChooseTextColorActivity;
import talnerex.cbw.android.DataControllers.ComponentDataController;
import talnerex.cbw.android.Objects.Component;
import talnerex.cbw.android.R;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ChooseTextColorFragment extends Fragment
{
	ChooseTextColorActivity activity;
	AppDelegate delegate;
	/**
	 * Color rows are appended here in order, and the custom row is kept as its last child.
	 */
	TableLayout colorTable;
	/**
	 * The custom-color row from the layout; it is detached and re-attached so that new color rows
	 * go above it.
	 */
	TableRow custom;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException unless the host is a ChooseTextColorActivity, whose
		// on flag picks which color is edited.
		activity = (ChooseTextColorActivity)getActivity();
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		delegate = (AppDelegate)activity.getApplicationContext();
		// Without this, the home button never reaches onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.choose_text_color_fragment,container,false);
		rootView.setBackgroundResource(R.drawable.background);
		
		colorTable = (TableLayout)rootView.findViewById(R.id.choose_text_color_table);
		custom = (TableRow)rootView.findViewById(R.id.custom_row);
		custom.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The picker opens at the component's current on or off text color.
				int color = 0;
				if(activity.on == true)
					color = delegate.getCurrentComponent().onTextColor;
				else
					color = delegate.getCurrentComponent().offTextColor;
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(activity,color,new AmbilWarnaDialog.OnAmbilWarnaListener()
				{
				    public void onOk(AmbilWarnaDialog dialog,int color)
				    {
				    	// Removing and re-adding the custom row keeps it last after the new row is
				    	// appended. The picked color only becomes a row; the component gets it
				    	// once the user taps that row.
				    	colorTable.removeView(custom);
				    	addColorRow(color);
				    	colorTable.addView(custom);
				    }
					public void onCancel(AmbilWarnaDialog dialog)
					{
					}
				});
				dialog.show();
			}
		});
		// Detached before filling so that every color row lands above it when it is added back at
		// the end.
		colorTable.removeView(custom);
		
		int[] colors = {Color.BLACK,Color.BLUE,Color.CYAN,Color.DKGRAY,Color.GRAY,Color.LTGRAY,
			Color.GREEN,Color.MAGENTA,Color.RED,Color.WHITE,Color.YELLOW};
		for (int c : colors)
			addColorRow(c);
		// Tracks custom colors already shown, so a color used by several components, or as both an
		// on and an off color, gets only one row.
		ArrayList<Integer> usedColors = new ArrayList<Integer>();
		for(ComponentDataController dc : delegate.getCompDataControllers())
		{
			// Standard colors are skipped because the loop above already added them. For each
			// controller, the off colors of its components are checked before their on colors.
			for(Component c : dc.getList())
				if(c.offTextColor != Color.BLACK && c.offTextColor != Color.BLUE && c.offTextColor != Color.CYAN && c.offTextColor != Color.DKGRAY &&
					c.offTextColor != Color.GRAY && c.offTextColor != Color.LTGRAY && c.offTextColor != Color.GREEN && c.offTextColor != Color.MAGENTA &&
					c.offTextColor != Color.RED && c.offTextColor != Color.WHITE && c.offTextColor != Color.YELLOW && !usedColors.contains(c.offTextColor))
				{
					usedColors.add(c.offTextColor);
					addColorRow(c.offTextColor);
				}
			for(Component c : dc.getList())
				if(c.onTextColor != Color.BLACK && c.onTextColor != Color.BLUE && c.onTextColor != Color.CYAN && c.onTextColor != Color.DKGRAY &&
					c.onTextColor != Color.GRAY && c.onTextColor != Color.LTGRAY && c.onTextColor != Color.GREEN && c.onTextColor != Color.MAGENTA &&
					c.onTextColor != Color.RED && c.onTextColor != Color.WHITE && c.onTextColor != Color.YELLOW && !usedColors.contains(c.onTextColor))
				{
					usedColors.add(c.onTextColor);
					addColorRow(c.onTextColor);
				}
		}
		
		colorTable.addView(custom);
		return rootView;
	}
	
	/**
	 * Add a row for the given color
	 * @param color Color to add to list
	 */
	void addColorRow(final int color)
	{
		TableRow row = new TableRow(activity); 
		TableLayout.LayoutParams trParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT);
		// 10dp in pixels, used for the bottom margin and all four paddings; at a density of 2.0
		// that is 20 px.
		int pxMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,getResources().getDisplayMetrics());
		trParams.setMargins(0,0,0,pxMargin);   
		row.setLayoutParams(trParams);
		row.setPadding(pxMargin,pxMargin,pxMargin,pxMargin);
		// With both gradient stops set to the same color the fill is solid, and the corner radius
		// below rounds it.
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] {color,color});
		int radius = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,12,getResources().getDisplayMetrics());
		gd.setCornerRadius(radius);
		row.setBackgroundDrawable(gd);
		
		TextView colorText = new TextView(activity);
		colorText.setText(getColorText(color));
		int pxHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,35,getResources().getDisplayMetrics());
		colorText.setHeight(pxHeight);
		colorText.setTextSize(18);
		double rf = 0.299;
		double gf = 0.587;
		double bf = 0.114;
		// This is one minus the weighted luminance, so higher means darker.
		// Yellow (255,255,0): 1 - 225.675/255 ≈ 0.11, below 0.4, so the text is black. Blue
		// (0,0,255): ≈ 0.89, so the text is white.
		double darkness = 1 - (rf * Color.red(color) + gf * Color.green(color) + bf * Color.blue(color))/255;
		// Example: Gray (136,136,136) gives 1 - 136/255 ≈ 0.47, so the text is white; Light Gray
		// (204,204,204) gives ≈ 0.20, so the text is black.
		if(darkness < 0.4)
			colorText.setTextColor(Color.BLACK);
		else
			colorText.setTextColor(Color.WHITE);
		colorText.setGravity(Gravity.CENTER_VERTICAL);
		
		row.addView(colorText,new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT));
		row.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// color is the final parameter captured by this listener, so each row writes its
				// own value to the shared current component object.
				if(activity.on == true)
					delegate.getCurrentComponent().onTextColor = color;
				else
					delegate.getCurrentComponent().offTextColor = color;
				activity.finish();
				activity.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
			}
		});
		// Passing the same params here keeps the bottom margin on the row.
		colorTable.addView(row,trParams);
	}
	
	/**
	 * Get the text that should be presented for the given color
	 * @param c Color to convert
	 * @return Textual representation of the color passed in
	 */
	private String getColorText(int c)
	{
		// Matching uses the full ARGB int, so a standard color with a different alpha falls
		// through to hex. Hex has no leading zeros and is uppercased by %S: opaque 0xff123456
		// prints as 0xFF123456, and 0x00000010 prints as 0x10.
		if(c == Color.BLACK)
			return "Black";
		else if(c == Color.BLUE)
			return "Blue";
		else if(c == Color.CYAN)
			return "Cyan";
		else if(c == Color.DKGRAY)
			return "Dark Gray";
		else if(c == Color.GRAY)
			return "Gray";
		else if(c == Color.LTGRAY)
			return "Light Gray";
		else if(c == Color.GREEN)
			return "Green";
		else if(c == Color.MAGENTA)
			return "Magenta";
		else if(c == Color.RED)
			return "Red";
		else if(c == Color.WHITE)
			return "White";
		else if(c == Color.YELLOW)
			return "Yellow";
		else
			return String.format(Locale.getDefault(), "0x%S",Integer.toHexString(c));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The action bar home button closes the screen without changing any color.
		switch(item.getItemId())
		{
			case android.R.id.home:
				activity.finish();
				activity.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

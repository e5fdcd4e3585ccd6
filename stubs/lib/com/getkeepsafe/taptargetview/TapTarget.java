/*
 * Stand-in for TapTarget of the TapTargetView library (com.getkeepsafe.taptargetview).
 * The registry serves only AndroidX builds of that library, which take androidx Toolbar (the app
 * passes android.support.v7.widget.Toolbar) and lack the one-argument onSequenceStep the app
 * overrides. Only the members the app calls are here.
 */
package com.getkeepsafe.taptargetview;

import android.graphics.Rect;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.ArrayList;

public class TapTarget {
    final CharSequence title;
    final CharSequence description;
    final View view;        // null for a target given by bounds
    final Rect bounds;      // on-screen bounds when view is null
    int id = -1;
    int dimColorRes = -1;
    int outerCircleColorRes = -1;
    int targetCircleColorRes = -1;
    int targetRadiusDp = 44;
    boolean tintTarget = true;
    boolean transparentTarget = false;
    boolean drawShadow = false;
    boolean cancelable = true;

    private TapTarget(View view, Rect bounds, CharSequence title, CharSequence description) {
        this.view = view;
        this.bounds = bounds;
        this.title = title;
        this.description = description;
    }

    public static TapTarget forView(View view, CharSequence title) {
        return forView(view, title, null);
    }

    public static TapTarget forView(View view, CharSequence title, CharSequence description) {
        if (view == null) throw new IllegalArgumentException("Given null view to target");
        return new TapTarget(view, null, title, description);
    }

    public static TapTarget forBounds(Rect bounds, CharSequence title) {
        return new TapTarget(null, new Rect(bounds), title, null);
    }

    public static TapTarget forToolbarMenuItem(Toolbar toolbar, int menuItemId, CharSequence title) {
        return forView(toolbar.findViewById(menuItemId), title);
    }

    public static TapTarget forToolbarNavigationIcon(Toolbar toolbar, CharSequence title) {
        // The navigation button is found by a content description set for the look-up only.
        CharSequence old = toolbar.getNavigationContentDescription();
        String marker = "taptarget-navigation-icon";
        toolbar.setNavigationContentDescription(marker);
        ArrayList<View> found = new ArrayList<>();
        toolbar.findViewsWithText(found, marker, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        toolbar.setNavigationContentDescription(old);
        return forView(found.isEmpty() ? null : found.get(0), title);
    }

    /** Colours are colour resource ids, as in the library. */
    public TapTarget dimColor(int colorRes) { dimColorRes = colorRes; return this; }
    public TapTarget outerCircleColor(int colorRes) { outerCircleColorRes = colorRes; return this; }
    public TapTarget targetCircleColor(int colorRes) { targetCircleColorRes = colorRes; return this; }
    public TapTarget tintTarget(boolean tint) { tintTarget = tint; return this; }
    public TapTarget transparentTarget(boolean transparent) { transparentTarget = transparent; return this; }
    public TapTarget drawShadow(boolean draw) { drawShadow = draw; return this; }
    public TapTarget cancelable(boolean status) { cancelable = status; return this; }
    public TapTarget id(int id) { this.id = id; return this; }
    /** Radius in dp. */
    public TapTarget targetRadius(int radius) { targetRadiusDp = radius; return this; }

    /** The target's bounds in screen coordinates. */
    Rect screenBounds() {
        if (view == null) return bounds;
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        return new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
    }
}

/*
 * Feeds a spinner whose rows each pair a text label with a small image. Both the closed view and
 * each drop-down row come from one private helper, which builds a new horizontal layout on every
 * call and ignores the recycled view. The images array is the adapter's backing list, so it sets
 * the row count.
 */
package talnerex.cbw.android.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ImageArrayAdapter extends ArrayAdapter<Integer> {

    /**
     * Indexed by the same position as images, so it needs at least as many entries or the later
     * rows throw when they are built.
     */
    private String[] labels;
    private Integer[] images;
    private Drawable curImage;

    ImageArrayAdapter(Context context, Integer[] images, String[] labels, Drawable curImage) {
        // Passing images as the backing array makes getCount equal images.length, e.g. four
        // resources give rows 0 to 3.
        super(context, android.R.layout.simple_spinner_item, images);
        this.images = images;
        this.labels = labels;
        this.curImage = curImage;

    }

    @Override
    public View getDropDownView(int position, View cnvtView, @NonNull ViewGroup prnt) {
        return getImageForPosition(position);
    }

    @NonNull
    @Override
    public View getView(int pos, View cnvtView, @NonNull ViewGroup prnt) {
        return getImageForPosition(pos);
    }

    /**
     * With four images, positions 0 to 2 show their resources while position 3 shows curImage and
     * ignores images[3].
     */
    private View getImageForPosition(int pos) {

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        TextView textView = new TextView(getContext());
        ImageView imageView = new ImageView(getContext());

        // The last entry shows the current image instead of a resource
        if (pos == images.length - 1) {
            imageView.setBackgroundDrawable(curImage);
        } else {
            imageView.setBackgroundResource(images[pos]);
        }
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // LayoutParams takes pixels here, so the image is 50 by 50 pixels whatever the screen
        // density.
        android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(50,50);
        lp.gravity = Gravity.END;
        imageView.setLayoutParams(lp);
        textView.setTextSize(22);
        textView.setText(labels[pos]);

        layout.addView(textView);
        layout.addView(imageView);

        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.MATCH_PARENT));

        layout.setLayoutParams(layoutParams);

        return layout;
    }
}

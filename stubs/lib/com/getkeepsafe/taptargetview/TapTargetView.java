/*
 * Stand-in for TapTargetView of the TapTargetView library (com.getkeepsafe.taptargetview).
 * The registry serves only AndroidX builds of that library, which take androidx Toolbar (the app
 * passes android.support.v7.widget.Toolbar) and lack the one-argument onSequenceStep the app
 * overrides. Only the members the app calls are here; there are no animations.
 *
 * The hint is a full-size view added over the activity's decor view: a dim in the target's dim
 * colour, an outer circle around the target and the text, the target circle, and the white title
 * and description. A tap inside the target circle calls onTargetClick, a tap elsewhere inside the
 * outer circle calls onOuterCircleClick, and a tap outside the outer circle cancels a cancelable
 * target (dismiss(false)), as the library does.
 */
package com.getkeepsafe.taptargetview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class TapTargetView extends View {
    final TapTarget target;
    private final Listener listener;
    private final ViewGroup parent;
    private boolean dismissed;

    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint descriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    // Geometry in this view's coordinates, worked out from the target's current screen bounds.
    private final Rect targetBounds = new Rect();
    private float targetX, targetY, targetRadius, outerX, outerY, outerRadius, textLeft, textTop;
    private StaticLayout titleLayout, descriptionLayout;

    public static class Listener {
        public void onTargetClick(TapTargetView view) {
            view.dismiss(true);
        }

        public void onOuterCircleClick(TapTargetView view) {
        }

        public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
        }

        void onTargetCancel(TapTargetView view) {
            view.dismiss(false);
        }
    }

    public static TapTargetView showFor(Activity activity, TapTarget target, Listener listener) {
        if (activity == null) throw new IllegalArgumentException("Activity is null");
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        TapTargetView view = new TapTargetView(activity, decor, target, listener);
        decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    private TapTargetView(Context context, ViewGroup parent, TapTarget target, Listener listener) {
        super(context);
        this.parent = parent;
        this.target = target;
        this.listener = listener != null ? listener : new Listener();
        density = context.getResources().getDisplayMetrics().density;
        float scaled = context.getResources().getDisplayMetrics().scaledDensity;
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextSize(20 * scaled);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        descriptionPaint.setColor(Color.WHITE);
        descriptionPaint.setTextSize(18 * scaled);
        setClickable(true);
    }

    public void dismiss(boolean tappedTarget) {
        if (dismissed) return;
        dismissed = true;
        parent.removeView(this);
        listener.onTargetDismissed(this, tappedTarget);
    }

    private int color(int colorRes, int fallback) {
        return colorRes == -1 ? fallback : ContextCompat.getColor(getContext(), colorRes);
    }

    private static int withAlpha(int color, float alpha) {
        return (color & 0x00FFFFFF) | ((int) (Color.alpha(color) * alpha) << 24);
    }

    private StaticLayout text(CharSequence text, TextPaint textPaint, int width) {
        if (TextUtils.isEmpty(text)) return null;
        return new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
    }

    private void computeGeometry() {
        int[] own = new int[2];
        getLocationOnScreen(own);
        targetBounds.set(target.screenBounds());
        targetBounds.offset(-own[0], -own[1]);
        targetX = targetBounds.exactCenterX();
        targetY = targetBounds.exactCenterY();
        targetRadius = target.targetRadiusDp * density;

        float margin = 40 * density, gap = 16 * density;
        int textWidth = (int) Math.max(1, Math.min(getWidth() - 2 * margin, 360 * density));
        titleLayout = text(target.title, titlePaint, textWidth);
        descriptionLayout = text(target.description, descriptionPaint, textWidth);
        float textHeight = (titleLayout != null ? titleLayout.getHeight() : 0)
                + (titleLayout != null && descriptionLayout != null ? gap / 2 : 0)
                + (descriptionLayout != null ? descriptionLayout.getHeight() : 0);
        textLeft = Math.max(margin, Math.min(targetX - textWidth / 2f, getWidth() - margin - textWidth));
        // Text goes below a target in the upper half of the screen and above one in the lower half.
        textTop = targetY < getHeight() / 2f ? targetY + targetRadius + gap : targetY - targetRadius - gap - textHeight;

        RectF area = new RectF(targetX - targetRadius, targetY - targetRadius, targetX + targetRadius, targetY + targetRadius);
        if (textHeight > 0) area.union(textLeft, textTop, textLeft + textWidth, textTop + textHeight);
        outerX = area.centerX();
        outerY = area.centerY();
        outerRadius = (float) Math.hypot(area.width(), area.height()) / 2 + gap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        computeGeometry();
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(withAlpha(color(target.dimColorRes, Color.BLACK), 0.6f));

        TypedValue primary = new TypedValue();
        int outer = getContext().getTheme().resolveAttribute(android.R.attr.colorPrimary, primary, true)
                && primary.type >= TypedValue.TYPE_FIRST_COLOR_INT ? primary.data : 0xFF303030;
        paint.setColor(withAlpha(color(target.outerCircleColorRes, outer), 0.96f));
        canvas.drawCircle(outerX, outerY, outerRadius, paint);

        if (target.transparentTarget) {
            // Punches a hole through the dim and the outer circle, so the target shows as it is.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawCircle(targetX, targetY, targetRadius, paint);
            paint.setXfermode(null);
        } else {
            paint.setColor(color(target.targetCircleColorRes, Color.WHITE));
            canvas.drawCircle(targetX, targetY, targetRadius, paint);
            if (target.view != null) {
                Paint tint = new Paint();
                if (target.tintTarget)
                    tint.setColorFilter(new PorterDuffColorFilter(color(target.outerCircleColorRes, outer), PorterDuff.Mode.SRC_ATOP));
                int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), tint);
                canvas.translate(targetBounds.left, targetBounds.top);
                target.view.draw(canvas);
                canvas.restoreToCount(saved);
            }
        }

        canvas.translate(textLeft, textTop);
        if (titleLayout != null) {
            titleLayout.draw(canvas);
            canvas.translate(0, titleLayout.getHeight() + 8 * density);
        }
        if (descriptionLayout != null) descriptionLayout.draw(canvas);
        canvas.restoreToCount(layer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_UP || dismissed) return true;
        computeGeometry();
        float x = event.getX(), y = event.getY();
        if (Math.hypot(x - targetX, y - targetY) <= targetRadius) {
            listener.onTargetClick(this);
        } else if (Math.hypot(x - outerX, y - outerY) <= outerRadius) {
            listener.onOuterCircleClick(this);
        } else if (target.cancelable) {
            listener.onTargetCancel(this);
        }
        return true;
    }
}

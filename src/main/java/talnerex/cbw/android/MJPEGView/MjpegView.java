package talnerex.cbw.android.MJPEGView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;

/**
 * Plays an MJPEG stream: a reader thread takes frames from the MjpegInputStream and the view draws
 * the latest one. SIZE_BEST_FIT scales the frame to fit the view keeping its aspect ratio;
 * any other mode draws it at its own size, centred.
 */
public class MjpegView extends View {
    public static final int SIZE_BEST_FIT = 4;

    private Thread reader;
    private volatile Bitmap frame;
    private int displayMode = SIZE_BEST_FIT;
    private boolean showFps;
    private int framesThisSecond;
    private long secondStart;
    private volatile String fps = "";
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint fpsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect dest = new Rect();

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fpsPaint.setColor(Color.WHITE);
        fpsPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /** Plays the given stream; null stops playback. */
    public synchronized void setSource(final MjpegInputStream source) {
        stopPlayback();
        if (source == null) return;
        reader = new Thread("MjpegView") {
            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        Bitmap next = source.readMjpegFrame();
                        if (next != null && !isInterrupted()) {
                            frame = next;
                            countFrame();
                            postInvalidate();
                        }
                    }
                } catch (IOException e) {
                    // End of the stream.
                } finally {
                    try {
                        source.close();
                    } catch (IOException e) {
                        // already closed
                    }
                }
            }
        };
        reader.start();
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
        invalidate();
    }

    public void showFps(boolean show) {
        showFps = show;
        invalidate();
    }

    /**
     * Stops playback; the last frame stays on screen. The reader thread closes the stream itself
     * once its current read returns, so the UI thread never waits on the network.
     */
    public synchronized void stopPlayback() {
        if (reader != null) {
            reader.interrupt();
            reader = null;
        }
    }

    private void countFrame() {
        long now = System.currentTimeMillis();
        framesThisSecond++;
        if (now - secondStart >= 1000) {
            fps = framesThisSecond + " fps";
            framesThisSecond = 0;
            secondStart = now;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = frame;
        if (bitmap == null) return;
        int bw = bitmap.getWidth(), bh = bitmap.getHeight();
        int w = getWidth(), h = getHeight();
        if (displayMode == SIZE_BEST_FIT) {
            float scale = Math.min((float) w / bw, (float) h / bh);
            bw = Math.round(bw * scale);
            bh = Math.round(bh * scale);
        }
        dest.set((w - bw) / 2, (h - bh) / 2, (w + bw) / 2, (h + bh) / 2);
        canvas.drawBitmap(bitmap, null, dest, paint);

        if (showFps) canvas.drawText(fps, dest.left + 4, dest.bottom - 4, fpsPaint);
    }
}

/*
 * Custom view that draws a compass-style dial: a ring of tick marks, an outer circle, the letters
 * S, W, N and E around the circle, and a red tapered hand rotated by the reading. onMeasure fixes
 * the view at 300 by 300 pixels and sets the center, and onSizeChanged derives the radius and the
 * oval that the scale rectangles grow from. onDraw rebuilds the paints, draws the scale, legend
 * and hand, then advances the hand animation. Callers set a target with setCurrentReading, and
 * moveReading moves readingPosition toward it with a spring-like velocity, calling invalidate
 * until the hand settles so that each moving frame triggers the next.
 */
package talnerex.cbw.android.Objects;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import talnerex.cbw.android.R;

public class Compass extends View {

    /**
     * Step between scale values; it divides the range into ticks and steps the legend loop, so the
     * default of 1 over 0 to 10 gives ten steps.
     */
    private int increments = 1;
    private int backgroundColor = Color.WHITE;
    private int textColor=Color.BLACK;
    /**
     * Set in onMeasure to half the measured size (150 for the fixed 300-pixel size) and used as
     * the pivot for every rotation.
     */
    private float centerX, centerY;



    public static final float DEFAULT_MAX_READING = 10f;
     private float mMinReading;
    private float mMaxReading;
    private float mCurrentReading;

    private Paint scalePaint, tickPaint, legendPaint, handPaint, nickPaint;
    private Path scalePath, onPath, offPath, handPath;
    final RectF oval = new RectF();
    /**
     * Only feeds the shadow color of the base paint in initDrawingTools; the onColor attribute may
     * replace it.
     */
    private int ON_COLOR = Color.argb(0xff, 0xff, 0xa5, 0x00);
    /**
     * Color of the paint that scalePaint and legendPaint are copied from; both then switch to
     * textColor.
     */
    private int OFF_COLOR = Color.argb(0xff, 0x3e, 0x3e, 0x3e);
    private int SCALE_COLOR;
    /**
     * Text size for scalePaint; the scaleSize attribute can replace it with a pixel dimension.
     */
    private float SCALE_SIZE = 14f;
    private float READING_SIZE;

    /**
     * The reading on the dial has a velocity when it moves. This velocity is
     * not bound by the usual minimum/maximum values.
     */
    private float readingVelocity = 0;

    /**
     * The last time the reading position was calculated.
     */
    private long lastReadingMoveTime = -1;

    /**
     * The actual on-screen position of the reading in readings.
     */
    private float readingPosition;

    /**
     * The radius of the dial.
     */
    private float radius;
    /**
     * Gates drawing of the hand in onDraw; both constructors set it to true.
     */
    private Boolean isEnabled;

    /**
     * With no attributes the range is 0 to 10 and the hand starts at rest on 0, since mMinReading
     * is still 0 here.
     */
    public Compass( Context context ) {
        super( context );
        initDrawingTools();
        mCurrentReading = mMinReading;
        readingPosition = mCurrentReading;
        mMaxReading = DEFAULT_MAX_READING;
        isEnabled=true;
        SCALE_COLOR=Color.argb( 0xff, 255, 255, 255 );
        READING_SIZE=60;
    }

    public Compass( Context context, AttributeSet attrs ) {
        super( context, attrs );

        // Attributes are read before initDrawingTools so the paints it builds pick up the
        // configured colors and scale size; the array is recycled in finally even if a read
        // throws.
        TypedArray a = context.getTheme().obtainStyledAttributes( attrs, R.styleable.Gauge, 0, 0 );
        isEnabled=true;
        SCALE_COLOR=Color.argb( 0xff, 255, 255, 255 );
        READING_SIZE=60;
        try {
            mMaxReading = a.getFloat( R.styleable.Gauge_maxReading, DEFAULT_MAX_READING );
            // Only the target comes from XML; readingPosition stays 0, so a non-zero
            // currentReading makes the hand swing into place over the first frames.
            mCurrentReading = a.getFloat( R.styleable.Gauge_currentReading, 0 );
            ON_COLOR= a.getColor( R.styleable.Gauge_onColor, ON_COLOR );
            OFF_COLOR=a.getColor( R.styleable.Gauge_offColor, OFF_COLOR );
            SCALE_COLOR=a.getColor( R.styleable.Gauge_scaleColor, SCALE_COLOR);
            SCALE_SIZE=a.getDimension( R.styleable.Gauge_scaleSize, SCALE_SIZE );
            READING_SIZE = a.getDimension( R.styleable.Gauge_readingSize, READING_SIZE );

        }
        finally {
            a.recycle();
        }

        initDrawingTools();
    }



    /**
     * Rebuilds the paints kept in fields and replaces the four Path objects with new ones; because
     * onDraw calls it every frame, color setters take effect on the next draw and scalePath starts
     * empty each time.
     */
    private void initDrawingTools() {
        Paint commonPaint = new Paint();
        commonPaint.setStyle( Paint.Style.STROKE );
        commonPaint.setColor( backgroundColor );
        commonPaint.setStrokeWidth( 35f );
        commonPaint.setShadowLayer( 5f, 0f, 0f, ON_COLOR );
        commonPaint.setAntiAlias( true );

        // Copies keep the base anti-aliasing and 35-pixel stroke until overridden; the zero-radius
        // shadow layer cancels the inherited glow.
        Paint offTickPaint = new Paint( commonPaint );
        offTickPaint.setColor( OFF_COLOR );
        offTickPaint.setStyle( Paint.Style.FILL_AND_STROKE );
        offTickPaint.setShadowLayer( 0f, 0f, 0f, OFF_COLOR );

        tickPaint = new Paint( commonPaint );
        tickPaint.setColor( textColor );
        tickPaint.setStyle( Paint.Style.FILL_AND_STROKE );
        tickPaint.setStrokeWidth( 10f );
        tickPaint.setShadowLayer( 0f, 0f, 0f, Color.BLACK );

        // Tick paint: copies tickPaint and widens the stroke to 15, so each one-degree arc in
        // drawScaleAnalog shows as a solid mark.
        nickPaint = new Paint( tickPaint );
        nickPaint.setColor( textColor );
        nickPaint.setStyle( Paint.Style.FILL_AND_STROKE );
        nickPaint.setStrokeWidth( 15f );
        nickPaint.setShadowLayer( 0f, 0f, 0f, Color.BLACK );

      Paint linearGradientPaint = new Paint();

        Shader linearGradientShader;
        linearGradientShader= new LinearGradient( 150, 0, 150, 307, new int[]{Color.argb( 0xff, 68, 73, 80 ), Color.argb( 0xff, 91, 97, 105 ), Color.argb( 0xff, 178, 180, 183 ), Color.argb( 0xff, 188, 188, 190 ), Color.argb( 0xff, 84, 90, 100 ), Color.argb( 0xff, 137, 137, 137 )}, new float[]{0f, 0.10f, 0.20f, 0.40f, 0.95f, 1f}, Shader.TileMode.CLAMP );

        linearGradientPaint.setShader( linearGradientShader );
        linearGradientPaint.setAntiAlias( true );



        Paint shinePaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        shinePaint.setStyle( Paint.Style.STROKE );
        shinePaint.setColor( Color.BLACK );
        shinePaint.setStrokeWidth( 2.6f );

        Paint shadePaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        shadePaint.setStyle( Paint.Style.STROKE );
        shadePaint.setColor( Color.argb( 100, 81, 84, 89 ) );
        shadePaint.setStrokeWidth( 5f );


        Paint fillPaint = new Paint();
        fillPaint.setStyle( Paint.Style.FILL_AND_STROKE );
        Shader shader = new RadialGradient( 150f, 150f, 150f, new int[]{backgroundColor, backgroundColor, Color.BLACK}, new float[]{0.0f, 0.6f, 1.0f}, Shader.TileMode.CLAMP );
        fillPaint.setShader( shader );
        fillPaint.setShadowLayer( 05f, 0f, 0f, 0 );
        fillPaint.setAntiAlias( true );

        /**
         * Scale
         */
        scalePaint = new Paint( offTickPaint );
        scalePaint.setStrokeWidth( 2 );
        scalePaint.setTextSize( SCALE_SIZE );
        scalePaint.setColor( textColor );
        scalePaint.setStyle( Paint.Style.STROKE );

        /**
         * Legend
         */
        legendPaint = new Paint( offTickPaint );
        // Overrides the 35-pixel stroke inherited from offTickPaint, which would otherwise apply
        // to the stroked letter outlines.
        legendPaint.setStrokeWidth( 2 );

        legendPaint.setTextSize( 27 );
        legendPaint.setShadowLayer( 5f, 0f, 0f, Color.RED );
        legendPaint.setColor( textColor);
        /**
         * The value reading
         */
        Paint readingPaint = new Paint( legendPaint );
        readingPaint.setStyle( Paint.Style.FILL_AND_STROKE );
        readingPaint.setShadowLayer( 3f, 0f, 0f, Color.WHITE );
        readingPaint.setTextSize( 65 );
        readingPaint.setTypeface( Typeface.SANS_SERIF );

        /**
         * The units label
         */
        Paint unitsPaint = new Paint( readingPaint );
        unitsPaint.setTextSize( 20 );

        /**
         * Hand
         */
        handPaint=new Paint();
        handPaint.setAntiAlias(true);
        handPaint.setColor(Color.RED);
        handPaint.setStyle(Paint.Style.FILL);

        Paint scrwPaint=new Paint();
        scrwPaint.setAntiAlias(true);
        scrwPaint.setColor(0xFF493F3C);
        scrwPaint.setStyle(Paint.Style.FILL);
        handPath=new Path();
        onPath=new Path();
        offPath=new Path();
        scalePath=new Path();

    }

    /**
     * Clamps to the range; an out-of-range value also moves readingPosition so the hand jumps to
     * the limit, while an in-range value only sets the target and the hand animates there. Nothing
     * is invalidated here, so the change shows at the next draw.
     */
    public void setCurrentReading(float currentReading) {
         if ( currentReading > mMaxReading ) {
            mCurrentReading = mMaxReading;
            readingPosition = mMaxReading;
        } else if ( currentReading < mMinReading ) {
             mCurrentReading = mMinReading;
             readingPosition = mMinReading;
        } else {
            mCurrentReading = currentReading;
        }

    }



    @Override
    protected void onSizeChanged(int width,int height,int oldw,int oldh){
        // Radius is a third of the smaller side using integer division: 300 gives 100, 310 gives
        // 103. The oval uses centerX and centerY from onMeasure, so measuring must come first.
        if ( width > height )
            radius = height/3;
        else
            radius = width/3;
                oval.set(centerX -radius, centerY -radius,
                centerX+radius, centerY +radius);
    }


    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        // Measure specs are ignored: the view always asks for 300 by 300, and the min of two equal
        // values is that value.
        int desiredSize = chooseDimension();
        int measureSize = Math.min( desiredSize, desiredSize );

        // Integer division, then widening: 300 / 2 gives 150.0.
        this.centerX = this.centerY = measureSize / 2;
        setMeasuredDimension( measureSize, measureSize );
    }

    private int chooseDimension() {
        return getPreferredSize();
    }
    @Override
    public void onDraw( Canvas canvas ) {
        // The hand is drawn over the scale and letters; the animation step runs after drawing, so
        // its new position shows on the following frame.
        initDrawingTools();
        drawScaleAnalog( canvas );
        drawLegend( canvas );
        if(isEnabled)
         drawHand(canvas);
        if ( readingNeedsToMove() ) {
            moveReading();
        }
    }

    private void drawScaleAnalog( Canvas canvas )  {



        final RectF outerScaleRectF = new RectF();
        // The outline circle sits 25 pixels outside the oval and the ticks 17 pixels outside, so
        // with radius 100 they lie at 125 and 117.
        outerScaleRectF.set( oval.left - 25, oval.top - 25, oval.right + 25, oval.bottom + 25 );

        final RectF outerRectF = new RectF();
        outerRectF.set( oval.left - 20, oval.top - 20, oval.right + 20, oval.bottom + 20 );

        final RectF scaleRectF = new RectF();
        scaleRectF.set( oval.left -17, oval.top - 17, oval.right + 17, oval.bottom +17.f );

        offPath.reset();
        onPath.reset();

        // Degrees between ticks: 360 split into (max - min) / increments steps; 0 to 10 by 1 gives
        // 36.
        float angle = 360 / ((mMaxReading - mMinReading) / increments);


        // Arc angles run clockwise from the positive x axis, so -270 is straight down; ticks go
        // clockwise from there and stop before 46, which with 36-degree steps is -270 through 18.
        for (float a = -270; a < 46; a += angle) {
            offPath.addArc(scaleRectF, a, 1);
        }
        // Adds a closing tick at 45 degrees whether or not the step lands there.
        offPath.addArc(scaleRectF, 45, 1);

        // Full 360-degree circle; scalePath is new each frame, so this arc does not stack.
        scalePath.addArc( outerScaleRectF, -270, 360 );


        canvas.drawPath( onPath, tickPaint );
        canvas.drawPath( offPath, nickPaint );
        canvas.drawPath( scalePath, scalePaint );

    }

    private void drawLegend( Canvas canvas ) {
        canvas.save();
        // The rotation is undone by restore, so the hand drawn afterwards is unaffected.
        canvas.rotate(-273, centerX, centerY);
        Path path = new Path();
        // Circumference of the 0.95-radius circle the text follows, 2 times pi times 0.95 radius;
        // radius 100 gives about 596.9 pixels.
        double r = radius * 1.9 * Math.PI;
        int i = 0;
        float n;
        // The bound max + 1 also visits max itself; 0 to 10 by 1 runs 11 times.
        for (float value = mMinReading; value < mMaxReading + 1; value += increments) {
            path.addCircle(centerX, centerY, radius * .95f, Path.Direction.CW);

            String text = "";
            // Letters depend on the step index, not the value: steps 0, 2, 4 and 6 get S, W, N and
            // E, and the rest get an empty string. They land a quarter turn apart only when the
            // range spans eight steps, such as 0 to 360 by 45.
            if(i==0){
                text="S";
            }
            else if(i==2){
                text="W";
            }
            else if(i==4){
                text="N";
            }
            else if(i==6){
                text="E";
            }
            i++;
            // Half this width is subtracted below so the text centers on its point; empty labels
            // measure 0.
            float textWidth = legendPaint.measureText(text);


            if(value==mMinReading){
                // Distance along the path is the value's share of the range times the
                // circumference; for 0 to 360 with radius 100, value 90 gives 0.25 times 596.9,
                // about 149 pixels, before centering.
                n = (float) ((value - mMinReading) * r / (mMaxReading - mMinReading) - textWidth / 2.0f);
                canvas.drawTextOnPath(text, path, n, 10, legendPaint);
            }else{
                canvas.drawTextOnPath(text, path, (float) ((value - mMinReading) * r / (mMaxReading - mMinReading) - textWidth / 2.0f), 10, legendPaint);
            }

        }
        canvas.restore();
    }


    private void drawHand(Canvas canvas) {

        // The path object is reused between draws, so it must be cleared first.
        handPath.reset();
        // Tapered shape pointing straight down from the center: 30 pixels wide at 140 below, about
        // 8 wide near 19 below and 4 wide at the center; its length does not scale with radius.
        handPath.moveTo(this.centerX -15,this.centerY +140);
        handPath.lineTo(this.centerX -4,this.centerY +20-.7f);
        handPath.lineTo(this.centerX -2,this.centerY );
        handPath.lineTo(this.centerX +2,this.centerY );
        handPath.lineTo(this.centerX +4,this.centerY +20-.7f);
        handPath.lineTo(this.centerX +15,this.centerY +140);
        handPath.lineTo(this.centerX -15,this.centerY +140);

        /*
         * Rotate the canvas according to the current reading, draw the hand
         * and then restore the canvas.
         */
        canvas.save();
        // Positive canvas rotation turns clockwise, so reading 0 rotates by -180 and the hand
        // points up, while reading 180 leaves it pointing down.
        canvas.rotate( getAngle( readingPosition ), centerX, centerY);
        canvas.drawPath(handPath, handPaint);
        canvas.restore();
    }

    /**
     * Returns true if the reading needs to be moved.
     */
    private boolean readingNeedsToMove()
    {
        // A gap of 0.01 or less counts as settled.
        return Math.abs( readingPosition - mCurrentReading ) > 0.01f;
    }

    /**
     * Calculates the on-screen position of the reading.
     */
    private void moveReading()
    {
        if ( !readingNeedsToMove() ) {
            return;
        }

        // -1 means no step is in progress: the else branch stamps the time and recurses once,
        // where t is near zero, to start the motion.
        if ( lastReadingMoveTime != -1 ) {
            /*
             * Calculate the time difference between now and the last time the
             * reading position was calculated.
             */
            long now = System.currentTimeMillis();
            float t = ( now - lastReadingMoveTime ) / 1000.0f;

            // The sign is taken before this step's velocity update; while the hand is still at
            // rest it is 0, so the snap test below cannot pass.
            float direction = Math.signum( readingVelocity );
            // The acceleration of the reading.
            float readingAcceleration;
            // Spring pull is proportional to the gap and stops above 90 units per second, capping
            // further speed-up. Going from 0 to 90 with velocity 0 and a 16 ms frame, acceleration
            // is 450 and velocity becomes 7.2.
            if ( Math.abs( readingVelocity ) < 90.0f ) {
                readingAcceleration = 5.0f * ( mCurrentReading - readingPosition );
            } else {
                readingAcceleration = 0.0f;
            }
            // Position moves with the old velocity before velocity is updated.
            readingPosition += readingVelocity * t;
            readingVelocity += readingAcceleration * t;
            // True once the hand has reached or passed the target in its direction of travel, so
            // it snaps and clears the state for the next move.
            if ( direction * ( mCurrentReading - readingPosition ) < direction * 0.01f ) {
                readingPosition = mCurrentReading;
                readingVelocity = 0.0f;
                lastReadingMoveTime = -1;
            } else {
                lastReadingMoveTime = System.currentTimeMillis();
            }
            // The redraw calls onDraw, which calls this method again, so the animation runs frame
            // by frame until the snap.
            invalidate(); // Request another draw
        } else {
            lastReadingMoveTime = System.currentTimeMillis();
            moveReading();
        }
    }

    /**
     * Only stores the color without calling the View method; initDrawingTools applies it to its
     * paints on the next draw.
     */
    @Override
    public void setBackgroundColor(final int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Applied on the next draw, when the tick, scale and legend paints are rebuilt with it.
     */
    public void setTextColor(final int textColor) {
        this.textColor = textColor;
    }

    /**
     * Also moves both target and hand position to the new minimum, so the hand resets without
     * animating.
     */
    public void setMinValue(final float min) {

        this.mMinReading = min;
        this.readingPosition = min;
        this.mCurrentReading=min;


    }

    /**
     * Does not clamp the current reading; the next setCurrentReading call does.
     */
    public void setMaxValue(final float max) {
        this.mMaxReading = max;

    }

    public void setIncrementBy(final int increment) {
        this.increments = increment;
    }

    private int getPreferredSize()
    {
        return 300;
    }

    /**
     * Maps a reading to a canvas rotation by subtracting 180: reading 90 gives -90.
     */
    public float getAngle(final float degree) {
        return degree - 180f;
    }


}

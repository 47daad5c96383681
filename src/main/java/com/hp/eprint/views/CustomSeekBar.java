/*
 * Seek bar drawn by hand over an ImageView that keeps its selection as normalized positions in [0,
 * 1]. Those positions map to integer values between absoluteMinValue and absoluteMaxValue, and to
 * x coordinates inset by half a thumb width at each end. A touch picks a thumb within reach, and
 * the thumb follows the active pointer through xToNormalized once dragging starts. On release, or
 * on each move when notifyOnMove is set, the selected maximum goes to an OnValueChangeListener.
 * onDraw paints the full bar, the stretch between the two positions, the thumbs and value labels,
 * and needs onSizeChanged to have created the bar rectangles first. Subclasses share this state
 * and override thumbAt, drawThumbs and notifyValueChanged.
 */
package com.hp.eprint.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.hp.android.print.R;

import java.math.BigDecimal;

public class CustomSeekBar extends ImageView {

    /**
     * Applied to getAction in handlePointerUp before shifting by ACTION_POINTER_INDEX_SHIFT, to
     * get the index of the pointer that went up.
     */
    public static final int  POINTER_INDEX_MASK = 0x0000ff00;

    public static final int  MAX_ALPHA          = 255;

    /**
     * Pixels added in onMeasure to the thumb height. Labels are drawn at offsets above and below
     * the vertical centre, outside the thumb.
     */
    private static final int EXTRA_HEIGHT       = 90;
    /**
     * Width used when the parent gives no width constraint.
     */
    private static final int DEFAULT_WIDTH      = 200;

    // properties of normalized min and max coordinates are mapped to the range [0, 1]
    protected double         normalizedMin      = 0d;
    /**
     * The two normalized setters keep normalizedMin at or below normalizedMax, each within [0, 1].
     */
    protected double         normalizedMax      = 1d;
    /**
     * Double copies of the absolute bounds, used by every value/position conversion; a zero span
     * is handled by returning fixed ends.
     */
    private double           rangeMin           = 0d;
    private double           rangeMax;

    /**
     * Created in onSizeChanged; selectedRect starts as a copy of barRect, and its left and right
     * are rewritten on every draw.
     */
    private RectF            barRect;
    private RectF            selectedRect;

    /**
     * Built from absoluteMinValue, whose declared type is Integer.
     */
    private NumberType       converter;

    protected enum           Thumb {
        MIN, MAX
    };
    /**
     * Thumb grabbed by the current gesture, or null; while set, the thumb is drawn pressed with
     * its value above it.
     */
    protected Thumb           pressedThumb       = null;
    /**
     * A colour resource id, not a colour value, resolved on every draw so a subclass may change it
     * before super.onDraw.
     */
    protected int selectedColor = R.color.eprint_gray5;
    protected final Paint     paint              = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected static final float  BAR_HEIGHT     = 10;
    /**
     * These initialisers run right after the super constructor, so getResources already has a
     * context; the thumb sizes below derive from this bitmap.
     */
    private final Bitmap minThumbBitmap =
        BitmapFactory.decodeResource(getResources(), R.drawable.ic_slider);
    private final Bitmap maxThumbBitmap =
        BitmapFactory.decodeResource(getResources(), R.drawable.ic_slider);
    private final float       thumbWidth         = minThumbBitmap.getWidth();
    private final float       halfThumbWidth     = 0.5f * thumbWidth;
    /**
     * Half a thumb width is kept free at each end, so a thumb at 0 or 1 is drawn fully inside the
     * view.
     */
    protected final float     thumbInset         = halfThumbWidth;
    private final float       halfThumbHeight    = 0.5f * minThumbBitmap.getHeight();

    protected static final float  CENTER_RATIO   = 0.5f;
    protected static final float THUMB_CENTER_RATIO = 0.5f;
    protected static final float TEXT_CENTER_RATIO = THUMB_CENTER_RATIO;

    /**
     * A maximum label above this value is right-aligned instead of centred; see drawLabel.
     */
    public static final int  RIGHT_ALIGN_LIMIT       = 99;
    public static final int  TEXT_PADDING       = 8;

    /**
     * Used by onDraw for labels. For maxima of 10 or less, labels run from 2 upward. Above that, a
     * label goes at floor(0.5·max), and above TICK_THRESHOLD also at floor(0.25·max) and
     * ceil(0.75·max).
     */
    protected static final int MIN_TICK_COUNT            = 2;
    protected static final int TICK_THRESHOLD            = 9;
    protected static final double LOWER_TICK_RATIO       = 0.25;
    protected static final double UPPER_TICK_RATIO       = 0.75;

    private static final double MIN_NORMALIZED  = 0d;
    private static final double MAX_NORMALIZED  = 1d;

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP, so only a gesture that began here is finished
     * and reported.
     */
    boolean                   tracking           = false;
    private boolean           notifyOnMove       = false;
    /**
     * Typed Object so subclasses can store their own listener interface; each notifyValueChanged
     * casts it to the type it expects.
     */
    protected Object          listener;

    private int               activePointerId    = 255;

    protected Integer absoluteMinValue = 1;
    protected Integer absoluteMaxValue;

    /**
     * The active pointer's reference x, against which movement is compared with touchSlop before a
     * drag starts.
     */
    private float             touchX;
    private int               touchSlop;
    private boolean           isDragging;

    // Converts a double value back into the Number type of the range bounds
    private enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        /**
         * Tests instanceof in order; a null value throws NullPointerException at getClass, and any
         * other class throws IllegalArgumentException.
         */
        public static <E extends Number> NumberType fromNumber(E value)
                throws IllegalArgumentException {
            if (value instanceof Long) {
                return LONG;
            }
            if (value instanceof Double) {
                return DOUBLE;
            }
            if (value instanceof Integer) {
                return INTEGER;
            }
            if (value instanceof Float) {
                return FLOAT;
            }
            if (value instanceof Short) {
                return SHORT;
            }
            if (value instanceof Byte) {
                return BYTE;
            }
            if (value instanceof BigDecimal) {
                return BIG_DECIMAL;
            }
            throw new IllegalArgumentException("Number class '" + value.getClass().getName()
                    + "' is not supported");
        }

        /**
         * Casts truncate toward zero, so 2.9 becomes 2 for INTEGER; FLOAT goes through the decimal
         * string of the double.
         */
        public Number convert(double value) {
            switch (this) {
                case LONG:
                    return (long) value;
                case DOUBLE:
                    return value;
                case INTEGER:
                    return (int) value;
                case FLOAT:
                    return Float.valueOf(String.valueOf(value));
                case SHORT:
                    return (short) value;
                case BYTE:
                    return (byte) value;
                case BIG_DECIMAL:
                    return new BigDecimal(value);
            }
            // Reached only by a constant that has no case above.
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        // Default range is 1 to 100.
        this(Integer.valueOf(100), context, attrs);
    }

    public interface OnValueChangeListener {
        public void onValueChanged(CustomSeekBar bar, Integer value);
    }

    /**
     * Stores the max and recomputes the range and converter, then makes the view focusable and
     * reads the touch slop; the min keeps its field default of 1.
     */
    public CustomSeekBar(Integer absoluteMaxValue, Context context, AttributeSet attrs) {
        super(context, attrs);
        this.absoluteMaxValue = absoluteMaxValue;
        rangeMin = this.absoluteMinValue.doubleValue();
        rangeMax = this.absoluteMaxValue.doubleValue();
        converter = NumberType.fromNumber(this.absoluteMinValue);
        setFocusable(true);
        setFocusableInTouchMode(true);
        initTouchSlop();
    }

    public Integer getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public Integer getSelectedMaxValue() {
        // Example: with range 1 to 100 and normalizedMax 0.5, 1 + 0.5·99 = 50.5 is truncated to
        // 50.
        return normalizedToValue(normalizedMax);
    }

    public Integer getSelectedMinValue() {
        return normalizedToValue(normalizedMin);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The shared paint is reset here because drawLabel and drawValueAboveThumb leave their
        // colour, alignment and text size on it.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.eprint_gray5));
        paint.setAntiAlias(true);

        // Order matters: full bar, then the selected stretch over it, then thumbs, then labels.
        canvas.drawRect(barRect, paint);
        // Only left and right change; top and bottom stay as set in onSizeChanged.
        selectedRect.left = normalizedToX(normalizedMin);
        selectedRect.right = normalizedToX(normalizedMax);

        paint.setColor(getResources().getColor(selectedColor));
        canvas.drawRect(selectedRect, paint);

        drawThumbs(canvas);
        drawLabel(absoluteMinValue, canvas);
        drawLabel(absoluteMaxValue, canvas);
        // Small ranges get a label for every value
        if (absoluteMaxValue <= 10) {
            // Fills the gaps between the min and max labels drawn above; with max 5 this draws 2,
            // 3 and 4.
            for (int value = MIN_TICK_COUNT; value < absoluteMaxValue; value++) {
                drawLabel(value, canvas);
            }
        } else {
            // Example: max 20 adds labels 10, 5 and 15. Both checks always pass in this branch,
            // since max already exceeds 10.
            if (absoluteMaxValue > MIN_TICK_COUNT) {
                drawLabel((int) Math.floor(CENTER_RATIO * absoluteMaxValue), canvas);
            }
            if (absoluteMaxValue > TICK_THRESHOLD) {
                drawLabel((int) Math.floor(LOWER_TICK_RATIO * absoluteMaxValue), canvas);
                drawLabel((int) Math.ceil(UPPER_TICK_RATIO * absoluteMaxValue), canvas);
            }
        }

    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any given width, exact or at-most, is taken as is; DEFAULT_WIDTH is used only when
        // unconstrained.
        int width = DEFAULT_WIDTH;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        // Example: a 60 px thumb under a 40 px limit gives 40 + 90 = 130.
        int height = minThumbBitmap.getHeight();
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        height += EXTRA_HEIGHT;

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle written by onSaveInstanceState, with the same keys.
        final Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        // Only the normalized positions come back, and they map onto whatever range is set at that
        // time.
        normalizedMin = bundle.getDouble("MIN");
        normalizedMax = bundle.getDouble("MAX");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMin);
        bundle.putDouble("MAX", normalizedMax);
        return bundle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilt on each size change because its edges depend on width and height; on a 150 px
        // height, BAR_HEIGHT 10 gives top 70 and bottom 80.
        barRect =
                new RectF(thumbInset, CENTER_RATIO * (getHeight() - BAR_HEIGHT), getWidth()
                        - thumbInset, CENTER_RATIO * (getHeight() + BAR_HEIGHT));
        selectedRect = new RectF(barRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The super result is dropped; a disabled view returns false before any tracking starts.
        super.onTouchEvent(event);
        if (!isEnabled()) {
            return false;
        }

        final int pointerIndex;

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                // Remember where the motion event started
                activePointerId = event.getPointerId(event.getPointerCount() - 1);
                pointerIndex = event.findPointerIndex(activePointerId);
                touchX = event.getX(pointerIndex);
                // A down away from every thumb leaves pressedThumb null, so moves are ignored and
                // the release moves no thumb.
                pressedThumb = thumbAt(touchX);
                if (pressedThumb != null) {
                    setPressed(true);
                    invalidate();
                    // Hitting a thumb starts the drag at once and jumps the thumb to the touch x,
                    // without waiting for the slop.
                    startDrag();
                    moveActiveThumb(event);
                }
                // Asked on every down, even off a thumb, so ancestors cannot take over the
                // gesture.
                disallowParentIntercept();
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    if (isDragging) {
                        moveActiveThumb(event);
                    } else {
                        pointerIndex = event.findPointerIndex(activePointerId);
                        final float x = event.getX(pointerIndex);
                        final float dx = x - touchX;
                        // Example: with a 16 px slop, a move 20 px from the down x starts the
                        // drag, but 10 px does not.
                        if (Math.abs(dx) > touchSlop) {
                            setPressed(true);
                            invalidate();
                            startDrag();
                            moveActiveThumb(event);
                            disallowParentIntercept();
                        }
                    }
                    if (notifyOnMove && listener != null) {
                        notifyValueChanged();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only a gesture that began with a down here is handled; the listener is told even
                // when no thumb was grabbed.
                if (tracking) {
                    tracking = false;
                    performClick();
                    if (isDragging) {
                        moveActiveThumb(event);
                        stopDrag();
                        setPressed(false);
                    } else {
                        // Touch up when we never crossed the touch slop threshold
                        // should be interpreted as a tap-seek to that location.
                        startDrag();
                        moveActiveThumb(event);
                        stopDrag();
                    }
                    // Clearing this before invalidate removes the pressed look and the value text
                    // on the next draw.
                    pressedThumb = null;
                    invalidate();
                    if (listener != null) {
                        notifyValueChanged();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the drag without a final move or a listener call, so the thumb
                // stays where the last move left it.
                if (isDragging) {
                    stopDrag();
                    setPressed(false);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The pointer at the last index becomes active, and its x becomes the new
                // reference for slop checks.
                final int index = event.getPointerCount() - 1;
                touchX = event.getX(index);
                activePointerId = event.getPointerId(index);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(event);
                invalidate();
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // Calls super so click listeners and accessibility see the click that each tracked release
        // triggers.
        super.performClick();

        return true;
    }

    /**
     * Replaces both bounds and rebuilds the range and converter but keeps the normalized
     * positions, so the same fractions now map onto the new range.
     */
    public void setMaxMinRange(Integer absoluteMinValue, Integer absoluteMaxValue) {

        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        rangeMin = this.absoluteMinValue.doubleValue();
        rangeMax = this.absoluteMaxValue.doubleValue();
        converter = NumberType.fromNumber(this.absoluteMinValue);
        setFocusable(true);
        setFocusableInTouchMode(true);
        initTouchSlop();
    }

    public void setNormalizedMaxValue(double value) {
        // Example: with normalizedMin 0.4, a request of 0.2 sets 0.4 and a request of 1.3 sets 1.
        normalizedMax = Math.max(MIN_NORMALIZED, Math.min(MAX_NORMALIZED, Math.max(value, normalizedMin)));
        invalidate();
    }

    public void setNormalizedMinValue(double value) {
        // Mirror of the max setter, clamped to [0, normalizedMax].
        normalizedMin = Math.max(MIN_NORMALIZED, Math.min(MAX_NORMALIZED, Math.min(value, normalizedMax)));
        invalidate();
    }

    public void setOnCustomSeekBarChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public void setSelectedMaxValue(Integer value) {
        // A zero-width range has no fraction to compute, so the max is pinned to the right end.
        if (0 == (rangeMax - rangeMin)) {
            setNormalizedMaxValue(MAX_NORMALIZED);
        } else {
            setNormalizedMaxValue(valueToNormalized(value));
        }
    }

    public void setSelectedMinValue(Integer value) {
        // Likewise pinned to the left end.
        if (0 == (rangeMax - rangeMin)) {
            setNormalizedMinValue(MIN_NORMALIZED);
        } else {
            setNormalizedMinValue(valueToNormalized(value));
        }
    }

    /**
     * Linear map from value to fraction; with range 1 to 100, value 50 gives 49/99 ≈ 0.495, and a
     * zero span gives 0.
     */
    private double valueToNormalized(Integer value) {
        return (0 != rangeMax - rangeMin) ? (value.doubleValue() - rangeMin) / (rangeMax - rangeMin)
                : 0d;
    }

    protected Thumb thumbAt(float touchX) {
        final boolean minThumb = isThumbAt(touchX, normalizedMin);
        final boolean maxThumb = isThumbAt(touchX, normalizedMax);
        // Only the max thumb is drawn, so a touch on either thumb takes the max thumb.
        if (minThumb && maxThumb) {
            // Both thumbs are under the touch, the drawn max thumb is taken
            return Thumb.MAX;
        }
        if (minThumb) {
            return Thumb.MAX;
        }
        return maxThumb ? Thumb.MAX : null;
    }

    private void handlePointerUp(MotionEvent ev) {
        // The masked, shifted action gives the index of the pointer that went up.
        final int pointerIndex = (ev.getAction() & POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            // The other of the first two pointers takes over; with three or more pointers this
            // picks index 0 or 1, not necessarily the newest.
            touchX = ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * Accepts a full thumb width on each side of the centre; e.g. a 40 px thumb at x 200 accepts
     * 160 to 240.
     */
    protected boolean isThumbAt(float touchX, double normalizedThumbValue) {
        return Math.abs(touchX - normalizedToX(normalizedThumbValue)) <= thumbWidth;
    }

    private double xToNormalized(float xVal) {
        final int width = getWidth();
        // A view no wider than two insets has no track, so every x maps to 0 and no division by
        // zero or a negative width happens.
        if (width <= 2 * thumbInset) {
            return 0d;
        }
        // Example: width 240 and inset 20 give a 200 px track; x 120 maps to (120−20)/200 = 0.5,
        // and any x outside the track clamps to 0 or 1.
        return Math.min(MAX_NORMALIZED, Math.max(MIN_NORMALIZED, (xVal - thumbInset) / (width - 2 * thumbInset)));
    }

    private Integer normalizedToValue(double normalized) {
        // The converter truncates, and the cast holds because the converter comes from the Integer
        // minimum.
        return (Integer) converter.convert(rangeMin + normalized * (rangeMax - rangeMin));
    }

    private void moveActiveThumb(MotionEvent ev) {
        // Uses the active pointer, which ACTION_POINTER_DOWN and handlePointerUp may switch
        // mid-gesture.
        final int pointerIndex = ev.findPointerIndex(activePointerId);
        final float x = ev.getX(pointerIndex);
        if (Thumb.MIN.equals(pressedThumb)) {
            setNormalizedMinValue(xToNormalized(x));
        } else if (Thumb.MAX.equals(pressedThumb)) {
            setNormalizedMaxValue(xToNormalized(x));
        }
    }

    private void initTouchSlop() {
        // Density-scaled slop, read once per constructor call or range change.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    protected float normalizedToX(double pressedValue) {
        // Inverse of xToNormalized without clamping; e.g. inset 20 on width 240 puts 0.25 at 20 +
        // 0.25·200 = 70.
        return (float) (thumbInset + pressedValue * (getWidth() - 2 * thumbInset));
    }

    /* Notify listener of value change */
    protected void notifyValueChanged() {
        ((OnValueChangeListener) listener).onValueChanged(this, getSelectedMaxValue());
    }

    protected void drawThumb(float screenCoord, boolean pressed, Canvas canvas) {
        // Centres the bitmap on screenCoord horizontally and on the view's vertical centre.
        canvas.drawBitmap(pressed ? maxThumbBitmap : minThumbBitmap, screenCoord - halfThumbWidth,
                THUMB_CENTER_RATIO * getHeight() - halfThumbHeight, paint);
    }

    protected void drawLabel(int value, Canvas canvas) {

        // Labels sit this far below the vertical centre, under the bar.
        float labelOffset = getResources().getDimension(R.dimen.custom_slider_text_offset);

        paint.setColor(getResources().getColor(R.color.eprint_gray2));
        // Only a maximum above 99 is right-aligned, so its text ends at the maximum's x instead of
        // extending past it.
        if ((value == absoluteMaxValue) && (value > RIGHT_ALIGN_LIMIT)) {
            paint.setTextAlign(Paint.Align.RIGHT);
        } else {
            paint.setTextAlign(Paint.Align.CENTER);
        }
        paint.setTextSize(getResources().getDimension(R.dimen.custom_slider_text_heigth));
        // The label is centred on the same x as a thumb at that value.
        canvas.drawText(String.valueOf(value), normalizedToX(valueToNormalized(value)),
                CENTER_RATIO * getHeight() + labelOffset, paint);
    }

    protected void drawThumbs(Canvas canvas) {

        // Draw the thumb bitmap on the current value of the bar progress
        drawThumb(normalizedToX(normalizedMax), Thumb.MAX.equals(pressedThumb), canvas);

        // The value is shown above the thumb only while it is pressed.
        if (Thumb.MAX.equals(pressedThumb)) {
            drawValueAboveThumb(getSelectedMaxValue(), normalizedToX(normalizedMax), canvas);
        }

    }

    protected void drawValueAboveThumb(Integer value, float screenCoord, Canvas canvas) {
        // The text sits this far above the vertical centre.
        float labelOffset = getResources().getDimension(R.dimen.custom_text_above_thumb_offset);

        paint.setColor(getResources().getColor(R.color.eprint_gray2));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getResources().getDimension(R.dimen.custom_text_above_thumb_heigth));

        // %02d pads single digits, so 5 shows as 05.
        canvas.drawText(String.format("%02d", value), screenCoord,
                TEXT_CENTER_RATIO * getHeight() - labelOffset, paint);

    }

    /**
     * isDragging decides in onTouchEvent whether moves follow the finger at once or wait for the
     * slop.
     */
    void startDrag() {
        isDragging = true;
    }

    void stopDrag() {
        isDragging = false;
    }

}

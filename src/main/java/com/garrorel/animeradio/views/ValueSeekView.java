/*
 * A horizontal slider for an integer position out of a total, with the current value drawn in a
 * rounded label that rides over the track. Touch x is mapped to a 0..1 fraction, and listener
 * callbacks are sent once it moves by more than 0.01. setPosition sets the target fraction, and
 * onDraw eases the drawn fraction toward it, redrawing until they nearly match. Each finished
 * change rewrites the content description, using the optional TextValueChanger for the value text.
 */
package com.garrorel.animeradio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garrorel.animeradio.base.R;
import com.garrorel.utils.AppUtils;

public class ValueSeekView extends View {

    /**
     * Maps the integer position to the text shown in the label and used in the content
     * description; without one, the number itself is used.
     */
    public interface TextValueChanger {

        String getText(int position);
    }

    public interface OnSeekListener {

        void onSeek(int position);

        void onSeekComplete(int position);
    }

    private OnSeekListener onSeekListener = null;
    private TextValueChanger textValueChanger = null;

    private float lastSeekValue = 0;
    /**
     * seekPosition is the target fraction 0..1; drawSeekPosition is the fraction actually drawn,
     * which eases toward it on each frame.
     */
    private float seekPosition = 0;
    private float drawSeekPosition = 0;
    /**
     * width is the track length, the view width minus padding on both sides; height is the full
     * view height.
     */
    private float width, height;

    private float radius = AppUtils.dpToPx(7);
    private float lineHeight = AppUtils.dpToPx(2);
    private float touchZone = AppUtils.dpToPx(25);
    private float padding = AppUtils.dpToPx(16);

    private boolean inTouch = false;
    private boolean isStopped = false;

    private Paint textPaint, textInfoPaint, linePaint, fillPaint;

    private int textColor, barColor;

    /**
     * Denominator for position; setPosition(int) reuses it, and it starts at 100.
     */
    private int total = 100;
    private int position;

    private String contentDescription;

    private Rect textBounds = new Rect();
    private RectF ovalBounds = new RectF();

    public ValueSeekView(Context context) {
        super(context);
        init(context);
    }

    public ValueSeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ValueSeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        // Read once here, after the super constructor has applied the layout attributes, so a
        // description set in XML becomes the fixed prefix used by updateDescription.
        contentDescription = getContentDescription() != null ? getContentDescription().toString() : "";

        barColor = getResources().getColor(R.color.colorAccent);
        textColor = getResources().getColor(R.color.colorPrimary);

        linePaint = new Paint();
        linePaint.setColor(0x44FFFFFF);
        linePaint.setTextSize(AppUtils.dpToPx(12));
        linePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        fillPaint = new Paint();
        fillPaint.setColor(barColor);
        fillPaint.setTextSize(AppUtils.dpToPx(12));
        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(AppUtils.dpToPx(15));
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        textInfoPaint = new Paint();
        textInfoPaint.setColor(textColor);
        textInfoPaint.setTextSize(AppUtils.dpToPx(15));
        textInfoPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long deltaTime = System.currentTimeMillis() - frameTime;
        drawSeekPosition = getDrawSeekPosition(deltaTime);

        drawPosition(canvas);

        frameTime = System.currentTimeMillis();
        if (!isStopped) {
            // The loop stops once getDrawSeekPosition reports that the drawn fraction has reached
            // the target; a later setPosition or touch posts a new frame that starts it again.
            postInvalidate();
        }
    }

    long frameTime = 0;

    // Moves the drawn position smoothly towards the target position
    private float getDrawSeekPosition(long deltaTime) {
        // Capped at 30 ms, which also tames the first frame, where frameTime is 0. Each frame
        // closes deltaTime/100 of the gap, so at 16 ms a gap of 0.5 shrinks by 0.08. isStopped
        // comes from the gap before this step.
        deltaTime = Math.min(30, deltaTime);
        float delta = seekPosition - drawSeekPosition;
        isStopped = (Math.abs(delta) < 0.001f);
        return drawSeekPosition + delta * (deltaTime / 100f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The track starts at padding, so x positions are measured from there.
        width = w - (padding * 2);
        height = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onSeekListener == null) {
            return false;
        }

        // Measured along the padded track, as drawn, and clamped to 0.01..1.
        float seekValue = (event.getX() - padding) / width;
        seekValue = Math.max(0.01f, seekValue);
        seekValue = Math.min(1f, seekValue);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                inTouch = true;
            }
            break;

            // Drag updates go through checkPositionChange, which filters out moves of 0.01 or
            // less.
            case MotionEvent.ACTION_MOVE: {
                // Keep the parent from intercepting the drag
                attemptClaimDrag();
                checkPositionChange(seekValue);
                postInvalidate();
            }
            break;

            case MotionEvent.ACTION_UP:
            // There is no break after this block, so it falls through to default and also posts a
            // redraw.
            case MotionEvent.ACTION_CANCEL: {
                checkPositionChange(seekValue);
                // Reports total*seekValue truncated, taken straight from the release point even if
                // checkPositionChange skipped it as too small a change.
                onSeekListener.onSeekComplete((int) (total * seekValue));
                inTouch = false;
                // Cleared so that the next drag compares against 0 rather than the end of the last
                // drag.
                lastSeekValue = 0;
                updateDescription();
            }

            default:
                postInvalidate();
                break;
        }
        return true;
    }

    private void attemptClaimDrag() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void checkPositionChange(float seekValue) {
        // Snaps drawSeekPosition too, so the label follows the finger without easing. Example:
        // total 100 and seekValue 0.456 give position 45.
        if (Math.abs(lastSeekValue - seekValue) > 0.01f) {
            onSeekListener.onSeek((int) (total * seekValue));
            lastSeekValue = seekValue;
            seekPosition = seekValue;
            drawSeekPosition = seekValue;
            position = (int) (seekValue * total);
        }
    }

    private void drawInfo(Canvas canvas) {
        canvas.drawRect(padding, (height / 2f) - (lineHeight / 2f), padding + width, (height / 2f) + (lineHeight / 2f), linePaint);
        canvas.drawRect(padding, (height / 2f) - (lineHeight / 2f), padding + width * seekPosition, (height / 2f) + (lineHeight / 2f), fillPaint);

        String text = textValueChanger != null ? textValueChanger.getText(position) : String.valueOf(position);

        textInfoPaint.getTextBounds(maxWidthText(text), 0, text.length(), textBounds);

        ovalBounds.set(textBounds);

        ovalBounds.right *= 1.5;
        ovalBounds.top *= 1.5;
        ovalBounds.offsetTo(Math.max(padding, Math.min(width - ovalBounds.width(), padding + width * seekPosition - ovalBounds.width() / 2f)), 0);
        canvas.drawRoundRect(ovalBounds, radius, radius, fillPaint);
        canvas.drawText(text, ovalBounds.centerX() - (textInfoPaint.measureText(text) / 2), ovalBounds.centerY() + (textBounds.height() / 2), textInfoPaint);
        canvas.drawCircle(width * seekPosition, height / 2f, radius, fillPaint);
    }

    private void drawPosition(Canvas canvas) {
        // Grey track across the full padded width, then the filled part up to the drawn fraction.
        canvas.drawRect(padding, (height / 2f) - (lineHeight / 2f), padding + width, (height / 2f) + (lineHeight / 2f), linePaint);
        canvas.drawRect(padding, (height / 2f) - (lineHeight / 2f), padding + width * drawSeekPosition, (height / 2f) + (lineHeight / 2f), fillPaint);

        String text = textValueChanger != null ? textValueChanger.getText(position) : String.valueOf(position);

        // Measures a string of zeros the same length as the label text, so the label size does not
        // change as the digits change.
        textPaint.getTextBounds(maxWidthText(text), 0, maxWidthText(text).length(), textBounds);

        ovalBounds.set(textBounds);

        // Widens the measured box by half its width, and moves its top, which lies above the
        // baseline and so is negative, 1.5 times as far up.
        ovalBounds.right *= 1.5;
        ovalBounds.top *= 1.5;
        // Centres the label on the thumb point, clamped to stay inside the view (width +
        // 2*padding). Example: track 220 px, padding 40, fraction 0.5 and label 60 px wide give a
        // left edge of 120.
        ovalBounds.offsetTo(
                Math.max(0, Math.min(width + padding * 2 - ovalBounds.width(), padding + width * drawSeekPosition - ovalBounds.width() / 2f)),
                (height / 2f) - (ovalBounds.height() / 2f)
        );

        canvas.drawRoundRect(ovalBounds, radius, radius, fillPaint);
        // Centred using the real text width, while the vertical place uses the height of the zero
        // string.
        canvas.drawText(text, ovalBounds.centerX() - (textPaint.measureText(text) / 2), ((height / 2f) + (textBounds.height() / 2f)), textPaint);
    }

    // Text of the same length made of zeros (at least two), used to size the label
    private String maxWidthText(String text) {
        // Every character but a line break becomes '0'; single-character text is widened to "00",
        // so "7" is measured as "00" and "12%" as "000".
        String result = text.replaceAll(".", "0");
        if (result.length() == 1) {
            result = "00";
        }

        return result;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        setPosition(position, total);
    }

    public void setPosition(int position, int total) {
        // Clamps to 0..total before the fraction is stored; setPosition(150, 100) gives position
        // 100 and fraction 1.0. Only the target fraction changes, so the drawn bar eases over to
        // it.
        position = Math.max(0, Math.min(position, total));
        this.seekPosition = (float) position / total;
        this.position = position;
        this.total = total;
        postInvalidate();
        // Both callbacks fire for programmatic changes too, and a listener that calls setPosition
        // from them would re-enter this method.
        if (onSeekListener != null) {
            onSeekListener.onSeek(position);
            onSeekListener.onSeekComplete(position);
        }
        updateDescription();
    }

    public void addValue(int delta) {
        // Goes through setPosition, so the result is clamped to 0..total.
        setPosition(position + delta);
    }

    public void setOnSeekListener(OnSeekListener listener) {
        this.onSeekListener = listener;
    }

    public void setTextValueChanger(TextValueChanger textValueChanger) {
        this.textValueChanger = textValueChanger;
        updateDescription();
    }

    public void setColor(int color) {
        // Changes only the fill paint, which colors both the filled track and the label
        // background.
        fillPaint.setColor(color);
    }

    private void updateDescription() {
        // With no XML description, the value is formatted into the tooltip_position string;
        // otherwise it is added after the original description, separated by a space.
        if (contentDescription.isEmpty()) {
            setContentDescription(getContext().getString(R.string.tooltip_position, textValueChanger != null ? textValueChanger.getText(position) : String.valueOf(position)));
        } else {
            setContentDescription(contentDescription + " " + (textValueChanger != null ? textValueChanger.getText(position) : String.valueOf(position)));
        }
    }
}

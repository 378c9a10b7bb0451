/*
 * Draws a ten-band equalizer, with draggable vertical sliders over a 30-bar live spectrum read
 * from a BASS channel. Each onDraw pass draws the spectrum, then the sliders, then the labels, and
 * posts another invalidate while isStopped is false, so the view keeps animating. Touches pick a
 * band from the x position and map y to a value in [-1, 1]. That value is written straight into
 * preset.preset and reported to the listener: eqChanged while dragging, eqSet on release. The
 * listener must be set before loadPreset is called, and touches are ignored while it is null.
 */
package com.garrorel.animeradio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garrorel.animeradio.base.R;
import com.garrorel.basslib.player.config.EQPreset;
import com.garrorel.utils.AppUtils;
import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class EQTuneView extends View {
    private static final String TAG = "EQTuneView";

    public interface EQChangeListener {
        void eqChanged(EQPreset preset, boolean fromTouch);
        void eqSet(EQPreset preset, boolean fromUser);
    }

    /**
     * Slider centre frequencies in Hz; EQ_BANDS_NAMES gives their labels in the same order, and
     * both are indexed by band from 0 to 9.
     */
    public final static int[] EQ_BANDS = new int[]{32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    public static final String[] EQ_BANDS_NAMES = new String[]{"32Hz", "64", "125", "250", "500", "1KHz", "2K", "4K", "8K", "16Khz"};

    private Paint fillPaint;
    private Paint textPaint;
    private Paint textInfoPaint;
    private Paint linePaint;
    private Paint barsPaint;
    private Paint peaksPaint;
    /**
     * Spectrum bar count, separate from the ten equalizer sliders counted by eqBands.
     */
    private final int bands = 30;
    private final int eqBands = EQ_BANDS.length;
    /**
     * Per-bar falling peak height in pixels and its current fall speed, which grows each frame
     * until a louder value resets it.
     */
    float [] barsPeaks = new float[bands];
    float [] barsPeaksSpeeds = new float[bands];
    /**
     * Eased on-screen slider values, which lag behind preset.preset so that loaded presets animate
     * into place.
     */
    private float[] drawSeekPosition = new float[bands];
    private boolean isStopped = false;
    private boolean inTouch = false;
    private EQChangeListener eqChangeListener = null;
    private float lastSeekValue = 0f;
    private float seekPosition = 0f;

    private float peakSize = AppUtils.dpToPx(1);
    private float radius = AppUtils.dpToPx(7);
    private float lineSize = AppUtils.dpToPx(1);
    private float fillSize = AppUtils.dpToPx(2);
    private float touchZone = AppUtils.dpToPx(25);
    private float padding = AppUtils.dpToPx(16);
    private float textAreaSize = AppUtils.dpToPx(30);

    /**
     * Scales the knob radius to give the fill bar half-width; with the default 0.1 and a 7dp
     * radius the result is 0.7dp, so the 2dp fillSize minimum wins.
     */
    private float bandWidth = .1f;

    private int barColor;
    private int textColor;
    private int width, height;
    private EQPreset preset = new EQPreset();

    private ByteBuffer bbuf;
    private float[] fft;
    private int bufferSize;
    private int handle;
    private Rect textBounds = new Rect();

    private int touchBandId = 0;

    public EQTuneView(Context context) {
        super(context);
        init(context);
    }

    public EQTuneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EQTuneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        barColor = getResources().getColor(R.color.colorAccent);
        textColor = getResources().getColor(R.color.colorPrimary);

        // Holds 2048 floats, the amount BASS returns for BASS_DATA_FFT4096, so the 4-byte floats
        // need 8192 bytes.
        bufferSize = 2048;
        // 4 bytes per float value
        bbuf = ByteBuffer.allocateDirect(4 * bufferSize);
        bbuf.order(null);
        fft = new float[bufferSize]; // fft data buffer.

        barsPaint = new Paint();
        barsPaint.setColor(barColor);
        barsPaint.setAlpha(100);

        peaksPaint = new Paint();
        peaksPaint.setColor(barColor);

        linePaint = new Paint();
        linePaint.setColor(0x44FFFFFF);
        linePaint.setTextSize(AppUtils.dpToPx(12));
        linePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        fillPaint = new Paint();
        fillPaint.setColor(barColor);
        fillPaint.setTextSize(AppUtils.dpToPx(12));
        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        textPaint = new Paint();
        textPaint.setColor(barColor);
        textPaint.setTextSize(AppUtils.dpToPx(10));
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        textInfoPaint = new Paint();
        textInfoPaint.setColor(textColor);
        textInfoPaint.setTextSize(AppUtils.dpToPx(15));
        textInfoPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        isStopped = false;

        postInvalidate();
    }

    public void setEQChangeListener(EQChangeListener listener) {
        eqChangeListener = listener;
    }

    public void stop() {
    }

    public void setHandle(int handle) {
        this.handle = handle;
        isStopped = false;
        postInvalidate();
    }

    public void loadPreset(EQPreset preset) {
        this.preset = preset;
        // The listener is called without a null check, so setEQChangeListener must come first.
        eqChangeListener.eqSet(preset, false);
        postInvalidate();
    }

    /**
     * Starts at 0, so the first frame sees a very large deltaTime; the slider easing caps it at 30
     * ms, but the peak fall speed takes it as it is.
     */
    long frameTime;

    @Override
    protected void onDraw(Canvas canvas) {
        long deltaTime = System.currentTimeMillis() - frameTime;

        // The spectrum is drawn first so that the sliders and text paint over it.
        drawSpectrum(canvas, deltaTime);
        drawSliders(canvas, deltaTime);
        drawTexts(canvas);
        drawEQLine(canvas);

        frameTime = System.currentTimeMillis();
        if (!isStopped) postInvalidate();
    }

    private void drawEQSettings() {

    }

    private void drawEQLine(Canvas canvas) {

    }

    /**
     * Mutates the shared preset array in place. Press and release pass fromUser false and always
     * notify. Moves notify only when the value shifts by more than 0.01 from the last one, which
     * limits callback spam while dragging.
     */
    private void checkPositionChange(float seek, boolean fromUser) {
        float previousSeek = lastSeekValue;
        lastSeekValue = seek;
        seekPosition = seek;
        preset.preset[touchBandId] = seek;
        if (!fromUser || Math.abs(seek - previousSeek) > 0.01f) {
            eqChangeListener.eqChanged(preset, true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (eqChangeListener == null) return false;

        attemptClaimDrag();

        int action = event.getAction();
        int touchX = (int) event.getX();
        // slider value in range [-1, 1], measured from the vertical center
        float seek = Math.max(-1f, Math.min(1f, (height / 2f - event.getY()) / (getSlidersHeight() / 2)));

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                inTouch = true;
                touchBandId = getTouchedBand(touchX);
                checkPositionChange(seek, false);
                break;
            case MotionEvent.ACTION_MOVE:
                checkPositionChange(seek, true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                checkPositionChange(seek, false);
                inTouch = false;
                // Reset so that the next drag's first move is compared against 0 rather than the
                // previous gesture's value.
                lastSeekValue = 0f;
                // Release reports the final preset through eqSet with fromUser true, whereas
                // programmatic loads pass false.
                eqChangeListener.eqSet(preset, true);
                break;
        }

        invalidate();
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
    }

    private void drawSliders(Canvas canvas, long deltaTime) {
        canvas.drawRect(0, height / 2f - lineSize / 2, width + padding, height / 2f + lineSize / 2, linePaint);

        for (int i = 0; i < EQ_BANDS.length; i++) {
            drawSlider(canvas, i, deltaTime);
        }
    }

    private void drawSlider(Canvas canvas, int band, long deltaTime) {
        float position = getDrawSeekPosition(band, deltaTime);
        // width / eqBands is integer division, so each band gets a whole-pixel column. Example:
        // width 1005 gives columns of 100 and a first slider centre at 50, leaving 5 pixels unused
        // on the right.
        float x = width / eqBands * band + width / eqBands / 2f;

        canvas.drawRect(x - lineSize / 2, height / 2f - getSlidersHeight() / 2, x + lineSize / 2, height / 2f + getSlidersHeight() / 2, linePaint);

        float fillRectSize = Math.max(fillSize, radius * bandWidth);

        // The touched band follows the raw finger value and gets an extra ring twice the knob
        // radius; other bands use the eased value.
        if (inTouch && touchBandId == band) {
            canvas.drawRect(x - fillRectSize, height / 2 - getSlidersHeight() / 2 * seekPosition, x + fillRectSize, height / 2f, fillPaint);
            canvas.drawCircle(x, height / 2 - getSlidersHeight() / 2 * seekPosition, radius * 2, linePaint);
            canvas.drawCircle(x, height / 2 - getSlidersHeight() / 2 * seekPosition, radius, fillPaint);
        } else {
            canvas.drawRect(x - fillRectSize, height / 2 - getSlidersHeight() / 2 * position, x + fillRectSize, height / 2f, fillPaint);
            canvas.drawCircle(x, height / 2 - getSlidersHeight() / 2 * position, radius, fillPaint);
        }
    }

    /**
     * The vertical range left for sliders after reserving textAreaSize at the top for frequency
     * labels and at the bottom for gain values.
     */
    float getSlidersHeight() {
        return height - 2 * textAreaSize;
    }


    /**
     * Returns the column containing touchX. A touch right of the last column maps to band 9, and
     * any other miss (such as a negative x) falls back to band 0.
     */
    private int getTouchedBand(int touchX) {
        for (int i = 0; i < EQ_BANDS.length; i++) {
            float x = width / eqBands * i + width / eqBands / 2f;
            if (touchX >= x - width / eqBands / 2f && touchX <= x + width / eqBands / 2f) return i;
            if (i == EQ_BANDS.length - 1 && touchX > x + width / eqBands / 2f) return i;
        }
        return 0;
    }

    /**
     * Stops a scrolling parent from stealing the drag once the view has the touch.
     */
    private void attemptClaimDrag() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private float getDrawSeekPosition(int band, long deltaTime) {
        if (inTouch && touchBandId == band) {
            drawSeekPosition[band] = preset.preset[band];
        } else {
            // Moves a fraction time/100 of the remaining gap per frame, with the frame time capped
            // at 30 ms. Example: a 16 ms frame at 0 heading to 1 gives 0.16, then 0.2944 on the
            // next frame.
            float time = Math.min(30, deltaTime);

            float target = preset.preset[band];
            float position = drawSeekPosition[band];

            drawSeekPosition[band] = position + (target - position) * (time / 100);
        }

        return drawSeekPosition[band];
    }

    float getSpectrumHeight() {
        return getSlidersHeight() / 2;
    }

    private void drawSpectrum(Canvas canvas, long deltaTime) {
        // A zero handle, a channel that is not playing, or a failed read gives an all-zero
        // spectrum, so the bars drop and only the peaks fall.
        if (handle==0 || BASS.BASS_ChannelIsActive(handle) != BASS.BASS_ACTIVE_PLAYING
                || BASS.BASS_ChannelGetData(handle, bbuf, BASS.BASS_DATA_FFT4096)
                == -1) { // get the FFT data
            Arrays.fill(fft, 0f);
        } else {
            bbuf.asFloatBuffer().get(fft); // copy to fft buffer
        }

        //  draw spectrum bars
        float barW = width / (float) bands;

        for (int i = 0; i < bands; i++) {
            // Maps the bar's start frequency to a bin of the 4096-point FFT at 44100 Hz. Example:
            // 32 Hz gives 131072/44100 = 2.97, truncated to bin 2.
            int index = getFreqIdx(4096, getBand(i), 44100);
            // Higher bars cover more bins and take their maximum. Example: 16384 Hz gives bin 1521
            // and a span of 256, so bins 1393 to 1649 are scanned, which stays inside the 2048
            // values.
            int binSpan = getBand(i) / 64;
            float maxV = 0f;
            if (binSpan > 2) {
                for (int k = -binSpan / 2; k <= binSpan / 2; k++) {
                    maxV = Math.max(maxV, fft[index + k]);
                }
            } else {
                maxV = fft[index];
            }
            // The square root lifts quiet values. Example: maxV 0.25 gives 0.5·3·H/2 = 0.75 of the
            // spectrum height H; anything above 4/9 is capped at H on the next line.
            float barHeight = (float) (Math.sqrt(maxV) * 3.0 * (getSpectrumHeight() / 2));  // multiplied 3*H for increased range

            if (barHeight > getSpectrumHeight()) barHeight = getSpectrumHeight();

            canvas.drawRect(i * barW, height - barHeight - textAreaSize, i * barW + barW * .9f, height - textAreaSize, barsPaint);

            // A louder bar pushes its peak up and resets its speed. Otherwise the peak marker is
            // drawn, in full colour only when it sits within peakSize of the top.
            if (barHeight > barsPeaks[i]) {
                barsPeaks[i] = barHeight;
                barsPeaksSpeeds[i] = 0f;
            } else {
                if (barsPeaks[i] >= getSpectrumHeight() - peakSize) {
                    canvas.drawRect(i * barW, height - textAreaSize - barsPeaks[i], i * barW + barW * .9f, height - textAreaSize - barsPeaks[i] + peakSize, peaksPaint);
                } else {
                    canvas.drawRect(i * barW, height - textAreaSize - barsPeaks[i], i * barW + barW * .9f, height - textAreaSize - barsPeaks[i] + peakSize, barsPaint);
                }
            }

            // The speed accumulates each frame, so peaks fall faster the longer they drop. The
            // floor of 1% of the spectrum height, truncated to whole pixels, keeps them from going
            // negative.
            barsPeaksSpeeds[i] += deltaTime / 100.0f;
            barsPeaks[i] -= barsPeaksSpeeds[i];
            barsPeaks[i] = (int) Math.max(barsPeaks[i], getSpectrumHeight() * 0.01f);
        }
    }

    private void drawTexts(Canvas canvas) {
        for (int i = 0; i < EQ_BANDS.length; i++) {
            String text = EQ_BANDS_NAMES[i];
            float x = width / eqBands * i + width / eqBands / 2f;
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text, x - textPaint.measureText(text) / 2, textAreaSize / 2 + textBounds.height() / 2f, textPaint);
        }

        for (int i = 0; i < EQ_BANDS.length; i++) {
            // Slider values in [-1, 1] are shown as ±15 dB, with the unit only on the first label.
            // Example: 0.5 becomes "+7.5dB".
            String text = String.format("%+.1f", preset.preset[i] * 15) + (i == 0 ? "dB" : "");
            float x = width / eqBands * i + width / eqBands / 2f;
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // Gain values are centred in the bottom text area, while frequency names sit in the
            // top one.
            canvas.drawText(text, x - textPaint.measureText(text) / 2, height - textAreaSize / 2 + textBounds.height() / 2f, textPaint);
        }
    }

    private int getBand(int n) {    // returns the left frequency boundary of the nth band
        // Example: n=0 gives 2^5 = 32, and n=29 gives 2^14 = 16384, so the 30 bars spread evenly
        // on a log scale across that range.
        return (int) Math.pow(2, n * 0.31034482f + 5f);
    }

    // convert frequency (Hz) to FFT bin index
    // sampleRate : sample rate of the sample in Hz.
    // fftSize    : FFT size
    private int getFreqIdx(int fftSize, int freq, int sampleRate) {
        return (int) ((float) (fftSize * freq) / sampleRate);
    }

    /**
     * A larger value widens the slider fill bars, up to radius·bandWidth on each side of the
     * slider line.
     */
    public void setBandWidth(float bandWidth) {
        this.bandWidth = bandWidth;
        postInvalidate();
    }
}

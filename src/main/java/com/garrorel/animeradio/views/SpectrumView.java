/*
 * Draws a live 30-bar frequency spectrum of a BASS audio channel and doubles as a horizontal seek
 * control. Each onDraw pulls an FFT frame for the channel set by setHandle, maps each band to FFT
 * bins, draws the bars with falling peak markers, and posts the next redraw to keep the loop
 * running. startConnecting shows a single bouncing bar instead, until setHandle is called again.
 * While a finger is down, the bars become a rising ramp up to the touched band, and moves and
 * release are reported to the seek listener.
 */
package com.garrorel.animeradio.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garrorel.animeradio.base.R;
import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SpectrumView extends View {

    /**
     * BASS channel read on every frame; it is replaced by setHandle, which also ends the
     * connecting animation.
     */
    int handle;
    /**
     * 2048 float magnitudes copied from byteBuffer each frame; all are zero when BASS returns no
     * data.
     */
    float[] fft;
    ByteBuffer byteBuffer;
    int bufferSize;

    /**
     * End time of the previous frame in milliseconds, used for the bounce timing and the peak
     * fall; it starts at 0, so on the first frame the elapsed time is the whole epoch time and
     * every peak drops straight to its floor.
     */
    long frameTime;

    Paint textPaint;
    Paint barsPaint;
    int barsColor;
    int barsAlpha;
    Paint peaksPaint;
    int peaksColor;
    private int width;
    private int height;

    private final int bands = 30;

    /**
     * Peak marker height in pixels for each band; barsPeaksSpeeds is its fall speed, which
     * restarts at 0 whenever a bar pushes the peak higher.
     */
    int[] barsPeaks = new int[bands];
    float[] barsPeaksSpeeds = new float[bands];

    private boolean isStopped = false;
    private boolean inTouch = false;

    private OnSeekChangeListener onSeekChangeListener = null;
    private float lastSeekValue = 0;
    private int bufferingPosition = 0;

    public SpectrumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SpectrumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SpectrumView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public void init(Context context) {
        barsColor = getResources().getColor(R.color.colorAccent);
        peaksColor = getResources().getColor(R.color.colorAccent);

        bufferSize = 2048;
        byteBuffer = ByteBuffer.allocateDirect(bufferSize * 4);
        // Passing null gives little-endian order in the standard ByteBuffer implementation, which
        // is the order the floats are read back in.
        byteBuffer.order(null);

        fft = new float[bufferSize];

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(30);

        barsPaint = new Paint();
        barsPaint.setColor(barsColor);
        barsAlpha = 80;

        peaksPaint = new Paint();
        peaksPaint.setColor(peaksColor);
        peaksPaint.setAlpha(100);

        isStopped = false;
        // Starts the redraw loop, since onDraw posts another invalidate for as long as isStopped
        // is false.
        postInvalidate();
    }

    public void setHandle(int bassHandle) {
        this.handle = bassHandle;
        connectingAnimPos = -1;
        postInvalidate();
    }

    public void setBarsColor(int color) {
        barsColor = color;
        barsPaint.setColor(color);
        // The stored alpha matters because onDraw applies barsAlpha to barsPaint for every band,
        // which overrides the alpha that setColor takes from the color.
        barsAlpha = 200;
    }

    public void setPeaksColor(int color) {
        peaksColor = color;
        peaksPaint.setColor(color);
        peaksPaint.setAlpha(255);
    }

    public void stop() {
    }

    /**
     * -1 means the connecting animation is off; any other value is the index of the bar that is
     * shown bouncing.
     */
    int connectingAnimPos = -1;
    long animTime = 0;
    int animDir = +1;

    public void startConnecting() {
        // Only starts from the off state, so calling it again does not restart a bounce already in
        // progress.
        if (connectingAnimPos == -1) {
            connectingAnimPos = 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A return of -1 means no data, and filling with zeros makes the bars drop instead of
        // freezing on the last frame.
        if (BASS.BASS_ChannelGetData(handle, byteBuffer, BASS.BASS_DATA_FFT4096) != -1) {
            byteBuffer.asFloatBuffer().get(fft);
        } else {
            Arrays.fill(fft, 0);
        }

        // Example: lastSeekValue 0.5 gives round(14.5) = 15, so bands 0 to 15 are drawn as the
        // ramp.
        int seekBand = inTouch ? Math.round(lastSeekValue * (bands - 1)) : 0;
        // Truncated to whole pixels, so a width of 1000 gives 33 px per band and leaves 10 px
        // unused on the right.
        int bandWidth = (int) (width / (float) bands);
        long timeFromLast = (System.currentTimeMillis() - frameTime);

        // "Connecting" animation: a single bar bouncing back and forth
        if (connectingAnimPos != -1) {
            // Moves one band once more than 25 ms has built up; animTime is reset to 0 instead of
            // keeping the remainder.
            if (animTime + timeFromLast > 25) {
                animTime = 0;
                connectingAnimPos += animDir;
                if (connectingAnimPos > bands) {
                    connectingAnimPos = bands - 1;
                    animDir = -1;
                }
                if (connectingAnimPos < 0) {
                    connectingAnimPos = 0;
                    animDir = 1;
                }
            } else {
                animTime += timeFromLast;
            }
        }

        for (int band = 0; band < bands; band++) {
            // Example: band 0 is 32 Hz, giving bin 4096*32/48000 = 2; the top band is about 16384
            // Hz, giving bin 1398. The input is treated as a 48 kHz stream.
            int idx = getFreqIdx(4096, getBand(band), 48000);
            int binSpan = getBand(band) / 64;
            float maxValue = 0;
            // Bands from 192 Hz up take the maximum over about binSpan bins centred on idx.
            // Example: 256 Hz gives span 4, idx 21, and reads bins 19 to 23.
            if (binSpan > 2) {
                for (int i = -binSpan / 2; i <= binSpan / 2; i++) {
                    float b = fft[idx + i];
                    if (maxValue < b) {
                        maxValue = b;
                    }
                }
            } else {
                maxValue = fft[idx];
            }
            // The square root lifts quiet bands. Example: magnitude 0.01 gives 0.1*3*(height/2),
            // about 15% of the height, and anything that would be taller is clamped to the full
            // height.
            int barHeight = (int) (Math.sqrt(maxValue) * 3 * (height / 2));
            if (barHeight > height) {
                barHeight = height;
            }

            barsPaint.setAlpha(barsAlpha);

            // While connecting, the other bars show their falling peaks at an alpha scaled by
            // peak/height, so they fade out as they fall.
            if (connectingAnimPos != -1) {
                if (band == connectingAnimPos) {
                    barHeight = height / 2;
                    barsPaint.setAlpha(barsAlpha);
                } else {
                    barsPaint.setAlpha((int) (barsAlpha * (barsPeaks[band] / (float) height)));
                    barHeight = barsPeaks[band];
                }
            }

            // The touch ramp overrides both the audio bars and the animation: band b is b/30 of
            // the height up to seekBand and empty after it.
            if (inTouch) {
                if (band <= seekBand) {
                    barHeight = (int) (height * (band / (float) bands));
                } else {
                    barHeight = 0;
                }
            }

            // Each bar covers 90% of its slot, which leaves a gap between bars.
            canvas.drawRect(bandWidth * band, height - barHeight, bandWidth * band + bandWidth * 0.9f, height, barsPaint);

            // peak (more than 0.95 full height)
            if (barHeight >= height * 0.95f) {
                canvas.drawRect(bandWidth * band, height - barHeight, bandWidth * band + bandWidth * 0.9f, height * 0.05f, peaksPaint);
            }

            // A higher bar raises the peak marker and resets its fall speed; otherwise a thin
            // 1%-high cap is drawn at the old peak, in the peak paint near the top and in the bar
            // paint elsewhere.
            if (barHeight > barsPeaks[band]) {
                barsPeaks[band] = barHeight;
                barsPeaksSpeeds[band] = 0;
            } else {
                // Чтобы не проглатывать пик (точнее, его обрезание границей экрана)
                // рисуем дополнительный кусочек
                if (barsPeaks[band] >= height * 0.95f) {
                    canvas.drawRect(bandWidth * band, height - barsPeaks[band], bandWidth * band + bandWidth * 0.9f, height - barsPeaks[band] + (height * 0.01f), peaksPaint);
                } else {
                    canvas.drawRect(bandWidth * band, height - barsPeaks[band], bandWidth * band + bandWidth * 0.9f, height - barsPeaks[band] + (height * 0.01f), barsPaint);
                }
            }

            // The fall speed grows by the elapsed ms/50 on each frame, so peaks speed up as they
            // fall; at 16 ms per frame it gains 0.32 px per frame. The peak never goes below 1% of
            // the height.
            barsPeaksSpeeds[band] += (System.currentTimeMillis() - frameTime) / 50f;
            barsPeaks[band] = (int) Math.max(barsPeaks[band] - barsPeaksSpeeds[band], height * 0.01f);
        }

        frameTime = System.currentTimeMillis();
        if (!isStopped) {
            postInvalidate();
        }
    }

    private void drawEQSettings() {

    }

    /**
     * Log-spaced band frequencies: 2^(5 + i*9/29) runs from 32 Hz at i = 0 to about 2^14 Hz at i =
     * 29.
     */
    private int getBand(int i) {
        return (int) Math.pow(2, 5 + 0.31034482758f * i);
    }

    /**
     * Converts a frequency to an FFT bin index as points*freq/samplerate, truncated.
     */
    private int getFreqIdx(int points, int freq, int samplerate) {
        return (int) ((float) (points * freq) / samplerate);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without a listener lets touches pass through to other views.
        if (onSeekChangeListener == null) {
            return false;
        }

        int action = event.getAction();

        // Touch x as a fraction of the view width, clamped to 0.01..1.
        lastSeekValue = event.getX() / getWidth();
        lastSeekValue = Math.max(0.01f, lastSeekValue);
        lastSeekValue = Math.min(1f, lastSeekValue);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                inTouch = true;
                break;

            case MotionEvent.ACTION_MOVE:
                onSeekChangeListener.onSeekChanged(this, lastSeekValue);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                inTouch = false;
                onSeekChangeListener.onSeekComplete(this, lastSeekValue);
                break;
        }

        // Redraws at once so the ramp follows the finger.
        invalidate();
        return true;
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.onSeekChangeListener = listener;
    }

    public void setBuffering(int bufferingPosition) {
    }

    /**
     * Blends two ARGB colors channel by channel, with amount as the weight of color1. Example:
     * amount 0.25 with red values 200 and 100 gives 50 + 75 = 125.
     */
    public static int mixTwoColors( int color1, int color2, float amount ) {
        final byte ALPHA_CHANNEL = 24;
        final byte RED_CHANNEL   = 16;
        final byte GREEN_CHANNEL =  8;
        final byte BLUE_CHANNEL  =  0;

        final float inverseAmount = 1.0f - amount;

        // The & 0xff after the shift drops the sign bits that >> carries down from a negative int
        // when it takes the alpha channel.
        int a = ((int)(((float)(color1 >> ALPHA_CHANNEL & 0xff )*amount) +
                ((float)(color2 >> ALPHA_CHANNEL & 0xff )*inverseAmount))) & 0xff;
        int r = ((int)(((float)(color1 >> RED_CHANNEL & 0xff )*amount) +
                ((float)(color2 >> RED_CHANNEL & 0xff )*inverseAmount))) & 0xff;
        int g = ((int)(((float)(color1 >> GREEN_CHANNEL & 0xff )*amount) +
                ((float)(color2 >> GREEN_CHANNEL & 0xff )*inverseAmount))) & 0xff;
        int b = ((int)(((float)(color1 & 0xff )*amount) +
                ((float)(color2 & 0xff )*inverseAmount))) & 0xff;

        return a << ALPHA_CHANNEL | r << RED_CHANNEL | g << GREEN_CHANNEL | b << BLUE_CHANNEL;
    }
}

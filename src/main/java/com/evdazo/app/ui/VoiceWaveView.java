package com.evdazo.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evdazo.app.R;

/**
 * An animated voice visualisation: a row of rounded bars that rise and fall
 * along a travelling wave while the level is above silence, and settle to a
 * flat line otherwise.
 *
 * <p>Feed it the live microphone amplitude with {@link #setLevel(float)} (0..1);
 * the bars track that level, so the wave reacts to what you actually say.
 */
public final class VoiceWaveView extends View {

    private static final int BAR_COUNT = 23;
    private static final long FRAME_DELAY_MS = 40;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Runs once per frame and reposts itself only while animating, so stopAnimation both clears
     * the flag and removes any pending post.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Ease the displayed level toward the latest sample so the wave glides
            // rather than jittering with every microphone read.
            smoothedLevel += (level - smoothedLevel) * 0.35f;
            // Same 0.03 threshold as `live` in onDraw, so the wave stops travelling while it is
            // drawn flat.
            if (smoothedLevel > 0.03f) {
                phase += 0.28f;
            }
            invalidate();
            if (animating) {
                postDelayed(this, FRAME_DELAY_MS);
            }
        }
    };

    private float level;
    private float smoothedLevel;
    private float phase;
    private boolean animating;

    public VoiceWaveView(Context context) {
        this(context, null);
    }

    public VoiceWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(context.getColor(R.color.primary));
        paint.setStyle(Paint.Style.FILL);
    }

    /** Sets the current microphone amplitude, 0..1. */
    public void setLevel(float amplitude) {
        this.level = Math.max(0f, Math.min(1f, amplitude));
    }

    public void startAnimation() {
        // A second post while running would tick twice per frame and double the wave speed.
        if (animating) {
            return;
        }
        animating = true;
        level = 0f;
        smoothedLevel = 0f;
        phase = 0f;
        post(ticker);
    }

    public void stopAnimation() {
        animating = false;
        removeCallbacks(ticker);
        level = 0f;
        smoothedLevel = 0f;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        float strip = width / (float) BAR_COUNT;
        // Never thinner than 3 px. A 230 px width gives 10 px strips and 4.2 px bars.
        float barWidth = Math.max(3f, strip * 0.42f);
        float minHeight = Math.max(2f, height * 0.02f);
        float maxHeight = height * 0.88f;
        paint.setStrokeWidth(barWidth);
        // Round caps add half the bar width beyond each end of the line, so bars draw slightly
        // taller than barHeight.
        paint.setStrokeCap(Paint.Cap.ROUND);
        float centre = height / 2f;
        boolean live = smoothedLevel > 0.03f;

        for (int i = 0; i < BAR_COUNT; i++) {
            float barHeight;
            if (!live) {
                barHeight = minHeight;
            } else {
                // Two interfering waves give the organic, non-uniform motion.
                float wave = 0.5f + 0.5f * (float) Math.sin(phase + i * 0.7f);
                float counter = 0.5f + 0.5f * (float) Math.sin(phase * 0.6f + i * 1.3f);
                // The weights sum to 1, so shape stays within 0..1 and barHeight never exceeds
                // maxHeight.
                float shape = 0.4f * wave + 0.6f * counter;
                barHeight = minHeight + (maxHeight - minHeight) * shape * smoothedLevel;
            }
            // Centres each bar in its strip: with 10 px strips, bar 0 sits at x = 5.
            float x = i * strip + strip / 2f;
            canvas.drawLine(x, centre - barHeight / 2f, x, centre + barHeight / 2f, paint);
        }
    }
}

/*
 * Draws circles that grow from the view's centre and fade out. start begins a repeating task that,
 * while running is true, records a creation time every speed ms and invalidates the view. onDraw
 * turns each recorded time into a fraction of duration, draws live circles with radius and
 * transparency set by the interpolator, drops finished ones, and requests another frame about 16
 * ms later while any remain. Detaching from the window clears running, which ends the task.
 */
package com.melvitra.doctor.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 水波纹：每隔 speed 毫秒从中心扩散出一个圆，duration 毫秒内放大并淡出
 */
public class WaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Creation times in ms, oldest first; the task appends to it and onDraw removes expired
     * entries.
     */
    private final List<Long> circles = new ArrayList<>();
    private long duration = 2000;
    private int speed = 500;
    private Interpolator interpolator = new LinearInterpolator();
    private boolean running;
    private long lastCreateTime;

    private final Runnable createCircle = new Runnable() {
        @Override
        public void run() {
            if (running) {
                long now = System.currentTimeMillis();
                // Keeps new circles at least speed ms apart, however often the task actually runs.
                if (now - lastCreateTime >= speed) {
                    circles.add(now);
                    lastCreateTime = now;
                }
                invalidate();
                // Reschedules itself; once running is false the chain ends at its next run.
                postDelayed(this, speed);
            }
        }
    };

    public WaveView(Context context) {
        super(context);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setStyle(Paint.Style style) {
        paint.setStyle(style);
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void start() {
        if (!running) {
            running = true;
            // Runs the task immediately, so the first circle appears without waiting speed ms
            // (lastCreateTime starts at 0, so the time check passes).
            createCircle.run();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Circles reach half the smaller side at full size, e.g. 100 px in a 200 by 300 px view.
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        // Saved so each circle scales the alpha set by setColor, and restored after each draw so
        // the base never shrinks.
        int alpha = paint.getAlpha();
        long now = System.currentTimeMillis();
        Iterator<Long> iterator = circles.iterator();
        while (iterator.hasNext()) {
            // Example with duration 2000: a circle made 500 ms ago gives 0.25; with the linear
            // interpolator a base alpha of 255 becomes 191 and the radius is a quarter of
            // maxRadius.
            float fraction = (now - iterator.next()) / (float) duration;
            if (fraction >= 1f) {
                // A fraction of 1 or more means the circle has fully grown, so it is removed
                // instead of drawn.
                iterator.remove();
                continue;
            }
            float value = interpolator.getInterpolation(fraction);
            paint.setAlpha((int) (alpha * (1f - value)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * value, paint);
            paint.setAlpha(alpha);
        }
        if (!circles.isEmpty()) {
            // Keeps the animation moving between the task's invalidations at speed-ms steps; it
            // stops once the list is empty.
            postInvalidateDelayed(16);
        }
    }
}

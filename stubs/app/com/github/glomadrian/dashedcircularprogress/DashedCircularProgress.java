// Stand-in for DashedCircularProgress (not served by any registry here): a dashed ring with a solid
// arc for the value between min and max. A new value is reached by an animation of the set
// duration, and the listener hears every value on the way, ending on the new value itself.
package com.github.glomadrian.dashedcircularprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DashedCircularProgress extends View {

    public interface OnValueChangeListener {
        void onValueChange(float value);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float min = 0;
    private float max = 100;
    private float value;
    private int duration = 1000;
    private int progressColor = Color.WHITE;
    private ValueAnimator animator;
    private OnValueChangeListener listener;

    public DashedCircularProgress(Context context) {
        this(context, null);
    }

    public DashedCircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setMin(float min) {
        this.min = min;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public void setValue(float newValue) {
        final float target = Math.max(min, Math.min(newValue, max));
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(value, target);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = animation.getAnimatedFraction() >= 1 ? target : (Float) animation.getAnimatedValue();
                invalidate();
                if (listener != null) {
                    listener.onValueChange(value);
                }
            }
        });
        animator.start();
    }

    /** Stops any animation and empties the ring, telling the listener nothing. */
    public void reset() {
        if (animator != null) {
            animator.cancel();
        }
        value = min;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 20f;
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.argb(90, 255, 255, 255));
        paint.setPathEffect(new DashPathEffect(new float[] {stroke, stroke}, 0));
        canvas.drawOval(oval, paint);
        paint.setPathEffect(null);
        paint.setColor(progressColor);
        canvas.drawArc(oval, -90, 360 * (value - min) / (max - min), false, paint);
    }
}

// Stand-in for RulerView (not served by any registry here): a horizontal ruler with one tick per
// step and a fixed marker in the middle. Dragging the ruler sideways moves the value under the
// marker by one step per tick passed, snapped to the step and kept between min and max, and the
// listener hears each new value.
package com.qindachang.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RulerView extends View {

    public interface OnValueChangeListener {
        void onValueChange(float value);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float gap = 8 * getResources().getDisplayMetrics().density;
    private float value;
    private float min;
    private float max = 100;
    private float per = 1;
    private int lineColor = Color.GRAY;
    private float downX;
    private float downValue;
    private OnValueChangeListener listener;

    public RulerView(Context context) {
        this(context, null);
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(2 * gap);
    }

    public void setLineColor(int color) {
        lineColor = color;
        invalidate();
    }

    /** Shows value between min and max in steps of per; the listener isn't told. */
    public void setValue(float value, float min, float max, float per) {
        this.min = min;
        this.max = max;
        this.per = per;
        this.value = snap(value);
        invalidate();
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    private float snap(float v) {
        float clamped = Math.max(min, Math.min(v, max));
        return (float) (Math.round((clamped - min) / per) * (double) per + min);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downValue = value;
        } else {
            float moved = snap(downValue - (event.getX() - downX) / gap * per);
            if (moved != value) {
                value = moved;
                invalidate();
                if (listener != null) {
                    listener.onValueChange(value);
                }
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float center = getWidth() / 2f;
        long first = (long) Math.ceil((value - min) / per - center / gap);
        long last = (long) Math.floor((value - min) / per + center / gap);
        paint.setColor(lineColor);
        paint.setStrokeWidth(gap / 4);
        for (long i = Math.max(0, first); i <= Math.min(last, Math.round((max - min) / per)); i++) {
            float x = center + (i - (value - min) / per) * gap;
            boolean major = i % 10 == 0;
            canvas.drawLine(x, 0, x, getHeight() / (major ? 2f : 4f), paint);
            if (major) {
                canvas.drawText(String.valueOf((float) (min + i * (double) per)), x, getHeight() * 0.8f, paint);
            }
        }
        paint.setColor(Color.RED);
        canvas.drawLine(center, 0, center, getHeight() * 0.6f, paint);
    }
}

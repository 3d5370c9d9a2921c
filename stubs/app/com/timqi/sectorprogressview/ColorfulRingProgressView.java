// Stand-in for sectorprogressview's ColorfulRingProgressView (not served by any registry here): a
// grey ring with a coloured arc over percent / 100 of it, from green at 0 to red at 100.
package com.timqi.sectorprogressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ColorfulRingProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float percent;

    public ColorfulRingProgressView(Context context) {
        this(context, null);
    }

    /**
     * No attributes of this view's own are read from XML, such as its percent, colours or stroke
     * width, unlike the library's view, which takes them from its layout.
     */
    public ColorfulRingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setPercent(float percent) {
        this.percent = Math.max(0, Math.min(percent, 100));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawOval(oval, paint);
        paint.setColor(Color.HSVToColor(new float[] {120 * (1 - percent / 100), 0.8f, 0.8f}));
        canvas.drawArc(oval, -90, 360 * percent / 100, false, paint);
    }
}

// Stand-in for MPAndroidChart's Chart (not served by any registry here): a view that draws its data,
// or its no-data text while it has none, and selects the value under a tap, telling its listener.
// It has no description text, and it doesn't scroll, so the offsets and drag settings are accepted
// and change nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

public abstract class Chart<T> extends View {

    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected T mData;
    protected Highlight mHighlight;
    protected Entry mSelected;
    protected IMarker mMarker;
    protected boolean mDrawMarkers = true;
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private boolean mHighlightPerTap = true;
    private OnChartValueSelectedListener mSelectionListener;
    private String mNoDataText = "No chart data available.";
    private int mNoDataTextColor = Color.rgb(247, 189, 51);
    private Typeface mNoDataTypeface;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T getData() {
        return mData;
    }

    public void setData(T data) {
        mData = data;
        mHighlight = null;
        mSelected = null;
        invalidate();
    }

    public void clear() {
        setData(null);
    }

    /** Draws the data again; bounds are worked out afresh on each drawing. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
        invalidate();
    }

    public void setNoDataTextColor(int color) {
        mNoDataTextColor = color;
        invalidate();
    }

    public void setNoDataTextTypeface(Typeface typeface) {
        mNoDataTypeface = typeface;
        invalidate();
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public IMarker getMarker() {
        return mMarker;
    }

    public void setDrawMarkers(boolean enabled) {
        mDrawMarkers = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTap = enabled;
    }

    /**
     * Empty here, whereas MPAndroidChart stores these as extra space around the chart content and
     * applies it when laying the chart out.
     */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
    }

    /**
     * Ignored here; MPAndroidChart stores the coefficient, clamped below 1, to slow the chart's
     * fling.
     */
    public void setDragDecelerationFrictionCoef(float coefficient) {
    }

    protected abstract boolean hasValues();

    protected abstract void drawData(Canvas canvas);

    /** The value under the point, or null where there is none. */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    protected abstract Entry getEntryForHighlight(Highlight highlight);

    @Override
    protected void onDraw(Canvas canvas) {
        if (hasValues()) {
            drawData(canvas);
            return;
        }
        mPaint.setColor(mNoDataTextColor);
        mPaint.setTypeface(mNoDataTypeface);
        mPaint.setTextSize(Utils.convertDpToPixel(12));
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mHighlightPerTap || !hasValues()) {
            return super.onTouchEvent(event);
        }
        // Tapping the already selected value selects it again here, whereas MPAndroidChart's tap
        // handling clears the highlight and reports nothing selected.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mHighlight = getHighlightByTouchPoint(event.getX(), event.getY());
            mSelected = mHighlight != null ? getEntryForHighlight(mHighlight) : null;
            invalidate();
            if (mSelectionListener != null && mSelected != null) {
                mSelectionListener.onValueSelected(mSelected, mHighlight);
            } else if (mSelectionListener != null) {
                mSelectionListener.onNothingSelected();
            }
        }
        return true;
    }
}

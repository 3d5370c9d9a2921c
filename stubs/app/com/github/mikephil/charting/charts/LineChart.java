// Stand-in for MPAndroidChart's LineChart (not served by any registry here): draws each data set as
// a line over its x axis (labels below) and y axes (labels left and right), with the axes' limit
// lines that fall in the plot and the marker at the selected entry. It shows at most the newest
// visible x range; the y axis spans the shown values, cut to the visible y range from the top, and
// widened about its middle to the least visible y range (a flat line gets one unit above and below).
// fitScreen() drops those visible ranges. The plot has no border.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

public class LineChart extends Chart<LineData> {

    private static final int LABELS = 4;

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final RectF mContent = new RectF();
    private final Path mPath = new Path();
    private float mMaxXRange = Float.MAX_VALUE;
    private float mMaxYRange = Float.MAX_VALUE;
    private float mMinYRange;
    private float mXLow, mXHigh, mYLow, mYHigh;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * The flag is ignored here, whereas in MPAndroidChart passing true draws a border around the
     * plot area.
     */
    public void setDrawBorders(boolean enabled) {
    }

    public void setVisibleXRangeMaximum(float range) {
        mMaxXRange = range;
        invalidate();
    }

    /**
     * The axis argument is ignored, so the limit applies to the one y range that both axes share;
     * MPAndroidChart keeps a separate visible range for the given axis.
     */
    public void setVisibleYRangeMaximum(float range, YAxis.AxisDependency axis) {
        mMaxYRange = range;
        invalidate();
    }

    /**
     * Both ranges apply to both axes whatever axis is passed, unlike MPAndroidChart, which sets
     * them for that axis alone.
     */
    public void setVisibleYRange(float minRange, float maxRange, YAxis.AxisDependency axis) {
        mMinYRange = minRange;
        mMaxYRange = maxRange;
        invalidate();
    }

    public void fitScreen() {
        mMaxXRange = Float.MAX_VALUE;
        mMaxYRange = Float.MAX_VALUE;
        mMinYRange = 0;
        invalidate();
    }

    @Override
    protected boolean hasValues() {
        return mData != null && mData.getEntryCount() > 0;
    }

    /** Works out the values shown and the plot's rectangle in pixels. */
    private void computeWindow() {
        float dp = Utils.convertDpToPixel(1);
        mContent.set((mAxisLeft.isDrawLabelsEnabled() ? 40 : 8) * dp, 8 * dp,
                getWidth() - (mAxisRight.isDrawLabelsEnabled() ? 40 : 8) * dp, getHeight() - 20 * dp);
        mXHigh = mData.getXMax();
        mXLow = Math.max(mData.getXMin(), mXHigh - mMaxXRange);
        mYLow = Float.MAX_VALUE;
        mYHigh = -Float.MAX_VALUE;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            ILineDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                if (set.getEntryForIndex(i).getX() >= mXLow) {
                    mYLow = Math.min(mYLow, set.getEntryForIndex(i).getY());
                    mYHigh = Math.max(mYHigh, set.getEntryForIndex(i).getY());
                }
            }
        }
        mYLow = Math.max(mYLow, mYHigh - mMaxYRange);
        float grow = Math.max(mMinYRange - (mYHigh - mYLow), mYHigh == mYLow ? 2 : 0) / 2;
        mYLow -= grow;
        mYHigh += grow;
        if (mXHigh == mXLow) {
            mXLow -= 1;
            mXHigh += 1;
        }
    }

    private float px(float x) {
        return mContent.left + (x - mXLow) / (mXHigh - mXLow) * mContent.width();
    }

    private float py(float y) {
        return mContent.bottom - (y - mYLow) / (mYHigh - mYLow) * mContent.height();
    }

    @Override
    protected void drawData(Canvas canvas) {
        computeWindow();
        float dp = Utils.convertDpToPixel(1);
        mPaint.setTypeface(null);
        mPaint.setTextSize(10 * dp);
        mPaint.setStrokeWidth(dp);
        mPaint.setStyle(Paint.Style.FILL);
        drawYAxis(canvas, mAxisLeft, true, dp);
        drawYAxis(canvas, mAxisRight, false, dp);
        mPaint.setColor(mXAxis.getTextColor());
        mPaint.setTextAlign(Paint.Align.CENTER);
        if (mXAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(mContent.left, mContent.bottom, mContent.right, mContent.bottom, mPaint);
        }
        // There are always five labels, at even quarters of the window, where MPAndroidChart
        // chooses its own label count and rounded steps.
        for (int i = 0; i <= LABELS; i++) {
            float value = mXLow + (mXHigh - mXLow) * i / LABELS;
            if (mXAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(px(value), mContent.top, px(value), mContent.bottom, mPaint);
            }
            canvas.drawText(mXAxis.getFormattedLabel(value), px(value), getHeight() - 6 * dp, mPaint);
        }
        int saved = canvas.save();
        canvas.clipRect(mContent);
        for (YAxis axis : new YAxis[] {mAxisLeft, mAxisRight}) {
            for (LimitLine line : axis.getLimitLines()) {
                mPaint.setColor(line.getLineColor());
                mPaint.setStrokeWidth(line.getLineWidth() * dp);
                canvas.drawLine(mContent.left, py(line.getLimit()), mContent.right, py(line.getLimit()), mPaint);
            }
        }
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            drawDataSet(canvas, mData.getDataSetByIndex(s), dp);
        }
        canvas.restoreToCount(saved);
        if (mDrawMarkers && mMarker != null && mSelected != null) {
            mMarker.refreshContent(mSelected, mHighlight);
            mMarker.draw(canvas, px(mSelected.getX()), py(mSelected.getY()));
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left, float dp) {
        float edge = left ? mContent.left : mContent.right;
        mPaint.setColor(axis.getTextColor());
        mPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        if (axis.isDrawAxisLineEnabled()) {
            canvas.drawLine(edge, mContent.top, edge, mContent.bottom, mPaint);
        }
        for (int i = 0; i <= LABELS; i++) {
            float value = mYLow + (mYHigh - mYLow) * i / LABELS;
            if (axis.isDrawGridLinesEnabled()) {
                canvas.drawLine(mContent.left, py(value), mContent.right, py(value), mPaint);
            }
            if (axis.isDrawLabelsEnabled() && (i < LABELS || axis.isDrawTopYLabelEntryEnabled())) {
                canvas.drawText(axis.getFormattedLabel(value), edge + (left ? -4 : 4) * dp, py(value), mPaint);
            }
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set, float dp) {
        mPath.reset();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (i == 0) {
                mPath.moveTo(px(e.getX()), py(e.getY()));
            } else if (set.getMode() == LineDataSet.Mode.LINEAR) {
                mPath.lineTo(px(e.getX()), py(e.getY()));
            } else {
                Entry previous = set.getEntryForIndex(i - 1);
                float middle = (px(previous.getX()) + px(e.getX())) / 2;
                mPath.cubicTo(middle, py(previous.getY()), middle, py(e.getY()), px(e.getX()), py(e.getY()));
            }
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(set.getLineWidth() * dp);
        mPaint.setColor(set.getColor(0));
        canvas.drawPath(mPath, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (set.isDrawCirclesEnabled()) {
                mPaint.setColor(set.getColor(i));
                // Circles take the line colours and have no hole here; MPAndroidChart uses the
                // set's own circle colours and by default draws a hole in each circle.
                canvas.drawCircle(px(e.getX()), py(e.getY()), 4 * dp, mPaint);
            }
            if (set.isDrawValuesEnabled()) {
                mPaint.setColor(set.getValueTextColor());
                // Values are written with the left axis's formatter here, whereas MPAndroidChart
                // uses the data set's value formatter.
                canvas.drawText(mAxisLeft.getFormattedLabel(e.getY()), px(e.getX()), py(e.getY()) - 6 * dp, mPaint);
            }
        }
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        computeWindow();
        Highlight nearest = null;
        float distance = Float.MAX_VALUE;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            ILineDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float d = Math.abs(px(e.getX()) - x);
                if (e.getX() >= mXLow && d < distance) {
                    distance = d;
                    nearest = new Highlight(e.getX(), e.getY(), s);
                }
            }
        }
        return nearest;
    }

    @Override
    protected Entry getEntryForHighlight(Highlight highlight) {
        ILineDataSet set = mData.getDataSetByIndex(highlight.getDataSetIndex());
        for (int i = 0; set != null && i < set.getEntryCount(); i++) {
            if (set.getEntryForIndex(i).getX() == highlight.getX()) {
                return set.getEntryForIndex(i);
            }
        }
        return null;
    }
}

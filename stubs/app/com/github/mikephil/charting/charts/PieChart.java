// Stand-in for MPAndroidChart's PieChart (not served by any registry here): draws one slice per
// entry from the rotation angle on, the selected slice pushed out by the selection shift, the hole
// with its translucent ring, each slice's value (as a share of the whole when percent values are
// on) and, while the legend is enabled, a column of colours and labels at the left. It has no
// centre text or entry labels and doesn't turn by touch, so those settings are accepted and change
// nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

/**
 * Slice sizes are each entry's share of the summed Y values of the one data set. computeCircle is
 * shared by drawing and touch lookup: it centres the pie right of the legend column and shrinks
 * the radius by the selection shift so a pushed-out slice still fits. A touch is matched to a
 * slice by subtracting the same sweeps, starting from the rotation angle; a touch outside the pie
 * or inside the hole finds nothing. The selected entry from highlightValues is compared by
 * identity in drawData to choose the slice that is pushed out.
 */
public class PieChart extends Chart<PieData> {

    private final RectF mOval = new RectF();
    private boolean mUsePercentValues;
    private boolean mDrawHole = true;
    private int mHoleColor = Color.WHITE;
    private int mTransparentCircleColor = Color.WHITE;
    private int mTransparentCircleAlpha = 100;
    private float mHoleRadius = 50f;
    private float mTransparentCircleRadius = 55f;
    private float mRotationAngle = 270f;
    private float mCenterX, mCenterY, mRadius;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    /** In percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    public void setTransparentCircleColor(int color) {
        mTransparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        mTransparentCircleAlpha = alpha;
    }

    /** In percent of the pie's radius. */
    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadius = percent;
    }

    /** In degrees clockwise from three o'clock. */
    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
    }

    public void setCenterTextTypeface(Typeface typeface) {
    }

    public void setDrawCenterText(boolean enabled) {
    }

    public void setDrawEntryLabels(boolean enabled) {
    }

    public void setEntryLabelColor(int color) {
    }

    public void setEntryLabelTextSize(float size) {
    }

    public void setEntryLabelTypeface(Typeface typeface) {
    }

    /** Selects the first of highlights, or none when there are none. */
    public void highlightValues(Highlight[] highlights) {
        // MPAndroidChart highlights every entry in the array, but this stub keeps only the first,
        // so at most one slice is ever pushed out.
        mHighlight = highlights != null && highlights.length > 0 ? highlights[0] : null;
        mSelected = mHighlight != null ? getEntryForHighlight(mHighlight) : null;
        invalidate();
    }

    @Override
    protected boolean hasValues() {
        return mData != null && total() > 0;
    }

    private float total() {
        float total = 0;
        for (int i = 0; i < mData.getDataSet().getEntryCount(); i++) {
            total += mData.getDataSet().getEntryForIndex(i).getY();
        }
        return total;
    }

    private float legendWidth() {
        return getLegend().isEnabled() ? Utils.convertDpToPixel(90) : 0;
    }

    private void computeCircle() {
        mCenterX = legendWidth() + (getWidth() - legendWidth()) / 2f;
        mCenterY = getHeight() / 2f;
        float shift = Utils.convertDpToPixel(mData.getDataSet().getSelectionShift());
        mRadius = Math.max(0, Math.min(getWidth() - legendWidth(), getHeight()) / 2f - shift);
    }

    @Override
    protected void drawData(Canvas canvas) {
        computeCircle();
        PieDataSet set = mData.getDataSet();
        float dp = Utils.convertDpToPixel(1);
        float total = total();
        float angle = mRotationAngle;
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = 360 * set.getEntryForIndex(i).getY() / total;
            float radius = mRadius + (mSelected == set.getEntryForIndex(i) ? set.getSelectionShift() * dp : 0);
            mOval.set(mCenterX - radius, mCenterY - radius, mCenterX + radius, mCenterY + radius);
            mPaint.setColor(set.getColor(i));
            canvas.drawArc(mOval, angle, sweep, true, mPaint);
            angle += sweep;
        }
        if (mDrawHole) {
            mPaint.setColor(mTransparentCircleColor);
            mPaint.setAlpha(mTransparentCircleAlpha);
            canvas.drawCircle(mCenterX, mCenterY, mRadius * mTransparentCircleRadius / 100, mPaint);
            mPaint.setColor(mHoleColor);
            canvas.drawCircle(mCenterX, mCenterY, mRadius * mHoleRadius / 100, mPaint);
        }
        mPaint.setTextSize(mData.getValueTextSize() * dp);
        mPaint.setTypeface(mData.getValueTypeface());
        mPaint.setTextAlign(Paint.Align.CENTER);
        float valueRadius = mRadius * (mDrawHole ? (100 + mHoleRadius) / 200 : 0.6f);
        angle = mRotationAngle;
        for (int i = 0; i < set.getEntryCount() && set.isDrawValuesEnabled(); i++) {
            float value = set.getEntryForIndex(i).getY();
            double middle = Math.toRadians(angle + 180 * value / total);
            mPaint.setColor(set.getValueTextColor());
            canvas.drawText(mData.getFormattedValue(mUsePercentValues ? value / total * 100 : value),
                    mCenterX + valueRadius * (float) Math.cos(middle), mCenterY + valueRadius * (float) Math.sin(middle), mPaint);
            angle += 360 * value / total;
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < set.getEntryCount() && getLegend().isEnabled(); i++) {
            float y = mCenterY + (i - set.getEntryCount() / 2f) * 18 * dp;
            mPaint.setColor(set.getColor(i));
            canvas.drawRect(4 * dp, y, 14 * dp, y + 10 * dp, mPaint);
            mPaint.setColor(Color.DKGRAY);
            canvas.drawText(set.getEntryForIndex(i).getLabel(), 18 * dp, y + 10 * dp, mPaint);
        }
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        computeCircle();
        double distance = Math.hypot(x - mCenterX, y - mCenterY);
        if (distance > mRadius || (mDrawHole && distance < mRadius * mHoleRadius / 100)) {
            return null;
        }
        float angle = (float) Math.toDegrees(Math.atan2(y - mCenterY, x - mCenterX)) - mRotationAngle;
        angle = (angle % 360 + 360) % 360;
        PieDataSet set = mData.getDataSet();
        float total = total();
        for (int i = 0; i < set.getEntryCount(); i++) {
            angle -= 360 * set.getEntryForIndex(i).getY() / total;
            if (angle < 0) {
                return new Highlight(i, set.getEntryForIndex(i).getY(), 0);
            }
        }
        return null;
    }

    @Override
    protected Entry getEntryForHighlight(Highlight highlight) {
        int index = (int) highlight.getX();
        PieDataSet set = mData.getDataSet();
        return index >= 0 && index < set.getEntryCount() ? set.getEntryForIndex(index) : null;
    }
}

// Stand-in for IconSwitch (not served by any registry here): a two-sided switch drawn as a track
// with the checked half filled; a click moves the check to the other side and tells the listener.
package com.polyak.iconswitch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class IconSwitch extends View {

    public enum Checked { LEFT, RIGHT }

    public interface CheckedChangeListener {
        void onCheckChanged(Checked current);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private Checked checked = Checked.LEFT;
    private CheckedChangeListener listener;

    public IconSwitch(Context context) {
        this(context, null);
    }

    /**
     * Only the plain View attributes are read here, so the switch's own XML attributes, such as
     * its icons and colours, have no effect, unlike IconSwitch, which styles itself from them.
     */
    public IconSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setCheckedChangeListener(CheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        checked = checked == Checked.LEFT ? Checked.RIGHT : Checked.LEFT;
        invalidate();
        if (listener != null) {
            listener.onCheckChanged(checked);
        }
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        paint.setColor(Color.LTGRAY);
        canvas.drawRoundRect(rect, radius, radius, paint);
        float half = getWidth() / 2f;
        rect.left = checked == Checked.LEFT ? 0 : half;
        rect.right = rect.left + half;
        paint.setColor(Color.parseColor("#006064"));
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}

// Stand-in for SlideView (not served by any registry here): a slider whose thumb is dragged from
// the start to the end; letting go at the end completes the slide, anywhere else springs it back.
package ng.max.slideview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SlideView extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface OnSlideCompleteListener {
        void onSlideComplete(SlideView slideView);
    }

    private OnSlideCompleteListener listener;

    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(this);
    }

    public void setOnSlideCompleteListener(OnSlideCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        boolean complete = getProgress() >= getMax();
        setProgress(0);
        if (complete && listener != null) {
            listener.onSlideComplete(this);
        }
    }
}

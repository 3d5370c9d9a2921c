/*
 * Extends the map fragment with a transparent, full-size overlay that reports touch presses and
 * releases to one registered listener. onCreateView adds the overlay on top of the map's view, and
 * the overlay passes every event on, so map gestures keep working.
 */
package org.belrovan.android.utils;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class MySupportMapFragment extends SupportMapFragment {
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, parent, savedInstanceState);
        TouchableWrapper frameLayout = new TouchableWrapper(getActivity());
        // Transparent so the overlay does not hide the map beneath it.
        frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        ((ViewGroup) layout).addView(frameLayout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    public interface OnTouchListener {
        void onTouch();
    }

    /**
     * Must be set through setListener before the first touch, because dispatchTouchEvent calls it
     * without a null check.
     */
    private OnTouchListener mListener;

    public void setListener(OnTouchListener listener) {
        this.mListener = listener;
    }

    public class TouchableWrapper extends FrameLayout {
        public TouchableWrapper(Context context) {
            super(context);
        }
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Fires once on ACTION_DOWN and once on ACTION_UP; moves and cancels are not reported.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mListener.onTouch();
                    break;
                case MotionEvent.ACTION_UP:
                    mListener.onTouch();
                    break;
            }
            // Calling super keeps the event flowing to the map underneath.
            return super.dispatchTouchEvent(event);
        }
    }
}

package org.belrovan.android.utils;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.belrovan.android.R;

/**
 * Bottom sheet that shows the "message" argument. The "type" argument picks the background: 0 for
 * success, 1 for a notice while something runs, 2 for an error. A "delay" greater than 0 closes the
 * sheet after that many milliseconds; without one the sheet stays until the caller dismisses it.
 */
public class MyBottomSheetFragment extends BottomSheetDialogFragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismissAllowingStateLoss();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        int[] colors = {R.color.dark_green, R.color.colorPrimaryDark, R.color.error_message};
        int type = args.getInt("type");

        TextView message = new TextView(getContext());
        message.setText(args.getString("message"));
        message.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        message.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        message.setTextSize(18);
        message.setGravity(Gravity.CENTER);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, padding);
        message.setBackgroundColor(ContextCompat.getColor(getContext(), colors[type >= 0 && type < colors.length ? type : 1]));

        long delay = args.getLong("delay");
        if (delay > 0) {
            handler.postDelayed(dismissRunnable, delay);
        }
        return message;
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(dismissRunnable);
        super.onDestroyView();
    }
}

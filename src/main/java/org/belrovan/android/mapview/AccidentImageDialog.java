package org.belrovan.android.mapview;

import android.app.Dialog;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A dialog with the grid of pictures of one accident. Nothing supplies pictures yet, so the grid
 * shows its downloading text.
 */
public class AccidentImageDialog extends Dialog {

    public AccidentImageDialog(Context context, int accidentId) {
        super(context);
        FrameLayout layout = new FrameLayout(context);
        AccidentImageView grid = new AccidentImageView(context, null);
        TextView empty = new TextView(context);
        layout.addView(grid);
        layout.addView(empty);
        grid.setAdapter(new ImageAdapter(context));
        grid.setEmptyView(empty);
        setContentView(layout);
    }
}

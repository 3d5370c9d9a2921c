/*
 * Shows the final step's tick image and tints it with the dark green color.
 */
package org.belrovan.android.ble;

import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.belrovan.android.R;

// last phase of the animated tutorial : tints the tick with the success color
public class BLETutorialFragment4 extends Fragment {


    private ImageView tick;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.ble_tutorial4,container,false);
        tick = (ImageView) root.findViewById(R.id.done);
        // setImageTintList needs API 21, so older devices show the tick untinted; getColor here
        // takes a resource id and returns a single color.
        if (Build.VERSION.SDK_INT >= 21) {

            tick.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.dark_green)));
        }

        return root;
    }
}

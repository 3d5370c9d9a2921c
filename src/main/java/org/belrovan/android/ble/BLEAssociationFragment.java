/*
 * Builds the wristband association screen: a text switcher with two identically styled labels, a
 * dashed progress circle, and a four-page pager of animated tutorial steps. Touches on the pager
 * are consumed, so the user cannot swipe, and pages change only through calls on the pager. The
 * adapter gets the child fragment manager because the pages are nested inside this fragment.
 */
package org.belrovan.android.ble;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.github.glomadrian.dashedcircularprogress.DashedCircularProgress;

import org.belrovan.android.R;

// fragment showing the tutorial of the phases to follow for associating a wristband
public class BLEAssociationFragment extends Fragment {

    private ViewPager mPager;
    private MyTutorialBLEAdapter mFragmentAdapter;

    private TextSwitcher textSwitcher;
    private DashedCircularProgress progressCircle;

    private ImageView innerCircle;
    private ImageView done;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.ble_fragment,container,false);

        // A TextSwitcher alternates between its two child views, so both labels get the same
        // color, size, alignment and font and the switch looks seamless.
        textSwitcher = (TextSwitcher) root.findViewById(R.id.explaination_txt);
        TextView explaination = new TextView(getActivity());
        explaination.setTextColor(Color.WHITE);
        explaination.setTextSize(16);
        explaination.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        explaination.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"font/Bariol.ttf"));

        TextView explaination2 = new TextView(getActivity());
        explaination2.setTextColor(Color.WHITE);
        explaination2.setTextSize(16);
        explaination2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        explaination2.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"font/Bariol.ttf"));

        textSwitcher.addView(explaination);
        textSwitcher.addView(explaination2);
        textSwitcher.setAnimateFirstView(true);

        progressCircle = (DashedCircularProgress)root.findViewById(R.id.simple);
        // The circle works on a 0 to 100 scale, so progress can be given as a percentage.
        progressCircle.setMin(0f);
        progressCircle.setMax(100f);
        progressCircle.setDuration(800);

        mPager = (ViewPager)root.findViewById(R.id.pager);
        // swiping between the tutorial pages is disabled
        mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mFragmentAdapter = new MyTutorialBLEAdapter(getChildFragmentManager());
        mPager.setAdapter(mFragmentAdapter);

        return root;
    }


    // pager adapter for showing the 4 animated fragment of the tutorial
    static class MyTutorialBLEAdapter extends FragmentPagerAdapter {
        /**
         * FragmentPagerAdapter keeps the pages it creates in the fragment manager and calls
         * getItem only for a position that has no page yet.
         */
        static final int NUM_ITEMS = 4;
        public MyTutorialBLEAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        /**
         * Positions 0 to 3 map to the four tutorial steps in order; any other position falls back
         * to the first step.
         */
        @Override
        public Fragment getItem(int position) {

            switch(position)
            {
                case 0:
                    return new BLETutorialFragment1();
                case 1:
                    return new BLETutorialFragment2();
                case 2:
                    return new BLETutorialFragment3();
                case 3:
                    return new BLETutorialFragment4();
                default:
                    return new BLETutorialFragment1();

            }
        }
    }

}

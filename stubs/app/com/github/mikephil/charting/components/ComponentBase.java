// Stand-in for MPAndroidChart's ComponentBase (not served by any registry here): a part of a chart
// that is drawn only while enabled.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}

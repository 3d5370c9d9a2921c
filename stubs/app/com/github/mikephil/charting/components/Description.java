// Stand-in for MPAndroidChart's Description (not served by any registry here): the chart's
// description, which this stand-in keeps empty, so that only its enabled state is kept.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}

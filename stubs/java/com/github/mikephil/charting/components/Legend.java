/*
 * Stand-in for MPAndroidChart 3.0.x (only on JitPack, not reachable here): the row of data set colours
 * and labels drawn along the bottom of a chart.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}

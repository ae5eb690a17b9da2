/*
 * Stand-in for MPAndroidChart 3.0.x (only on JitPack, not reachable here): the x axis of a chart,
 * labelled along its top edge as in the library.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}

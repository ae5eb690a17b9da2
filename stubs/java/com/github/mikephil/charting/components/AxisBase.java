/*
 * Stand-in for MPAndroidChart 3.0.x (only on JitPack, not reachable here): an axis whose range follows
 * the data unless a minimum or maximum has been set.
 */
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    private float axisMinimum;
    private float axisMaximum;
    private boolean customMinimum;
    private boolean customMaximum;

    public void setAxisMinimum(float min) {
        axisMinimum = min;
        customMinimum = true;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
        customMaximum = true;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public boolean isAxisMinCustom() {
        return customMinimum;
    }

    public boolean isAxisMaxCustom() {
        return customMaximum;
    }
}

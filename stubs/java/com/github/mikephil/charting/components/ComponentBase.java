/*
 * Stand-in for MPAndroidChart 3.0.x (only on JitPack, not reachable here): what every part of a chart
 * (axes, legend, description) has: whether it is shown and its text size in dp.
 */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    private boolean enabled = true;
    private float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Kept between 6 and 24 dp. */
    public void setTextSize(float size) {
        textSize = Math.max(6f, Math.min(24f, size));
    }

    public float getTextSize() {
        return textSize;
    }
}

/*
 * Stand-in for MPAndroidChart 3.0.x (only on JitPack, not reachable here): the text drawn in the
 * bottom right corner of a chart (empty unless set).
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

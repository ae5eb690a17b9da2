/*
 * Stand-in for MPAndroidChart 3.0.x (only on JitPack, not reachable here): the chart's drawing
 * area in pixels and its zoom. The zoom is kept as a scale (1 shows the whole range, never less)
 * and as the fraction of the whole range that lies left of (above) the visible part, so it holds
 * whether it was set before or after the view was laid out.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF contentRect = new RectF();
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float offsetX = 0f;
    private float offsetY = 0f;

    public void setContentRect(float left, float top, float right, float bottom) {
        contentRect.set(left, top, right, bottom);
    }

    public RectF getContentRect() {
        return contentRect;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    /**
     * Multiplies the scales by the given factors, keeping the point at pixel (x, y) in place.
     * Scales below 1 become 1.
     */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        float newScaleX = Math.max(1f, this.scaleX * scaleX);
        float newScaleY = Math.max(1f, this.scaleY * scaleY);
        float pivotX = pivot(x - contentRect.left, contentRect.width());
        float pivotY = pivot(y - contentRect.top, contentRect.height());
        offsetX = clamp(offsetX + pivotX / this.scaleX - pivotX / newScaleX, 0f, 1f - 1f / newScaleX);
        offsetY = clamp(offsetY + pivotY / this.scaleY - pivotY / newScaleY, 0f, 1f - 1f / newScaleY);
        this.scaleX = newScaleX;
        this.scaleY = newScaleY;
    }

    /** Moves the visible part by the given pixels, as a finger drag does. */
    public void translate(float dx, float dy) {
        if (contentRect.width() > 0) {
            offsetX = clamp(offsetX - dx / (contentRect.width() * scaleX), 0f, 1f - 1f / scaleX);
        }
        if (contentRect.height() > 0) {
            offsetY = clamp(offsetY - dy / (contentRect.height() * scaleY), 0f, 1f - 1f / scaleY);
        }
    }

    /** The pixel x of a point lying at the given fraction (0 left, 1 right) of the x range. */
    public float pixelForX(float fraction) {
        return contentRect.left + (fraction - offsetX) * scaleX * contentRect.width();
    }

    /** The pixel y of a point lying at the given fraction (0 bottom, 1 top) of the y range. */
    public float pixelForY(float fraction) {
        return contentRect.top + (1f - fraction - offsetY) * scaleY * contentRect.height();
    }

    private static float pivot(float distance, float length) {
        return length > 0 ? clamp(distance / length, 0f, 1f) : 0f;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}

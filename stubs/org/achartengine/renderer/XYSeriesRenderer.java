// Stand-in for org.achartengine.renderer.XYSeriesRenderer (AChartEngine chart library, not
// served): how one series is drawn (line colour, width, point style, legend entry).
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    private int mColor = Color.BLUE;
    private float mLineWidth = 1;
    private PointStyle mPointStyle = PointStyle.POINT;
    private boolean mShowLegendItem = true;

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public void setPointStyle(PointStyle style) {
        mPointStyle = style;
    }

    public void setShowLegendItem(boolean showLegend) {
        mShowLegendItem = showLegend;
    }
}

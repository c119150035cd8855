// Stand-in for org.achartengine.model.XYSeries (AChartEngine chart library, not served): a titled
// list of x, y points in the order they were added.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private String mTitle;
    private final List<double[]> mPoints = new ArrayList<>();

    public XYSeries(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public synchronized void add(double x, double y) {
        mPoints.add(new double[]{x, y});
    }

    public synchronized void remove(int index) {
        mPoints.remove(index);
    }

    public synchronized void clear() {
        mPoints.clear();
    }

    public synchronized int getItemCount() {
        return mPoints.size();
    }

    public synchronized double getX(int index) {
        return mPoints.get(index)[0];
    }

    public synchronized double getY(int index) {
        return mPoints.get(index)[1];
    }

    /**
     * The min and max getters scan all points; an empty series gives +/- Double.MAX_VALUE.
     */
    public synchronized double getMinX() {
        double min = Double.MAX_VALUE;
        for (double[] p : mPoints) min = Math.min(min, p[0]);
        return min;
    }

    public synchronized double getMaxX() {
        double max = -Double.MAX_VALUE;
        for (double[] p : mPoints) max = Math.max(max, p[0]);
        return max;
    }

    public synchronized double getMinY() {
        double min = Double.MAX_VALUE;
        for (double[] p : mPoints) min = Math.min(min, p[1]);
        return min;
    }

    public synchronized double getMaxY() {
        double max = -Double.MAX_VALUE;
        for (double[] p : mPoints) max = Math.max(max, p[1]);
        return max;
    }
}

// Stand-in for org.achartengine.model.XYMultipleSeriesDataset (AChartEngine chart library, not
// served): the ordered list of series one chart draws.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<XYSeries> mSeries = new ArrayList<>();

    public synchronized void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    public synchronized void clear() {
        mSeries.clear();
    }

    public synchronized XYSeries getSeriesAt(int index) {
        return mSeries.get(index);
    }

    public synchronized int getSeriesCount() {
        return mSeries.size();
    }

    public synchronized XYSeries[] getSeries() {
        return mSeries.toArray(new XYSeries[0]);
    }
}

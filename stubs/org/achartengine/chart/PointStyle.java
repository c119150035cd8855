// Stand-in for org.achartengine.chart.PointStyle (AChartEngine chart library, not served): the
// marker drawn at each point; POINT is a plain dot on the line.
package org.achartengine.chart;

public enum PointStyle {
    POINT
}

// Stand-in for org.achartengine.GraphicalView (AChartEngine chart library, not served): a view that
// draws its chart over its whole area and draws it again on repaint().
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.LineChart;

public class GraphicalView extends View {
    private final LineChart mChart;
    private final Paint mPaint = new Paint();

    public GraphicalView(Context context, LineChart chart) {
        super(context);
        mChart = chart;
    }

    public LineChart getChart() {
        return mChart;
    }

    /**
     * May be called from any thread, e.g. after values were added to a series.
     */
    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mChart.draw(canvas, 0, 0, getWidth(), getHeight(), mPaint);
    }
}

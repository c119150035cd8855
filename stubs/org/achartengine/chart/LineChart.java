// Stand-in for org.achartengine.chart.LineChart (AChartEngine chart library, not served): draws
// the dataset as a plain line chart with its renderer's settings: background, margins, title,
// grid, axes with number labels, and one polyline per series in its series renderer's colour.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.text.NumberFormat;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws only the background, the margin bands, the title, the grid, the numbered axes and one
 * plain polyline per series. Unlike AChartEngine's LineChart, it draws no legend, no axis titles
 * and no point markers, whatever the renderers say about legend items or PointStyle.
 */
public class LineChart {
    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final NumberFormat mFormat = NumberFormat.getNumberInstance();

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
        mFormat.setMaximumFractionDigits(2);
        mFormat.setGroupingUsed(false);
    }

    public XYMultipleSeriesDataset getDataset() {
        return mDataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    /**
     * Draws the chart into the rectangle x, y, width, height. An axis limit left unset (NaN) is
     * taken from the points of all series; an empty range is widened to 1.
     */
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        XYMultipleSeriesRenderer r = mRenderer;
        int[] margins = r.getMargins();
        float labelsSize = r.getLabelsTextSize();
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        if (r.isApplyBackgroundColor()) {
            paint.setColor(r.getBackgroundColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
        float left = x + margins[1];
        float top = y + margins[0];
        float right = x + width - margins[3];
        // The bottom margin may be negative; the X labels still have to fit below the plot.
        float bottom = Math.min(y + height - margins[2], y + height - labelsSize - 4);

        paint.setColor(r.getMarginsColor());
        canvas.drawRect(x, y, x + width, top, paint);
        canvas.drawRect(x, bottom, x + width, y + height, paint);
        canvas.drawRect(x, top, left, bottom, paint);
        canvas.drawRect(right, top, x + width, bottom, paint);

        paint.setColor(r.getLabelsColor());
        paint.setTextSize(r.getChartTitleTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(r.getChartTitle() == null ? "" : r.getChartTitle(), x + width / 2f,
                y + r.getChartTitleTextSize(), paint);
        if (right <= left || bottom <= top) {
            return;
        }

        XYSeries[] series = mDataset.getSeries();
        double minX = r.getXAxisMin(), maxX = r.getXAxisMax();
        double minY = r.getYAxisMin(), maxY = r.getYAxisMax();
        double dataMinX = Double.MAX_VALUE, dataMaxX = -Double.MAX_VALUE;
        double dataMinY = Double.MAX_VALUE, dataMaxY = -Double.MAX_VALUE;
        for (XYSeries s : series) {
            if (s.getItemCount() > 0) {
                dataMinX = Math.min(dataMinX, s.getMinX());
                dataMaxX = Math.max(dataMaxX, s.getMaxX());
                dataMinY = Math.min(dataMinY, s.getMinY());
                dataMaxY = Math.max(dataMaxY, s.getMaxY());
            }
        }
        if (Double.isNaN(minX)) minX = dataMinX == Double.MAX_VALUE ? 0 : dataMinX;
        if (Double.isNaN(maxX)) maxX = dataMaxX == -Double.MAX_VALUE ? minX + 1 : dataMaxX;
        if (Double.isNaN(minY)) minY = dataMinY == Double.MAX_VALUE ? 0 : dataMinY;
        if (Double.isNaN(maxY)) maxY = dataMaxY == -Double.MAX_VALUE ? minY + 1 : dataMaxY;
        if (maxX <= minX) maxX = minX + 1;
        if (maxY <= minY) maxY = minY + 1;

        paint.setTextSize(labelsSize);
        paint.setStrokeWidth(1);
        int xLabels = r.getXLabels();
        for (int i = 0; xLabels > 0 && i <= xLabels; i++) {
            float px = left + i * (right - left) / xLabels;
            if (r.isShowGrid()) {
                paint.setColor(r.getGridColor());
                canvas.drawLine(px, top, px, bottom, paint);
            }
            paint.setColor(r.getXLabelsColor());
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mFormat.format(minX + i * (maxX - minX) / xLabels), px, bottom + labelsSize + 2, paint);
        }
        int yLabels = r.getYLabels();
        for (int i = 0; yLabels > 0 && i <= yLabels; i++) {
            float py = bottom - i * (bottom - top) / yLabels;
            if (r.isShowGrid()) {
                paint.setColor(r.getGridColor());
                canvas.drawLine(left, py, right, py, paint);
            }
            // There is one Y scale here, so every label takes the colour of scale 0;
            // AChartEngine's renderer can carry several Y scales, each with its own range and
            // label colour.
            paint.setColor(r.getYLabelsColor(0));
            paint.setTextAlign(r.getYLabelsAlign());
            canvas.drawText(mFormat.format(minY + i * (maxY - minY) / yLabels), left - r.getYLabelsPadding(),
                    py - r.getYLabelsVerticalPadding(), paint);
        }
        paint.setColor(r.getAxesColor());
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);

        // Points outside the axis ranges are cut off at the plot edges.
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        int count = Math.min(series.length, r.getSeriesRendererCount());
        for (int i = 0; i < count; i++) {
            XYSeriesRenderer seriesRenderer = r.getSeriesRendererAt(i);
            paint.setColor(seriesRenderer.getColor());
            paint.setStrokeWidth(seriesRenderer.getLineWidth());
            Path path = new Path();
            // The series is locked while it is read, since values are added from another thread.
            synchronized (series[i]) {
                int items = series[i].getItemCount();
                for (int k = 0; k < items; k++) {
                    float px = (float) (left + (series[i].getX(k) - minX) * (right - left) / (maxX - minX));
                    float py = (float) (bottom - (series[i].getY(k) - minY) * (bottom - top) / (maxY - minY));
                    if (k == 0) {
                        path.moveTo(px, py);
                        // A single point still shows, as a dot.
                        path.lineTo(px, py);
                    } else {
                        path.lineTo(px, py);
                    }
                }
            }
            canvas.drawPath(path, paint);
        }
        canvas.restore();
    }
}

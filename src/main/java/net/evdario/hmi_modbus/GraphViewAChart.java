/*
 * Builds a demonstration AChartEngine line chart: getView configures a renderer for a black chart
 * with a grid, adds one red series renderer, and plots a fixed series of twelve values.
 * getLineChartView checks that the dataset and renderer have matching series counts before
 * wrapping a LineChart in a BaseAChartView, which getView returns as a GraphicalView.
 */
package net.evdario.hmi_modbus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import net.evdario.hmi_modbus.custom_views.BaseAChartView;

import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphViewAChart {
	public static GraphicalView getView(Context context) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setAxisTitleTextSize(20);
		renderer.setChartTitleTextSize(20);
		renderer.setLabelsTextSize(20);
		renderer.setChartTitle("Chart");
		renderer.setXAxisMin(0);
		// X spans 0 to 40 and Y spans 0 to 200; the twelve points sit at x 0 to 22 and y 30 to
		// 155, so all of them fall inside that range.
		renderer.setXAxisMax(40);

		renderer.setYAxisMin(0);
		renderer.setYAxisMax(200);

		renderer.setAxesColor(Color.LTGRAY);
		renderer.setLabelsColor(Color.WHITE);
		renderer.setXLabels(10);
		renderer.setYLabels(10);
		renderer.setYLabelsVerticalPadding(-7);

		// These repeat earlier settings; the later calls win, so the axis title size ends at 15
		// rather than 20.
		renderer.setLabelsColor(Color.WHITE);
		renderer.setChartTitleTextSize(20);
		renderer.setLabelsTextSize(20);
		renderer.setAxisTitleTextSize(15);
		renderer.setLegendTextSize(15);
		// AChartEngine takes margins in the order top, left, bottom, right.
		renderer.setMargins(new int[] { 40, 100, -40, 40 });


		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabelsPadding(10);

		renderer.setShowGrid(true);
		renderer.setGridColor(Color.LTGRAY);
		renderer.setBackgroundColor(Color.BLACK);
		renderer.setApplyBackgroundColor(true);
		renderer.setMarginsColor(Color.BLACK);
		renderer.addSeriesRenderer(getXYSeriesRenderer(Color.RED));
		GraphicalView lineChartView = getLineChartView(context, buildBarDataset("", new double[] { 142, 123, 142, 152, 149, 122, 30, 120, 125, 155, 146, 150}), renderer);
		return lineChartView;
	}

	public static XYSeriesRenderer getXYSeriesRenderer(int color) {
		XYSeriesRenderer xyRenderer = new XYSeriesRenderer();
		xyRenderer.setColor(color);
		xyRenderer.setPointStyle(PointStyle.POINT);
		xyRenderer.setLineWidth(4);
		xyRenderer.setShowLegendItem(false);
		return xyRenderer;
	}

	static BaseAChartView getLineChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		checkParameters(dataset, renderer);
		LineChart chart = new LineChart(dataset, renderer);
		return new BaseAChartView(context, chart);
	}

	private static void checkParameters(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		// One series renderer must exist per series; getView adds exactly one of each.
		if (dataset == null || renderer == null || dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
			throw new IllegalArgumentException("Dataset and renderer should be not null and should have the same number of series");
		}
	}

	protected static XYMultipleSeriesDataset buildBarDataset(String title, double[] values) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		XYSeries series = new XYSeries(title);
		int k = 0;
		for (double value : values) {
			// X values step by 2 per point, so the values at indices 0, 1 and 2 land on x 0, 2 and
			// 4.
			series.add(k * 2, value);
			k++;
		}
		dataset.addSeries(series);
		return dataset;
	}
}

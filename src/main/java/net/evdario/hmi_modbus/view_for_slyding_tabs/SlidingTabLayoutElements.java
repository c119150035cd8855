/*
 * Draws a scrollable row of tabs for a ViewPager and keeps it in step with the pager. setViewPager
 * stores the pager, registers a page listener and builds one bold TextView per page in an inner
 * LinearLayout; tapping a tab switches the pager to that page. While the pager scrolls, the
 * listener records the position and fractional offset, scrolls the row and requests a redraw.
 * dispatchDraw paints the dividers and the indicator over the tabs from that shared state, cycling
 * through the color arrays.
 */
package net.evdario.hmi_modbus.view_for_slyding_tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip over a ViewPager: one tab per page, titled by the adapter's getPageTitle. A tap on a
 * tab selects its page; the indicator under the selected tab follows the pager while it scrolls.
 * Dividers are drawn between the tabs.
 */
public class SlidingTabLayoutElements extends HorizontalScrollView {
    private final LinearLayout tabStrip;
    private final Paint paint = new Paint();
    private final int indicatorHeight;
    private final int dividerWidth;
    private int[] indicatorColors = {0xFF33B5E5};
    private int[] dividerColors = {0x20000000};
    private ViewPager viewPager;
    private int selectedPosition;
    private float selectionOffset;

    public SlidingTabLayoutElements(Context context) {
        this(context, null);
    }

    public SlidingTabLayoutElements(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // The strip stretches to the full width when the tabs together are narrower than the view.
        setFillViewport(true);
        float density = getResources().getDisplayMetrics().density;
        // Pixel sizes come from density: at 2.0 the indicator is 6 px tall and the divider 2 px
        // wide.
        indicatorHeight = (int) (3 * density);
        // The divider is clamped to at least one pixel, so at density 0.75, where the cast gives
        // 0, it stays visible.
        dividerWidth = Math.max(1, (int) density);
        tabStrip = new LinearLayout(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setSelectedIndicatorColors(int... colors) {
        indicatorColors = colors;
        invalidate();
    }

    public void setDividerColors(int... colors) {
        dividerColors = colors;
        invalidate();
    }

    /**
     * Builds the tabs from the pager's adapter, so the adapter must be set before.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the first page currently shown and positionOffset its 0 to 1
                // fraction towards the next page, which dispatchDraw uses to slide the indicator.
                selectedPosition = position;
                selectionOffset = positionOffset;
                scrollToTab(position, positionOffset);
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                updateSelectedTab(position);
            }
        });
        populateTabStrip();
    }

    private void populateTabStrip() {
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // The padding is 16 dp on the sides and half that on top and bottom.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setPadding(padding, padding / 2, padding, padding / 2);
            // Each tab gets its own final copy so its click listener keeps its own index.
            final int position = i;
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            tabStrip.addView(tab, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
        // Marks the pager's current page now, since no selection event comes for the page already
        // shown.
        updateSelectedTab(viewPager.getCurrentItem());
    }

    private void updateSelectedTab(int position) {
        selectedPosition = position;
        selectionOffset = 0;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        invalidate();
    }

    /**
     * Scrolls the strip so the tab at position (moved by offset towards the next one) stays in view.
     */
    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab == null) return;
        // Example: a tab at left 300 and 200 wide with offset 0.5 gives x 400 and a scroll to 200,
        // one tab width before that point; the max keeps the scroll from going below 0.
        int x = tab.getLeft() + (int) (offset * tab.getWidth());
        smoothScrollTo(Math.max(0, x - tab.getWidth()), 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = tabStrip.getChildCount();
        if (count == 0) return;
        int top = tabStrip.getTop();
        int bottom = tabStrip.getBottom();
        // Tab bounds are relative to the strip, so the strip's left edge is added to place the
        // drawing in this view.
        int dx = tabStrip.getLeft();

        // Dividers between the tabs, a quarter of the height in from top and bottom.
        int inset = (bottom - top) / 4;
        for (int i = 0; i < count - 1; i++) {
            View tab = tabStrip.getChildAt(i);
            paint.setColor(dividerColors[i % dividerColors.length]);
            canvas.drawRect(dx + tab.getRight(), top + inset, dx + tab.getRight() + dividerWidth, bottom - inset, paint);
        }

        // Indicator under the selected tab, moved towards the next tab by the scroll offset.
        View selected = tabStrip.getChildAt(Math.min(selectedPosition, count - 1));
        float left = selected.getLeft();
        float right = selected.getRight();
        View next = tabStrip.getChildAt(selectedPosition + 1);
        // getChildAt gives null past the last tab, so there the indicator stays under the selected
        // tab.
        if (selectionOffset > 0 && next != null) {
            // Linear blend: with left 0, next left 200 and offset 0.25, the left edge lands at 50.
            left += selectionOffset * (next.getLeft() - left);
            right += selectionOffset * (next.getRight() - right);
        }
        // The color is picked by selectedPosition alone, so with several colors it changes at once
        // when the position moves to the next page.
        paint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
        canvas.drawRect(dx + left, bottom - indicatorHeight, dx + right, bottom, paint);
    }
}

/*
 * Aligns, spaces and restacks the selected views of an editing workspace. setAlign reads each
 * view's on-screen position from its RelativeLayout margins or View coordinates. It computes a
 * shared edge, centre or spacing in screen pixels, divides by scale to get element units, and
 * writes the result into the SettingsElement mapped to each view. Edge and centre alignment change
 * only the SettingsElement values. The two spacing actions also push the new values into the views
 * through updateView and request a relayout. Stacking order is changed on the views directly.
 */
package net.evdario.hmi_modbus.align;

import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

import net.evdario.hmi_modbus.MainActivityEditWorkSpace;
import net.evdario.hmi_modbus.R;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;

public class SetAlignCoordinates {
    /**
     * Container of the workspace views. It is used only to request a relayout after spacing.
     */
    private RelativeLayout mainRelativeLayout;

    public SetAlignCoordinates(RelativeLayout mainRelativeLayout) {
        this.mainRelativeLayout = mainRelativeLayout;
    }

    /**
     * The selection must be non-empty, because its first view seeds the coordinates. Every
     * selected view needs RelativeLayout.LayoutParams and must be a key in the map, or the lookups
     * fail. scale turns element units into pixels, so pixel values are divided by it before being
     * stored.
     */
    public void setAlign(View view, ArrayList<View> arrayListSelectElements, LinkedHashMap<View, SettingsElement> viewSettingsElementHashMap, float scale) {

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) arrayListSelectElements.get(0).getLayoutParams();
        // Seeding with the first view's own margins keeps the min and max results inside the
        // selection.
        int coordinateX = layoutParams.leftMargin, coordinateY = layoutParams.topMargin;
        switch (view.getId()) {
            case R.id.buttonAlignLeft: {
                // All left edges move to the smallest leftMargin. Example: margins 40 and 100 at
                // scale 2 give coordinateX 40, so every element's X becomes 20.
                for (View v : arrayListSelectElements)
                    coordinateX = Math.min(coordinateX, ((RelativeLayout.LayoutParams) v.getLayoutParams()).leftMargin);
                for (View v : arrayListSelectElements) {
                    viewSettingsElementHashMap.get(v).setX(Math.round(coordinateX / scale));
                }
                break;
            }
            case R.id.buttonAlignCenter: {
                // Centres line up on the largest centre in the selection, not on their average.
                for (View v : arrayListSelectElements) {
                    layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    coordinateX = Math.max(coordinateX, layoutParams.leftMargin + layoutParams.width / 2);
                }
                for (View v : arrayListSelectElements) {
                    SettingsElement settingsElement = viewSettingsElementHashMap.get(v);
                    // Example: centres of 120 and 230 px at scale 2 give 115, so an element of
                    // width 30 gets X = round(115 - 15) = 100. getWidth() / 2 is integer division,
                    // so an odd width drops the half unit.
                    settingsElement.setX(Math.round((coordinateX / scale - settingsElement.getWidth() / 2)));
                }
                break;
            }
            case R.id.buttonAlignRight: {
                for (View v : arrayListSelectElements) {
                    layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    // Right edges line up on the largest leftMargin plus layout width.
                    coordinateX = Math.max(coordinateX, layoutParams.leftMargin + layoutParams.width);
                }
                for (View v : arrayListSelectElements) {
                    SettingsElement settingsElement = viewSettingsElementHashMap.get(v);
                    settingsElement.setX(Math.round(coordinateX / scale - settingsElement.getWidth()));
                }
                break;
            }
            case R.id.buttonAlignTop: {
                for (View v : arrayListSelectElements) {
                    // Top alignment is the vertical form of left alignment, using topMargin.
                    coordinateY = Math.min(coordinateY, ((RelativeLayout.LayoutParams) v.getLayoutParams()).topMargin);
                }
                for (View v : arrayListSelectElements) {
                    viewSettingsElementHashMap.get(v).setY(Math.round(coordinateY / scale));
                }
                break;
            }
            case R.id.buttonAlignMiddle: {
                for (View v : arrayListSelectElements) {
                    layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    // Middles line up on the largest middle found, which is the lowest on screen.
                    coordinateY = Math.max(coordinateY, layoutParams.topMargin + layoutParams.height / 2);
                }
                for (View v : arrayListSelectElements) {
                    SettingsElement settingsElement = viewSettingsElementHashMap.get(v);
                    settingsElement.setY(Math.round(coordinateY / scale - settingsElement.getHeight() / 2));
                }
                break;
            }
            case R.id.buttonAlignBottom: {
                for (View v : arrayListSelectElements) {
                    layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    // Bottom edges line up on the largest topMargin plus height.
                    coordinateY = Math.max(coordinateY, layoutParams.topMargin + layoutParams.height);
                }
                for (View v : arrayListSelectElements) {
                    SettingsElement settingsElement = viewSettingsElementHashMap.get(v);
                    settingsElement.setY(Math.round(coordinateY / scale - settingsElement.getHeight()));
                }
                break;
            }

            case R.id.buttonCommonDistanceX:{
                float commonDistance = 0;
                // Needs at least three views. The two outermost stay fixed, and only the views
                // between them move.
                if(arrayListSelectElements.size() > 2) {
                ArrayList<ViewAndElement> viewAndElements = new ArrayList<>();
                    for (View v : arrayListSelectElements) {
                        viewAndElements.add(new ViewAndElement(v, viewSettingsElementHashMap.get(v)));
                    }
                // Sorting by element centre X gives the left-to-right order in which the gaps are
                // measured.
                Collections.sort(viewAndElements, new Comparator<ViewAndElement>() {
                    @Override
                    public int compare(ViewAndElement first, ViewAndElement second) {
                        SettingsElement settingsElementFirst = first.getElement();
                        SettingsElement settingsElementSecond = second.getElement();
                        return (settingsElementFirst.getX() + settingsElementFirst.getWidth() / 2) -
                                (settingsElementSecond.getX() + settingsElementSecond.getWidth() / 2);
                    }
                });
                // Gaps are measured in pixels from each view's right edge to the next view's left
                // edge. Overlapping views give a negative gap.
                for(int i = 0; i < viewAndElements.size()-1; i++){
                    commonDistance+=viewAndElements.get(i+1).getView().getX()-(viewAndElements.get(i).getView().getX()+
                    viewAndElements.get(i).getView().getWidth());
                }
                // Average gap. Example at scale 1: views at X 0 width 10, X 30 width 10 and X 100
                // width 20 give gaps 20 and 60, which average 40. The middle element moves to 0 +
                // 10 + 40 = 50, leaving 40 px on both sides.
                commonDistance/=viewAndElements.size()-1;
                // Stops two short of the end, so only inner elements are placed. Each is placed
                // from the element before it, already moved, so the pass must run left to right.
                for(int i = 0; i < viewAndElements.size()-2; i++){
                    SettingsElement settingsElementFirst = viewAndElements.get(i).getElement();
                    float sumXAndWidthFirst = settingsElementFirst.getX()+
                            settingsElementFirst.getWidth()+commonDistance/scale;
                    SettingsElement settingsElementSecond = viewAndElements.get(i+1).getElement();
                    settingsElementSecond.setX(Math.round(sumXAndWidthFirst));
                    // The view is refreshed right away, so the relayout below shows the new
                    // position.
                    settingsElementSecond.updateView(viewAndElements.get(i+1).getView(),scale);
                }
                    mainRelativeLayout.requestLayout();
                }
                break;
            }
            case R.id.buttonCommonDistanceY:{
                float commonDistance = 0;
                // Vertical spacing mirrors the horizontal case, sorting by centre Y and measuring
                // gaps with getY and getHeight.
                if(arrayListSelectElements.size() > 2) {
                    ArrayList<ViewAndElement> viewAndElements = new ArrayList<>();
                    for (View v : arrayListSelectElements) {
                        viewAndElements.add(new ViewAndElement(v, viewSettingsElementHashMap.get(v)));
                    }
                    Collections.sort(viewAndElements, new Comparator<ViewAndElement>() {
                        @Override
                        public int compare(ViewAndElement first, ViewAndElement second) {
                            SettingsElement settingsElementFirst = first.getElement();
                            SettingsElement settingsElementSecond = second.getElement();
                            return (settingsElementFirst.getY() + settingsElementFirst.getHeight() / 2) -
                                    (settingsElementSecond.getY() + settingsElementSecond.getHeight() / 2);
                        }
                    });
                    for(int i = 0; i < viewAndElements.size()-1; i++){
                        commonDistance+=viewAndElements.get(i+1).getView().getY()-(viewAndElements.get(i).getView().getY()+
                                viewAndElements.get(i).getView().getHeight());
                    }
                    // The divisor is the number of gaps, one less than the number of views. It is
                    // never zero here, because the size exceeds two.
                    commonDistance/=viewAndElements.size()-1;
                    for(int i = 0; i < viewAndElements.size()-2; i++){
                        SettingsElement settingsElementFirst = viewAndElements.get(i).getElement();
                        float sumYAndHeightFirst = settingsElementFirst.getY()+
                                settingsElementFirst.getHeight()+commonDistance/scale;
                        SettingsElement settingsElementSecond = viewAndElements.get(i+1).getElement();
                        settingsElementSecond.setY(Math.round(sumYAndHeightFirst));
                        settingsElementSecond.updateView(viewAndElements.get(i+1).getView(),scale);
                    }
                    mainRelativeLayout.requestLayout();
                }
                break;
            }

            case R.id.buttonBringToFront:{
                // Each call raises one view above its siblings, so the last view in the selection
                // ends up on top.
                for (View v : arrayListSelectElements) {
                    v.bringToFront();
                }
                break;
            }

            case R.id.buttonBringToBack:{
                for (View v : arrayListSelectElements) {
                    // Moving each view to the back is delegated to
                    // MainActivityEditWorkSpace.sendViewToBack.
                    MainActivityEditWorkSpace.sendViewToBack(v);
                }
                break;
            }
        }
    }

    /**
     * Pairs a view with its SettingsElement so the two stay together through sorting.
     */
    private class ViewAndElement {
        private View view;
        private SettingsElement element;

        public ViewAndElement(View view, SettingsElement settingsElement) {
            this.view = view;
            this.element = settingsElement;
        }

        public View getView() {
            return view;
        }

        public SettingsElement getElement() {
            return element;
        }

    }
}

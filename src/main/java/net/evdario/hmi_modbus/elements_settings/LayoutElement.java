/*
 * Pairs an editable element's view with its display title; both are set once in the constructor
 * and only read afterwards.
 */
package net.evdario.hmi_modbus.elements_settings;

import android.view.View;

public class LayoutElement {
    private View layout;  //слой редактируемого элемента
    private String layoutTitle;  //наименование элемента

    public LayoutElement(View layout, String layoutTitle) {
        this.layout = layout;
        this.layoutTitle = layoutTitle;
    }

    public String getLayoutTitle() {
        return layoutTitle;
    }

    public View getLayout() {
        return layout;
    }

}

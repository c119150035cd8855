/*
 * Lets a view hold a linked work view and switch touch input.
 */
package net.evdario.hmi_modbus.custom_views;

import android.view.View;

public interface InternalViewInterface {

    void setViewWork(View workView);
    View getViewWork();
    void setEnableOnTouch(boolean enabled);

}

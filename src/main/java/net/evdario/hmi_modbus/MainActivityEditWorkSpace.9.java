/*
 * Holds the editing activity's map from each on-screen view to the SettingsElement that configured
 * it. The seek bar listener uses that map to find the element behind a dragged slider. While the
 * user drags, it zeroes the address's request type and turns off graphing. On release it turns the
 * slider position into a value, writes it with writeValue, and then restores request type, touch
 * handling and graphing. The animation listener hides the content fragment once a slide animation
 * finishes.
 */
package net.evdario.hmi_modbus;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.material.navigation.NavigationView;
import java.util.LinkedHashMap;
import net.evdario.hmi_modbus.custom_views.InternalViewInterface;
import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.evdario.hmi_modbus.modbus.ModbusHelper;
import net.evdario.hmi_modbus.modbus.ServerAddress;

public class MainActivityEditWorkSpace extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, BillingProcessor.IBillingHandler, CallBackFilePicker {

    ImageView slidingButton;

    /**
     * Insertion-ordered lookup from each element's work view to its settings; slider listeners
     * read it by the view returned from getViewWork.
     */
    LinkedHashMap<View, SettingsElement> createdElementsMap = new LinkedHashMap<>();

    // Pauses polling of the element's address while the user drags, then writes the chosen value
    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Request type saved when the drag starts, so it can be put back when the drag ends.
         */
        private int mRequest;
        ServerAddress serverAddress;
        SettingsElement element;

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            element = createdElementsMap.get(((InternalViewInterface) seekBar).getViewWork());
            if (element != null) {
                serverAddress = element.getServerAddress();
                setSeekBarOnTouch(seekBar, false);
                mRequest = serverAddress.getModbusReqType();
                serverAddress.setModbusReqType(0);
                ModbusHelper.setIsGraphEnabled(false);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();

            // Maps progress linearly onto the element's range; with minimum 0, maximum 100,
            // progress_max 1000 and progress 250 this gives 25.0, which becomes "25" for non-float
            // addresses.
            float newElementValue = ((element.getMaximalAndXRangeValue() - element.getMinimalValue()) * progress / getResources().getInteger(R.integer.progress_max)) + element.getMinimalValue();
            String s;
            if (serverAddress.isFloatValue())
                s = String.valueOf(newElementValue);
            else
                s = String.valueOf(Math.round(newElementValue));

            // The saved type is restored before writing, so the odd/even check below sees the real
            // type.
            serverAddress.setModbusReqType(mRequest);
            View viewWork = ((InternalViewInterface) seekBar).getViewWork();
            SettingsElement element = createdElementsMap.get(viewWork);
            if (element != null) {
                boolean writeSuccessful = writeValue(element.getServerAddress(), s);
                // After a successful write, a positive odd request type is bumped to the next even
                // number, for example 3 becomes 4.
                if (writeSuccessful && serverAddress.getModbusReqType() > 0 && serverAddress.getModbusReqType() % 2 != 0) {
                    serverAddress.setModbusReqType(serverAddress.getModbusReqType() + 1);
                }
            }

            setSeekBarOnTouch(seekBar, true);
            ModbusHelper.setIsGraphEnabled(true);
        }
    }

    private class AnimationEnd implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Runs only after the animation completes, so the panel stays visible while it slides.
            findViewById(R.id.main_activity_content_fragment).setVisibility(View.GONE);
            slidingButton.setImageResource(R.drawable.arrow_down);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}

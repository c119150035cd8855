/*
 * Records one undo snapshot of the workspace: the element settings array, the screen list and the
 * scaling factor, each kept by reference as passed. compareUndoElements reports whether two
 * snapshots hold equal element settings.
 */
package net.evdario.hmi_modbus.elements_settings;

import java.util.ArrayList;

public class UndoElement {
    private SettingsElement[] mSettingsElement;
    private ArrayList<ScreenParams> mScreenParams= new ArrayList<>();
    private float mScaling;

    public UndoElement(SettingsElement[] mSettingsElement, ArrayList<ScreenParams> mScreenParams, float mScaling){
        this.mSettingsElement = mSettingsElement;
        this.mScreenParams = mScreenParams;
        this.mScaling = mScaling;
    }

    /**
     * Snapshots of different lengths differ; the screens and scaling are not compared.
     */
    public boolean compareUndoElements(UndoElement undoElement) {
        if (undoElement.getSettingsElements().length != getSettingsElements().length) return false;
        for(int i=0; i < undoElement.getSettingsElements().length;i++){
            SettingsElement newElement = undoElement.getSettingsElements()[i];
            SettingsElement oldElement = this.getSettingsElements()[i];
            // Elements are matched by index, so the same elements in another order count as
            // different; both the settings map and the server attributes must be equal.
            if(!newElement.getElementParams().equals(oldElement.getElementParams()))return false;
            if(!newElement.getHashMapServerAttrs().equals(oldElement.getHashMapServerAttrs()))return false;
        }
        return true;
    }

    public SettingsElement[] getSettingsElements() {
        return mSettingsElement;
    }

    public ArrayList<ScreenParams> getScreenParams() {
        return mScreenParams;
    }

    public float getScaling() {
        return mScaling;
    }
}

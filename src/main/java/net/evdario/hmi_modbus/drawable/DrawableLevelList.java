/*
 * Builds a LevelListDrawable that picks the look of a two-image control by level: level 0 always
 * shows the normal image, level 2 always shows the pressed one, and level 1 holds a state list
 * that switches between the two by view state.
 */
package net.evdario.hmi_modbus.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.StateListDrawable;

public class DrawableLevelList {

    private static StateListDrawable listDrawableSolo(Drawable drawableNormal, Drawable drawablePressed) {
        StateListDrawable listMOD = new StateListDrawable();
        listMOD.addState(new int[]{android.R.attr.state_checked}, drawablePressed);
        listMOD.addState(new int[]{android.R.attr.state_pressed}, drawablePressed);
        // The empty state set matches any state, so it must be added last or it would shadow the
        // checked and pressed entries.
        listMOD.addState(new int[]{}, drawableNormal);
        return listMOD;
    }

    public static LevelListDrawable levelListDrawableMod(Drawable drawableNormal, Drawable drawablePressed) {
        LevelListDrawable levelListDrawableMOD = new LevelListDrawable();
        levelListDrawableMOD.addLevel(0, 0, drawableNormal);
        levelListDrawableMOD.addLevel(1, 1, listDrawableSolo(drawableNormal, drawablePressed));
        levelListDrawableMOD.addLevel(2, 2, drawablePressed);
        return levelListDrawableMOD;
    }

}

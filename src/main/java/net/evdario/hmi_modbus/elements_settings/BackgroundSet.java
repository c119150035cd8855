/*
 * Holds an element's background choice: a built-in image number from DrawableVars, a fill color,
 * and a file name for a user image. The image number has no setter and stays fixed once built,
 * while the color and the file name can change.
 */
package net.evdario.hmi_modbus.elements_settings;

public class BackgroundSet {
    private int drawableNum=DrawableVars.NO_DRAWABLE;  //номер фонового изображения
    private int backgroundColor=0;  //цвет заливки фона
    private String  drawableFileName ="";  //путь к фоновой картинке, если используется пользовательское изображение

    /**
     * Color is set to 0 here, the same as the field's default.
     */
    public BackgroundSet(int drawableNum) {
        this.drawableNum = drawableNum;
        this.backgroundColor = 0;
    }

    public BackgroundSet(int drawableNum, int backgroundColor) {
        this.drawableNum = drawableNum;
        this.backgroundColor = backgroundColor;
    }

    /**
     * Copies all three fields, so the new set can then be changed without touching the source.
     */
    public BackgroundSet(BackgroundSet backgroundSet) {
        this.drawableNum=backgroundSet.drawableNum;
        this.backgroundColor=backgroundSet.backgroundColor;
        this.drawableFileName=backgroundSet.getDrawableFileName();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getDrawableNum() {
        return drawableNum;
    }

    public String getDrawableFileName() {
        return drawableFileName;
    }

    public void setDrawableFileName(String drawableFileName) {
        this.drawableFileName = drawableFileName;
    }
}

/*
 * Setters for the overlay flags and colours each base view draws.
 */
package net.evdario.hmi_modbus.custom_views;

public interface EnableDrawingGreyRect {

    void setDrawGreyRect(Boolean isDraw, int color);

    void setIsChecked(Boolean isChecked);

    void setIsWarningTriangle(Boolean isWarning, int color);
}

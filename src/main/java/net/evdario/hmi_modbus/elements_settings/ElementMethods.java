package net.evdario.hmi_modbus.elements_settings;

/**
 * Implemented by elements whose text can be set from outside.
 */
public interface ElementMethods {
    public void setText(String text);  //вставить текст в элемент

}

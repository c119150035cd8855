/*
 * Carries one element's Modbus exchange from request to display: the element and its view, the
 * request type and the function code. The request type and function code are fixed at
 * construction, since they have no setters. The request, raw response, decoded value and message
 * text start null and are filled in later through setters. The executed flag starts false.
 */
package net.evdario.hmi_modbus.modbus;

import android.view.View;

import net.evdario.hmi_modbus.elements_settings.SettingsElement;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;

public class ModbusResponseObj {
    private SettingsElement element;
    private View view;
    private ModbusResponse response;
    /**
     * Held as Object, so a reader must cast it back to whatever type was stored.
     */
    private Object responseValue;
    private int currentRequestType;
    private int currentFunctionCode;
    private ModbusRequest request;
    String hexMessage;

    public String getHexMessage() {
        return hexMessage;
    }

    public void setHexMessage(String hexMessage) {
        this.hexMessage = hexMessage;
    }

    private boolean alreadyExecuted;

    public ModbusResponseObj(View view, SettingsElement element, int currentRequestType, int currentFunctionCode) {
        this.view = view;
        this.element = element;
        this.currentRequestType = currentRequestType;
        this.currentFunctionCode = currentFunctionCode;
    }

    public ModbusRequest getRequest() {
        return request;
    }

    public void setRequest(ModbusRequest request) {
        this.request = request;
    }

    public int getCurrentRequestType() {
        return currentRequestType;
    }

    public int getCurrentFunctionCode() {
        return currentFunctionCode;
    }

    public Object getResponseValue() {
        return responseValue;
    }

    public void setResponseValue(Object responseValue) {
        this.responseValue = responseValue;
    }

    public ModbusResponse getResponse() {
        return response;
    }

    public void setResponse(ModbusResponse response) {
        this.response = response;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public SettingsElement getElement() {
        return element;
    }

    public void setElement(SettingsElement element) {
        this.element = element;
    }

    public boolean isAlreadyExecuted() {
        return alreadyExecuted;
    }

    public void setAlreadyExecuted(boolean alreadyExecuted) {
        this.alreadyExecuted = alreadyExecuted;
    }
}

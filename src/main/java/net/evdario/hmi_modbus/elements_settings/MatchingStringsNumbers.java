package net.evdario.hmi_modbus.elements_settings;

import java.util.TreeMap;

//класс для хранения данных о наборе строк и сопоставленных им числам
public class MatchingStringsNumbers {
    /**
     * Key names for the string and int16 parts of an entry.
     */
    public final static String HASH_STRING_VALUE="hash_string_value";
    public final static String INT_16_VALUE="int_16_value";
    public final static String STRING_VALUE="string_value";

    private String idStringKey;  //Id каждого поля
    /**
     * TreeMap keeps entries sorted by their integer key, so spinner items come out in ascending
     * numeric order.
     */
    private TreeMap<Integer,String> integerStringHashMap;  //массив строк и чисел для загрузки в spinner

    public MatchingStringsNumbers(String idStingKey) {
        this.idStringKey = idStingKey;
        this.integerStringHashMap=getEmptyMap();
    }

    public String getIdStringKey() {
        return idStringKey;
    }

    public TreeMap<Integer, String> getIntegerStringHashMap() {
        return integerStringHashMap;
    }

    /**
     * Each call returns a new map, so callers never share one instance.
     */
    public TreeMap<Integer,String> getEmptyMap(){  //возвращает пустую карту
        return new TreeMap<Integer,String>();
    }


    /**
     * Stores the given map by reference, not a copy.
     */
    public void setIntegerStringHashMap(TreeMap<Integer, String> integerStringHashMap) {
        this.integerStringHashMap = integerStringHashMap;
    }

}

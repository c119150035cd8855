package net.evdario.hmi_modbus.sort;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders maps by the integer held as a string under one key, smallest first.
 */
public class ComparatorMap implements Comparator<Map<String, String>> {
    private final String key;

    public ComparatorMap(String key) {
        this.key = key;
    }

    @Override
    public int compare(Map<String, String> first, Map<String, String> second) {
        return Integer.compare(Integer.parseInt(first.get(key)), Integer.parseInt(second.get(key)));
    }
}

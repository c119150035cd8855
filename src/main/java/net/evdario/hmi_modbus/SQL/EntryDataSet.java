/*
 * Holds one column's name and SQL type string for DbHelperHMI_Modbus.createEntry.
 */
package net.evdario.hmi_modbus.SQL;

public class EntryDataSet{
    public String nameColumn;
    public String typeColumn;

    public EntryDataSet(String nameColumn, String typeColumn){
        this.nameColumn = nameColumn;
        this.typeColumn = typeColumn;
    }
}

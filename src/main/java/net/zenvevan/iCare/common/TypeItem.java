/*
 * Holds an id, code, name and value set once by the constructor; only the name and the value can
 * be read back.
 */
package net.zenvevan.iCare.common;

public class TypeItem {
    private int id;
    private int code;
    private String name;
    private String value;

    public TypeItem(int id, int code, String name, String value) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

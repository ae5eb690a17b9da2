/*
 * Pairs a display label with a numeric code. Only label and code are kept from the constructor,
 * and toString returns the label so the object can be displayed directly in a list.
 */
package net.zenvevan.iCare.common;

public class Item {
    protected String label;
    protected int code;

    public Item(int ord, String label, int code, int family) {
        this.label = label;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}

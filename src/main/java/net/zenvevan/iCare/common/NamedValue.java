/*
 * Pairs a name with a double value; the constructor sets both and getters read them.
 */
package net.zenvevan.iCare.common;

public class NamedValue {
    double value;
    String name;

    public NamedValue(String name, double value) {
        this.name = name;
        this.value = value;
    }

    public double getValue() {
        return value;
    }
    public String getName() {
        return name;
    }
}

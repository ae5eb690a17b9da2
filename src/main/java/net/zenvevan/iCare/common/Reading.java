package net.zenvevan.iCare.common;

public class Reading {
    String unit;
    double value;
    String label;
    int number;

    public Reading(int number, String label, String unit, double value) {
        this.unit = unit;
        this.value = value;
        this.label = label;
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
    public double getValue() { return value; }
    public String getUnit() { return unit; }
    public String getLabel() { return label; }
}

/*
 * Immutable value holding an amount, a name and a date string; the constructor sets all three, and
 * they are only read afterwards.
 */
package net.zenvevan.iCare.common;

public class FinancialRecord {
    private double amount;
    private String name;
    private String date;

    public FinancialRecord(double amount, String name, String date) {
        this.amount = amount;
        this.name = name;
        this.date = date;
    }

    public double getAmount() {
        return amount;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }
}

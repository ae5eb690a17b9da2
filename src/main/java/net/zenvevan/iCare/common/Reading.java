/*
 * Holds one reading: an id, a description, a time kept as text and a numeric amount, all read back
 * through getters.
 */
package net.zenvevan.iCare.common;

public class Reading {
    String time;
    double amount;
    String description;
    int id;

    public Reading(int id, String description, String time, double amount) {
        this.time = time;
        this.amount = amount;
        this.description = description;
        this.id = id;
    }

    public int getId() {
        return id;
    }
    public double getAmount() { return amount; }
    public String getTime() { return time; }
    public String getDescription() { return description; }
}

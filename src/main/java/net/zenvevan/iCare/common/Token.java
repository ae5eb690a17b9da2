/*
 * Immutable holder for a name, a numeric level and a date string. The constructor takes them as
 * name, level, date, which differs from the field order.
 */
package net.zenvevan.iCare.common;

public class Token {
    private String date;
    private String name;
    private int level;

    public Token(String name, int level, String date) {
        this.date = date;
        this.name = name;
        this.level = level;
    }

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

}

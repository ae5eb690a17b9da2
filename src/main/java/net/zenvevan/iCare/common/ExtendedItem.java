/*
 * Adds sex, age, height and weight to an Item; all are fixed at construction and read through
 * getters.
 */
package net.zenvevan.iCare.common;

public class ExtendedItem extends Item {
    protected boolean male;
    protected int age;
    protected int height;
    protected int weight;

    /**
     * Argument order differs from field order: age comes before male, and family comes last but
     * goes to Item.
     */
    public ExtendedItem(int ord, String label, int code, int age, boolean male, int height, int weight, int family) {
        super(ord, label, code, family);
        this.male = male;
        this.age = age;
        this.height = height;
        this.weight = weight;
    }

    public int getAge() {
        return age;
    }
    public int getHeight() {
        return height;
    }
    public int getWeight() {return weight;}
    public boolean isMale() {
        return male;
    }
}

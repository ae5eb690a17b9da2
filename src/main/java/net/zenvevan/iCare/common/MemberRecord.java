/*
 * Immutable summary of a member: id, name, age, a male flag and whether a plan exists, all fixed
 * by the constructor and read back through getters.
 */
package net.zenvevan.iCare.common;

public class MemberRecord {
    private int memberId;
    private String name;
    private int age;
    private boolean male;
    private boolean plan;

    public MemberRecord(int memberId, String name, int age, boolean isMale, boolean hasPlan) {
        this.memberId = memberId;
        this.name = name;
        this.age = age;
        this.male = isMale;
        this.plan = hasPlan;
    }

    public int getMemberId() {
        return memberId;
    }

    public String getName() {
        return name;
    }

    public int getAge() {
        return age;
    }

    public boolean isMale() {
        return male;
    }

    public boolean hasPlan() {
        return plan;
    }
}

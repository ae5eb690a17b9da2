/*
 * Immutable holder of a doctor id, a name and an integer status; the constructor sets them and
 * there are no setters.
 */
package net.zenvevan.iCare.common;

public class Member {
    private int doctorId;
    private String name;
    private int status;

    public Member(int doctorId, String name, int status) {
        this.doctorId = doctorId;
        this.name = name;
        this.status = status;
    }

    public int getDoctorId() {
        return doctorId;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }
}

/*
 * Immutable value holding an id, a name and an integer status, set by the constructor and exposed
 * through getters only.
 */
package net.zenvevan.iCare.common;

public class GroupMember {
    private int id;
    private String name;
    private int status;

    public GroupMember(int id, String name, int status) {
        this.id = id;
        this.name = name;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }
}

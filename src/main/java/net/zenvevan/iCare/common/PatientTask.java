package net.zenvevan.iCare.common;

/**
 * A patient's task as listed by the to-do and done lists. Only the end time is set after
 * construction; the done list reads it from the server.
 */
public class PatientTask {
    private int id;
    private int memberId;
    private String memberName;
    private int iconIdx;
    private int type;
    private int status;
    private String dueTime;
    private String message;
    private String endTime;

    public PatientTask(int id, int memberId, String memberName, int iconIdx, int type, int status, String dueTime, String message) {
        this.id = id;
        this.memberId = memberId;
        this.memberName = memberName;
        this.iconIdx = iconIdx;
        this.type = type;
        this.status = status;
        this.dueTime = dueTime;
        this.message = message;
    }

    public int getId() {
        return id;
    }

    public int getMemberId() {
        return memberId;
    }

    public String getMemberName() {
        return memberName;
    }

    public int getIconIdx() {
        return iconIdx;
    }

    public int getType() {
        return type;
    }

    public String getDueTime() {
        return dueTime;
    }

    public String getMessage() {
        return message;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}

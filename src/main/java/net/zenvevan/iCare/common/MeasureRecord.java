package net.zenvevan.iCare.common;

/**
 * One measurement summary row of a member: the type says which screen shows it, the reference id
 * which record that screen loads.
 */
public class MeasureRecord {
    private int id;
    private int memberId;
    private int referenceId;
    private int type;
    private String createTime;
    private int level;

    public MeasureRecord(int id, int memberId, int referenceId, int type, String createTime, int level) {
        this.id = id;
        this.memberId = memberId;
        this.referenceId = referenceId;
        this.type = type;
        this.createTime = createTime;
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public int getMemberId() {
        return memberId;
    }

    public int getReferenceId() {
        return referenceId;
    }

    public int getType() {
        return type;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getLevel() {
        return level;
    }
}

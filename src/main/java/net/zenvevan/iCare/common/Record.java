package net.zenvevan.iCare.common;

/**
 * Immutable holder: every field is set once in the constructor and afterwards only read through
 * getters.
 */
public class Record {
    private int status;
    private String title;
    private String date;
    private String detail;
    private int recordId;
    private boolean flagged;
    private String note;
    private int type;

    /**
     * Arguments come as status, type, flagged, title, date, detail, recordId, note, which is not
     * the field order. Callers must keep this sequence.
     */
    public Record(int status, int type, boolean flagged, String title, String date, String detail, int recordId, String note) {
        this.status = status;
        this.title = title;
        this.date = date;
        this.detail = detail;
        this.recordId = recordId;
        this.flagged = flagged;
        this.note = note;
        this.type = type;
    }

    public int getRecordId() {
        return this.recordId;
    }

    public String getDetail() {
        return detail;
    }

    public int getStatus() {
        return this.status;
    }

    public int getType() {
        return this.type;
    }

    public String getDate() {
        return date;
    }

    public String getNote() {
        return note;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFlagged() {
        return flagged;
    }

}

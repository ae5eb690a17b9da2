/*
 * Immutable entry in a message session. It holds a duration in seconds, a time string, text, an
 * audio file path, a record id, a direction flag, a thumbnail path and a session id. Values are
 * set once in the constructor and exposed only through getters.
 */
package net.zenvevan.iCare.common;

public class Record {
    /**
     * Length in seconds, passed through unchanged from the first constructor argument.
     */
    private int seconds;
    private String time;
    private String text;
    private String audioPath;
    private int recordId;
    /**
     * Direction flag, read through isOut().
     */
    private boolean out;
    private String thumbnailPath;
    private int sessionId;

    /**
     * Arguments come as seconds, sessionId, out, time, text, audioPath, recordId, thumbnailPath,
     * which is not the field order. Callers must keep this sequence.
     */
    public Record(int seconds, int sessionId, boolean out, String time, String text, String audioPath, int recordId, String thumbnailPath) {
        this.seconds = seconds;
        this.time = time;
        this.text = text;
        this.audioPath = audioPath;
        this.recordId = recordId;
        this.out = out;
        this.thumbnailPath = thumbnailPath;
        this.sessionId = sessionId;
    }

    public int getRecordId() {
        return this.recordId;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public int getSeconds() {
        return this.seconds;
    }

    public int getSessionId() {
        return this.sessionId;
    }

    public String getText() {
        return text;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getTime() {
        return time;
    }

    public boolean isOut() {
        return out;
    }

}

package net.zenvevan.iCare.common;

public class Token {
    private String label;
    private String key;
    private int count;

    /**
     * The id argument is stored as count and is returned by getCount.
     */
    public Token(String key, int id, String label) {
        this.label = label;
        this.key = key;
        this.count = id;
    }

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return key;
    }

    public int getCount() {
        return count;
    }

}

/*
 * Holds one display row: a rank, title, subtitle and unit fixed at construction, plus a value and
 * a selected flag that stay mutable. Callers can update the shown value or toggle selection in
 * place without rebuilding the row.
 */
package net.zenvevan.iCare.common;

public class Detail {
    private int rank;
    private String title;
    private String subtitle;
    private String value;
    private String unit;
    private boolean selected;

    /**
     * Arguments are stored unchanged, including null strings.
     */
    public Detail(int rank, String title, String subtitle, String value, String unit, boolean selected) {
        this.rank = rank;
        this.title = title;
        this.subtitle = subtitle;
        this.value = value;
        this.unit = unit;
        this.selected = selected;
    }

    public String getUnit() {
        return unit;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public int getRank() {
        return rank;
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setValue(String value) {
        this.value = value;
    }

}

package net.zenvevan.iCare.common;

public class ExtendedItem extends Item {
    protected boolean enabled;
    protected int high;
    protected int low;
    protected int baseline;

    public ExtendedItem(int code, String label, int type, int high, boolean enabled, int low, int baseline, int order) {
        super(code, label, type, order);
        this.enabled = enabled;
        this.high = high;
        this.low = low;
        this.baseline = baseline;
    }

    public int getHigh() {
        return high;
    }
    public int getLow() {
        return low;
    }
    public int getBaseline() {return baseline;}
    public boolean isEnabled() {
        return enabled;
    }
}

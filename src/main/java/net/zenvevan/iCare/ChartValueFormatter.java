package net.zenvevan.iCare;

/**
 * Chart labels as whole numbers, truncated toward zero: 72.9 gives "72", -1.5 gives "-1".
 */
public class ChartValueFormatter implements c.c.a.a.e.f_2
{
    @Override
    public String a(float value, c.c.a.a.d.i axis, int index, c.c.a.a.k.i viewPortHandler)
    {
        return "" + (int) value;
    }
}

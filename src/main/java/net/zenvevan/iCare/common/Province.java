/*
 * Pairs a numeric code with a display name, and keeps a shared static array of province names.
 */
package net.zenvevan.iCare.common;

public class Province {
    public int code;
    public String name;

    public Province(int code, String name, int provinceId, float priceFactor) {
        this.code = code;
        this.name = name;
    }

    /**
     * Returning only the name means any text display of a Province shows its name.
     */
    @Override
    public String toString() {
        return name;
    }

    public static final String[] provinces = { "北京", "上海", "天津", "重庆", "河北", "山东", "广东", "四川",
            "辽宁", "吉林", "黑龙江", "内蒙古", "江苏", "浙江", "福建", "安徽", "江西", "河南", "湖北", "湖南",
            "广西", "云南", "贵州", "陕西", "甘肃", "青海", "宁夏", "新疆", "西藏", "山西" };
}

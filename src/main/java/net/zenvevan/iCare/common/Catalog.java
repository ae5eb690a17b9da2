/*
 * Static reference data for measurement findings: a table of conditions, each with a code, a type,
 * a label and a sort order, and a table of categories whose ids match the condition types.
 * findCondition and getConditionsByType each build a static map from CONDITIONS on first call and
 * reuse it afterwards. Both maps hold the same Condition objects as the array. The lazy
 * initialisation is not synchronized.
 */
package net.zenvevan.iCare.common;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

public class Catalog {

    /**
     * Filled on the first call to getConditionsByType. Callers receive this map and its Vectors
     * directly, not copies.
     */
    private static HashMap<Integer, Vector<Condition>> groupsByType;
    private static HashMap<Integer, Condition> conditionsByCode;


    /**
     * Codes run from 1 to 49, then a few higher ones, and each appears once. Type is the second
     * argument and matches a Category id from 1 to 19. Some sort orders repeat within a type: in
     * type 6, codes 27 and 69 are both 7, and in type 7, codes 28 and 62 are both 1.
     */
    public static final Condition[] CONDITIONS = new Condition[]{
            new Condition(1, 1, "血压正常", 0, 0, 0),
            new Condition(2, 1, "低血压", 0, 0, 1),
            new Condition(3, 1, "临界高血压", 0, 0, 2),
            new Condition(4, 1, "I级高血压", 0, 0, 3),
            new Condition(5, 1, "II级高血压", 0, 0, 4),
            new Condition(6, 1, "III级高血压", 0, 0, 5),

            new Condition(7, 2, "脉压正常", 0, 0, 0),
            new Condition(8, 2, "脉压大", 0, 0, 1),
            new Condition(9, 2, "脉压小", 0, 0, 2),

            new Condition(10, 3, "供血正常", 0, 0, 0),
            new Condition(11, 3, "供血不足", 0, 0, 1),
            new Condition(12, 3, "压力偏高", 0, 0, 2),
            new Condition(13, 3, "压力偏低", 0, 0, 3),

            new Condition(14, 4, "正常", 0, 0, 0),
            new Condition(15, 4, "指数过高", 0, 0, 1),

            new Condition(16, 5, "窦性心律", 0, 0, 0),
            new Condition(17, 5, "窦性心律不齐", 0, 0, 1),
            new Condition(18, 5, "窦性心率过速", 0, 0, 2),
            new Condition(19, 5, "窦性心率过缓", 0, 0, 3),
            new Condition(20, 5, "窦性停搏2秒以上", 0, 0, 4),

            new Condition(21, 6, "房性早搏", 0, 0, 1),
            new Condition(22, 6, "房性早搏二联律", 0, 0, 2),
            new Condition(23, 6, "房性早搏三联律", 0, 0, 3),
            new Condition(24, 6, "短阵房速", 0, 0, 4),
            new Condition(25, 6, "房颤", 0, 0, 5),
            new Condition(26, 6, "房扑", 0, 0, 6),
            new Condition(27, 6, "室上速", 0, 0, 7),

            new Condition(28, 7, "室性早搏", 0, 0, 1),
            new Condition(29, 7, "室性二联律", 0, 0, 2),
            new Condition(30, 7, "室性三联律", 0, 0, 3),
            new Condition(31, 7, "短阵室速", 0, 0, 4),
            new Condition(32, 7, "室颤", 0, 0, 5),
            new Condition(33, 7, "室扑", 0, 0, 6),

            new Condition(34, 8, "Ⅰ度", 0, 0, 1),
            new Condition(35, 8, "Ⅱ度Ⅰ型", 0, 0, 2),
            new Condition(36, 8, "Ⅱ度Ⅱ型", 0, 0, 3),
            new Condition(37, 8, "Ⅲ度", 0, 0, 4),

            new Condition(38, 9, "Ⅱ度Ⅰ型", 0, 0, 1),
            new Condition(39, 9, "Ⅱ度Ⅱ型", 0, 0, 2),
            new Condition(40, 10, "快慢综合症", 0, 0, 1),
            new Condition(41, 11, "室内传导阻滞", 0, 0, 1),

            new Condition(42, 12, "预激综合症", 0, 0, 1),
            new Condition(43, 13, "S-T段压低", 0, 0, 1),
            new Condition(44, 14, "T波异常", 0, 0, 1),
            new Condition(45, 15, "R-onT现象", 0, 0, 1),
            new Condition(46, 16, "长Q-T间期", 0, 0, 1),
            new Condition(47, 17, "肺性P波", 0, 0, 1),
            new Condition(48, 18, "低电压", 0, 0, 1),
            new Condition(49, 19, "异常Q波", 0, 0, 1),

            new Condition(62, 7, "室速", 0, 0, 1),
            new Condition(63, 5, "严重窦性心动过缓", 0, 0, 5),
            new Condition(69, 6, "房早未下传", 0, 0, 7),
            new Condition(73, 7, "成对室早", 0, 0, 7),
            new Condition(74, 7, "阵发性室上速", 0, 0, 9),
            new Condition(76, 6, "多发性房早", 0, 0, 8),
            new Condition(77, 7, "多发性室早", 0, 0, 8)
    };

    /**
     * The constructor takes code before type. deviceType and indicator are accepted but not
     * stored. toString returns the label for display.
     */
    public static class Condition {
        public int type;
        public int code;
        public String label;
        public int sortOrder;

        public Condition(int code, int type, String label, int deviceType, int indicator, int sortOrder) {
            this.type = type;
            this.code = code;
            this.label = label;
            this.sortOrder = sortOrder;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Only id and group are kept from the constructor arguments.
     */
    public static class Category {
        public int id;
        public int group;

        public Category(int id, String label, int indicator, int width, int group) {
            this.id = id;
            this.group = group;

        }
    }

    /**
     * Ids 1 to 9 are in group 0 and ids 10 to 19 in group 1.
     */
    public static Category[] CATEGORIES = new Category[]{
            new Category(1, "血压", 1, 0, 0),
            new Category(2, "脉压", 1, 1, 0),
            new Category(3, "平均动脉压", 1, 2, 0),
            new Category(4, "心肌耗痒指数", 1, 3, 0),
            new Category(5, "窦性心律", 2, 0, 0),
            new Category(6, "房性异位心律", 2, 1, 0),
            new Category(7, "室性异位心律", 2, 2, 0),
            new Category(8, "房室传导阻滞", 2, 3, 0),
            new Category(9, "窦房传导阻滞", 2, 4, 0),
            new Category(10, "快慢综合症", 2, 5, 1),
            new Category(11, "室内传导阻滞", 2, 6, 1),
            new Category(12, "预激综合症", 2, 7, 1),
            new Category(13, "S-T段压低", 2, 8, 1),
            new Category(14, "T波异常", 2, 9, 1),
            new Category(15, "R-onT现象", 2, 10, 1),
            new Category(16, "长Q-T间期", 2, 11, 1),
            new Category(17, "肺性P波", 2, 12, 1),
            new Category(18, "低电压", 2, 13, 1),
            new Category(19, "异常Q波", 2, 14, 1)
    };

    /**
     * Unknown codes return null. If two entries shared a code, the later one would replace the
     * earlier in the map.
     */
    public static Condition findCondition(int code) {
        if (conditionsByCode == null) {
            conditionsByCode = new HashMap<Integer, Condition>();
            for (Condition condition : CONDITIONS) {
                conditionsByCode.put(condition.code, condition);
            }
        }
        return conditionsByCode.get(code);
    }

    public static HashMap<Integer, Vector<Condition>> getConditionsByType() {
        if (groupsByType == null) { // generate conditions by group and sort
            groupsByType = new HashMap<Integer, Vector<Condition>>();
            // Conditions are appended in array order before sorting, so within a type they start
            // in table order.
            for (int i = 0; i < Catalog.CONDITIONS.length; i++) {
                Condition item = Catalog.CONDITIONS[i];
                int type = item.type;
                Vector<Condition> conditions = groupsByType.get(type);
                if (conditions == null) {
                    conditions = new Vector<Condition>();
                    groupsByType.put(type, conditions);
                }
                conditions.add(item);
            }
            for (Vector<Condition> conditions : groupsByType.values()) {
                // Collections.sort is stable, so equal sort orders keep table order. Type 7
                // therefore ends up as codes 28, 62, 29, 30, 31, 32, 33, 73, 77, 74.
                Collections.sort(conditions, new Comparator<Condition>() {
                    @Override
                    public int compare(Condition o, Condition o2) {
                        // Subtraction cannot overflow here because every sort order is a small
                        // non-negative number.
                        return o.sortOrder - o2.sortOrder;
                    }
                });
            }
        }
        return groupsByType;
    }
}

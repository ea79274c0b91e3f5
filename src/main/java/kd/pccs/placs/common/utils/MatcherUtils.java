/*
 * Checks and normalises number text, for example values read from spreadsheet cells.
 */
package kd.pccs.placs.common.utils;

/**
 * 数值文本校验
 */
public class MatcherUtils {

    /**
     * Excel数值单元格读出的"3.0"还原为"3"，其他文本原样返回
     */
    public static String getActualValue(String value) {
        // Only whole numbers with all-zero decimals are changed: "3.00" becomes "3" and "-2.0"
        // becomes "-2". "3.5" is returned unchanged and untrimmed.
        if (value != null && value.trim().matches("-?\\d+\\.0+")) {
            return value.trim().substring(0, value.trim().indexOf('.'));
        }
        return value;
    }

    /**
     * 是否为整数（可带正负号）
     */
    public static boolean isNumeric(String value) {
        // No decimal point is allowed, so "+5" passes and "5.0" fails; null and empty text fail.
        return value != null && value.matches("[+-]?\\d+");
    }

    /**
     * 是否全为数字
     */
    public static boolean isPureDigital(String value) {
        return value != null && value.matches("\\d+");
    }
}

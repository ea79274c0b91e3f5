/*
 * Maps predecessor-task relations to their stored codes "1" to "4" and their display names.
 * getEnumByValue searches linearly and returns null for a null or unknown code, so callers must
 * check for null.
 */
package kd.pccs.placs.common.enums;

/**
 * 前置任务逻辑关系
 */
public enum LogicalEnum {
    START_START("1", "开始-开始"),
    START_FINISH("2", "开始-完成"),
    /**
     * Code "3" is the relation the example and tests give to following tasks; it appears in the
     * sheet as its name.
     */
    FINISH_START("3", "完成-开始"),
    FINISH_FINISH("4", "完成-完成");

    private final String value;
    private final String name;

    LogicalEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static LogicalEnum getEnumByValue(String value) {
        for (LogicalEnum logicalEnum : values()) {
            if (logicalEnum.value.equals(value)) {
                return logicalEnum;
            }
        }
        return null;
    }
}

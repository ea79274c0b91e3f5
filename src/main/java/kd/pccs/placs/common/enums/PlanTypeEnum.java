/*
 * Maps plan types to the codes stored for them, "1" to "4" in declaration order.
 */
package kd.pccs.placs.common.enums;

/**
 * 计划类型
 */
public enum PlanTypeEnum {
    /** 主项计划 */
    MAINPLAN("1"),
    /** 专项计划 */
    MAJORPLAN("2"),
    /** 部门计划 */
    DEPTPLAN("3"),
    /** 部门分解计划 */
    DEPTFENJIEPLAN("4");

    private final String value;

    PlanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

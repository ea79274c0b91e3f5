/*
 * Holds the single stored code for an enabled record, which getValue returns.
 */
package kd.pccs.placs.common.enums;

/**
 * 使用状态
 */
public enum EnableEnum {
    /** 可用 */
    ENABLE("1");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Holds the single bill status code, the one for a temporarily saved bill.
 */
package kd.pccs.placs.common.enums;

/**
 * 单据状态
 */
public enum StatusEnum {
    /** 暂存 */
    TEMPSAVE("A");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

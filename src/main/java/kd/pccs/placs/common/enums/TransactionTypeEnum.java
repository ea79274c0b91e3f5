/*
 * Holds the transaction type code for results, which getValue returns.
 */
package kd.pccs.placs.common.enums;

/**
 * 事务类型（值为事务类型的编码）
 */
public enum TransactionTypeEnum {
    /** 成果 */
    RESULT("result");

    private final String value;

    TransactionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Maps each task completion status to the code stored for it, which getValue reads back; the codes
 * run from "1" to "6" in declaration order.
 */
package kd.pccs.placs.common.enums;

/**
 * 任务完成状态
 */
public enum CompletionStatusEnum {
    /** 未开始 */
    UNSTART("1"),
    /** 进行中 */
    PROGRESSING("2"),
    /** 逾期 */
    OVERDUE("3"),
    /** 预计延期 */
    ESTIMATEDELAY("4"),
    /** 按期完成 */
    ONTIMECOMPLETE("5"),
    /** 逾期完成 */
    OVERDUECOMPLETE("6");

    private final String value;

    CompletionStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

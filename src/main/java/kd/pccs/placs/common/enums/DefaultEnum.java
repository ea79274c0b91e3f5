/*
 * Converts yes/no flags between stored codes and display names. getEnumByValue only ever returns
 * YES or NO, while getEnumByName falls back to NONE for names it does not recognise.
 */
package kd.pccs.placs.common.enums;

/**
 * 是否
 */
public enum DefaultEnum {
    YES("1", "是"),
    NO("0", "否"),
    /**
     * 无法识别的值或名称
     */
    NONE("", "");

    private final String value;
    private final String name;

    DefaultEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * 按值取枚举，空值视为“否”
     */
    public static DefaultEnum getEnumByValue(String value) {
        // Calling equals on YES's value makes null safe: null, or any text other than "1", yields
        // NO.
        return YES.value.equals(value) ? YES : NO;
    }

    /**
     * 按名称取枚举，无法识别的名称返回NONE
     */
    public static DefaultEnum getEnumByName(String name) {
        for (DefaultEnum defaultEnum : values()) {
            // NONE is skipped, so it can only come back as the fallback.
            if (defaultEnum != NONE && defaultEnum.name.equals(name)) {
                return defaultEnum;
            }
        }
        return NONE;
    }
}

// Stand-in for the host platform's FormatObject: a user's display formats.
package kd.bos.entity.format;

public class FormatObject {
    private final DateFormatObject dateFormat;

    public FormatObject(DateFormatObject dateFormat) {
        this.dateFormat = dateFormat;
    }

    public DateFormatObject getDateFormat() {
        return dateFormat;
    }
}

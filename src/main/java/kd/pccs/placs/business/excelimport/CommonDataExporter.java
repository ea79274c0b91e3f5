/*
 * Writes entry data to an .xlsx sheet in a layout described by a tree of ExportWriterFormat. The
 * constructor writes the key and caption rows once. exportData then appends data rows, tracking
 * the next free row in nextRow, and flush hands the workbook to CommonImportAndExport for storage.
 * Header writing, data writing and width all walk the format tree the same way, depth first: a
 * format's own fields come first, then each sub-format's columns in order. Because of this shared
 * walk, nested entries always sit in the columns after their parent's fields, and headers and data
 * line up. exportData can be called more than once, and each call appends below the rows already
 * written.
 */
package kd.pccs.placs.business.excelimport;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.inte.InteServiceHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 通用分录导出：第3行（下标2）为列标识，第4行为列标题，数据从第5行开始；第1列留空并隐藏，
 * 供导入时写入提示信息。列的顺序与CommonImportAndExport.getColumnKeys一致，文件经其flush保存。
 */
public class CommonDataExporter {
    /**
     * Row indices are zero-based, so rows 0 and 1 stay empty.
     */
    private static final int KEY_ROW = 2;
    private static final int HEAD_ROW = 3;
    private static final int DATA_ROW = 4;

    /**
     * Held until flush, which is the only place the workbook is written out.
     */
    private final XSSFWorkbook workbook = new XSSFWorkbook();
    private final XSSFSheet sheet;
    /**
     * Advanced by the height of each exported entry row, so later rows and later exportData calls
     * never overwrite earlier ones.
     */
    private int nextRow = DATA_ROW;

    public CommonDataExporter(String sheetName, List<ExportWriterFormat> formats) {
        this.sheet = workbook.createSheet(sheetName);
        XSSFRow keyRow = sheet.createRow(KEY_ROW);
        XSSFRow headRow = sheet.createRow(HEAD_ROW);
        // Column 0 is kept free for the hidden column, so the keys start at column 1.
        int column = 1;
        for (ExportWriterFormat format : formats) {
            // writeHead returns the next free column, which chains the formats side by side.
            column = writeHead(format, column, keyRow, headRow);
        }
        sheet.setColumnHidden(0, true);
    }

    /**
     * Uses the same field-then-sub-format order as writeRow and width; this is what keeps each key
     * above its data.
     */
    private int writeHead(ExportWriterFormat format, int column, XSSFRow keyRow, XSSFRow headRow) {
        for (String fieldName : format.fields) {
            List<String> keys = columnKeys(format, fieldName);
            List<String> captions = format.flexColumnDisplay.get(fieldName);
            for (int i = 0; i < keys.size(); i++) {
                keyRow.createCell(column).setCellValue(keys.get(i));
                // Each key takes the caption at the same index; if the caption list is missing or
                // too short, the field's DisplayName is used. For example, two keys with one
                // caption give caption 0, then the DisplayName.
                headRow.createCell(column).setCellValue(captions != null && captions.size() > i ? captions.get(i)
                        : String.valueOf(property(format, fieldName).get("DisplayName")));
                column++;
            }
        }
        for (ExportWriterFormat subFormat : format.next) {
            column = writeHead(subFormat, column, keyRow, headRow);
        }
        return column;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> property(ExportWriterFormat format, String fieldName) {
        return (Map<String, Object>) format.properties.get(fieldName);
    }

    /**
     * 字段占用的列标识，与CommonImportAndExport.obtainColumnKeys的规则相同
     */
    private static List<String> columnKeys(ExportWriterFormat format, String fieldName) {
        List<String> keys = new ArrayList<>();
        Map<String, Object> property = property(format, fieldName);
        Object inputType = property == null ? null : property.get("InputType");
        // id and pid fields get one column with dots turned into underscores, for example "a.b"
        // becomes "a_b". Fields with no property fall through to a single column named after the
        // field.
        if ("id".equals(inputType) || "pid".equals(inputType)) {
            keys.add(fieldName.replace('.', '_'));
        } else if ("basedata".equals(inputType) || "flex".equals(inputType) || "multilang".equals(inputType) || "largetext".equals(inputType)) {
            CommonImportAndExport.splitColumnKey(format, property, fieldName, 0, keys);
        } else {
            keys.add(fieldName);
        }
        return keys;
    }

    /**
     * 每个分录行占一行，其子分录行从同一行开始向下排列
     */
    public void exportData(DynamicObjectCollection rows, List<ExportWriterFormat> formats, Map<String, Object> params) {
        // Dates are written as text in the signed-in user's date format, so the request context
        // must hold a numeric user id.
        SimpleDateFormat dateFormat = new SimpleDateFormat(InteServiceHelper
                .getUserFormat(Long.valueOf(RequestContext.get().getUserId())).getDateFormat().getDateFormat());
        // The key used to read a parent's name; it defaults to "name".
        String nameKey = params.get("name") == null ? "name" : params.get("name").toString();
        for (ExportWriterFormat format : formats) {
            // Each top-level format walks every row, starting at the current nextRow.
            for (DynamicObject row : rows) {
                int height = writeRow(format, row, rows, nameKey, dateFormat, nextRow, 1);
                nextRow += height;
            }
        }
    }

    private int writeRow(ExportWriterFormat format, DynamicObject row, DynamicObjectCollection rows, String nameKey,
                         SimpleDateFormat dateFormat, int rowIndex, int column) {
        for (String fieldName : format.fields) {
            List<String> keys = columnKeys(format, fieldName);
            for (String key : keys) {
                // The parent column holds the parent's name, looked up among the exported rows,
                // not a stored value.
                Object value = "parent".equals(fieldName) ? parentName(row, rows, nameKey) : cellValue(format, fieldName, key, row);
                setCell(rowIndex, column, value, dateFormat);
                column++;
            }
        }
        // The height is at least 1. It grows to the longest list of direct child rows; for
        // example, a task with two result documents and one cooperating person takes two sheet
        // rows.
        int height = 1;
        for (ExportWriterFormat subFormat : format.next) {
            int subRowIndex = rowIndex;
            // Child rows start on the parent's own row and go downward.
            for (DynamicObject subRow : row.getDynamicObjectCollection(subFormat.name)) {
                writeRow(subFormat, subRow, rows, nameKey, dateFormat, subRowIndex++, column);
            }
            height = Math.max(height, subRowIndex - rowIndex);
            // Advanced by the full width even when there are no child rows, so later columns stay
            // under their headers.
            column += width(subFormat);
        }
        return height;
    }

    /**
     * Counts the same columns that writeHead allocates for this format and all of its sub-formats.
     */
    private static int width(ExportWriterFormat format) {
        int width = 0;
        for (String fieldName : format.fields) {
            width += columnKeys(format, fieldName).size();
        }
        for (ExportWriterFormat subFormat : format.next) {
            width += width(subFormat);
        }
        return width;
    }

    private static Object parentName(DynamicObject row, DynamicObjectCollection rows, String nameKey) {
        Object pid = row.get("pid");
        // pid may hold a referenced object or a raw id.
        Object parentId = pid instanceof DynamicObject ? ((DynamicObject) pid).getPkValue() : pid;
        for (DynamicObject parent : rows) {
            // Comparing the string forms lets a Long id match a pk of another numeric type or text
            // form.
            if (parentId != null && String.valueOf(parentId).equals(String.valueOf(parent.getPkValue()))) {
                return parent.getString(nameKey);
            }
        }
        // If no exported row matches, the name is taken from a referenced pid object; a raw id
        // with no match gives null, which leaves the cell empty.
        return pid instanceof DynamicObject ? ((DynamicObject) pid).getString(nameKey) : null;
    }

    private static Object cellValue(ExportWriterFormat format, String fieldName, String key, DynamicObject row) {
        Object inputType = property(format, fieldName).get("InputType");
        Object value = row.get(fieldName);
        // A dotted key such as "controllevel.number" reads the part after the first dot from the
        // referenced base data.
        if (key.contains(".") && !"id".equals(inputType) && !"pid".equals(inputType)) {
            String baseKey = key.substring(key.indexOf('.') + 1);
            // For multi-select fields, each item's fbasedataid contributes one value, and the
            // values are joined with ";", for example "A;B".
            if (value instanceof DynamicObjectCollection) {
                List<String> texts = new ArrayList<>();
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    DynamicObject baseData = item.getDynamicObject("fbasedataid");
                    if (baseData != null) {
                        texts.add(baseData.getString(baseKey));
                    }
                }
                return String.join(";", texts);
            }
            return value instanceof DynamicObject ? ((DynamicObject) value).getString(baseKey) : null;
        }
        if (inputType instanceof JSONArray || inputType instanceof List) {
            for (Object item : (List<?>) inputType) {
                // Each choice item is "caption # value"; limit -1 keeps empty parts. An item "X #
                // 3" matched against the value "3" yields "X".
                String[] captionAndValue = item.toString().split(" # ", -1);
                if (captionAndValue.length > 1 && captionAndValue[1].equals(String.valueOf(value))) {
                    return captionAndValue[0];
                }
            }
        }
        // Other base data references are written as their primary key, and plain values are
        // written as they are.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private void setCell(int rowIndex, int column, Object value, SimpleDateFormat dateFormat) {
        if (value == null) {
            // Null values create neither a cell nor a row.
            return;
        }
        // Reuses an existing row because several columns and child rows write into the same sheet
        // row.
        XSSFRow row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
        Cell cell = row.createCell(column);
        if (value instanceof Date) {
            // Dates become text rather than Excel dates.
            cell.setCellValue(dateFormat.format((Date) value));
        } else if (value instanceof BigDecimal || value instanceof Integer || value instanceof Double) {
            // Only BigDecimal, Integer and Double become numeric cells; Long and other types go to
            // the else branch and are written as text.
            cell.setCellValue(((Number) value).doubleValue());
        } else {
            cell.setCellValue(value.toString());
        }
    }

    /**
     * 写入临时文件缓存（文件名加.xlsx），返回下载地址
     */
    public String flush(String fileName, int timeoutSeconds) {
        return new CommonImportAndExport().flush(workbook, fileName, timeoutSeconds);
    }
}

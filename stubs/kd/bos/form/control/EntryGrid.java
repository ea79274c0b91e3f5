// Stand-in for the host platform's EntryGrid: keeps the cell styles it was asked to show.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;

public class EntryGrid extends Control {
    private final List<CellStyle> cellStyles = new ArrayList<>();

    public EntryGrid(String key) {
        super(key);
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    /** The styles shown so far, for reading back. */
    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }
}

package mellevex.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Layout part rendering its children as a table of colcount columns, filled row by row (tags
 * reporttable and layouttable).
 */
public class LayoutTable extends AreaGroup {

    public static final String TAG = "layouttable";

    private static final Map<String,Object> TABLEPROPS;
    private static final List<String> TABLEPROPSLIST;
    static {
        TABLEPROPS = new HashMap<String,Object>(VALIDPROPS);
        TABLEPROPSLIST = new ArrayList<String>(PROPSLIST);
        // A table adds colcount, listed third and 0 by default, and has no placement. The map and
        // list are copies, so AreaGroup's own VALIDPROPS and PROPSLIST stay unchanged.
        TABLEPROPS.put(COLCOUNT, Long.valueOf(0));
        TABLEPROPSLIST.add(2, COLCOUNT);
        TABLEPROPS.remove(PLACEMENT);
        TABLEPROPSLIST.remove(PLACEMENT);
    }

    public LayoutTable(LayoutPart parent) {
        super(parent);
    }

    protected String getTagName() {
        return TAG;
    }

    public Map<String,Object> getValidProps() {
        return TABLEPROPS;
    }

    protected List<String> getPropsList() {
        return TABLEPROPSLIST;
    }

    /** @return the number of columns, at least 1 (default 2) */
    public int getColCount() {
        try {
            // An unset colcount gives 2, while 0 or a negative value gives 1. Text that is not a
            // number gives 2, through the catch.
            return Math.max(1, Integer.parseInt(getProperty(COLCOUNT, "2")));
        } catch (NumberFormatException nfe) {
            return 2;
        }
    }

    /**
     * The cells flow into rows of colcount cells; each repetition's cells start a new row, so a
     * repeated table shows one record a row when it has colcount parts.
     */
    protected String getTableHtml(String indent, OperatingMode mode, List<List<String>> blocks) {
        int colCount = getColCount();
        String rowIndent = indent(indent);
        String cellIndent = indent(rowIndent);
        StringBuffer buf = new StringBuffer(indent + "<table" + getTableAttributes(mode) + ">\n");
        for (List<String> cells : blocks) {
            // Each block starts on a new row. For example, 5 cells with colcount 2 give rows of 2,
            // 2 and 1 cell.
            for (int a = 0; a < cells.size(); a += colCount) {
                buf.append(rowIndent + "<tr>\n");
                // The last row of a block is padded with &nbsp; cells, so every row has colCount
                // cells.
                for (int b = a; b < a + colCount; b++) {
                    buf.append(cellIndent + "<td" + getCellAttributes() + ">\n"
                               + (b < cells.size() ? cells.get(b) : cellIndent + "&nbsp;\n") + cellIndent + "</td>\n");
                }
                buf.append(rowIndent + "</tr>\n");
            }
        }
        buf.append(indent + "</table>\n");
        return buf.toString();
    }
}

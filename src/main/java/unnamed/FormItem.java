/*
 * Holds one row of a form as public fields that callers read and change directly; the shorter
 * constructor makes an unchecked row by passing false for checked.
 */
package unnamed;

// A row of a FormScreen; a toggle option (type 6) keeps its key in value, its wrapped text in label.
public final class FormItem {
    public boolean lineStart;
    public boolean checked;
    public String value;
    public int type;
    public String label;

    public FormItem(FormScreen form, boolean lineStart, String value, int type, String label) {
        this(form, lineStart, false, value, type, label);
    }

    public FormItem(FormScreen form, boolean lineStart, boolean checked, String value, int type, String label) {
        this.lineStart = lineStart;
        this.checked = checked;
        this.value = value;
        this.type = type;
        this.label = label;
    }
}

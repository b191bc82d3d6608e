package unnamed;

/**
 * The separators of the script data: rows are joined by ITEM_SEP, the fields of a row by
 * ARG_SEP, and QUOTE_CHAR escapes a separator inside a field.
 */
public final class CMSItem {
    public static char ITEM_SEP;
    public static char ARG_SEP;
    public static char QUOTE_CHAR;

    public static void cinitclone() {
        ITEM_SEP = '^';
        ARG_SEP = '=';
        QUOTE_CHAR = '~';
    }

    public static void clears() {
        ITEM_SEP = 0;
        ARG_SEP = 0;
        QUOTE_CHAR = 0;
    }

    static {
        Static.regClass(12);
        cinitclone();
    }
}

package unnamed;

/**
 * The colour table, indexed palette[role][theme]. The theme is a widget's paletteIndex.
 */
public final class Colors {
    public static int[][] palette;

    public static void cinitclone() {
        palette = new int[][] {
            // 0 icon bar panel
            {0xDDE6F0, 0x303030, 0xE0F0E0},
            // 1 widget background
            {0xFFFFFF, 0x202020, 0xF4FFF4},
            // 2 and 3 frame around the selected icon
            {0x1E4E8C, 0xFFCC00, 0x1E6E1E},
            {0xFFFFFF, 0x000000, 0xFFFFFF},
            // 4 option button text
            {0xFFFFFF, 0x000000, 0xFFFFFF},
            // 5 widget text
            {0x000000, 0xE0E0E0, 0x002000},
            // 6 title background, 7 title text
            {0x1E4E8C, 0x505050, 0x1E6E1E},
            {0xFFFFFF, 0xFFFFFF, 0xFFFFFF},
            // 8 progress text and 9 background before the fill edge, 10 fill and 11 its text
            {0x000000, 0xE0E0E0, 0x000000},
            {0xDDE6F0, 0x303030, 0xE0F0E0},
            {0x1E4E8C, 0xFFCC00, 0x1E6E1E},
            {0xFFFFFF, 0x000000, 0xFFFFFF},
            // 12 selected row background, 13 its text
            {0x3C78C8, 0xFFCC00, 0x3CA03C},
            {0xFFFFFF, 0x000000, 0xFFFFFF},
            // 14 soft-key bar background, 15 soft-key text
            {0xDDE6F0, 0x404040, 0xE0F0E0},
            {0x000000, 0xFFFFFF, 0x000000},
            // 16 option button background
            {0x1E4E8C, 0xFFCC00, 0x1E6E1E},
            // 17 frame border
            {0x1E4E8C, 0x808080, 0x1E6E1E},
            // 18 screen behind a widget that is not modal
            {0xB4C8DC, 0x000000, 0xB4DCB4},
            // 19 row value text
            {0x505050, 0xB0B0B0, 0x305030},
            // 20 to 29 not used
            {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0},
            {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0},
            // 30 list text, 31 selected list row, 32 list background
            {0x000000, 0xE0E0E0, 0x002000},
            {0xC8DCF0, 0x505050, 0xC8F0C8},
            {0xFFFFFF, 0x202020, 0xF4FFF4},
            // 33 and 34 label backgrounds, 35 and 36 label texts
            {0xC83C3C, 0xC83C3C, 0xC83C3C},
            {0x3C8C3C, 0x3C8C3C, 0x3C8C3C},
            {0xFFFFFF, 0xFFFFFF, 0xFFFFFF},
            {0xFFFFFF, 0xFFFFFF, 0xFFFFFF}
        };
    }

    public static void clears() {
        palette = null;
    }

    static {
        Static.regClass(11);
        cinitclone();
    }
}

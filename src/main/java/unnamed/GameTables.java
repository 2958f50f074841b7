package unnamed;

/**
 * Constant tables. hitOffsets, comboRects, puzzleSolution and colors all hold 24 entries; the last 12 of
 * hitOffsets are its first 12 with x and y swapped in each pair.
 */
public interface GameTables {

   public static final int[] levelRates = new int[]{90, 80, 70, 50};
   public static final int[] statValues = new int[]{1103, 1627, 11030, 10037, 1195, 1301, 1925, 1028, 595, 465, 1430, 405, 512, 315, 450, 473, 387, 437, 960, 1205, 3306, 512, 1109, 7934, 411, 1320, 0x94, 0x9b, 0xb0, 0x91, 0xac, 0xd3, 0xc4, 0xe6, 0xe0, 0x94, 0x9b, 0xb0};
   /**
    * Read three at a time as RGB components, this gives eight colours, for example 0, 255, 255.
    */
   public static final int[] colors = new int[]{0, 255, 255, 0, 136, 214, 58, 253, 85, 0, 194, 32, 241, 253, 58, 173, 194, 0, 253, 154, 58, 194, 104, 0};
   public static final int[] frameCounts = new int[]{4, 2, 2, 4, 3, 4, 4, 4, 4, 4, 2, 4};
   public static final int[] hitOffsets = new int[]{12, -12, 8, -12, 16, -12, 12, 36, 8, 36, 16, 36, -12, 12, -12, 8, -12, 16, 36, 12, 36, 8, 36, 16};
   public static final int[] comboRects = new int[]{9, 96, 7, 10, 15, -9, 0, 96, 8, 12, 2, -9, 17, 98, 7, 11, 17, -9, 8, 108, 8, 12, 1, -9};
   public static final int[] puzzleSolution = new int[]{16, 17, 15, 12, 16, 16, 15, 12, 12, 15, 13, 14, 12, 15, 13, 15, 15, 12, 17, 16, 14, 13, 17, 16};
   public static final String[] statNames = new String[]{"LEVEL", "HP", "STR", "DEF", "EXP", "NEXT"};

}

/**
 * Constant color and number tables, held as implicitly static final interface fields whose arrays
 * can still be changed.
 */
interface ColorPalette {

    /**
     * Sixteen 0xRRGGBB values; entries 9–15 repeat 1–7, so the halves differ only at 0 and 8.
     */
    int[] primaryColors =
            new int[]{0xFFFFEE, 0xFCF904, 0x046EFF, 0xFC020E, 0xCA01FE, 0xFE7E01, 0x3ADF25, 0xCA8247,
                    0x2B2B2B, 0xFCF904, 0x046EFF, 0xFC020E, 0xCA01FE, 0xFE7E01, 0x3ADF25, 0xCA8247};

    int[] secondaryColors =
            new int[]{0xFFFFEE, 0xFC020E, 0xFC020E, 0xFC020E, 0xFC020E, 0xFC020E, 0xFC020E, 0xFC020E,
                    0x2B2B2B, 0xFCF904, 0xFCF904, 0xFCF904, 0xFCF904, 0xFCF904, 0xFCF904, 0xFCF904};
    /**
     * Six entries, matching stepRates and decayLevels in length.
     */
    int[] stepWidths = {160, 172, 200, 212, 240, 265};
    int[] stepRates = {90, 91, 92, 94, 96, 100};
    int[] decayLevels = {135, 118, 97, 89, 76, 67};
    /**
     * Negating offsetsNegative and reversing it gives this array.
     */
    int[] offsetsPositive = {60, 0};
    int[] offsetsNegative = {0, -60};
}

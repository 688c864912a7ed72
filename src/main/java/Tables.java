interface Tables {
    /**
     * Both colour sets hold 16 entries and should be kept the same length.
     */
    public static final int colorSetA[] = {
        16777198, 16578820, 290559, 16515598, 13238782, 16678401, 3858213, 13271623, 2829099, 16578820,
        290559, 16515598, 13238782, 16678401, 3858213, 13271623
    };
    public static final int colorSetB[] = {
        16777198, 16515598, 16515598, 16515598, 16515598, 16515598, 16515598, 16515598, 2829099, 16578820,
        16578820, 16578820, 16578820, 16578820, 16578820, 16578820
    };
    /**
     * thresholdsA rises and thresholdsC falls. All three threshold tables hold six entries.
     */
    public static final int thresholdsA[] = {
        100, 108, 125, 133, 150, 166
    };
    public static final int thresholdsB[] = {
        90, 91, 92, 94, 96, 100
    };
    public static final int thresholdsC[] = {
        135, 118, 97, 89, 76, 67
    };
    /**
     * Each offset table is a two-element pair.
     */
    public static final int offsetsA[] = { 40, 0 };
    public static final int offsetsB[] = { 0, -40 };
}

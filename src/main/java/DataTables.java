interface DataTables {
    /**
     * Both colour sets hold 16 entries and should be kept the same length.
     */
    public static final int ballColors[] = {
        16777198, 16578820, 290559, 16515598, 13238782, 16678401, 3858213, 13271623, 2829099, 16578820,
        290559, 16515598, 13238782, 16678401, 3858213, 13271623
    };
    public static final int altBallColors[] = {
        16777198, 16515598, 16515598, 16515598, 16515598, 16515598, 16515598, 16515598, 2829099, 16578820,
        16578820, 16578820, 16578820, 16578820, 16578820, 16578820
    };
    /**
     * guideLengths rises and scaleTable falls. All three threshold tables hold six entries.
     */
    public static final int guideLengths[] = {
        100, 108, 125, 133, 150, 166
    };
    public static final int altGuideLengths[] = {
        90, 91, 92, 94, 96, 100
    };
    public static final int scaleTable[] = {
        135, 118, 97, 89, 76, 67
    };
    /**
     * Each offset table is a two-element pair, one per side. startX moves the balls, pockets and
     * cushions across the picture (tableToScreenX); startY moves the table picture and the HUD across
     * it and the back buffer up by its absolute value (drawHud), along which the balls do not move:
     * so both stay 0 and the balls lie on the drawn table for either side.
     */
    public static final int startX[] = { 0, 0 };
    public static final int startY[] = { 0, 0 };
    /**
     * Per side, the rule message id that startRound puts in messageId: -1, no message pending as a
     * frame starts (the unset value the match entry gives messageId).
     */
    public static final int SIDE_START_MESSAGES[] = { -1, -1 };
    /**
     * Per side, the soft-key id (GameState.leftSoftKeyTextId) at which drawHud shows that side's ball icons: 16,
     * the id the turn screens set while a side plays.
     */
    public static final int panelReadyState[] = { 16, 16 };
}

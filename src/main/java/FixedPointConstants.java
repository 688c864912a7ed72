/**
 * CENTER is the midpoint of MARGIN and SPAN; SCALED_SPAN is SPAN times SCALE_FACTOR over 16384,
 * rounded.
 */
interface FixedPointConstants{
	int MARGIN = 0x418;
	int SPAN = 0x6666;
	int HALF_GAP = (SPAN - MARGIN) / 2;
	int CENTER = MARGIN + HALF_GAP;
	int UNIT = 0x800;
	int LIMIT = 0x3800;
	int SCALED_SPAN = (int) (SPAN * 0x3DB3L + 0x2000L >> 14);
	int SCALE_FACTOR = 0x3DB3;
}

/**
 * Shared integer constants for distances, steps, limits and camera placement; VIEW_OFFSET is the
 * negation of Config.baseOffset.
 */
interface DimensionConstants{
	int FAR_PLANE=0x7D0000;
	int VIEW_OFFSET = -Config.baseOffset;
	int SMALL_STEP = 0x2000;
	int LARGE_STEP = 0x8000;
	int TINY_STEP=0x1000;
	int MIN_X = -0xC8000;
	int MIN_Y = -0x258000;
	int MAX_X = 0xC8000;
	int SPEED = 0x85555;
	int MAX_COUNT = 0x37;
	int RADIUS = 0x190000;
	int LIMIT = 0x320000;
	int NEGATIVE_LIMIT = -0x320000;
	int CAMERA_HEIGHT = 0x204000;
	int CAMERA_DISTANCE = 0x820000;

}

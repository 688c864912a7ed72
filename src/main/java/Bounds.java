/**
 * Holds shared integer constants: a column and row range of 2 to 14, six-entry position and offset
 * tables of three values each, and distance, step and height values.
 */
interface Bounds{
	int MIN_COLUMN=2;
	int MAX_COLUMN=14;
	int MIN_ROW=2;
	int MAX_ROW=14;
	int OUTER_X=0x428000;
	int OUTER_Z=-0x640000;
	int INNER_X=0x428000;
	int INNER_Z=-0x640000;
	int FLOOR_Y=-0x640000;
	int[][] SPAWN_POSITIONS = {{1451069,-1353051,-1754626},{7173632,-1292635,-1754626},{1206333,-6621614,-1754626},{7590912,-6646701,-1754626},{1541181,-11834880,-1754626},{7256576,-11769344,-1754626}};
	int[][]	SPAWN_OFFSETS={{-6437,0,6358},{-6437,0,-6679},{-6437,0,3763},{-6437,0,-3860},{-6437,0,1502},{-6437,0,-1834}};

	int NEAR_DISTANCE = 0x258000;
	int FAR_DISTANCE = 0x280000;
	int STEP = 0x4000;
	int HEIGHT = 0x60000;
}

/**
 * Panel layout sizes; CENTER_Y is half of PANEL_HEIGHT, 184 / 2 = 92.
 */
interface SizeConstants{
	int PANEL_WIDTH = 200;
	int LINE_HEIGHT = 14;
	int CENTER_Y = 92;
	int PANEL_HEIGHT=184;
}

/**
 * Lower and upper scale bounds, 0x2000 and 0x8000, a fourfold range.
 */
interface Scale{
	int SCALE_MIN=0x2000;
	int SCALE_MAX=0x8000;
}

/**
 * Plays one animation of a SpriteSheet at a screen position: setAnimation starts it, update steps
 * its frames by their durations, draw paints the current frame.
 */
final class SpriteView {
	int x, y;
	/**
	 * Where the view stood at the last update, so that x - prevX is the move since then.
	 */
	int prevX, prevY;
	private int tickRemainder, repeatsLeft;
	int animation, frame;
	private boolean finished;
	/**
	 * How the frame is blended; draw paints plainly while blendMode is 0.
	 */
	SpriteEffect effect = new SpriteEffect();
	private static int frameTimeScale = 40;
	SpriteSheet sheet;
	/**
	 * Palette the frame is painted with, or -1 for the sheet's own.
	 */
	int palette;
	/**
	 * Drawing flags handed to the sheet with each frame.
	 */
	int flags;
	public static int NO_ANIMATION = -1;

	SpriteView( SpriteSheet sprite, int x, int y ) {
		resetDefaults();
		this.x = prevX = x;
		this.y = prevY = y;
		sheet = sprite;
		if( sheet != null )
			setAnimation(NO_ANIMATION, -1);
		else
			animation = NO_ANIMATION;
	}

	private void resetDefaults(){
		x = 0;
		y = 0;
		animation = NO_ANIMATION;
		frame = 0;
		sheet = null;
		tickRemainder = 0;
		repeatsLeft = 1;
		palette = -1;
		finished = true;
	}

	/**
	 * Plays animation once; the last frame stays on screen when it ends.
	 */
	final void setAnimation( int animation ) {
		setAnimation( animation, 1 );
	}

	final void setAnimation( int requestedAnimation, int playCount ) {
		// Restarting the animation that is already running is ignored, so repeated calls each
		// frame do not rewind it.
		if( finished || requestedAnimation != animation) {
			animation = requestedAnimation;
			int startIndex = 0;
			if( animation >= 0 ) {
				int frameCount = animation >= 0 ? sheet.getFrameCount( animation ) : -1;
				// startIndex starts at 0, so this loop never runs and playback always begins at
				// frame 0.
				for( ; startIndex > frameCount; startIndex -= frameCount );
				frame = startIndex;
				tickRemainder = 0;
			}
			// playCount - 1 gives the extra passes: 1 plays once, 0 or less leaves repeatsLeft
			// negative, which loops forever.
			repeatsLeft = playCount - 1;
			finished = false;
		}
	}

	/**
	 * Lets the next setAnimation start from frame 0 even when it names the animation already
	 * playing.
	 */
	final void reset() {
		finished = true;
	}

	final void setPalette( int palette ) {
		this.palette = palette;
	}

	final void setPosition( int x, int y ) {
		this.x = x;
		this.y = y;
	}

	final boolean isFinished(){
		if( animation < 0 )return true;
		// A negative repeat count means endless looping, so such an animation never reports
		// finished.
		if( repeatsLeft < 0 ) return false;
		return finished;
	}

	final void draw( javax.microedition.lcdui.Graphics graphics ) {
		if( animation < 0 ) return;
		// Blend mode 4 (the trail copies of a rolling ball) paints at effect.alpha percent.
		if( effect.blendMode == 4 ) {
			int previousPalette = sheet.palette;
			if( palette != -1 ) sheet.setPalette( palette );
			sheet.paintFrame( graphics, sheet.getFrameOf( animation, frame ), x, y, flags, effect.alpha );
			sheet.setPalette( previousPalette );
			return;
		}
		// The palette swap is undone right after painting so other users of the shared sheet keep
		// their palette.
		if( palette != -1 ) {
			int previousPalette = sheet.palette;
			sheet.setPalette( palette );
			sheet.paintAnimFrame( graphics, animation, frame, x, y, flags );
			sheet.setPalette( previousPalette );
		} else
			sheet.paintAnimFrame( graphics, animation, frame, x, y, flags );
	}

	/**
	 * Steps one frame time: each frame of the sheet's animation lasts its duration in updates.
	 */
	final void update() {
		prevX = x;
		prevY = y;
		advance( frameTimeScale );
	}

	private void advance( int elapsed ) {
		if( finished || animation < 0 ) return;
		int frameTime = 0;
		 // Frame durations are multiplied by 40, so a duration of 2 needs 80 accumulated ticks.
		 if( animation >= 0)	frameTime = sheet.getFrameDuration( animation, frame ) * frameTimeScale;
		// A zero-length frame would never advance, so the animation stays on it.
		if( frameTime == 0 ) return;
			while( frameTime != 0 && tickRemainder >= frameTime ) {
			tickRemainder -= frameTime;
			// Several frames can be skipped in one call when the elapsed time covers more than one
			// duration.
			if( frame < sheet.getFrameCount( animation ) - 1)	frame++;
			else {
				if( repeatsLeft == 0 ) {
					finished = true;
					break;
				}
				// Negative counts are left alone so endless loops stay endless.
				if( repeatsLeft > 0 ) repeatsLeft--;
				frame=0;
			}
			frameTime = 0;
			if( animation >= 0 ) frameTime = sheet.getFrameDuration( animation, frame ) * frameTimeScale;
		}
		// Elapsed time is added after stepping, so a frame change shows up one call later.
		tickRemainder += elapsed;
	}
}

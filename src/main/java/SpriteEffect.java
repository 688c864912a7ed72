/**
 * How a SpriteView is blended when drawn: the motion trail copies of a rolling ball set blendMode
 * 4 and an alpha that fades from 100 each frame; blendMode 0 draws the frame plainly.
 */
final class SpriteEffect {
    int blendMode;
    int alpha = 100;
}

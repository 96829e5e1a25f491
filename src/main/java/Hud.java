/**
 * Sizes of the in-game heads-up display, in pixels.
 */
final class Hud {

	/** Screen width, screen height, view height and the health bar's full width. */
	static int[] sizes = {176, 220, 181, 64};
}

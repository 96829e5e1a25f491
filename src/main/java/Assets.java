/**
 * Static tables of the game.
 */
final class Assets {

	/** Text ids of the seven level names, by level: the level list shows the unlocked ones. */
	static short[] menuIds = {1046, 1047, 1048, 1049, 1050, 1051, 1052};

	/** How near the player (in 1/256 pixel) a monster of kind 19212 strikes, by its variant. */
	static int[] attackRanges = {40 << 8, 52 << 8, 64 << 8};
}

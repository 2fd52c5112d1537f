package game.playw.BlockRunner2D;

/** The saved progress, persisted by BlockRunnerCanvas. */
final class SaveData {
	/** Normal mode total score; non-zero once a level was cleared. */
	int normalScore;
	/** Random mode 1 score. */
	int modeOneScore;
	/** Random mode 1 best. */
	int modeOneBest;
	/** Random mode 2 score. */
	int modeTwoScore;
	/** Random mode 2 best. */
	int modeTwoBest;
	/** Leagues reached. */
	int bestLeague;
	/** Language index, -1 when none was chosen. */
	int language;
	/** Tutorial hints on. */
	boolean hintsOn;
	/** Still to ask whether hints are wanted. */
	boolean askHints;
	/** Highest playable level of each world. */
	int[] worldProgress;
	/** Star bits (3) of each level. */
	byte[] levelStarBits;
	/** Best score of each level. */
	int[] levelBestScore;
}

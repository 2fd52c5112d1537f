package game.playw.BlockRunner2D;

/** The saved progress, persisted by BlockRunnerCanvas. */
final class SaveData {
	/** Normal mode total score; non-zero once a level was cleared. */
	int progress;
	/** Random mode 1 score. */
	int timeLeft;
	/** Random mode 1 best. */
	int bonusCount;
	/** Random mode 2 score. */
	int jumps;
	/** Random mode 2 best. */
	int collected;
	/** Leagues reached. */
	int lastLevel;
	/** Language index, -1 when none was chosen. */
	int slot;
	/** Tutorial hints on. */
	boolean soundOn;
	/** Still to ask whether hints are wanted. */
	boolean musicOn;
	/** Highest playable level of each world. */
	int[] levelStars;
	/** Star bits (3) of each level. */
	byte[] cellFlags;
	/** Best score of each level. */
	int[] cellCounts;
}

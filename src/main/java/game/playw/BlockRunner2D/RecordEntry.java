package game.playw.BlockRunner2D;

/** A row of the highscore list sent by the server. */
final class RecordEntry {
	int score;
	String playerName;
	String countryCode;
	long timestamp;
}

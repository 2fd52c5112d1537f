package z.playw.j2me.util;

import game.playw.BlockRunner2D.Mid;

/**
 * Queue of key events, each a type (0 press, 1 release) and the key's char,
 * with multi-tap text entry on the number keys.
 */
public final class KeyMap {

	/** Characters typed by each key 0-9, * and #. */
	private String[] keyChars = new String[12];
	/**
	 * Ring buffer of 32 events: head is the oldest slot and count says how many are queued.
	 */
	private byte[] types = new byte[32];
	private char[] chars = new char[32];
	private int head;
	private int count;
	public boolean hasEvents;
	public int eventType;

	/** Text typed while entry is on. */
	public StringBuffer buffer = new StringBuffer();
	private boolean entry;
	private int maxLength;
	private int lastKey = -1;
	private int tapIndex;
	private long lastTap;

	/**
	 * The layout must hold 12 parts split by '^', so at least 11 separators. With fewer, start
	 * runs past the end and substring throws.
	 */
	public KeyMap(String layout) {
		int start = 0;
		for (int i = 0; i < keyChars.length; i++) {
			int end = layout.indexOf('^', start);
			if (end < 0)
				end = layout.length();
			keyChars[i] = layout.substring(start, end);
			start = end + 1;
		}
	}

	/**
	 * '0'-'9' map to 0-9, '*' to 10 and '#' to 11. Any other code gives -1.
	 */
	private static int keyIndex(int keyCode) {
		if (keyCode >= '0' && keyCode <= '9')
			return keyCode - '0';
		if (keyCode == '*')
			return 10;
		if (keyCode == '#')
			return 11;
		return -1;
	}

	/**
	 * Keys off the keypad go through Mid.keyToChar. Keypad keys queue their own char, but while
	 * entry is on they type into buffer and queue nothing.
	 */
	public final void keyPressed(int keyCode) {
		int key = keyIndex(keyCode);
		if (key < 0) {
			pushEvent((byte) 0, Mid.keyToChar(keyCode));
		} else if (!entry) {
			pushEvent((byte) 0, (char) keyCode);
		} else {
			type(key);
		}
	}

	/**
	 * While entry is on, keypad releases are dropped, as their presses were.
	 */
	public final void keyReleased(int keyCode) {
		int key = keyIndex(keyCode);
		if (key < 0) {
			pushEvent((byte) 1, Mid.keyToChar(keyCode));
		} else if (!entry) {
			pushEvent((byte) 1, (char) keyCode);
		}
	}

	/** Multi-tap: the same key again within a second replaces the last char with its next one. */
	private synchronized void type(int key) {
		long now = System.currentTimeMillis();
		String letters = keyChars[key];
		// A key's string needs at least one char. Example: on "abc", a second tap within 1000 ms
		// turns the last 'a' into 'b', and a third tap turns it into 'c'.
		if (key == lastKey && now - lastTap < 1000 && buffer.length() > 0) {
			tapIndex = (tapIndex + 1) % letters.length();
			buffer.setCharAt(buffer.length() - 1, letters.charAt(tapIndex));
		} else if (buffer.length() < maxLength) {
			tapIndex = 0;
			buffer.append(letters.charAt(0));
		} else {
			key = -1; // full: nothing typed, so nothing to cycle
		}
		lastKey = key;
		lastTap = now;
	}

	/**
	 * Once 32 events are queued, new ones are dropped.
	 */
	public final synchronized void pushEvent(byte type, char c) {
		if (count == types.length)
			return;
		int tail = (head + count) % types.length;
		types[tail] = type;
		chars[tail] = c;
		count++;
		hasEvents = true;
	}

	/**
	 * Gives '\b' when nothing is queued. Otherwise eventType is set to the type of the char
	 * returned.
	 */
	public final synchronized char nextChar() {
		if (count == 0) {
			hasEvents = false;
			return '\b';
		}
		eventType = types[head];
		char c = chars[head];
		head = (head + 1) % types.length;
		count--;
		hasEvents = count > 0;
		return c;
	}

	public final synchronized void reset() {
		head = 0;
		count = 0;
		hasEvents = false;
	}

	public final synchronized void setEntry(boolean on, int maxLength) {
		entry = on;
		this.maxLength = maxLength;
		// The next tap starts a new char rather than cycling the last one.
		lastKey = -1;
	}
}

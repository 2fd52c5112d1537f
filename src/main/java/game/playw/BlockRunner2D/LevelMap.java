package game.playw.BlockRunner2D;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import z.playw.j2me.util.ResourceLoader;

/**
 * Represents a tile-based level map with two layers.
 * Loads map data from a binary resource file and provides
 * access to the tile data.
 */
public final class LevelMap {

	/** Number of cells per layer. */
	private int cellCount;
	
	/** Number of columns. */
	private byte columns;
	
	/** Number of rows. */
	private byte rows;
	
	/** Tile width in pixels. */
	private byte tileWidth;
	
	/** Tile height in pixels. */
	private byte tileHeight;
	
	/** Per-layer flags, initialised to -1. */
	private byte flags[];
	
	/** Map layers. */
	public byte layers[][];

	/**
	 * Create a new empty level map.
	 *
	 * @param c     columns
	 * @param r     rows
	 * @param tilew tile width in pixels
	 * @param tileh tile height in pixels
	 */
	public LevelMap(byte c, byte r, byte tilew, byte tileh) {
		columns = c;
		rows = r;
		tileWidth = tilew;
		tileHeight = tileh;
		// Both dimensions are bytes, so cellCount is at most 16129 (127 * 127). If exactly one is
		// negative, cellCount is negative and the allocation below throws.
		cellCount = columns * rows;
		flags = new byte[2];
		for (int slot = 0; slot < 2; ++slot) {
			flags[slot] = -1;
		}
		// Each of the two layers holds cellCount cells, indexed 0 to cellCount - 1.
		layers = new byte[2][cellCount];
	}

	/** Get number of columns. */
	public final byte getColumns() {
		return this.columns;
	}

	/** Get number of rows. */
	public final byte getRows() {
		return this.rows;
	}

	/** Get tile width in pixels. */
	public final byte getTileWidth() {
		return this.tileWidth;
	}

	/** Get tile height in pixels. */
	public final byte getTileHeight() {
		return this.tileHeight;
	}

	/** Get total cell count. */
	public final int getCellCount() {
		return this.cellCount;
	}

	/** Set a tile at a specific layer and position. */
	public final void setCell(int slot, int pos, byte cell) {
		// slot must be 0 or 1 and pos below cellCount, or the array access throws.
		this.layers[slot][pos] = cell;
	}

	/**
	 * Load a level map from a binary resource file.
	 *
	 * @param fileName the file path to load
	 * @return the loaded LevelMap, or null on error
	 */
	public static final LevelMap load(String fileName) {
		LevelMap map = null;
		int tilew, tileh;
		try {
			DataInputStream dis;
			int mapw;
			int maph;
			dis = new DataInputStream(new ByteArrayInputStream(ResourceLoader
					.getInstance().loadBytes(fileName)));
			// File layout: columns, rows, tile width and tile height as signed bytes, one skipped
			// byte, then cellCount bytes for layer 0 followed by cellCount bytes for layer 1.
			mapw = dis.readByte();
			maph = dis.readByte();
			tilew = dis.readByte();
			tileh = dis.readByte();
			// This header byte is read and discarded.
			dis.readByte();
			map = new LevelMap((byte) mapw, (byte) maph, (byte) tilew, (byte) tileh);
			for (byte slot = 0; slot < 2; ++slot) {
				for (int pos = 0; pos < map.getCellCount(); ++pos) {

					map.setCell(slot, pos, dis.readByte());
				}
			}

			dis.close();
		} catch (Exception ex) {
			// A missing resource, a short file or bad dimensions all end here and give null.
			ex.printStackTrace();
			return null;
		}
		return map;
	}

}

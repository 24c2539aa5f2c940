package com.valdario.android.sheadspreet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The table of data.  Cells are stored sparsely, keyed by string coordinates,
 * and are additionally indexed by row and by column.
 * <p>
 * Cell objects may be retrieved by either integer or string coordinates.
 */
public class Table {

	/**
	 * An array of letter characters for representing column names in the application.
	 *
	 * Note: columnToAlpha() combines these into one- or two-letter headers (A..ZZ), i.e. up to 702 columns.
	 */
	protected final static String[] mColHeaderNames = new String[]{
			"A",
			"B",
			"C",
			"D",
			"E",
			"F",
			"G",
			"H",
			"I",
			"J",
			"K",
			"L",
			"M",
			"N",
			"O",
			"P",
			"Q",
			"R",
			"S",
			"T",
			"U",
			"V",
			"W",
			"X",
			"Y",
			"Z"
	};


	////////
	////////
	//// Members
	////////
	////////

	/**
	 * The UI element that will display the spreadsheet.
	 */
	private SpreadSheetActivity mOwner = null;

	/**
	 * Placeholder cells standing for whole rows, keyed by row ordinal.
	 */
	private Map<Integer, Cell> mRowPlaceholders = new HashMap<Integer, Cell>();

	/**
	 * Placeholder cells standing for whole columns, keyed by column ordinal.
	 */
	private Map<Integer, Cell> mColPlaceholders = new HashMap<Integer, Cell>();

	/**
	 * Storage of all the table's cells, indexed by string coordinates.
	 */
	private Map<String, Cell> mTable = new HashMap<String, Cell>();

	/**
	 * Storage of all the table's cells, indexed by row ordinal.
	 * There is a TreeSet for every row and so all cells in a row are sorted by column.
	 */
	private TreeMap<Integer, TreeSet<Cell>> mRows = new TreeMap<Integer, TreeSet<Cell>>();

	/**
	 * Storage of all the table's cells, indexed by column ordinal.
	 * There is a TreeSet for every column and so all cells in a column are sorted by row.
	 */
	private TreeMap<Integer, TreeSet<Cell>> mCols = new TreeMap<Integer, TreeSet<Cell>>();

	/**
	 * A hash map of string formatted coordinates for otherwise empty cells.
	 * The map keys are the string coordinates and the values are sets of depender cells,
	 * ie, the cells that are dependent on the empty cell.
	 */
	protected Map<String, HashSet<Cell>> mEmptyCellDependers = new HashMap<String, HashSet<Cell>>();

	/**
	 * A hash map of integer coordinates for rows.
	 * The map keys are the row ordinals and the values are sets of depender cells,
	 * ie, the cells that are dependent on the entire row.
	 */
	protected Map<Integer, HashSet<Cell>> mRowDependers = new HashMap<Integer, HashSet<Cell>>();

	/**
	 * A hash map of integer coordinates for columns.
	 * The map keys are the column ordinals and the values are sets of depender cells,
	 * ie, the cells that are dependent on the entire column.
	 */
	protected Map<Integer, HashSet<Cell>> mColumnDependers = new HashMap<Integer, HashSet<Cell>>();

	/**
	 * The column widths, keyed by column ordinal.
	 */
	protected TreeMap<Integer, Integer> mColWidths = new TreeMap<Integer, Integer>();

	/**
	 * The column widths saved while scale-one mode is active, restored by resetScaleOneColumnWidths().
	 * null represents no saved widths.
	 */
	protected TreeMap<Integer, Integer> mScaleOneColWidths = null;

	// whether the spreadsheet contents were read from an Excel file
	private boolean mOriginatedFromExcel = false;


	////////
	////////
	//// Construction
	////////
	////////

	/**
	 * Constructs an empty Table object.
	 *
	 * @param owner The UI element that will host and display the table
	 */
	public Table(SpreadSheetActivity owner) {
		mOwner = owner;
	}


	/////////
	/////////
	////// Static Convenience member functions
	/////////
	/////////

	/**
	 * Converts the specified column ordinal to an excel-style alpha column header
	 *
	 * @param col The ordinal of the column to be converted
	 *
	 * @return The converted column header
	 */
	public static String columnToAlpha(int col) {
		String s;
		// Negative ordinals become "?" and ordinals of 702 and above become "-". Neither can be
		// converted back to a column.
		if (col < 0) {
			s = "?";
		} else if (col < 26) {
			s = mColHeaderNames[col];
		} else if (col < 702) { // two-letter headers AA..ZZ
			// Two-letter headers start at ordinal 26. col % 26 equals (col - 26) % 26 because 26
			// is a multiple of 26. Examples: 26 gives "AA", 27 gives "AB", 52 gives "BA", and 701
			// gives "ZZ".
			final int colD = (col - 26) / 26;
			final int colM = col % 26;
			s = mColHeaderNames[colD] + mColHeaderNames[colM];
		} else {
			s = "-";
		}
		return s;
	}

	/**
	 * Converts a column header string to the corresponding column ordinal.
	 *
	 * @param colHeader The string representation of the column header name
	 *
	 * @return The ordinal of the column referenced by the given string, or -1 if it isn't a valid header
	 */
	public static int alphaToColumn(String colHeader) {
		int i = -1;
		// "-" is what columnToAlpha() produces past ZZ, so it maps back to -1 rather than to a
		// column. A null header throws NullPointerException here.
		if (!colHeader.equals("-")) {
			String s = colHeader.toUpperCase();

			char c0, c1;
			if (s.length() == 0)
				// nothing to convert
				;
			else if (s.length() == 1) {
				c0 = s.charAt(0);
				if (Character.isLetter(c0)) {
					i = c0 - 'A';
				}
			} else if (s.length() == 2) {
				c0 = s.charAt(0);
				c1 = s.charAt(1);
				if (Character.isLetter(c0) && Character.isLetter(c1)) {
					// This is the inverse of columnToAlpha(). "AA" gives 26 and "ZZ" gives 701.
					// Lowercase input works because of the upper-casing above. Headers of three or
					// more characters, and empty headers, give -1.
					i = 26 + ((c0 - 'A') * 26 + (c1 - 'A'));
				}
			}
		}
		return i;
	}

	/**
	 * Converts a row and column coordinate into a string key for accessing the table's HashMap.
	 *
	 * @param row The row ordinal of the target cell
	 * @param col The column ordinal of the target cell
	 *
	 * @return The string key to use for accessing the target cell in the table's HashMap
	 */
	public static String coordToString(int row, int col) {
		// Rows are 1-based in the key, so (0, 0) becomes "A1" and (9, 27) becomes "AB10".
		return columnToAlpha(col) + Integer.toString(row + 1);
	}

	/**
	 * Sets the owner of this table and of all its cells.
	 *
	 * @param owner The activity that now owns this Table
	 */
	public void setOwner(SpreadSheetActivity owner) {
		mOwner = owner;
		final Iter iter = getIter();
		while (iter.hasNext()) {
			final Cell cell = iter.next();
			// Iter.next() returns null when it fails, so null entries are skipped instead of
			// dereferenced.
			if (cell != null)
				cell.setOwner(owner);
		}
	}


	/////////
	/////////
	////// "Special" Methods
	/////////
	/////////

	/**
	 * Creates a non-UI copy of this Table object, including its cells and dependency maps.
	 *
	 * @param logger The logger for stack traces
	 *
	 * @return The newly cloned Table object - it is NOT fed into the UI.
	 */
	public Table cloneTable(Logger logger) {
		Profile profile = new Profile();
		profile.startProfile("addNewUndoHistoryItem_fullTable()");
		profile.profile("begin");
		Table cloneTable = null;
		try {
			cloneTable = new Table(mOwner);
			cloneTable.mColWidths = (TreeMap<Integer, Integer>) mColWidths.clone();
			cloneTable.mScaleOneColWidths = (mScaleOneColWidths != null) ? (TreeMap<Integer, Integer>) mScaleOneColWidths.clone() : null;
			final Iter iter = getIter();
			while (iter.hasNext()) {
				Cell copyFrom = iter.next();
				if (copyFrom != null) {
					Cell clone = copyFrom.clone(cloneTable);
					// Cleared before putCell(), so addCell() sees an inactive cell and does not
					// ask the owner to update row heights for a table that isn't displayed.
					clone.setIsActiveTable(false);
					clone.setFrameOff();
					clone.setDependerBG(false);
					clone.setFocus(false);

					cloneTable.putCell(clone);

				}
			}
			// Cells must be put into the clone before this call, because setDependers() swaps each
			// depender for the cell at the same coordinates in the clone; a depender whose
			// coordinates hold no cell yet would be dropped.
			cloneTable.setDependers(getEmptyCellDependers(), getRowDependers(), getColumnDependers());
		} catch (final OutOfMemoryError e) {
			profile.profile("end");
			profile.stopProfile();
			Write.dumpStackTrace(e, logger, "Tbl");
			mOwner.showError("Ran out of memory while cloning table to undo buffer. Undo will not be possible.");
		} catch (Exception e) {
			profile.profile("end");
			profile.stopProfile();
			Write.dumpStackTrace(e, logger, "Tbl");
			mOwner.showExceptionError("Exception error occurred while cloning table to undo buffer.", e);
		}
		profile.profile("end");
		profile.stopProfile();

		// On an error, the failure is reported and whatever was built so far is returned: null if
		// the constructor failed, otherwise a Table that may hold only some of the cells and no
		// dependers.
		return cloneTable;
	}

	/**
	 * Clear all the cells from the table.
	 */
	public void clear() {
		mTable.clear();
		mRows.clear();
		mCols.clear();
		mRowPlaceholders.clear();
		mColPlaceholders.clear();
	}

	/**
	 * Rebuilds this table's dependency maps from another table's maps,
	 * replacing each depender with the cell at the same coordinates in this table.
	 *
	 * @param oldEmptyCellDependers The other table's empty cell dependers
	 * @param oldRowDependers The other table's row dependers
	 * @param oldColumnDependers The other table's column dependers
	 */
	public void setDependers(Map<String, HashSet<Cell>> oldEmptyCellDependers,
			Map<Integer, HashSet<Cell>> oldRowDependers, Map<Integer, HashSet<Cell>> oldColumnDependers) {
		// Any previous dependency entries of this table are discarded. A key is kept even if none
		// of its dependers has a counterpart here, in which case it maps to an empty set.
		mEmptyCellDependers.clear();
		mRowDependers.clear();
		mColumnDependers.clear();

		Iterator<String> iter0 = oldEmptyCellDependers.keySet().iterator();
		while (iter0.hasNext()) {
			final String coordStr = iter0.next();

			final HashSet<Cell> newDependers = new HashSet<Cell>();
			mEmptyCellDependers.put(coordStr, newDependers);

			final HashSet<Cell> oldDependers = oldEmptyCellDependers.get(coordStr);
			for (Cell oldDepender : oldDependers) {
				final int[] coord = oldDepender.getCoord();
				// Dependers are matched by position only, so this table's cells must already be in
				// place before this runs.
				final Cell newDepender = getCell(coord[0], coord[1], false);
				if (newDepender != null)
					newDependers.add(newDepender);
			}
		}

		Iterator<Integer> iter1 = oldRowDependers.keySet().iterator();
		while (iter1.hasNext()) {
			final Integer row = iter1.next();

			final HashSet<Cell> newDependers = new HashSet<Cell>();
			mRowDependers.put(row, newDependers);

			final HashSet<Cell> oldDependers = oldRowDependers.get(row);
			for (Cell oldDepender : oldDependers) {
				final int[] coord = oldDepender.getCoord();
				final Cell newDepender = getCell(coord[0], coord[1], false);
				if (newDepender != null)
					newDependers.add(newDepender);
			}
		}

		Iterator<Integer> iter2 = oldColumnDependers.keySet().iterator();
		while (iter2.hasNext()) {
			final Integer col = iter2.next();

			final HashSet<Cell> newDependers = new HashSet<Cell>();
			mColumnDependers.put(col, newDependers);

			final HashSet<Cell> oldDependers = oldColumnDependers.get(col);
			for (Cell oldDepender : oldDependers) {
				final int[] coord = oldDepender.getCoord();
				final Cell newDepender = getCell(coord[0], coord[1], false);
				if (newDepender != null)
					newDependers.add(newDepender);
			}
		}
	}

	/**
	 * Returns the map of string formatted coordinates for otherwise empty cells.
	 * The map keys are the string coordinates and the values are sets of depender cells,
	 * ie, the cells that are dependent on the empty cell.
	 *
	 * @return The map of string formatted coordinates for otherwise empty cells
	 */
	public Map<String, HashSet<Cell>> getEmptyCellDependers() {
		// This is the live map; changes made through it affect this table directly.
		return mEmptyCellDependers;
	}

	/**
	 * Returns the set of cells with expressions that depend on the specified cell.
	 * (The dependee cell need not exist or contain a formula.)
	 *
	 * @param dependeeRow The row ordinal of the target cell
	 * @param dependeeCol The column ordinal of the target cell
	 *
	 * @return The set of dependers on the specified cell
	 */
	public HashSet<Cell> getEmptyCellDependers(int dependeeRow, int dependeeCol) {
		final String coordStr = coordToString(dependeeRow, dependeeCol);
		// Returns null when nothing has been registered for that position.
		return mEmptyCellDependers.get(coordStr);
	}

	/**
	 * Returns the map of row dependers.
	 * The map keys are the row ordinals and the values are sets of depender cells,
	 * ie, the cells that are dependent on the entire row.
	 *
	 * @return The map of row dependers
	 */
	public Map<Integer, HashSet<Cell>> getRowDependers() {
		return mRowDependers;
	}

	/**
	 * Returns the set of cells with expressions that depend on the specified row.
	 * (The dependee row need not contain any cell or formula.)
	 *
	 * @param dependeeRow The row ordinal of the target row
	 *
	 * @return The set of dependers on the specified row
	 */
	public HashSet<Cell> getRowDependers(int dependeeRow) {
		return mRowDependers.get(dependeeRow);
	}

	/**
	 * Returns the map of column dependers.
	 * The map keys are the column ordinals and the values are sets of depender cells,
	 * ie, the cells that are dependent on the entire column.
	 *
	 * @return The map of column dependers
	 */
	public Map<Integer, HashSet<Cell>> getColumnDependers() {
		return mColumnDependers;
	}

	/**
	 * Returns the set of cells with expressions that depend on the specified column.
	 * (The dependee column need not contain any cell or formula.)
	 *
	 * @param dependeeCol The col ordinal of the target column
	 *
	 * @return The set of dependers on the specified column
	 */
	public HashSet<Cell> getColumnDependers(int dependeeCol) {
		return mColumnDependers.get(dependeeCol);
	}

	/**
	 * Gets the TreeMap of column widths.
	 *
	 * @return The TreeMap of column widths
	 */
	public TreeMap<Integer, Integer> getColWidths() {
		return mColWidths;
	}

	/**
	 * Gets the TreeMap of scaleOne column widths.
	 *
	 * @return The TreeMap of scaleOne column widths
	 */
	public TreeMap<Integer, Integer> getScaleOneColWidths() {
		return mScaleOneColWidths;
	}

	/**
	 * Gets an array of the integer column ordinal keys embedded in the column width data
	 *
	 * @return An array of the integer column ordinal keys
	 */
	public Integer[] getColWidthsKeySet() {
		return mColWidths.keySet().toArray(new Integer[mColWidths.keySet().size()]);
	}

	/**
	 * Initializes the column widths TreeMap.
	 * If a TreeMap is specified, it is cloned into the column widths.
	 * Otherwise the existing column widths are cleared, or a new empty TreeMap is allocated.
	 * All widths are then clamped to the min/max column width preferences.
	 *
	 * @param numCols The number of columns (not used)
	 * @param colWidths The TreeMap of column widths, or null
	 */
	public void initColWidths(int numCols, TreeMap<Integer, Integer> colWidths) {
		if (colWidths != null)
			mColWidths = (TreeMap<Integer, Integer>) colWidths.clone();
		else if (mColWidths != null) {
			mColWidths.clear();
		} else {
			mColWidths = new TreeMap<Integer, Integer>();
		}

		// clamp the widths to the current min/max preferences
		final Integer[] colWidthKeys = getColWidthsKeySet();
		// Widths are only clamped here; columns with no entry stay without one.
		for (int col : colWidthKeys) {
			try {
				if (mColWidths.get(col) < PreferencesActivity.mMinColWidth)
					mColWidths.put(col, PreferencesActivity.mMinColWidth);
				if (mColWidths.get(col) > PreferencesActivity.mMaxColWidth)
					mColWidths.put(col, PreferencesActivity.mMaxColWidth);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Initializes the scaleOne column widths TreeMap with a copy of the given widths.
	 *
	 * @param scaleOneColWidths The TreeMap of column widths.
	 *
	 * @return The new scaleOne column widths
	 */
	public TreeMap<Integer, Integer> initScaleOneColumnWidths(TreeMap<Integer, Integer> scaleOneColWidths) {
		// A copy is kept, so later changes to the caller's map don't affect the saved widths. A
		// null argument throws NullPointerException.
		mScaleOneColWidths = (TreeMap<Integer, Integer>) scaleOneColWidths.clone();
		return mScaleOneColWidths;
	}

	/**
	 * Restores the saved scaleOne column widths as the column widths and clears the saved set.
	 */
	public void resetScaleOneColumnWidths() {
		if (mScaleOneColWidths != null) {
			// The saved map itself becomes the column widths, not a copy. The map returned earlier
			// by initScaleOneColumnWidths() is therefore now the live column width map.
			mColWidths = mScaleOneColWidths;
			mScaleOneColWidths = null;
		}
	}

	/**
	 * Set the width of an individual column
	 *
	 * @param col The ordinal of the column to be updated
	 * @param width The new width value
	 */
	public void setColumnWidth(int col, int width) {
		mColWidths.put(col, width);
	}

	/**
	 * Removes the widths of columns beyond the table's last column
	 * and clamps the remaining widths to the min/max column width preferences.
	 */
	public void fillOutColWidths() {
		if (mColWidths == null)
			mColWidths = new TreeMap<Integer, Integer>();

		// getNumCols() counts column placeholders, since they are stored in mCols.
		final int numCols = getNumCols();
		final ArrayList<Integer> colsToRemove = new ArrayList<Integer>();

		{
			final Iterator<Integer> iter = mColWidths.keySet().iterator();
			while (iter.hasNext()) {
				int col = iter.next();
				if (col >= numCols)
					colsToRemove.add(col);
				else {
					if (mColWidths.get(col) < PreferencesActivity.mMinColWidth)
						mColWidths.put(col, PreferencesActivity.mMinColWidth);
					if (mColWidths.get(col) > PreferencesActivity.mMaxColWidth)
						mColWidths.put(col, PreferencesActivity.mMaxColWidth);
				}
			}
		}
		// Removal is deferred to here because removing map entries while iterating its keySet
		// would throw ConcurrentModificationException. Replacing a value with put() on an existing
		// key, as above, is not a structural change and is allowed. For example, with widths for
		// columns 0..5 and getNumCols() returning 4, columns 4 and 5 are dropped.
		for (int col : colsToRemove)
			mColWidths.remove(col);
	}


	/////////
	/////////
	//// Depender Methods
	/////////
	/////////

	/**
	 * Add a dependency entry for this table
	 *
	 * @param dependeeRow The target row of the depender addition
	 * @param dependeeCol The target column of the depender addition
	 * @param depender The depender to be added
	 */
	public void addDepender(int dependeeRow, int dependeeCol, Cell depender) {
		// 3 possible configurations of arguments:
		// row -1 = column, column -1 = row, otherwise a single dependee cell
		if (dependeeRow == -1) { // column
			// The row test comes first, so (-1, -1) is filed as a column dependency under key -1.
			HashSet<Cell> dependers = mColumnDependers.get(dependeeCol);
			if (dependers == null) {
				dependers = new HashSet<Cell>();
				mColumnDependers.put(dependeeCol, dependers);
			}
			if (!dependers.contains(depender))
				dependers.add(depender);
		} else if (dependeeCol == -1) { // row
			HashSet<Cell> dependers = mRowDependers.get(dependeeRow);
			if (dependers == null) {
				dependers = new HashSet<Cell>();
				mRowDependers.put(dependeeRow, dependers);
			}
			if (!dependers.contains(depender))
				dependers.add(depender);
		} else { // dependee
			String coordStr = coordToString(dependeeRow, dependeeCol);
			HashSet<Cell> dependers = mEmptyCellDependers.get(coordStr);
			if (dependers == null) {
				dependers = new HashSet<Cell>();
				mEmptyCellDependers.put(coordStr, dependers);
			}
			if (!dependers.contains(depender))
				dependers.add(depender);
		}
	}

	/**
	 * Remove a dependency entry for this table
	 *
	 * @param dependeeRow The target row of the depender removal
	 * @param dependeeCol The target column of the depender removal
	 * @param depender The depender to be removed
	 */
	public void removeDepender(int dependeeRow, int dependeeCol, Cell depender) {
		// 3 possible configurations of arguments:
		// row -1 = column, column -1 = row, otherwise a single dependee cell
		if (dependeeRow == -1) { // column
			// Sets emptied by removal stay in the map. Removing a depender that was never added
			// does nothing.
			HashSet<Cell> dependers = mColumnDependers.get(dependeeCol);
			if (dependers != null) {
				dependers.remove(depender);
			}
		} else if (dependeeCol == -1) { // row
			HashSet<Cell> dependers = mRowDependers.get(dependeeRow);
			if (dependers != null) {
				dependers.remove(depender);
			}
		} else { // dependee
			String coordStr = coordToString(dependeeRow, dependeeCol);
			HashSet<Cell> dependers = mEmptyCellDependers.get(coordStr);
			if (dependers != null) {
				dependers.remove(depender);
			}
		}
	}

	/**
	 * Shifts the keys of the dependency maps after rows or columns have been inserted or deleted.
	 * Keys at or beyond the affected row (column) are moved by deltaV (deltaH), clamped at 0.
	 *
	 * @param affectedRow The first affected row
	 * @param affectedCol The first affected column
	 * @param deltaV The row shift
	 * @param deltaH The column shift
	 */
	public void expandShrinkFormulaDependencies(int affectedRow, int affectedCol, int deltaV, int deltaH) {
		// New maps are built instead of rekeying in place, so a shifted key can't overwrite an
		// entry that hasn't been visited yet. For example, deleting one row at affectedRow 3
		// (deltaV -1) moves key 5 to 4 and leaves key 2 unchanged. The depender sets themselves
		// are carried over, not copied.
		final Map<String, HashSet<Cell>> newEmptyCellDependers = new HashMap<String, HashSet<Cell>>();
		final Map<Integer, HashSet<Cell>> newRowDependers = new HashMap<Integer, HashSet<Cell>>();
		final Map<Integer, HashSet<Cell>> newColumnDependers = new HashMap<Integer, HashSet<Cell>>();

		{
			Iterator<String> iter = mEmptyCellDependers.keySet().iterator();
			while (iter.hasNext()) {
				String coordStr = iter.next();
				final HashSet<Cell> dependers = mEmptyCellDependers.get(coordStr);
				// Formula.parseCellToken() returns a row/column pair, and the row is shifted only
				// if it lies at or beyond affectedRow. A shift below zero is clamped to 0.
				int[] coord = Formula.parseCellToken(coordStr);
				if ((deltaV != 0) && (coord[0] >= affectedRow)) {
					coord[0] += deltaV;
					if (coord[0] < 0)
						coord[0] = 0;
				}

				if ((deltaH != 0) && (coord[1] >= affectedCol)) {
					coord[1] += deltaH;
					if (coord[1] < 0)
						coord[1] = 0;
				}

				coordStr = coordToString(coord[0], coord[1]);
				newEmptyCellDependers.put(coordStr, dependers);
			}
		}

		{
			Iterator<Integer> iter = mRowDependers.keySet().iterator();
			while (iter.hasNext()) {
				Integer row = iter.next();
				final HashSet<Cell> dependers = mRowDependers.get(row);
				// Only keys at or beyond affectedRow move. Keys before the change keep their
				// ordinal.
				if ((deltaV != 0) && (row >= affectedRow)) {
					row += deltaV;
					if (row < 0)
						row = 0;
				}
				newRowDependers.put(row, dependers);
			}
		}

		{
			Iterator<Integer> iter = mColumnDependers.keySet().iterator();
			while (iter.hasNext()) {
				Integer col = iter.next();
				final HashSet<Cell> dependers = mColumnDependers.get(col);
				if ((deltaH != 0) && (col >= affectedCol)) {
					col += deltaH;
					if (col < 0)
						col = 0;
				}
				newColumnDependers.put(col, dependers);
			}
		}

		mEmptyCellDependers = newEmptyCellDependers;
		mRowDependers = newRowDependers;
		mColumnDependers = newColumnDependers;
	}

	public boolean getOriginatedFromExcel() {
		return mOriginatedFromExcel;
	}

	public void setOriginatedFromExcel(boolean originatedFromExcel) {
		mOriginatedFromExcel = originatedFromExcel;
	}


	/////////
	/////////
	//// Accessing/iterating cells
	/////////
	/////////

	/**
	 * Debug hook; does nothing.
	 */
	public void DEBUGverifyCellRowCols() {
	}

	/**
	 * Get the number of cells present in the Table.
	 *
	 * @return Number of cells currently in the Table
	 */
	public int getNumCells() {
		return mTable.size();
	}


	/**
	 * Get the number of rows present in the Table
	 * 
	 * @return Number of rows currently in the Table
	 */
	public int getNumRows() {
		// This is the highest occupied row plus one, not a count. For example, rows {0, 7} give 8.
		// Row placeholders are stored in mRows too, so they count here.
		return (mRows.isEmpty()) ? 0 : (mRows.lastKey() + 1);
	}


	/**
	 * Get the number of columns present in the Table
	 * 
	 * @return Number of columns currently in the Table
	 */
	public int getNumCols() {
		// Like getNumRows(), this is the highest occupied column plus one.
		return (mCols.isEmpty()) ? 0 : (mCols.lastKey() + 1);
	}

	/**
	 * Retrieve a Cell object based on the given string coordinates
	 *
	 * @param key String coordinates of the requested Cell
	 *
	 * @return The requested Cell, or null if none exists
	 */
	public Cell getCell(String key) {
		return mTable.get(key);
	}

	/**
	 * Retrieve a row placeholder Cell object based on the given row
	 *
	 * @param row The row of the requested Cell
	 *
	 * @return The row placeholder Cell at the requested position
	 */
	private Cell getRowPlaceholderCell(int row) {
		if (!mRowPlaceholders.containsKey(row)) {
			final Cell placeholder = new Cell(mOwner, row, -1);
			mRowPlaceholders.put(row, placeholder);
			// The placeholder sits in the row's sorted set alongside the data cells, so it is
			// visited by RowIter and counted by getNumRows().
			final TreeSet<Cell> cells = getRow(row, true);
			cells.add(placeholder);
		}
		return mRowPlaceholders.get(row);
	}

	/**
	 * Retrieve a column placeholder Cell object based on the given column
	 *
	 * @param col The column of the requested Cell
	 *
	 * @return The column placeholder Cell at the requested position
	 */
	private Cell getColumnPlaceholderCell(int col) {
		if (!mColPlaceholders.containsKey(col)) {
			final Cell placeholder = new Cell(mOwner, -1, col);
			mColPlaceholders.put(col, placeholder);
			final TreeSet<Cell> cells = getCol(col, true);
			cells.add(placeholder);
		}
		return mColPlaceholders.get(col);
	}

	private TreeSet<Cell> getRow(int row, boolean createIfNeeded) {
		TreeSet<Cell> cells = mRows.get(row);
		if ((cells == null) && createIfNeeded) {
			// The set is ordered by the comparator, and a TreeSet treats cells the comparator
			// ranks equal as one element.
			cells = new TreeSet<Cell>(new Cell.CellColIncComparator());
			mRows.put(row, cells);
		}
		return cells;
	}

	private TreeSet<Cell> getCol(int col, boolean createIfNeeded) {
		TreeSet<Cell> cells = mCols.get(col);
		if ((cells == null) && createIfNeeded) {
			cells = new TreeSet<Cell>(new Cell.CellRowIncComparator());
			mCols.put(col, cells);
		}
		return cells;
	}

	/**
	 * Provides a simple iterator for walking over the table's cells.
	 */
	public Iter getIter() {
		return new Iter(this);
	}

	/**
	 * Retrieves the keyset containing the string coordinates of the Table's cells.
	 *
	 * @return The Table's cell's string coordinates keyset
	 */
	public String[] getKeySet() {
		return mTable.keySet().toArray(new String[mTable.keySet().size()]);
	}

	/**
	 * Provides a simple iterator for walking over the table's cells in the same row.
	 *
	 * @param row The row ordinal of the iteration.
	 *
	 * @return An initialized row iterator
	 */
	public RowIter getRowIter(int row) {
		return new RowIter(this, row);
	}

	/**
	 * Provides a simple iterator for walking over the table's cells in the same column.
	 *
	 * @param col The column ordinal of the iteration.
	 *
	 * @return An initialized column iterator
	 */
	public ColIter getColIter(int col) {
		return new ColIter(this, col);
	}

	/**
	 * Adds the specified cell to the table's cell map and its row and column sets.
	 * Dependers are not updated here.
	 *
	 * @param cell The cell to be added to the table.
	 */
	private void addCell(Cell cell) {
		final int[] coord = cell.getCoord();

		// A cell is indexed in three places: by key, by row and by column. Every removal or move
		// has to update all three.
		mTable.put(coordToString(coord[0], coord[1]), cell);
		final TreeSet<Cell> cells = getRow(coord[0], true);
		cells.add(cell);
		getCol(coord[1], true).add(cell);

		// Row heights are refreshed only for cells of the displayed table.
		if (cell.getIsActiveTable()) {
			mOwner.updateRowHeights();
		}

	}

	/** Creates a new cell, according to the given row and column, and hooks up the dependers waiting on its position */
	private Cell createCell(int row, int col) {
		final Cell cell = new Cell(mOwner, row, col);

		// dependers registered on this position while it was empty move to the new cell
		final String coordStr = coordToString(row, col);
		final HashSet<Cell> dependers = mEmptyCellDependers.get(coordStr);
		if (dependers != null) {
			for (Cell depender : dependers)
				cell.addDepender(depender);
		}
		// The position is no longer empty, so its entry leaves the empty-cell map. Row and column
		// dependers stay in their maps because they also cover any later cell in that row or
		// column.
		mEmptyCellDependers.remove(coordStr);

		// dependers on the whole row or column also depend on the new cell
		final HashSet<Cell> rowDependers = mRowDependers.get(row);
		if (rowDependers != null) {
			for (Cell depender : rowDependers)
				cell.addDepender(depender);
		}
		final HashSet<Cell> colDependers = mColumnDependers.get(col);
		if (colDependers != null) {
			for (Cell depender : colDependers)
				cell.addDepender(depender);
		}

		// Dependers are attached before the cell is indexed, so by the time it appears in the
		// table its depender list is complete.
		this.addCell(cell);

		return cell;
	}

	/**
	 * Gets the specified cell.
	 *
	 * @param row The row ordinate of the desired cell;
	 * negative with a non-negative column indicates a column placeholder
	 * @param col The col ordinate of the desired cell;
	 * negative with a non-negative row indicates a row placeholder
	 * @param createIfNeeded Whether a data cell should be created if it doesn't exist yet
	 *
	 * @return The requested cell, or null if none exists (and none was created)
	 *
	 * Synchronized, so that the formula cleaner and a table build asking for the same empty
	 * position both get the one cell that is created there.
	 */
	public synchronized Cell getCell(int row, int col, boolean createIfNeeded) {
		Cell cell = null;

		// Placeholders are created on first request whatever createIfNeeded says. They go into the
		// row or column set but never into mTable, so RowIter and ColIter visit them while Iter
		// and getNumCells() don't.
		if (row < 0 && col >= 0) {
			// placeholder for a whole column
			cell = getColumnPlaceholderCell(col);
		} else if (row >= 0 && col < 0) {
			// placeholder for a whole row
			cell = getRowPlaceholderCell(row);
		} else if (row >= 0 && col >= 0) {
			// a data cell
			cell = getCell(coordToString(row, col));
			if (cell == null && createIfNeeded) {
				cell = createCell(row, col);
			}
		}
		// both negative: no cell
		return cell;
	}

	/**
	 * Adds the specified cell to this table at the cell's current position.
	 * No existing cell at that position is checked for, and dependers are not updated.
	 *
	 * @param cell The cell to be added
	 */
	public void putCell(Cell cell) {
		cell.getCoord();
		this.addCell(cell);
	}

	/**
	 * Directly relocate the specified cell to a new place in the table
	 *
	 * @param cell The cell to be moved
	 * @param newRow The new row ordinal for the cell
	 * @param newCol The new column ordinal for the cell
	 */
	public void moveCell(Cell cell, int newRow, int newCol) {
		final int[] oldCoord = cell.getCoord();
		// The old key has to be built from the coordinates read before setRowCol(), because the
		// key is derived from the cell's position. Any cell already keyed at the destination is
		// replaced in mTable.
		mTable.remove(coordToString(oldCoord[0], oldCoord[1]));

		// The sorted row and column sets are ordered by the cell's position, so the cell leaves
		// both sets before its position changes and rejoins them afterwards.
		TreeSet<Cell> cells = getRow(oldCoord[0], false);
		cells.remove(cell);
		if (cells.isEmpty())
			mRows.remove(oldCoord[0]);
		cells = getCol(oldCoord[1], false);
		cells.remove(cell);
		if (cells.isEmpty())
			mCols.remove(oldCoord[1]);

		cell.setRowCol(newRow, newCol);
		mTable.put(coordToString(newRow, newCol), cell);
		getRow(newRow, true).add(cell);
		getCol(newCol, true).add(cell);

		if (cell.getIsActiveTable()) {
			mOwner.updateRowHeights();
		}
	}

	/**
	 * Remove the specified cell from the table
	 *
	 * @param cell The cell to be removed
	 */
	public void removeCell(Cell cell) {
		if (cell != null) {
			final int[] coord = cell.getCoord();

			mTable.remove(coordToString(coord[0], coord[1]));

			TreeSet<Cell> cells = getRow(coord[0], false);
			if (cells != null) {
				cells.remove(cell);
				// Empty row and column sets are dropped so that getNumRows() and getNumCols(),
				// which use lastKey(), shrink when the last row or column empties. Row heights are
				// refreshed only when a whole row disappears.
				if (cells.isEmpty()) {
					mRows.remove(coord[0]);

					if (cell.getIsActiveTable()) {
						mOwner.updateRowHeights();
					}
				}
			}
			cells = getCol(coord[1], false);
			if (cells != null) {
				cells.remove(cell);
				if (cells.isEmpty())
					mCols.remove(coord[1]);
			}
		}
	}

	/**
	 * Remove the cell at the specified row and column
	 *
	 * @param row The row ordinal of the cell to be removed
	 * @param col The column ordinal of the cell to be removed
	 */
	public void removeCell(int row, int col) {
		// A negative row or column here selects a placeholder, which gets created if it doesn't
		// exist yet and is then removed.
		final Cell cell = getCell(row, col, false);
		if (cell != null)
			removeCell(cell);
	}


	//
	// Iter Members
	//
	/**
	 * A simple iterator over the cells of one column.
	 */
	public class ColIter {
		Table mTable = null;
		Iterator<Cell> mIter = null;

		/**
		 * Construct a ColIter object, the cell iterator for all the cells in the specified column.
		 * Cells are iterated over in order of increasing row value.
		 *
		 * @param table The table to be iterated over
		 * @param col The column to iterate over
		 */
		ColIter(Table table, int col) {
			mTable = table;
			// Column placeholders are in this set, so they are visited along with the data cells.
			TreeSet<Cell> cells = mTable.mCols.get(col);
			if (cells != null) {
				mIter = cells.iterator();
			} else
				mIter = null;
		}

		/**
		 * Checks if the iteration has more cells
		 *
		 * @return Whether or not the iteration has more cells
		 */
		boolean hasNext() {
			return mIter != null ? mIter.hasNext() : false;
		}

		/**
		 * Get the next cell in the iteration, or return null if invalid
		 *
		 * @return The iteration's next cell
		 */
		Cell next() {
			Cell cell = null;
			try {
				// Both an exhausted iteration and an empty column (mIter null) end up here, and
				// both return null.
				cell = mIter.next();
			} catch (Exception e) {
			}
			return cell;
		}
	}

	/**
	 * A simple iterator over all of a Table's cells.
	 */
	public class Iter {
		Table mTable = null;
		Iterator<String> mIter = null;

		/**
		 * Construct an Iter object, the cell iterator for all cells in the table.
		 *
		 * @param table The table to be iterated over
		 */
		Iter(Table table) {
			mTable = table;
			try {
				mIter = mTable.mTable.keySet().iterator();
			} catch (Exception e) {
				mIter = null;
			}
		}

		/**
		 * Checks if the iteration has more cells
		 *
		 * @return Whether or not the iteration has more cells
		 */
		boolean hasNext() {
			return mIter != null ? mIter.hasNext() : false;
		}

		/**
		 * Get the next cell in the iteration, or return null if invalid
		 *
		 * @return The iteration's next cell
		 */
		Cell next() {
			Cell cell = null;
			try {
				// The key iterator is live on mTable. Adding or removing cells during an iteration
				// makes this throw; the exception is swallowed and null is returned, which is why
				// callers check each cell for null.
				cell = mTable.getCell(mIter.next());
			} catch (Exception e) {
			}
			return cell;
		}
	}

	/**
	 * A simple iterator over the cells of one row.
	 */
	public class RowIter {
		Table mTable = null;
		Iterator<Cell> mIter = null;

		/**
		 * Construct a RowIter object, the cell iterator for all the cells on the specified row.
		 * Cells are iterated over in order of increasing col value.
		 *
		 * @param table The table to be iterated over
		 * @param row The row to iterate over
		 */
		RowIter(Table table, int row) {
			mTable = table;
			// Row placeholders are in this set, so they are visited along with the data cells.
			TreeSet<Cell> cells = mTable.mRows.get(row);
			if (cells != null) {
				mIter = cells.iterator();
			} else
				mIter = null;
		}

		/**
		 * Checks if the iteration has more cells
		 *
		 * @return Whether or not the iteration has more cells
		 */
		boolean hasNext() {
			return mIter != null ? mIter.hasNext() : false;
		}

		/**
		 * Get the next cell in the iteration, or return null if invalid
		 *
		 * @return The iteration's next cell
		 */
		Cell next() {
			Cell cell = null;
			try {
				// Both an exhausted iteration and an empty row (mIter null) end up here, and both
				// return null.
				cell = mIter.next();
			} catch (Exception e) {
			}
			return cell;
		}
	}
}

/*
 * End-to-end tests of SpreadSheetActivity: each test opens a new table, or a file it writes into
 * mTables and then taps in TableListActivity. It types entries, leaves the cell, and checks what
 * cells show. Display values are read by drawing the window and then polling until worker threads
 * have produced the expected text. Saving happens through Back or the Save menu item, and tests
 * wait on Write.getCurrentlyWritingFile() before reading the file. Tests that change static
 * PreferencesActivity fields or the default time zone restore them in finally, because later tests
 * read the same statics.
 */
package com.valdario.android.sheadspreet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The spreadsheet's jobs, driven from the table list as a user does. */
public class SpreadsheetTest extends AppTest {

	/** Draws the screen as the device does; drawing a dirty formula cell asks for its value. */
	static String shown(SpreadSheetActivity ssa, int row, int col) {
		View root = ssa.getWindow().getDecorView();
		// The window must already be laid out; Bitmap.createBitmap throws if the width or height
		// is 0.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		Cell cell = ssa.getTable().getCell(row, col, false);
		// An absent cell counts as showing the empty string.
		return cell == null ? "" : cell.getDisplayStr(false);
	}

	/** Lets the worker threads run until the cell shows the text (at most 20 s). */
	static void expectShown(SpreadSheetActivity ssa, int row, int col, String text) throws Exception {
		// The deadline is wall-clock time, because the work runs on real threads as well as the
		// idled looper.
		long end = System.currentTimeMillis() + 20000;
		while (!text.equals(shown(ssa, row, col)) && System.currentTimeMillis() < end) {
			// Alternates looper idling with a real sleep, so posted UI work and background threads
			// both get to advance.
			idleFor(50);
			Thread.sleep(20);
		}
		// On timeout the failure message names the cell through Table.coordToString.
		assertEquals(Table.coordToString(row, col), text, shown(ssa, row, col));
	}

	static Cell cell(SpreadSheetActivity ssa, int row, int col) {
		return ssa.getTable().getCell(row, col, false);
	}

	static String name(SpreadSheetActivity ssa) {
		return ((EditText) ssa.findViewById(R.id.tableName)).getText().toString();
	}

	static String write(File tables, String filename, String content) throws Exception {
		write(new File(tables, filename), content);
		return filename;
	}

	static String read(File tables, String filename) throws Exception {
		return read(new File(tables, filename));
	}

	/** Taps the table's row in the table list and waits until the file is read and shown. */
	static SpreadSheetActivity openFromList(String table, String ffv) throws Exception {
		// A freshly built list shows the files currently in mTables.
		TableListActivity list = Robolectric.buildActivity(TableListActivity.class).setup().get();
		int position = 0;
		// Matches both the table name and the ffv column; the scan has no stop at the end, so the
		// entry must exist.
		while (!((Map<?, ?>) list.getListAdapter().getItem(position)).get("tableName").equals(table)
				|| !((Map<?, ?>) list.getListAdapter().getItem(position)).get("ffv").equals(ffv))
			position++;
		shadowOf(list.getListView()).performItemClick(position);
		final SpreadSheetActivity ssa = openStarted(list);
		// The table is ready only when the activity allows UI updates and has at least one cell;
		// the extra 500 ms lets remaining posted work finish.
		idleUntil(() -> ssa.mPermissionToUpdateUI && ssa.getTable().getNumCells() > 0);
		idleFor(500);
		return ssa;
	}

	/** Presses Back, which saves, and waits until the activity finishes. */
	static void back(SpreadSheetActivity ssa) throws Exception {
		// Only a key-down is sent; that is enough for the activity to start saving and finishing.
		ssa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Waiting for the writer to stop ensures the file is complete before a test reads it.
		idleUntil(() -> ssa.isFinishing() && !Write.getCurrentlyWritingFile());
	}

	/** Presses OK on the shown dialog whose message holds the text; false if there is none. */
	static boolean acknowledge(String text) {
		// Used inside idleUntil, so the scan repeats until the dialog appears; only showing
		// AlertDialogs are checked.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && shadowOf((AlertDialog) d).getMessage().toString().contains(text)) {
				((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				return true;
			}
		return false;
	}

	@Test
	public void typedEntriesAreRecognisedWhenTheCellIsLeft() throws Exception {
		PreferencesActivity.mDateFormat = 1;	// the date preference "MM/dd/yy" turns dates into formulas
		TimeZone zone = TimeZone.getDefault();
		// A fixed zone keeps date and time rendering independent of the host's zone.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		try {
			SpreadSheetActivity ssa = openNewTable();
			String[] typed = {"hello", "3.10", "$3.5", "12.5%", "1.5e3", "12/25/10", "10:30 PM"};
			for (int row = 0; row < typed.length; row++)
				enter(ssa, row, 0, typed[row]);
			// Tapping another cell leaves the last entry so it is recognised.
			tapCell(ssa, 0, 1);
			assertEquals(Cell.CellType.TEXT, cell(ssa, 0, 0).getCellType());
			// "3.10" becomes the number 3.1; "$3.5" becomes currency shown with two decimals.
			expectShown(ssa, 1, 0, "3.1");
			expectShown(ssa, 2, 0, "$3.50");
			assertEquals(Cell.Format.NUMCURR, cell(ssa, 2, 0).getFormat());
			expectShown(ssa, 3, 0, "12.5%");
			// A percent entry is stored as a fraction: 12.5% becomes 0.125.
			assertEquals(0.125, cell(ssa, 3, 0).getNum(), 1e-12);
			expectShown(ssa, 4, 0, "1.5E3");
			assertEquals(1500, cell(ssa, 4, 0).getNum(), 0);
			// With month first, 12/25/10 becomes DATE(2010,12,25); 10:30 PM becomes TIME(22,30,0),
			// since 12 is added for PM.
			assertEquals("=DATE(2010,12,25)", cell(ssa, 5, 0).getLiteralStr());
			expectShown(ssa, 5, 0, "Dec 25, 2010");
			assertEquals("=TIME(22,30,0)", cell(ssa, 6, 0).getLiteralStr());
			expectShown(ssa, 6, 0, "10:30:00 PM");
		} finally {
			TimeZone.setDefault(zone);
			PreferencesActivity.mDateFormat = 0;
		}
	}

	@Test
	public void formulasEvaluateAndFollowTheCellsTheyReference() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		enter(ssa, 0, 0, "5");
		enter(ssa, 1, 0, "=A1*2");
		enter(ssa, 2, 0, "=A1+0.25");
		enter(ssa, 0, 1, "=SUM(A1:A3)");
		enter(ssa, 1, 1, "=IF(A1>6,\"big\",\"small\")");
		enter(ssa, 2, 1, "=ISBLANK(C1)");
		enter(ssa, 3, 1, "=A1<=A3");
		tapCell(ssa, 5, 5);
		expectShown(ssa, 1, 0, "10.0");	// a product keeps every decimal
		expectShown(ssa, 2, 0, "5.25");	// a sum keeps the most decimals of its terms
		// 5 + 10.0 + 5.25 = 20.25.
		expectShown(ssa, 0, 1, "20.25");
		// 5 is not over 6, so "small"; C1 is empty, so ISBLANK is TRUE; 5 <= 5.25 is TRUE.
		expectShown(ssa, 1, 1, "small");
		expectShown(ssa, 2, 1, "TRUE");
		expectShown(ssa, 3, 1, "TRUE");
		// With A1 = 7: 14.0, 7.25 and 7 + 14.0 + 7.25 = 28.25; 7 > 6 gives "big"; C1 now holds
		// "x", so ISBLANK is FALSE.
		enter(ssa, 0, 0, "7");
		enter(ssa, 0, 2, "x");
		tapCell(ssa, 5, 5);
		expectShown(ssa, 1, 0, "14.0");
		expectShown(ssa, 2, 0, "7.25");
		expectShown(ssa, 0, 1, "28.25");
		expectShown(ssa, 1, 1, "big");
		expectShown(ssa, 2, 1, "FALSE");
	}

	@Test
	public void cyclesUnknownFunctionsAndWrongArgumentCountsAreFlagged() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		// A1 and B1 refer to each other, forming a cycle.
		enter(ssa, 0, 0, "=B1+1");
		enter(ssa, 0, 1, "=A1");
		enter(ssa, 1, 0, "=FOO(1)");
		enter(ssa, 2, 0, "=SQRT(1,2)");
		tapCell(ssa, 5, 5);
		// Each row gives the row, the column, the expected cell type and the index of its text
		// colour in PreferencesActivity.mColors.
		Object[][] flagged = {{0, 0, Cell.CellType.FORMULA_GOOD_CYCLE, PreferencesActivity.COLOR_FORMULA_CYCLED},
				{0, 1, Cell.CellType.FORMULA_GOOD_CYCLE, PreferencesActivity.COLOR_FORMULA_CYCLED},
				{1, 0, Cell.CellType.FORMULA_INVALID_FUNCTION, PreferencesActivity.COLOR_FORMULA_UNKNOWN_FTN},
				{2, 0, Cell.CellType.FORMULA_INVALID_NUM_FTN_ARGS, PreferencesActivity.COLOR_FORMULA_INVALID_NUM_FTN_ARGS}};
		for (Object[] f : flagged) {
			Cell c = cell(ssa, (Integer) f[0], (Integer) f[1]);
			expectShown(ssa, (Integer) f[0], (Integer) f[1], c.getLiteralStr());	// shown as written, not evaluated
			assertEquals(f[2], c.getCellType());
			assertEquals(PreferencesActivity.mColors[(Integer) f[3]], c.getCellAppearance().getTextColor());
		}
		enter(ssa, 0, 1, "1");	// breaking the cycle lets A1 evaluate
		tapCell(ssa, 5, 5);
		// With B1 = 1, A1 = 1 + 1 = 2.
		expectShown(ssa, 0, 0, "2");
	}

	@Test
	public void malformedFormulaIsShownAsTypedAndReportedWhenReopened() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		// A trailing operator with no operand makes the formula ill-formed.
		enter(ssa, 0, 0, "=1+");
		tapCell(ssa, 1, 1);
		expectShown(ssa, 0, 0, "=1+");
		assertEquals(Cell.CellType.FORMULA_BAD, cell(ssa, 0, 0).getCellType());
		assertEquals(PreferencesActivity.mColors[PreferencesActivity.COLOR_FORMULA_ILLFORMED], cell(ssa, 0, 0).getCellAppearance().getTextColor());
		// Back saves the table as Untitled_ffv8.
		back(ssa);
		ssa = openFromList("Untitled", "ffv8");
		assertEquals("=1+", cell(ssa, 0, 0).getLiteralStr());
		// Reopening keeps the literal and warns with a dialog that mentions problematic formulas.
		idleUntil(() -> acknowledge("'problematic' formulas"));
	}

	@Test
	public void saveWritesTheNativeFileAndReopeningRestoresTheTable() throws Exception {
		// 3 rows, 3 columns, widths, scroll y 0 and x 40, rows frozen, columns not; A1 locked, bold,
		// "Number" format with 3 decimals; A2 a formula; C3 italic text.
		write(mTables, "Keep_ffv8_shsp.txt", "8\n3\n3\n150\t80\t90\n0\n40\n1\n0\n"
				+ "0\n0\n1\t7 \t \t3\t0\t0\t1\t0\t24\t1\t0\t0\t1\t1\t \t \t \t \t1,0; \n"
				+ "1\n0\n0\t=A1*2 \t14.0 \t-1\t-1\t0\t0\t0\t24\t1\t0\t0\t2\t0\t4624070917402656768 \t \t \t0,0; \t \n"
				+ "2\n2\n0\tnote \t \t-1\t0\t0\t0\t1\t24\t1\t0\t0\t0\t0\t \t \t \t \t \n");
		SpreadSheetActivity ssa = openFromList("Keep", "ffv8");
		// Pass 0 checks the loaded file, edits C2, saves and reopens; pass 1 checks that every
		// property survived the save.
		for (int pass = 0; pass < 2; pass++) {
			assertEquals("Keep", name(ssa));
			// Index 1 of the scroll pair must match the 40 in the file.
			assertEquals(40, ssa.getScrollPxUL()[1]);
			assertTrue(ssa.getFreezeRows() && !ssa.getFreezeCols());
			assertEquals(150, ssa.getColWidth(0, true));
			assertEquals(80, ssa.getColWidth(1, true));
			Cell a1 = cell(ssa, 0, 0);
			assertTrue(a1.getLocked() && a1.getCellAppearance().getBold());
			assertEquals(Cell.Format.NUMCURR, a1.getFormat());
			// Three decimals turn 7 into "7.000".
			expectShown(ssa, 0, 0, "7.000");
			expectShown(ssa, 1, 0, "14.0");
			assertEquals("=A1*2", cell(ssa, 1, 0).getLiteralStr());
			assertTrue(cell(ssa, 2, 2).getCellAppearance().getItalic());
			if (pass == 0) {
				enter(ssa, 1, 2, "hi");
				tapCell(ssa, 2, 2);
				shadowOf(ssa).clickMenuItem(1);	// Save
				idleUntil(() -> !Write.getCurrentlyWritingFile());
				String[] lines = read(mTables, "Keep_ffv8_shsp.txt").split("\n");
				// The first eight lines, from the version through the freeze flags, must be
				// written back unchanged.
				assertEquals("8|3|3|150\t80\t90|0|40|1|0", String.join("|", java.util.Arrays.copyOf(lines, 8)));
				assertTrue(lines[10].startsWith("1\t7 \t"));	// A1 locked
				back(ssa);
				ssa = openFromList("Keep", "ffv8");
			}
		}
		expectShown(ssa, 1, 2, "hi");
	}

	@Test
	public void backSavesTheNewTableAndFinishes() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		enter(ssa, 0, 0, "5");
		enter(ssa, 1, 0, "=A1*2");
		tapCell(ssa, 2, 0);
		expectShown(ssa, 1, 0, "10.0");
		back(ssa);
		String saved = read(mTables, "Untitled_ffv8_shsp.txt");
		assertTrue(saved, saved.startsWith("8\n"));
		// A2's row and column lines are followed by its data: the literal, then the value last
		// shown for it.
		assertTrue(saved, saved.contains("\n1\n0\n0\t=A1*2 \t10.0 \t"));
	}

	@Test
	public void autosaveWritesTheAutoFileOnItsTimerAlsoAfterAPause() throws Exception {
		PreferencesActivity.mAutosaveFreq = 60000;	// the preference "every minute"
		try {
			// The controller is kept so the activity can be paused and resumed.
			ActivityController<SpreadSheetActivity> c = newTable();
			SpreadSheetActivity ssa = c.get();
			enter(ssa, 0, 0, "5");
			tapCell(ssa, 1, 1);
			assertTrue(!new File(mTables, "Untitled_auto_ffv8_shsp.txt").exists());
			// 61 s passes one 60 s autosave tick.
			idleFor(61000);
			assertTrue(read(mTables, "Untitled_auto_ffv8_shsp.txt").contains("\n0\n0\n0\t5 \t"));
			c.pause().resume();	// as on a trip to Preferences or Plot
			idleFor(100);
			enter(ssa, 0, 0, "6");
			tapCell(ssa, 1, 1);
			// A second tick after the resume shows that the timer restarts after a pause.
			idleFor(61000);
			assertTrue(read(mTables, "Untitled_auto_ffv8_shsp.txt").contains("\n0\n0\n0\t6 \t"));
			Menu menu = new RoboMenu(ssa);	// the table's own file is still to be saved
			ssa.onCreateOptionsMenu(menu);
			ssa.onPrepareOptionsMenu(menu);
			assertTrue(menu.findItem(SpreadSheetActivity.MENU_SAVE).isEnabled());
		} finally {
			PreferencesActivity.mAutosaveFreq = 0;
		}
	}

	@Test
	public void tableOpenedFromItsAutosaveIsRestoredUnderItsOwnName() throws Exception {
		write(mTables, "Sales_auto_ffv8_shsp.txt", "8\n1\n1\n90\n0\n0\n0\n0\n0\n0\n0\t7 \t \t-1\t0\t0\t0\t0\t24\t1\t0\t0\t1\t0\t \t \t \t \t \n");
		SpreadSheetActivity ssa = openFromList("Sales_auto", "ffv8");
		// A table opened from its autosave gets "_restored" appended to its name, so saving does
		// not overwrite the autosave.
		assertEquals("Sales_restored", name(ssa));
		enter(ssa, 0, 0, "8");
		tapCell(ssa, 1, 1);
		back(ssa);
		assertTrue(read(mTables, "Sales_restored_ffv8_shsp.txt").contains("\n0\n0\n0\t8 \t"));
		// The autosave file still holds the old 7.
		assertTrue(read(mTables, "Sales_auto_ffv8_shsp.txt").contains("\n0\n0\n0\t7 \t"));
	}

	@Test
	public void renamingTheTableSavesItUnderTheNewName() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		enter(ssa, 0, 0, "5");
		tapCell(ssa, 1, 1);
		EditText tableName = (EditText) ssa.findViewById(R.id.tableName);
		tableName.requestFocus();
		// The space in the new name becomes an underscore in the file name: "Budget 2011" gives
		// Budget_2011_ffv8_shsp.txt.
		tableName.setText("Budget 2011");
		shadowOf(ssa).clickMenuItem(1);
		idleUntil(() -> !Write.getCurrentlyWritingFile());
		assertTrue(read(mTables, "Budget_2011_ffv8_shsp.txt").contains("\n0\n0\n0\t5 \t"));
		assertTrue(!new File(mTables, "Untitled_ffv8_shsp.txt").exists());
	}

	@Test
	public void tablesLargerThanTheLiteLimitAreTrimmed() throws Exception {
		// The version 8 file declares 12 rows and 11 columns; every cell holds row*100+col.
		StringBuilder v8 = new StringBuilder("8\n12\n11\n90\t90\t90\t90\t90\t90\t90\t90\t90\t90\t90\n0\n0\n0\n0\n");
		StringBuilder v1 = new StringBuilder("1.0\n12\n12\n");
		for (int row = 0; row < 12; row++) {
			for (int col = 0; col < 12; col++) {
				// Only 11 columns go into the version 8 file, matching its header; the version 1
				// file gets all 12.
				if (col < 11)
					v8.append(row + "\n" + col + "\n0\t" + (row * 100 + col) + " \t \t-1\t0\t0\t0\t0\t24\t1\t0\t0\t1\t0\t \t \t \t \t \n");
				v1.append(col > 0 ? "\t" : "").append(row * 100 + col);
			}
			v1.append("\n");
		}
		write(mTables, "Big_ffv8_shsp.txt", v8.toString());
		write(mTables, "Wide_ffv1_shsp.txt", v1.toString());
		for (String table : new String[] {"Big", "Wide"}) {
			SpreadSheetActivity ssa = openFromList(table, table.equals("Big") ? "ffv8" : "ffv1");
			idleUntil(() -> acknowledge("The lite version is limited to tables of size 10."));
			// Trimming renames the table with "_trimmed" so the original file is left as it was.
			assertEquals(table + "_trimmed", name(ssa));
			assertEquals(10, ssa.getNumRows());
			assertEquals(10, ssa.getNumCols());
			// The last kept cell is (9, 9), which holds 9*100 + 9 = 909.
			expectShown(ssa, 9, 9, "909");
			back(ssa);
			// The trimmed table is saved in format 8 with 10 rows and 10 columns.
			assertTrue(read(mTables, table + "_trimmed_ffv8_shsp.txt").startsWith("8\n10\n10\n"));
		}
	}

	@Test
	public void filesOfOlderFormatVersionsOpen() throws Exception {
		// A1 5, B1 hello, A2 =A1*2; from version 4 on, column A is 120 wide; version 5 gives A1 a
		// dollar sign, versions 6 and 7 make B1 bold.
		String[] files = {
			"1.0\n2\n2\n5\thello\n=A1*2\t\n",
			"2\n2\n2\n0\n0\n5 \t0\t1\t \t \t1,0; \n0\n1\nhello \t0\t0\t \t \t \n1\n0\n=A1*2 \t-1\t2\t4621819117588971520 \t0,0; \t \n",
			"3\n2\n2\n0\n0\n5 \t0\t1\t \t \t \t \t1,0; \n0\n1\nhello \t0\t0\t \t \t \t \t \n1\n0\n=A1*2 \t-1\t2\t4621819117588971520 \t \t \t0,0; \t \n",
			"4\n2\n2\n120\t80\n0\n0\n5 \t0\t1\t \t \t \t \t1,0; \n0\n1\nhello \t0\t0\t \t \t \t \t \n1\n0\n=A1*2 \t-1\t2\t4621819117588971520 \t \t \t0,0; \t \n",
			"5\n2\n2\n120\t80\n0\n0\n$5 \t2\t2\t1\t1\t \t \t \t \t1,0; \n0\n1\nhello \t-1\t0\t0\t0\t \t \t \t \t \n1\n0\n=A1*2 \t-1\t-1\t2\t0\t4621819117588971520 \t \t \t0,0; \t \n",
			"6\n2\n2\n120\t80\n0\n0\n5 \t-1\t0\t0\t0\t0\t24\t1\t0\t0\t1\t0\t \t \t \t \t1,0; \n0\n1\nhello \t-1\t0\t0\t1\t0\t24\t1\t0\t0\t0\t0\t \t \t \t \t \n1\n0\n=A1*2 \t-1\t-1\t0\t0\t0\t24\t1\t0\t0\t2\t0\t4621819117588971520 \t \t \t0,0; \t \n",
			"7\n2\n2\n120\t80\n0\n0\n5 \t \t-1\t0\t0\t0\t0\t24\t1\t0\t0\t1\t0\t \t \t \t \t1,0; \n0\n1\nhello \t \t-1\t0\t0\t1\t0\t24\t1\t0\t0\t0\t0\t \t \t \t \t \n1\n0\n=A1*2 \t10.0 \t-1\t-1\t0\t0\t0\t24\t1\t0\t0\t2\t0\t4621819117588971520 \t \t \t0,0; \t \n",
		};
		for (int v = 1; v <= 7; v++) {
			write(mTables, "T" + v + "_ffv" + v + "_shsp.txt", files[v - 1]);
			SpreadSheetActivity ssa = openFromList("T" + v, "ffv" + v);
			String dollar = v == 5 ? "$" : "";
			expectShown(ssa, 0, 0, v == 5 ? "$5.00" : v == 2 ? "5.0" : "5");	// version 2 reads precision 0 as "any"
			expectShown(ssa, 0, 1, "hello");
			// Version 5's A2 takes A1's currency format, so it shows "$10.0".
			expectShown(ssa, 1, 0, dollar + "10.0");
			// Files before version 4 hold no widths, so column A falls back to the initial width
			// preference.
			assertEquals(v >= 4 ? 120 : PreferencesActivity.mInitialColWidth, ssa.getColWidth(0, true));
			assertEquals(v >= 6, cell(ssa, 0, 1).getCellAppearance().getBold());
			back(ssa);	// saving brings the table to version 8
			assertTrue(read(mTables, "T" + v + "_ffv8_shsp.txt").contains("=A1*2 \t" + dollar + "10.0 \t"));
		}
	}
}

/*
 * Tests SpreadSheetActivity's editing tools end to end under Robolectric. Each test opens a new
 * table, enters cells, works the options menu, dialogs, context menus and touch gestures, then
 * checks literals, formats, appearance, clipboard text and sizes. The helpers find dialogs by the
 * views they hold, not by the order they were opened (dialog, pick, lastMessage), fill and press
 * those views, and idle the looper after each step so posted work runs. insertDelete and await
 * also wait until mDeterminateProgressDialog is null again, which marks the end of a worker. Cells
 * are read through their literal text (lit, text, state), so formulas compare as written unless
 * getDisplayStr is used.
 */
package com.valdario.android.sheadspreet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.*;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The editing tools of the spreadsheet's menus, dialogs and context menus. */
public class ToolsTest extends AppTest {
	static void menu(SpreadSheetActivity ssa, int id) {
		// The 300 ms idle lets a dialog opened by a posted message show before the caller looks it
		// up.
		shadowOf(ssa).clickMenuItem(id);
		idleFor(300);
	}

	/** The last dialog on screen that holds the view (0: a list dialog of the app). */
	static Dialog dialog(int viewId) {
		// getShownDialogs keeps dialogs that have since closed, so isShowing is checked; the
		// search runs newest first.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			// With viewId 0 the match is any non-AlertDialog holding a ListView somewhere in its
			// window, which rules out the app's alerts and context menus.
			if (d.isShowing() && (viewId != 0 ? d.findViewById(viewId) != null
					: !(d instanceof AlertDialog) && find(d.getWindow().getDecorView(), ListView.class) != null))
				return d;
		}
		throw new AssertionError("no dialog with " + viewId);
	}

	static void click(Dialog d, int id) {
		// No wait for posted work beyond the 300 ms idle, so workers started by the click need
		// await.
		d.findViewById(id).performClick();
		idleFor(300);
	}

	static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	/** Selects a spinner entry as its drop-down does once the spinner is laid out. */
	static void choose(Dialog d, int id, String entry) {
		// If the entry occurs twice, the last match is selected; if it is absent, nothing changes
		// and the test goes on.
		Spinner s = (Spinner) d.findViewById(id);
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i).equals(entry))
				s.setSelection(i, false);
		idleFor(300);
	}

	/**
	 * Depth-first, parent before children; the first match wins, and v itself counts.
	 */
	static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), cls);
			if (t != null)
				return t;
		}
		return null;
	}

	/** Taps the entry of the app's last list dialog that reads text. */
	static void pick(String text) {
		ListView lv = find(dialog(0).getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < lv.getCount(); i++)
			if (((Map<?, ?>) lv.getItemAtPosition(i)).containsValue(text)) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				idleFor(300);
				return;
			}
		fail("no entry " + text);
	}

	/** Opens the context menu from the options menu and taps an item. */
	static void ctx(SpreadSheetActivity ssa, String item) {
		// Opens the context menu through its options item instead of a long press, so the focused
		// cell stays as it is.
		menu(ssa, SpreadSheetActivity.CONTEXT_MENU_ID);
		AlertDialog m = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < m.getListView().getCount(); i++)
			if (m.getListView().getItemAtPosition(i).toString().equals(item)) {
				shadowOf(m).clickOnItem(i);
				idleFor(300);
				return;
			}
		fail("no item " + item);
	}

	/** Picks a colour with the picker that a swatch of the format dialog opens. */
	static void pickColor(Dialog format, int swatch, int red) {
		click(format, swatch);
		View picker = ((UberColorPickerDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView();
		// The first SeekBar in the picker sets red: 200 gives 0xffc80000 and 10 gives 0xff0a0000
		// in the tests below.
		find(picker, SeekBar.class).setProgress(red);
		find(picker, Button.class).performClick();
		idleFor(300);
	}

	static void touch(SpreadSheetActivity ssa, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now, so each event stands alone for the gesture
		// detector.
		ssa.getSpreadSheetView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Double-taps near the right edge of column A and drags it by dx, in steps of 10 px. */
	static void resizeFirstColumn(SpreadSheetActivity ssa, int dx) throws Exception {
		// x lies 3 px inside the right edge of column A, and y lies 10 px into the header band;
		// header(ssa)[1] serves as the x origin and [0] as the y origin.
		float x = header(ssa)[1] + ssa.getColWidth(0, false) - 3, y = header(ssa)[0] + 10;
		// Waiting past the double-tap timeout keeps earlier taps from joining this gesture.
		Thread.sleep(ViewConfiguration.getDoubleTapTimeout() + 50);
		touch(ssa, MotionEvent.ACTION_DOWN, x, y);
		touch(ssa, MotionEvent.ACTION_UP, x, y);
		idleFor(60);
		// The second down within the timeout makes a double tap, which drags the column edge
		// instead of scrolling.
		touch(ssa, MotionEvent.ACTION_DOWN, x, y);
		// For dx = 30 the moves go to +10, +20 and +30; for dx = -60 they go to -10 through -60.
		// The up always lands at exactly x + dx.
		for (int d = 10; d <= Math.abs(dx); d += 10)
			touch(ssa, MotionEvent.ACTION_MOVE, x + Integer.signum(dx) * d, y);
		touch(ssa, MotionEvent.ACTION_UP, x + dx, y);
		// The long idle lets the resize and any redraws it posts finish before the width is read.
		idleFor(1000);
	}

	/** Fills the insert/delete dialog (70) and waits for the worker that it starts. */
	static void insertDelete(SpreadSheetActivity ssa, boolean delete, boolean cols, String qty, Callable<Boolean> done) throws Exception {
		menu(ssa, SpreadSheetActivity.INSERT_DELETE_ROWS_COLUMNS_ID);
		// Looked up by the quantity field, since other dialogs may also be on screen.
		Dialog d = dialog(R.id.quantity);
		type(d, R.id.quantity, qty);
		click(d, delete ? R.id.delete : R.id.insert);
		// The order of clicks does not matter; each picks one choice of its own group.
		click(d, cols ? R.id.cols : R.id.rows);
		click(d, R.id.OK);
		await(ssa, done);
	}

	/** Waits until the condition holds and no progress dialog of a worker is left. */
	static void await(SpreadSheetActivity ssa, Callable<Boolean> done) throws Exception {
		// Both must hold: done alone can turn true while the worker still shows progress.
		idleUntil(() -> done.call() && ssa.mDeterminateProgressDialog == null);
		idleFor(300);
	}

	static String lit(SpreadSheetActivity ssa, int r, int c) {
		Cell cell = ssa.getCell(r, c, false);
		// An absent cell reads as an empty string, so callers need no null check.
		return cell == null ? "" : cell.getLiteralStr();
	}

	/** The message of the last alert, progress dialogs left out. */
	static String lastMessage() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// ProgressDialog extends AlertDialog, so it has to be ruled out by name to get a real
		// message.
		for (int i = shown.size() - 1; ; i--)
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog))
				return shadowOf((AlertDialog) shown.get(i)).getMessage().toString();
	}

	static String clip(SpreadSheetActivity ssa) {
		return ((ClipboardManager) ssa.getSystemService(Activity.CLIPBOARD_SERVICE)).getText().toString();
	}

	static CellAppearance look(SpreadSheetActivity ssa, int r, int c) {
		return ssa.getCell(r, c, false).getCellAppearance();
	}

	/** What the undo test compares: the literals of A1:B3, the lock of A1 and the width of column A. */
	static String state(SpreadSheetActivity ssa) {
		// For a new table with A1 = 5 and B1 = =A1*2 this yields "5|=A1*2||||| lock false width
		// 100".
		String s = "";
		for (int r = 0; r < 3; r++)
			s += lit(ssa, r, 0) + "|" + lit(ssa, r, 1) + "|";
		return s + " lock " + ssa.getCell(0, 0, false).getLocked() + " width " + ssa.getColWidth(0, false);
	}

	@Test
	public void undoAndRedoStepThroughEachKindOfChange() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		enter(ssa, 0, 0, "5");
		String[] states = new String[5];
		enter(ssa, 0, 1, "=A1*2");
		states[0] = state(ssa);
		// Smart paste into B2 turns =A1*2 into =A2*2, which is state 1.
		ctx(ssa, "Smart Copy Cell");
		tapCell(ssa, 1, 1);
		ctx(ssa, "Smart Paste Cell");
		states[1] = state(ssa);
		tapCell(ssa, 0, 0);
		menu(ssa, SpreadSheetActivity.LOCK_ID);
		click(dialog(R.id.lock), R.id.lock);
		click(dialog(R.id.lock), R.id.OK);
		states[2] = state(ssa);
		// 100 + 30 gives the 130 wide column of state 3 and state 4.
		resizeFirstColumn(ssa, 30);
		states[3] = state(ssa);
		tapCell(ssa, 1, 0);
		// Inserting a row above row 2 moves B2's =A2*2 to B3, where it reads =A3*2.
		insertDelete(ssa, false, false, "1", () -> ssa.getNumRows() == 3);
		states[4] = state(ssa);
		assertEquals("5|=A1*2||||| lock false width 100", states[0]);
		assertEquals("5|=A1*2||||=A3*2| lock true width 130", states[4]);

		// Four undos walk back through states 3 to 0, one change kind at a time.
		for (int i = 3; i >= 0; i--) {
			menu(ssa, SpreadSheetActivity.UNDO_ID);
			assertEquals(states[i], state(ssa));
		}
		// The table shrinks back to the two rows it had before the paste, so undo also restores
		// the size.
		assertEquals(2, ssa.getNumRows());
		menu(ssa, SpreadSheetActivity.UNDO_ID);
		assertEquals("5|||||| lock false width 100", state(ssa));
		// Redo returns each state in order, ending at three rows.
		for (int i = 0; i <= 4; i++) {
			menu(ssa, SpreadSheetActivity.REDO_ID);
			assertEquals(states[i], state(ssa));
		}
		assertEquals(3, ssa.getNumRows());

		// Of seven more table-wide changes, the six newest stay undoable.
		tapCell(ssa, 0, 0);
		// Seven inserts take the table from 3 to 10 rows.
		for (int i = 4; i <= 10; i++) {
			final int rows = i;
			insertDelete(ssa, false, false, "1", () -> ssa.getNumRows() == rows);
		}
		// Six undos leave 4 rows, since the oldest of the seven inserts is no longer on the undo
		// list.
		for (int i = 0; i < 6; i++)
			menu(ssa, SpreadSheetActivity.UNDO_ID);
		assertEquals(4, ssa.getNumRows());
	}

	@Test
	public void formatAppliesTouchedSettingsToCellRowColumnOrTable() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		enter(ssa, 0, 0, "1234.5");
		enter(ssa, 0, 1, "7");
		enter(ssa, 1, 0, "172800000");
		tapCell(ssa, 0, 0);
		menu(ssa, SpreadSheetActivity.FORMAT_ID);
		Dialog d = dialog(R.id.format);
		// The settings below are all applied to the whole row, because of R.id.row.
		choose(d, R.id.format, "Number");
		click(d, R.id.precisionUnconstrained);
		type(d, R.id.precision, "2");
		choose(d, R.id.currencySign, "$");
		click(d, R.id.italic);
		click(d, R.id.serif);
		choose(d, R.id.textSizeFixed, "30");
		click(d, R.id.autoColor);
		pickColor(d, R.id.colorFG, 200);
		click(d, R.id.row);
		click(d, R.id.OK);
		// B1's 7 shows as "$7.00": two decimals plus the currency sign, applied across row 1.
		assertEquals("$7.00", ssa.getCell(0, 1, false).getDisplayStr(false));
		Cell a1 = ssa.getCell(0, 0, false);
		assertEquals(Cell.Format.NUMCURR, a1.getFormat());
		assertTrue(look(ssa, 0, 0).getItalic() && look(ssa, 0, 0).getSerif() && !look(ssa, 0, 0).getBold());
		assertEquals(30, look(ssa, 0, 0).getTextSize());
		assertEquals(0xffc80000, look(ssa, 0, 1).getTextColor());
		// Row 2 is outside the row scope and keeps its plain look.
		assertFalse(look(ssa, 1, 0).getItalic());

		tapCell(ssa, 1, 0);
		menu(ssa, SpreadSheetActivity.FORMAT_ID);
		choose(dialog(R.id.format), R.id.format, "Unix Date");
		click(dialog(R.id.format), R.id.OK);
		tapCell(ssa, 1, 1);
		assertEquals(Cell.Format.UNIX_DATE, ssa.getCell(1, 0, false).getFormat());
		assertTrue(ssa.getCell(1, 0, false).getDisplayStr(false).contains("70"));
		// A scope left unset touches only the focused cell, so A1 keeps its currency format.
		assertEquals(Cell.Format.NUMCURR, a1.getFormat());

		menu(ssa, SpreadSheetActivity.FORMAT_ID);
		click(dialog(R.id.format), R.id.bold);
		// With B2 focused, column scope reaches B1 but not A1.
		click(dialog(R.id.format), R.id.column);
		click(dialog(R.id.format), R.id.OK);
		assertTrue(look(ssa, 0, 1).getBold());
		assertFalse(look(ssa, 0, 0).getBold());

		tapCell(ssa, 0, 0);
		menu(ssa, SpreadSheetActivity.FORMAT_ID);
		d = dialog(R.id.format);
		pickColor(d, R.id.colorFG, 10);
		pickColor(d, R.id.colorBG, 30);
		click(d, R.id.all);
		click(d, R.id.OK);
		// The table-wide change reaches cells in other rows and columns alike; background red 30
		// reads back as 0xff1effff.
		assertEquals(0xff0a0000, look(ssa, 1, 0).getTextColor());
		assertEquals(0xff0a0000, look(ssa, 0, 1).getTextColor());
		assertEquals(0xff1effff, look(ssa, 1, 0).getBackgroundColor());
	}

	@Test
	public void lockedCellsRefuseEditsUntilUnlocked() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		enter(ssa, 0, 0, "1");
		enter(ssa, 0, 1, "2");
		menu(ssa, SpreadSheetActivity.LOCK_ID);
		Dialog d = dialog(R.id.lock);
		assertFalse(((CheckBox) d.findViewById(R.id.lock)).isChecked());
		click(d, R.id.lock);
		click(d, R.id.row);
		click(d, R.id.OK);
		assertTrue(ssa.getCell(0, 0, false).getLocked() && ssa.getCell(0, 1, false).getLocked());
		// B1 is locked through the row scope, so typing into the editor is reverted and the lock
		// alert shows.
		ssa.getCellEditor().setText("9");
		idleFor(300);
		assertEquals("2", lit(ssa, 0, 1));
		assertEquals("2", ssa.getCellEditor().getText().toString());
		assertEquals("This cell is locked.\n", lastMessage());

		menu(ssa, SpreadSheetActivity.LOCK_ID);
		d = dialog(R.id.lock);
		assertTrue(((CheckBox) d.findViewById(R.id.lock)).isChecked());
		// With the default cell scope only B1 is unlocked; A1 stays locked, as checked next.
		click(d, R.id.lock);
		click(d, R.id.OK);
		assertTrue(ssa.getCell(0, 0, false).getLocked());
		enter(ssa, 0, 1, "9");
		assertEquals("9", lit(ssa, 0, 1));
	}

	@Test
	public void insertAndDeleteShiftFormulaReferences() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		enter(ssa, 0, 0, "1");
		enter(ssa, 1, 0, "2");
		enter(ssa, 2, 0, "3");
		enter(ssa, 0, 1, "=SUM(A2:A3)");
		enter(ssa, 1, 1, "=A3");
		tapCell(ssa, 1, 0);
		// Inserting 2 rows at row 2 pushes A2 to A4, turns SUM(A2:A3) into SUM(A4:A5), and moves
		// B2's =A3 to B4 as =A5.
		insertDelete(ssa, false, false, "2", () -> ssa.getNumRows() == 5);
		assertEquals("2", lit(ssa, 3, 0));
		assertEquals("", lit(ssa, 1, 0));
		assertEquals("=SUM(A4:A5)", lit(ssa, 0, 1));
		assertEquals("=A5", lit(ssa, 3, 1));
		tapCell(ssa, 0, 0);
		// One column inserted before A shifts every reference right by one column.
		insertDelete(ssa, false, true, "1", () -> ssa.getNumCols() == 3);
		assertEquals("1", lit(ssa, 0, 1));
		assertEquals("=SUM(B4:B5)", lit(ssa, 0, 2));
		tapCell(ssa, 1, 1);
		// Deleting the two empty inserted rows shifts the references back up by 2.
		insertDelete(ssa, true, false, "2", () -> ssa.getNumRows() == 3);
		assertEquals("=SUM(B2:B3)", lit(ssa, 0, 2));
		assertEquals("=B3", lit(ssa, 1, 2));
		tapCell(ssa, 0, 0);
		// Deleting the empty column A restores the original formulas.
		insertDelete(ssa, true, true, "1", () -> ssa.getNumCols() == 2);
		assertEquals("2", lit(ssa, 1, 0));
		assertEquals("=SUM(A2:A3)", lit(ssa, 0, 1));
		assertEquals("=A3", lit(ssa, 1, 1));
	}

	@Test
	public void sortOrdersRowsOrColumnsEitherWay() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		String[][] rows = {{"3", "30", "=A1*2"}, {"1", "10", "=A2*2"}, {"2", "20", "=A3*2"}, {"9", "8", "7"}};
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++)
				enter(ssa, r, c, rows[r][c]);
		tapCell(ssa, 0, 0);
		menu(ssa, SpreadSheetActivity.SORT_ID);
		// Sorts by column A and moves whole rows, so 3,1,2 becomes 1,2,3; each row's formula stays
		// in its position.
		click(dialog(R.id.sortCol), R.id.sortCol);
		click(dialog(R.id.sortCol), R.id.allRowsCols);
		click(dialog(R.id.sortCol), R.id.PerformSort);
		assertEquals("1 10 =A1*2 2 20 =A2*2 3 30 =A3*2", text(ssa));
		tapCell(ssa, 0, 1);
		menu(ssa, SpreadSheetActivity.SORT_ID);
		click(dialog(R.id.sortCol), R.id.sortCol);
		// Without the whole-row choice only column B is reordered, decreasing, so 10 20 30 reads
		// 30 20 10 while the other columns stay.
		click(dialog(R.id.sortCol), R.id.decreasing);
		click(dialog(R.id.sortCol), R.id.PerformSort);
		assertEquals("1 30 =A1*2 2 20 =A2*2 3 10 =A3*2", text(ssa));
		for (int c = 0; c < 3; c++)
			enter(ssa, 3, c, rows[3][c]);
		menu(ssa, SpreadSheetActivity.SORT_ID);
		// Without the sortCol choice only the fourth row changes, and its 9 8 7 becomes 7 8 9.
		click(dialog(R.id.sortCol), R.id.PerformSort);
		assertEquals("1 30 =A1*2 2 20 =A2*2 3 10 =A3*2 7 8 9", text(ssa));
	}

	@Test
	public void undoAndRedoOfSortGiveBackEitherTable() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		String[][] rows = {{"3", "30"}, {"1", "10"}, {"2", "20"}};
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 2; c++)
				enter(ssa, r, c, rows[r][c]);
		for (boolean moveOthers : new boolean[] {false, true}) {
			tapCell(ssa, 0, 0);
			menu(ssa, SpreadSheetActivity.SORT_ID);
			click(dialog(R.id.sortCol), R.id.sortCol);
			if (moveOthers)
				click(dialog(R.id.sortCol), R.id.allRowsCols);
			click(dialog(R.id.sortCol), R.id.PerformSort);
			// The row-moving sort keeps pairs together; the single-column sort leaves B as 30 10
			// 20.
			String sorted = moveOthers ? "1 10 2 20 3 30" : "1 30 2 10 3 20";
			assertEquals(sorted, text(ssa));
			menu(ssa, SpreadSheetActivity.UNDO_ID);
			assertEquals("3 30 1 10 2 20", text(ssa));
			menu(ssa, SpreadSheetActivity.REDO_ID);
			assertEquals(sorted, text(ssa));
			// The last undo resets the table so the second pass starts from the same order.
			menu(ssa, SpreadSheetActivity.UNDO_ID);
		}
	}

	static String text(SpreadSheetActivity ssa) {
		String s = "";
		for (int r = 0; r < ssa.getNumRows(); r++)
			for (int c = 0; c < ssa.getNumCols(); c++)
				s += (s.isEmpty() ? "" : " ") + lit(ssa, r, c);
		return s;
	}

	@Test
	public void undoAndRedoOfAnInsertKeepNumberFormats() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		enter(ssa, 1, 2, "0.5");
		menu(ssa, SpreadSheetActivity.FORMAT_ID);
		Dialog d = dialog(R.id.format);
		choose(d, R.id.format, "Number");
		click(d, R.id.precisionUnconstrained);
		type(d, R.id.precision, "2");
		choose(d, R.id.currencySign, "$");
		click(d, R.id.OK);
		tapCell(ssa, 0, 0);
		// Inserting a row above C2 moves the formatted cell to C3, which is what the wait watches
		// for.
		insertDelete(ssa, false, false, "1", () -> ssa.getCell(2, 2, false) != null);
		menu(ssa, SpreadSheetActivity.UNDO_ID);
		// After undo the cell is back at C2 and still shows "$0.50".
		assertEquals("$0.50", ssa.getCell(1, 2, false).getDisplayStr(false));
		menu(ssa, SpreadSheetActivity.REDO_ID);
		assertEquals("$0.50", ssa.getCell(2, 2, false).getDisplayStr(false));
	}

	@Test
	public void freezeKeepsFocusInFrozenHeaders() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		enter(ssa, 0, 0, "h");
		menu(ssa, SpreadSheetActivity.FREEZE_ID);
		Dialog d = dialog(R.id.freezeRows);
		assertFalse(((CheckBox) d.findViewById(R.id.freezeRows)).isChecked());
		click(d, R.id.freezeRows);
		click(d, R.id.freezeCols);
		click(d, R.id.OK);
		assertTrue(ssa.getFreezeRows() && ssa.getFreezeCols());
		// With headers frozen, the newline in row 1 keeps the focus on row 0.
		ssa.getCellEditor().append("\n");
		idleFor(300);
		assertEquals(0, ssa.getFocusedRowIdx());
		menu(ssa, SpreadSheetActivity.FREEZE_ID);
		d = dialog(R.id.freezeRows);
		assertTrue(((CheckBox) d.findViewById(R.id.freezeCols)).isChecked());
		click(d, R.id.freezeRows);
		click(d, R.id.freezeCols);
		click(d, R.id.OK);
		assertFalse(ssa.getFreezeRows() || ssa.getFreezeCols());
		tapCell(ssa, 0, 0);
		ssa.getCellEditor().append("\n");
		idleFor(300);
		// Unfrozen, the same newline moves the focus down to row 1.
		assertEquals(1, ssa.getFocusedRowIdx());
	}

	@Test
	public void fillDownAndAcrossWithIncrement() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		enter(ssa, 0, 0, "1.5");
		enter(ssa, 1, 0, "2");
		menu(ssa, SpreadSheetActivity.FILL_ID);
		Dialog d = dialog(R.id.increment);
		// The step is taken from A1 and A2: 2 - 1.5 = 0.5.
		assertEquals("0.5", ((EditText) d.findViewById(R.id.increment)).getText().toString());
		type(d, R.id.numFills, "3");
		click(d, R.id.PerformFill);
		await(ssa, () -> !lit(ssa, 4, 0).isEmpty());
		// Three fills from A2 go 2.5, 3.0 and 3.5 into rows 3 to 5.
		assertEquals("2.5 3.0 3.5", lit(ssa, 2, 0) + " " + lit(ssa, 3, 0) + " " + lit(ssa, 4, 0));
		for (Dialog p : ShadowDialog.getShownDialogs())
			if (p instanceof ProgressDialog)
				assertEquals("3/4", ((ProgressDialog) p).getProgress() + "/" + ((ProgressDialog) p).getMax());
		enter(ssa, 0, 1, "=A1*2");
		menu(ssa, SpreadSheetActivity.FILL_ID);
		d = dialog(R.id.increment);
		// For a formula cell the step field is disabled, and the fill copies the formula with
		// shifted references.
		assertFalse(d.findViewById(R.id.increment).isEnabled());
		click(d, R.id.fillAcross);
		type(d, R.id.numFills, "2");
		click(d, R.id.PerformFill);
		await(ssa, () -> !lit(ssa, 0, 3).isEmpty());
		assertEquals("=B1*2 =C1*2", lit(ssa, 0, 2) + " " + lit(ssa, 0, 3));
	}

	@Test
	public void functionChooserInsertsCallIntoCellEditor() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		tapCell(ssa, 0, 0);
		menu(ssa, SpreadSheetActivity.FUNCTION_FAMILY_ID);
		pick("General");
		pick("ROUND");
		assertEquals("=ROUND(,)", ssa.getCellEditor().getText().toString());
		// "=ROUND(" is 7 characters, so the caret stands where the first argument goes.
		assertEquals(7, ssa.getCellEditor().getSelectionStart());
		assertEquals("=ROUND(,)", lit(ssa, 0, 0));
		enter(ssa, 0, 1, "=1+");
		ssa.getCellEditor().setSelection(3);
		menu(ssa, SpreadSheetActivity.FUNCTION_FAMILY_ID);
		pick("Trigonometric");
		pick("PI");
		assertEquals("=1+PI()", lit(ssa, 0, 1));
		// PI takes no arguments, so the caret goes after ")": "=1+PI()" is 7 characters.
		assertEquals(7, ssa.getCellEditor().getSelectionStart());
	}

	@Test
	public void timestampFillsSameCellTwoColumnsOrTwoRows() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		String date = "DATE\\(\\d{4},\\d+,\\d+\\)", time = "=TIME\\(\\d+,\\d+,\\d+\\)";
		tapCell(ssa, 0, 0);
		menu(ssa, SpreadSheetActivity.TIMESTAMP_ID);
		pick("Same cell");
		assertTrue(lit(ssa, 0, 0).matches("=DATETIME\\(\\d{4}(,\\d+){5}\\)"));
		tapCell(ssa, 1, 0);
		menu(ssa, SpreadSheetActivity.TIMESTAMP_ID);
		pick("Two columns");
		assertTrue(lit(ssa, 1, 0).matches("=" + date) && lit(ssa, 1, 1).matches(time));
		tapCell(ssa, 2, 1);
		menu(ssa, SpreadSheetActivity.TIMESTAMP_ID);
		pick("Two rows");
		assertTrue(lit(ssa, 2, 1).matches("=" + date) && lit(ssa, 3, 1).matches(time));
		// The formula cleaner evaluates the new cells first; an evaluation racing the undo writes
		// its formula's text back into the cell.
		idleUntil(() -> !ssa.getCell(3, 1, false).getNumDirty() && ssa.getCell(3, 1, false).getEvaluatedStr() != null);
		menu(ssa, SpreadSheetActivity.UNDO_ID);
		// Undo removes both cells of the two-row stamp and leaves the earlier two-column stamp.
		assertEquals("", lit(ssa, 2, 1) + lit(ssa, 3, 1));
		assertTrue(lit(ssa, 1, 1).matches(time));
		menu(ssa, SpreadSheetActivity.REDO_ID);
		assertTrue(lit(ssa, 2, 1).matches("=" + date) && lit(ssa, 3, 1).matches(time));
		tapCell(ssa, 5, 0);
		menu(ssa, SpreadSheetActivity.TIMESTAMP_ID);
		// The chooser then has no cell to write into and reports it instead of inserting.
		ssa.removeCellEditor();					// the editor loses its cell while the chooser shows
		pick("Same cell");
		assertTrue(lastMessage().contains("lost track of the focused cell"));
	}

	@Test
	public void smartCopyAndPasteOfCellRowAndColumn() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		enter(ssa, 0, 0, "1");
		enter(ssa, 0, 1, "=A1*2");
		ctx(ssa, "Smart Copy Cell");
		// The clipboard text starts with CEL and the row and column of the copied cell, here 0 and
		// 1.
		assertTrue(clip(ssa).startsWith("CEL\t0\t1\t"));
		tapCell(ssa, 2, 1);
		ctx(ssa, "Smart Paste Cell");
		// Pasting two rows down shifts the reference: =A1*2 becomes =A3*2.
		assertEquals("=A3*2", lit(ssa, 2, 1));
		tapCell(ssa, 0, 0);
		ctx(ssa, "Smart Copy Row");
		tapCell(ssa, 1, 0);
		ctx(ssa, "Smart Paste Row");
		assertEquals("1 =A2*2", lit(ssa, 1, 0) + " " + lit(ssa, 1, 1));
		tapCell(ssa, 0, 1);
		ctx(ssa, "Smart Copy Column");
		tapCell(ssa, 0, 2);
		ctx(ssa, "Smart Paste Column");
		assertEquals("=B1*2 =B2*2 =B3*2", lit(ssa, 0, 2) + " " + lit(ssa, 1, 2) + " " + lit(ssa, 2, 2));
		menu(ssa, SpreadSheetActivity.UNDO_ID);
		menu(ssa, SpreadSheetActivity.UNDO_ID);
		// Two undos remove the column paste and then the row paste.
		assertEquals("", lit(ssa, 0, 2) + lit(ssa, 1, 0) + lit(ssa, 1, 1));
		menu(ssa, SpreadSheetActivity.REDO_ID);
		menu(ssa, SpreadSheetActivity.REDO_ID);
		assertEquals("=A2*2 =B2*2", lit(ssa, 1, 1) + " " + lit(ssa, 1, 2));
	}

	@Test
	public void longPressOnTableFocusesAndOpensContextMenu() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		enter(ssa, 0, 0, "1");
		tapCell(ssa, 1, 1);
		int[] header = header(ssa);
		Thread.sleep(ViewConfiguration.getDoubleTapTimeout() + 50);
		// The press lands inside A1, below the header band, and is held past the long-press
		// timeout.
		touch(ssa, MotionEvent.ACTION_DOWN, header[1] + 50, header[0] + 10);
		idleFor(ViewConfiguration.getLongPressTimeout() + 100);
		touch(ssa, MotionEvent.ACTION_UP, header[1] + 50, header[0] + 10);
		idleFor(300);
		assertEquals(0, ssa.getFocusedRowIdx() + ssa.getFocusedColIdx());
		// Item 0 of the menu that opens copies the cell now focused, A1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(clip(ssa).startsWith("CEL\t0\t0\t"));
	}

	@Test
	public void altContextMenuSelectsCutsCopiesAndPastes() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		enter(ssa, 0, 0, "hello world");
		menu(ssa, SpreadSheetActivity.CONTEXT_MENU_ALT_ID);
		pick("Select all");
		// "hello world" has 11 characters, so the whole text is selected.
		assertEquals(11, ssa.getCellEditor().getSelectionEnd() - ssa.getCellEditor().getSelectionStart());
		menu(ssa, SpreadSheetActivity.CONTEXT_MENU_ALT_ID);
		pick("Copy");
		assertEquals("hello world", clip(ssa));
		ssa.getCellEditor().setSelection(0, 6);
		menu(ssa, SpreadSheetActivity.CONTEXT_MENU_ALT_ID);
		pick("Cut");
		assertEquals("hello ", clip(ssa));
		// Cutting characters 0 to 6 removes "hello " and leaves "world".
		assertEquals("world", lit(ssa, 0, 0));
		tapCell(ssa, 1, 0);
		menu(ssa, SpreadSheetActivity.CONTEXT_MENU_ALT_ID);
		pick("Paste");
		// The pasted "hello " is stored without its trailing space.
		assertEquals("hello", lit(ssa, 1, 0));
	}

	@Test
	public void pasteOfABlockFillsTheCellsFromTheFocusedOne() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		((ClipboardManager) ssa.getSystemService(Activity.CLIPBOARD_SERVICE)).setText("1\t2\n3\t4");
		tapCell(ssa, 0, 0);
		menu(ssa, SpreadSheetActivity.CONTEXT_MENU_ALT_ID);
		pick("Paste");
		assertEquals("1 2 3 4", lit(ssa, 0, 0) + " " + lit(ssa, 0, 1) + " " + lit(ssa, 1, 0) + " " + lit(ssa, 1, 1));
	}

	@Test
	public void dragResizesColumn() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		enter(ssa, 0, 0, "1");
		resizeFirstColumn(ssa, 40);
		// 100 + 40 = 140; column B keeps its 100.
		assertEquals(140, ssa.getColWidth(0, false));
		assertEquals(100, ssa.getColWidth(1, false));
		resizeFirstColumn(ssa, -60);
		// 140 - 60 = 80.
		assertEquals(80, ssa.getColWidth(0, false));
	}

	@Test
	public void navigatorZoomsOutUntilTapOrBack() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		enter(ssa, 0, 0, "1");
		int height = ssa.getMinCellHeightWithPadding();
		menu(ssa, SpreadSheetActivity.NAVIGATOR_ID);
		// Each navigator step halves the widths (100 to 50 to 25) and, at the second, quarters the
		// text size.
		assertEquals(50, ssa.getColWidth(0, false));
		menu(ssa, SpreadSheetActivity.NAVIGATOR_ID);
		assertEquals(25, ssa.getColWidth(0, false));
		assertEquals(PreferencesActivity.mDefaultTextSize / 4, PreferencesActivity.mTextSize);
		assertTrue(ssa.getMinCellHeightWithPadding() < height / 2);
		// A tap leaves the navigator, restores the sizes and focuses the tapped cell.
		tapCell(ssa, 2, 1);
		assertEquals(100, ssa.getColWidth(0, false));
		assertEquals(height, ssa.getMinCellHeightWithPadding());
		assertEquals(2, ssa.getFocusedRowIdx());
		assertEquals(1, ssa.getFocusedColIdx());
		menu(ssa, SpreadSheetActivity.NAVIGATOR_ID);
		// Back also leaves the navigator and restores the widths.
		ssa.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		idleFor(300);
		assertEquals(100, ssa.getColWidth(0, false));
	}

	@Test
	public void toggleTitleBarHidesAndShowsTableName() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		View titlebar = ssa.findViewById(R.id.titlebar);
		assertEquals(View.VISIBLE, titlebar.getVisibility());
		menu(ssa, SpreadSheetActivity.TOGGLE_TITLEBAR_ID);
		assertEquals(View.GONE, titlebar.getVisibility());
		// Hiding the title bar also shows a note about the matching preference.
		assertTrue(lastMessage().startsWith("Note that there is a preference setting"));
		menu(ssa, SpreadSheetActivity.TOGGLE_TITLEBAR_ID);
		assertEquals(View.VISIBLE, titlebar.getVisibility());
	}

	@Test
	public void actionCheatSheetListsTheConfiguredActions() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		menu(ssa, SpreadSheetActivity.ACTION_CHEATSHEET_ID);
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Action Cheat-sheet", shadowOf(a).getTitle().toString());
		assertTrue(lastMessage().contains("TABLE DRAGS\n\nSingle Tap Drag:\n    Scroll\n\nDouble Tap Drag:\n    Resize column\n"));
	}

	@Test
	public void tipsShowOnceUntilReset() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		String tip = "Many commands may not be immediately obvious";
		// getShownDialogs keeps all dialogs of the test, so the count covers every table opened so
		// far.
		assertEquals(1, tipsShown(tip));
		assertTrue(new File(ssa.getFilesDir(), TipsManager.mTipsHistoryFilename).exists());
		openNewTable();
		// A second table shows no new tip, since the history file records the first showing.
		assertEquals(1, tipsShown(tip));
		menu(ssa, SpreadSheetActivity.RESET_ALL_HELP_TIPS_ID);
		assertFalse(new File(ssa.getFilesDir(), TipsManager.mTipsHistoryFilename).exists());
		openNewTable();
		// Resetting deletes the history, so the next table shows the tip again, for two in total.
		assertEquals(2, tipsShown(tip));
	}

	static int tipsShown(String start) {
		// Counts tip alerts whose message starts with start, closed ones included.
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && "Tip".equals(shadowOf((AlertDialog) d).getTitle().toString())
					&& shadowOf((AlertDialog) d).getMessage().toString().startsWith(start))
				n++;
		return n;
	}

	@Test
	public void helpOpensSectionsAndVersionHistory() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		menu(ssa, SpreadSheetActivity.HELP_ID);
		pick("Cell Formatting");
		assertEquals(ssa.getString(R.string.helpCellFormatting), helpText(true));
		pick("Version History");
		// Version History opens a list of its own, from which a version entry is picked.
		pick("v3.5");
		assertEquals(ssa.getString(R.string.versionHistoryHistoryV3_5), helpText(true));
		pick("v3.4.2");
		assertEquals(ssa.getString(R.string.versionHistoryHistoryV3_4_2), helpText(false));
	}

	/** The text of the help text dialog on screen, which back (cancel) then closes. */
	static String helpText(boolean back) {
		Dialog d = dialog(R.id.text);
		String text = ((TextView) d.findViewById(R.id.text)).getText().toString();
		// Cancelling returns to the list the text was opened from, so the next pick finds it.
		if (back)
			d.cancel();
		idleFor(300);
		return text;
	}

	@Test
	public void nonNumbersInFillAndInsertAreTakenAsNoStep() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		enter(ssa, 0, 0, "4");
		menu(ssa, SpreadSheetActivity.FILL_ID);
		Dialog d = dialog(R.id.increment);
		// A non-number step counts as 0, so both fills copy 4.
		type(d, R.id.increment, "two");
		type(d, R.id.numFills, "2");
		click(d, R.id.PerformFill);
		await(ssa, () -> !lit(ssa, 2, 0).isEmpty());
		assertEquals("4 4", lit(ssa, 1, 0) + " " + lit(ssa, 2, 0));
		tapCell(ssa, 1, 0);
		// A non-number quantity inserts nothing, so the condition is simply true and the table
		// keeps 3 rows.
		insertDelete(ssa, false, false, "three", () -> true);
		assertEquals(3, ssa.getNumRows());
		// Asking for 20 rows stops at LITE_ACCESS_MAX_ROWS_COLS and shows the lite-version alert.
		insertDelete(ssa, false, false, "20", () -> ssa.getNumRows() == SpreadSheetActivity.LITE_ACCESS_MAX_ROWS_COLS);
		assertTrue(lastMessage().startsWith("The lite version is limited"));
	}
}

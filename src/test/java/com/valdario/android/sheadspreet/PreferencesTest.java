/*
 * Tests the preferences screen through its file Preferences.txt. writePrefsFile() stores a
 * space-separated value list one value per line in the app's private files, an activity is built
 * under Robolectric, and prefsFile() reads the file back with newlines turned into spaces, so it
 * compares directly to strings such as DEFAULTS. SPINNERS, CHECKBOXES, SWATCHES and SHOWN fix the
 * order in which tests give spinner positions, checkbox states and colour slots.
 * PreferencesActivity's static fields (mColors, mTableSingleTapAction and others) are shared
 * state, read directly to see what the screen holds before and after OK or Cancel. pick(), pixel()
 * and minCellHeight() turn colour choices and text sizes into values the tests can check.
 */
package com.valdario.android.sheadspreet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The preferences screen, its file Preferences.txt, and the screens that read it. */
public class PreferencesTest extends AppTest {
	/** The default settings as a version-12 file (readPrefs' layout), one value a line. */
	static final String DEFAULTS = "12 0 0 8 1 1 1 1 20 0 0 0 2 0 0 1 0 0 2 0 0 2 3 0 24 100 2 1 1 0 0 , 30 100 400"
			+ " -1 -2236963 -1118584 -256 -11184811 -14505438 -16777216 -12303105 -16729344 -30720 -65281 -7864065 -65536";
	/** Every spinner, in the order of the positions the tests give. */
	static final int[] SPINNERS = {R.id.autosaveFreq, R.id.fileFormatVersion, R.id.cellEditorDoubleTapAction,
			R.id.cellEditorTripleTapAction, R.id.cellEditorSingleLongPressAction, R.id.cellEditorDoubleLongPressAction,
			R.id.cellEditorTripleLongPressAction, R.id.tableSingleTapAction, R.id.tableDoubleTapAction,
			R.id.tableTripleTapAction, R.id.tableSingleLongPressAction, R.id.tableDoubleLongPressAction,
			R.id.tableTripleLongPressAction, R.id.singleTapDragAction, R.id.doubleTapDragAction,
			R.id.tripleTapDragAction, R.id.textSize, R.id.excelTextSizeScale, R.id.cellPadding, R.id.dateFormat,
			R.id.decimalAndFormulaSeparator};
	/**
	 * The six checkboxes in the order tests index them; in the first test only the sixth,
	 * showFormatLabel, is checked.
	 */
	static final int[] CHECKBOXES = {R.id.sendEmailAttachments, R.id.showStatusBar, R.id.showTableName,
			R.id.rightAlignNumbers, R.id.numberFormatUsesSoftKeypad, R.id.showFormatLabel};
	/** Each colour swatch and the colour slot it edits. */
	static final int[][] SWATCHES = {{R.id.colorUnfocusedBG, 0}, {R.id.colorFocusedBG, 1}, {R.id.colorDependerBG, 2},
			{R.id.colorDependerCycledBG, 3}, {R.id.colorGrid1, 4}, {R.id.colorGrid2, 4}, {R.id.colorGrid3, 4},
			{R.id.colorGrid4, 4}, {R.id.colorGridBG, 4}, {R.id.colorFormulaInputBorderFG, 5},
			{R.id.colorFormulaInputBorderBG, 5}, {R.id.colorText, 6}, {R.id.colorNumber, 7}, {R.id.colorFormulaGood, 8},
			{R.id.colorFormulaUnknownFunction, 9}, {R.id.colorFormulaCycle, 10},
			{R.id.colorFormulaInvalidNumFtnArgs, 11}, {R.id.colorFormulaIllformed, 12}};
	/** The swatch that shows each colour slot: slots 0 to 5 as its background, the others as its text. */
	static final int[] SHOWN = {R.id.colorUnfocusedBG, R.id.colorFocusedBG, R.id.colorDependerBG, R.id.colorDependerCycledBG,
			R.id.colorGridBG, R.id.colorFormulaInputBorderBG, R.id.colorText, R.id.colorNumber, R.id.colorFormulaGood,
			R.id.colorFormulaUnknownFunction, R.id.colorFormulaCycle, R.id.colorFormulaInvalidNumFtnArgs, R.id.colorFormulaIllformed};

	void writePrefsFile(String values) throws Exception {
		// Mode 0 is private mode, so each call replaces the whole file.
		FileOutputStream fos = mApp.openFileOutput("Preferences.txt", 0);
		// Spaces become newlines because the file keeps one value per line; a value can therefore
		// never contain a space, and the separator "," or ";" is one token.
		fos.write(values.replace(' ', '\n').getBytes());
		fos.close();
	}

	String prefsFile() throws Exception {
		// Turns newlines back into spaces and trims, so a trailing newline does not break the
		// string comparisons.
		return new String(Files.readAllBytes(new File(mApp.getFilesDir(), "Preferences.txt").toPath())).replace('\n', ' ').trim();
	}

	/** Builds the preferences screen that the activity started last. */
	static ActivityController<PreferencesActivity> openPrefs(Intent intent) {
		assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
		// Returns the controller rather than the activity so tests can later run pause, stop and
		// destroy themselves.
		return Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
	}

	static ActivityController<PreferencesActivity> openPrefsFromList() {
		TableListActivity list = Robolectric.buildActivity(TableListActivity.class).setup().get();
		// Menu.FIRST + 97 on the table list opens the preferences screen.
		shadowOf(list).clickMenuItem(Menu.FIRST + 97);
		return openPrefs(shadowOf(list).getNextStartedActivity());
	}

	static Spinner spinner(Activity a, int id) {
		return (Spinner) a.findViewById(id);
	}

	static SeekBar seekBar(Activity a, int id) {
		return (SeekBar) a.findViewById(id);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int background(View v) {
		// Assumes the view's background was set as a plain colour; any other drawable would fail
		// the cast.
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	static int shown(Activity a, int slot) {
		TextView v = (TextView) a.findViewById(SHOWN[slot]);
		return slot <= 5 ? background(v) : v.getCurrentTextColor();
	}

	/**
	 * Collects all 21 spinner positions in SPINNERS order, so one string such as "[3, 2, ...]"
	 * checks the whole screen at once.
	 */
	static int[] positions(Activity a) {
		int[] pos = new int[SPINNERS.length];
		for (int i = 0; i < pos.length; i++)
			pos[i] = spinner(a, SPINNERS[i]).getSelectedItemPosition();
		return pos;
	}

	/** Taps a swatch and picks a colour on the colour picker's sliders; returns the picker's start colour. */
	static int pick(Activity a, int swatch, int rgb) {
		a.findViewById(swatch).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		// The swatch must open an UberColorPickerDialog that is showing.
		assertTrue(picker instanceof UberColorPickerDialog && picker.isShowing());
		ArrayList<View> views = new ArrayList<View>();
		// The OK button is found by its text; its parent holds the sliders, and children 1 to 3 of
		// that parent are treated as red, green and blue.
		picker.getWindow().getDecorView().findViewsWithText(views, "OK", View.FIND_VIEWS_WITH_TEXT);
		ViewGroup sliders = (ViewGroup) views.get(0).getParent();
		// The start colour is read before any slider moves, so callers can compare it with the
		// slot's stored colour.
		int start = ((UberColorPickerDialog) picker).getColor();
		// Shifts of 16, 8 and 0 pick red, green and blue: 0x123456 sets the sliders to 0x12, 0x34
		// and 0x56.
		for (int i = 0; i < 3; i++)
			((SeekBar) sliders.getChildAt(i + 1)).setProgress((rgb >> (16 - 8 * i)) & 0xff);
		views.get(0).performClick();
		// Pressing OK must close the picker.
		assertFalse(picker.isShowing());
		return start;
	}

	/** The colour the spreadsheet draws at a point inside a cell. */
	static int pixel(SpreadSheetActivity ssa, int row, int col) {
		View v = ssa.getSpreadSheetView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// mHeaderDim[0] is added to y and mHeaderDim[1] to x, so they are the header's height and
		// width.
		int[] header = (int[]) ReflectionHelpers.getField(v, "mHeaderDim");
		// Adds the sizes accumulated before the cell to the header, then moves 5 pixels in so the
		// sample lands inside the cell, clear of its edge.
		return b.getPixel(header[1] + ssa.getAccumColWidth(col - 1, false) + 5, header[0] + ssa.getAccumRowHeightWithPadding(row - 1) + 5);
	}

	static int minCellHeight(int textSize, int padding) {
		TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		tp.setTextSize(textSize);
		// ascent() is negative, so -ascent + descent is the text's full height; it is rounded up,
		// then padding is added above and below.
		return (int) Math.ceil(-tp.ascent() + tp.descent()) + 2 * padding;
	}

	static boolean fullscreen(Activity a) {
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void opensFromSplashWithEveryControlSetFromTheCurrentValues() throws Exception {
		// The autosave value 300000 must show as "5 minutes", and the column widths 60, 150, 250
		// as slider progress 30, 120, 220, because each width slider starts at 30.
		writePrefsFile("12 0 300000 6 0 0 0 0 7 0 4 8 3 9 6 5 12 2 3 6 7 1 0 3 45 150 10 0 0 1 3 ; 60 150 250"
				+ " -16777216 -16777215 -16777214 -16777213 -16777212 -16777211 -16777210 -16777209 -16777208 -16777207 -16777206 -16777205 -16777204");
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// The splash screen reads the same file: its "less often" choice is checked from the
		// stored value.
		assertTrue(((RadioButton) splash.findViewById(R.id.splashFrequencyLess)).isChecked());
		// Item 98 on the splash screen opens preferences.
		shadowOf(splash).clickMenuItem(98);
		PreferencesActivity p = openPrefs(shadowOf(splash).getNextStartedActivity()).get();

		assertEquals("[3, 2, 4, 8, 1, 9, 6, 5, 12, 2, 3, 6, 7, 1, 0, 3, 23, 7, 6, 3, 1]", Arrays.toString(positions(p)));
		assertEquals("5 minutes", spinner(p, R.id.autosaveFreq).getSelectedItem());
		assertEquals("45", spinner(p, R.id.textSize).getSelectedItem());
		for (int i = 0; i < CHECKBOXES.length; i++)
			assertEquals(i == 5, ((CheckBox) p.findViewById(CHECKBOXES[i])).isChecked());
		// The stored 7 shows as progress 6, since stored fling values are one above the slider's
		// progress.
		assertEquals(6, seekBar(p, R.id.flingSensitivity).getProgress());
		assertEquals(30, seekBar(p, R.id.minColWidth).getProgress());
		assertEquals(120, seekBar(p, R.id.initialColWidth).getProgress());
		assertEquals(220, seekBar(p, R.id.maxColWidth).getProgress());
		assertEquals("Min column width: 60", text(p, R.id.minColWidthText));
		assertEquals("Initial column width: 150", text(p, R.id.initialColWidthText));
		assertEquals("Max column width: 250", text(p, R.id.maxColWidthText));
		// The file's colours -16777216 up to -16777204 are 0xff000000 plus 0 to 12, so slot n must
		// show 0xff000000 + n.
		for (int slot = 0; slot < 13; slot++)
			assertEquals(0xff000000 + slot, shown(p, slot));
		// The colorGrid3 swatch edits slot 4 but is drawn with slot 0's colour as background and
		// slot 6's as text.
		assertEquals(0xff000000, background(p.findViewById(R.id.colorGrid3)));
		assertEquals(0xff000006, ((TextView) p.findViewById(R.id.colorGrid3)).getCurrentTextColor());

		// Each entry is a section's show/hide toggle, its separate hide button, and the box it
		// shows.
		int[][] sections = {{R.id.showHideGeneral, R.id.hideGeneral, R.id.generalBox}, {R.id.showHideActions, R.id.hideActions, R.id.actionsBox},
				{R.id.showHideFormat, R.id.hideFormat, R.id.formatBox}, {R.id.showHideColWidths, R.id.hideColWidths, R.id.colWidthsBox},
				{R.id.showHideColors, R.id.hideColors, R.id.colorsBox}};
		// Each box starts hidden; the toggle shows it and relabels itself "Hide ", and the hide
		// button closes it and relabels the toggle "Show ".
		for (int[] s : sections) {
			TextView button = (TextView) p.findViewById(s[0]);
			assertEquals(View.GONE, p.findViewById(s[2]).getVisibility());
			button.performClick();
			assertEquals(View.VISIBLE, p.findViewById(s[2]).getVisibility());
			assertTrue(button.getText().toString().startsWith("Hide "));
			p.findViewById(s[1]).performClick();
			assertEquals(View.GONE, p.findViewById(s[2]).getVisibility());
			assertTrue(button.getText().toString().startsWith("Show "));
		}

		// The first two positions and the last five (autosave, file version, text size, scale,
		// padding, date, separator) stay unchanged, so these defaults reset only the tap and drag
		// action spinners.
		p.findViewById(R.id.v32Defaults).performClick();
		assertEquals("[3, 2, 0, 0, 0, 0, 0, 1, 0, 0, 2, 0, 0, 2, 3, 0, 23, 7, 6, 3, 1]", Arrays.toString(positions(p)));
		AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
		// Resetting actions also shows an "Actions Cheat-Sheet" reminder that must be dismissed
		// before the next button press.
		assertEquals("Actions Cheat-Sheet", shadowOf(reminder).getTitle());
		reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		p.findViewById(R.id.v33Defaults).performClick();
		assertEquals("[3, 2, 1, 8, 0, 5, 6, 5, 1, 9, 2, 6, 7, 1, 2, 3, 23, 7, 6, 3, 1]", Arrays.toString(positions(p)));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Resets all 13 colour slots to mDefaultColors.
		p.findViewById(R.id.sysDefaultColors).performClick();
		for (int slot = 0; slot < 13; slot++)
			assertEquals(PreferencesActivity.mDefaultColors[slot], shown(p, slot));
	}

	@Test
	public void okWritesThePreferencesFileCancelRestoresAndBackIsRefused() throws Exception {
		writePrefsFile(DEFAULTS);
		ActivityController<PreferencesActivity> c = openPrefsFromList();
		PreferencesActivity p = c.get();
		// One position per spinner, in SPINNERS order.
		int[] pos = {4, 3, 5, 6, 1, 7, 8, 9, 10, 11, 4, 5, 8, 3, 1, 2, 30, 12, 13, 1, 1};
		for (int i = 0; i < SPINNERS.length; i++)
			spinner(p, SPINNERS[i]).setSelection(pos[i]);
		for (int id : CHECKBOXES)
			p.findViewById(id).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the table-name note
		// Progress 28 is written as 29, one above the slider's progress.
		seekBar(p, R.id.flingSensitivity).setProgress(28);
		// Initial is set before min so neither clamps the other: 300 and 100 become widths 330 and
		// 130, the slider offset being 30.
		seekBar(p, R.id.initialColWidth).setProgress(300);
		seekBar(p, R.id.minColWidth).setProgress(100);
		p.findViewById(R.id.OK).performClick();
		c.pause().stop().destroy();
		// These changes return "refreshNeeded", while a colour-only change returns
		// "refreshNotNeeded".
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertEquals("refreshNeeded", shadowOf(p).getResultIntent().getStringExtra("PrefsChangedStatus"));
		// Autosave position 4 is written as 600000, and file-format position 3 as 5, counting down
		// from 8 at position 0; the width triple is min 130, initial 330, max 400.
		String written = "12 0 600000 5 0 1 0 0 29 0 5 6 3 7 8 9 10 11 4 5 8 3 1 2 90 600 50 0 0 1 1 ; 130 330 400"
				+ " -1 -2236963 -1118584 -256 -11184811 -14505438 -16777216 -12303105 -16729344 -30720 -65281 -7864065 -65536";
		assertEquals(written, prefsFile());

		// Cancel: what the user changed is put back, and the file stays as it was.
		c = openPrefsFromList();
		p = c.get();
		// The screen reopens showing the positions saved by OK.
		assertEquals(Arrays.toString(pos), Arrays.toString(positions(p)));
		seekBar(p, R.id.flingSensitivity).setProgress(0);
		seekBar(p, R.id.maxColWidth).setProgress(170);
		pick(p, R.id.colorText, 0x123456);
		p.findViewById(R.id.v32Defaults).performClick();
		// Before Cancel, the static fields already hold the edits: the picked text colour, and
		// action 1 from the v3.2 defaults.
		assertEquals(0xff123456, PreferencesActivity.mColors[PreferencesActivity.COLOR_TEXT]);
		assertEquals(1, PreferencesActivity.mTableSingleTapAction);
		p.findViewById(R.id.Cancel).performClick();
		c.pause().stop().destroy();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		assertEquals(written, prefsFile());
		// Cancel restores every edited static value from the saved file: fling 29, max width 400,
		// text colour -16777216, action 9.
		assertEquals(29, PreferencesActivity.mInvFlingSensitivity);
		assertEquals(400, PreferencesActivity.mMaxColWidth);
		assertEquals(-16777216, PreferencesActivity.mColors[PreferencesActivity.COLOR_TEXT]);
		assertEquals(9, PreferencesActivity.mTableSingleTapAction);

		// Back: the screen stays and says to use the buttons.
		c = openPrefsFromList();
		p = c.get();
		// Back is sent as a full press, down then up.
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ambiguous response", shadowOf(notice).getTitle());
		assertTrue(notice.isShowing());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The notice is dismissed and the screen stays open, not finishing.
		assertFalse(p.isFinishing());
	}

	@Test
	public void eachColourSwatchOpensThePickerAndTheChosenColourIsShownAndSaved() throws Exception {
		writePrefsFile(DEFAULTS);
		ActivityController<PreferencesActivity> c = openPrefsFromList();
		PreferencesActivity p = c.get();
		int[] chosen = new int[13];
		// Several swatches share slot 4 or 5, so the last one picked wins there: slot 4 ends as
		// 0xff102030 + 8 (colorGridBG) and slot 5 as + 10.
		for (int i = 0; i < SWATCHES.length; i++) {
			int slot = SWATCHES[i][1];
			// Alpha is forced to ff on both sides, so only the picker's red, green and blue must
			// match the stored colour.
			assertEquals(PreferencesActivity.mColors[slot] | 0xff000000, pick(p, SWATCHES[i][0], 0x102030 + i) | 0xff000000);
			chosen[slot] = 0xff102030 + i;
			assertEquals(chosen[slot], shown(p, slot));
		}
		// The background and the text colour also show on the swatches drawn with them.
		assertEquals(chosen[0], background(p.findViewById(R.id.colorFormulaIllformed)));
		assertEquals(chosen[6], ((TextView) p.findViewById(R.id.colorFocusedBG)).getCurrentTextColor());
		p.findViewById(R.id.OK).performClick();
		c.pause().stop().destroy();
		assertEquals("refreshNotNeeded", shadowOf(p).getResultIntent().getStringExtra("PrefsChangedStatus"));
		String colours = "";
		// The file must end with the 13 colours in slot order.
		for (int colour : chosen)
			colours += " " + colour;
		assertTrue(prefsFile().endsWith(colours));
	}

	@Test
	public void spreadsheetAppliesTheReturnedPreferences() throws Exception {
		writePrefsFile(DEFAULTS);
		ActivityController<SpreadSheetActivity> c = newTable();
		SpreadSheetActivity ssa = c.get();
		enter(ssa, 0, 0, "1.5");
		enter(ssa, 0, 3, "=ROUND(2,1)");
		tapCell(ssa, 1, 1);
		// With DEFAULTS the rows fit text size 24 with padding 2.
		assertEquals(minCellHeight(24, 2), ssa.getMinCellHeightWithPadding());
		assertFalse(fullscreen(ssa));

		shadowOf(ssa).clickMenuItem(SpreadSheetActivity.PREFS_ID);
		// The for-result intent is kept so the result can be delivered back to this same
		// spreadsheet later.
		ShadowActivity.IntentForResult started = shadowOf(ssa).getNextStartedActivityForResult();
		// Saving state and stopping the spreadsheet, as Android does when another screen covers
		// it, writes the table in the current ffv8 format.
		c.saveInstanceState(new Bundle()).pause().stop();
		assertTrue(new File(mTables, "Untitled_ffv8_shsp.txt").exists());
		ActivityController<PreferencesActivity> pc = openPrefs(started.intent);
		PreferencesActivity p = pc.get();
		spinner(p, R.id.textSize).setSelection(18); // 32
		spinner(p, R.id.fileFormatVersion).setSelection(1); // ffv7
		spinner(p, R.id.dateFormat).setSelection(2); // day/month/year
		spinner(p, R.id.decimalAndFormulaSeparator).setSelection(1); // comma & semicolon
		p.findViewById(R.id.showStatusBar).performClick();
		p.findViewById(R.id.showTableName).performClick();
		// Progress 120 is a width of 150, checked later on column 3.
		seekBar(p, R.id.initialColWidth).setProgress(120);
		pick(p, R.id.colorUnfocusedBG, 0x00ff00);
		p.findViewById(R.id.OK).performClick();
		pc.pause().stop().destroy();
		// The file now holds file-format 7 and the two flipped checkboxes.
		assertTrue(prefsFile().startsWith("12 0 0 7 1 1 0 0 20 "));
		// The result is delivered after restart and start but before resume, the order Android
		// uses for onActivityResult.
		c.restart().start();
		shadowOf(ssa).receiveResult(started.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		c.resume();
		idleFor(500);

		assertEquals(minCellHeight(32, 2), ssa.getMinCellHeightWithPadding());
		assertEquals(150, ssa.getColWidth(3, false));
		// Cell samples now show the picked green as the unfocused background.
		assertEquals(0xff00ff00, pixel(ssa, 2, 2));
		assertTrue(fullscreen(ssa));
		// With the day/month/year format, 25/12/2020 is stored as a DATE formula using the new ";"
		// argument separator.
		enter(ssa, 1, 0, "25/12/2020");
		// With a comma decimal, 1,5 + 2 evaluates to 3,5.
		enter(ssa, 1, 1, "=SUM(1,5;2)");
		enter(ssa, 0, 1, "1,5e3");
		enter(ssa, 0, 2, "2,5");
		tapCell(ssa, 2, 2);
		// Evaluation runs asynchronously, so the test waits until the cell has a result and no
		// dirty number.
		idleUntil(() -> ssa.mTable.getCell(1, 1, false).getEvaluatedStr() != null && !ssa.mTable.getCell(1, 1, false).getNumDirty());
		assertEquals("3,5", ssa.mTable.getCell(1, 1, false).getEvaluatedStr());
		assertEquals("=SUM(1,5;2)", ssa.mTable.getCell(1, 1, false).getLiteralStr());
		// formulas are read again with the new separator: "2,1" is now a single argument
		idleUntil(() -> ssa.mTable.getCell(0, 3, false).getCellType() == Cell.CellType.FORMULA_INVALID_NUM_FTN_ARGS);
		// 1,5e3 is kept as 1,5E3 with value 1500.0, and 2,5 displays with its comma.
		assertEquals("1,5E3 1500.0 2,5", ssa.mTable.getCell(0, 1, false).getLiteralStr() + " " + ssa.mTable.getCell(0, 1, false).getNum() + " " + ssa.mTable.getCell(0, 2, false).getDisplayStr(false));
		assertEquals("=DATE(2020;12;25)", ssa.mTable.getCell(1, 0, false).getLiteralStr());
		assertEquals(32, ssa.mTable.getCell(1, 0, false).getCellAppearance().getTextSize());
		// The file-format change also renames the table's file to the ffv7 suffix.
		assertTrue(ssa.mFilename.endsWith("_ffv7_shsp.txt"));
		shadowOf(ssa).clickMenuItem(1);
		idleUntil(() -> new File(mTables, "Untitled_ffv7_shsp.txt").exists());

		// The next table opened hides its name.
		ActivityController<SpreadSheetActivity> next = newTable();
		assertEquals(View.GONE, next.get().findViewById(R.id.titlebar).getVisibility());
		assertTrue(fullscreen(next.get()));
	}

	@Test
	public void splashAndSpreadsheetReadOlderPreferencesFiles() throws Exception {
		String g = " -16711936";
		// Twelve copies of the colour plus one appended below give 13 colours for versions 4 to
		// 11; version 3 has only these twelve and version 2 none.
		String colours = g + g + g + g + g + g + g + g + g + g + g + g;
		String[] files = {
				"11 0 0 8 1 0 0 0 20 30 100 4 1 1 0 0 , 30 110 400" + colours + g,
				"10 0 0 8 1 0 0 0 20 30 100 4 1 1 0 0 30 110 400" + colours + g,
				"9 0 0 8 1 0 0 0 20 30 100 4 1 1 0 30 110 400" + colours + g,
				"8 0 0 8 1 0 0 0 20 30 100 4 1 0 30 110 400" + colours + g,
				"7 0 0 8 1 0 0 0 20 30 4 1 0 30 110 400" + colours + g,
				"6 0 0 8 1 0 20 30 4 1 30 110 400" + colours + g,
				"5 0 0 8 1 0 20 30 4 1 110" + colours + g,
				"4 0 0 0 1 0 0 30 4 1 110" + colours + g,
				"3 0 0 0 1 0 0 30 4 110" + colours,
				"2 0 0 0 30 4 110"};
		for (String file : files) {
			// The version is the first value in the file.
			int version = Integer.parseInt(file.substring(0, file.indexOf(' ')));
			writePrefsFile(file);
			ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
			// The splash choice is read only from version 7 files on.
			assertEquals(version >= 7, ((RadioButton) splash.get().findViewById(R.id.splashFrequencyLess)).isChecked());
			splash.pause().stop().destroy();

			ActivityController<SpreadSheetActivity> c = newTable();
			SpreadSheetActivity ssa = c.get();
			// Each version stores text size 30 and padding 4 in its own layout, so all must give
			// the same row height.
			assertEquals("v" + version, minCellHeight(30, 4), ssa.getMinCellHeightWithPadding());
			assertEquals(110, ssa.getColWidth(0, false));
			assertEquals(version >= 3, fullscreen(ssa));
			assertEquals(version >= 7 ? View.GONE : View.VISIBLE, ssa.findViewById(R.id.titlebar).getVisibility());
			// Colours are read from version 3 on; older files leave the white default background.
			assertEquals(version >= 3 ? 0xff00ff00 : 0xffffffff, pixel(ssa, 1, 1));
			c.pause().stop().destroy();
		}
	}

	@Test
	public void columnWidthsDraggedPastEachOtherAreHeldApart() throws Exception {
		writePrefsFile(DEFAULTS);
		ActivityController<PreferencesActivity> c = openPrefsFromList();
		PreferencesActivity p = c.get();
		// Progress 170 is a width of 200.
		seekBar(p, R.id.maxColWidth).setProgress(170); // max 200
		// Min 400 would pass the max; it is held 50 below it, at 150, progress 120.
		seekBar(p, R.id.minColWidth).setProgress(370); // min 400, held 50 below the max
		assertEquals("Min column width: 150", text(p, R.id.minColWidthText));
		assertEquals(120, seekBar(p, R.id.minColWidth).getProgress());
		assertEquals("Initial column width: 150", text(p, R.id.initialColWidthText)); // pulled up to the min
		// Initial 400 is held at the max, 200.
		seekBar(p, R.id.initialColWidth).setProgress(370); // initial 400, held at the max
		assertEquals("Initial column width: 200", text(p, R.id.initialColWidthText));
		// Max 30 would fall under min 150; it is held 50 above it, at 200, progress 170.
		seekBar(p, R.id.maxColWidth).setProgress(0); // max 30, held 50 above the min
		assertEquals("Max column width: 200", text(p, R.id.maxColWidthText));
		assertEquals(170, seekBar(p, R.id.maxColWidth).getProgress());
		p.findViewById(R.id.OK).performClick();
		c.pause().stop().destroy();
		// The file stores min, initial and max after the separator: 150, 200, 200.
		assertTrue(prefsFile().contains(" , 150 200 200 "));
	}
}

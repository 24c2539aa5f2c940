/*
 * Tests TableListActivity under Robolectric. Each test writes files into mTables with file(),
 * builds the activity, then drives its options menu, row taps, context menu and dialogs. It then
 * checks the listed rows, the intents started and the files left on disk. The list is read back
 * through the adapter's row views (rows, names, row), so the assertions depend on the row layout
 * ids tableName, ffv, size and date. contextMenu, rename and answer act on whichever dialog
 * Robolectric reports as latest, so they must be called in the order the activity opens its
 * dialogs, with idleFor between steps.
 */
package com.valdario.android.sheadspreet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The table list's jobs, driven from its menus, rows, context menu and dialogs. */
public class TableListTest extends AppTest {
	/**
	 * Ids handed to clickMenuItem as offsets from Menu.FIRST; each must equal the id
	 * TableListActivity gives that menu item, or the click does not reach the intended action.
	 */
	static final int SORT_BY_NAME = Menu.FIRST, SORT_BY_DATE = Menu.FIRST + 2, SHOW_ALL = Menu.FIRST + 3,
			HIDE_NONTABLES = Menu.FIRST + 4, INSERT = Menu.FIRST + 5, DELETE_AUTOSAVES = Menu.FIRST + 6,
			SET_STORAGE = Menu.FIRST + 7, PREFS = Menu.FIRST + 97, HELP = Menu.FIRST + 98, EMAIL_LOG = Menu.FIRST + 100;
	/**
	 * A format-1 table text whose first line matches the ffv1 tail the tests give it; its 23 bytes
	 * (2+2+2+13+4) list as "23 B", and its first data row puts "second" in cell (0,1).
	 */
	static final String T1 = "1\n2\n2\nfirst\tsecond\n3\t4\n";

	/**
	 * Writes with the platform default charset; a modified of 0 or less keeps the write time, so
	 * tests passing 0 must not depend on date order.
	 */
	File file(String name, String text, long modified) throws Exception {
		File f = new File(mTables, name);
		Files.write(f.toPath(), text.getBytes());
		if (modified > 0)
			f.setLastModified(modified);
		return f;
	}

	/**
	 * setup() runs create, start, resume and visible, so the list is already filled when this
	 * returns.
	 */
	static TableListActivity list() {
		return Robolectric.buildActivity(TableListActivity.class).setup().get();
	}

	/** Each row as "name|ffv|size|date" read off its views. */
	static List<String> rows(TableListActivity a) {
		// Each row is inflated fresh with a null convertView, so rows not yet laid out by the
		// ListView are read as well.
		ListAdapter adapter = a.getListView().getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); ++i) {
			View row = adapter.getView(i, null, a.getListView());
			// For example "zeta|ffv8|1 KB|" followed by the formatted date.
			rows.add(text(row, R.id.tableName) + "|" + text(row, R.id.ffv) + "|" + text(row, R.id.size) + "|" + text(row, R.id.date));
		}
		return rows;
	}

	static List<String> names(TableListActivity a) {
		List<String> names = new ArrayList<String>();
		// The name is everything before the first '|', so a name holding '|' would be cut short.
		for (String row : rows(a))
			names.add(row.substring(0, row.indexOf('|')));
		return names;
	}

	static String text(View v, int id) {
		// Trimmed so padding spaces in the row layout do not enter the comparisons.
		return ((TextView) v.findViewById(id)).getText().toString().trim();
	}

	static int row(TableListActivity a, String name) {
		int i = names(a).indexOf(name);
		// Fails the test rather than returning -1, so callers can use the position directly.
		assertTrue(name + " not listed", i >= 0);
		return i;
	}

	/** Long-presses a row's context menu open and picks an item by its title. */
	static void contextMenu(TableListActivity a, String name, String item) {
		ListView lv = a.getListView();
		int pos = row(a, name);
		// getChildAt counts visible children only, so the adapter position is shifted by the first
		// visible position; the row must be on screen.
		lv.showContextMenuForChild(lv.getChildAt(pos - lv.getFirstVisiblePosition()));
		idleFor(100);
		// The context menu shows as an AlertDialog whose items' toString is the item title, which
		// is what the loop matches.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); ++i)
			if (items.getAdapter().getItem(i).toString().equals(item)) {
				items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
				idleFor(100);
				return;
			}
		throw new AssertionError("no context menu item " + item);
	}

	static void rename(String to) {
		// Acts on the rename dialog that contextMenu has just opened; the typed name is turned
		// into a file name by the activity (see the tests).
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.tablename)).setText(to);
		d.findViewById(R.id.Rename).performClick();
		idleFor(100);
	}

	static void answer(int button) {
		// button is AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE of the latest alert.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idleFor(100);
	}

	@Test
	public void startFromSplashListsSortsAndFilters() throws Exception {
		// now is cut to whole seconds so the time set on each file and the expected date string
		// agree even where the file system keeps only seconds.
		long day = 24L * 3600 * 1000, now = System.currentTimeMillis() / 1000 * 1000;
		file("alpha_ffv1_shsp.txt", T1, now - 3 * day);
		// 2 + 2000 = 2002 bytes, listed as "1 KB", so sizes in KB are rounded down.
		file("zeta_ffv8_shsp.txt", "8\n" + new String(new char[2000]).replace('\0', 'x'), now - 2 * day);
		file("data.csv", "a,b\n", now - day);
		file(".hidden.csv", "x", now - 5 * day);
		file("notes.doc", "hello", now);

		android.app.Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		splash.findViewById(R.id.startApp).performClick();
		Intent next = shadowOf(splash).getNextStartedActivity();
		TableListActivity a = Robolectric.buildActivity(TableListActivity.class, next).setup().get();

		// Tables first, then importable files, then the rest; newest first within each.
		List<String> rows = rows(a);
		// Tables come first, and zeta (2 days old) comes before alpha (3 days old).
		assertEquals("zeta|ffv8|1 KB|" + DateFormat.getInstance().format(new Date(now - 2 * day)), rows.get(0));
		assertEquals("alpha|ffv1|23 B|" + DateFormat.getInstance().format(new Date(now - 3 * day)), rows.get(1));
		// notes.doc, last, carries its extension in the ffv column instead of a version.
		assertEquals("doc?!", rows.get(4).split("\\|")[1]);
		assertEquals("[zeta, alpha, data.csv, .hidden.csv, notes.doc]", names(a).toString());
		shadowOf(a).clickMenuItem(SORT_BY_NAME);
		// Name order is per group: ".hidden.csv" sorts before "data.csv" because '.' comes before
		// 'd'.
		assertEquals("[alpha, zeta, .hidden.csv, data.csv, notes.doc]", names(a).toString());
		shadowOf(a).clickMenuItem(SORT_BY_DATE);
		assertEquals("[zeta, alpha, data.csv, .hidden.csv, notes.doc]", names(a).toString());

		shadowOf(a).clickMenuItem(HIDE_NONTABLES);
		// .hidden.csv is dropped along with notes.doc even though it is a csv, while data.csv
		// stays.
		assertEquals("[zeta, alpha, data.csv]", names(a).toString());
		shadowOf(a).clickMenuItem(SHOW_ALL);
		assertEquals(5, names(a).size());
	}

	@Test
	public void insertOpensAFreshUntitledTable() throws Exception {
		// An existing Untitled table makes the new one Untitled_2 with the same tail.
		file("Untitled_" + PreferencesActivity.mFileFormatVersionTail + "_shsp.txt", PreferencesActivity.mFileFormatVersion + "\n", 0);
		TableListActivity a = list();
		shadowOf(a).clickMenuItem(INSERT);
		Intent i = shadowOf(a).peekNextStartedActivity();
		assertEquals(SpreadSheetActivity.class.getName(), i.getComponent().getClassName());
		// Method is 2 here, against 3 for opening a table and 6 for a CSV import in the next test.
		assertEquals(2, i.getIntExtra("Method", 0));
		assertEquals("Untitled_2_" + PreferencesActivity.mFileFormatVersionTail + "_shsp.txt", i.getStringExtra("Filename"));
		SpreadSheetActivity ssa = openStarted(a);
		assertEquals(i.getStringExtra("Filename"), ssa.getIntent().getStringExtra("Filename"));
	}

	@Test
	public void tapOpensATableAndImportsACsv() throws Exception {
		file("mine_ffv1_shsp.txt", T1, 0);
		file("data.csv", "7,8\n9,10\n", 0);
		TableListActivity a = list();
		ListView lv = a.getListView();
		int pos = row(a, "mine");
		// getChildAt(pos) assumes the first visible position is 0, which holds for this two-row
		// list.
		lv.performItemClick(lv.getChildAt(pos), pos, pos);
		Intent i = shadowOf(a).peekNextStartedActivity();
		assertEquals(3, i.getIntExtra("Method", 0));
		assertEquals("mine_ffv1_shsp.txt", i.getStringExtra("Filename"));
		final SpreadSheetActivity ssa = openStarted(a);
		// getCell stays null until the table has loaded, so the test waits instead of reading at
		// once.
		idleUntil(() -> ssa.getCell(0, 1, false) != null);
		assertEquals("second", ssa.getCell(0, 1, false).getLiteralStr());

		pos = row(a, "data.csv");
		lv.performItemClick(lv.getChildAt(pos), pos, pos);
		i = shadowOf(a).peekNextStartedActivity();
		assertEquals(6, i.getIntExtra("Method", 0));
		assertEquals("data.csv", i.getStringExtra("Filename"));
		final SpreadSheetActivity imp = openStarted(a);
		idleUntil(() -> imp.getCell(1, 1, false) != null);
		assertEquals("10", imp.getCell(1, 1, false).getLiteralStr());
	}

	@Test
	public void contextMenuRenamesDuplicatesAndDeletes() throws Exception {
		file("one_ffv1_shsp.txt", T1, 0);
		file("two_ffv1_shsp.txt", "1\n1\n1\ntwo\n", 0);
		file("data.csv", "a,b\n", 0);
		TableListActivity a = list();

		contextMenu(a, "one", "Rename");
		rename("first one");
		// The space in "first one" becomes an underscore, and the ffv1 tail is kept.
		assertTrue(new File(mTables, "first_one_ffv1_shsp.txt").exists());
		assertFalse(new File(mTables, "one_ffv1_shsp.txt").exists());
		// An existing name asks first; Yes overwrites.
		contextMenu(a, "first_one", "Rename");
		rename("two");
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(mTables, "first_one_ffv1_shsp.txt").exists());
		// two now holds one's T1 text, so the overwrite replaced the old two.
		assertEquals(T1, new String(Files.readAllBytes(new File(mTables, "two_ffv1_shsp.txt").toPath())));
		// A changed extension asks first too.
		contextMenu(a, "data.csv", "Rename");
		rename("data.txt");
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("[two, data.txt]", names(a).toString());

		contextMenu(a, "two", "Duplicate");
		// A table copy gets _2 before the tail, and a plain file gets it before the extension
		// (data_2.txt).
		assertEquals(T1, new String(Files.readAllBytes(new File(mTables, "two_2_ffv1_shsp.txt").toPath())));
		contextMenu(a, "data.txt", "Duplicate");
		assertTrue(new File(mTables, "data_2.txt").exists());
		assertEquals(4, names(a).size());

		contextMenu(a, "two", "Delete");
		assertEquals("Are you sure you want to delete two", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(mTables, "two_ffv1_shsp.txt").exists());
		assertFalse(names(a).contains("two"));
	}

	@Test
	public void renamingOntoAnExistingNameIsRefusedOnNo() throws Exception {
		file("one_ffv1_shsp.txt", T1, 0);
		file("two_ffv1_shsp.txt", "1\n1\n1\ntwo\n", 0);
		TableListActivity a = list();
		contextMenu(a, "one", "Rename");
		rename("two");
		// No leaves both files with their own text.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(T1, new String(Files.readAllBytes(new File(mTables, "one_ffv1_shsp.txt").toPath())));
		assertEquals("1\n1\n1\ntwo\n", new String(Files.readAllBytes(new File(mTables, "two_ffv1_shsp.txt").toPath())));
		// The same name changes nothing.
		contextMenu(a, "one", "Rename");
		rename("one");
		// Renaming to the table's own name keeps one's text, and both tables stay listed.
		assertEquals(T1, new String(Files.readAllBytes(new File(mTables, "one_ffv1_shsp.txt").toPath())));
		assertEquals(2, names(a).size());
	}

	@Test
	public void deleteAllAutosavedTables() throws Exception {
		// Autosaves carry _auto before the tail; they are removed whatever their version, here
		// ffv1 and ffv8.
		file("t_auto_ffv1_shsp.txt", T1, 0);
		file("u_auto_ffv8_shsp.txt", "8\n", 0);
		file("t_ffv1_shsp.txt", T1, 0);
		TableListActivity a = list();
		assertEquals(3, names(a).size());
		shadowOf(a).clickMenuItem(DELETE_AUTOSAVES);
		assertEquals("[t]", names(a).toString());
		// The files go from disk with no dialog answered, and the plain t table survives.
		assertEquals("[t_ffv1_shsp.txt]", java.util.Arrays.toString(mTables.list()));
	}

	@Test
	public void setStorageLocationCreatesAndStoresTheChosenFolder() throws Exception {
		// A real /tmp folder is used, so it is removed before the test and again in finally to
		// keep reruns independent.
		File chosen = new File("/tmp/SheadSpreet_files");
		deleteTree(chosen);
		try {
			file("here_ffv1_shsp.txt", T1, 0);
			TableListActivity a = list();
			assertEquals("[here]", names(a).toString());
			shadowOf(a).clickMenuItem(SET_STORAGE);
			Dialog d = ShadowDialog.getLatestDialog();
			Spinner folders = (Spinner) d.findViewById(R.id.directoryListing);
			int tmp = -1;
			for (int i = 0; i < folders.getCount(); ++i)
				if (folders.getItemAtPosition(i).equals("/tmp"))
					tmp = i;
			assertTrue("/tmp is offered", tmp >= 0);
			folders.setSelection(tmp);
			idleFor(100);
			d.findViewById(R.id.OK).performClick();
			idleFor(100);
			assertFalse(d.isShowing());
			// The public path becomes the chosen folder plus SheadSpreet_files/, the storage file
			// keeps only the chosen parent, and the list is emptied because the new folder holds
			// no tables.
			assertEquals("/tmp/SheadSpreet_files/", Read.mPublicPath);
			assertTrue(chosen.isDirectory());
			assertEquals("/tmp\n", new String(Files.readAllBytes(mApp.getFileStreamPath(Read.mStorageLocationFilename).toPath())));
			assertEquals(0, names(a).size());
		} finally {
			deleteTree(chosen);
		}
	}

	@Test
	public void helpAndPreferencesMenuItems() throws Exception {
		TableListActivity a = list();
		shadowOf(a).clickMenuItem(HELP);
		Dialog help = ShadowDialog.getLatestDialog();
		// The help dialog's content view holds the section ListView as its first child.
		ListView sections = (ListView) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(SplashScreenActivity.mHelpSections.length, sections.getCount());
		sections.performItemClick(null, 3, 3);
		idleFor(100);
		// Picking a section closes the section list and opens the section in its own dialog.
		assertFalse(help.isShowing());
		Dialog section = ShadowDialog.getLatestDialog();
		assertEquals(SplashScreenActivity.mHelpSections[3], shadowOf(section).getTitle());
		assertEquals(a.getText(SplashScreenActivity.getHelpSectionResourceName(SplashScreenActivity.mHelpSections[3])).toString(),
				((TextView) section.findViewById(R.id.text)).getText().toString());
		// Back from a section returns to the list of sections.
		section.cancel();
		idleFor(100);
		assertTrue(help.isShowing());

		shadowOf(a).clickMenuItem(PREFS);
		Intent prefs = shadowOf(a).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), prefs.getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(PreferencesActivity.class, prefs).setup().get());
	}

	@Test
	public void emailErrorLog() throws Exception {
		TableListActivity a = list();
		// The log is written after the list is built, so it is read when the menu item is picked,
		// not at start.
		file("_ERR_LOG_.log", "", 0);
		shadowOf(a).clickMenuItem(EMAIL_LOG);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("The file appears to be empty."));
		// An empty log only shows the alert and starts no activity.
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		file("_ERR_LOG_.log", "boom at line 7\n", 0);
		shadowOf(a).clickMenuItem(EMAIL_LOG);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The send intent sits inside the chooser as EXTRA_INTENT and carries the log text itself.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("boom at line 7\n", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("text/plain", send.getType());
	}

	@Test
	public void startMovesPrivateTablesAddsTailsAndWarnsOfAnUncleanClose() throws Exception {
		// Mode 0 is MODE_PRIVATE; kept.txt sits in the app's private files, outside mTables.
		FileOutputStream out = mApp.openFileOutput("kept.txt", 0);
		out.write(T1.getBytes());
		out.close();
		out = mApp.openFileOutput(Read.mSessionFilename, 0);
		out.write("3\nlost_ffv8_shsp.txt\n".getBytes());
		out.close();
		file("plain_shsp.txt", "8\n1\n1\n", 0);
		file("wrong_ffv2_shsp.txt", "5\n1\n1\n", 0);

		TableListActivity a = list();
		assertTrue(new File(mTables, "kept_ffv1_shsp.txt").exists());
		assertFalse(mApp.getFileStreamPath("kept.txt").exists());
		// A table named without a version gains one from its first line (8).
		assertTrue(new File(mTables, "plain_ffv8_shsp.txt").exists());
		// Where name and first line disagree, the first line wins: ffv2 becomes ffv5.
		assertTrue(new File(mTables, "wrong_ffv5_shsp.txt").exists());
		assertEquals(3, names(a).size());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("The table associated with file 'lost_ffv8_shsp.txt' was not closed cleanly"));
		// The session file is deleted once its warning is shown.
		assertFalse(mApp.getFileStreamPath(Read.mSessionFilename).exists());
	}
}

/*
 * Tests that drive SplashScreenActivity as a user would: build it, find the topmost showing
 * dialog, then click its buttons, menu items or list entries. After each action the helpers idle
 * for 100 ms so the next dialog is shown before it is looked up. Which path the splash screen
 * takes is set by the files a test writes first; for example, the "3_5_version.txt" flag file
 * skips the new-install welcome. Storage, files and idling come from the inherited AppTest.
 */
package com.valdario.android.sheadspreet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The splash screen's own jobs: welcomes, database backup, storage choice, help and the options menu. */
public class SplashScreenTest extends AppTest {

	static SplashScreenActivity splash() {
		// setup() runs create, start and resume, so any dialog the activity shows at start is
		// already on ShadowDialog's list.
		return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
	}

	/** The dialog on top: the last shown that still shows, or null. */
	static Dialog dialog() {
		// Keeps the last dialog in the list that is still showing, so dismissed dialogs are
		// skipped; null when none shows.
		Dialog top = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing()) top = d;
		return top;
	}

	static String text(Dialog d) {
		// The dialog's layout must hold a TextView with id R.id.text; otherwise findViewById
		// returns null and this throws.
		return ((TextView) d.findViewById(R.id.text)).getText().toString();
	}

	static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		idleFor(100);
	}

	static void menu(SplashScreenActivity s, String item) {
		// Reads the menu item id from the activity's static int field with the given name, such as
		// "HELP_ID", so the test need not copy the value.
		shadowOf(s).clickMenuItem((Integer) ReflectionHelpers.getStaticField(SplashScreenActivity.class, item));
		idleFor(100);
	}

	/** Clicks entry i of the top dialog's list; returns the entry's text. */
	static String pick(int i) {
		// Assumes the dialog's content frame holds the ListView as its first child.
		ListView list = (ListView) ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0);
		// Each list item is a Map; the first of its values is taken as the entry's label.
		String entry = ((Map<?, ?>) list.getItemAtPosition(i)).values().iterator().next().toString();
		shadowOf(list).performItemClick(i);
		idleFor(100);
		return entry;
	}

	static void back() {
		// Throws a NullPointerException if no dialog is showing.
		dialog().onBackPressed();
		idleFor(100);
	}

	@Test
	public void newInstallWelcomeThenVerification() throws Exception {
		splash();
		assertEquals(mApp.getString(R.string.newInstallationWelcome), text(dialog()));
		click(dialog(), R.id.OK);
		assertEquals(mApp.getString(R.string.welcomeVerification), text(dialog()));
		click(dialog(), R.id.Cancel);				// go back and read it
		assertEquals(mApp.getString(R.string.newInstallationWelcome), text(dialog()));
		click(dialog(), R.id.OK);
		// The flag file must not appear until the verification dialog's OK is pressed.
		File flag = new File(mApp.getFilesDir(), "3_5_version.txt");
		assertFalse(flag.exists());
		click(dialog(), R.id.OK);				// I promise I read it
		assertTrue(flag.exists());
		assertNull(dialog());

		// Clears the record of shown dialogs so that dialog() sees only what the second start
		// shows.
		ShadowDialog.reset();
		splash();								// shown once only
		assertNull(dialog());
	}

	@Test
	public void upgradeWelcomeAndDatabaseBackup() throws Exception {
		// Existing preferences plus a version file from 3.4.1 make this start an upgrade, so the
		// upgrade welcome appears instead of the new-install one.
		PreferencesActivity.writePrefs(mApp);
		write(new File(mTables, "T_8_shsp.txt"), "table");
		String bk = mTables.getPath() + "_BK";
		// _BK and _BK2 are both taken, so the existing backup must be moved to _BK3.
		write(new File(bk, "old.txt"), "earlier backup");
		write(new File(bk + "2", "older.txt"), "");
		write(new File(mApp.getFilesDir(), "3_4_1_version.txt"), "");	// left by a version after 3.2
		splash();
		// A version file from after 3.2 does not count as a pre-3.3 file.
		assertFalse(SplashScreenActivity.mFoundPreV3_3VersionFile);
		assertEquals(mApp.getString(R.string.upgradeWelcome), text(dialog()));
		click(dialog(), R.id.OK);
		click(dialog(), R.id.OK);
		assertTrue(new File(mApp.getFilesDir(), "3_5_version.txt").exists());

		Dialog backup = dialog();				// offered under the welcome, answered after it
		// The only table holds "table", five bytes, so the offer reports ~5 B.
		assertTrue(text(backup).contains("takes up ~5 B"));
		click(backup, R.id.OK);				// Yes, proceed
		idleUntil(new Callable<Boolean>() {
			public Boolean call() { return dialog() == null; }	// the copying's dialog is gone
		});
		assertEquals("table", read(new File(bk, "T_8_shsp.txt")));
		assertEquals("earlier backup", read(new File(bk + "3", "old.txt")));	// moved aside to the first free name
		// After the copy, _BK holds only the copied table; the earlier backup has been moved out.
		assertEquals(1, new File(bk).list().length);
	}

	@Test
	public void storageChoiceThenStart() throws Exception {
		// The flag file skips the welcome, so the first dialog is the storage choice.
		write(new File(mApp.getFilesDir(), "3_5_version.txt"), "");
		File notAFolder = new File(mTables.getParentFile(), "file");
		write(notAFolder, "");
		// The saved storage location lies under a regular file, so it cannot be used and the
		// splash screen asks for a new one.
		write(new File(mApp.getFilesDir(), Read.mStorageLocationFilename), notAFolder.getPath() + "/sub\n");
		SplashScreenActivity s = splash();
		Dialog d = dialog();
		Spinner spinner = (Spinner) d.findViewById(R.id.directoryListing);
		// Stays -1 if no spinner entry equals "tmp".
		int tmp = -1;
		for (int i = 0; i < spinner.getCount(); i++)
			if ("tmp".equals(spinner.getItemAtPosition(i))) tmp = i;
		assertTrue("/tmp is offered", tmp >= 0);
		spinner.setSelection(tmp);
		idleFor(100);
		File chosen = new File("/tmp/SheadSpreet_files");
		// Remembers whether the folder was there before, so finally removes it only if this test
		// created it.
		boolean existed = chosen.exists();
		try {
			click(d, R.id.OK);
			assertTrue(chosen.isDirectory());
			assertEquals("/tmp/SheadSpreet_files/", Read.mPublicPath);
			// The storage file records the chosen parent folder followed by a newline, not the
			// app's subfolder.
			assertEquals("/tmp\n", read(new File(mApp.getFilesDir(), Read.mStorageLocationFilename)));

			s.findViewById(R.id.startApp).performClick();
			Intent next = shadowOf(s).getNextStartedActivity();
			assertEquals(TableListActivity.class.getName(), next.getComponent().getClassName());
			// Leaving for the table list keeps the chosen public path.
			assertEquals("/tmp/SheadSpreet_files/", Read.mPublicPath);
		} finally {
			if (!existed) chosen.delete();
		}
	}

	@Test
	public void helpSectionsAndVersionHistory() throws Exception {
		write(new File(mApp.getFilesDir(), "3_5_version.txt"), "");
		// Writing the flag first means no welcome dialog covers the Help list.
		menu(splash(), "HELP_ID");
		Set<String> texts = new HashSet<String>();
		// Help has 29 entries: 0 is Version History and 1 to 28 are sections, with 28 being
		// Contact, so the loop opens 28 entries.
		int sections = 29;
		for (int i = 1; i < sections; i++) {
			String section = pick(i);
			// Each section's dialog is titled with its entry's label.
			assertEquals(section, shadowOf(dialog()).getTitle());
			texts.add(text(dialog()));
			back();								// Back returns to the list
		}
		// Twenty-eight distinct texts show that no two sections share a text.
		assertEquals(sections - 1, texts.size());
		assertTrue(texts.contains(mApp.getString(R.string.helpFormulas)));

		assertEquals("Version History", pick(0));
		for (int i = 0; i < 42; i++) {
			String version = pick(i);
			// A version's text opens with its label and a colon, e.g. label X gives "X: ...".
			assertTrue(version, text(dialog()).startsWith(version + ":"));
			back();
		}
		back();									// from the version list to Help
		assertEquals("Contact", pick(sections - 1));
		assertEquals(mApp.getString(R.string.helpContact), text(dialog()));
	}

	@Test
	public void optionsMenuAndProButton() throws Exception {
		write(new File(mApp.getFilesDir(), "3_5_version.txt"), "");
		SplashScreenActivity s = splash();
		menu(s, "PREFS_ID");
		// The Preferences item starts PreferencesActivity.
		assertEquals(PreferencesActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		// These menu items show the welcomes again even though the flag file exists, and each
		// welcome is closed by two OKs.
		menu(s, "WELCOME_NEW_ID");
		assertEquals(mApp.getString(R.string.newInstallationWelcome), text(dialog()));
		click(dialog(), R.id.OK);
		click(dialog(), R.id.OK);
		menu(s, "WELCOME_UPGRADE_ID");
		assertEquals(mApp.getString(R.string.upgradeWelcome), text(dialog()));
		click(dialog(), R.id.OK);
		click(dialog(), R.id.OK);
		assertNull(dialog());

		menu(s, "EMAIL_LOG_ID");				// no log yet
		assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().startsWith("Error occurred while reading"));
		// Once the log exists, the same item sends it by mail instead of reporting an error.
		Write.writeErrLog("Something broke", null);
		menu(s, "EMAIL_LOG_ID");
		Intent chooser = shadowOf(s).getNextStartedActivity();
		// The chooser intent carries the actual send intent as its EXTRA_INTENT extra.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Something broke"));

		// The pro button opens a store search for the pro package.
		s.findViewById(R.id.gotoMarket).performClick();
		Intent store = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://search?q=pname:com.example.android.sheadspreetpro", store.getDataString());
	}
}

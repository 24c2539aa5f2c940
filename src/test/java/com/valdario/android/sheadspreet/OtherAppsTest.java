/*
 * Plays the other side of jobs that the spreadsheet hands elsewhere: a barcode scanner app, a
 * product search over HTTP, the location service, the phone dialer, and other apps that open files
 * or streams with this app. Each test builds a table through the shared set-up and fakes the
 * outside party with Robolectric shadows: resolve entries, activity results, simulated locations,
 * system features or registered content streams. For the HTTP case, a local stub server is set as
 * the proxy. The choose helpers tap list rows by their text, and scan and lookUp chain a scan into
 * the result dialog and the product list.
 */
package com.valdario.android.sheadspreet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import productsearch.ProductSearch;

/** Jobs that hand work to another app, a device service or the web, the other side played here. */
public class OtherAppsTest extends AppTest {
	/**
	 * The barcode used in every lookup, and the product name that the stub's product file gives
	 * for it.
	 */
	static final String ISBN = "9780140449136", ODYSSEY = "Homer: The Odyssey, paperback";

	/**
	 * Returns null for a cell that does not exist, so a missing cell fails an equality check on
	 * "".
	 */
	static String cell(SpreadSheetActivity ssa, int row, int col) {
		Cell cell = ssa.getCell(row, col, false);
		return cell == null ? null : cell.getLiteralStr();
	}

	/** Whether an alert with this text has been shown. */
	static boolean shown(String text) {
		// Unlike the check in the import tests, this one matches text anywhere in the message and
		// also counts alerts that are no longer showing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text))
				return true;
		return false;
	}

	/** Picks the row showing text in a list: the latest dialog's, or the given one. */
	static void choose(String text) {
		// The list is found as the parent of the row view with id text1 in the latest dialog.
		choose((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.text1).getParent(), text);
	}

	static void choose(ListView lv, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			// Rows backed by maps match on any of their values; other rows match on their text.
			if (item instanceof Map ? ((Map<?, ?>) item).containsValue(text) : item.toString().equals(text)) {
				// The click goes through the list with the row's own view, so the app's item
				// listener runs.
				lv.performItemClick(lv.getChildAt(i), i, i);
				idleFor(200);
				return;
			}
		}
		fail(text + " is not offered");
	}

	/**
	 * Plays the scanner app: the Barcode item starts it for result 0, it covers the sheet (an app that targets
	 * SDK 10 saves its state before it pauses) and hands back the code.
	 */
	static void scan(ActivityController<SpreadSheetActivity> c, String code) {
		// The sequence must be followed: the menu item first, then the recorded start for result,
		// then the cover and return, and only then the result.
		SpreadSheetActivity ssa = c.get();
		shadowOf(ssa).clickMenuItem(SpreadSheetActivity.MENU_SCAN_BARCODE);
		ShadowActivity.IntentForResult scan = shadowOf(ssa).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		assertEquals(0, scan.requestCode);
		// Saving state before pausing imitates the older life-cycle order, in which the sheet is
		// covered by the scanner.
		c.saveInstanceState(new Bundle()).pause().stop().restart();
		shadowOf(ssa).receiveResult(scan.intent, Activity.RESULT_OK,
			new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		c.resume();
		idleFor(100);
	}

	@Test
	public void barcodeScan() throws Exception {
		ActivityController<SpreadSheetActivity> c = newTable();
		SpreadSheetActivity ssa = c.get();
		// No scanner installed: the table tap set to "Insert barcode" gets the code's message.
		shadowOf(mApp).checkActivities(true);
		// The tap action is a static preference, so it is put back in finally and later tests see
		// the default.
		PreferencesActivity.mTableSingleTapAction = PreferencesActivity.ACTION_TABLE_TAP_OR_LONGPRESS_INSERT_BARCODE;
		try {
			tapCell(ssa, 1, 0);
		} finally {
			PreferencesActivity.mTableSingleTapAction = PreferencesActivity.mDefaultTableSingleTapAction;
		}
		assertTrue(shown("Barcode Scanner app not found"));

		// A resolve entry for the scan action makes the scanner appear installed from here on.
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN"), scanner);
		tapCell(ssa, 0, 0);
		scan(c, ISBN);
		Dialog result = ShadowDialog.getLatestDialog();
		assertEquals("EAN_13 (ISBN, book)", ((TextView) result.findViewById(R.id.barcodeFormat)).getText().toString());
		// Barcode only puts just the code into the tapped cell A1.
		result.findViewById(R.id.BarcodeOnly).performClick();
		idleFor(100);
		assertEquals(ISBN, cell(ssa, 0, 0));
	}

	/** Scans at a cell, presses a button of the result dialog and waits for the product names or the message. */
	static void lookUp(ActivityController<SpreadSheetActivity> c, int row, int col, String code, int button, final String message) throws Exception {
		final SpreadSheetActivity ssa = c.get();
		tapCell(ssa, row, col);
		scan(c, code);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// With no message expected, the wait ends when the activity reaches dialog mode 22, where
		// the product names are listed. Otherwise it ends when the alert appears.
		idleUntil(() -> message == null ? ssa.mDialogMode == 22 : shown(message));
	}

	@Test
	public void productNamesFromSearchPage() throws Exception {
		// The stub search server is loaded from the product file; its actual port is read back
		// from its address.
		HttpServer server = ProductSearch.start(0, new File("stubs/productsearch/products.txt"));
		// The JVM's HTTP proxy settings send the app's search requests to the stub server, and
		// finally clears them.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			ActivityController<SpreadSheetActivity> c = newTable();
			SpreadSheetActivity ssa = c.get();
			lookUp(c, 0, 0, ISBN, R.id.DescriptionOnly, null);
			ListView names = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.text1).getParent();
			// The stub offers two names for this code.
			assertEquals(2, names.getAdapter().getCount());
			choose(names, ODYSSEY);
			// Two columns puts the code in the tapped C1 and the name in D1; two rows (at F1) puts
			// the name in F2.
			lookUp(c, 0, 2, ISBN, R.id.TwoCols, null);
			choose(ODYSSEY);
			lookUp(c, 0, 5, ISBN, R.id.TwoRows, null);
			choose(ODYSSEY);
			assertEquals(ODYSSEY, cell(ssa, 0, 0));
			assertEquals(ISBN, cell(ssa, 0, 2));
			assertEquals(ODYSSEY, cell(ssa, 0, 3));
			assertEquals(ISBN, cell(ssa, 0, 5));
			assertEquals(ODYSSEY, cell(ssa, 1, 5));

			// A code the search doesn't know, then no search service answering.
			lookUp(c, 3, 0, "1234567890128", R.id.DescriptionOnly, "The search appeared to work properly");
			// With the server stopped the request fails, and cell A4 is left empty.
			server.stop(0);
			lookUp(c, 3, 0, ISBN, R.id.DescriptionOnly, "Failed to find barcode data");
			assertEquals("", cell(ssa, 3, 0));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}

	@Test
	public void location() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		// The fix is 150000 ms old, that is 2.5 minutes, and the dialog title shows it as 2
		// minutes.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(48.5);
		fix.setLongitude(-2.25);
		fix.setTime(System.currentTimeMillis() - 150000);
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		String[] formats = {"Same cell", "Two columns", "Two rows"};
		for (int i = 0; i < 3; i++) {
			// Each pass taps column 0, 3 or 6 of row 1, leaving room for the two-column format.
			tapCell(ssa, 0, 3 * i);
			shadowOf(ssa).clickMenuItem(SpreadSheetActivity.MENU_GET_LOCATION);
			idleFor(100);
			choose(LocationManager.NETWORK_PROVIDER);
			assertEquals("Loc age: 2 minutes. Choose format...", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
			choose(formats[i]);
		}
		// Same cell puts latitude and longitude in A1, separated by a space. Two columns uses D1
		// and E1, and two rows uses G1 and G2.
		assertEquals("48.5 -2.25", cell(ssa, 0, 0));
		assertEquals("48.5", cell(ssa, 0, 3));
		assertEquals("-2.25", cell(ssa, 0, 4));
		assertEquals("48.5", cell(ssa, 0, 6));
		assertEquals("-2.25", cell(ssa, 1, 6));

		// A provider with no fix yet.
		tapCell(ssa, 3, 0);
		shadowOf(ssa).clickMenuItem(SpreadSheetActivity.MENU_GET_LOCATION);
		idleFor(100);
		choose(LocationManager.GPS_PROVIDER);
		assertTrue(shown("'Location' object null"));
		assertEquals("", cell(ssa, 3, 0));
	}

	/** Chooses Dial in the context menu that the options menu opens on the focused cell. */
	static void dial(SpreadSheetActivity ssa) throws Exception {
		// A1 holds the number; tapping it makes it the focused cell that the context menu acts on.
		tapCell(ssa, 0, 0);
		shadowOf(ssa).clickMenuItem(SpreadSheetActivity.MENU_CONTEXTUAL_MENU);
		idleFor(100);
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The newest alert with a list is taken as the context menu.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && ((AlertDialog) shown.get(i)).getListView() != null) {
				choose(((AlertDialog) shown.get(i)).getListView(), "Dial");
				return;
			}
		fail("no context menu");
	}

	static void deviceFeature(Context context, String name) {
		FeatureInfo feature = new FeatureInfo();
		feature.name = name;
		shadowOf(context.getPackageManager()).addSystemAvailableFeature(feature);
	}

	@Test
	public void dialPhoneNumber() throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		// Tapping A2 right after entering commits the text in A1.
		enter(ssa, 0, 0, "1-800-FLOWERS");
		tapCell(ssa, 1, 0);
		// With only Wi-Fi declared, the device lacks telephony, so no dialer is started.
		deviceFeature(mApp, PackageManager.FEATURE_WIFI);
		dial(ssa);
		assertTrue(shown("Your device does not appear to support telephony"));
		assertNull(shadowOf(ssa).getNextStartedActivity());

		deviceFeature(mApp, PackageManager.FEATURE_TELEPHONY);
		dial(ssa);
		Intent dialer = shadowOf(ssa).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dialer.getAction());
		assertEquals("tel://1-800-356-9377", dialer.getDataString());
	}

	/** Starts the activity that the app's manifest offers for another app's intent. */
	static SpreadSheetActivity open(Intent intent) {
		// The assertion checks that the manifest's filters route the intent to the spreadsheet
		// before it is built.
		ResolveInfo offered = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertEquals(SpreadSheetActivity.class.getName(), offered.activityInfo.name);
		SpreadSheetActivity ssa = Robolectric.buildActivity(SpreadSheetActivity.class, intent).setup().get();
		idleFor(100);
		return ssa;
	}

	@Test
	public void openFromOtherApps() throws Exception {
		// A table the app saved, viewed from a file manager (file: URI): read natively.
		final SpreadSheetActivity made = openNewTable();
		enter(made, 0, 0, "hello");
		tapCell(made, 1, 0);
		// Saving runs in the background, so the wait polls the file's length.
		shadowOf(made).clickMenuItem(SpreadSheetActivity.MENU_SAVE);
		final File saved = new File(mTables, made.mFilename);
		idleUntil(() -> saved.length() > 0);
		// The copy sits outside the tables folder, so it can only be reached through the file URI.
		File inbox = new File(mTables.getParentFile(), "inbox");
		inbox.mkdirs();
		File copy = new File(inbox, saved.getName());
		Files.copy(saved.toPath(), copy.toPath());
		final SpreadSheetActivity viewed = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(copy)));
		idleUntil(() -> "hello".equals(cell(viewed, 0, 0)));

		// A mail attachment edited through a content: URI (text/plain): imported as the type chosen.
		Uri attachment = Uri.parse("content://mail.attachments/7");
		shadowOf(mApp.getContentResolver()).registerInputStream(attachment, new ByteArrayInputStream("x\ty\n3\t4\n".getBytes()));
		// An edit intent for a text/plain content stream asks for the type; the tab type puts 4 in
		// B2.
		final SpreadSheetActivity edited = open(new Intent(Intent.ACTION_EDIT).setDataAndType(attachment, "text/plain"));
		choose(Read.mImportableTypeTab);
		idleUntil(() -> "4".equals(cell(edited, 1, 1)));

		// A file shared as a stream (SEND, */*): imported by its extension.
		File csv = new File(inbox, "people.csv");
		FileOutputStream out = new FileOutputStream(csv);
		out.write("name,age\nAda,36\n".getBytes());
		out.close();
		final SpreadSheetActivity sent = open(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(csv)));
		idleUntil(() -> "36".equals(cell(sent, 1, 1)));
		assertEquals("Ada", cell(sent, 1, 0));
	}
}

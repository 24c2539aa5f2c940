/*
 * Drives the spreadsheet's Plot flow under Robolectric, with helpers meant to be called in order:
 * table() types values into a new table, plot() opens the setup dialog from the menu, fills it and
 * presses Plot, and plotScreen() builds PlotActivity from the intent the spreadsheet then started.
 * Tests check the PlotData and flag extras on that intent, then read PlotView's private fields
 * (mDataPoints, mPlotPoints, mBorder and the data bounds) by reflection. picture() renders the
 * view to a bitmap and also writes it under target/. markerColours() samples that bitmap at each
 * plotted point to check each dataset's colour. PlotActivity's save, send and help menu items and
 * the setup dialog's bounds check are covered too.
 */
package com.valdario.android.sheadspreet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The spreadsheet's Plot menu, its setup dialog, and the plot screen with its own menu. */
public class PlotTest extends AppTest {

	/** Opens a new table and types the rows into it from the top left. */
	static SpreadSheetActivity table(String[][] rows) throws Exception {
		SpreadSheetActivity ssa = openNewTable();
		// Rows and columns here are zero-based indexes into the array, passed as-is to enter().
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < rows[r].length; c++)
				enter(ssa, r, c, rows[r][c]);
		// Ends with a tap on the top-left cell, so every caller gets the table back with the focus
		// at 0,0 rather than on the last cell typed.
		tapCell(ssa, 0, 0);
		return ssa;
	}

	/** Menu Plot, fills in the plot setup dialog (55) and presses its Plot button. */
	static void plot(SpreadSheetActivity ssa, boolean cols, String first, String last, boolean xAxis, boolean fullY) {
		shadowOf(ssa).clickMenuItem(SpreadSheetActivity.MENU_PLOT);
		// Lets the menu action run so the setup dialog is showing before it is looked up.
		idleFor(100);
		// Fails early if the menu opened some other dialog, since the field lookups below assume
		// the plot setup layout.
		assertEquals(SpreadSheetActivity.DLOG_PLOT_SETUP_ID, (int) shadowOf(ssa).getLastShownDialogId());
		Dialog d = ShadowDialog.getLatestDialog();
		// Picks the rows or columns radio button. first and last are typed as text, so callers can
		// pass bad input such as "x" or "AAA" to reach the dialog's bounds check.
		d.findViewById(cols ? R.id.plotCols : R.id.plotRows).performClick();
		((EditText) d.findViewById(R.id.firstRowOrCol)).setText(first);
		((EditText) d.findViewById(R.id.lastRowOrCol)).setText(last);
		((CheckBox) d.findViewById(R.id.firstDataXAxis)).setChecked(xAxis);
		((CheckBox) d.findViewById(R.id.plotFullYAxis)).setChecked(fullY);
		d.findViewById(R.id.PerformPlot).performClick();
		// Gives the spreadsheet time to either start PlotActivity or show its error dialog before
		// the caller inspects which one happened.
		idleFor(100);
	}

	/** Builds the plot screen from the intent the spreadsheet started. */
	static PlotActivity plotScreen(Intent intent) {
		assertEquals(PlotActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume, so the plot view is laid out and has a size when
		// picture() draws it.
		return Robolectric.buildActivity(PlotActivity.class, intent).setup().get();
	}

	static View plotView(PlotActivity pa) {
		// The plot view is the first child of the content frame.
		return ((ViewGroup) pa.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Draws the plot view and writes the picture to target/&lt;name&gt;.png. */
	static Bitmap picture(PlotActivity pa, String name) throws Exception {
		View v = plotView(pa);
		// The bitmap matches the view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// The path is relative to the working directory, so the target folder must already exist
		// or the stream cannot be opened.
		FileOutputStream fos = new FileOutputStream("target/" + name + ".png");
		// PNG is lossless, so the quality argument of 100 has no effect on the pixels.
		b.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		return b;
	}

	/** The colour at the marker of each point of a dataset, as PlotView placed it. */
	static int[] markerColours(PlotActivity pa, Bitmap b, int dataset) {
		View v = plotView(pa);
		// mPlotPoints holds one flat array per dataset of x,y pairs measured from the plot area's
		// corner; mBorder supplies that corner's offset in the view.
		float[] pts = ((float[][]) ReflectionHelpers.getField(v, "mPlotPoints"))[dataset];
		int[] border = ReflectionHelpers.getField(v, "mBorder");
		// Two floats per point, so data such as {0,1,1,2,2,3} yields three markers.
		int[] colours = new int[pts.length / 2];
		for (int i = 0; i < colours.length; i++)
			colours[i] = b.getPixel(border[0] + (int) pts[2 * i], border[1] + (int) pts[2 * i + 1]);
		return colours;
	}

	/**
	 * Builds the expected array of n equal colours to compare with markerColours().
	 */
	static int[] repeat(int colour, int n) {
		int[] a = new int[n];
		java.util.Arrays.fill(a, colour);
		return a;
	}

	/**
	 * The colours the tests expect at the markers of the first (RED, hue 0) and second (YELLOW,
	 * hue 60) dataset, both at full saturation and value 0.75.
	 */
	static final int RED = Color.HSVToColor(new float[] {0, 1, .75f});
	static final int YELLOW = Color.HSVToColor(new float[] {60, 1, .75f});

	@Test
	public void plotsRowsAgainstTheirIndex() throws Exception {
		SpreadSheetActivity ssa = table(new String[][] {{"1", "2", "3"}, {"4", "1", "9"}, {"5", "6", "7"}});
		// Plots rows 1 to 2 (one-based), with no X-axis dataset and no forced full Y axis.
		plot(ssa, false, "1", "2", false, false);
		Intent intent = shadowOf(ssa).getNextStartedActivity();
		// PlotData is the dataset count (2), the points per dataset (3), then one line per row of
		// tab-ended values; typed numbers come through as 1.0, 2.0 and so on.
		assertEquals("2\n3\n1.0\t2.0\t3.0\t\n4.0\t1.0\t9.0\t\n", intent.getStringExtra("PlotData"));
		assertEquals("no", intent.getStringExtra("UseFirstDatasetAsXAxis"));
		assertEquals("no", intent.getStringExtra("PlotFullYAxis"));

		PlotActivity pa = plotScreen(intent);
		View v = plotView(pa);
		float[][] data = ReflectionHelpers.getField(v, "mDataPoints");
		// Without an X-axis dataset, each value is paired with its index: row 1 becomes (0,1),
		// (1,2), (2,3).
		assertArrayEquals(new float[] {0, 1, 1, 2, 2, 3}, data[0], 0);
		assertArrayEquals(new float[] {0, 4, 1, 1, 2, 9}, data[1], 0);
		// The smallest y over both rows is the 1 in row 2, so the Y range starts at the data's own
		// minimum.
		assertEquals(1f, (float) ReflectionHelpers.getField(v, "mMinDataY"), 0);

		Bitmap b = picture(pa, "plot-rows");
		int[] border = ReflectionHelpers.getField(v, "mBorder");
		// Expects black at the left border's x, checked at mid-height.
		assertEquals(Color.BLACK, b.getPixel(border[0], v.getHeight() / 2));
		assertArrayEquals(repeat(RED, 3), markerColours(pa, b, 0));
		assertArrayEquals(repeat(YELLOW, 3), markerColours(pa, b, 1));
	}

	@Test
	public void plotsColumnsAgainstTheFirstOnAFullYAxis() throws Exception {
		SpreadSheetActivity ssa = table(new String[][] {{"0", "5", "9"}, {"1", "6", "7"}, {"3", "=B2+2", "6"}});
		// Column letters are accepted in lower case ("a") as well as upper case.
		plot(ssa, true, "a", "C", true, true);
		Intent intent = shadowOf(ssa).getNextStartedActivity();
		// The formula cell B3 (=B2+2, so 6+2) is sent as "8", not "8.0" like the typed values.
		assertEquals("3\n3\n0.0\t1.0\t3.0\t\n5.0\t6.0\t8\t\n9.0\t7.0\t6.0\t\n", intent.getStringExtra("PlotData"));
		assertEquals("yes", intent.getStringExtra("UseFirstDatasetAsXAxis"));
		assertEquals("yes", intent.getStringExtra("PlotFullYAxis"));

		PlotActivity pa = plotScreen(intent);
		View v = plotView(pa);
		float[][] data = ReflectionHelpers.getField(v, "mDataPoints");
		// Column A becomes the X axis, so three columns leave two plotted datasets.
		assertEquals(2, data.length);
		// Each pair takes its x from column A (0, 1, 3) and its y from column B.
		assertArrayEquals(new float[] {0, 5, 1, 6, 3, 8}, data[0], 0);
		assertArrayEquals(new float[] {0, 9, 1, 7, 3, 6}, data[1], 0);
		// The data's lowest y is 5, but the full Y axis pulls the minimum down to 0.
		assertEquals(0f, (float) ReflectionHelpers.getField(v, "mMinDataY"), 0);
		// The X range ends at column A's largest value, 3.
		assertEquals(3f, (float) ReflectionHelpers.getField(v, "mMaxDataX"), 0);

		Bitmap b = picture(pa, "plot-columns");
		assertArrayEquals(repeat(RED, 3), markerColours(pa, b, 0));
		assertArrayEquals(repeat(YELLOW, 3), markerColours(pa, b, 1));

		// The X axis alone leaves nothing to plot: the screen opens empty.
		plot(ssa, true, "A", "A", true, false);
		pa = plotScreen(shadowOf(ssa).getNextStartedActivity());
		// Only column A is chosen and it is taken as X, so the view gets no datasets and must
		// still open and draw without failing.
		assertEquals(0, ((float[][]) ReflectionHelpers.getField(plotView(pa), "mDataPoints")).length);
		picture(pa, "plot-x-axis-only");
	}

	@Test
	public void savePngWritesThePlotIntoTheStorageFolder() throws Exception {
		SpreadSheetActivity ssa = table(new String[][] {{"2", "8", "4"}});
		plot(ssa, false, "1", "1", false, true);
		PlotActivity pa = plotScreen(shadowOf(ssa).getNextStartedActivity());
		// Menu.FIRST is the save item; the file is named after the table, Untitled, and lands in
		// the tables folder.
		shadowOf(pa).clickMenuItem(Menu.FIRST);
		File png = new File(mTables, "Untitled.png");
		assertTrue(png.exists());
		Bitmap saved = BitmapFactory.decodeFile(png.getPath());
		Bitmap drawn = picture(pa, "plot-saved");
		// The saved PNG must have the same size as the view it was drawn from.
		assertEquals(drawn.getWidth(), saved.getWidth());
		assertEquals(drawn.getHeight(), saved.getHeight());
		// Sampling the saved file at the view's marker positions proves the pixels line up with
		// the on-screen drawing, not just the size.
		assertArrayEquals(repeat(RED, 3), markerColours(pa, saved, 0));
	}

	@Test
	public void sendPngOffersThePictureToOtherApps() throws Exception {
		SpreadSheetActivity ssa = table(new String[][] {{"2", "8", "4"}});
		plot(ssa, false, "1", "1", false, true);
		PlotActivity pa = plotScreen(shadowOf(ssa).getNextStartedActivity());
		// Menu.FIRST + 1 is the send item; it starts a chooser that wraps an ACTION_SEND intent.
		shadowOf(pa).clickMenuItem(Menu.FIRST + 1);
		Intent chooser = shadowOf(pa).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals("Shead Spreet Plot", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The picture is read back through the content resolver from the stream URI, the way a
		// receiving app would read it.
		Bitmap sent = BitmapFactory.decodeStream(pa.getContentResolver().openInputStream(image));
		View v = plotView(pa);
		assertEquals(v.getWidth(), sent.getWidth());
		assertEquals(v.getHeight(), sent.getHeight());
		// Accepts any strongly red pixel rather than exactly RED, whose red channel is 0.75 of
		// 255, about 191.
		for (int c : markerColours(pa, sent, 0))
			assertTrue(Integer.toHexString(c), Color.red(c) > 150 && Color.green(c) < 60 && Color.blue(c) < 60);
	}

	@Test
	public void helpOpensItsSectionsAndReturns() throws Exception {
		SpreadSheetActivity ssa = table(new String[][] {{"2", "8"}});
		plot(ssa, false, "1", "1", false, false);
		PlotActivity pa = plotScreen(shadowOf(ssa).getNextStartedActivity());
		// Item id 100 opens the help list dialog.
		shadowOf(pa).clickMenuItem(100);
		Dialog help = ShadowDialog.getLatestDialog();
		// The help list is the first child of the dialog's content frame and holds one row per
		// help section.
		ListView list = (ListView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(SplashScreenActivity.mHelpSections.length, list.getCount());
		// Picking entry 10 closes the list and opens that section's text in its own dialog.
		shadowOf(list).performItemClick(10);
		idleFor(100);
		assertFalse(help.isShowing());
		Dialog section = ShadowDialog.getLatestDialog();
		assertEquals(SplashScreenActivity.mHelpSections[10], shadowOf(section).getTitle());
		assertEquals(pa.getString(R.string.helpExportedEmailedAndMessagedPlots),
				((TextView) section.findViewById(R.id.text)).getText().toString());
		// Cancelling the section dialog brings the help list back, as the last assertion checks.
		section.cancel();
		idleFor(100);
		assertTrue(help.isShowing());
	}

	@Test
	public void plotSetupRefusesRowsOrColumnsOutOfBounds() throws Exception {
		SpreadSheetActivity ssa = table(new String[][] {{"1", "2", "3"}, {"4", "5", "6"}});
		// Each case is refused: row 0 (rows count from 1), row 3 past the two rows, first after
		// last, a non-number, column D past C, columns reversed, and a column name far past the
		// table.
		String[][] refused = {{"rows", "0", "1"}, {"rows", "1", "3"}, {"rows", "2", "1"}, {"rows", "x", "2"},
				{"cols", "A", "D"}, {"cols", "C", "B"}, {"cols", "AAA", "B"}};
		for (String[] c : refused) {
			plot(ssa, c[0].equals("cols"), c[1], c[2], false, false);
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(error.isShowing());
			// The first argument names the failing range in the assertion message; the dialog text
			// ends with a newline.
			assertEquals(c[1] + ".." + c[2], "Rows or columns out of bounds\n", shadowOf(error).getMessage().toString());
			error.dismiss();
			// A refused range must start no activity.
			assertNull(shadowOf(ssa).getNextStartedActivity());
		}
		// A single column is valid: one dataset of two points, column C's 3 and 6.
		plot(ssa, true, "C", "C", false, false);
		assertEquals("1\n2\n3.0\t6.0\t\n", shadowOf(ssa).getNextStartedActivity().getStringExtra("PlotData"));
	}
}

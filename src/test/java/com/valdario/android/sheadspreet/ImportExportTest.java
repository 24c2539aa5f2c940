/*
 * Drives table import and export the way a user or another app would, and checks the resulting
 * cells, files and send intents. Input files are written into the tables folder that the shared
 * set-up points storage at; tapInList then opens a file from the table list, and content streams
 * are registered with the content resolver and opened with a view intent. Imports that ask
 * questions go through choose, which waits for list dialog 10 (type), 12 (sheet) or 13 (colour
 * method) and taps an entry. waitBuilt then polls until the worker has finished. Exports go
 * through export, which fills dialog 14, and sent, which unwraps the chooser intent that the app
 * starts for e-mail.
 */
package com.valdario.android.sheadspreet;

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
import android.net.Uri;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import jxl.FormulaCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.format.CellFormat;
import jxl.format.Colour;
import jxl.format.Pattern;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Import (table list, content streams) and export (options menu Export, dialog 14) of tables. */
public class ImportExportTest extends AppTest {

	/** Taps the file in the table list and opens the spreadsheet that it starts with Method 6. */
	static SpreadSheetActivity tapInList(String filename) throws Exception {
		// A fresh list activity is built for each call, so it lists the files as they are on disk
		// at that moment.
		TableListActivity list = Robolectric.buildActivity(TableListActivity.class).setup().get();
		ListView lv = list.getListView();
		// Every row whose tableName matches is clicked, not only the first one.
		for (int i = 0; i < lv.getCount(); i++)
			if (((Map<?, ?>) lv.getItemAtPosition(i)).get("tableName").equals(filename))
				shadowOf(lv).performItemClick(i);
		// Peeking leaves the started intent in place, so openStarted can still take it and build
		// the spreadsheet from it.
		assertEquals(6, shadowOf(list).peekNextStartedActivity().getIntExtra("Method", 0));
		return openStarted(list);
	}

	/** Waits for the list dialog, checks its entries and taps the one at position. */
	static void choose(final SpreadSheetActivity ssa, final int id, int position, String... entries) throws Exception {
		// The dialog is created and shown from the worker's results, so the wait polls rather than
		// idling for a fixed time.
		idleUntil(() -> shadowOf(ssa).getDialogById(id) != null && shadowOf(ssa).getDialogById(id).isShowing());
		// The dialog's content view holds the list as its first child.
		ListView lv = (ListView) ((ViewGroup) shadowOf(ssa).getDialogById(id).findViewById(android.R.id.content)).getChildAt(0);
		List<Object> shown = new ArrayList<Object>();
		// The values of every row's map are collected in order and compared with the expected
		// entries, so both the text and the order of the offered entries are checked.
		for (int i = 0; i < lv.getCount(); i++)
			shown.addAll(((Map<?, ?>) lv.getItemAtPosition(i)).values());
		assertEquals(Arrays.asList((Object[]) entries), shown);
		shadowOf(lv).performItemClick(position);
	}

	/** Waits until the import's worker has built the table (name shown, last cell there, screen unlocked). */
	static void waitBuilt(final SpreadSheetActivity ssa, final String name, final int row, final int col) throws Exception {
		// All three conditions must hold: the table has its name, the last expected cell exists,
		// and the wake lock that the import holds is released.
		idleUntil(() -> ssa.getTableName().equals(name) && lit(ssa, row, col) != null
				&& !((PowerManager.WakeLock) ReflectionHelpers.getField(ssa, "mWakeLock")).isHeld());
		// A short idle afterwards lets the work that the finished import posted run on the main
		// looper.
		idleFor(100);
	}

	static String lit(SpreadSheetActivity ssa, int row, int col) {
		Cell cell = ssa.getTable().getCell(row, col, false);
		// A cell that was never created reads as null, which is how an empty cell is told apart
		// from empty text.
		return cell == null ? null : cell.getLiteralStr();
	}

	/** Options menu Export (dialog 14): picks the method in its spinner, sets the box, presses Export. */
	static void export(SpreadSheetActivity ssa, String method, boolean evalFormulas) throws Exception {
		// The menu item opens export dialog 14. The dialog is then found through the managed
		// dialogs that the activity keeps.
		shadowOf(ssa).clickMenuItem(SpreadSheetActivity.MENU_EXPORT);
		Dialog dialog = shadowOf(ssa).getDialogById(14);
		((Spinner) dialog.findViewById(R.id.exportMethod)).setSelection(Arrays.asList(Write.mExportMethods).indexOf(method));
		// Idling after the selection lets the spinner's selection be handled before the box is set
		// and Export is pressed.
		idleFor(100);
		((CheckBox) dialog.findViewById(R.id.evalFormulas)).setChecked(evalFormulas);
		dialog.findViewById(R.id.Export).performClick();
		idleFor(100);
	}

	/** The ACTION_SEND intent inside the chooser that the activity started last. */
	static Intent sent(SpreadSheetActivity ssa) {
		// Taking the next started activity consumes it, so each export must be followed by exactly
		// one call.
		Intent chooser = shadowOf(ssa).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	/** Whether an alert that starts with the text is showing. */
	static boolean alerted(String text) {
		// Any alert shown so far counts if it is still showing and its message starts with the
		// text.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && dialog.isShowing() && shadowOf((AlertDialog) dialog).getMessage().toString().startsWith(text))
				return true;
		return false;
	}

	/** A workbook with a decoy first sheet and a second sheet of formatted cells. */
	void makeWorkbook(String filename) throws Exception {
		// The workbook is written into the tables folder, so the table list offers it like a saved
		// table.
		WritableWorkbook wb = Workbook.createWorkbook(new File(mTables, filename));
		// The first sheet is a decoy holding a single cell; the import dialog lists it as 1R x 1C.
		wb.createSheet("First", 0).addCell(new Label(0, 0, "x"));
		WritableSheet sheet = wb.createSheet("Data", 1);
		// Times, size 12, bold and italic; the import test checks each of these on cell A1.
		WritableFont font = new WritableFont(WritableFont.TIMES, 12, WritableFont.BOLD, true);
		font.setColour(Colour.RED);
		WritableCellFormat redOnYellow = new WritableCellFormat(font);
		redOnYellow.setBackground(Colour.YELLOW);
		sheet.addCell(new Label(0, 0, "Name", redOnYellow));
		// One cell carries a euro format and one a yen format, so the import can pick up a
		// different currency sign for each cell.
		sheet.addCell(new jxl.write.Number(1, 0, 5, new WritableCellFormat(new NumberFormat("\u20ac#,##0.00"))));
		sheet.addCell(new jxl.write.Number(2, 0, 7, new WritableCellFormat(new NumberFormat("\u00a5#,##0"))));
		sheet.addCell(new jxl.write.Number(3, 0, 0.25, new WritableCellFormat(NumberFormats.PERCENT_INTEGER)));
		// Calendar months count from 0, so month 2 is March and the cell reads 2020-03-04 after
		// import.
		sheet.addCell(new DateTime(0, 1, new GregorianCalendar(2020, 2, 4).getTime(), new WritableCellFormat(new DateFormat("yyyy-MM-dd"))));
		// Formula B2 doubles D1, the 0.25 percentage cell.
		sheet.addCell(new jxl.write.Formula(1, 1, "D1*2"));
		// D2 makes the sheet 2 rows by 4 columns, while C2 stays empty.
		sheet.addCell(new Label(3, 1, "end"));
		// The column width is set to 20 characters; after import it becomes a pixel width, and
		// after export it comes back in the workbook.
		sheet.setColumnView(0, 20);
		wb.write();
		wb.close();
	}

	@Test
	public void importsCommaAndTabTextFromTheTableList() throws Exception {
		// The quoted field keeps its comma, and the last row's text starting with '=' becomes a
		// formula.
		write(new File(mTables, "people.csv"), "name,age\n\"Smith, J\",42\nLee,=B2+1\n");
		// A .txt file is split on tabs, so "3,5" stays one cell.
		write(new File(mTables, "pets.txt"), "cat\t3,5\n");
		SpreadSheetActivity ssa = tapInList("people.csv");
		// Waiting for row 2, column 1 (the formula) means the whole three-row file has been read.
		waitBuilt(ssa, "people", 2, 1);
		assertEquals("Smith, J", lit(ssa, 1, 0));
		assertEquals("42", lit(ssa, 1, 1));
		assertEquals(Cell.CellType.FORMULA_GOOD, ssa.getTable().getCell(2, 1, false).getCellType());
		assertEquals(3, ssa.getTable().getNumRows());
		assertEquals(2, ssa.getTable().getNumCols());

		ssa = tapInList("pets.txt");
		waitBuilt(ssa, "pets", 0, 1);
		assertEquals("3,5", lit(ssa, 0, 1));
	}

	@Test
	public void importsAnExcelSheetWithItsFormatsFromTheTableList() throws Exception {
		makeWorkbook("book.xls");
		SpreadSheetActivity ssa = tapInList("book.xls");
		// Position 1 picks the sheet named Data. The table name joins the file's base name and the
		// sheet name, giving book_Data.
		choose(ssa, 12, 1, "First (1R x 1C)", "Data (2R x 4C)");
		// Position 0 keeps the workbook's own colours, so the automatic colour state is off and
		// red on yellow comes through.
		choose(ssa, 13, 0, Read.mExcelImportColorMethods);
		waitBuilt(ssa, "book_Data", 1, 3);
		CellAppearance name = ssa.getTable().getCell(0, 0, false).getCellAppearance();
		assertTrue(name.getSerif() && name.getBold() && name.getItalic());
		assertEquals(12, name.getTextSize());
		assertFalse(name.getAutoColorState());
		// Colours come back as opaque ARGB values: red text on a yellow background.
		assertEquals(0xffff0000, name.getTextColor());
		assertEquals(0xffffff00, name.getBackgroundColor());
		assertEquals('\u20ac', ssa.getTable().getCell(0, 1, false).getCurrencySign());
		assertEquals('\u00a5', ssa.getTable().getCell(0, 2, false).getCurrencySign());
		// The 0.25 cell with a percent format is brought in as the text 25.0%.
		assertEquals("25.0%", lit(ssa, 0, 3));
		assertEquals("2020-03-04", lit(ssa, 1, 0));
		assertEquals("=D1*2", lit(ssa, 1, 1));
		// An empty sheet cell creates no table cell.
		assertNull(lit(ssa, 1, 2));
		// 20 characters wide at text size 24: 20 * 24 / 2
		assertEquals(240, ssa.getColWidth(0, true));
	}

	@Test
	public void aTextStreamAsksForItsType() throws Exception {
		Uri uri = Uri.parse("content://other.app/docs/7");
		// The stream is served for this URI only; the text holds a tab and a comma on the same
		// line, so the chosen type decides the split.
		shadowOf(mApp.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("a\tb,c\n1\t=A2+1\n".getBytes()));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/plain");
		// Exactly one activity in the app's manifest answers a text/plain view intent.
		assertEquals(1, mApp.getPackageManager().queryIntentActivities(view, 0).size());
		SpreadSheetActivity ssa = Robolectric.buildActivity(SpreadSheetActivity.class, view).setup().get();
		// Dialog 10 asks for the stream's type; entry 0 splits on tabs, which leaves "b,c" in one
		// cell.
		choose(ssa, 10, 0, Read.mImportableTypes);
		waitBuilt(ssa, "Untitled", 1, 1);
		assertEquals("b,c", lit(ssa, 0, 1));
		assertEquals(Cell.CellType.FORMULA_GOOD, ssa.getTable().getCell(1, 1, false).getCellType());
	}

	@Test
	public void anExcelStreamCanForceAutomaticColours() throws Exception {
		makeWorkbook("sent.xls");
		Uri uri = Uri.parse("content://other.app/docs/8");
		// The stream carries the bytes of the workbook file written just before.
		shadowOf(mApp.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(Files.readAllBytes(new File(mTables, "sent.xls").toPath())));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.ms-excel");
		SpreadSheetActivity ssa = Robolectric.buildActivity(SpreadSheetActivity.class, view).setup().get();
		choose(ssa, 12, 1, "First (1R x 1C)", "Data (2R x 4C)");
		// Position 1 replaces the workbook's colours with the app's automatic ones (palette
		// entries 6 and 0) but keeps the bold font.
		choose(ssa, 13, 1, Read.mExcelImportColorMethods);
		// A stream has no file name, so the table is named after the sheet alone.
		waitBuilt(ssa, "_Data", 1, 3);
		CellAppearance name = ssa.getTable().getCell(0, 0, false).getCellAppearance();
		assertTrue(name.getAutoColorState());
		assertEquals(PreferencesActivity.mColors[6], name.getTextColor());
		assertEquals(PreferencesActivity.mColors[0], name.getBackgroundColor());
		assertTrue(name.getBold());
	}

	@Test
	public void importsAreTrimmedToTheLiteLimit() throws Exception {
		StringBuilder csv = new StringBuilder();
		WritableWorkbook wb = Workbook.createWorkbook(new File(mTables, "wide.xls"));
		WritableSheet sheet = wb.createSheet("S", 0);
		// Both sources get 12 by 12 values, r * 100 + c, so a cell's text tells where it came
		// from: for example row 9, column 9 holds 909.
		for (int r = 0; r < 12; r++)
			for (int c = 0; c < 12; c++) {
				// A comma goes before every value but the first of each row, and a newline after
				// column 11.
				csv.append(c > 0 ? "," : "").append(r * 100 + c).append(c == 11 ? "\n" : "");
				sheet.addCell(new jxl.write.Number(c, r, r * 100 + c));
			}
		wb.write();
		wb.close();
		write(new File(mTables, "big.csv"), csv.toString());
		String warning = "The lite version is limited to tables of size 10. The table will be opened, but trimmed to that size.";

		SpreadSheetActivity ssa = tapInList("big.csv");
		// Trimming adds _trimmed to the name and keeps rows and columns 0 to 9.
		waitBuilt(ssa, "big_trimmed", 9, 9);
		assertTrue(alerted(warning));
		assertEquals(10, ssa.getTable().getNumRows());
		assertEquals(10, ssa.getTable().getNumCols());
		assertEquals("909", lit(ssa, 9, 9));

		ssa = tapInList("wide.xls");
		choose(ssa, 12, 0, "S (12R x 12C)");
		choose(ssa, 13, 0, Read.mExcelImportColorMethods);
		waitBuilt(ssa, "wide_S_trimmed", 9, 9);
		assertTrue(alerted(warning));
		assertEquals(10, ssa.getTable().getNumCols());
		// Row 0, column 9 holds 0 * 100 + 9 = 9, so the kept columns are the first ten.
		assertEquals("9", lit(ssa, 0, 9));
		assertEquals("909", lit(ssa, 9, 9));
	}

	@Test
	public void aFileThatIsNoWorkbookIsReported() throws Exception {
		// A text file with an .xls name makes the workbook reader fail.
		write(new File(mTables, "notes.xls"), "not a workbook\n");
		final SpreadSheetActivity ssa = tapInList("notes.xls");
		// On that failure the spreadsheet finishes, and the alert is what is left to check.
		idleUntil(() -> ssa.isFinishing());
		idleFor(100);
		assertTrue(alerted("Excel import failed."));
	}

	/** Opens a table of text, numbers with currency signs, a percentage, a formula and a gap. */
	SpreadSheetActivity openSample() throws Exception {
		// Row 1 is €5, ¥7, 25% and =D2*2; row 2 is "a,b", a gap, x<y and 4. This covers quoting,
		// an empty field, a character that HTML escapes, and a formula that reads the last cell.
		write(new File(mTables, "money.csv"), "\u20ac5,\u00a57,25%,=D2*2\n\"a,b\",,x<y,4\n");
		SpreadSheetActivity ssa = tapInList("money.csv");
		waitBuilt(ssa, "money", 1, 3);
		return ssa;
	}

	@Test
	public void exportsExcelWithFormatsAndColours() throws Exception {
		makeWorkbook("book.xls");
		final SpreadSheetActivity ssa = tapInList("book.xls");
		choose(ssa, 12, 1, "First (1R x 1C)", "Data (2R x 4C)");
		choose(ssa, 13, 0, Read.mExcelImportColorMethods);
		waitBuilt(ssa, "book_Data", 1, 3);
		export(ssa, Write.EXPORT_EXCEL_FILE, false);
		// The file name is read from the toast, which is polled because the export finishes later.
		idleUntil(() -> "Exported to book_Data_export_2.xls".equals(ShadowToast.getTextOfLatestToast()));

		Sheet sheet = Workbook.getWorkbook(new File(mTables, "book_Data_export_2.xls")).getSheet(0);
		assertEquals("Name", sheet.getCell(0, 0).getContents());
		CellFormat name = sheet.getCell(0, 0).getCellFormat();
		assertEquals("Times New Roman", name.getFont().getName());
		// A bold weight above 500 counts as bold, and the italic flag must be set.
		assertTrue(name.getFont().getBoldWeight() > 500 && name.getFont().isItalic());
		assertEquals(Colour.RED, name.getFont().getColour());
		assertEquals(Colour.YELLOW, name.getBackgroundColour());
		assertEquals(Pattern.SOLID, name.getPattern());
		// Each currency cell is written with its own sign tag and a fixed two-decimal format, not
		// with the format the workbook was read with.
		assertEquals("[$\u20ac-2] #,###.00", sheet.getCell(1, 0).getCellFormat().getFormat().getFormatString());
		assertEquals("[$\u00a5-411] #,###.00", sheet.getCell(2, 0).getCellFormat().getFormat().getFormatString());
		assertEquals(0.25, ((jxl.NumberCell) sheet.getCell(3, 0)).getValue(), 0);
		// The percentage comes back as the fraction 0.25 with a two-decimal percent format.
		assertEquals("0.00%", sheet.getCell(3, 0).getCellFormat().getFormat().getFormatString());
		// The constant in the formula is written back as a double, so 2 becomes 2.0.
		assertEquals("D1*2.0", ((FormulaCell) sheet.getCell(1, 1)).getFormula());
		// Column widths in the workbook library are in 1/256 of a character, so 20 characters give
		// 5120.
		assertEquals(20 * 256, sheet.getColumnView(0).getSize());
	}

	@Test
	public void exportsTabCommaAndHtmlFiles() throws Exception {
		SpreadSheetActivity ssa = openSample();
		export(ssa, Write.EXPORT_TAB_FILE, false);
		// Without evaluation the literal text is written, so the currency signs are gone. The cell
		// "a,b" is quoted and the empty cell is written as "".
		assertEquals("5\t7\t25%\t=D2*2\n\"a,b\"\t\"\"\tx<y\t4\n", read(new File(mTables, "money_export_2.txt")));
		export(ssa, Write.EXPORT_COMMA_FILE, true);
		// Evaluated, the numbers show their currency signs and two decimals.
		assertTrue(read(new File(mTables, "money_export_2.csv")).startsWith("\u20ac5.00,\u00a57.00,25%,"));
		export(ssa, Write.EXPORT_HTML_FILE, false);
		String html = read(new File(mTables, "money_export_2.html"));
		// The HTML row escapes '<' as &lt; and writes the empty cell as an empty TD.
		assertTrue(html, html.contains("\t<TR>\n\t\t<TD>a,b</TD>\n\t\t<TD></TD>\n\t\t<TD>x&lt;y</TD>\n\t\t<TD>4</TD>\n\t</TR>\n"));
	}

	@Test
	public void exportsAnImageOfTheTable() throws Exception {
		SpreadSheetActivity ssa = openSample();
		export(ssa, Write.EXPORT_PNG_FILE, true);
		byte[] file = Files.readAllBytes(new File(mTables, "money_image_2.png").toPath());
		Bitmap png = BitmapFactory.decodeByteArray(file, 0, file.length);
		// The image has the view's size in both directions.
		assertEquals(ssa.getSpreadSheetView().getWidth(), png.getWidth());
		assertEquals(ssa.getSpreadSheetView().getHeight(), png.getHeight());
	}

	@Test
	public void emailsTheTableAsAttachmentOrText() throws Exception {
		SpreadSheetActivity ssa = openSample();
		// Each method is paired with the attachment file name that it must produce in the tables
		// folder; the last three share one name.
		String[] methods = { Write.EXPORT_NATIVE_EMAIL, Write.EXPORT_EXCEL_EMAIL, Write.EXPORT_TAB_EMAIL, Write.EXPORT_COMMA_EMAIL, Write.EXPORT_HTML_EMAIL };
		String[] files = { "money_email_ffv8_shsp.txt", "money_email.xls", "money_email.txt", "money_email.txt", "money_email.txt" };
		for (int i = 0; i < methods.length; i++) {
			export(ssa, methods[i], false);
			Uri attached = sent(ssa).getParcelableExtra(Intent.EXTRA_STREAM);
			assertEquals(new File(mTables, files[i]).toURI().getPath(), attached.getPath());
			// The attachment must exist and hold data, not just be named in the intent.
			assertTrue(new File(attached.getPath()).length() > 0);
		}
		assertEquals("8", read(new File(mTables, files[0])).split("\n")[0]);

		// The preference screen's box turns attachments off: the table goes as the mail's text.
		shadowOf(ssa).clickMenuItem(SpreadSheetActivity.MENU_PREFS);
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, shadowOf(ssa).getNextStartedActivity()).setup().get();
		prefs.findViewById(R.id.sendEmailAttachments).performClick();
		prefs.findViewById(R.id.OK).performClick();
		export(ssa, Write.EXPORT_COMMA_EMAIL, false);
		Intent send = sent(ssa);
		// Without attachments, the comma method sends text/csv with the table as the mail body,
		// written as in the tab export but split on commas.
		assertEquals("text/csv", send.getType());
		assertEquals("5,7,25%,=D2*2\n\"a,b\",\"\",x<y,4\n", send.getStringExtra(Intent.EXTRA_TEXT));
		export(ssa, Write.EXPORT_HTML_EMAIL, false);
		assertTrue(sent(ssa).getStringExtra(Intent.EXTRA_TEXT).contains("<TD>x&lt;y</TD>"));
	}

	@Test
	public void emailsAnImageThroughTheMediaStore() throws Exception {
		SpreadSheetActivity ssa = openSample();
		// The phone's media store, which Robolectric lacks: it takes the first image inserted.
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		// With the next insert id set and an output stream registered for the image URI, the bytes
		// that the app writes to the media store can be caught and decoded.
		shadowOf(ssa.getContentResolver()).setNextDatabaseIdForInserts(0);
		shadowOf(ssa.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), stored);
		export(ssa, Write.EXPORT_PNG_EMAIL, true);
		Intent send = sent(ssa);
		assertEquals("image/png", send.getType());
		assertEquals("content://media/external/images/media/1", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		Bitmap image = BitmapFactory.decodeByteArray(stored.toByteArray(), 0, stored.size());
		assertEquals(ssa.getSpreadSheetView().getWidth(), image.getWidth());
	}
}

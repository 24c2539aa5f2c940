package com.valdario.android.sheadspreet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared set-up of the tests: the app's own storage setting (storageLocation.txt) points at a fresh
 * folder under target/, so the tables live in target/storage/&lt;test&gt;/SheadSpreet_files/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	@Rule public TestName mTestName = new TestName();
	protected Application mApp;
	protected File mTables;

	@Before
	public void pointStorageUnderTarget() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		File root = new File("target/storage/" + getClass().getSimpleName() + "-" + mTestName.getMethodName()).getAbsoluteFile();
		deleteTree(root);
		mTables = pointStorageAt(mApp, root);
	}

	/** Writes the storage setting and reads it as the app does; returns the tables folder. */
	static File pointStorageAt(Application app, File root) throws Exception {
		root.mkdirs();
		FileOutputStream fos = app.openFileOutput(Read.mStorageLocationFilename, 0);
		fos.write((root.getPath() + "\n").getBytes());
		fos.close();
		assertTrue(Read.readStorageLocation(app));
		return new File(Read.mPublicPath);
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}

	/** Opens a new table from the table list's Insert menu item, as a user does. */
	static SpreadSheetActivity openNewTable() throws Exception {
		return newTable().get();
	}

	/** The same, keeping the controller that takes the spreadsheet through its life cycle. */
	static ActivityController<SpreadSheetActivity> newTable() {
		TableListActivity list = Robolectric.buildActivity(TableListActivity.class).setup().get();
		shadowOf(list).clickMenuItem(Menu.FIRST + 5);
		ActivityController<SpreadSheetActivity> c = Robolectric.buildActivity(SpreadSheetActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		idleFor(100);
		return c;
	}

	/** Builds the spreadsheet that the activity started last and waits until its table is in place. */
	static SpreadSheetActivity openStarted(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		final SpreadSheetActivity ssa = Robolectric.buildActivity(SpreadSheetActivity.class, intent).setup().get();
		idleFor(100);
		return ssa;
	}

	/** Taps the grid at the middle of a cell and lets the double-tap timeout pass. */
	static void tapCell(SpreadSheetActivity ssa, int row, int col) throws Exception {
		SpreadSheetView view = ssa.getSpreadSheetView();
		int[] header = header(ssa);
		int[] scroll = ssa.getScrollPxUL();
		float x = header[1] + ssa.getAccumColWidth(col - 1, false) + ssa.getColWidth(col, false) / 2f - scroll[1];
		float y = header[0] + ssa.getAccumRowHeightWithPadding(row - 1) + ssa.getMinCellHeightWithPadding() / 2f - scroll[0];
		// The view times taps by the wall clock, so a real double-tap timeout passes before each tap.
		Thread.sleep(ViewConfiguration.getDoubleTapTimeout() + 50);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idleFor(1000);
	}

	/** The grid's header sizes: the column header's height, the row header's width. */
	static int[] header(SpreadSheetActivity ssa) {
		return (int[]) ReflectionHelpers.getField(ssa.getSpreadSheetView(), "mHeaderDim");
	}

	/** Taps a cell and types text into its cell editor. */
	static void enter(SpreadSheetActivity ssa, int row, int col, String text) throws Exception {
		tapCell(ssa, row, col);
		ssa.getCellEditor().setText(text);
		idleFor(100);
	}

	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** Lets the given time pass on the main looper's clock. */
	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper, letting the app's worker threads work, until the condition holds (at most 20 s). */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}

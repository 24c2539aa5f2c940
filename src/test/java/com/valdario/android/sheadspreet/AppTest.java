package com.valdario.android.sheadspreet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up of the tests: the app's own storage setting (storageLocation.txt) points at a fresh
 * folder under target/, so the tables live in target/storage/&lt;test&gt;/SheadSpreet_files/.
 */
@RunWith(RobolectricTestRunner.class)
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

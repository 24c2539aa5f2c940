/*
 * Runs the launcher path under Robolectric with native graphics, so drawing produces real pixels,
 * and writes PNG pictures of the splash screen and of the table list that follows it. Storage is
 * pointed at target/start before the splash activity is built, so the app's files land there.
 */
package com.valdario.android.sheadspreet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README: mvn -B test -Dtest=Start): the launcher activity with storage under
 * target/start/, a picture of the splash screen, Start pressed, a picture of the table list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		File root = new File("target/start").getAbsoluteFile();
		AppTest.pointStorageAt(RuntimeEnvironment.getApplication(), root);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashScreenActivity.class.getName());
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
		picture(splash, new File(root, "splash.png"));

		splash.findViewById(R.id.startApp).performClick();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(TableListActivity.class.getName(), next.getComponent().getClassName());
		// Robolectric only records the started intent, so the table list is built from that
		// intent.
		Activity list = Robolectric.buildActivity(TableListActivity.class, next).setup().get();
		picture(list, new File(root, "tablelist.png"));
	}

	/**
	 * Measures and lays out the window at exactly 480x800 so the picture does not depend on the
	 * emulated screen; PNG is lossless, so the quality argument does not change the output.
	 */
	static void picture(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}

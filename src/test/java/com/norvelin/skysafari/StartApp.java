/*
 * Starts the app through the launcher with the shared helper, then draws the main window's decor
 * view into an ARGB bitmap. It saves that bitmap as a PNG under target and prints every visible
 * text on the main screen, one per line.
 */
package com.norvelin.skysafari;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start (tools/start.sh): launches the app, writes target/screenshot.png, prints the screen's texts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends TestSupport
	{
	@Test
	public void start() throws Exception
		{
		SkySafariActivity activity = startApp();
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the view must be laid out first;
		// startApp sets the activity up and idles the looper before returning, and a zero width or
		// height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png"))
			{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		System.out.println("Screenshot: target/screenshot.png");
		System.out.println("Main screen texts:");
		for (String text : texts(root))
			System.out.println("  " + text);
		}
	}

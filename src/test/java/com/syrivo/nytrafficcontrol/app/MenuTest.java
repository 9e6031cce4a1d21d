package com.syrivo.nytrafficcontrol.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void launchDrawsOpeningPictureAndButtons() {
		NewYorkTrafficControl menu = Robolectric.buildActivity(NewYorkTrafficControl.class).setup().get();
		assertTrue((menu.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertFalse(VersionType.isDemo());
		View view = menu.view;
		view.layout(0, 0, 800, 480);
		Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		String drawn = shadowOf(canvas).getDescription();
		for (String image : new String[] { "opening", "start", "options", "leaders" }) {
			assertTrue(drawn, drawn.contains("drawable/" + image));
		}
	}
}

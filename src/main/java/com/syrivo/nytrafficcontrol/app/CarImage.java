/*
 * Loads a car sprite and its lights-on version and scales both by one factor into new ARGB bitmaps
 * of equal size. The body box is scaled the same way, so it stays in the scaled image's pixel
 * coordinates.
 */
package com.syrivo.nytrafficcontrol.app;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

class CarImage {
	public Bitmap bitmap;
	public Bitmap bitmapLightsOn;
	public int width, height;
	public int dir;
	public float bodyLeft, bodyTop, bodyRight, bodyBottom;

	public CarImage(int id, int idLightsOn, int dir, float scale,
			Resources resources, int bodyLeft, int bodyTop, int bodyRight,
			int bodyBottom) {
		this.dir = dir;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false; // dpi density independent
		Bitmap source = BitmapFactory.decodeResource(resources, id, options);

		// The size is truncated to whole pixels. A 101-pixel source at scale 1.5 gives 151.
		width = (int) (source.getWidth() * scale);
		height = (int) (source.getHeight() * scale);

		Matrix scaleToScreen = new Matrix();
		scaleToScreen.setScale(scale, scale);

		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawBitmap(source, scaleToScreen, null);

		// The body bounds come in source-image pixels and are scaled to match the drawn bitmap.
		this.bodyLeft = bodyLeft * scale;
		this.bodyTop = bodyTop * scale;
		this.bodyRight = bodyRight * scale;
		this.bodyBottom = bodyBottom * scale;

		// The lights-on image reuses the normal image's width, height and matrix. A lights-on
		// source of another size is clipped or padded to that box.
		bitmapLightsOn = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapLightsOn);

		source = BitmapFactory.decodeResource(resources, idLightsOn, options);

		canvas.drawBitmap(source, scaleToScreen, null);

	}

}

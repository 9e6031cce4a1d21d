/*
 * Draws the start menu and turns taps into navigation. A strip across the top fifth holds three
 * buttons (start, options, leaders), and the logo is centred in the space below. Drawables and the
 * paint are created lazily on the first draw. A tap in the top half picks a button by thirds of
 * the width, highlights it once and asks the hosting NewYorkTrafficControl to start that
 * sub-activity. In the demo build, a tap in the bottom half opens the purchase page.
 */
package com.syrivo.nytrafficcontrol.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.syrivo.nytrafficcontrol.app.NewYorkTrafficControl.SubActivity;

public class MainView extends View {

	Paint blackFill;
	    
	public MainView(Context context) {
		super(context);
	}

	BitmapDrawable openingScreen = null;
	BitmapDrawable btnStart = null;
	BitmapDrawable btnOptions = null;
	BitmapDrawable btnLeaders = null;
	
	/**
	 * -1 means no highlight. 0, 1 and 2 are the index of the button to outline on the next draw.
	 */
	int selectedButton = -1;
	
	/** Clear the semi-selected button drawing when the activity is done. */
	public void resetSelectedButton() {
		selectedButton = -1;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Resources are loaded on first draw only. openingScreen doubles as the flag that all of
		// them are ready.
		if(openingScreen==null) {
			openingScreen = (BitmapDrawable) getResources().getDrawable(R.drawable.opening);
			btnStart = (BitmapDrawable) getResources().getDrawable(R.drawable.start);
			btnOptions = (BitmapDrawable) getResources().getDrawable(R.drawable.options);
			btnLeaders = (BitmapDrawable) getResources().getDrawable(R.drawable.leaders);
			
			blackFill = new Paint();
			blackFill.setColor(Color.BLACK);
			blackFill.setStyle(Paint.Style.FILL);
		}
		
        int h = getHeight();
        int w = getWidth();
        
        canvas.drawRect(0, 0, w, h, blackFill);
        
        // The top 20% is the button strip and the remaining 80% is the logo area.
        int signsHeight = (int) (0.2f * h);
        int logoHeight = h - signsHeight;
        
        // Picks the largest scale at which three buttons fit the width, with room for gaps (3.4
        // widths), and one fits the strip height (1.1 heights). For w=1000, a 200-pixel button and
        // a 160-pixel strip with a 100-pixel button height, the factor is min(1.47, 1.45) = 1.45.
        float factor = Math.min(
        		(w/(btnStart.getBitmap().getWidth()*3.4f)), 
				(signsHeight/(btnStart.getBitmap().getHeight()*1.1f))
				) ;
        int iw = (int) (btnStart.getBitmap().getWidth() * factor);
		int ih = (int) (btnStart.getBitmap().getHeight() * factor);
		
		// Splits the leftover width into four equal gaps, around and between the three buttons.
		int xPad = (w-iw*3) / 4;
		
		if(selectedButton>=0) {
			Paint selectedButtonPaint = new Paint();
			selectedButtonPaint.setColor(Color.rgb(0xe8,0x98,0x09));
			selectedButtonPaint.setStyle(Paint.Style.FILL);
			selectedButtonPaint.setAntiAlias(true);
			
			int buttonTopPad = (int)(0.2f*ih);
			int bx = xPad+selectedButton*(xPad+iw);
			int borderW = (int)(0.06f*ih);
			int radius = borderW;
			
			RectF buttonBgRect = new RectF(bx-borderW, buttonTopPad-borderW, bx+iw+borderW, ih+borderW);
			canvas.drawRoundRect(buttonBgRect, radius, radius, selectedButtonPaint);
			// The highlight clears itself, so it appears on one frame only until the next tap or
			// resetSelectedButton.
			selectedButton = -1; // Only show the rounded rect once
		}

		int ix = xPad;
		btnStart.setBounds(ix, 0, ix+iw, ih);
		btnStart.draw(canvas);

		ix += iw+xPad;
		btnOptions.setBounds(ix, 0, ix+iw, ih);
		btnOptions.draw(canvas);
		
		ix += iw+xPad;
		btnLeaders.setBounds(ix, 0, ix+iw, ih);
		btnLeaders.draw(canvas);

		// The logo is fitted to the area below the strip and shrunk to 90%, then centred inside
		// it.
		factor = Math.min(
        		((float)w/(openingScreen.getBitmap().getWidth())), 
				((float)logoHeight/(openingScreen.getBitmap().getHeight()))
				)*0.9f ;
        
        int lw = (int) (openingScreen.getBitmap().getWidth() * factor);
		int lh = (int) (openingScreen.getBitmap().getHeight() * factor);

		ix = (getWidth()-lw) / 2;
		int iy = signsHeight + (logoHeight-lh) / 2;
		
		openingScreen.setBounds(ix, iy, ix+lw, iy+lh);
		openingScreen.draw(canvas);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int x = (int)event.getX();
			int y = (int)event.getY();
			int w = getWidth();
			int h = getHeight();
			
			
			// Hit zones use the whole top half and exact thirds of the width, not the drawn button
			// rectangles.
			if (y < h/2) {
				SubActivity type;
				if (x <= w/3) {
					selectedButton = 0;
					type = SubActivity.GAME;
				} else if (x <= w*2/3) {
					selectedButton = 1;
					type = SubActivity.OPTIONS;
				} else {
					type = SubActivity.SHOW_LEADERS;
					selectedButton = 2;
				}
				invalidate();
				((NewYorkTrafficControl)getContext()).startSubActivity(type);
			} else if(VersionType.isDemo()) {				
				FlurryAgent.onEvent("BUY_VIEW_CLICKED");
								
				((NewYorkTrafficControl)getContext()).buyGame();
			}
			handled = true;
			break;
		}
		
		return handled;
	}
}

/*
 * A focusable, long-clickable back button built from an image with a centered text label stacked
 * over it, both filling the frame. setBackground passes a drawable to the image layer and setText
 * replaces the label.
 */
package com.garvolio.advertisement;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

public class BackButtonView extends FrameLayout {
	
	ImageView image;
	TextView text;

	public BackButtonView(Context context) {
		super(context);
		this.setFocusable(true);
		this.setLongClickable(true);
		initView();
	}
	
	private void initView(){
		text = new TextView(getContext());
		image = new ImageView(getContext());
		image.setScaleType(ScaleType.FIT_XY);
		text.setFocusable(true);
		text.setGravity(Gravity.CENTER);
		// Brown 16sp label with a fixed default text; callers replace the text through setText.
		text.setTextColor(Color.rgb(98, 66, 41));
		text.setTextSize(16);
		text.setText("返回");
		text.setBackgroundDrawable(null);
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.addView(image,lp);
		// The text view is added after the image so it draws on top of it.
		this.addView(text, lp);
	}
	
	@Override
	public void setBackground(Drawable background){
		// The drawable goes to the inner image's background rather than to the frame itself, so
		// the label keeps drawing above it.
		this.image.setBackgroundDrawable(background);
	}
	
	public void setText(String s){
		text.setText(s);
	}

}

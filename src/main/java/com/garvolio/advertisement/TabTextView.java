/*
 * A tab label made of a white, centered 18sp text stacked over a full-size image. setBackground
 * shows or hides the image layer, and setText changes the label.
 */
package com.garvolio.advertisement;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

public class TabTextView extends FrameLayout {

	ImageView image;
	TextView text;

	public TabTextView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		text = new TextView(getContext());
		image = new ImageView(getContext());
		image.setScaleType(ScaleType.FIT_XY);
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Color.WHITE);
		text.setTextSize(18);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.addView(image, lp);
		// Adding the text last keeps it drawn over the image.
		this.addView(text, lp);
	}

	@Override
	public void setBackground(Drawable background) {
		// A null drawable hides the image layer with GONE. A non-null one becomes the image
		// content, stretched to the frame by FIT_XY.
		if(background==null){
			this.image.setVisibility(View.GONE);
		}else{
			this.image.setVisibility(View.VISIBLE);
			this.image.setImageDrawable(background);
		}
	}

	public void setText(String s) {
		text.setText(s);
	}
}

/*
 * Measures an image so its box follows the drawable's intrinsic aspect ratio, using layout
 * attributes read once in the constructor. onMeasure subtracts padding from the offered size, can
 * shrink it to a fraction of a named ancestor's size, then sets the height, the width or both from
 * the drawable's proportions and passes exact specs to ImageView. With no mode bits, no drawable
 * or no positive intrinsic size, the incoming specs are measured unchanged.
 */
package com.elnobex.ac.dc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView with an aspect ratio determined by its current drawable.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean heightFromWidth;
	
	private final boolean widthFromHeight;
	
	/**
	 * Id of the ancestor whose size caps this view; -1 means none.
	 */
	private final int parentViewId;
	
	/**
	 * Fractions of the ancestor's size, 1 by default; the cap applies only when at least one
	 * differs from 1.
	 */
	private final double widthRatio;

	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of aspectMode makes the height follow the width and bit 2 makes the width follow
		// the height. With both bits set (value 3), the drawable is scaled to fit inside both.
		heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1; 
		widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wspecMode = MeasureSpec.getMode(widthMeasureSpec);
		int hspecMode = MeasureSpec.getMode(heightMeasureSpec);
		int wspecSize = MeasureSpec.getSize(widthMeasureSpec);
		int hspecSize = MeasureSpec.getSize(heightMeasureSpec);

		int w_pad = getPaddingLeft() + getPaddingRight();
		int h_pad  = getPaddingTop() + getPaddingBottom();

		double w_size = wspecSize - w_pad;
		double h_size = hspecSize - h_pad;
				
		// Stops at the first ancestor with the id. Example: widthRatio 0.5, ancestor width 600 and
		// no padding give pw 300, so an offered 400 shrinks to 300; a non-positive result leaves
		// the size alone.
		if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View v = (View) this.getParent();
			while (v != null) {
				if (v.getId() == parentViewId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						// A fixed layout size wins; the negative match_parent and wrap_content
						// values fall back to the measured size.
						double pw = lp.width > 0 ? lp.width : v.getMeasuredWidth();
						double ph = lp.height > 0 ? lp.height : v.getMeasuredHeight();
						pw = pw * widthRatio - w_pad;
						ph = ph * heightRatio - h_pad;
						if (pw > 0 && w_size > pw) {
							w_size = pw;
						}
						if (ph > 0 && h_size > ph) {
							h_size = ph;
						}
					}
					break;
				}
				v = (View) v.getParent();
			}
		}

		Drawable d = this.getDrawable();
		if (d != null) {
			if (heightFromWidth && widthFromHeight) {
				double ow = d.getIntrinsicWidth();
				double oh = d.getIntrinsicHeight();
				
				if (ow > 0 && oh > 0) {
					// scale to fit within both the available width and height
					double scale = Math.min(Math.abs(w_size / ow),Math.abs(h_size / oh));
					w_size = (int) (ow * scale + 0.5) + w_pad;
					h_size = (int) (oh * scale + 0.5) + h_pad;
					
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) w_size, MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec((int) h_size, MeasureSpec.EXACTLY));

					return;
				}
			} else if (heightFromWidth) {
				double ow = d.getIntrinsicWidth();
				if (ow > 0) {
					// The width spec passes through unchanged, so a clamped width only feeds this
					// height; adding 0.5 rounds to the nearest pixel.
					h_size = (int) (w_size * d.getIntrinsicHeight() / ow + 0.5) + h_pad;
	
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) h_size, MeasureSpec.EXACTLY));
					return;
				}
			} else if (widthFromHeight) {
				double oh = d.getIntrinsicHeight();
				if (oh > 0) {
					w_size = (int) (h_size * d.getIntrinsicWidth() / oh + 0.5) + w_pad;
			
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) w_size, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			} 
		} 
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

/*
 * Sizes an ImageView so its drawable keeps its aspect ratio, optionally bounded by a fraction of a
 * chosen ancestor's size. The constructor reads the adjust flags, ancestor id and ratios from XML
 * attributes once. onMeasure takes the content limits from its own spec, tightens them using the
 * ancestor, then turns the adjusted side or sides into EXACTLY specs for ImageView.onMeasure.
 */
package com.ralnofen.salimbahanan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	public AspectRatioImageView(Context context, AttributeSet as) {
		this(context, as, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet as, int defStyleAttr) {
		super(context, as, defStyleAttr);
		// The TypedArray must be recycled once all five values are read. Defaults are no ancestor
		// (-1) and ratios of 1.0.
		TypedArray a = context.obtainStyledAttributes(as, R.styleable.AspectRatioImageView, defStyleAttr, 0);
		// adjust is a bit flag: 1 adjusts width, 2 adjusts height, 3 adjusts both. The
		// default 0 leaves measuring to ImageView.
		this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_ancestor, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		// An UNSPECIFIED side, as in a scroll container, has no limit.
		double maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize - paddingWidth;
		double maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize - paddingHeight;
		// The ancestor bound is used only when an ancestor id is set and at least one ratio
		// differs from 1.0. With both ratios at 1.0 the ancestor is ignored.
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up to the first ancestor whose id is parentId. If none matches up to the window
			// root, whose parent is not a view, the limits stay at this view's own spec.
			for (View parent = getParent() instanceof View ? (View)getParent() : null; parent != null;
					parent = parent.getParent() instanceof View ? (View)parent.getParent() : null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						double newMaxWidth = -1.0;
						if (params.width > 0) {
							// A positive fixed layout width is used directly. MATCH_PARENT and
							// WRAP_CONTENT are negative, so they fall back to the last measured
							// width, which is 0 before the ancestor is first measured. Example:
							// width 400, widthRatio 0.5, padding 20 gives 180.
							newMaxWidth = (params.width * widthRatio) - paddingWidth;
						} else {
							newMaxWidth = (parent.getMeasuredWidth() * widthRatio) - paddingWidth;
						}
						double newMaxHeight = -1.0;
						if (params.height > 0) {
							newMaxHeight = (params.height * heightRatio) - paddingHeight;
						} else {
							newMaxHeight = (parent.getMeasuredHeight() * heightRatio) - paddingHeight;
						}
						// A bound is applied only when it is positive and tighter than the current
						// limit, so a zero measured size leaves the spec's limit in place.
						if (newMaxHeight > 0 && maxHeight > newMaxHeight) {
							maxHeight = newMaxHeight;
						}
						if (newMaxWidth > 0 && maxWidth > newMaxWidth) {
							maxWidth = newMaxWidth;
						}
					}
					break;
				}
			}
		}
		// With no drawable, or no adjust flag set, ImageView measures unchanged.
		Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Math.abs keeps the scales non-negative when padding exceeds the spec size.
					// Example: limits 300x200 with a 100x50 drawable give scales 3 and 4; the
					// minimum, 3, yields 300x150 plus padding.
					double widthScale = Math.abs(maxWidth / intrinsicWidth);
					double heightScale = Math.abs(maxHeight / intrinsicHeight);
					double bestRatio = Math.min(widthScale, heightScale);
					if (Double.isInfinite(bestRatio)) {
						// Neither side is limited: the drawable keeps its own size.
						bestRatio = 1.0;
					}
					// Adding 0.5 before the int cast rounds non-negative sizes to the nearest
					// pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)((intrinsicWidth * bestRatio) + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)((intrinsicHeight * bestRatio) + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					double intrinsicHeight = d.getIntrinsicHeight();
					// Width keeps its spec, and height follows from the width limit. Example:
					// limit 300 with a 100x50 drawable gives an exact height of 150 plus padding.
					// An unlimited width uses the intrinsic height.
					double availableHeight = Double.isInfinite(maxWidth) ? intrinsicHeight : maxWidth * intrinsicHeight / intrinsicWidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(availableHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = d.getIntrinsicWidth();
					// Height keeps its spec, and width follows from the height limit. Example:
					// limit 100 with a 100x50 drawable gives an exact width of 200 plus padding.
					double availableWidth = Double.isInfinite(maxHeight) ? intrinsicWidth : intrinsicWidth * maxHeight / intrinsicHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(availableWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}


}

/*
 * Sizes an ImageView from its drawable's intrinsic proportions, using XML attributes that the
 * constructor reads once. onMeasure starts from the space in the measure specs minus padding. It
 * can then cap that space by a scaled size of a chosen ancestor view. Last, it hands ImageView
 * exact specs for whichever dimension the aspect mode derives. With no drawable, or a drawable
 * whose intrinsic size is not positive, measuring falls back to ImageView with the specs
 * unchanged.
 */
package com.cytenix.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    private final int referenceViewId;
    /**
     * These are fractions of the reference ancestor's size, used as a cap. Both default to 1, and
     * the cap applies only when at least one of them differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read once here, so each setting is fixed for the life of the view. The
        // recycle call below releases the TypedArray once every value has been copied into a final
        // field.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The aspect attribute is a bit mask. 0x01 derives height from width and 0x02 derives width
        // from height. Both bits together fit the drawable inside the box, and neither bit leaves
        // measuring to ImageView.
        this.heightFromWidth = (attributes.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 0x01) == 0x01;
        this.widthFromHeight = (attributes.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 0x02) == 0x02;
        // NO_ID means no reference ancestor, which skips the cap below.
        this.referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_reference, View.NO_ID);
        this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1F);
        this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1F);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int paddingHorizontal = this.getPaddingLeft() + this.getPaddingRight();
        int paddingVertical = this.getPaddingTop() + this.getPaddingBottom();

        double width = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double height = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

        // Limit the available size by the scaled size of the referenced ancestor view
        if (this.referenceViewId != View.NO_ID && (this.widthRatio != 1D || this.heightRatio != 1D)) {
            ViewParent parent = this.getParent();
            View referenceView;
            while (parent instanceof View) {
                referenceView = (View) parent;
                if (referenceView.getId() == this.referenceViewId) {
                    ViewGroup.LayoutParams reference = referenceView.getLayoutParams();
                    if (reference != null) {
                        // A positive layout width is used as declared, while 0 or a negative
                        // constant such as MATCH_PARENT falls back to the last measured width.
                        // Example: a 400 px reference, widthRatio 0.5 and 20 px of horizontal
                        // padding give a limit of 180.
                        double widthLimit = ((reference.width > 0 ? reference.width :
                                referenceView.getMeasuredWidth()) * this.widthRatio) - paddingHorizontal;
                        double heightLimit = ((reference.height > 0 ? reference.height :
                                referenceView.getMeasuredHeight()) * this.heightRatio) - paddingVertical;
                        // Only a positive limit shrinks the available size. A limit of zero or
                        // less, as with a reference not yet measured, is ignored.
                        if (widthLimit > 0D && width > widthLimit) {
                            width = widthLimit;
                        }
                        if (heightLimit > 0D && height > heightLimit) {
                            height = heightLimit;
                        }
                    }
                    // Stops at the first matching ancestor, even when it has no layout params.
                    break;
                }
                parent = referenceView.getParent();
            }
        }

        Drawable drawable = this.getDrawable();

        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            if (heightFromWidth && widthFromHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0D && drawableHeight > 0D) {
                    // Scales the drawable by the smaller of the two ratios so it fits both ways.
                    // Example: a 200x100 drawable in 300x300 of space gives min(1.5, 3) = 1.5, so
                    // 300x150 plus padding.
                    double fitFactor = Math.min(Math.abs(width / drawableWidth), Math.abs(height / drawableHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                    // back because the spec size includes it.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (drawableWidth * fitFactor + 0.5D) + paddingHorizontal, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (drawableHeight * fitFactor + 0.5D) + paddingVertical, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromWidth) {
                double factor = drawable.getIntrinsicWidth();
                if (factor > 0D) {
                    // The width spec passes through unchanged, and the height becomes width times
                    // the drawable's height-to-width ratio. Example: 300 px of width with a
                    // 200x100 drawable gives 150 plus vertical padding, as EXACTLY.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (width * drawable.getIntrinsicHeight() / factor + 0.5D) + paddingVertical, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromHeight) {
                double factor = drawable.getIntrinsicHeight();
                if (factor > 0D) {
                    // Mirror of the case above: 300 px of height with a 200x100 drawable gives a
                    // width of 600 plus horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (height * drawable.getIntrinsicWidth() / factor + 0.5D) + paddingHorizontal, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

    }

}

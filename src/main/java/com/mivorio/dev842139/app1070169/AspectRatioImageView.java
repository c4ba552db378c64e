/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio inside the space it is offered,
 * optionally capped at a fraction of a chosen ancestor view. The constructor reads the fit mode,
 * ancestor id and width and height fractions from XML attributes into final fields. onMeasure then
 * works out the content box, shrinks it against the ancestor if one is set, and passes exact
 * measure specs to ImageView.onMeasure for the dimensions the fit mode fixes. With no drawable,
 * fit mode 0 or a non-positive intrinsic size, it falls back to ImageView's own measuring.
 */
package com.mivorio.dev842139.app1070169;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView
        extends ImageView {

    private final double ratioHeight;
    private final double ratioWidth;
    private final boolean heightLimited;
    private final boolean widthLimited;
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fitMode is a bit set: 1 limits by width, 2 limits by height, and 3 sets both.
        this.widthLimited = (styledAttributes.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
        this.heightLimited = (styledAttributes.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
        // View.NO_ID means no ancestor cap; the loop below is then skipped.
        this.parentId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // Both fractions default to 1.0; while both stay 1.0 the ancestor cap is skipped even when
        // parentId is set.
        this.ratioWidth = (double) styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.ratioHeight = (double) styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        styledAttributes.recycle();
    }

    @Override
    protected void onMeasure(int measureSpecWidth, int measureSpecHeight) {
        int sizeWidth = MeasureSpec.getSize(measureSpecWidth);
        int sizeHeight = MeasureSpec.getSize(measureSpecHeight);
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        // Only the size part of each spec is used, never its mode; the result is the room left for
        // content once padding is taken off.
        double maxWidth = (double) (sizeWidth - hPadding);
        double maxHeight = (double) (sizeHeight - vPadding);
        // Limit the size to a fraction of the ancestor with the configured id.
        if (!(this.parentId == View.NO_ID || (this.ratioWidth == 1.0d && this.ratioHeight == 1.0d))) {
            View parent = (View) getParent();
            // Walks up the view tree one parent at a time and stops at the first ancestor whose id
            // matches.
            while (parent != null) {
                if (parent.getId() == this.parentId) {
                    ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
                    if (parentLayoutParams != null) {
                        // A fixed layout width (greater than 0) is preferred; MATCH_PARENT,
                        // WRAP_CONTENT or 0 fall back to the ancestor's last measured width.
                        // Example: width 600, widthRatio 0.5 and 20 px of horizontal padding give
                        // a cap of 280.
                        double parentWidth = ((parentLayoutParams.width > 0 ? parentLayoutParams.width : parent.getMeasuredWidth()) * this.ratioWidth) - hPadding;
                        double parentHeight = ((parentLayoutParams.height > 0 ? parentLayoutParams.height : parent.getMeasuredHeight()) * this.ratioHeight) - vPadding;
                        // The cap can only shrink the available size, and a non-positive cap is
                        // ignored.
                        if (parentWidth > 0.0d && maxWidth > parentWidth) {
                            maxWidth = parentWidth;
                        }
                        if (parentHeight > 0.0d && maxHeight > parentHeight) {
                            maxHeight = parentHeight;
                        }
                    }
                    break;
                } else {
                    parent = (View) parent.getParent();
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            double intrinsicHeight;
            double intrinsicWidth;
            if (this.widthLimited && this.heightLimited) {
                intrinsicWidth = (double) drawable.getIntrinsicWidth();
                intrinsicHeight = (double) drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0.0d && intrinsicHeight > 0.0d) {
                    // Taking the smaller scale makes the image fit both ways. Example: a 300x300
                    // box and a 100x50 drawable give scales 3 and 6, so 3 is used and the content
                    // is 300x150 before padding is added; Math.abs turns a negative available size
                    // positive.
                    double scale = Math.abs(maxWidth / intrinsicWidth);
                    scale = Math.min(scale, Math.abs(maxHeight / intrinsicHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * scale) + 0.5d)) + hPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((intrinsicHeight * scale) + 0.5d)) + vPadding, MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(measureSpecWidth, measureSpecHeight);
            } else if (this.widthLimited) {
                intrinsicWidth = (double) drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0d) {
                    // Width mode keeps the incoming width spec and derives only the height.
                    // Example: a 200x100 drawable with maxWidth 400 gives 100*400/200 + 0.5 =
                    // 200.5, cast to 200, plus vertical padding as an exact height.
                    intrinsicHeight = ((((double) drawable.getIntrinsicHeight()) * maxWidth) / intrinsicWidth) + 0.5d;
                    super.onMeasure(measureSpecWidth, MeasureSpec.makeMeasureSpec(((int) intrinsicHeight) + vPadding, MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(measureSpecWidth, measureSpecHeight);
            } else if (this.heightLimited) {
                intrinsicHeight = (double) drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0d) {
                    // Height mode mirrors width mode: the height spec is kept and the width is
                    // derived from maxHeight and then rounded.
                    intrinsicWidth = ((((double) drawable.getIntrinsicWidth()) * maxHeight) / intrinsicHeight) + 0.5d;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) intrinsicWidth) + hPadding, MeasureSpec.EXACTLY), measureSpecHeight);
                    return;
                }
                super.onMeasure(measureSpecWidth, measureSpecHeight);
            } else {
                super.onMeasure(measureSpecWidth, measureSpecHeight);
            }
        } else {
            super.onMeasure(measureSpecWidth, measureSpecHeight);
        }
    }
}

package com.midatec.djsalahapamp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

//a constrained ImageView with aspect ratio options
public class AspectRatioImageView extends ImageView {
    /**
     * Both flags come from the matchFlags bit set: 1 matches width, 2 matches height, 3 matches
     * both.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    //-- constructors --
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        this.matchWidth = ((a.getInt(R.styleable.AspectRatioImageView_matchFlags,0) & 0x01) == 0x01); //bitmask 0x01
        this.matchHeight = ((a.getInt(R.styleable.AspectRatioImageView_matchFlags,0) & 0x02) == 0x02); //bitmask 0x02
        // -1 means no id is set, so no ancestor is searched.
        this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1); //parent view to match dimensions to
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f); //width to parent dimension ratio
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f); //height to parent dimension ratio
        a.recycle();
    }
    //-- methods --
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int pw = getPaddingLeft() + getPaddingRight();
        int ph = getPaddingTop() + getPaddingBottom();
        // This is the content box. Padding is added back when the exact spec is built. Example:
        // spec size 500 with padding 10+10 gives 480.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - pw; //max width is the container width - padding
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - ph; //max height is the container height - padding

        //try to match width/height to parent view if supplied
        if (parentViewId != -1 && (widthRatio != 1.0d || heightRatio != 1.0f)) {
            View v = null;
            ViewParent p = getParent();
            //the view root at the top of the hierarchy is not a View, so stop there
            while (p instanceof View) {
                v = (View) p;
                if (v.getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        // A positive pixel layout size takes priority. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those fall back to the last measured size.
                        // Example: width 800, ratio 0.5, padding 20 gives 380.
                        double w = (lp.width > 0 ? (lp.width) : v.getMeasuredWidth()) * widthRatio - pw;
                        double h = (lp.height > 0 ? (lp.height) : v.getMeasuredHeight()) * heightRatio - ph;
                        // The ancestor can only shrink a bound, never grow it past the spec size.
                        // Results of zero or less are ignored.
                        if (w > 0 && maxWidth > w) {
                            maxWidth = w;
                        }
                        if (h > 0 && maxHeight > h) {
                            maxHeight = h;
                        }
                    }
                    // Only the nearest ancestor with the id is used.
                    break;
                }
                p = v.getParent();
            }
        }
        Drawable d = this.getDrawable();
        if (d != null) { //if drawable is set try to auto-size
            if (matchWidth && matchHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    //both width/height set, set dimensions to largest possible ratio
                    double r = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
                    w *= r;
                    h *= r;
                    // Adding 0.5 before the int cast rounds to nearest, and padding is added back
                    // so the spec covers the whole view.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5d + w) + pw, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(0.5d + h) + ph, MeasureSpec.EXACTLY)); //set measured dimensions constrained to aspect ratio
                    return;
                }
                // Drawables without an intrinsic size report -1, so those keep the incoming specs.
                super.onMeasure(widthMeasureSpec,heightMeasureSpec); //default behavior, width/height cannot be determined from drawable
            } else if (matchWidth) {
                double width = d.getIntrinsicWidth();
                // Width keeps the parent spec, and height is maxWidth scaled by the drawable's
                // height/width. Example: a 200x100 drawable with maxWidth 480 gives 240 plus
                // vertical padding.
                if (width > 0) {
                    //only width set, set height to fit aspect ratio
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)(0.5d + maxWidth * d.getIntrinsicHeight() / width) + ph, MeasureSpec.EXACTLY)); //set measured dimensions constrained to aspect ratio
                    return;
                }
                super.onMeasure(widthMeasureSpec,heightMeasureSpec); //default behavior, height cannot be determined from drawable
            } else if (matchHeight) {
                double height = d.getIntrinsicHeight();
                // Mirror of the width case: width is maxHeight scaled by the drawable's
                // width/height, plus horizontal padding.
                if (height > 0) {
                    //only height set, set width to fit aspect ratio
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5d + maxHeight * d.getIntrinsicWidth() / height) + pw, MeasureSpec.EXACTLY),
                            heightMeasureSpec); //set measured dimensions constrained to aspect ratio
                    return;
                }
                super.onMeasure(widthMeasureSpec,heightMeasureSpec); //default behavior, width cannot be determined from drawable
            } else {
                super.onMeasure(widthMeasureSpec,heightMeasureSpec); //default behavior
            }
        } else {
            super.onMeasure(widthMeasureSpec,heightMeasureSpec); //default behavior, no drawable set
        }
    }
}

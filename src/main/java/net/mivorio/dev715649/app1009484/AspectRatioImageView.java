/*
 * Sizes an ImageView so its drawable keeps its own width-to-height shape. The constructor reads
 * four settings once: a mode, an optional ancestor id, and two ratios. onMeasure first finds the
 * space left after padding. If an ancestor id is set and either ratio is not 1.0, it shrinks that
 * space to the ancestor's size scaled by the ratios. It then derives one side from the other, or
 * fits both inside the bounds, and passes EXACTLY specs to ImageView.
 */
package net.mivorio.dev715649.app1009484;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Both flags are false when the mode attribute is absent, which leaves plain ImageView
     * measuring.
     */
    private final boolean useHeightRatio;
    private final boolean useWidthRatio;
    private final int parentId;
    /**
     * These scale the ancestor's size when limiting the bounds. For example, a widthRatio of 0.5
     * allows half the ancestor's width.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // The TypedArray must be recycled once read, which happens at the end of the constructor.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectRatioMode is a bitmask. Bit 1 derives height from width, bit 2 derives width from
        // height, and 3 fits inside both bounds.
        useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
        useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
        // NO_ID disables the ancestor lookup below.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // The ratios default to 1.0. If both stay at 1.0, the ancestor lookup is skipped even when
        // parentId is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int pw = getPaddingLeft() + getPaddingRight();
        int ph = getPaddingTop() + getPaddingBottom();
        // These are the content-area bounds: the spec size minus padding. Padding is added back
        // before any EXACTLY spec is built.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - pw;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - ph;

        /*
    		If an ancestor with the configured ID exists, limit the available size
    		to that ancestor's size multiplied by the ratios given in the XML file.
    	*/
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View ancestor = (View) getParent();
            while (ancestor != null) {
                if (ancestor.getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = ancestor.getLayoutParams();
                    if (layoutParams != null) {
                        double parentWidth = 0.0;
                        double parentHeight = 0.0;
                        // Only a positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative. Otherwise the ancestor's last measured width
                        // is used. Example: a fixed width of 400 with widthRatio 0.5 and 20 px of
                        // padding gives 180.
                        if (layoutParams.width > 0) {
                            parentWidth = layoutParams.width * widthRatio - pw;
                        } else {
                            parentWidth = ancestor.getMeasuredWidth() * widthRatio - pw;
                        }
                        if (layoutParams.height > 0) {
                            parentHeight = layoutParams.height * heightRatio - ph;
                        } else {
                            parentHeight = ancestor.getMeasuredHeight() * heightRatio - ph;
                        }
                        // The ancestor can only shrink the bounds, never grow them. A limit of
                        // zero or less is ignored.
                        if (parentWidth > 0 && maxWidth > parentWidth) {
                            maxWidth = parentWidth;
                        }
                        if (parentHeight > 0 && maxHeight > parentHeight) {
                            maxHeight = parentHeight;
                        }
                    }
                    // The search stops at the nearest ancestor with a matching id, even when its
                    // layout params are null.
                    break;
                }
                ViewParent p = ancestor.getParent();
                if (p instanceof View) {
                    ancestor = (View) p;
                } else {
                    // The search ends at the top of the hierarchy, where the parent is no longer a
                    // View.
                    break;
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null)
        {
            if (useWidthRatio && useHeightRatio) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // A drawable with no intrinsic size cannot give a shape, so default measuring is
                // used.
                if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
					/*
						Calculate the smallest multiple that could fit within both
						the maximum height and the maximum width.
					*/
                    double multiple = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
                    intrinsicWidth *= multiple;
                    intrinsicHeight *= multiple;
                    // Adding 0.5 before the int cast rounds a non-negative size to the nearest
                    // pixel.
                    int viewWidth = (int) (intrinsicWidth + 0.5) + pw;
                    int viewHeight = (int) (intrinsicHeight + 0.5) + ph;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
                }
            }
            else if (useWidthRatio)
            {
                double width = drawable.getIntrinsicWidth();
                if (width > 0)
                {
                    double height = drawable.getIntrinsicHeight();
                    // Height follows the bounded width. Example: maxWidth 300 and a 200x100
                    // drawable give a height of 150 plus padding. The width spec passes through
                    // unchanged.
                    double dHeight = maxWidth * height / width;
                    int viewHeight = (int) (dHeight + 0.5) + ph;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (useHeightRatio)
            {
                double height = drawable.getIntrinsicHeight();
                if (height > 0)
                {
                    double width = drawable.getIntrinsicWidth();
                    // Width follows the bounded height. Example: maxHeight 150 and a 200x100
                    // drawable give a width of 300 plus padding.
                    double dWidth = maxHeight * width / height;
                    int viewWidth = (int) (dWidth + 0.5) + pw;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                // Mode 0, or an unset mode, measures exactly like ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

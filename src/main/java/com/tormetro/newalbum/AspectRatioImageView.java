/*
 * A custom ImageView that, during measurement, sizes itself so its drawable keeps its own aspect
 * ratio. The constructor reads four styled attributes: a fit bit mask, an ancestor id and two
 * ratios. onMeasure works in two stages. First, it may shrink the space it has by the size of that
 * ancestor scaled by the ratios. Then, based on the fit flags, it passes ImageView.onMeasure
 * either EXACTLY specs it has worked out or the specs it was given.
 */
package com.tormetro.newalbum;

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
   * Holds -1 when the matchParentId attribute is absent, which turns off the ancestor lookup in
   * onMeasure.
   */
  private final int matchParentId;
  /**
   * These come from bits of the fit attribute: bit 1 sets fitWidth and bit 2 sets fitHeight, so a
   * value of 3 sets both.
   */
  private final boolean fitWidth, fitHeight;
  /**
   * Both default to 1.0; when both stay at 1.0, the ancestor lookup is skipped even if an id is
   * set.
   */
  private final double widthRatio, heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    // The TypedArray is read once here and must be recycled, which happens after all four values
    // have been copied into final fields.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    int fit = a.getInt(R.styleable.AspectRatioImageView_fit, 0);
    this.fitWidth = ((fit & 1) == 1);
    this.fitHeight = ((fit & 2) == 2);
    this.matchParentId = a.getResourceId(R.styleable.AspectRatioImageView_matchParentId, -1);
    this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int xPadding = getPaddingLeft() + getPaddingRight();
    int yPadding = getPaddingTop() + getPaddingBottom();

    // The spec size is used whatever the spec mode is, and it can go negative when padding is
    // larger than the size.
    double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - xPadding;
    double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - yPadding;

    if (matchParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
    {
      // cap the available width and height by the size of the ancestor whose id is matchParentId,
      // scaled by the configured ratios
      ViewParent vp = getParent();
      // The walk ends at the window's root, which is a ViewParent but not a View.
      while (vp instanceof View)
      {
        View v = (View)vp;
        if (v.getId() == matchParentId)
        {
          ViewGroup.LayoutParams lp = v.getLayoutParams();
          if (lp != null)
          {
            // A positive width means a fixed pixel size; MATCH_PARENT and WRAP_CONTENT are
            // negative, so the ancestor's width from its last measure pass is used instead. For
            // example, a width of 1000 with widthRatio 0.5 and 20 px of padding gives 480, which
            // caps an available width of 700 at 480.
            int vWidth = lp.width > 0 ? lp.width : v.getMeasuredWidth();
            double ideal = vWidth * widthRatio - xPadding;
            // The cap only ever lowers the available size, and it is ignored when ratio and
            // padding leave nothing positive.
            if (ideal > 0 && availableWidth > ideal)
              availableWidth = ideal;
            int vHeight = lp.height > 0 ? lp.height : v.getMeasuredHeight();
            ideal = vHeight * heightRatio - yPadding;
            if (ideal > 0 && availableHeight > ideal)
              availableHeight = ideal;
          }
          break;
        }
        vp = v.getParent();
      }
    }
    Drawable drawable = getDrawable();
    if (drawable != null)
    {
      if (fitWidth && fitHeight)
      {
        // scale to fit both width and height
        double initialWidth = drawable.getIntrinsicWidth();
        double initialHeight = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size report -1, so measuring falls back to ImageView.
        if (initialWidth <= 0.0 || initialHeight <= 0.0)
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else
        {
          // The smaller of the two scale factors makes the image fit both ways. For example,
          // 400x300 of available space and a 200x100 drawable give factors 2 and 3; the smaller,
          // 2, is used, for 400x200 plus padding.
          double ratio = Math.min(Math.abs(availableWidth / initialWidth), Math.abs(availableHeight / initialHeight));
          // Adding 0.5 before the int cast rounds to the nearest pixel.
          int calculatedWidth = (int)(initialWidth * ratio + 0.5) + xPadding;
          int calculatedHeight = (int)(initialHeight * ratio + 0.5) + yPadding;
          super.onMeasure(MeasureSpec.makeMeasureSpec(calculatedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY));
        }
      }
      else if (fitWidth)
      {
        // set height that matches incoming width and preserves aspect ratio
        double initialWidth = drawable.getIntrinsicWidth();
        if (initialWidth <= 0.0)
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else
        {
          double initialHeight = drawable.getIntrinsicHeight();
          // The width spec is passed on unchanged. For example, 300 px of available width and a
          // 200x100 drawable give a height of 150 plus vertical padding.
          int calculatedHeight = (int)(availableWidth * initialHeight / initialWidth + 0.5) + yPadding;
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY));
        }
      }
      else if (fitHeight)
      {
        // set width that matches incoming height and preserves aspect ratio
        double initialHeight = drawable.getIntrinsicHeight();
        if (initialHeight <= 0.0)
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else
        {
          double initialWidth = drawable.getIntrinsicWidth();
          int calculatedWidth = (int)(availableHeight * initialWidth / initialHeight + 0.5) + xPadding;
          super.onMeasure(MeasureSpec.makeMeasureSpec(calculatedWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
      }
      else
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    else
    {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}

/*
 * Measures AspectRatioImageView instances built from attribute sets and compares their measured
 * sizes with the expected ones. The cases cover each fit mode, padding, an ancestor that caps by
 * ratio, and drawables with no intrinsic size. view() builds the attribute set, and inside() nests
 * the view under an ancestor with the recycler id. assertMeasures runs measure with exact or
 * at-most specs and compares width and height as one string.
 */
package com.tormetro.newalbum;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/**
 * AspectRatioImageView built from layout attributes, as the layout inflater builds it, sizes itself
 * from its drawable.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sizesItselfFromItsDrawablesAspectRatio() {
        // With a 200x100 drawable the height is half the width. Fitting a width of 300 gives a
        // height of 150, and fitting a height of 150 gives a width of 300.
        assertMeasures(view("width|height", null, null), exact(300), exact(300), 300, 150);
        assertMeasures(view("width", null, null), exact(300), atMost(1000), 300, 150);
        assertMeasures(view("height", null, null), atMost(1000), exact(150), 300, 150);

        // Padding stays outside the image: 300x300 inside the padding gives a 300x150 image.
        AspectRatioImageView padded = view("width|height", null, null);
        padded.setPadding(10, 20, 10, 20);
        // 320 wide minus 20 of horizontal padding leaves 300 for the image, which makes it 150
        // high. Adding 40 of vertical padding gives 190.
        assertMeasures(padded, exact(320), exact(340), 320, 190);
    }

    @Test
    public void ancestorNamedByMatchParentIdCapsTheSpaceByTheRatios() {
        // 400 * 0.5 = 200 wide at most: the 200x100 drawable is kept at its own size.
        assertMeasures(inside(view("width|height", "widthRatio", "0.5")), exact(300), exact(300), 200, 100);
        // A heightRatio of 0.25 caps the height at 100, so the drawable again keeps its 200x100.
        assertMeasures(inside(view("width|height", "heightRatio", "0.25")), exact(300), exact(300), 200, 100);

        // Without the ancestor in the tree there is nothing to cap by, up to a window's root too.
        assertMeasures(view("width|height", "widthRatio", "0.5"), exact(300), exact(300), 300, 150);
        // As a content view, the view sits under a window root with no ancestor of the recycler
        // id, so the ratio has no effect and the plain 300x150 fit remains.
        AspectRatioImageView shown = view("width|height", "widthRatio", "0.5");
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(shown);
        assertMeasures(shown, exact(300), exact(300), 300, 150);
    }

    @Test
    public void fitZeroAndDrawablesWithoutSizeAreMeasuredByImageView() {
        // Both an unset fit and a ColorDrawable, whose intrinsic size is -1, must measure the same
        // as a plain ImageView under the same at-most 300 specs.
        assertMeasuredAsImageView(view(null, null, null), drawable());
        assertMeasuredAsImageView(view("width|height", null, null), new ColorDrawable(0xFF00FF00));
        assertMeasuredAsImageView(view("width", null, null), new ColorDrawable(0xFF00FF00));
        assertMeasuredAsImageView(view("height", null, null), new ColorDrawable(0xFF00FF00));
    }

    /** The view as inflated from a layout with these attributes, holding a 200x100 drawable. */
    private AspectRatioImageView view(String fit, String ratio, String ratioValue) {
        AttributeSetBuilder attributes = Robolectric.buildAttributeSet();
        if (fit != null) {
            attributes.addAttribute(R.attr.fit, fit);
        }
        if (ratio != null) {
            attributes.addAttribute(R.attr.matchParentId, "@id/recycler");
            // Only one of widthRatio and heightRatio is set, chosen by the ratio argument. The
            // matchParentId always names recycler.
            attributes.addAttribute("widthRatio".equals(ratio) ? R.attr.widthRatio : R.attr.heightRatio,
                    ratioValue);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attributes.build());
        view.setImageDrawable(drawable());
        return view;
    }

    /** Puts the view two levels below a 400x400 ancestor with the id its matchParentId names. */
    private View inside(View view) {
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        // The 400x400 layout params supply the size that the ratios are applied to, as in 400 *
        // 0.5 = 200. No measure pass is run on the ancestor.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent);
        parent.addView(view);
        return view;
    }

    private static Drawable drawable() {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        return drawable;
    }

    private void assertMeasuredAsImageView(AspectRatioImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
        ImageView plain = new ImageView(context);
        plain.setImageDrawable(drawable);
        plain.measure(atMost(300), atMost(300));
        assertMeasures(view, atMost(300), atMost(300), plain.getMeasuredWidth(), plain.getMeasuredHeight());
    }

    private static void assertMeasures(View view, int widthSpec, int heightSpec, int width, int height) {
        view.measure(widthSpec, heightSpec);
        // Comparing a single WxH string reports both dimensions when either one differs.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    private static int exact(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }
}

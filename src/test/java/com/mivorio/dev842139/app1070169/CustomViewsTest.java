/*
 * Builds SlidingPanel and AspectRatioImageView from Robolectric attribute sets and checks their
 * results: private fields read by reflection, an animation stepped by hand, and sizes measured
 * under chosen MeasureSpec modes. image gives each view a 100×50 drawable, so every expected size
 * follows a 2:1 aspect ratio.
 */
package com.mivorio.dev842139.app1070169;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * SlidingPanel and AspectRatioImageView built from their XML attributes (the attribute sets are
 * compiled the way aapt compiles a layout's attributes).
 */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void slidingPanelTakesItsDurationAndFadesOut() {
        // With no attribute the duration field is 300; with duration "450" it takes that value.
        SlidingPanel plain = new SlidingPanel(context, Robolectric.buildAttributeSet().build());
        assertEquals(300, (int) ReflectionHelpers.getField(plain, "duration"));
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "450").build();
        SlidingPanel panel = new SlidingPanel(context, attrs);
        assertEquals(450, (int) ReflectionHelpers.getField(panel, "duration"));

        Animation fade = ReflectionHelpers.getField(panel, "fadeAnimation");
        assertTrue(fade instanceof AlphaAnimation);
        // initialize must run before getTransformation. With the start time 0, time 0 gives alpha
        // 1 and time equal to the duration gives alpha 0, so the animation fades fully out.
        fade.initialize(10, 10, 10, 10);
        fade.setStartTime(0);
        Transformation t = new Transformation();
        fade.getTransformation(0, t);
        assertEquals(1f, t.getAlpha(), 0.001f);
        fade.getTransformation(fade.getDuration(), t);
        assertEquals(0f, t.getAlpha(), 0.001f);
        // The panel's listener takes it out of the layout when the fade ends.
        panel.animationListener.onAnimationEnd(fade);
        assertEquals(View.GONE, panel.getVisibility());
    }

    /**
     * When ratio is given, the view also names the android content view as its parent, with equal
     * width and height ratios. The 100×50 drawable gives the view a 2:1 shape.
     */
    private AspectRatioImageView image(String fitMode, String ratio) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (fitMode != null) {
            builder.addAttribute(R.attr.fitMode, fitMode);
        }
        if (ratio != null) {
            builder.addAttribute(R.attr.parentId, "@android:id/content")
                    .addAttribute(R.attr.widthRatio, ratio)
                    .addAttribute(R.attr.heightRatio, ratio);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, builder.build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(100, 50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int[] measure(View view, int widthMode, int heightMode) {
        // Offers 300 px on each axis, with the mode chosen per axis.
        view.measure(MeasureSpec.makeMeasureSpec(300, widthMode), MeasureSpec.makeMeasureSpec(300, heightMode));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawable() {
        // Fitting both axes under AT_MOST fills the width (300) and derives 300 / 2 = 150. With an
        // exact width it is again 300×150. With an exact 300 height the width is derived as 600,
        // beyond the 300 AT_MOST offered.
        int[] both = measure(image("width|height", null), MeasureSpec.AT_MOST, MeasureSpec.AT_MOST);
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);
        int[] byWidth = measure(image("width", null), MeasureSpec.EXACTLY, MeasureSpec.AT_MOST);
        assertEquals(300, byWidth[0]);
        assertEquals(150, byWidth[1]);
        int[] byHeight = measure(image("height", null), MeasureSpec.AT_MOST, MeasureSpec.EXACTLY);
        assertEquals(600, byHeight[0]);
        assertEquals(300, byHeight[1]);
    }

    @Test
    public void aspectRatioImageViewIsCappedByTheNamedAncestor() {
        // The content ancestor is never measured, so its 400×400 size exists only in its layout
        // params. A ratio of 0.5 caps the view at 200 wide, and 2:1 gives 100 high. The middle
        // frame puts the named view two levels up.
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(context);
        ancestor.addView(middle);
        AspectRatioImageView view = image("width|height", "0.5");
        middle.addView(view);
        int[] size = measure(view, MeasureSpec.AT_MOST, MeasureSpec.AT_MOST);
        assertEquals(200, size[0]);
        assertEquals(100, size[1]);
    }
}

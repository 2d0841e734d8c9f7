/*
 * Checks how AspectRatioImageView sizes itself. Each case uses a 40x20 drawable, and its
 * attributes name an ancestor FrameLayout (id tracks) that is 100x400.
 */
package com.elnobex.ac.dc;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** Measures a view with a 40x20 drawable, in a 100x400 ancestor named by its attributes. */
    private static String measure(String mode, String widthRatio, int widthSpec, int heightSpec) {
        // The attribute set is built in code, so each case can vary the aspect mode and width
        // ratio while parentView always points at the ancestor's id.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectMode, mode).addAttribute(R.attr.widthRatio, widthRatio)
            .addAttribute(R.attr.parentView, "@id/tracks").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(40);
        drawable.setIntrinsicHeight(20);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.tracks);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(100, 400));
        ancestor.addView(view);
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test public void sizeFollowsTheDrawableAsItsAttributesSay() {
        // An exact width of 200 gives a height of 200 * 20 / 40 = 100.
        assertEquals("200x100", measure("heightFromWidth", "1", makeMeasureSpec(200, EXACTLY), makeMeasureSpec(0, UNSPECIFIED)));
        // An exact height of 40 gives a width of 40 * 40 / 20 = 80.
        assertEquals("80x40", measure("widthFromHeight", "1", makeMeasureSpec(0, UNSPECIFIED), makeMeasureSpec(40, EXACTLY)));
        // With both modes and AT_MOST limits of 300x100, the 100 px height is the binding limit,
        // and the width follows as 200.
        assertEquals("200x100", measure("heightFromWidth|widthFromHeight", "1", makeMeasureSpec(300, AT_MOST), makeMeasureSpec(100, AT_MOST)));
        // A ratio of 0.5 gives 50, which is half the ancestor's 100 px width, and 25 keeps the
        // drawable's 2:1 shape.
        assertEquals("50x25", measure("heightFromWidth|widthFromHeight", "0.5", makeMeasureSpec(300, AT_MOST), makeMeasureSpec(100, AT_MOST)));
    }
}

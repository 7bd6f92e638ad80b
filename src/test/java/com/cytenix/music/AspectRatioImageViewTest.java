/*
 * Checks how AspectRatioImageView measures in two settings. Inside the launched activity, the
 * cover is capped by its reference view. On its own, fixed measure specs and the aspect attribute
 * give exact sizes.
 */
package com.cytenix.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/**
 * The cover of layout main keeps the drawable's ratio inside the root's width and 0.3 of its height,
 * and a reference that no ancestor has caps nothing;
 * the aspect flags alone, neither flag, and a drawable with no intrinsic size measure as the code says.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * EXACTLY pins a side, while AT_MOST 1000 leaves the other side free to be derived, up to
     * 1000.
     */
    private static final int EXACT_300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
    private static final int EXACT_150 = MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY);
    private static final int AT_MOST_1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);

    @Test
    public void coverInMainLayoutFitsWidthAndRootHeightTimesRatio() throws Exception {
        try (SystemHost host = new SystemHost()) {
            Audio588481 activity = host.launch();
            AspectRatioImageView cover = activity.findViewById(R.id.cover);
            View root = activity.findViewById(R.id.root);
            // The first pass (320x240) ran before the root had a measured size, so no cap; measure again.
            cover.requestLayout();
            shadowOf(Looper.getMainLooper()).idle();
            // Scales the 64x48 cover by the tighter limit: for a 320x470 root, min(5, 141/48 =
            // 2.94) = 2.94, which gives about 188x141.
            double fit = Math.min(root.getWidth() / 64D, root.getHeight() * 0.3 / 48D);
            // The half-pixel tolerance covers the view rounding its measured size to whole pixels.
            assertEquals(64 * fit, cover.getWidth(), 0.5);
            assertEquals(48 * fit, cover.getHeight(), 0.5);
            // A reference that no ancestor has: the walk ends at the view root, with no cap.
            View stray = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.reference, "@id/items").addAttribute(R.attr.heightRatio, "0.3").build());
            activity.setContentView(stray);
            shadowOf(Looper.getMainLooper()).idle();
            // With no cap, the stray fills the content area, whose width matches the old root's.
            assertEquals(root.getWidth(), stray.getWidth());
        }
    }

    @Test
    public void eachFlagAloneDerivesOneSideAndNeitherMeasuresAsImageView() {
        // With the 64x48 cover, a width of 300 gives a height of 300*48/64 = 225, and a height of
        // 150 gives a width of 150*64/48 = 200. With no flag, the height stays at the intrinsic
        // 48.
        assertEquals("300x225", measure("heightFromWidth", null, EXACT_300, AT_MOST_1000));
        assertEquals("200x150", measure("widthFromHeight", null, AT_MOST_1000, EXACT_150));
        assertEquals("300x48", measure(null, null, EXACT_300, AT_MOST_1000));
    }

    @Test
    public void drawableWithoutIntrinsicSizeMeasuresAsImageView() {
        // ColorDrawable has no intrinsic size, so there is no ratio to apply; every flag
        // combination falls back to ImageView's own size, here 300x1.
        Drawable plain = new ColorDrawable(Color.RED);
        for (String aspect : new String[] {"heightFromWidth|widthFromHeight", "heightFromWidth", "widthFromHeight"}) {
            assertEquals(aspect, "300x1", measure(aspect, plain, EXACT_300, AT_MOST_1000));
        }
    }

    /** Measures a parentless view with the cover (64x48) or the given drawable. */
    private static String measure(String aspect, Drawable drawable, int widthSpec, int heightSpec) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (aspect != null) {
            attrs.addAttribute(R.attr.aspect, aspect);
        }
        // Only the aspect attribute is set, and the view has no parent, so the specs and the
        // drawable alone decide the size.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        if (drawable == null) {
            // R.drawable.cover is the 64x48 drawable that the expected sizes are worked from.
            view.setImageResource(R.drawable.cover);
        } else {
            view.setImageDrawable(drawable);
        }
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}

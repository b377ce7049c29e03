/*
 * Tests the measuring rules of AspectRatioImageView, the adapter release of DetachingRecyclerView,
 * and Glide's configured decode format. Views are built from attribute sets that set
 * aspectRatioMode and, optionally, an ancestor id with width and height ratios, all attached to a
 * real activity's content frame. A ShapeDrawable with a chosen intrinsic size supplies the ratio,
 * and AT_MOST specs give the bounds that the view may shrink within.
 */
package net.mivorio.dev715649.app1009484;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The ancestor id and both ratios are added only when withParent is true; otherwise the ratio
     * arguments are ignored.
     */
    private AspectRatioImageView view(String mode, String widthRatio, String heightRatio, boolean withParent) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, mode);
        if (withParent) {
            builder.addAttribute(R.attr.parentId, "@android:id/content")
                    .addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio);
        }
        AttributeSet attrs = builder.build();
        return new AspectRatioImageView(activity, attrs);
    }

    private static ShapeDrawable sized(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        // AT_MOST in both directions leaves the view free to pick a smaller size that matches the
        // drawable's ratio.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void measuresToTheDrawablesRatio() {
        AspectRatioImageView byWidth = view("width", null, null, false);
        byWidth.setImageDrawable(sized(200, 100));
        measure(byWidth, 300, 1000);
        // Width mode keeps the available width of 300 and derives the height from the 200:100
        // drawable: 300 * 100 / 200 = 150.
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = view("height", null, null, false);
        byHeight.setImageDrawable(sized(200, 100));
        measure(byHeight, 1000, 150);
        // Height mode keeps the height of 150 and derives the width: 150 * 200 / 100 = 300.
        assertEquals(300, byHeight.getMeasuredWidth());

        AspectRatioImageView both = view("width|height", null, null, false);
        both.setImageDrawable(sized(200, 100));
        measure(both, 400, 300);
        assertEquals(400, both.getMeasuredWidth());
        // Within 400 by 300, a 2:1 image fills the full width of 400 at a height of 200, which
        // still fits under 300.
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void ancestorWithTheConfiguredIdCapsTheBounds() {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Gives the ancestor a 200 by 200 size, which the ratios below scale.
        content.setLayoutParams(new FrameLayout.LayoutParams(200, 200));
        FrameLayout holder = new FrameLayout(activity);
        content.addView(holder);
        AspectRatioImageView capped = view("width|height", "0.5", "1.0", true);
        capped.setImageDrawable(sized(200, 100));
        holder.addView(capped);
        measure(capped, 400, 300);
        // The caps are 0.5 * 200 = 100 wide and 1.0 * 200 = 200 high, tighter than the 400 by 300
        // spec. A 2:1 image within 100 by 200 comes out 100 by 50.
        assertEquals(100, capped.getMeasuredWidth());
        assertEquals(50, capped.getMeasuredHeight());
    }

    @Test
    public void withoutASizedDrawableItMeasuresAsAPlainImageView() {
        AspectRatioImageView empty = view("width", null, null, false);
        empty.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
        // With no drawable there is no ratio, so the EXACTLY height of 80 is kept.
        assertEquals(80, empty.getMeasuredHeight());

        AspectRatioImageView unsized = view("width|height", null, null, false);
        // A ColorDrawable has no intrinsic size, so it gives no ratio either, and both exact sizes
        // stay as given.
        unsized.setImageDrawable(new ColorDrawable(0xff336699));
        unsized.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
        assertEquals(300, unsized.getMeasuredWidth());
        assertEquals(80, unsized.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 1; }
        });
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(list);
        assertNotNull(list.getAdapter());
        // Removing the list from its window triggers detachment, which is when the adapter is
        // dropped.
        content.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheModuleInTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Reads Glide's private decodeFormat field through reflection, to check which format the
        // configured instance was built with.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}

/*
 * A RecyclerView that drops its adapter each time it leaves its window; the constructors only pass
 * through to RecyclerView.
 */
package net.mivorio.dev715649.app1009484;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passing true to swapAdapter also removes and recycles the views already shown instead of
     * keeping them for a new adapter.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detach the adapter when the view is detached from its window
        swapAdapter(null, true);
    }
}

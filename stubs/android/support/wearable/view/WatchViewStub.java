// Stand-in for the Wearable Support Library's WatchViewStub, which no registry here serves. Once attached
// to a window it inflates its layout (app:roundLayout on a round screen, else app:rectLayout, read from the
// view's own attributes) and then calls its OnLayoutInflatedListener.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private int rect_layout = 0;
    private int round_layout = 0;
    private boolean inflated = false;
    private OnLayoutInflatedListener listener;

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equals("rectLayout")) rect_layout = attrs.getAttributeResourceValue(i, 0);
            if (attrs.getAttributeName(i).equals("roundLayout")) round_layout = attrs.getAttributeResourceValue(i, 0);
        }
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // As on a watch, the layout is chosen once the window is there, after the caller's own set-up.
        post(new Runnable() {
            public void run() {
                if (inflated) return;
                inflated = true;
                // Roundness comes from the configuration here, whereas the real view reads it from
                // the window insets.
                boolean round = getResources().getConfiguration().isScreenRound() && round_layout != 0;
                LayoutInflater.from(getContext()).inflate(round ? round_layout : rect_layout, WatchViewStub.this);
                if (listener != null) listener.onLayoutInflated(WatchViewStub.this);
            }
        });
    }
}

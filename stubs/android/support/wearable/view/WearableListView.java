// Stand-in for the Wearable Support Library's WearableListView, which no registry here serves. It shows
// one item view per adapter item, top to bottom, and calls ClickListener.onClick(holder) on a tap on one.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class WearableListView extends LinearLayout {

    public interface ClickListener {
        void onClick(ViewHolder holder);

        /**
         * This stub never calls it, unlike the real list, which does on a tap above the first
         * item.
         */
        void onTopEmptyRegionClick();
    }

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter {
        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        public abstract int getItemCount();
    }

    private ClickListener click_listener;

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(Adapter adapter) {
        removeAllViews();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            // Every item is built at once with view type 0, whereas the real list recycles its
            // views.
            final ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(holder, position);
            holder.itemView.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (click_listener != null) click_listener.onClick(holder);
                }
            });
            addView(holder.itemView);
        }
    }

    public void setClickListener(ClickListener listener) {
        click_listener = listener;
    }
}

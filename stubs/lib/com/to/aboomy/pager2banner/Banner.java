/*
 * Replacement of the outside library Pager2Banner (not served by any registry), written from MainActivity's
 * calls: a looping ViewPager2 with a page indicator. The adapter is shown with one extra page at each end (the
 * last page before the first, the first after the last), as ViewPager2Adapter's position mapping expects; on
 * reaching an extra page the pager jumps to the real page it shows.
 */
package com.to.aboomy.pager2banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

public class Banner extends FrameLayout {

    private final ViewPager2 pager;
    private IndicatorView indicator;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager2(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                showIndicator();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                int count = realCount();
                if (state == ViewPager2.SCROLL_STATE_IDLE && count > 1) {
                    if (pager.getCurrentItem() == 0) {
                        pager.setCurrentItem(count, false);
                    } else if (pager.getCurrentItem() == count + 1) {
                        pager.setCurrentItem(1, false);
                    }
                }
            }
        });
    }

    public Banner setIndicator(IndicatorView indicator) {
        this.indicator = indicator;
        int height = (int) (getResources().getDisplayMetrics().density * 16);
        addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
        return this;
    }

    @SuppressWarnings("unchecked")
    public Banner setAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        this.adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter;
        LoopAdapter loop = new LoopAdapter();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                loop.notifyDataSetChanged();
                pager.setCurrentItem(realCount() > 1 ? 1 : 0, false);
                showIndicator();
            }
        });
        pager.setAdapter(loop);
        return this;
    }

    private int realCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** the adapter's position of a pager page: page 0 shows the last one, page count + 1 the first */
    private int realPosition(int position) {
        int count = realCount();
        return count > 1 ? (position - 1 + count) % count : position;
    }

    private void showIndicator() {
        if (indicator != null && realCount() > 0) {
            indicator.setPages(realCount(), realPosition(pager.getCurrentItem()));
        }
    }

    private class LoopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return adapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            adapter.onBindViewHolder(holder, realPosition(position));
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(realPosition(position));
        }

        @Override
        public int getItemCount() {
            int count = realCount();
            return count > 1 ? count + 2 : count;
        }
    }
}

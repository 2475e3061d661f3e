/*
 * Feeds a list of Bubble models into a RecyclerView. Each row is one adapter_bubbles item, and its
 * root view is cast to BubbleView and handed the Bubble at that position. setBubbles swaps the
 * whole list and triggers a full rebind.
 */
package com.rentetec.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rentetec.R;
import com.rentetec.models.Bubble;
import com.rentetec.views.BubbleView;

import java.util.List;

public class BubblesAdapter extends RecyclerView.Adapter<BubblesAdapter.BubbleViewHolder> {

    private List<Bubble> mBubbles;
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public BubblesAdapter(Context context, List<Bubble> bubbles) {
        mBubbles = bubbles;
        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
    }

    /**
     * Stores the list reference without copying it. Later edits to the passed list show up at the
     * next bind, and notifyDataSetChanged redraws every row.
     */
    public void setBubbles(List<Bubble> bubbles) {
        mBubbles = bubbles;
        notifyDataSetChanged();
    }

    @Override
    public BubbleViewHolder onCreateViewHolder(ViewGroup root, int viewType) {
        // With false, the inflater uses root's layout params but does not add the view, because
        // RecyclerView attaches item views itself.
        boolean attachToRoot = false;
        View view = mLayoutInflater.inflate(R.layout.adapter_bubbles, root, attachToRoot);
        return new BubbleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BubbleViewHolder holder, int position) {
        Bubble bubble = mBubbles.get(position);
        holder.setBubble(bubble);
    }

    @Override
    public int getItemCount() {
        // A null list throws here, so the constructor and setBubbles must both be given a non-null
        // list.
        return mBubbles.size();
    }

    class BubbleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        BubbleViewHolder(View itemView) {
            super(itemView);
        }

        void setBubble(Bubble bubble) {
            // The cast requires adapter_bubbles to have a BubbleView as its root view; any other
            // root throws ClassCastException at bind time.
            BubbleView bubbleView = (BubbleView) itemView;
            bubbleView.setBubble(bubble);
        }

        @Override
        public void onClick(View v) {

        }

    }
}

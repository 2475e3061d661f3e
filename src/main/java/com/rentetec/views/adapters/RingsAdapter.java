/*
 * Shows Ring models in a RecyclerView. Each row displays the ring's battery level on a
 * BatteryLevelBackground, coloured red when the battery reports low and green otherwise. Clicks on
 * a row's remove icon go to the RingAdapterListener passed to the constructor, together with that
 * row's Ring. setRings swaps the list and redraws every row.
 */
package com.rentetec.views.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rentetec.R;
import com.rentetec.models.Ring;
import com.rentetec.views.BatteryLevelBackground;

import java.util.List;

public class RingsAdapter extends RecyclerView.Adapter<RingsAdapter.RingsViewHolder> {

    private List<Ring> mRings;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private RingAdapterListener mListener;

    public RingsAdapter(Context context, List<Ring> rings, RingAdapterListener listener) {
        mRings = rings;
        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
        mListener = listener;
    }

    public void setRings(List<Ring> rings) {
        mRings = rings;
        notifyDataSetChanged();
    }

    @Override
    public RingsViewHolder onCreateViewHolder(ViewGroup root, int viewType) {
        boolean attachToRoot = false;
        View view = mLayoutInflater.inflate(R.layout.adapter_rings, root, attachToRoot);
        return new RingsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RingsViewHolder holder, int position) {
        Ring ring = mRings.get(position);
        holder.setRing(ring);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be created before any rings are
        // available.
        return mRings == null ? 0 : mRings.size();
    }

    /**
     * The adapter only reports the click. Changing the list and calling setRings is left to the
     * implementer.
     */
    public interface RingAdapterListener {
        void onRemoveRingClicked(Ring ring);
    }

    class RingsViewHolder extends RecyclerView.ViewHolder {

        /**
         * The Ring last bound to this holder. Holders are reused, so the click handler reads it at
         * click time.
         */
        private Ring mRing;

        @BindView(R.id.batteryLevelBackground) BatteryLevelBackground mBatteryLevelBackground;

        RingsViewHolder(View itemView) {
            super(itemView);
            // Fills mBatteryLevelBackground and attaches the remove-icon click. It must run before
            // setRing uses that field.
            ButterKnife.bind(this, itemView);
        }

        @OnClick(R.id.removeRingIcon)
        public void onRemoveRingClicked() {
            mListener.onRemoveRingClicked(mRing);
        }

        void setRing(Ring ring) {
            mRing = ring;
            // getBattery is dereferenced here and on the next line, so every Ring needs a non-null
            // battery.
            mBatteryLevelBackground.setPercent(ring.getBattery().getBatteryLevel());
            if(ring.getBattery().isLow()) {
                mBatteryLevelBackground.setColor(Color.RED);
            } else {
                mBatteryLevelBackground.setColor(Color.GREEN);
            }
        }
    }
}

/*
 * Shows schemes as grid cells whose height is a third of the parent's width, each with a name and
 * either an asset icon or an emoji. In the category matching SAVED, an extra leading cell at
 * position 0 is an "add new" tile, so adapter positions run one ahead of list indexes. Clicking a
 * cell stores its scheme as the adapter-wide selection and rebinds every cell, so only the
 * matching cell keeps the highlight. The click is then passed to the listener, if one is set.
 */
package com.rentetec.views.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.rentetec.R;
import com.rentetec.models.Scheme;

import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public class SchemesAdapter extends RecyclerView.Adapter<SchemesAdapter.SchemeViewHolder> {

    /**
     * Compared case-insensitively with the category name; a match adds the leading add tile. A
     * null category name would throw in onBindViewHolder and getItemCount.
     */
    private static final String SAVED = "saved";
    private LayoutInflater mLayoutInflater;
    private List<Scheme> mSchemes;
    private OnSchemeSelectedListener mListener;
    /**
     * Shared by all holders: written by onClick and compared by reference in setScheme to decide
     * which cell gets the highlight. A click on the add tile sets it to null.
     */
    private Scheme mSelectedScheme;
    private String mCategoryName;
    private Context mContext;

    public SchemesAdapter(Context context, List<Scheme> schemeList, String categoryName) {
        mSchemes = schemeList;
        mLayoutInflater = LayoutInflater.from(context);
        mCategoryName = categoryName;
        mContext = context;
    }

    public void setSchemes(List<Scheme> schemes) {
        mSchemes = schemes;
        notifyDataSetChanged();
    }

    public void setOnSchemeSelectedListener(OnSchemeSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public SchemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.adapter_scheme, parent, false);
        // make width = height
        GridLayoutManager.LayoutParams lp =(GridLayoutManager.LayoutParams) view.getLayoutParams();
        // For example, a 900 px wide parent gives 300 px tall cells, which are square in a
        // three-column grid. The cast assumes the adapter sits in a GridLayoutManager; other
        // layout params would throw ClassCastException.
        lp.height = parent.getMeasuredWidth()/3;
        view.setLayoutParams(lp);

        return new SchemeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SchemeViewHolder holder, int position) {
        // With 4 saved schemes, getItemCount is 5: position 0 becomes -1 and shows the add tile,
        // and position 3 becomes list index 2.
        if (mCategoryName.equalsIgnoreCase(SAVED))
            position--;
        if (position >= 0) {
            Scheme scheme = mSchemes.get(position);
            holder.setScheme(scheme);
        }
        else
            holder.setScheme(null);
    }

    @Override
    public int getItemCount() {
        int size = mSchemes == null ? 0 : mSchemes.size();
        // A null list counts as empty, but the saved category still reports 1, the add tile.
        return mCategoryName.equalsIgnoreCase(SAVED) ? size+1 : size;
    }

    public Scheme getSelectedScheme() {
        return mSelectedScheme;
    }

    class SchemeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @BindView(R.id.nameTextView) TextView mNameTextView;
        @BindView(R.id.schemeIcon) ImageView mSchemeIcon;
        @BindView(R.id.emojiTextView) TextView mEmojiTextView;
        @BindView(R.id.container) View mContainer;

        /**
         * The scheme this holder last drew, or null for the add tile; used to skip reloading text
         * and icon when the same object is bound again.
         */
        private Scheme mScheme;

        SchemeViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);
        }

        void setScheme(Scheme scheme) {
            if (scheme==null) {
                mScheme = null;
                mSchemeIcon.setImageResource(R.drawable.ic_add);
                mSchemeIcon.setVisibility(View.VISIBLE);
                mEmojiTextView.setVisibility(View.GONE);
                mNameTextView.setText(R.string.add_new);
                mContainer.setBackground(null);
            }
            else {
                // Reference check: after notifyDataSetChanged, a holder rebound to the same object
                // skips the Glide load and text work, and only the highlight below is recomputed.
                if (mScheme == null || mScheme != scheme) {
                    mScheme = scheme;
                    mNameTextView.setText(mScheme.getName());

                    // png icons come from the assets, anything else is an escaped emoji
                    String iconFile = scheme.getIconFile();
                    // Only names ending in ".png" are loaded from the assets icons folder. A null,
                    // empty or other value falls to the emoji branch.
                    if (iconFile != null && !iconFile.isEmpty() && iconFile.endsWith(".png")) {
                        Glide.with(mContext).load(Uri.parse("file:///android_asset/icons/"+iconFile)).into(mSchemeIcon);
                        mSchemeIcon.setVisibility(View.VISIBLE);
                        mEmojiTextView.setVisibility(View.GONE);
                    }
                    else {
                        // The stored value holds Java escape sequences, which are turned back into
                        // the characters they encode before being shown.
                        mEmojiTextView.setText(StringEscapeUtils.unescapeJava(iconFile));
                        mSchemeIcon.setVisibility(View.GONE);
                        mEmojiTextView.setVisibility(View.VISIBLE);
                    }
                }
                // Recomputed on every bind, even when the scheme is unchanged, because the
                // selection can move to another cell between binds.
                if (mSelectedScheme == scheme) {
                    // highlight it
                    mContainer.setBackgroundResource(R.drawable.grid_selection_background);
                }
                else {
                    mContainer.setBackground(null);
                }
            }


        }

        @Override
        public void onClick(View v) {
            // Setting the selection before notifyDataSetChanged lets every cell redraw, so the
            // previous highlight is cleared and this one is shown.
            mSelectedScheme = mScheme;
            notifyDataSetChanged();
            if (mListener!=null) {
                if (mScheme == null)
                    mListener.onAddSchemeSelected();
                else
                    mListener.onSchemeSelected(mScheme);
            }
        }
    }

    /**
     * Receives either a tapped scheme or a tap on the add tile, never both for one click.
     */
    public interface OnSchemeSelectedListener {
        void onSchemeSelected(Scheme scheme);
        void onAddSchemeSelected();
    }
}

/*
 * Shows one category's schemes in a three-column grid, rebuilding the list from the database and
 * creating a new SchemesAdapter each time refreshSchemes runs. For the scale category, each scheme
 * is given the instrument from setInstrument, has its pitches converted to the base shown on the
 * base button, and gets default colors when it has none. Clicking the base button moves to the
 * next base in the default pitch array and refreshes. Scheme clicks are passed to the outer
 * listener, which has no null check and must be set before the user can tap.
 */
package com.rentetec.views.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.rentetec.R;
import com.rentetec.models.Instrument;
import com.rentetec.models.Scheme;
import com.rentetec.rentetec.DatabaseInterface;
import com.rentetec.rentetec.RentetecColor;
import com.rentetec.views.adapters.SchemesAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SchemesFragment extends Fragment {
    private static final String CATEGORY_NAME = "category";

    private String mCategoryName;
    private Scheme[] mSchemes;
    private SchemesAdapter mAdapter;
    private SchemesAdapter.OnSchemeSelectedListener mOnSchemeSelectedListener;
    private Unbinder mUnbinder;
    private Instrument mInstrument;

    @BindView(R.id.schemesRecyclerView) RecyclerView mSchemesRecyclerView;
    @BindView(R.id.notesRecyclerView) RecyclerView mNotesRecyclerView;
    @BindView(R.id.baseButton) Button mBaseButton;

    /**
     * Putting the category into the arguments lets onCreate read it back, including when the
     * fragment is recreated.
     */
    public static SchemesFragment getInstance(String categoryName) {
        Bundle bundle = new Bundle();
        bundle.putString(CATEGORY_NAME, categoryName);
        SchemesFragment f = new SchemesFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here, so instances need to come from getInstance.
        mCategoryName = getArguments().getString(CATEGORY_NAME);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schemes, container, false);
        mUnbinder = ButterKnife.bind(this, view);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        mSchemesRecyclerView.setLayoutManager(gridLayoutManager);

        // Must follow ButterKnife.bind, because refreshSchemes reads mBaseButton and sets the
        // adapter on mSchemesRecyclerView.
        refreshSchemes();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound views; calling refreshSchemes after this would fail on the null button
        // and recycler view.
        mUnbinder.unbind();
    }

    public void setOnSchemeSelectedListener(SchemesAdapter.OnSchemeSelectedListener listener) {
        mOnSchemeSelectedListener = listener;
    }

    public void refreshSchemes() {
        DatabaseInterface d = new DatabaseInterface(getActivity());
        List<Scheme> schemes = d.getSchemesForCategory(mCategoryName);

        // if Category name is scale, we need to set instrument and get pitches from the instrument for each scheme
        if (mCategoryName.equalsIgnoreCase("scale")) {
            for (Scheme scheme : schemes) {
                scheme.setInstrument(mInstrument);

                // get the base pitches
                String currentBase = mBaseButton.getText().toString();
                ArrayList<String> originalPitches = scheme.getPitches();
                ArrayList<String> pitches = Instrument.convert(getActivity(), originalPitches, currentBase);
                scheme.setPitches(pitches);

                // set colors to default if they're not set
                if (scheme.getColors() == null || scheme.getColors().isEmpty()) {
                    ArrayList<RentetecColor> defaultColors = RentetecColor.getDefaultColors();
                    ArrayList<RentetecColor> colors = new ArrayList<>();
                    // Colors repeat in order: with 7 default colors and 12 pitches, pitches 0 to 6
                    // get colors 0 to 6, and pitches 7 to 11 get colors 0 to 4.
                    for (int i = 0 ; i < pitches.size(); i++) {
                        RentetecColor color = defaultColors.get(i%defaultColors.size());
                        colors.add(color);
                    }
                    scheme.setColors(colors);
                }
            }
        }

        // Each refresh builds a fresh adapter, so any selection held by the old one is lost.
        mAdapter = new SchemesAdapter(getActivity(), schemes, mCategoryName);
        mAdapter.setOnSchemeSelectedListener(new SchemesAdapter.OnSchemeSelectedListener() {
            @Override
            public void onSchemeSelected(Scheme scheme) {
                loadBubbles(scheme);
                // mOnSchemeSelectedListener is called without a null check.
                mOnSchemeSelectedListener.onSchemeSelected(scheme);
            }

            @Override
            public void onAddSchemeSelected() {
                mOnSchemeSelectedListener.onAddSchemeSelected();
            }
        });
        mSchemesRecyclerView.setAdapter(mAdapter);
    }

    private void loadBubbles(Scheme scheme) {

    }

    /**
     * mAdapter is created only in refreshSchemes, so this throws if called before the view is
     * created.
     */
    public Scheme getSelectedScheme() {
        return mAdapter.getSelectedScheme();
    }

    /**
     * Takes effect only on the next refreshSchemes; schemes already loaded keep their previous
     * instrument.
     */
    public void setInstrument(Instrument instrument) {
        mInstrument = instrument;
    }

    @OnClick (R.id.baseButton)
    void baseButtonClicked() {
        String currentBase = mBaseButton.getText().toString();
        List<String> keys = Arrays.asList(getResources().getStringArray(R.array.defaultPitches));
        // Wraps around the array: with keys A, B, C and current text C, (2 + 1) % 3 gives A. Text
        // not in the array gives indexOf -1, which selects the first key.
        mBaseButton.setText(keys.get((keys.indexOf(currentBase) + 1) % keys.size()));
        refreshSchemes();
    }


}

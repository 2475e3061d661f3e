/*
 * Lets the user pick or create a note scheme and returns it to the caller. Two tabs, saved and
 * scale, each show a new SchemesFragment in the fragment container, and mCurrentFragment tracks
 * the one on screen. The instrument received in the intent goes to the scale tab and to the
 * default scheme. Any menu item returns the current fragment's selected scheme as the SCHEME extra
 * with RESULT_OK. The default-scheme button returns a scheme built from resources instead. Adding
 * a scheme stores the bubbles view's current scheme under the entered name and refreshes the list.
 */
package com.rentetec.views.activities;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.rentetec.R;
import com.rentetec.models.Instrument;
import com.rentetec.models.Scheme;
import com.rentetec.rentetec.DatabaseInterface;
import com.rentetec.rentetec.RentetecColor;
import com.rentetec.views.BubblesView;
import com.rentetec.views.adapters.SchemesAdapter;
import com.rentetec.views.fragments.SchemesFragment;

import java.util.ArrayList;

public class SchemeEditorActivity extends AppCompatActivity {
  @BindView(R.id.toolbar) Toolbar mToolbar;
  @BindView(R.id.tab_layout) TabLayout mTabLayout;
  private Unbinder mUnbinder;

  /**
   * Null when the caller passed no instrument; given to the scale tab and to the default scheme.
   */
  private Instrument mSelectedInstrument;

  private int mSelectedTabPosition;

  /**
   * Set by loadTab(0) in onCreate before any menu item or dialog can use it, and replaced on every
   * tab change.
   */
  private SchemesFragment mCurrentFragment;

    /**
     * Extra keys shared with MainActivity, for the instrument passed in and the scheme passed
     * back.
     */
    public static final String INSTRUMENT = "instrument";
  public static final String SCHEME = "scheme";

  /**
   * Category names handed to SchemesFragment.getInstance to choose which schemes a tab lists.
   */
  public static final String CATEGORY_SAVED = "saved";
  public static final String CATEGORY_SCALE = "scale";

  /**
   * These positions match the order in which onCreate adds the tabs.
   */
  private final int POSITION_SAVED = 0;
  private final int POSITION_SCALE = 1;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_scheme_editor);
    mUnbinder = ButterKnife.bind(this);

    Bundle b = getIntent().getExtras();
    if (b != null) {
      if (b.containsKey(INSTRUMENT)) {
        this.mSelectedInstrument = (Instrument) b.getSerializable(INSTRUMENT);
      }
    }

    // Reassigns the field that ButterKnife bound to the same id.
    mTabLayout = findViewById(R.id.tab_layout);

    setSupportActionBar(mToolbar);
    if (getSupportActionBar() != null) {
        getSupportActionBar().setTitle("");
    }
    mTabLayout.addTab(mTabLayout.newTab().setText("Saved"));
    mTabLayout.addTab(mTabLayout.newTab().setText("Scale"));
    // Only switching to a different tab loads a fragment; reselecting the current tab does
    // nothing.
    mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
          @Override
          public void onTabSelected(TabLayout.Tab tab) {
            loadTab(tab.getPosition());
          }

          @Override
          public void onTabUnselected(TabLayout.Tab tab) {

          }

          @Override
          public void onTabReselected(TabLayout.Tab tab) {

          }
        });

    // The listener is added after the tabs, so the first tab's initial selection does not fire it
    // and the saved tab is loaded here.
    loadTab(0);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mUnbinder.unbind();
  }

  /**
   * Each call builds a new fragment and replaces whatever the container held; only the scale tab
   * receives the instrument.
   */
  private void loadTab(int position) {
    mSelectedTabPosition = position;

    if (position == POSITION_SAVED) {
      SchemesFragment schemesFragment = SchemesFragment.getInstance(CATEGORY_SAVED);
      schemesFragment.setOnSchemeSelectedListener(getOnSchemeSelectedListener());
      mCurrentFragment = schemesFragment;
    } else if (position == POSITION_SCALE) {
      SchemesFragment schemesFragment = SchemesFragment.getInstance(CATEGORY_SCALE);
      schemesFragment.setOnSchemeSelectedListener(getOnSchemeSelectedListener());
      schemesFragment.setInstrument(mSelectedInstrument);
      mCurrentFragment = schemesFragment;
    }

    // Begin the transaction
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    // Replace the contents of the container with the new fragment
    ft.replace(R.id.fragmentContainer, mCurrentFragment);
    // Complete the changes added above
    ft.commit();
  }

  private SchemesAdapter.OnSchemeSelectedListener getOnSchemeSelectedListener() {
    return new SchemesAdapter.OnSchemeSelectedListener() {
      // A tap on a scheme is not acted on here; onOptionsItemSelected reads the selection from the
      // current fragment.
      @Override
      public void onSchemeSelected(Scheme scheme) {

      }

      @Override
      public void onAddSchemeSelected() {
        showEnterSchemeNameDialog();
      }
    };
  }

  private void showEnterSchemeNameDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.new_scheme_title);

      View viewInflated = getLayoutInflater().inflate(R.layout.new_scheme_dialog, null, false);

      final EditText input = viewInflated.findViewById(R.id.schemeNameEditText);
      // Set up the buttons
        builder.setView(viewInflated);
      builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
          String name = input.getText().toString();
          // The name is used exactly as typed, so it may be empty.
          createNewScheme(name);
      });
      builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel());

      builder.show();
  }

  /**
   * Renames the static current scheme object itself, stores it in the database and reloads the
   * visible tab's list; nothing happens when there is no current scheme.
   */
  private void createNewScheme(String name) {
    Scheme scheme = BubblesView.getCurrentScheme();
    if (scheme != null) {
        scheme.setName(name);

        DatabaseInterface db = new DatabaseInterface(this);
        db.createScheme(scheme);

        mCurrentFragment.refreshSchemes();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.instrument_chooser, menu);
    return true;
  }

  /**
   * Every menu item, whatever its id, returns the selection and closes the screen.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // pass along scheme data
    Scheme scheme = mCurrentFragment.getSelectedScheme();
    Intent returnIntent = new Intent();
    returnIntent.putExtra(SCHEME, scheme);
    setResult(RESULT_OK, returnIntent);
    finish();
    return true;
  }

  /**
   * Builds its scheme from the defaultPitchesWithOctaves string array, the default colours and the
   * instrument received, without reading any fragment's selection.
   */
  @OnClick(R.id.defaultSchemeButton) public void onDefaultSchemeClick() {
      // this is the default scheme
      Scheme scheme = new Scheme();

      String[] defaultPitches = getResources().getStringArray(R.array.defaultPitchesWithOctaves);
      ArrayList<String> pitches = new ArrayList<>();
      for (String str : defaultPitches) {
          pitches.add(str);
      }

      ArrayList<RentetecColor> defaultColors = RentetecColor.getDefaultColors();
      scheme.setPitches(pitches);
      scheme.setColors(defaultColors);
      scheme.setInstrument(mSelectedInstrument);

      Intent returnIntent = new Intent();
      returnIntent.putExtra(SCHEME, scheme);
      setResult(RESULT_OK, returnIntent);
      finish();
  }

}

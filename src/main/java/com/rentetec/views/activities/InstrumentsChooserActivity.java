/*
 * Builds a list of every instrument in the database, gathered category by category in the order of
 * R.array.instrumentCategories, and highlights the current choice. A tap on a row makes that
 * instrument the choice and redraws the list to move the highlight. Any options menu item returns
 * the choice in the result intent under INSTRUMENT and closes the activity.
 */
package com.rentetec.views.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rentetec.R;
import com.rentetec.models.Instrument;
import com.rentetec.rentetec.DatabaseInterface;

import java.util.ArrayList;

/**
 * Lists the database's instruments by category, the one that came in under "instrument" marked.
 * The one chosen goes back under "instrument" with RESULT_OK when the menu item confirms it.
 */
public class InstrumentsChooserActivity extends AppCompatActivity {
  public static final String INSTRUMENT = "instrument";

  private Instrument mSelectedInstrument;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Null when the caller passed no instrument; then no row is highlighted until one is tapped.
    mSelectedInstrument = (Instrument) getIntent().getSerializableExtra(INSTRUMENT);

    DatabaseInterface db = new DatabaseInterface(this);
    ArrayList<Instrument> instruments = new ArrayList<>();
    for (String category : getResources().getStringArray(R.array.instrumentCategories)) {
      instruments.addAll(db.getInstrumentsForCategory(category));
    }

    ListView listView = new ListView(this);
    // The resource id 0 is never used, because getView inflates R.layout.adapter_scheme itself.
    ArrayAdapter<Instrument> adapter = new ArrayAdapter<Instrument>(this, 0, instruments) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so every field it shows, the background included, is
        // set again below.
        View view = convertView != null ? convertView
            : getLayoutInflater().inflate(R.layout.adapter_scheme, parent, false);
        Instrument instrument = getItem(position);
        ((TextView) view.findViewById(R.id.nameTextView)).setText(instrument.getName());
        view.findViewById(R.id.emojiTextView).setVisibility(View.GONE);
        Glide.with(InstrumentsChooserActivity.this).load(Uri.parse("file:///android_asset/icons/" + instrument.getIconFile()))
            .into((ImageView) view.findViewById(R.id.schemeIcon));
        // Matched by name and category rather than by reference, so a separate Instrument object
        // with the same two fields counts as the selected one.
        boolean selected = mSelectedInstrument != null
            && instrument.getName().equals(mSelectedInstrument.getName())
            && instrument.getCategory().equals(mSelectedInstrument.getCategory());
        // Background 0 clears the highlight that a recycled row may still show.
        view.setBackgroundResource(selected ? R.drawable.grid_selection_background : 0);
        return view;
      }
    };
    listView.setAdapter(adapter);
    listView.setOnItemClickListener((parent, view, position, id) -> {
      mSelectedInstrument = adapter.getItem(position);
      // Redraws every visible row so that the old highlight goes and the new one appears.
      adapter.notifyDataSetChanged();
    });
    setContentView(listView);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.instrument_chooser, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent returnIntent = new Intent();
    // May be null if no instrument came in and none was tapped; RESULT_OK is still set.
    returnIntent.putExtra(INSTRUMENT, mSelectedInstrument);
    setResult(RESULT_OK, returnIntent);
    finish();
    return true;
  }
}

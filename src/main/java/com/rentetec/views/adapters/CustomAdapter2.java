/*
 * Lists the instruments of the chosen category as image buttons and highlights one. On click it
 * passes that instrument to CustomAdapter3 and plays that adapter's current sound. CustomAdapter
 * calls setCategory, which queries DatabaseInterface, keeps one entry per distinct instrument, and
 * fills result and imageId through updateResults2. setCategory then tells CustomAdapter3 which
 * instrument to list. Row 0 is highlighted until the first click, after which currentSelectedView
 * holds the picked view; updateResults2 puts the adapter back into that startup state. Each click
 * creates a MediaPlayer that is released seven seconds later.
 */
package com.rentetec.views.adapters;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.rentetec.R;
import com.rentetec.models.Category;
import com.rentetec.models.Sound;
import com.rentetec.rentetec.BubbleOptionsView;
import com.rentetec.rentetec.DatabaseInterface;

import java.util.ArrayList;

public class CustomAdapter2 extends BaseAdapter {
    /**
     * updateResults2 sets this back to true, so each new category starts with row 0 highlighted
     * again.
     */
    private Boolean firstTimeStartup2 = true;
    /**
     * Null until updateResults2 runs. getCount reads its length, so setCategory must run before
     * the list asks for rows.
     */
    String[] result;
    Context context;
    int[] imageId;
    private View currentSelectedView;
    private int selectedposition;
    /**
     * Static, so the most recent constructor call sets the inflater for every instance.
     */
    private static LayoutInflater inflater=null;
    CustomAdapter3 ca3;
    public CustomAdapter2(Context mainActivity, CustomAdapter3 cad3) {
        context=mainActivity;
        ca3 = cad3;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return result.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder
    {
        ImageButton img;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder=new Holder();
        final View rowView;
        rowView = inflater.inflate(R.layout.image_layout, null);
        holder.img=rowView.findViewById(R.id.imageView1);
        holder.img.setImageResource(imageId[position]);
        // Only the startup highlight is drawn at bind time. After the first click, the highlight
        // lives only on the view that was clicked.
        if (firstTimeStartup2 == true && position == 0) {
            highlightCurrentRow(rowView);
        }
        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (firstTimeStartup2 == true) {
                    // Child 0 of lv2 is the first view on screen. It carries the startup highlight
                    // while row 0 is still visible, and is stored here so this click can
                    // unhighlight it.
                    currentSelectedView = BubbleOptionsView.lv2.getChildAt(0);
                    selectedposition = 0;
                    firstTimeStartup2 = false;
                }
                if (currentSelectedView != null && currentSelectedView != v)
                {
                    unhighlightCurrentRow(currentSelectedView);
                }
                currentSelectedView = v;
                selectedposition = position;
                highlightCurrentRow(currentSelectedView);
                // Must come before the sound lookup. setInstrument reloads CustomAdapter3's sounds
                // and resets its position to 0, so getCurrentSound returns the new instrument's
                // first sound.
                ca3.setInstrument(result[position]);
                // play sound
                int sound_resource = Sound.getSoundResourceId(context, ca3.getCurrentSound().getFileName());
                // Given a resource id, MediaPlayer.create returns a prepared player, so start can
                // be called straight away.
                MediaPlayer mp = MediaPlayer.create(context, sound_resource);
                mp.start();
                Handler handler = new Handler();
                // Releases the player after 7000 ms. The Handler is bound to the looper of the
                // thread running onClick, which is the UI thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mp.release();
                    }
                }, 7000);
            }
        });

        return rowView;
    }
    private void unhighlightCurrentRow(View rowView)
    {
        rowView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.unfilled));
    }
    private void highlightCurrentRow(View rowView)
    {
        rowView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.filled));
    }
    // method which re-writes the elements of the custom adapter
    public void updateResults2(String[] newprgmNameList, int[] newprgmImages) {
        //Just update the array which is used in getView()
        result = newprgmNameList;
        imageId = newprgmImages;
        // Resetting the flag and position makes the new list highlight row 0 again. The next click
        // then takes the highlighted view from lv2 once more.
        firstTimeStartup2 = true;
        selectedposition = 0;
        //This will notify the adapter to refresh the list with the updated data
        this.notifyDataSetChanged();
    }

    /**
     * Scans the categories for one whose name equals category; if none matches, nothing changes.
     * For the match, it walks the category's sound ids and keeps one entry per distinct instrument
     * in first-seen order. For example, ids whose sounds are piano, piano, drums give names
     * [piano, drums] with their icons in the same order.
     */
    public void setCategory(String category) {
        DatabaseInterface db = new DatabaseInterface(context);
        ArrayList<Category> categories = db.getCategories();
        for(int i=0; i<categories.size(); i++) {
            if(categories.get(i).getName().equals(category)) {
                ArrayList<Integer> ids = categories.get(i).getIds();
                ArrayList<String> names = new ArrayList<>();
                ArrayList<Integer> icons = new ArrayList<>();
                ArrayList<String> sounds = new ArrayList<>();
                for(int j=0; j<ids.size(); j++) {
                    Sound sound = db.getSoundFromId(ids.get(j));
                    boolean contains = false;
                    // A linear search over the names gathered so far decides whether this
                    // instrument is already listed.
                    for(String instrument : names) {
                        if(instrument.equals(sound.getInstrument())) {
                            contains = true;
                            break;
                        }
                    }
                    if(!contains) {
                        names.add(sound.getInstrument());
                        icons.add(DatabaseInterface.getResIdFromIconName(context ,sound.getInstrument()));
                        sounds.add(sound.getName());
                    }
                }
                int[] iconArray = new int[icons.size()];
                for(int k=0; k<icons.size(); k++)
                    iconArray[k] = icons.get(k);
                updateResults2(names.toArray(new String[names.size()]), iconArray);
                // Points CustomAdapter3 at the instrument of the category's first sound id. That
                // is names[0], which matches the startup highlight on row 0. The category needs at
                // least one id, or get(0) throws.
                ca3.setInstrument(db.getSoundFromId(categories.get(i).getIds().get(0)).getInstrument());
                break;
            }
        }
    }

}

/*
 * Lists the sounds of one instrument as text buttons, highlights and plays the picked one, and
 * keeps it as the current sound that CustomAdapter2 reads. setInstrument loads the instrument's
 * sounds from DatabaseInterface, turns their names into display labels and refreshes the list
 * through updateResults3. currentPosition indexes sounds and is what getCurrentSound returns. The
 * highlight is tracked the same way as in the other category adapters: a rounded drawable marks
 * the picked row and a transparent background clears it.
 */
package com.rentetec.views.adapters;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.rentetec.R;
import com.rentetec.models.Sound;
import com.rentetec.rentetec.BubbleOptionsView;
import com.rentetec.rentetec.DatabaseInterface;

import java.util.ArrayList;

public class CustomAdapter3 extends BaseAdapter {
    /**
     * Set back to true by updateResults3, so every new instrument starts with row 0 highlighted.
     */
    private Boolean firstTimeStartup = true;
    String[] result;
    Context context;
    private static LayoutInflater inflater=null;
    private View currentSelectedView;
    private int selectedposition;
    String PACKAGE_NAME;
    /**
     * Index into sounds of the chosen sound. It is 0 after each setInstrument and the clicked row
     * after a click, so rows and sounds must stay in the same order.
     */
    private int currentPosition;
    /**
     * Empty until setInstrument runs. getCurrentSound needs an entry at currentPosition.
     */
    private ArrayList<Sound> sounds;

    public CustomAdapter3(Context mainActivity, String[] prgmNameList, String pkg_name) {
        currentPosition = 0;
        sounds = new ArrayList<>();
        // These labels are shown until setInstrument replaces them with sound names.
        result=prgmNameList;
        context=mainActivity;
        PACKAGE_NAME = pkg_name;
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
        Button img;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder=new Holder();
        final View rowView;
        // Each row is a fresh word_layout, whose button shows the sound label.
        rowView = inflater.inflate(R.layout.word_layout, null);
        holder.img=rowView.findViewById(R.id.textView);
        holder.img.setText(result[position]);
        if (firstTimeStartup == true && position == 0) {
            highlightCurrentRow(rowView);
        }
        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (firstTimeStartup == true) {
                    // Child 0 of lv3 is the first view on screen, which holds the startup
                    // highlight while row 0 is visible.
                    currentSelectedView = BubbleOptionsView.lv3.getChildAt(0);
                    selectedposition = 0;
                    firstTimeStartup = false;
                }
                if (currentSelectedView != null && currentSelectedView != v) {
                    unhighlightCurrentRow(currentSelectedView);
                }
                currentSelectedView = v;
                selectedposition = position;
                highlightCurrentRow(currentSelectedView);
                // Set before the lookup below, so getCurrentSound returns the sound of the clicked
                // row.
                currentPosition = position;
                // play sound
                int sound_resource = Sound.getSoundResourceId(context, getCurrentSound().getFileName());
                final MediaPlayer mp = MediaPlayer.create(context, sound_resource);
                mp.start();
                Handler handler = new Handler();
                // The player is freed 7000 ms after it starts, on the thread that handled the
                // click.
                handler.postDelayed((new Runnable() { public void run() { mp.release(); }}), 7000);
            }
        });
        return rowView;
    }
    private void unhighlightCurrentRow(View rowView) {
        // Clears to a transparent colour rather than to a drawable, unlike the two image adapters.
        rowView.setBackgroundColor(Color.TRANSPARENT);
    }
    private void highlightCurrentRow(View rowView) {
        rowView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.filledroundbutton));
    }
    public void updateResults3(String[] newprgmNameList) {
        //Just update the array which is used in getView()
        result = newprgmNameList;
        // Only the flag is reset. selectedposition and currentSelectedView keep their old values
        // until the next click, whose startup branch overwrites them.
        firstTimeStartup = true;
        //This will notify the adapter to refresh the list with the updated data
        this.notifyDataSetChanged();
    }

    public void setInstrument(String name) {
        currentPosition = 0;
        DatabaseInterface db = new DatabaseInterface(context);
        sounds = db.getSoundsFromInstrument(name);
        String[] soundNames = new String[sounds.size()];
        for(int i = 0; i < sounds.size(); i++) {
            // Underscores become spaces for display only; the Sound objects keep their own names
            // and file names. For example, a name "soft_kick" is shown as "soft kick".
            soundNames[i] = (sounds.get(i).getName()).replace("_", " ");
        }
        updateResults3(soundNames);
    }

    public Sound getCurrentSound() {
        // Throws IndexOutOfBoundsException when sounds is empty, for example for an instrument
        // with no sounds.
        return sounds.get(currentPosition);
    }

}

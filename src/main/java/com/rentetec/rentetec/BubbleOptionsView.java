/*
 * Shows a three-list picker for changing the sound of one Bubble, and writes the chosen sound back
 * to that bubble when the set button is pressed. The constructor inflates the layout, builds three
 * linked adapters, seeds them from the bubble's current category and instrument, and attaches them
 * to the three lists. A caller can register a DoneSelectingSoundInterface to learn when the choice
 * has been applied.
 */
package com.rentetec.rentetec;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.rentetec.models.Bubble;
import com.rentetec.models.Sound;
import com.rentetec.views.adapters.CustomAdapter;
import com.rentetec.views.adapters.CustomAdapter2;
import com.rentetec.views.adapters.CustomAdapter3;

public class BubbleOptionsView extends FrameLayout {

    /**
     * Callback fired after the set button has stored the chosen sound on the bubble.
     */
    public interface DoneSelectingSoundInterface {
        void onDoneSelectingSound();
    }

    private DoneSelectingSoundInterface doneSelectingSoundInterface;


    private SeekBar volumeSeekBar=null;
    private SeekBar pitchSeekBar=null;

    Context context;
    Bubble clickedBubble;
    public static int vol;
    public static int rate;

    /**
     * Static, so each new instance overwrites these with its own lists; they point at the lists of
     * the most recently built view.
     */
    public static ListView lv1;
    public static ListView lv2;
    public static ListView lv3;

    public static String[] prgmNameList3={"angry_meow","meow","scared_meow"};

    public BubbleOptionsView(Context context, String packageName, Bubble clickedBubble) {
        super(context);

        this.clickedBubble = clickedBubble;

        View v = LayoutInflater.from(context).inflate(R.layout.activity_main, null);
        addView(v);

        new DatabaseInterface(context);

        // Built in reverse order because the second adapter takes the third, and the first takes
        // both; initialize runs only once all three exist.
        CustomAdapter3 ca3 = new CustomAdapter3(context, prgmNameList3, packageName);
        CustomAdapter2 ca2 = new CustomAdapter2(context, ca3);
        CustomAdapter ca1 = new CustomAdapter(context, ca2, ca3);
        ca1.initialize();

        // preselect the bubble's current sound
        Sound sound = clickedBubble.getSound();
        ca2.setCategory(sound.getCategory());
        ca3.setInstrument(sound.getInstrument());

        // findViewById searches this FrameLayout's children, so these lookups work only because
        // the inflated layout was added above.
        lv1 = findViewById(R.id.listView);
        lv1.setAdapter(ca1);

        lv2 = findViewById(R.id.listView2);
        lv2.setAdapter(ca2);

        lv3 = findViewById(R.id.listView3);
        lv3.setAdapter(ca3);

        Button setSoundButton = findViewById(R.id.set_sound_button);
        setSoundButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The sound is read from the third adapter at click time, so it reflects
                        // the selection current then, not the one seeded at construction.
                        clickedBubble.setSound(ca3.getCurrentSound());

                        // The listener is optional and read at click time, so it may be registered
                        // after construction.
                        if(doneSelectingSoundInterface!=null){
                            doneSelectingSoundInterface.onDoneSelectingSound();
                        }

                    }
                }
        );



    }

    public void setDoneSelectingSoundListener(DoneSelectingSoundInterface doneSelectingSoundInterface){
        this.doneSelectingSoundInterface=doneSelectingSoundInterface;
    }

}

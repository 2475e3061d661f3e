/*
 * Shows category icons as a single-choice list of image buttons, keeps one row highlighted, and
 * passes the picked category name to CustomAdapter2. initialize loads categories from
 * DatabaseInterface into two parallel arrays: result holds the names and imageId the icon
 * resources. Until initialize runs, both arrays are empty and the list has no rows. Row 0 is
 * highlighted on first display. The first click ends that startup state, and from then on
 * currentSelectedView and selectedposition drive the highlight on rebinds and the unhighlighting
 * of the previous pick.
 */
package com.rentetec.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.rentetec.R;
import com.rentetec.models.Category;
import com.rentetec.rentetec.BubbleOptionsView;
import com.rentetec.rentetec.DatabaseInterface;

import java.util.ArrayList;

public class CustomAdapter extends BaseAdapter {
    /**
     * Stays true until the first click. While it is true, row 0 is drawn highlighted and no
     * selected view is tracked.
     */
    private Boolean firstTimeStartup = true;
    private View currentSelectedView;
    /**
     * Index of the picked row. getView uses it to put the highlight back when that row is rebuilt
     * after the first click.
     */
    private int selectedposition;
    /**
     * The constructor replaces this one-slot array with an empty one.
     */
    String[] result = new String[1];
    Context context;
    int[] imageId;
    /**
     * Static, so each constructor call overwrites the inflater shared by all CustomAdapter
     * instances.
     */
    private static LayoutInflater inflater=null;
    CustomAdapter2 ca2;
    CustomAdapter3 ca3;
    public CustomAdapter(Context mainActivity, CustomAdapter2 cad2, CustomAdapter3 cad3) {
        context=mainActivity;
        result = new String[0];
        imageId = new int[0];
        ca2 = cad2;
        ca3 = cad3;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The row count comes from the name array. initialize sets result and imageId together, so
        // their indexes line up.
        return result.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than a Category; names are read from result.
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
        // Each call inflates a fresh row, so the Holder is local to this call and holds only its
        // image button.
        rowView = inflater.inflate(R.layout.image_layout, null);
        holder.img=rowView.findViewById(R.id.imageView1);
        holder.img.setImageResource(imageId[position]);
        if (firstTimeStartup == true && position == 0) {
            highlightCurrentRow(rowView);
        } else if (firstTimeStartup == false && position == selectedposition) {
            // A rebound row keeps the highlight of the row picked last.
            currentSelectedView = holder.img;
            highlightCurrentRow(currentSelectedView);
        }
        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (firstTimeStartup == true) {
                    // On the first click, the row highlighted at startup is row 0's child of
                    // BubbleOptionsView.lv1, if it is still shown, so that row gets unhighlighted
                    // when another row is picked.
                    currentSelectedView = BubbleOptionsView.lv1.getChildAt(-BubbleOptionsView.lv1.getFirstVisiblePosition());
                    selectedposition = 0;
                    firstTimeStartup = false;
                }
                // The identity check keeps a repeated click on the same view highlighted. The null
                // case covers a startup row that is no longer on screen, where getChildAt returns
                // null.
                if (currentSelectedView != null && currentSelectedView != v)
                {
                    unhighlightCurrentRow(currentSelectedView);
                }
                currentSelectedView = v;
                selectedposition = position;
                highlightCurrentRow(currentSelectedView);
                // Hands the category name to CustomAdapter2, which rebuilds its instrument rows
                // and, through setInstrument, the sound list of CustomAdapter3.
                ca2.setCategory(result[position]);
            }
        });

        return rowView;
    }
    private void unhighlightCurrentRow(View rowView)
    {
        // Acts on whichever view was stored: the whole row at startup, or the image button after a
        // click.
        rowView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.unfilled));
    }
    private void highlightCurrentRow(View rowView)
    {
        rowView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.filled));
    }

    /**
     * Reads all categories through a new DatabaseInterface, builds the name array, then looks up
     * each icon by category name. For example, three categories give result and imageId of length
     * 3, with imageId[i] the icon for result[i]. notifyDataSetChanged then redraws the list.
     */
    public void initialize() {
        DatabaseInterface db = new DatabaseInterface(context);
        ArrayList<Category> categories = db.getCategories();
        String[] prgmNameList1 = new String[categories.size()];
        for(int i = 0; i < categories.size(); i++) {
            prgmNameList1[i] = categories.get(i).getName();
        }
        int[] prgmImages1 = new int[prgmNameList1.length];
        for(int i = 0; i < categories.size(); i++) {
            prgmImages1[i] = DatabaseInterface.getResIdFromIconName(context ,(prgmNameList1[i]));
        }
        result = prgmNameList1;
        imageId = prgmImages1;
        notifyDataSetChanged();
    }
}

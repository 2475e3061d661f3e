/*
 * Drives the scheme editor under Robolectric and checks what the home screen shows afterwards.
 * Each test starts from setUp, which clicks the home schemes button, catches the activity it
 * started for a result and builds SchemeEditorActivity from that same intent. A test then picks,
 * adds or resets a scheme, sends the editor's result back to the home activity through
 * receiveResult, and reads the result from the static BubblesView.getCurrentScheme(). The helpers
 * idle the main looper before reading views, so posted list and layout work has run first.
 */
package com.rentetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rentetec.models.Scheme;
import com.rentetec.views.BubblesView;
import com.rentetec.views.activities.SchemeEditorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Choosing a scheme from the schemes button, and saving the bubbles as one.
 */
@RunWith(RobolectricTestRunner.class)
public class SchemesTest {
    /**
     * request is kept so that returnToHome can deliver the editor's result under the same intent
     * the home activity started it with.
     */
    private Home home;
    private ShadowActivity.IntentForResult request;
    private SchemeEditorActivity editor;

    /**
     * The click must come before getNextStartedActivityForResult, or there is no started intent to
     * read; the editor is then built from that intent so it gets its extras.
     */
    @Before
    public void setUp() throws Exception {
        home = new Home();
        home.activity.findViewById(R.id.schemesButton).performClick();
        request = shadowOf(home.activity).getNextStartedActivityForResult();
        editor = Robolectric.buildActivity(SchemeEditorActivity.class, request.intent).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles first so that pending adapter changes, such as a new tab or an added scheme, are laid
     * out before children are read.
     */
    private RecyclerView tiles() {
        ShadowLooper.idleMainLooper();
        return editor.findViewById(R.id.schemesRecyclerView);
    }

    /**
     * Reads only the children currently laid out, in screen order, so the first entry is the "Add
     * new" tile on the saved-schemes tab.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        RecyclerView tiles = tiles();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            names.add(((TextView) tiles.getChildAt(i).findViewById(R.id.nameTextView)).getText().toString());
        }
        return names;
    }

    private void confirm() {
        shadowOf(editor).clickMenuItem(R.id.action_done);
        returnToHome();
    }

    /**
     * Asserts RESULT_OK before passing the result intent on, so a cancelled editor fails here
     * rather than in a later pitch check.
     */
    private void returnToHome() {
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(home.activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    /**
     * On the first tab, index 0 is the add tile, so index 1 is the saved "Twinkle" scheme, whose
     * own instrument is expected to replace the current one.
     */
    @Test
    public void savedSchemeConfirmedShowsWithTheDatabasesInstrument() {
        assertEquals(Arrays.asList("Add new", "Twinkle"), names());
        tiles().getChildAt(1).performClick();
        confirm();

        Scheme shown = BubblesView.getCurrentScheme();
        assertEquals(Arrays.asList("C4", "C4", "G4", "G4", "A4", "A4", "G5"), shown.getPitches());
        assertEquals("organ", shown.getInstrument().getName());
        assertNotNull(shown.getInstrument().getMiddleCFile());
    }

    /**
     * Tab 1 lists the scale schemes: Major shows an icon with its emoji hidden, and Minor shows
     * emoji text instead. Picking Minor gives C minor from C4 to C5 with the current grand piano.
     */
    @Test
    public void scaleSchemeTakesTheCurrentInstrumentAndItsIconOrEmoji() {
        ((TabLayout) editor.findViewById(R.id.tab_layout)).getTabAt(1).select();
        assertEquals(Arrays.asList("Major", "Minor"), names());
        View major = tiles().getChildAt(0);
        View minor = tiles().getChildAt(1);
        assertEquals(View.VISIBLE, major.findViewById(R.id.schemeIcon).getVisibility());
        assertEquals(View.GONE, major.findViewById(R.id.emojiTextView).getVisibility());
        assertEquals("\uD83C\uDFB5", ((TextView) minor.findViewById(R.id.emojiTextView)).getText().toString());

        minor.performClick();
        confirm();
        Scheme shown = BubblesView.getCurrentScheme();
        assertEquals(Arrays.asList("C4", "D4", "D#4", "F4", "G4", "G#4", "A#4", "C5"), shown.getPitches());
        assertEquals("grand piano", shown.getInstrument().getName());
    }

    /**
     * The looper is idled between the two clicks so the first change is applied; two clicks leave
     * the button on "D", and Major then runs D4 to D5.
     */
    @Test
    public void baseButtonMovesTheScaleSchemesToTheNextKey() {
        ((TabLayout) editor.findViewById(R.id.tab_layout)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        Button base = editor.findViewById(R.id.baseButton);
        base.performClick();
        ShadowLooper.idleMainLooper();
        base.performClick();
        assertEquals("D", base.getText().toString());

        tiles().getChildAt(0).performClick();
        confirm();
        assertEquals(Arrays.asList("D4", "E4", "F#4", "G4", "A4", "B4", "C#5", "D5"), BubblesView.getCurrentScheme().getPitches());
    }

    /**
     * Skips the editor and delivers a Scheme that has two pitches and no instrument: the bubble
     * count follows the pitch list, and the instrument stays grand piano.
     */
    @Test
    public void schemeWithoutAnInstrumentKeepsTheCurrentOne() {
        Scheme scheme = new Scheme();
        scheme.setPitches(new ArrayList<>(Arrays.asList("C4", "G4")));
        shadowOf(home.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("scheme", scheme));
        assertEquals(2, Home.bubbles().size());
        assertEquals("grand piano", BubblesView.getCurrentScheme().getInstrument().getName());
    }

    /**
     * The default button returns without the done menu item, so only returnToHome is called. The
     * first bubble is changed first, so C major must come from the reset, not the starting state.
     */
    @Test
    public void defaultButtonBringsBackTheDefaultScheme() {
        Home.bubbles().get(0).setPitch("F#");
        editor.findViewById(R.id.defaultSchemeButton).performClick();
        returnToHome();
        assertEquals(Arrays.asList("C4", "D4", "E4", "F4", "G4", "A4", "B4", "C5"), BubblesView.getCurrentScheme().getPitches());
    }

    /**
     * Tile 0 opens the naming dialog; the positive button saves, and idling lets the list show the
     * new tile.
     */
    private void addScheme(String name) {
        tiles().getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Name of the new scheme", shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.schemeNameEditText)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The first bubble is set to F# so the saved scheme differs from the default. An empty name is
     * still stored and listed, and picking "Mine" at index 2 brings F# back as F#4.
     */
    @Test
    public void addTileStoresTheBubblesUnderTheNameTyped() {
        Home.bubbles().get(0).setPitch("F#");
        addScheme("Mine");
        addScheme("");
        assertEquals(Arrays.asList("Add new", "Twinkle", "Mine", ""), names());

        tiles().getChildAt(2).performClick();
        confirm();
        assertEquals(Arrays.asList("F#4", "D4", "E4", "F4", "G4", "A4", "B4", "C5"), BubblesView.getCurrentScheme().getPitches());
    }
}

/*
 * Runs DatabaseInterface's queries against the app's bundled database and checks the static pitch
 * helpers of Instrument. Each test builds its own DatabaseInterface on the Robolectric application
 * context. One test checks that DatabaseHelper copies the database again after an earlier copy
 * failed. Another writes a scheme and reads it back. The pitch tests rest on equal-tempered rates
 * and semitone offsets from a base note.
 */
package com.rentetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.rentetec.models.Category;
import com.rentetec.models.Collection;
import com.rentetec.models.Instrument;
import com.rentetec.models.Scheme;
import com.rentetec.models.Sound;
import com.rentetec.rentetec.DatabaseHelper;
import com.rentetec.rentetec.DatabaseInterface;
import com.rentetec.rentetec.RentetecColor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * DatabaseInterface's public calls on the shipped database, and the pitch rules of
 * Instrument that the bubbles rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built on the Robolectric application, so its queries run on the database that DatabaseHelper
     * copies from the app's assets.
     */
    private final DatabaseInterface db = new DatabaseInterface(context);

    @Test
    public void instrumentsOfACategorySamplesFirstSkippingTheMicrophone() {
        List<Instrument> keys = db.getInstrumentsForCategory("keys");
        assertEquals("grand piano", keys.get(0).getName());
        assertEquals("organ", keys.get(1).getName());
        // Instruments that are pitched carry one middle-C sample file, which getRate later
        // rescales to each note.
        assertEquals("organ-c.wav", keys.get(1).getMiddleCFile());
        assertTrue(keys.get(1).isCanHold() && keys.get(1).isPitched());

        // The drum kit is unpitched, so instead of one middle-C file it maps note names to their
        // own icon and sound; a note with no sample, such as D#, gives null.
        List<Instrument> drums = db.getInstrumentsForCategory("drums");
        assertEquals(1, drums.size());
        Instrument kit = drums.get(0);
        assertTrue(!kit.isPitched());
        assertEquals("hihat.png", kit.getSampleIconFiles().get("D"));
        assertEquals("hi-hat.wav", kit.getSampleSoundFiles().get("D"));
        assertNull(kit.getSampleSoundFiles().get("D#"));
    }

    @Test
    public void soundsIconsCategoriesAndCollections() {
        Sound sound = db.getSoundFromId(4);
        // The first four characters of toString are dropped, so only the category, instrument,
        // name and path part is compared.
        assertEquals("keys | organ | organ_g | keys/organ-g.wav", sound.toString().substring(4));
        // The file name "organ-g" resolves to the raw resource organ_g, with the hyphen turned
        // into an underscore.
        assertTrue(Sound.getSoundResourceId(context, sound.getFileName()) == R.raw.organ_g);
        assertEquals("icons/hand-drums.png", db.getIconFromName("hand drums").file_name);
        // SQLiteDatabase's private static map of open databases is read by reflection; its size
        // must be the same before and after the static icon lookup, so that call must close
        // whatever database it opens.
        Map<?, ?> open = ReflectionHelpers.getStaticField(SQLiteDatabase.class, "sActiveDatabases");
        int before = open.size();
        assertEquals(R.drawable.hand_drums, DatabaseInterface.getResIdFromIconName(context, "hand drums"));
        assertEquals(before, open.size());

        ArrayList<Category> categories = db.getCategories();
        assertEquals("keys", categories.get(0).getName());
        // The second category lists the sound ids 5, 6, 7 and 8 in that order.
        assertEquals(Arrays.asList(5, 6, 7, 8), categories.get(1).getIds());
        assertEquals(Arrays.asList("bongo", "conga"), Arrays.asList(db.getSoundsFromInstrument("hand drums").get(0).getName(),
                db.getSoundsFromInstrument("hand drums").get(1).getName()));
        // An instrument with no sounds gives an empty list rather than null.
        assertTrue(db.getSoundsFromInstrument("tuba").isEmpty());

        Collection piano = db.getCollections().get(0);
        assertEquals("Piano set", piano.name);
        assertEquals(Arrays.asList(1, 2), piano.soundIds);
    }

    @Test
    public void databaseCopyThatFailedIsMadeAgainAtTheNextStart() {
        File file = new File(context.getApplicationInfo().dataDir, "copy_test");
        // The wrapped context returns the system's assets, so the helper cannot find the app's
        // database among them and its copy fails.
        new DatabaseHelper(new ContextWrapper(context) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        }, "copy_test");
        // After the failed copy no file of that name may be left behind, because a file there
        // would be taken as a finished copy.
        assertFalse(file.exists());

        // A helper with the real assets opens the same name, so the copy has to be made again here
        // for the query to find the Twinkle scheme.
        SQLiteDatabase copy = new DatabaseHelper(context, "copy_test").getReadableDatabase();
        // Counts the rows of "schemes" whose name is Twinkle: exactly 1 row, so the copy is
        // complete and not doubled.
        assertEquals(1, DatabaseUtils.queryNumEntries(copy, "schemes", "name = ?", new String[]{"Twinkle"}));
    }

    @Test
    public void schemeCreatedReadsBackWithItsPitchesAndColours() {
        Scheme saved = db.getSchemesForCategory("saved").get(0);
        assertEquals("Twinkle", saved.getName());
        assertEquals("C4", saved.getPitches().get(1));
        assertEquals(7, saved.getColors().size());

        Scheme scheme = new Scheme();
        scheme.setCategory("saved");
        scheme.setName("Two");
        // Index 1 of the keys instruments is the organ, as the first test shows.
        scheme.setInstrument(db.getInstrumentsForCategory("keys").get(1));
        scheme.setPitches(new ArrayList<>(Arrays.asList("C4", "A5")));
        scheme.setColors(new ArrayList<>(Arrays.asList(new RentetecColor(255, 0, 0), new RentetecColor(0, 128, 255))));
        db.createScheme(scheme);

        // The new scheme reads back at index 1, after the existing Twinkle scheme.
        Scheme read = db.getSchemesForCategory("saved").get(1);
        assertEquals("Two", read.getName());
        // The icon file was never set on the scheme, so it must come back from the organ
        // instrument as "organ.png".
        assertEquals("organ.png", read.getIconFile());
        assertEquals("organ", read.getInstrument().getName());
        assertEquals(Arrays.asList("C4", "A5"), read.getPitches());
        // RentetecColor(0, 128, 255) packs to ARGB 0xFF0080FF: full alpha, red 0x00, green 0x80 =
        // 128, blue 0xFF = 255.
        assertEquals(0xFF0080FF, read.getColors().get(1).getColor());
    }

    @Test
    public void rateTurnsMiddleCIntoThePitchAndOctave() {
        assertEquals(1f, Instrument.getRate("C", 0), 0);
        // A is 9 semitones above C, so its rate is 2^(9/12) ≈ 1.6818; an octave of -1 halves the
        // rate and +1 doubles it.
        assertEquals(1.682f, Instrument.getRate("A", 0), 1e-3);
        assertEquals(0.5f, Instrument.getRate("C", -1), 0);
        assertEquals(2 * Instrument.getRate("F#", 0), Instrument.getRate("F#", 1), 1e-6);
    }

    @Test
    public void convertCountsScaleStepsFromTheBase() {
        // The entries are semitone offsets of a major scale from the base note, and 12 is the
        // octave above.
        ArrayList<String> major = new ArrayList<>(Arrays.asList("0", "2", "4", "5", "7", "9", "11", "12"));
        assertEquals(Arrays.asList("C4", "D4", "E4", "F4", "G4", "A4", "B4", "C5"), Instrument.convert(context, major, "C"));
        // From D the offsets give D+4 = F#, D+11 = C#5 and D+12 = D5, counting octave 4 from the
        // base.
        assertEquals(Arrays.asList("D4", "E4", "F#4", "G4", "A4", "B4", "C#5", "D5"), Instrument.convert(context, major, "D"));
    }

    @Test
    public void nameForPitchOnlyForTheTwelveKeys() {
        assertEquals("A#", Instrument.getNameForPitch(context, "A#"));
        // Only the twelve note names are accepted, so "H" and null both give null.
        assertNull(Instrument.getNameForPitch(context, "H"));
        assertNull(Instrument.getNameForPitch(context, null));
    }
}

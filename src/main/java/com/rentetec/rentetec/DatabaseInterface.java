/*
 * Reads instruments, collections, sounds, icons, categories and colour schemes from a SQLite
 * database, turning each row into a model object, and writes new schemes back. The constructor
 * opens the database through DatabaseHelper and keeps it in the db field. Every query method and
 * the insert in createScheme share that one connection until close releases both the database and
 * the helper. Each reader runs one query, moves the cursor to its first row, walks forward once
 * per counted row, and closes the cursor before returning. The static getResIdFromIconName opens
 * and closes its own short-lived instance.
 */
package com.rentetec.rentetec;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rentetec.models.Category;
import com.rentetec.models.Collection;
import com.rentetec.models.Instrument;
import com.rentetec.models.Point;
import com.rentetec.models.Scheme;
import com.rentetec.models.Sound;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Datamodel interface
 */

public class DatabaseInterface {
    /**
     * Table names used in the queries. SOUNDS_TABLE serves getSoundFromId, getCategories and
     * getSoundsFromInstrument, and SCHEMES_TABLE serves both reading and writing schemes.
     */
    private static final String SOUNDS_TABLE = "sounds";
    private static final String ICONS_TABLE = "icons";
    private static final String SCHEMES_TABLE = "schemes";
    private static final String COLLECTIONS_TABLE = "collections";
    private static final String PITCH_INSTRUMENTS_TABLE = "pitch_instruments";
    private static final String SAMPLE_INSTRUMENTS_TABLE = "sample_instruments";
    /**
     * Opened in the constructor and shared by all methods, so calls made after close use a closed
     * database.
     */
    private SQLiteDatabase db;
    private Context mContext;
    /**
     * Name handed to DatabaseHelper to locate the database.
     */
    private final String DB_NAME = "rentetec_database";


    /**
     * Opens the database at once, so each instance holds an open connection until close is called.
     * The Context is kept for the defaultPitches resource read in getInstrumentsForCategory.
     */
    public DatabaseInterface(Context context) {
        mContext = context;
        dbHelper = new DatabaseHelper(mContext, DB_NAME);
        db = dbHelper.getReadableDatabase();
    }

    /**
     * Closes the database before its helper. The instance should not be queried afterwards.
     */
    public void close() {
        db.close();
        dbHelper.close();
    }

    /**
     * Builds one list from two tables: sample instruments ordered by id come first, then pitch
     * instruments ordered by name are appended after them. Rows named "microphone" or "a capella"
     * are skipped in both passes. Each instrument takes its category from the argument, not from a
     * column.
     */
    public List<Instrument> getInstrumentsForCategory(String category) {
        List<Instrument> instruments = new ArrayList<Instrument>();
        // The category is bound as a parameter rather than concatenated into the SQL.
        String whereClause = "category = " + "?";
        String[] whereArgs = {category};
        String[] columns = null;
        String groupBy = null;
        String having = null;
        String orderBy = "id ASC";

        Cursor cursor = db.query(
                false,
                SAMPLE_INSTRUMENTS_TABLE,
                columns,
                whereClause,
                whereArgs,
                groupBy,
                having,
                orderBy,
                null);
        cursor.moveToFirst();

        int numberOfRows = cursor.getCount();
        // The loop runs getCount times and advances the cursor at the end of every pass, so an
        // empty result never reads a row.
        for (int i = 0; i<numberOfRows; i++) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            Log.d("DatabaseInterface", "name: -" + name + "-");
            // A skipped row must still advance the cursor before continue, or the next pass would
            // read the same row again.
            if (name.equals("microphone") || name.equals("a capella")) {
                cursor.moveToNext();
                continue;
            }
            String iconFile = cursor.getString(cursor.getColumnIndex("icon_file"));
            String iconAndSoundFiles = cursor.getString(cursor.getColumnIndex("icon_and_sound_files"));
            int canHold = cursor.getInt(cursor.getColumnIndex("can_hold"));
            // The comma list is paired with the defaultPitches array: entry 2k is the icon and
            // entry 2k+1 is the sound for pitches[k]. For "a,b,c,d", pitches[0] gets icon a and
            // sound b, and pitches[1] gets icon c and sound d. The array must have at least half
            // as many entries as the list.
            String[] iconAndSounds = iconAndSoundFiles.split(",");
            String[] pitches = mContext.getResources().getStringArray(R.array.defaultPitches);
            HashMap<String,String> sampleIconFiles = new HashMap<String,String>();
            HashMap<String,String> sampleSoundFiles = new HashMap<String,String>();

            // Entries alternate icon file, sound file for each default pitch
            String key = null;
            for (int j = 0; j < iconAndSounds.length; j++) {
                if (j % 2 == 0) {
                    key = pitches[j/2];
                    String value = iconAndSounds[j];
                    sampleIconFiles.put(key, value);
                } else {
                    String value = iconAndSounds[j];
                    if (value != null) {
                        // Sound names ending in .caf are mapped to .wav, so "note.caf" becomes
                        // "note.wav".
                        value = value.replace(".caf", ".wav");
                    }
                    sampleSoundFiles.put(key, value);
                }
            }

            Instrument instrument = new Instrument();
            instrument.setSampleIconFiles(sampleIconFiles);
            instrument.setSampleSoundFiles(sampleSoundFiles);
            instrument.setId(id);
            instrument.setName(name);
            instrument.setIconFile(iconFile);
            instrument.setCategory(category);
            instruments.add(instrument);
            // can_hold is stored as an integer. Only 1 means true.
            instrument.setCanHold(canHold == 1);

            cursor.moveToNext();
        }

        // Only the ordering changes. The pitch query reuses the same where clause and bound
        // category.
        orderBy = "name ASC";
        Cursor cursorPitch = db.query(
                false,
                PITCH_INSTRUMENTS_TABLE,
                columns,
                whereClause,
                whereArgs,
                groupBy,
                having,
                orderBy,
                null);
        cursorPitch.moveToFirst();

        int numberOfPitches = cursorPitch.getCount();
        for (int i = 0; i<numberOfPitches; i++) {
            int id = cursorPitch.getInt(cursorPitch.getColumnIndex("id"));
            String name = cursorPitch.getString(cursorPitch.getColumnIndex("name"));
            Log.d("DatabaseInterface", "name: -" + name + "-");
            if (name.equals("microphone") || name.equals("a capella")) {
                cursorPitch.moveToNext();
                continue;
            }
            String iconFile = cursorPitch.getString(cursorPitch.getColumnIndex("icon_file"));
            int canHold = cursorPitch.getInt(cursorPitch.getColumnIndex("can_hold"));
            // middle_c_file must be non-null, because replace is called on it directly below.
            String middleCFile = cursorPitch.getString(cursorPitch.getColumnIndex("middle_c_file"));

            Instrument instrument = new Instrument();
            instrument.setId(id);
            instrument.setName(name);
            instrument.setIconFile(iconFile);
            instrument.setCategory(category);
            instrument.setCanHold(canHold == 1);
            // The same .caf to .wav mapping is used as for sample sounds.
            instrument.setMiddleCFile(middleCFile.replace(".caf", ".wav"));

            instruments.add(instrument);
            cursorPitch.moveToNext();
        }
        // Both cursors are closed only here, so the first stays open while the second pass runs.
        cursor.close();
        cursorPitch.close();
        return instruments;
    }

    /**
     * Returns every collection row in table order. Columns are read by position as id, name,
     * category, then a comma-separated list of sound ids.
     */
    public ArrayList<Collection> getCollections()  {
        String whereClause = null;
        String[] whereArgs = null;
        String[] columns = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;

        Cursor cursor = db.query(
                false,
                COLLECTIONS_TABLE,
                columns,
                whereClause,
                whereArgs,
                groupBy,
                having,
                orderBy,
                null);
        cursor.moveToFirst();

        ArrayList<Collection> toReturn = new ArrayList<Collection>();

        int numberOfRows = cursor.getCount();
        for (int i = 0; i<numberOfRows; i++) {
            int id = cursor.getInt(0);
            String name = cursor.getString(1);
            String category = cursor.getString(2);
            String sound_ids = cursor.getString(3);

            // "3, 7,12" gives [3, 7, 12], since trim removes the spaces. An empty or non-numeric
            // piece makes parseInt throw NumberFormatException.
            ArrayList<String> splitSoundIds = new ArrayList<String>(Arrays.asList(sound_ids.split(",")));
            ArrayList<Integer> splitSoundIdsToInt = new ArrayList<Integer>();

            for (String s : splitSoundIds) {
                splitSoundIdsToInt.add(Integer.parseInt(s.trim()));
            }

            Collection toAdd = new Collection(id, name, category, splitSoundIdsToInt);
            toReturn.add(toAdd);
            cursor.moveToNext();
        }
        cursor.close();

        return toReturn;
    }

    /**
     * Fetches one sound with a distinct query and reads its first five columns by position into a
     * Sound. The id is an int, so it is written straight into the where clause. If no row matches,
     * moveToFirst returns false and the column reads throw.
     */
    public Sound getSoundFromId(int id) {
        String whereClause = "id=" + id;
        String[] whereArgs = null;
        String[] columns = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;

        Cursor cursor = db.query(
                true,
                SOUNDS_TABLE,
                columns,
                whereClause,
                whereArgs,
                groupBy,
                having,
                orderBy,
                null);
        cursor.moveToFirst();

        Sound toReturn = new Sound(
                cursor.getInt(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4)
        );
        cursor.close();

        return toReturn;
    }

    /**
     * Looks up one icon by its bound name and builds an Icon from columns id, name and file name,
     * read by position. As in getSoundFromId, a name with no row makes the column reads throw.
     */
    public Icon getIconFromName(String name) {
        String whereClause = "name = ?";
        String[] whereArgs = {name};
        String[] columns = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;

        Cursor cursor = db.query(
                true,
                ICONS_TABLE,
                columns,
                whereClause,
                whereArgs,
                groupBy,
                having,
                orderBy,
                null);
        cursor.moveToFirst();

        Icon toReturn = new Icon(
                cursor.getInt(0),
                cursor.getString(1),
                cursor.getString(2)
        );
        cursor.close();

        return toReturn;
    }

    /**
     * Groups rows of the sounds table by the value in column 1 and collects the column 0 ids under
     * each distinct value, in order of first appearance. Rows (1,"a"), (2,"b"), (3,"a") give a
     * with [1, 3] and b with [2].
     */
    public ArrayList<Category> getCategories() {
        String whereClause = null;
        String[] whereArgs = null;
        String[] columns = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;

        Cursor cursor = db.query(
                false,
                SOUNDS_TABLE,
                columns,
                whereClause,
                whereArgs,
                groupBy,
                having,
                orderBy,
                null);
        cursor.moveToFirst();

        ArrayList<Category> toReturn = new ArrayList<Category>();

        int numberOfRows = cursor.getCount();
        for (int i = 0; i<numberOfRows; i++) {
            int id = cursor.getInt(0);
            String name = cursor.getString(1);

            int found = -1;
            // Linear scan over the groups found so far. A name is only added when it is not found,
            // so at most one group matches.
            for (int j = 0; j < toReturn.size(); j++) {
                if (toReturn.get(j).getName().equals(name)) {
                    found = j;
                }
            }

            if (found > -1) {
                toReturn.get(found).getIds().add(id);
            } else {
                ArrayList<Integer> toAdd = new ArrayList<Integer>();
                toAdd.add(id);
                toReturn.add(new Category(name, toAdd));
            }

            cursor.moveToNext();
        }
        cursor.close();

        return toReturn;
    }

    /**
     * Distinct query for sounds whose instrument column equals the argument. Each row is mapped by
     * position as in getSoundFromId, and no match gives an empty list.
     */
    public ArrayList<Sound> getSoundsFromInstrument(String instrument) {
        String whereClause = "instrument = ?";
        String[] whereArgs = {instrument};
        String[] columns = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;

        Cursor cursor = db.query(
                true,
                SOUNDS_TABLE,
                columns,
                whereClause,
                whereArgs,
                groupBy,
                having,
                orderBy,
                null);
        cursor.moveToFirst();

        ArrayList<Sound> toReturn = new ArrayList<Sound>();

        int numberOfRows = cursor.getCount();
        for (int i = 0; i<numberOfRows; i++) {

            toReturn.add(new Sound(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4)
            ));
            cursor.moveToNext();
        }
        cursor.close();
        return toReturn;
    }

    /**
     * Maps an icon name to a drawable resource id. It opens a temporary instance, reads the icon's
     * file path, and closes the instance before doing the string work.
     */
    public static int getResIdFromIconName(Context context, String name) {
        DatabaseInterface db = new DatabaseInterface(context);

        String url = db.getIconFromName(name).file_name;
        db.close();
        // Strips the directory, then everything from the first dot, then turns hyphens into
        // underscores, so "img/note-c.png" becomes "note_c". A file name with no dot makes
        // substring throw.
        url = url.substring(url.lastIndexOf("/") + 1);
        url = url.substring(0, url.indexOf(".")).replaceAll("-","_");

        // getIdentifier returns 0 when no drawable has that name.
        return context.getResources().getIdentifier(url, "drawable", context.getPackageName());
    }

    /**
     * Reads every scheme in a category. The instrument becomes a stub holding only name and
     * category, pitches come from a semicolon list, and colours come from semicolon-separated
     * numbers grouped as x;y;z points. This is the layout that createScheme writes.
     */
    public List<Scheme> getSchemesForCategory(String categoryName) {
        List<Scheme> schemes = new ArrayList<Scheme>();
        String whereClause = "category = " + "?";
        String[] whereArgs = {categoryName};
        String[] columns = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;

        Cursor cursor = db.query(
                false,
                SCHEMES_TABLE,
                columns,
                whereClause,
                whereArgs,
                groupBy,
                having,
                orderBy,
                null);
        cursor.moveToFirst();

        int numberOfRows = cursor.getCount();
        for (int i = 0; i<numberOfRows; i++) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String category = cursor.getString(cursor.getColumnIndex("category"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String iconFile = cursor.getString(cursor.getColumnIndex("icon_file"));
            String instrumentCategory = cursor.getString(cursor.getColumnIndex("instrument_category"));
            String instrumentName = cursor.getString(cursor.getColumnIndex("instrument_name"));
            String pitchesString = cursor.getString(cursor.getColumnIndex("pitches"));
            String colors = cursor.getString(cursor.getColumnIndex("colors"));

            // "C4; E4;G4" gives [C4, E4, G4] after trimming.
            ArrayList<String> splitPitches = new ArrayList<String>(Arrays.asList(pitchesString.split(";")));
            ArrayList<String> pitches = new ArrayList<String>();
            for (String s : splitPitches) {
                pitches.add(s.trim());
            }

            Instrument instrument = new Instrument();
            instrument.setName(instrumentName);
            instrument.setCategory(instrumentCategory);

            Scheme scheme = new Scheme();
            scheme.setCategory(category);
            scheme.setInstrument(instrument);
            scheme.setName(name);
            if (iconFile != null) {
                // Single quotes are removed from the stored icon path.
                scheme.setIconFile(iconFile.replace("'", ""));
            }
            scheme.setPitches(pitches);

            // A null or empty colors column leaves the scheme's colours unset.
            if (colors != null && !colors.isEmpty()) {
                // Colors are stored as consecutive x;y;z triples
                ArrayList<String> splitColors = new ArrayList<String>(Arrays.asList(colors.split(";")));
                ArrayList<RentetecColor> rentetecColors = new ArrayList<RentetecColor>();
                // j advances three times per pass: two post-increments plus the loop step. So
                // "1;2;3;4;5;6" gives the points (1,2,3) and (4,5,6). A count not divisible by
                // three makes get throw.
                for (int j = 0; j < splitColors.size(); j++) {
                    double x = Double.parseDouble(splitColors.get(j++));
                    double y = Double.parseDouble(splitColors.get(j++));
                    double z = Double.parseDouble(splitColors.get(j));
                    RentetecColor color = new RentetecColor(x, y, z);

                    rentetecColors.add(color);
                }
                scheme.setColors(rentetecColors);
            }
            schemes.add(scheme);
            cursor.moveToNext();
        }
        cursor.close();

        return schemes;
    }

    /**
     * Writes one scheme row in the layout getSchemesForCategory reads. Pitches are joined with ";"
     * and each colour is turned back into its point and flattened to x;y;z. The icon file is taken
     * from the scheme's instrument. Returns the new row id, or -1 if insert fails.
     */
    public long createScheme(Scheme scheme) {
        String pitches = StringUtils.join(scheme.getPitches(), ";");
        ArrayList<String> colors = new ArrayList<String>();
        for (RentetecColor color : scheme.getColors()) {
            // The point is recomputed from the colour's stored integer channels by getHSVPoint.
            Point point = color.getPoint();
            colors.add(String.valueOf(point.getX()));
            colors.add(String.valueOf(point.getY()));
            colors.add(String.valueOf(point.getZ()));
        }
        String colorsString = StringUtils.join(colors, ";");

        Instrument instrument = scheme.getInstrument();

        ContentValues contentValues = new ContentValues();
        contentValues.put("category", scheme.getCategory());
        contentValues.put("name", scheme.getName());
        contentValues.put("icon_file", instrument.getIconFile());
        contentValues.put("instrument_category", instrument.getCategory());
        contentValues.put("instrument_name", instrument.getName());
        contentValues.put("pitches", pitches);
        contentValues.put("colors", colorsString);

        return db.insert(SCHEMES_TABLE, null, contentValues);
    }

    /**
     * Created in the constructor and closed by close after the database.
     */
    DatabaseHelper dbHelper;
}

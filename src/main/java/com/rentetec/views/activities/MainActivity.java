/*
 * Runs the home screen: a bubbles view, a horizontal list of connected rings, buttons that open
 * the instrument chooser, the scheme editor and the settings screen, and a flow for connecting a
 * ring. Each onResume registers a local receiver for ring-count updates and a system receiver for
 * Bluetooth state changes, and turns Bluetooth on. It warns when the device lacks BLE, then builds
 * the views either directly or after the location permission flow. Chooser results come back
 * through onActivityResult and change the bubbles view and the instrument icon. progDialog is
 * shared by the ring button, its Cancel button and mRingsNumberUpdatedReceiver, and is non-null
 * only while a connect dialog is open.
 */
package com.rentetec.views.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.rentetec.R;
import com.rentetec.models.Bubble;
import com.rentetec.models.Instrument;
import com.rentetec.models.Ring;
import com.rentetec.models.Scheme;
import com.rentetec.rentetec.BluetoothManager;
import com.rentetec.rentetec.BubbleOptionsView;
import com.rentetec.rentetec.DatabaseInterface;
import com.rentetec.rentetec.RentetecColor;
import com.rentetec.views.BubblesView;
import com.rentetec.views.NoteSelectionView;
import com.rentetec.views.adapters.RingsAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main screen. Views are bound lazily in initViews, once location permission is settled or a
 * chooser's result arrives, so every view field and mRingsAdapter stays null until then.
 */
public class MainActivity extends Activity {
  private static final String TAG = MainActivity.class.getSimpleName();
  /**
   * Request codes tell onActivityResult and onRequestPermissionsResult which launched screen or
   * permission request a result belongs to; they only have to differ from one another.
   */
  private final int REQUEST_CODE_SCHEME_CHOOSER = 996;
  private final int REQUEST_CODE_INSTRUMENT_CHOOSER = 997;
  private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 998;
  private final int REQUEST_CODE_SETTINGS = 999;

  /**
   * Stays null until initViews binds the views, so initViews uses it as its run-once flag; onPause
   * releases the bindings through it when the activity finishes.
   */
  private Unbinder mUnbinder;

  /**
   * Fetched again on every onResume; mReceiver reads this field rather than the broadcast extras.
   */
  private BluetoothAdapter mBluetoothAdapter;
  /**
   * The application context, used for the database, Glide and local broadcasts, so these calls do
   * not hold on to the activity.
   */
  private Context mContext;

  @BindView(R.id.mainLayout) RelativeLayout mMainLayout;
  @BindView(R.id.bubblesView) BubblesView mBubblesView;
  @BindView(R.id.instrumentsButton) ImageButton mInstrumentButton;
  @BindView(R.id.noteSelectionView) NoteSelectionView mNoteSelectionView;
  @BindView(R.id.ringsRecyclerView) RecyclerView mRingsRecyclerView;
  /**
   * Created in initViews with no rings; updateRings fills it from the bubbles view.
   */
  RingsAdapter mRingsAdapter;

  /**
   * Starts as the first instrument of the "keys" category, is replaced by the instrument chooser's
   * result, and is passed to both choosers.
   */
  private Instrument mSelectedInstrument;
  private Scheme mSelectedScheme;

  private ProgressDialog progDialog;

  /**
   * Registered in onResume and unregistered in onPause, so ring-count updates are handled only
   * while the activity is in the foreground.
   */
  BroadcastReceiver mRingsNumberUpdatedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A change in the ring count ends the search started by the ring button, whether or not the
      // connect dialog is still open.
      updateRings();
      if (mBubblesView != null) {
        mBubblesView.stopScan();
      }
      // Broadcasts that arrive with no connect dialog open only refresh the list; vibration and
      // dismissal happen only for an open dialog.
      if (progDialog != null) {
        // vibrate on successful connection
        Vibrator v = (Vibrator) MainActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
        // Devices on API 26 or later get a one-shot effect at the default amplitude; older devices
        // use the duration-only call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
          //deprecated in API 26
          v.vibrate(500);
        }
        // Clearing the field makes later broadcasts skip this branch, so each connection attempt
        // vibrates at most once.
        progDialog.dismiss();
        progDialog = null;
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext = getApplicationContext();

    // don't let screen go to sleep
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // While this activity is in front, the hardware volume keys adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

    /**
     * Passes the current instrument so the scheme editor can attach it to the schemes it builds;
     * the chosen scheme returns through onActivityResult.
     */
    @OnClick(R.id.schemesButton) void schemesOnClick() {
        Intent intent = new Intent(this, SchemeEditorActivity.class);
        if (mSelectedInstrument != null) {
            intent.putExtra(SchemeEditorActivity.INSTRUMENT, mSelectedInstrument);
        }
        startActivityForResult(intent, REQUEST_CODE_SCHEME_CHOOSER);
    }

    /**
     * Passes the current instrument so the chooser can start from it; the chosen instrument
     * returns through onActivityResult.
     */
    @OnClick(R.id.instrumentsButton) void instrumentsOnClick() {
        Intent intent = new Intent(this, InstrumentsChooserActivity.class);
        if (mSelectedInstrument != null) {
            intent.putExtra(InstrumentsChooserActivity.INSTRUMENT, mSelectedInstrument);
        }
        startActivityForResult(intent, REQUEST_CODE_INSTRUMENT_CHOOSER);
    }

  @Override
  protected void onPause() {
    super.onPause();
    // Pairs with the registration at the end of onResume.
    unregisterReceiver(mReceiver);

    // shutdown bluetooth if exiting (when logging out, etc)
    if (isFinishing() && mBubblesView != null) {
        mBubblesView.disconnectDevices();
        mUnbinder.unbind();
    }

    LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mRingsNumberUpdatedReceiver);
  }

    /**
     * Called from every path through onResume and from onActivityResult. The mUnbinder check makes
     * it inflate, bind and wire the screen at most once per instance.
     */
    private void initViews() {
        if (mUnbinder == null) {
            setContentView(R.layout.activity_home);
            mUnbinder = ButterKnife.bind(this);

            // The note selection view is shown while a note is dragged and hidden when editing
            // ends; the coordinates are not used.
            mBubblesView.setNoteEditorListener(new BubblesView.NoteEditorListener() {
                @Override
                public void onNoteMoved(Bubble bubble, double x, double y) {
                    mNoteSelectionView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onEditNoteFinished(Bubble bubble, double x, double y) {
                    mNoteSelectionView.setVisibility(View.GONE);
                }
            });
            // Only battery updates from this listener act, and they refresh the ring list.
            mBubblesView.setBluetoothListener(mBluetoothListener);
            // A long press opens the sound picker over the home screen; a bubble without a sound
            // starts at the first sound of the instrument in use.
            mBubblesView.setEventListener(bubble -> {
                if (bubble.getSound() == null) {
                    // The instrument of the static current scheme must have at least one sound in
                    // the database, or get(0) throws.
                    String instrument = BubblesView.getCurrentScheme().getInstrument().getName();
                    bubble.setSound(new DatabaseInterface(mContext).getSoundsFromInstrument(instrument).get(0));
                }
                BubbleOptionsView options = new BubbleOptionsView(this, getPackageName(), bubble);
                // The options view removes itself from the main layout when sound selection is
                // done, uncovering the home screen again.
                options.setDoneSelectingSoundListener(() -> mMainLayout.removeView(options));
                mMainLayout.addView(options, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            });

            DatabaseInterface db = new DatabaseInterface(mContext);
            // get(0) requires at least one instrument in the "keys" category; it must be assigned
            // before updateSelectedInstrument, which reads it to update the bubbles view and load
            // the icon.
            List<Instrument> instruments = db.getInstrumentsForCategory("keys");
            mSelectedInstrument = instruments.get(0);
            updateSelectedInstrument();
            mBubblesView.setDefaultScheme();

            LinearLayoutManager layoutManager
                    = new LinearLayoutManager(mContext);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mRingsRecyclerView.setLayoutManager(layoutManager);
            // Starts with a null ring list; the listener lets list rows remove a ring from the
            // bubbles view.
            mRingsAdapter = new RingsAdapter(mContext, null, mRingsAdapterListener);
            mRingsRecyclerView.setAdapter(mRingsAdapter);

            // The settings button is wired by hand, and its result (a sign-out flag) is handled in
            // onActivityResult.
            ImageButton button = findViewById(R.id.settingsButton);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                }
            });

            ImageButton ringButton = findViewById(R.id.ringButton);
            ringButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mBubblesView != null) {
                        // The scan starts before the dialog appears; only the dialog's Cancel
                        // button or a ring-count broadcast closes the dialog.
                        mBubblesView.startScan();
                    }
                    progDialog = new ProgressDialog(MainActivity.this);
                    progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progDialog.setMessage("Tap your Rentetec Ring repeatedly to connect...");
                    // Together with setCanceledOnTouchOutside(false), neither the back key nor a
                    // touch outside can dismiss the dialog, so it cannot close without progDialog
                    // being cleared.
                    progDialog.setCancelable(false);
                    progDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mBubblesView != null) {
                                // Stops the search and clears progDialog so a ring-count broadcast
                                // arriving later does not vibrate.
                                mBubblesView.stopScan();
                            }
                            dialog.dismiss();
                            progDialog = null;
                        }
                    });
                    progDialog.setIndeterminate(true);
                    progDialog.setCanceledOnTouchOutside(false);
                    progDialog.show();
                }
            });
        }
    }

  @Override
  protected void onResume() {
    super.onResume();

    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
    lbm.registerReceiver(mRingsNumberUpdatedReceiver, new IntentFilter(BluetoothManager.NUMBER_OF_RINGS_UPDATED));

    // getDefaultAdapter returns null on devices without Bluetooth; enable() turns the radio on
    // without a user prompt and returns before it is actually on.
    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (mBluetoothAdapter != null) {
      if (!mBluetoothAdapter.isEnabled()) {
        Log.i(TAG, "Enabling bluetooth");
        mBluetoothAdapter.enable();
      }
    }

    // The warning appears on every resume of a device without BLE, but the screen still loads.
    if (! getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      Log.i(TAG, "No support for BLE");
      showDeviceNotSupportedDialog("No support for BLE");
    }

    // Runtime permissions exist from API 23; on older versions they are granted at install, so the
    // views are built at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      checkPermissions();
    } else {
      initViews();
    }

    // From here until onPause, mReceiver turns Bluetooth back on whenever it goes off.
    registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
  }

    /**
     * Shows a fixed message whose OK button only dismisses the dialog.
     */
    private void showDeviceNotSupportedDialog(String details) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your device does not support Bluetooth Low Energy. You won't be able to connect any Rentetec Rings.");
        builder.setPositiveButton(android.R.string.ok, null).create().show();
    }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
        {
          // Fine location is pre-set to granted, so if the result arrays are empty, as when the
          // request is interrupted, the check below passes and initViews runs.
          Map<String, Integer> perms = new HashMap<>();
          // Initial
          perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
          // Fill with results
          for (int i = 0; i < permissions.length; i++) {
            perms.put(permissions[i], grantResults[i]);
          }
          // Check for ACCESS_FINE_LOCATION
          if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // All Permissions Granted
            initViews();
          } else {
            // Permission Denied
            finish();
          }
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @TargetApi(23)
  private void checkPermissions() {
    // permissionsList collects the permissions to request; permissionsNeeded collects display
    // labels only for those where addPermission returned false.
    List<String> permissionsNeeded = new ArrayList<>();
    final List<String> permissionsList = new ArrayList<>();
    if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
      permissionsNeeded.add("Show Location");

    // With labels an explanation dialog comes first and its OK button sends the request; its
    // Cancel button does nothing, leaving the screen empty until the next onResume checks again.
    if (permissionsList.size() > 0) {
      if (permissionsNeeded.size() > 0) {
        // With one label the message reads "Rentetec needs access to Show Location to connect via
        // Bluetooth Low Energy." Any further labels are appended after the sentence, each preceded
        // by ", ".
        String message = "Rentetec needs access to " + permissionsNeeded.get(0)
            + " to connect via Bluetooth Low Energy.";
        for (int i = 1; i < permissionsNeeded.size(); i++)
        {
          message = message + ", " + permissionsNeeded.get(i);
        }
        showMessageOKCancel(message,
          new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(DialogInterface dialog, int which) {
              requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            }
          });
        return;
      }
      // The permission is missing but no label was added, so the request goes out without an
      // explanation dialog.
      requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
      return;
    }
    // Every permission is already granted.
    initViews();
  }


  /**
   * OK runs the given listener; Cancel only dismisses the dialog.
   */
  private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, okListener)
      .setNegativeButton(android.R.string.cancel, null)
      .create()
      .show();
  }

  /**
   * Adds the permission to the list whenever it is not granted, and returns false only when it is
   * missing and shouldShowRequestPermissionRationale is false, which holds before the first
   * request and after "don't ask again"; after an ordinary denial it returns true.
   */
  @TargetApi(23)
  private boolean addPermission(List<String> permissionsList, String permission) {
    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
      permissionsList.add(permission);
      // Check for Rationale Option
      if (!shouldShowRequestPermissionRationale(permission))
        return false;
    }
    return true;
  }

  /**
   * Keeps Bluetooth on: whenever the adapter reports STATE_OFF it is enabled again.
   */
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

        if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF)
          mBluetoothAdapter.enable();

      }

    }
  };


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A recreated activity gets its result before onResume, so the views are bound here first.
    initViews();
    // A null extra leaves the current instrument unchanged; otherwise the bubbles view and the
    // icon follow the new one.
    if (requestCode == REQUEST_CODE_INSTRUMENT_CHOOSER && resultCode == Activity.RESULT_OK) {
      Serializable result = data.getSerializableExtra(InstrumentsChooserActivity.INSTRUMENT);
      if (result != null) {
        mSelectedInstrument = (Instrument) result;
        updateSelectedInstrument();
      }
    } else if (requestCode == REQUEST_CODE_SCHEME_CHOOSER && resultCode == Activity.RESULT_OK) {
      // The scheme is kept in mSelectedScheme and applied by updateSelectedScheme.
      Serializable result = data.getSerializableExtra(SchemeEditorActivity.SCHEME);
      if (result != null) {
        mSelectedScheme = (Scheme) result;
        updateSelectedScheme();
      }
    } else if (requestCode == REQUEST_CODE_SETTINGS && resultCode == Activity.RESULT_OK) {
        // sign out
        boolean result = data.getBooleanExtra("should_sign_out", false);
        if (result) {
            // The flag is handed on to the activity that started this one, which then finishes
            // this one.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("should_sign_out", true);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }
  }

  /**
   * Requires bound views and a non-null mSelectedInstrument; the icon file name is resolved under
   * the app's assets/icons folder.
   */
  private void updateSelectedInstrument() {
    mBubblesView.updateSelectedInstrument(mSelectedInstrument);
    Glide.with(mContext).load(Uri.parse("file:///android_asset/icons/" + mSelectedInstrument.getIconFile())).into(mInstrumentButton);
  }

  /**
   * Example: for a scheme instrument named "Piano" with category "keys", the "keys" instruments
   * are loaded and the first whose name equals "piano" ignoring case replaces it; if none matches,
   * the scheme keeps its own instrument object.
   */
  private void updateSelectedScheme() {
      Instrument instrument = mSelectedScheme.getInstrument();

      // replace the scheme's instrument with the matching database entry of its category
      if (instrument != null) {
        DatabaseInterface db = new DatabaseInterface(mContext);
        List<Instrument> instruments = db.getInstrumentsForCategory(instrument.getCategory());
        for (Instrument i : instruments) {
          if (i.getName().equalsIgnoreCase(instrument.getName())) {
            mSelectedScheme.setInstrument(i);
            break;
          }
        }
      }
    // The scheme reaches the bubbles view only after its instrument has been swapped for the
    // database entry.
    mBubblesView.setScheme(mSelectedScheme);
    // The icon comes from the scheme's instrument; without one, the current instrument and its
    // icon stay.
    if (mSelectedScheme.getInstrument() != null) {
      Glide.with(mContext).load(Uri.parse("file:///android_asset/icons/" + mSelectedScheme.getInstrument().getIconFile())).into(mInstrumentButton);
    }
  }

    /**
     * Does nothing before the views are bound or after they are released; it is called from the
     * ring-count receiver and, through runOnUiThread, from the battery callback.
     */
    private void updateRings() {
        if (mBubblesView != null) {
            List<Ring> rings = mBubblesView.getRings();
            Log.d(TAG, "nrings: " + rings.size());
            mRingsAdapter.setRings(rings);
        }
    }

    /**
     * Forwards a row's remove tap to the bubbles view.
     */
    private RingsAdapter.RingAdapterListener mRingsAdapterListener = new RingsAdapter.RingAdapterListener() {
      @Override
      public void onRemoveRingClicked(Ring ring) {
        mBubblesView.removeRing(ring);
      }
    };

    /**
     * Only battery changes act; the refresh is posted to the UI thread because the callback's
     * thread is not assumed to be the UI thread.
     */
    private BluetoothManager.BluetoothListener mBluetoothListener = new BluetoothManager.BluetoothListener() {
        @Override
        public void stateChanged(boolean isConnected) {

        }

        @Override
        public void batteryLevelChanged(Ring r) {
            runOnUiThread(() -> updateRings());

        }

        @Override
        public void tapReceived(RentetecColor color, int velocity, Ring r) {

        }
    };
}

package com.rentetec.views.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

/**
 * Settings: signing out goes back with should_sign_out, and MainActivity hands it on to whoever
 * started it. The sign-in service itself is not part of this app.
 */
public class SettingsActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Button signOutButton = new Button(this);
    signOutButton.setText("Sign out");
    signOutButton.setOnClickListener(v -> {
      Intent returnIntent = new Intent();
      returnIntent.putExtra("should_sign_out", true);
      setResult(RESULT_OK, returnIntent);
      finish();
    });
    setContentView(signOutButton);
  }
}

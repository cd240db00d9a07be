/*
 * A four-digit keypad that guards the settings screen. Each key press appends its digit and lights
 * one more of four indicator views. On the fourth digit the code is compared with CODE: a match
 * opens Settings_ and closes this screen, a mismatch clears the indicators and the input and plays
 * a failure sound.
 */
package ru.evdetor.skd.qrscaner.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.mikepenz.iconics.view.IconicsButton;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import ru.evdetor.skd.qrscaner.R;

@EActivity(R.layout.activity_password)
public class SettingsPassword extends AppCompatActivity {
  private static final String CODE = "3210";

  @ViewById View uno;
  @ViewById View duos;
  @ViewById View tredo;
  @ViewById View quatro;
  private String enteredCode = "";

  MediaPlayer negative;

  @AfterViews public void afterViews() {
    // The sound player is created once per screen and released in onDestroy.
    negative = MediaPlayer.create(this, R.raw.fail);
  }

  @Override protected void onDestroy() {
    negative.release();
    super.onDestroy();
  }

  @Click({
          R.id.is_0,
          R.id.is_1,
          R.id.is_2,
          R.id.is_3,
          R.id.is_4,
          R.id.is_5,
          R.id.is_6,
          R.id.is_7,
          R.id.is_8,
          R.id.is_9,}) public void onClickNumber(View v) {
    // The digit is taken from the button's label, so each listed button's text must be exactly one
    // digit.
    IconicsButton button = (IconicsButton) v;
    enteredCode += button.getText().toString();
    if (enteredCode.length() > 0) {
      uno.setSelected(true);
    }
    if (enteredCode.length() > 1) {
      duos.setSelected(true);
    }
    if (enteredCode.length() > 2) {
      tredo.setSelected(true);
    }
    // Pressing 3, 2, 1, 0 gives "3210" here and opens settings. Because input is reset or the
    // screen closes at four digits, enteredCode never grows past four.
    if (enteredCode.length() > 3) {
      quatro.setSelected(true);
      if (enteredCode.equals(CODE)) {
        startActivity(new Intent(this, Settings_.class));
        finish();
      } else {
        uno.setSelected(false);
        duos.setSelected(false);
        tredo.setSelected(false);
        quatro.setSelected(false);
        enteredCode = "";
        negative.start();
      }
    }
  }
}

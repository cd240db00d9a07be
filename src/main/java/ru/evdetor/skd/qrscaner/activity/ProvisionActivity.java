/*
 * Stores a device ID and token passed as intent extras into default shared preferences, clears the
 * skd.dev flag and closes at once without showing a screen.
 */
package ru.evdetor.skd.qrscaner.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class ProvisionActivity extends AppCompatActivity {
    private static final String TAG = "qrscaner";

    private static final String DEVICE_ID = "device_id";
    private static final String DEVICE_TOKEN = "device_token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Получаем параметры из намерения
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();

        // A missing extra yields null, and putString with null removes that preference key.
        String deviceID = getIntent().getStringExtra(DEVICE_ID);
        String deviceToken = getIntent().getStringExtra(DEVICE_TOKEN);

        // Логируем данные
        Log.d(TAG, "Device ID: " + deviceID);

        // Сохраняем их в SharedPreferences
        editor.putString("skd.auth.Device", deviceID);
        editor.putString("skd.auth.Token", deviceToken);
        editor.putBoolean("skd.dev", false);

        // apply updates the in-memory preferences immediately and writes them to disk in the
        // background, so finishing right after it is fine.
        editor.apply();

        // Сразу закрываем активити
        finish();
    }
}

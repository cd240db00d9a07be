package ru.evdetor.skd.qrscaner.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's AppCompat screens that show androidx dialogs.
 */
public abstract class Wrapper extends AppCompatActivity {
}

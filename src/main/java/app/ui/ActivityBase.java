package app.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's activities: AndroidX's AppCompatActivity (the app's theme is an AppCompat
 * one).
 */
public abstract class ActivityBase extends AppCompatActivity {
}

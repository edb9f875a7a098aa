/*
 * Hosts the app's screens: each button on the main layout builds a fresh fragment and puts it in
 * the container, and Back pops it to show the buttons again.
 */
package com.ralvero.ajinkyachem;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ralvero.ajinkyachem.making.Fragment.FragmentAboutUS;
import com.ralvero.ajinkyachem.making.Fragment.FragmentAddLeave;

/** The launcher: one button for each screen, opened in the container and kept on the back stack. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btnApplyLeave).setOnClickListener(v -> open(new FragmentAddLeave()));
        findViewById(R.id.btnAboutUs).setOnClickListener(v -> open(new FragmentAboutUS()));
    }

    private void open(Fragment fragment) {
        // Because of the back stack, popping the fragment empties the container again, which the
        // good-submit test checks after OK.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }
}

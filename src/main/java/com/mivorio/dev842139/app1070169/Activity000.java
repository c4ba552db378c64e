/*
 * Resolves each string id in TITLES into a row of a plain ListView and, on a tap, starts the
 * activity class held at the same index of SCREENS. The two arrays are parallel: row position is
 * the only link between a title and its screen, so both must keep the same order and length.
 */
package com.mivorio.dev842139.app1070169;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** Home screen: lists the app's screens by title and opens the one tapped. */
public class Activity000 extends AppCompatActivity {

    /**
     * Adding or reordering a screen here needs the matching change in TITLES, because a row beyond
     * this array's length would throw on tap.
     */
    static final Class<?>[] SCREENS = {
            Audio622482.class, Audio622484.class, Audio622485.class, Audio622488.class,
            Website800280.class, Facebook70281.class };

    static final int[] TITLES = {
            R.string.Audio622482_activity_title, R.string.Audio622484_activity_title,
            R.string.Audio622485_activity_title, R.string.Audio622488_activity_title,
            R.string.Website800280_activity_title, R.string.Facebook70281_activity_title };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(Activity000.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}

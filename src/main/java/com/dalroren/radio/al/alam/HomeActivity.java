/*
 * Reads the activities declared in the manifest through PackageManager, skips itself, and fills
 * two lists in one loop: class names and labels. The ListView shows the labels, and a tap starts
 * the class at the same position, so both lists must keep the same order.
 */
package com.dalroren.radio.al.alam;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: lists the app's screens, as the manifest declares them, by title and opens
 * the one tapped.
 */
public class HomeActivity extends AppCompatActivity {
    private final List<String> classNames = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<CharSequence> titles = new ArrayList<CharSequence>();
        try {
            PackageManager pm = getPackageManager();
            // GET_ACTIVITIES is needed for activities to be filled in at all.
            ActivityInfo[] activities = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities) {
                // This screen is left out, so the list never opens itself.
                if (!info.name.equals(getClass().getName())) {
                    classNames.add(info.name);
                    titles.add(info.loadLabel(pm));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always there.
        }

        ListView list = new ListView(this);
        // simple_list_item_1 shows each title as a single line of text.
        list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes classNames directly because both lists were filled
                // together.
                startActivity(new Intent().setClassName(HomeActivity.this, classNames.get(position)));
            }
        });
        setContentView(list);
    }
}

/*
 * Lists the .mp4 files in the public Movies folder by name in a grid and opens the tapped one in
 * any app that can play video.
 */
package com.download.tdownloader.model;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.download.tdownloader.R;

import java.io.File;
import java.io.FilenameFilter;

public class VideosGridActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos_grid);
        // listFiles returns null when the folder is missing or unreadable, which the next line
        // turns into an empty list.
        File[] found = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The match is case-sensitive, so a file named a.MP4 is not listed.
                return name.endsWith(".mp4");
            }
        });
        final File[] videos = found == null ? new File[0] : found;
        String[] names = new String[videos.length];
        // names keeps the order of videos, so a grid position indexes both arrays alike; that
        // order is whatever listFiles gives, not sorted.
        for (int i = 0; i < videos.length; i++)
            names[i] = videos[i].getName();
        GridView grid = findViewById(R.id.grid);
        grid.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(videos[position]), "video/*");
                startActivity(intent);
            }
        });
    }
}

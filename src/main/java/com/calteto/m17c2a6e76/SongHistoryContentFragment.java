/*
 * Lists recently played tracks in a ListView. Each onResume fetches History from APIManager on a
 * worker thread and parses the tracks into Song objects. The parsed list then replaces the
 * contents of the shared songs list on the UI thread, and the adapter is notified.
 */
package com.calteto.m17c2a6e76;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {
    View view;
    Activity activity ;
    SongHistoryListAdapter songHistoryListAdapter;
    /**
     * The adapter gets this same list instance, so it must be changed in place, never reassigned.
     */
    ArrayList<Song> songs = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            // Kept for runOnUiThread, since the fetch thread cannot touch the adapter itself.
            this.activity =(Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {

        view = inflater.inflate(R.layout.song_history, container, false);
        initListView();
        return view;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Refetches every time the fragment returns to the foreground, not only on first display.
        getHistory();
        super.onResume();
    }

    private void initListView() {
        songHistoryListAdapter = new SongHistoryListAdapter(view.getContext(), songs);
        ListView songHistoryListView = view.findViewById(R.id.lvMain);
        songHistoryListView.setAdapter(songHistoryListAdapter);

    }

    private void getHistory() {

        // The fetch runs on a worker thread; the list is refilled and the adapter notified on the
        // UI thread.
        new Thread() {
            public void run() {

                JSONObject history = APIManager.getDataFromServer("History");
                ConfigSingleton configSingleton = ConfigSingleton.getInstance();

                if(history != null) {
                    try {
                        JSONArray json_array = history.getJSONArray("tracks");

                        // Built apart from songs, so the adapter's list changes only on the UI
                        // thread and only after every entry parsed.
                        final ArrayList<Song> fetched = new ArrayList<>();

                        for (int i=0;i<json_array.length();i++){
                            JSONObject json_object = json_array.getJSONObject(i);
                            String title;
                            String artist;

                            // Same split rule as the notification: "Artist - Track" gives artist
                            // "Artist", title "Track"; without the separator the whole string is
                            // the title.
                            if(!json_object.getString("title").contains(" - ")){
                                title = json_object.getString("title");
                                artist = "";
                            } else {
                                String[] s = json_object.getString("title").split(" - ", -1);
                                title = s[1];
                                artist = s[0];
                            }
                            // Only live mode carries each track's artwork_url; big image and time
                            // are always empty here.
                            if(configSingleton.getLive()) {
                                fetched.add(new Song(title, artist, json_object.getString("artwork_url"), "", ""));
                            } else {
                                fetched.add(new Song(title, artist, "", "", ""));
                            }
                        }
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                songs.clear();
                                songs.addAll(fetched);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });

                    } catch (JSONException e) {
                        // A bad entry or missing tracks array leaves the shown list as it was,
                        // because the swap happens only after the whole loop.
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}

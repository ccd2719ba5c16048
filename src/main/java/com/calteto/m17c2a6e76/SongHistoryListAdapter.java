/*
 * Shows a list of Song records as rows, reading from the list passed to the constructor without
 * copying it. getView reuses a recycled row or inflates song_item, then fills title, artist and
 * time and hands the image URL to the ImageLoader with an avatar placeholder.
 */
package com.calteto.m17c2a6e76;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * <p> 
 * Custom Adapter for PlayList
 * </p>
 */
public class SongHistoryListAdapter extends BaseAdapter{
	
	Context ctx;
    LayoutInflater lInflater;
    ArrayList<Song> objects;
    public ImageLoader imageLoader; 
	
	/**
	 * Constructor for SongHistoryListAdapter
	 */
	SongHistoryListAdapter(Context _context, ArrayList<Song> _songs) {
		ctx = _context;
	    objects = _songs;
	    lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    imageLoader=new ImageLoader();
	    // Each new adapter gets its own loader and clears its cache first.
	    imageLoader.clearCache();
	 }
		
	/**
	 * Return PlayList count
	 */
  	public int getCount() {
  		return objects.size();
  	}

  	public Object getItem(int position) {
  		return objects.get(position);
  	}

  	public long getItemId(int position) {
  		// The row id is the position, so ids shift if the list is reordered.
  		return position;
  	}
    	
  	/**
  	 * Generate PlayItems
  	 */
  	public View getView(int position, View convertView, ViewGroup parent) {
  		View view = convertView;
  		// A recycled row is reused; inflating with attach false leaves attaching to the list.
  		if (view == null) {
  			view = lInflater.inflate(R.layout.song_item, parent, false);
  		}

  		// A position beyond the list leaves the row unfilled rather than throwing.
  		if(position<getCount()){
  			Song curItem = getSong(position);
  			if(curItem!=null){
  				((TextView) view.findViewById(R.id.songTitle)).setText(curItem.title);
  				((TextView) view.findViewById(R.id.songArtist)).setText(curItem.artist);
  				((TextView) view.findViewById(R.id.songTime)).setText(curItem.time);
                imageLoader.DisplayImage(curItem.imageUrl, view.findViewById(R.id.songImage), R.drawable.avatar);
  			}
  		}
  		return view;
  	}
  		
  	Song getSong(int position) {
  		return ((Song) getItem(position));
  	}
}

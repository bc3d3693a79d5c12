/*
 * Fills the main screen's list with a fixed set of topics and starts a search when one is tapped.
 * The constructor splits metaData into three parallel arrays; doInBackground hands the titles to
 * the activity and records success in its intent without any I/O, and onPostExecute, on the UI
 * thread, dismisses the wait dialog and binds the list. read and decodeURL fetch a page into a
 * buffer and decode it as UTF-8, keeping the last address's result.
 */
package com.m41m41.natgeo;

import android.app.Activity;
import android.content.Intent;
import android.database.CursorJoiner;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

public class LoadHotSearchListTask  extends
AsyncTask<Activity, Integer, CursorJoiner.Result>{
	
	/**
	 * Screen whose list, wait dialog and intent this task updates.
	 */
	private final activity activity;
	private static final String refresh_err = "Refresh error,please retry";
	public final static String app_url = "market://search?q=pname:com.m41m41.natgeo";
    public final static String english_name = "National Geography Photos";

	public String[] getHotStrings(){
		return hotStrings;
	}
	
	private final String RAN = "ran";
	private final String SEQ = "seq";
	private final String URL = "url";
	
	// triples of: search option, displayed title, search keyword or link
	private final String metaData[] = 
	{	
		 RAN,"Look around",    		    " ",
		 RAN,"Photography",    	    "photo",
		 RAN,"kids",    		   	    "kids",
		 RAN,"games",   		   	    "game",
		 RAN,"discovery",    		    "discovery",
		 RAN,"news",    		        "news",
		 RAN,"puzzles",                 "puzzle",
		 RAN,"australia",               "australia",
		 RAN,"Animals",                 "Animal",
		 RAN,"Environment",             "Environment",
		 RAN,"Travel",                  "Travel",
		 RAN,"Cultures",                "Culture",
		 RAN,"Adventure",               "Adventure",
		 RAN,"Wallpaper",               "Wallpaper",
		 RAN,"Cover",                   "Cover"
	};
	
	/**
	 * One slot per triple: the 45 entries give 15 slots in each array.
	 */
	private String hotStrings[] = new String[metaData.length/3];
	private String stringToLink[] = new String[metaData.length/3];
	private String searchOption[] = new String[metaData.length/3];

	LoadHotSearchListTask(activity activity){
		this.activity = activity;
		// i steps over triple starts; for example i=3 fills slot 1 with RAN, "Photography" and
		// "photo".
		for(int i = 0; i<metaData.length; i = i+3){
			searchOption[i/3] = metaData[i];
			hotStrings[i/3] = metaData[i+1];
			stringToLink[i/3] = metaData[i+2];
		}
	}
	
	@Override
	protected CursorJoiner.Result doInBackground(Activity... activities) {
		// Runs off the UI thread but only assigns the titles and records success in the intent,
		// which onPostExecute reads.
		activity.list_hot_search = getHotStrings();
		this.activity.getIntent().putExtra(activity.KEY_NET_STATUS, activity.STR_SUCESS);
		return null;
	}
	
	@Override
	protected void onPostExecute(final CursorJoiner.Result result) {
		activity.removeDialog(activity.DIALOG_WAIT_LIST_READY);

        // The status extra was set by doInBackground, which completes before onPostExecute is
        // called.
        if (activity.getIntent().getStringExtra(activity.KEY_NET_STATUS).compareTo(activity.STR_FAIL)==0) {
			Toast.makeText(this.activity, refresh_err, Toast.LENGTH_LONG).show();
		} else if(activity.list_hot_search!=null && activity.list_hot_search.length!=0){
			final ListView listview1 = activity.findViewById(R.id.ListView01);
			listview1.setAdapter(new ArrayAdapter(activity,android.R.layout.simple_list_item_1, activity.list_hot_search));

			listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// The list position matches the parallel arrays because the
					// adapter shows hotStrings in the same order. Options other than URL, RAN or
					// SEQ do nothing.
					if(searchOption[position].compareTo(URL)==0){
					    Intent it = new Intent(activity, BrowserActivity.class);
					    it.putExtra(GoogleImageSearchParser.INTENT_STR_KEYWORD,  hotStrings[position]);
					    it.setData(Uri.parse(stringToLink[position]));
					    activity.startActivity(it);
					}else{
					
					// Every entry in metaData uses RAN, so a tap starts a random-mode search with
					// the entry's keyword.
					if(searchOption[position].compareTo(RAN)==0){
						activity.startSearch(stringToLink[position], false);
					}else if (searchOption[position].compareTo(SEQ)==0){
						activity.startSearch(stringToLink[position], true);
				    }
					}
				}
			});
		}
		super.onPostExecute(result);

	}
	
	
    URLConnection uconnection;
    URL uri;
    private ByteArrayBuffer baf;
    InputStream bis;
    private String last_adress= "";
    
    public  ByteArrayBuffer read(String adress, int estimated_size ) throws IOException 
    {
    	// Returns the stored buffer without a request when adress matches the last fetched
    	// address, ignoring case. Otherwise it reads the whole body byte by byte into a new buffer
    	// and records the address only after the stream is fully read, so a failed read leaves the
    	// previous address recorded.
    	if(!adress.equalsIgnoreCase(last_adress))
    	{
        uri = new URL(adress);
        uconnection = uri.openConnection();
        uconnection.setUseCaches(true);
        
		bis = uconnection.getInputStream();
		baf = new ByteArrayBuffer(estimated_size);
		baf.clear();
		int current = 0;
		while ((current = bis.read()) != -1) {
			baf.append((byte) current);
		}
		bis.close();
    	last_adress = adress;
        return baf;
    	}else{
    		return baf;
    	}
    }
    
    public  String decodeURL(ByteArrayBuffer baf) 
    {
        // Decodes as UTF-8, whereas the image parser uses gb2312.
        return EncodingUtils.getString(baf.toByteArray(), "UTF-8");
    }

}

/*
 * Fetches the dictionary packs for the app's language code from a JSON endpoint on a background
 * task and lists them, with a download button on each row. The flow runs onCreate → loadPacks →
 * PackFetchTask, which shows a progress dialog, fetches and parses → showPacks, which sets the
 * adapter and registers this activity as a download listener in DictBoxApp. A button click starts
 * a download through DictBoxApp. Progress callbacks redraw the matching row. A successful finish
 * reloads dictionaries and closes the screen; a failure shows an error dialog. The back key is
 * consumed until a download succeeds.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictRecord;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.DownloadTask;
import com.dalvifen.dictboxxth.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadDictsPackActivity extends BaseActivity implements DownloadTask.DownloadListener {
	ListView packList;
	DictRecord[] packs;
	/**
	 * Set from the last finished download. It controls the back key and the "installed" label on
	 * rows that have no task.
	 */
	boolean downloadOk;
	PackAdapter packAdapter;
	private PackFetchTask packFetchTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.fragment_dicts_of_lang);
		packList = (ListView) findViewById(R.id.listViewDicts);
		downloadOk = false;
		
		
        loadPacks();
		
	}
	
	/**
	 * Creates a new task on each call, because an AsyncTask runs only once. This is what lets "Try
	 * Again" call this again.
	 */
	private void loadPacks() {
		String lang=DictBoxApp.getInstance().getLanguageCode();
        packFetchTask = new PackFetchTask();
        ApiUtils.executeTask(packFetchTask, new String[]{lang});
	}
	
	/**
	 * Redraws only the row whose record name matches the task name. packs is assigned in showPacks
	 * before the listener is registered.
	 */
	@Override
    public void onDownloadProgress(DownloadTask task, int progress) {
    	for( DictRecord di:packs){
    		if(di.name.equals(task.name)){
    			ApiUtils.refreshListItem(packList, di);
    			break;
    		}
    	}
    }
    
    @Override
    public void onDownloadFinished(DownloadTask task, boolean success) {
    	// Redraws every row, so after a success any row without a running task shows the installed
    	// label.
    	downloadOk = success;
    	packAdapter.notifyDataSetChanged();
    	
    	if(success)
    	{
    		// Clears the dictionary states and reloads from the extra dictionaries folder before
    		// closing.
    		DictionaryManager.getInstance().clearDictStates();
    		String extraDir = DictionaryManager.extraDictsDir();
    		DictionaryManager.getInstance().loadDicts(extraDir, true);
    		
    		finish();
    	}
    	else
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle("Error");
    		builder.setMessage("Downloading failed. Check your internet connection.");
    		 
        	builder.setCancelable(true);
    		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		// The OK button only closes the dialog. No retry is offered here.
    		public void onClick(DialogInterface dialog, int which) {	
                }
    		});	
    		
    		AlertDialog alertDialog = builder.create();
    		alertDialog.show();    		
    	}
    	
    	
    }
    
    @Override
    protected void onDestroy() {
    	// Unregisters the listener so DictBoxApp stops calling back into this activity. A progress
    	// dialog that is still showing is dismissed.
    	DictBoxApp.getInstance().removeDownloadListener(this);
    	if (packFetchTask != null && packFetchTask.progressDialog != null
    			&& packFetchTask.progressDialog.isShowing())
    		packFetchTask.progressDialog.dismiss();
    	super.onDestroy();
    	
    	
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key and shows a toast until a download succeeds. The action bar Up
        // button calls onBackPressed directly, so it does not pass through this check.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && downloadOk == false)
        {
        	Toast.makeText(this, "No dictionaries available. Download the package first.", Toast.LENGTH_LONG).show();        	
        	return true;
        } 

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	switch(item.getItemId())
    	{
    		case android.R.id.home:
    			onBackPressed();
    			break;
    		default:
    			return super.onOptionsItemSelected(item);    			
    	}
    	
    	return true;
    }
    
    
    /**
     * Draws one row per pack. It keeps its own reference to the array it was given.
     */
    public class PackAdapter extends ArrayAdapter {
        protected LayoutInflater inflater;
        int layoutRes;
        DictRecord[] packs;
        Context context;

        public PackAdapter(Context context, int resource, DictRecord[] packs) {
            super(context, resource, packs);
            this.packs = packs;
            this.layoutRes = resource;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

       
        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            // Reuses a recycled row when one is passed in, so every field below is set again for
            // each position.
            if (view == null) {
                view = inflater.inflate(layoutRes, viewgroup, false);
            }
            final DictRecord di = packs[i];
            String	title = di.description;
			
			final TextView tvTitle = (TextView) view.findViewById(R.id.textView);
			tvTitle.setText(title);			
			tvTitle.setTag(di);  		
  		
			// A running task for this record decides the label and disables the button. Without
			// one, the label depends on downloadOk.
			DownloadTask task = DictBoxApp.getInstance().findDownloadTask(di.name);
			
			
					
			final Button btnDownload = (Button) view.findViewById(R.id.buttonDownload);
							
			btnDownload.setText(getString(R.string.text_download));
			btnDownload.setEnabled(true);
            if(task != null)
            {            
                // While task.progress is below 1 the button shows task.percent followed by "%";
                // otherwise it shows the installing text.
                if(task.progress<1){
                	btnDownload.setText(task.percent+"%");
                }else{
                	btnDownload.setText(getString(R.string.text_installing));
                }
            	
            	btnDownload.setEnabled(false);            	
            }            
            else if(downloadOk)
            {
            	btnDownload.setText(getString(R.string.text_instaled));
            	btnDownload.setEnabled(false);
            }
            
			// The position is stored on the button and read back in the click handler to pick the
			// record.
			btnDownload.setTag(i);			
			
			btnDownload.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
					
					final Button btn = (Button)v;
					
					// Clicking an "installed" button only relabels it as redownload. The next
					// click no longer matches this text and starts a download.
					if(btn.getText().equals( getString(R.string.text_instaled)))
					{
						btn.setText(getString(R.string.text_redownload));
						return;
					}
					
					// Disabled right away so a second tap cannot start the same download twice
					// before the row is redrawn.
					v.setEnabled(false);
										
					int position = ((Integer)v.getTag()).intValue();					
					final DictRecord di = packs[position];
					
					Log.v("", "di: " + di.name);
					startDownload(di);
					

					
					btn.setText(getString(R.string.text_starting));					
                }
            });
            
             
            return view;
        }
    }
    
    /**
     * Stores the packs before registering the listener, so progress callbacks always find a
     * non-null array.
     */
    public void showPacks(final DictRecord[] packs, final boolean networkAvailable)
	{
        this.packs = packs;

        packAdapter = new PackAdapter(this, R.layout.listview_item_dict_download, packs);
        packList.setAdapter(packAdapter);
        DictBoxApp.getInstance().addDownloadListener(this);

    }
    
    public void startDownload(DictRecord record)
	{
		DictBoxApp.getInstance().startDownload(record.name, false);
	}

	
	/**
	 * Returns "success" after parsing, "fail" when the response has no packs, or null on any
	 * exception. It fills its own packs array, which onPostExecute hands to showPacks.
	 */
	private class PackFetchTask extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;
        DictRecord[] packs;

        String lang;
        @Override
        protected String doInBackground(String... lang) {    		
        	this.lang = lang[0];
        	
    		String query = String.format("/dictboxapp/dict_packs.json?&lang=%s", this.lang);
    		
    		String url = ApiUtils.buildUrl(query);
    		
            try {
            	String response = ApiUtils.fetchBodySafe(url);
                JSONObject jobj = new JSONObject(response);
                // optString returns an empty string when the key is missing, which leads to
                // "fail". An array value comes back as its JSON text and is parsed again below.
                String temp = jobj.optString("packs");		
                
                Log.d("text", "get Package :" + response);
                if (temp==null || temp.equals("")) {
                    return "fail";
                }

                JSONArray packArray = new JSONArray(temp);
                packs = new DictRecord[packArray.length()];
               
                for (int i = 0;  i < packArray.length(); i++) {
                	DictRecord di = new DictRecord();
                	
                	JSONObject jpack = packArray.getJSONObject(i);
                	
                	// getString throws when "title" or "url" is missing. The catch below turns
                	// that into null, which is treated the same as a network failure.
                	di.description = jpack.getString("title");
                    di.name = jpack.getString("url");

                    packs[i] = di;
                }

                return "success";
               
            } catch (Exception e) {
               // Any failure, whether fetching, parsing or a missing field, ends here as null.
               return null;
            }
    		
    		
        }

        @Override
        protected void onPostExecute(String result) {
        	// progressDialog is set in onPreExecute on the UI thread before the background work
        	// runs, so it is not null here.
        	if (progressDialog.isShowing())
        		progressDialog.dismiss();

            // Both "fail" and null lead to the error dialog.
            if (result!=null && result.equals("success")) {
                showPacks(packs, true);
            } else {
            	// No dialog is shown once the activity is finishing.
            	if(isFinishing() == false)
            	{
	            	AlertDialog.Builder builder = new AlertDialog.Builder(DownloadDictsPackActivity.this);
	            	builder.setTitle("Error");
	        		builder.setMessage("Can't connect to server. It requires internet connection to download dictionaries.");
	        		
	            	builder.setCancelable(true);
	        		// Retries with a new task, which shows its own progress dialog again.
	        		builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {	        			
	        			loadPacks();
	                    }
	        		});
	        				
	        		
	        		// Overrides the earlier setCancelable(true), so only the "Try Again" button
	        		// closes this dialog.
	        		builder.setCancelable(false);
	        		
	        		AlertDialog alertDialog = builder.create();
	        		alertDialog.show();           		
            	}
            }

        }

        /**
         * Shows a cancellable progress dialog. Cancelling it only hides the dialog, because no
         * cancel listener stops the task.
         */
        protected void onPreExecute() {
        	progressDialog = ProgressDialog.show(DownloadDictsPackActivity.this,
                    "Loading...", "Please wait...");
        	progressDialog.setCancelable(true);

            super.onPreExecute();
        }
    }
	
}

/*
 * Shows a list of languages fetched from the server and passes the chosen language code to the
 * hosting activity. onCreateView starts LoadLanguagesTask once per fragment instance. The task
 * shows a progress dialog, fetches the JSON body in the background, parses it into LangItem
 * objects and passes them to showLanguages, which builds the adapter. Tapping a row sends that
 * item's code to the listener and pops the fragment off the back stack. onDestroy cancels the task
 * and closes any dialog still showing.
 */
package com.dalvifen.dictbox;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.adapter.SimpleRowAdapter;

import com.dalvifen.dictboxxth.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class DictsFragment extends Fragment {
	private ListView listView;
	private SimpleRowAdapter adapter;
	private DictSelectListener listener;
	ProgressDialog progressDialog;
	LoadLanguagesTask loadTask;
	/**
	 * Skips the update when the fragment has no activity. The adapter is kept in a field so that a
	 * recreated view can attach it again.
	 */
	public void showLanguages(LangItem[] langs) {
		if (getActivity()!=null)
		{
		    adapter = new SimpleRowAdapter(getActivity(), R.layout.listview_item_simplerow, langs);
		    listView.setAdapter(adapter);
		}

	}

	public DictsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		getActivity().setTitle(getString(R.string.activity_dict_langs));
		// The hosting activity must implement DictSelectListener and must also be a
		// DictsManagerActivity. Otherwise these casts throw ClassCastException.
		setListener((DictSelectListener) getActivity());
		View rootView = inflater.inflate(R.layout.fragment_dicts, container,
				false);

		listView = (ListView) rootView.findViewById(R.id.listViewDicts);
		((DictsManagerActivity) getActivity()).menuResId = R.menu.empty_menu;
		getActivity().supportInvalidateOptionsMenu();
		 // When the view is recreated on the same fragment instance, the task is not started
		 // again. The adapter already built is attached again, or, if the task is still running,
		 // showLanguages attaches one when it finishes.
		 if (loadTask == null){
		 loadTask = new LoadLanguagesTask();
		 loadTask.execute();
		 } else if (adapter != null) {
		 listView.setAdapter(adapter);
		 }

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {

				LangItem itm = (LangItem) a.getItemAtPosition(position);
				Log.v("", "itm: " + itm.code);
				// With no listener the tap does nothing and the fragment stays on screen.
				if (listener != null) {
					listener.onDictSelected(itm.code);
					getFragmentManager().popBackStack();
				}
			}
		});
		return rootView;

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the task stops onPostExecute from running, so nothing is updated on
		// a dead fragment.
		if (loadTask != null) {			
			loadTask.cancel(true);
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			
		}

	}
	public void setListener(DictSelectListener listener) {
		this.listener = listener;
	}

	public interface DictSelectListener {
		public void onDictSelected(String code);
	}
	public class LoadLanguagesTask extends AsyncTask<Void, Void, String> {
	 	/**
	 	 * Runs on the background thread. Any failure gives null, which onPostExecute then handles
	 	 * as a connection failure.
	 	 */
	 	@Override
	 	protected String doInBackground(Void... params) {
		 		String langsUrl = DictBoxApp.getLangsWithOfflineDictsUrl();
		 
			 		try {
			 			String json=ApiUtils.fetchBodySafe(langsUrl);
				 			return json;
			 		} catch (Exception e) {
			 			 		e.printStackTrace();
			 		}
		 		return null;
		 	}
		 
		 	@Override
		 	protected void onPostExecute(String json) {
		 		super.onPostExecute(json);
		 		// progressDialog is set in onPreExecute, which always runs on the main thread
		 		// before this method.
		 		progressDialog.dismiss();

		 		try {
			 			// Expects an array of objects, each with the string keys id, english-name
			 			// and native-name. A missing key or an element that is not an object
			 			// throws into the catch, so one bad element discards the whole list.
			 			JSONArray langsArray = new JSONArray(json);

			 			LangItem[] items= new LangItem[langsArray.length()];
			 			for (int i = 0; i < langsArray.length(); i++)
			 			{
				 				 JSONObject langObject = (JSONObject) langsArray.get(i);
				 				 LangItem langItem=new LangItem();
				 				 langItem.code=langObject.getString("id");
				 				 langItem.englishName=langObject.getString("english-name");
				 				 langItem.nativeName=langObject.getString("native-name");
				 				 items[i]=langItem;
			 			}
			 			showLanguages(items);		 			 
			 		} catch (Exception e) {
			 			e.printStackTrace();
			 			showLanguages(new LangItem[0]);		 			 
			 			ApiUtils.showMessageDialog(getActivity(),null, getString(R.string.msg_connect_fail));
		
		 		}
		 
		 	}

		@Override
	 	protected void onPreExecute() {
		    // The user can dismiss the dialog while the task keeps running. onPostExecute
		    // dismisses it again when the task finishes.
		    progressDialog = ProgressDialog.show(getActivity(), getString(R.string.text_loading), getString(R.string.text_please_wait));
		    progressDialog.setCancelable(true);
		 		super.onPreExecute();
		 	}
	 
	 }

}

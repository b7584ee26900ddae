/*
 * Lists the languages whose offline dictionaries can be downloaded, shows each one's install
 * state, and starts or deletes them. onCreateView starts LoadDictItemsTask, which builds the
 * DictItem list in the background; onPostExecute passes it as an array to showDictItems, which
 * wraps it in a new DictAdapter. getView draws each row from OfflineDictManager's current state
 * and attaches a DownloadButtonListener to the row's image. Between onStart and onStop the
 * fragment is registered with OfflineDictManager, so onStateChanged redraws the rows as downloads
 * progress.
 */
package app.flashcard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.translate.DictLanguages;
import app.translate.DownloadRequest;
import model.RemoteModelManager;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.OfflineDictManager;
import com.dalvifen.dictboxxth.R;

import java.util.ArrayList;
import java.util.List;

public class DictDownloadFragment extends Fragment implements
		OfflineDictManager.DownloadListener {
	/**
	 * Row adapter over a fixed DictItem array; items is read directly by DownloadButtonListener to
	 * resolve a tapped position.
	 */
	public class DictAdapter extends ArrayAdapter {
		Context context;
		DictItem[] items;
		int layoutRes;

		public DictAdapter(Context context, int layoutResourceId, DictItem[] items) {
			super(context, layoutResourceId, items);

			this.items = items;
			this.layoutRes = layoutResourceId;
			this.context = context;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so a view is inflated only when none is passed in.
			if (convertView == null) {
				// Needs the context to be an Activity; showDictItems passes getActivity().
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				convertView = inflater.inflate(layoutRes, parent, false);
			}

			DictItem item = items[position];
			String label = item.label;

			TextView textView = (TextView) convertView
					.findViewById(R.id.textView);

			textView.setText(label);
			textView.setTag(item);

			ProgressBar progressBar = (ProgressBar) convertView
					.findViewById(R.id.circle_view);
			ImageView imgView = (ImageView) convertView
					.findViewById(R.id.imgDownload);
			Button textViewIndicator = (Button) convertView
					.findViewById(R.id.buttonDownload);
			// Every bind first resets the row to the "download" look, because a recycled row may
			// still show another item's state.
			textViewIndicator.setText(getString(R.string.text_download));
			imgView.setImageResource(R.drawable.ic_action_download_dict);
			progressBar.setVisibility(View.GONE);

			textViewIndicator.setEnabled(true);
			imgView.setEnabled(true);

			// Downloading is checked before installed, so an item that is in progress shows the
			// spinner, with both controls disabled to block a second tap.
			if (OfflineDictManager.getInstance().isDownloading(item.code)) {
				textViewIndicator
						.setText(getString(R.string.text_installing));
				progressBar.setVisibility(View.VISIBLE);
				imgView.setImageResource(R.drawable.ic_action_download_stop);
				textViewIndicator.setEnabled(false);
				imgView.setEnabled(false);
			} else if (OfflineDictManager.getInstance().isInstalled(item.code)) {
				textViewIndicator
						.setText(getString(R.string.text_instaled));
				imgView.setImageResource(R.drawable.ic_action_download_done);
			}

			// The position tag is what DownloadButtonListener uses to look the item up in items.
			textViewIndicator.setTag(Integer.valueOf(position));
			imgView.setTag(Integer.valueOf(position));

			// A fresh listener is bound each time, so it always holds this row's current button
			// and progress bar.
			imgView.setOnClickListener(new DownloadButtonListener(DictDownloadFragment.this,
					(DictAdapter) this, (Button) textViewIndicator, (DictItem) item,
					(ProgressBar) progressBar));

			return convertView;
		}

	}

	DictAdapter adapter;

	ProgressDialog progressDialog;

	LoadDictItemsTask loadTask;

	/**
	 * One list entry; rank is -1 except for the device language, which carries
	 * OfflineDictManager's support index.
	 */
	class DictItem {
		public String code;
		public String label;
		public Integer rank;

		public DictItem(String rawCode, String label, Integer rank) {
			this.code = rawCode;
			this.label = label;
			this.rank = rank;
		}
	}

	ListView dictListView;
	DictItem[] dictItems;

	/**
	 * Blocks the screen with a non-cancelable dialog while the model is removed. On success the
	 * code is dropped from OfflineDictManager's installed set and the list redraws, so the row
	 * returns to "download". On failure only the dialog closes and the row keeps its installed
	 * state. This dialog is a local, not the field, so onDestroy does not dismiss it.
	 */
	final void deleteDictionary(final String code) {
		ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
				getString(R.string.text_deleting), getString(R.string.text_please_wait));
		progressDialog.setCancelable(false);

		RemoteModelManager.getInstance()
				.deleteDownloadedModel(new DownloadRequest.DownloadRequestBuilder(code).build())
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void aVoid) {
						OfflineDictManager.getInstance().removeInstalled(code);
						adapter.notifyDataSetChanged();
						progressDialog.dismiss();
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(java.lang.Exception e) {
						progressDialog.dismiss();
					}
				});

	}

	/**
	 * Returns without changes when the fragment is detached, because the adapter needs the
	 * Activity; otherwise each call replaces the adapter.
	 */
	public void showDictItems(DictItem[] items, boolean init) {
		if(getActivity() == null){
			return;
		}
		dictItems = items;
		adapter = new DictAdapter(getActivity(),
				R.layout.listview_item_dict_offline_download, dictItems);
		dictListView.setAdapter(adapter);
	}

	public class LoadDictItemsTask extends AsyncTask<String, Void, String> {

		List loadedItems;

		/**
		 * If the device language is not English and checkSupportIndex finds it (not -1), the list
		 * holds just English and that language. Otherwise it holds every code from DictLanguages
		 * with rank -1. The result is left in loadedItems, and null is returned.
		 */
		@Override
		protected String doInBackground(String... urls) {
			loadedItems = new ArrayList<>();
			DictItem dictItem;
			boolean isEnglish = DictBoxApp.getInstance().getLanguageCode().equals("en");
			int rank = OfflineDictManager.getInstance().checkSupportIndex(
					DictBoxApp.getInstance().getLanguageCode());
			Integer index = -1;
			if (!isEnglish && rank != -1) {
				String enLanguageLabel = ApiUtils
						.getLocalizedDisplayName("en");
				dictItem = new DictItem("en", enLanguageLabel, index);
				loadedItems.add(dictItem);
				String languageCode = DictBoxApp.getInstance().getLanguageCode();
				String languageLabel = ApiUtils
						.getLocalizedDisplayName(languageCode);
				dictItem = new DictItem(languageCode, languageLabel, rank);
				loadedItems.add(dictItem);
			} else {
				List arrLangs = DictLanguages.getCodes();
				for (Object rawCode : arrLangs) {
					String languageLabel = ApiUtils
							.getLocalizedDisplayName((String) rawCode);
					dictItem = new DictItem((String) rawCode, languageLabel, index);
					loadedItems.add(dictItem);
				}
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(),
					getString(R.string.text_loading), getString(R.string.text_please_wait));
			progressDialog.setCancelable(true);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Copies the raw List into the array form the adapter takes.
			DictItem[] items = new DictItem[loadedItems.size()];
			for (int i = 0; i < loadedItems.size(); i++) {
				items[i] = (DictItem) loadedItems.get(i);
			}
			showDictItems(items, true);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_dicts_of_lang, container,
				false);
		dictListView = (ListView) v.findViewById(R.id.listViewDicts);
		// show loading
		loadTask = new LoadDictItemsTask();
		// Runs on every view creation, so a recreated view reloads the list from scratch.
		loadTask.execute();
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) makes AsyncTask skip onPostExecute, so a finished load cannot touch a
		// destroyed fragment's list.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with removeListener in onStop, so callbacks only arrive while the fragment is
		// started.
		OfflineDictManager.getInstance().addListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		OfflineDictManager.getInstance().removeListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onDownloadSuccess(String code) {

	}

	/**
	 * Only asks the manager to start; the row shows progress through isDownloading on the next
	 * redraw.
	 */
	public void downloadDictionary(DictItem dict) {

		OfflineDictManager.getInstance().downloadDict(dict.code);
	}

	@Override
	public void onStateChanged() {

		// the list may still be loading when a state change arrives
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onDownloadFailure(String code) {
	}

}

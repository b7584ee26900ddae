/*
 * Lists the installed dictionaries in a drag-and-drop list where the user can reorder them, switch
 * each one on or off, and delete local ones. onCreateView sets the host activity's title and menu,
 * wires the DragSortListView, and calls loadDicts, which wraps the DictionaryManager's list in a
 * DictAdapter. A drop moves the item in the adapter and then in the manager by the same two
 * indices, so both orders stay aligned. A confirmed delete goes to the manager and rebuilds the
 * adapter, and preferences are saved each time the fragment pauses.
 */
package com.dalvifen.dictbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.dalvifen.dictboxxth.R;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;

import java.util.List;

public class DictsManagerFragment extends Fragment {

	DictAdapter adapter;

	DragSortListView listView;


	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// from and to are list positions. Removing and then inserting gives the final order,
			// for example from 0 to 2 on [A,B,C] gives [B,C,A]. The same pair is then passed to
			// moveDict so the manager's order matches the adapter's.
			AbstractDict item = (AbstractDict) adapter.getItem(from);
			adapter.remove(item);
			adapter.insert(item, to);
			DictionaryManager.getInstance().moveDict(from, to);
		}
	};

	private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
		
		}
	};

	private DragSortListView.ConfirmRemoveListener confirmRemoveListener = new DragSortListView.ConfirmRemoveListener() {
		@Override
		public void confirmRemove(int which) {

		}
	};

	/**
	 * Builds a new adapter on every call and replaces the previous one, which is how the list is
	 * refreshed after a delete. listView must already be assigned, so this works only after
	 * onCreateView.
	 */
	public void loadDicts() {

		// A copy: drop moves the adapter's list and then the manager's own, once each.
		List items = DictionaryManager.getInstance().getDictList();
		adapter = new DictAdapter(getActivity(),
				R.layout.listview_item_dict, items);

		listView.setAdapter(adapter);
	}

	public DictsManagerFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		DictBoxApp.logEvent("dicts_fragment_create", 1.0);
		// The cast requires the host to be a DictsManagerActivity, otherwise it throws
		// ClassCastException. menuResId is set before supportInvalidateOptionsMenu so that the
		// rebuilt menu uses it.
		DictsManagerActivity parentActivity = (DictsManagerActivity)this.getActivity();
		
		this.getActivity().setTitle(this.getString(R.string.installed_dicts));
		parentActivity.menuResId = R.menu.activity_dicts_manager;
	    parentActivity.supportInvalidateOptionsMenu();
	     
	    View view = inflater.inflate(R.layout.fragment_dicts_new, container, false);
		
		listView = (DragSortListView) view.findViewById(R.id.dragSortListView);

		SimpleFloatViewManager dh = new SimpleFloatViewManager(listView);
		// 0 is a fully transparent ARGB color, so the dragged row floats with no background.
		dh.setBackgroundColor(0);
		listView.setFloatViewManager(dh);
		listView.setDropListener(dropListener);
		listView.setRemoveListener(removeListener);
		listView.setConfirmRemoveListener(confirmRemoveListener);

		
		
		// Called only after listView is assigned and its listeners are attached, because loadDicts
		// sets the adapter on it.
		loadDicts();
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		DictBoxApp.savePreferences();
    
	}
	
	/**
	 * ArrayAdapter keeps the very list it is given. items therefore points at the same list that
	 * remove and insert change during a drop, and getView reads the reordered data.
	 */
	public class DictAdapter extends ArrayAdapter {

		List items = null;

		int itemLayout;

		/**
		 * Must be an Activity, because getView casts it to one to get a LayoutInflater.
		 */
		Context context;

		public DictAdapter(Context context, int itemLayoutId, List objects) {
			super(context, itemLayoutId, objects);
			items = objects;
			itemLayout = itemLayoutId;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// Inflates only when no recycled row is passed in. A reused row keeps the views and
			// listeners from its previous position.
			if (null == view)       {				
				LayoutInflater li = ((Activity) context).getLayoutInflater();
				view = li.inflate(itemLayout, parent, false);
			}
			final AbstractDict info = (AbstractDict) items.get(position);

		

			TextView title = (TextView) view.findViewById(R.id.textView);

			title.setText(info.l());
			title.setTag(info.n());
			

			SwitchCompat flag = (SwitchCompat) view
					.findViewById(R.id.switchButton);
			// A recycled row still holds the listener bound to its previous dictionary. Clearing
			// it first stops the setChecked calls below from changing that other dictionary's
			// disabled state.
			flag.setOnCheckedChangeListener(null);
			flag.setChecked(false);

			// The switch shows the inverse of isDisabled, and the listener writes the inverse back,
			// so checked means enabled.
			flag.setChecked(!info.isDisabled());

			flag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					info.setDisabled(!isChecked);

				}

			});
			
			ImageButton buttonDelete = (ImageButton) view.findViewById(R.id.buttonDelete);
			// Remote dictionaries and the one whose n() is "notedict" get no delete button.
			// INVISIBLE keeps the button's space, so rows stay aligned. The else branch is needed
			// because a recycled row may still be invisible from an earlier position.
			if(info.isRemote() || info.n().equals("notedict")) {
				buttonDelete.setVisibility(View.INVISIBLE);
			}
			else {
				buttonDelete.setVisibility(View.VISIBLE);
			}
			
			// The final info captured here ties the dialog to this row's dictionary. The listener
			// is replaced on every bind, so a recycled row never deletes a stale entry.
			buttonDelete.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                	    @Override
                	    public void onClick(DialogInterface dialog, int which) {
                	        switch (which) {
                	        case DialogInterface.BUTTON_POSITIVE:
                	            //Yes button clicked
                	        	// delete dict
                	        	DictionaryManager.getInstance().deleteDict(info.n());
                	        	// Rebuilds the adapter from the manager so the deleted dictionary
                	        	// leaves the list.
                	        	loadDicts();
                	            break;

                	        case DialogInterface.BUTTON_NEGATIVE:
                	            //No button clicked
                	            break;
                	        }
                	    }
                	};

                	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                	// The message is the localized prefix, then the dictionary title, then a
                	// closing "'?".
                	builder.setMessage(getString(R.string.msg_confirm_delete_items)+info.l()+"'?").setPositiveButton(getString(R.string.yes), dialogClickListener)
                	    .setNegativeButton(getString(R.string.no), dialogClickListener).show();
                	}
            });

			return view;
		}


	}
}

/*
 * Lets the user reorder and delete saved bookmarks, which are kept as a JSON array in the app
 * preferences under PrefKeys.BOOKMARKS. Every resume rebuilds Bookmark objects from that array
 * into a fresh ReorderAdapter, which the DragSortListView shows. Dragging, swipe removal and the
 * Delete button all change the adapter first and then call saveOrder, which writes the adapter's
 * current order back. Each Bookmark's checked flag holds its checkbox state, and
 * updateDeleteVisibility counts those flags to show or hide Delete. Only loadItems in onResume
 * assigns adapter, so every listener and click handler relies on onResume having run first.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.Bookmark;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictboxxth.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReOrderActivity extends BaseActivity  implements View.OnClickListener{

    String logTag = "ReOrderActivity";

    DragSortListView listView;

    /**
     * Holds the array last read from preferences. saveOrder builds and stores a new array and
     * never edits this one.
     */
    JSONArray orderArray;
    ReorderAdapter adapter;
    TextView renameButton;
    TextView deleteButton;

    /**
     * Makes a new adapter on every call, so checked flags from the old adapter are lost. Delete
     * visibility is recounted for the new adapter.
     */
    private void loadItems() {
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        orderArray = loadSavedOrder();
        for (int i=0; i < orderArray.length(); i++)
        {
            // Entries are expected to be JSON objects, and each one becomes a Bookmark in the
            // stored order.
            JSONObject json = (JSONObject)orderArray.opt(i);
            Bookmark bookmark = new Bookmark(json);
            bookmarks.add(bookmark);
        }

        adapter = new ReorderAdapter(bookmarks);
        listView.setAdapter(adapter);
        updateDeleteVisibility();
    }


    /**
     * Called after every checkbox change. Delete is shown when at least one bookmark is checked
     * and hidden when none is; one or several checked items give the same result.
     */
    public void updateDeleteVisibility()
    {
        int count = 0;
        for (int i = 0; i<adapter.getCount(); i++)
        {
            Bookmark bm =(Bookmark) adapter.getItem(i);
            if (bm.checked) count++;
        }

        if (count==1)
        {
            deleteButton.setVisibility(View.VISIBLE);
        }
        else if (count>1)
        {
            deleteButton.setVisibility(View.VISIBLE);
        }
        else{
            deleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Only Delete has a branch here. Rename is registered in onCreate but stays hidden.
        if (view.getId() == R.id.tv_Delete) {

            // Joins the checked titles with commas for the prompt; for example, checked "cat" and
            // "dog" give "cat,dog". A comma is added only before the second and later titles.
            String list = "";
            for (int i = 0; i<adapter.getCount(); i++)
            {
                Bookmark bm =(Bookmark) adapter.getItem(i);
                if (bm.checked)
                {
                    if (!list.equals(""))
                    {
                        list += ",";
                    }
                    list += bm.title;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage( getString(R.string.msg_confirm_delete_items) + list + "'?")
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Deletion happens only on Yes. No or cancelling the dialog leaves the
                            // selection as it was.
                            deleteSelected();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Lets ArrayAdapter inflate listview_item_reorder and fill tv_word, then rebinds the title
     * itself and ties the row's checkbox to that Bookmark's checked flag.
     */
    private class ReorderAdapter extends ArrayAdapter<Bookmark> {

        public ReorderAdapter(List<Bookmark> items) {
            super(ReOrderActivity.this, R.layout.listview_item_reorder, R.id.tv_word, items);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // A freshly inflated row gets its view holder; recycled rows already carry one
            if (view != convertView && view != null) {
                ReorderViewHolder newHolder = new ReorderViewHolder();

                newHolder.title = (TextView) view.findViewById(R.id.tv_word);
                newHolder.checkBox = (CheckBox) view.findViewById(R.id.checkBoxSelection);

                view.setTag(newHolder);
            }
            ReorderViewHolder viewHolder = (ReorderViewHolder) view.getTag();
            final Bookmark bookmark = getItem(position);
            viewHolder.title.setText(bookmark.title);
            // The old listener is cleared before setChecked. Without this, restoring a recycled
            // row's checkbox would fire the listener of the bookmark previously shown in that row
            // and overwrite its flag.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(bookmark.checked);

            // Each bind adds a new listener that captures this row's bookmark. A toggle stores the
            // new state and then recounts for the Delete button.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    bookmark.checked = b;
                    updateDeleteVisibility();
                }
            });

            return view;
        }

        private class ReorderViewHolder {
            public CheckBox checkBox;
            public TextView title;
        }
    }

    private DragSortListView.DropListener dropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Moves the bookmark at index from to index to. For [A,B,C] with from 0 and to
                    // 2, removing A gives [B,C] and inserting at 2 gives [B,C,A]. The new order is
                    // saved at once.
                    Bookmark item = adapter.getItem(from);

                    adapter.remove(item);
                    adapter.insert(item, to);
                    saveOrder();
                }
            };

    private DragSortListView.RemoveListener removeListener =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    // Removes the bookmark at the given position and saves the remaining order at
                    // once.
                    Bookmark bookmark = adapter.getItem(which);
                    adapter.remove(bookmark);
                    saveOrder();
                }
            };

    private DragSortListView.ConfirmRemoveListener confirmRemoveListener =
            new DragSortListView.ConfirmRemoveListener() {

                // Asks for confirmation using the title at the given position. On Yes it passes
                // that same position to listView.removeItem; on No nothing changes.
                public void confirmRemove(final int which) {
                    AlertDialog.Builder builder = new AlertDialog.Builder( ReOrderActivity.this);
                    builder.setMessage( getString(R.string.msg_confirm_delete_items) + adapter.getItem(which).title + "'?")
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    listView.removeItem(which);
                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                }
            };

    boolean modified = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reorderlistview);
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        renameButton = (TextView)findViewById(R.id.tv_Rename);
        deleteButton  = (TextView)findViewById(R.id.tv_Delete);

        // Rename and Delete start hidden. Delete appears only through updateDeleteVisibility, and
        // Export is hidden with no listener.
        renameButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);

        renameButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        TextView exportButton  = (TextView)findViewById(R.id.tv_Export);
        exportButton.setVisibility(View.GONE);

        listView = (DragSortListView)findViewById(R.id.dragSortListView);

        // The float view manager is built for this list and attached before the drop, remove and
        // confirm listeners are registered.
        com.mobeta.android.dslv.SimpleFloatViewManager floatManager = new com.mobeta.android.dslv.SimpleFloatViewManager(listView);
        floatManager.setBackgroundColor(Color.TRANSPARENT);
        listView.setFloatViewManager(floatManager);

        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);
        listView.setConfirmRemoveListener(confirmRemoveListener);


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_dicts_manager, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (item.getItemId() == R.id.action_add) {
            startActivity(new Intent(this, WebDictsLangActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
      // Reloads on every resume, so the list always matches what preferences hold at that moment,
      // including after returning from another screen.
      loadItems();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // saveOrder only calls put on the preferences object and never calls savePreferences. This
        // is where the shown code saves preferences after edits.
        DictBoxApp.getInstance().adsDisabled = true;
        DictBoxApp.savePreferences();
    }



    public void deleteSelected() {
        // i advances only when the current item is kept, because after a removal the next item
        // moves into index i. For [A✓,B✓,C]: A is removed at 0, B moves to 0 and is removed, C is
        // kept, i becomes 1 and the loop ends.
        int i = 0;
        while ((i < adapter.getCount())) {
            Bookmark bookmark = adapter.getItem(i);
            if (bookmark.checked) {
                adapter.remove(bookmark);
                continue;
            }
            i++;
        }

        // Saves once, after all checked items are gone.
        saveOrder();

        // Both buttons are hidden because no checked items remain.
        renameButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
    }



    /**
     * Returns the stored array, or an empty array if the lookup throws for any reason. loadItems
     * therefore always gets an array to loop over.
     */
    public JSONArray loadSavedOrder() {
        try {
            JSONArray orderArray = DictBoxApp.getPreferences().getJSONArray(PrefKeys.BOOKMARKS);
            return orderArray;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new JSONArray();
    }

    public void saveOrder()
    {
        // Rebuilds the array from each bookmark's json in adapter order. An empty adapter stores
        // an empty array.
        JSONArray orderArray = new JSONArray();
        int i=0;
        while(i< adapter.getCount()) {
            Bookmark bookmark = adapter.getItem(i);
            orderArray.put(bookmark.json);
            i++;
        }
        try {
            DictBoxApp.getPreferences().put(PrefKeys.BOOKMARKS, orderArray);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // Sets the same flag that onStop sets, after every save.
        DictBoxApp.getInstance().adsDisabled = true;
    }


}

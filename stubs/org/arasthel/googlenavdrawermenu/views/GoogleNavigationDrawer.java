// Stand-in for the GoogleNavigationDrawer library (not served): a DrawerLayout whose left drawer is a list; own code.
package org.arasthel.googlenavdrawermenu.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import drawer.AppListItem;

/**
 * The layout's first child is the content; the menu is a list added as the left drawer. A tap on
 * a row hands its AppListItem to the listener and closes the drawer.
 */
public class GoogleNavigationDrawer extends DrawerLayout {

    public interface OnNavigationSectionSelected {
        void onItemSelected(AppListItem item);

        void onSectionSelected(View view, int position, long id);
    }

    private final ListView menuList;
    private OnNavigationSectionSelected listener;

    public GoogleNavigationDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        menuList = new ListView(context);
        TypedValue background = new TypedValue(); // the theme's, light or dark
        context.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        menuList.setBackgroundColor(background.data);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener == null)
                    return;
                Object item = parent.getItemAtPosition(position);
                if (item instanceof AppListItem)
                    listener.onItemSelected((AppListItem) item);
                listener.onSectionSelected(view, position, id);
                closeDrawerMenu();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int width = (int) (280 * getResources().getDisplayMetrics().density);
        addView(menuList, new DrawerLayout.LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.START));
    }

    public void setOnNavigationSectionSelected(OnNavigationSectionSelected listener) {
        this.listener = listener;
    }

    public void setCustomAdapter(ListAdapter adapter) {
        menuList.setAdapter(adapter);
    }

    public ListView getMenuList() {
        return menuList;
    }

    public boolean isDrawerMenuOpen() {
        return isDrawerOpen(menuList);
    }

    public void openDrawerMenu() {
        openDrawer(menuList);
    }

    public void closeDrawerMenu() {
        closeDrawer(menuList);
    }
}

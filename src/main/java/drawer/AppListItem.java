package drawer;

/**
 * One row of the navigation drawer. type: 0 header (title, subtitle), 1 entry, 2 promoted app
 * (iconUrl, packageName, url), 3 space, 4 separator. id tells the drawer listener what to open;
 * -1 rows open nothing.
 */
public class AppListItem {
    public int id;
    public int type;
    public String title;
    public String subtitle;
    public String iconUrl;
    public int icon;
    public String packageName;
    public String url;

    public AppListItem(int id, int type, String title, String subtitle, int icon) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
    }

    public AppListItem(int id, int type, String title, String iconUrl, int icon, String packageName, String url) {
        this(id, type, title, "", icon);
        this.iconUrl = iconUrl;
        this.packageName = packageName;
        this.url = url;
    }
}

/*
 * Fills a grid with images fetched from a list of URL strings through Universal Image Loader, one
 * image and progress bar per cell. Each cell's views are kept in a ViewHolder stored as the view's
 * tag. The loader's callbacks show the bar when loading starts, update it as data arrives, and
 * hide it on success or failure.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalvifen.dictboxxth.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class ImageGridAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List urls;

    private DisplayImageOptions displayOptions;

	public ImageGridAdapter(Context context, List urls) {
        this.context = context;
        this.urls = urls;
        this.inflater = LayoutInflater.from(context);
        // These options are shared by every cell. An empty URI shows no_image and a failed load
        // shows the error icon. Results are cached in memory and on disk, EXIF orientation is
        // honoured, and RGB_565 stores two bytes per pixel with no alpha.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.no_image)
                .showImageOnFail(R.drawable.ic_icon_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

	@Override
	public int getCount() {
		if (urls != null) {
			return urls.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int pos) {
		// Returns null while no URL list was given, matching a count of 0.
		if (urls != null) {
			return urls.get(pos);
		}
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		final ViewHolder holder;
		// A fresh cell looks up its views once and stores them in the tag; a recycled cell takes
		// them back from the tag.
		if (view == null) {
			view = inflater.inflate(R.layout.item_grid_image, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) view.findViewById(R.id.image);
			holder.progress = (ProgressBar) view.findViewById(R.id.progress);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

        ViewHolder viewHolder = holder;
        String url = (String)urls.get(pos);
        ImageLoader.getInstance().displayImage(url, holder.image, displayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                viewHolder.progress.setProgress(0);
                viewHolder.progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                viewHolder.progress.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                viewHolder.progress.setVisibility(View.GONE);
            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String s, View view, int current, int total) {
                // Progress is a percentage: 512 of 2048 bytes gives round(25.0) = 25.
                viewHolder.progress.setProgress(Math.round(100.0f * current / total));
            }
        });
		return view;
	}

	static class ViewHolder {
		ImageView image;
		ProgressBar progress;
	}
}

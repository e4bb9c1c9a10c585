/*
 * Feeds camera entries to a list or grid view: update and remove edit the backing list by
 * case-insensitive camera id, and getView binds each row. Rows are recycled through a ViewHolder
 * kept in the view's tag, and each bind reloads the thumbnail from FileUtils and routes
 * settings-button clicks to the owning M7CameraGridFragment.
 */
package com.ralvazo.m7.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.common.FileUtils;
import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.ui.M7CameraGridFragment;

import java.util.Comparator;

public class CameraListAdapter extends ArrayAdapter<M7CameraInfo> implements Comparator<M7CameraInfo> {
    public static final String TAG = "M7/CameraAdapter";
    private boolean mListMode = false;
    private M7CameraGridFragment mFragment;

    public CameraListAdapter(Context context, M7CameraGridFragment mFragment) {
        super(context, 0);
        this.mFragment = mFragment;
    }

    /**
     * Removes only the first entry whose id matches ignoring case; an unknown id leaves the list
     * unchanged, and a null camId throws once the list has entries.
     */
    public synchronized void remove(String camId) {
        for (int i = 0; i < getCount(); i++) {
            if (camId.equalsIgnoreCase(getItem(i).getCamId())) {
                remove(getItem(i));
                return;
            }
        }
    }

    // Replaces the camera with the same id in place, or appends it if it is new.
    public synchronized void update(M7CameraInfo info) {
        for (int i = 0; i < getCount(); i++) {
            if (info.getCamId().equalsIgnoreCase(getItem(i).getCamId())) {
                // Removing shifts later items down by one, so inserting at the same index puts the
                // new info where the old one was, e.g. replacing index 2 of five keeps it third.
                remove(getItem(i));
                insert(info, i);
                return;
            }
        }
        add(info);
    }

    @Override
    public View getView(int position, View view, ViewGroup group) {
        M7CameraInfo item = getItem(position);
        ViewHolder holder;
        // Only a fresh row inflates the layout and builds a holder; a recycled view reuses the
        // holder stored in its tag.
        if (view == null) {
            view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.camera_grid_item, group, false);
            holder = new ViewHolder();
            holder.layout = view.findViewById(R.id.layout_item);
            holder.thumbnail = (ImageView) view.findViewById(R.id.ml_item_thumbnail);
            holder.title = (TextView) view.findViewById(R.id.ml_item_title);
            holder.subtitle = (TextView) view.findViewById(R.id.ml_item_subtitle);
            holder.progress = (ProgressBar) view.findViewById(R.id.ml_item_progress);
            holder.more = (ImageView) view.findViewById(R.id.item_more);
            holder.listmode = mListMode;
            view.setTag(holder);
            // The listener is attached once per inflated row, so it reads the camera from the
            // button's tag, which every bind resets to the current item.
            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() != null && view.getTag() instanceof M7CameraInfo) {
                        CameraListAdapter.this.mFragment.onSettings((M7CameraInfo) view.getTag());
                    }
                }
            });
            // Rewraps the inflated width and height in AbsListView.LayoutParams, the type list and
            // grid views expect on their children.
            view.setLayoutParams(new AbsListView.LayoutParams(view.getLayoutParams().width,
                    view.getLayoutParams().height));
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.more.setTag(item);
        // Resetting to the default image first keeps a recycled row from showing the previous
        // camera's picture when no live image exists; a found image clears that background.
        holder.thumbnail.setBackgroundResource(R.drawable.cam_default_img);
        holder.thumbnail.setImageBitmap(null);
        Bitmap liveImage = FileUtils.getLiveImage(item.getCamId());
        if (liveImage != null) {
            holder.thumbnail.setBackgroundResource(0);
            holder.thumbnail.setImageBitmap(liveImage);
        }
        fillCameraView(holder, item);
        return view;
    }

    private void fillCameraView(ViewHolder holder, M7CameraInfo info) {
        holder.progress.setVisibility(View.GONE);
        holder.subtitle.setText(info.getIp());
        holder.title.setText(info.getName());
        holder.more.setVisibility(View.VISIBLE);
    }

    public void setListMode(boolean mListMode) {
        this.mListMode = mListMode;
    }

    public boolean isListMode() {
        return mListMode;
    }

    @Override
    public int compare(M7CameraInfo first, M7CameraInfo second) {
        return 0;
    }

    static class ViewHolder {
        View layout;
        boolean listmode;
        ImageView more;
        ProgressBar progress;
        TextView subtitle;
        ImageView thumbnail;
        TextView title;
    }
}

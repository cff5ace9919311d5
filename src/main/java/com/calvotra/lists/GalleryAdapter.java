/*
 * Binds RecordItem rows from the item_gallery layout: the title and an elapsed-time label in the
 * given typeface, a play button whose background reflects the playing state, and play and share
 * buttons that pass the row's item to a GalleryClickListener. The elapsed time counts from
 * createdDate, fixed when the adapter is built, not from the moment of each bind. Rows come from
 * createSecondaryView; createPrimaryView returns null.
 */
package com.calvotra.lists;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calvotra.adapters.BaseItemAdapter;
import com.calvotra.audio.voicechanger.R;
import com.calvotra.models.RecordItem;
import com.calvotra.observer.Observer;
import com.calvotra.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.Date;

public class GalleryAdapter extends BaseItemAdapter implements Observer {

    private Typeface typeface;

    public GalleryAdapter(Activity context, ArrayList<?> items, Typeface typeface) {
        super(context, items);
        this.typeface = typeface;
    }

    @Override
    public View createPrimaryView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * The field is read at click time, so a later or null listener takes effect for rows already
     * bound.
     */
    public void setListener(GalleryClickListener listener) {
        this.listener = listener;
    }

    private GalleryClickListener listener ;

    @Override
    public View createSecondaryView(int position, View convertView, ViewGroup parent) {
        GalleryViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new GalleryViewHolder();
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_gallery, null);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GalleryViewHolder) convertView.getTag();
        }

        viewHolder.nameView = convertView.findViewById(R.id.tv_name_effect);
        viewHolder.playButton = convertView.findViewById(R.id.btn_play);
        viewHolder.timeView = convertView.findViewById(R.id.tv_time);
        viewHolder.shareButton = convertView.findViewById(R.id.btn_share);
        viewHolder.nameView.setTypeface(typeface);
        viewHolder.timeView.setTypeface(typeface);
        // Throws ClassCastException if the list holds anything other than RecordItem.
        final RecordItem item = (RecordItem) items.get(position);
        viewHolder.playButton.setBackgroundResource(item.isPlaying() ? R.drawable.pause : R.drawable.play);
        viewHolder.nameView.setText(item.getTitle());

        Date date = item.getDate();

        // Visibility is set in both branches because recycled rows may carry the other state; a
        // null date hides the label.
        if (date != null) {
            viewHolder.timeView.setVisibility(View.VISIBLE);
            // Seconds by integer division: with createdDate at 1,000,000 ms and an item at 909,500
            // ms, 90,500 ms becomes 90. An item dated after createdDate gives a negative value.
            viewHolder.timeView.setText(
                    TimeFormatter.format(
                            context, (createdDate.getTime() -date.getTime())/1000));
        } else {
            viewHolder.timeView.setVisibility(View.GONE);
        }

        viewHolder.playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPlay(item);
                }
            }
        });

        viewHolder.shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onShare(item);
                }
            }
        });
        return convertView;
    }




    /**
     * Set once by the field initializer during construction, before any row is bound.
     */
    private Date createdDate = new Date();

    private static class GalleryViewHolder {
        TextView nameView;
        Button playButton;
        TextView timeView;
        Button shareButton;
    }

    public interface GalleryClickListener {
        void onShare(RecordItem item);

        void onPlay(RecordItem item);
    }
}

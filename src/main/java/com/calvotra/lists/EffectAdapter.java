/*
 * Binds EffectItem rows from the item_effects layout: the name in the given typeface, a play
 * button whose background reflects the item's playing state, and play, save and share buttons that
 * pass the row's item to an EffectClickListener. Rows come from createSecondaryView, the method
 * the base getView uses by default; createPrimaryView returns null. The click handlers read the
 * listener field at click time, so it can be set or changed after rows are bound.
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
import com.calvotra.models.EffectItem;

import java.util.ArrayList;

public class EffectAdapter extends BaseItemAdapter {

    private Typeface typeface;

    public EffectAdapter(Activity context, ArrayList<?> items, Typeface typeface) {
        super(context, items);
        this.typeface = typeface;
    }

    @Override
    public View createPrimaryView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * Null is allowed and makes the buttons do nothing.
     */
    public void setListener(EffectClickListener listener) {
        this.listener = listener;
    }

    private EffectClickListener listener ;

    @Override
    public View createSecondaryView(final int position, View convertView, ViewGroup parent) {
        EffectViewHolder viewHolder;
        // New rows are inflated without a parent and tagged with a fresh holder; recycled rows
        // bring their holder back through the tag.
        if (convertView == null) {
            viewHolder = new EffectViewHolder();
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_effects, null);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (EffectViewHolder) convertView.getTag();
        }

        viewHolder.nameView = convertView.findViewById(R.id.tv_name_effect);
        viewHolder.playButton = convertView.findViewById(R.id.btn_play);
        viewHolder.saveButton = convertView.findViewById(R.id.btn_save);
        viewHolder.shareButton = convertView.findViewById(R.id.btn_share);
        viewHolder.nameView.setTypeface(typeface);
        // Throws ClassCastException if the list holds anything other than EffectItem.
        final EffectItem item = (EffectItem) items.get(position);
        // Set on every bind because a recycled row still shows the previous item's icon.
        viewHolder.playButton.setBackgroundResource(item.isPlaying() ? R.drawable.pause : R.drawable.play);
        viewHolder.nameView.setText(item.getName());

        // Fresh listeners on each bind capture this row's item and replace those left from the
        // row's previous position.
        viewHolder.playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPlay(item);
                }
            }
        });
        viewHolder.saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSave(item);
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




    private static class EffectViewHolder {
        TextView nameView;
        Button playButton;
        Button saveButton;
        Button shareButton;
    }
    public interface EffectClickListener {
        void onPlay(EffectItem effectItem);
        void onSave(EffectItem effectItem);
        void onShare(EffectItem effectItem);
    }
}

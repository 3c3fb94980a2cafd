/*
 * Fills a RecyclerView with one thumbnail per effect drawable id, loads each through Glide, and
 * reports a tap to one registered listener as the position and its drawable id. Positions above 4
 * show a lock overlay unless the unlocked flag is set. setUnlocked changes only the flag, so a row
 * shows the new state only once it is bound again.
 */
package com.pelronix.facewarplive;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class EffectAdapter extends RecyclerView.Adapter {

    public Context context;
    private final int[] effectResIds;
    /**
     * Must be set through setOnItemClickListener before the first tap, because the click handler
     * calls it directly.
     */
    private OnItemClickListener listener;
    /**
     * True hides the lock overlay; CameraActivity passes its unlocked flag here.
     */
    private boolean unlocked = false;

    public interface OnItemClickListener {
        void onItemClick(int position, int resId);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public ImageView lockOverlay, thumbnail;

        public ItemViewHolder(View v) {
            super(v);

            lockOverlay = (ImageView) v.findViewById(R.id.imageView2);
            thumbnail = (ImageView) v.findViewById(R.id.imageView1);
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getLayoutPosition indexes effectResIds, so the position and the id passed on
                    // belong to the same entry.
                    listener.onItemClick(getLayoutPosition(), effectResIds[getLayoutPosition()]);
                }
            });
        }
    }

    public EffectAdapter(Context context, int[] effectResIds, boolean unlocked) {
        this.context = context;
        this.effectResIds = effectResIds;
        this.unlocked = unlocked;
        // Stable ids need getItemId, which here returns the position itself.
        setHasStableIds(true);
    }

    public EffectAdapter.ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_item, parent, false);
        return new EffectAdapter.ItemViewHolder(view);
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    public void bindItem(EffectAdapter.ItemViewHolder holder, final int position) {
        // check if unlocked
        if (position > 4){
            if (unlocked){
                holder.lockOverlay.setVisibility(View.GONE);
            }
            else{
                holder.lockOverlay.setVisibility(View.VISIBLE);
            }
        }
        // Caching is off in both memory and disk, so every bind decodes the drawable again at 150
        // by 150 pixels; no_image covers both the wait and a failed load.
        Glide.with(context)
                .load(effectResIds[position])
                .thumbnail(0.6f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .dontAnimate()
                .override(150, 150)
                .centerCrop()
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .into(holder.thumbnail);
    }

    public void setUnlocked(boolean unlocked){
        this.unlocked = unlocked;
    }

    @Override
    public int getItemCount() {
        return effectResIds.length;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public int getItemViewType(int pos) {
        // Gives every row its own view type, although createItemViewHolder inflates the same
        // layout for all of them.
        return pos;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        bindItem((ItemViewHolder)holder, pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
        // The parameter named pos is the view type, which getItemViewType makes equal to the
        // position.
        return createItemViewHolder(parent, pos);
    }
}

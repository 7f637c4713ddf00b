/*
 * Binds a list of image paths to square thumbnail views in a RecyclerView, decoding each one once
 * into the static cache keyed by position. The border is drawn where the position equals
 * UploadingQueueActivity.selected, and a tap passes the tapped position to
 * UploadingQueueActivity.instance.setSlide. The static thumbnail decoder is also used by the
 * picker's grid.
 */
package com.cysavik.queue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysavik.core.UploadingQueueActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The queue's strip of thumbnails. The one at UploadingQueueActivity.selected carries the border;
 * a tap shows that image large.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.Holder> {

  /** Thumbnails by position, kept across rebinds; the activity drops an edited position's entry. */
  public static HashMap<Integer, Bitmap> cache;

  private final Context context;
  /**
   * reload only swaps the list; the adapter is not notified here, and cache entries stay under
   * their positions.
   */
  private ArrayList<String> list;

  public ImageAdapter(Context context, ArrayList<String> list) {
    this.context = context;
    this.list = list;
  }

  public void reload(ArrayList<String> list) {
    this.list = list;
  }

  @Override
  public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Cells are squares as tall as the RecyclerView, so the strip's height sets the thumbnail
    // size.
    int side = parent.getHeight();
    ImageView view = new ImageView(context);
    view.setLayoutParams(new RecyclerView.LayoutParams(side, side));
    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
    int pad = Math.round(4 * context.getResources().getDisplayMetrics().density);
    view.setPadding(pad, pad, pad, pad);
    return new Holder(view);
  }

  @Override
  public void onBindViewHolder(final Holder holder, int position) {
    // Created lazily and static, so every adapter instance shares it and it outlives the adapter.
    if (cache == null) {
      cache = new HashMap<>();
    }
    // Keyed by position, not by path, so a new image at a cached position keeps showing the old
    // bitmap until that entry is removed.
    if (!cache.containsKey(position)) {
      cache.put(position, thumbnail(list.get(position), 160));
    }
    ImageView view = (ImageView) holder.itemView;
    view.setImageBitmap(cache.get(position));
    view.setBackground(position == UploadingQueueActivity.selected ? UploadingQueueActivity.border : null);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Reads the position at tap time, because the holder may since have been rebound to
        // another position.
        UploadingQueueActivity.instance.setSlide(holder.getAdapterPosition());
      }
    });
  }

  @Override
  public int getItemCount() {
    return list.size();
  }

  /** Decodes the file at about size pixels on its shorter side or more (a power-of-two step). */
  public static Bitmap thumbnail(String path, int size) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    int sample = 1;
    // Doubles the sample while halving again still leaves the shorter side at least size. A 4000 ×
    // 3000 photo at size 160 stops at 16, giving 250 × 187; a 40 × 30 image at 200 stays at 1.
    while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= size) {
      sample *= 2;
    }
    options.inJustDecodeBounds = false;
    options.inSampleSize = sample;
    return BitmapFactory.decodeFile(path, options);
  }

  public static class Holder extends RecyclerView.ViewHolder {
    Holder(View itemView) {
      super(itemView);
    }
  }
}

/*
 * Shows preview bitmaps in a RecyclerView, with one data-bound list item per bitmap. Tapping a
 * picture shows or hides its delete icon. Tapping that icon sends a "com.media.report.delete"
 * broadcast with the item's position and leaves the removal to whoever receives it and then calls
 * removeBitmap. addBitmap and removeBitmap each call notifyDataSetChanged, so the whole list is
 * rebound after any change.
 */
package com.solnonia.vtlib.media;

import android.app.Activity;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnonia.vtlib.AppResources.Layout;
import com.solnonia.vtlib.databinding.MediaRecycleListItemBinding;

import java.util.ArrayList;
import java.util.List;

public class MediaPreviewAdapter extends RecyclerView.Adapter<MediaPreviewAdapter.PreviewViewHolder> {

  private List<Bitmap> bitmaps = new ArrayList<>();
  private Activity hostActivity;

  public MediaPreviewAdapter(Activity hostActivity) {
    this.hostActivity = hostActivity;
  }

  /**
   * The binding is inflated with attachToRoot false, because RecyclerView attaches item views
   * itself. The binding is stored on the holder so that bindPreviewHolder can reach ivPicture and
   * ivDelete.
   */
  public PreviewViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
    MediaRecycleListItemBinding binding = DataBindingUtil.inflate(LayoutInflater.from(hostActivity), Layout.media_recycle_list_item, parent, false);
    PreviewViewHolder previewViewHolder = new PreviewViewHolder(binding.getRoot());
    previewViewHolder.setBinding(binding);
    return previewViewHolder;
  }

  public void addBitmap(Bitmap bitmap) {
    bitmaps.add(bitmap);
    notifyDataSetChanged();
  }

  /**
   * A position outside 0..size-1 makes List.remove throw IndexOutOfBoundsException.
   */
  public void removeBitmap(int position) {
    bitmaps.remove(position);
    notifyDataSetChanged();
  }

  @Override
  public void onBindViewHolder(PreviewViewHolder holder, int position) {
    bindPreviewHolder(holder, position);
  }

  /**
   * Holders are reused, so every bind hides the delete icon again and replaces both click
   * listeners. Without this, a recycled item could show another item's icon state.
   */
  public void bindPreviewHolder(final PreviewViewHolder holder, final int position) {
    if (bitmaps != null && bitmaps.size() > 0) {
      Bitmap bitmap = bitmaps.get(position);
      // Runs any pending data-binding updates now, so they cannot overwrite the views that are set
      // right after.
      holder.getBinding().executePendingBindings();
      holder.getBinding().ivPicture.setImageBitmap(bitmap);
      holder.getBinding().ivDelete.setVisibility(View.GONE);

      holder.getBinding().ivPicture.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (holder.getBinding().ivDelete.getVisibility() == View.GONE) {
            holder.getBinding().ivDelete.setVisibility(View.VISIBLE);
          } else {
            holder.getBinding().ivDelete.setVisibility(View.GONE);
          }
        }
      });

      holder.getBinding().ivDelete.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The broadcast carries the position as it was at bind time. Each removal calls
          // notifyDataSetChanged, which rebinds the items and gives every listener its new
          // position.
          Intent intent = new Intent("com.media.report.delete");
          intent.putExtra("position", position);
          hostActivity.sendBroadcast(intent);
        }
      });

    }
  }

  @Override
  public int getItemCount() {
    return bitmaps.size();
  }

  @Override
  public MediaPreviewAdapter.PreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return inflateViewHolder(parent, viewType);
  }

  public class PreviewViewHolder extends RecyclerView.ViewHolder {

    public MediaRecycleListItemBinding getBinding() {
      return binding;
    }

    public PreviewViewHolder(View itemView) {
      super(itemView);
    }

    public void setBinding(MediaRecycleListItemBinding binding) {
      this.binding = binding;
    }

    private MediaRecycleListItemBinding binding;
  }
}

/*
 * Binds a list of FileObject rows to shared-list cards, showing each item's type icon, name,
 * creation date, size and a status wheel worked out from its blocks and progress. Taps and long
 * taps on a card are passed to the listener registered with setOnMyClickListener.
 * onCreateViewHolder inflates a row and caches its views in MyViewHolder. onBindViewHolder then
 * fills the row through initCardView, showProgress and setUpIconByType, reading only the
 * FileObject at that position.
 */
package com.quaratra.application.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.quaratra.R;
import com.quaratra.application.model.FileObject;
import com.quaratra.utils.Constants;
import com.quaratra.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Adapter for the shared file list. It has no selection or action mode and never changes a
 * FileObject's status. The status is shown as stored, with no local file check and no handling of
 * sharing.
 */
public class FileObjectSharedAdapter extends RecyclerView.Adapter<FileObjectSharedAdapter.MyViewHolder> {

    /**
     * The caller's list reference is kept, so rows follow changes to it after a notify; a null
     * list counts as zero rows.
     */
    private ArrayList<FileObject> listData;
    private MyClickListener onMyClickListener;
    /**
     * Colours are resolved once at construction and reused on every bind.
     */
    private int defaultColor;
    private int downloadColor;
    private int uploadColor;
    private int joiningColor;
    private int whiteColor;

    public interface MyClickListener {
        void onClick(FileObject fileObject);

        void onLongClick(FileObject fileObject);
    }

    // data is passed into the constructor
    public FileObjectSharedAdapter(Context context, ArrayList<FileObject> listData) {
        this.listData = listData;
        downloadColor = context.getResources().getColor(R.color.file_list_progress_blue);
        uploadColor = context.getResources().getColor(R.color.file_list_progress_green);
        joiningColor = context.getResources().getColor(R.color.file_list_progress_orange);
        defaultColor = context.getResources().getColor(R.color.ccColorTextGray);
        whiteColor = context.getResources().getColor(R.color.ccColorTextWhite);
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.adapter_shared_list_item, parent, false);
        return new MyViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        initCardView(holder, position);
    }

    private void initCardView(MyViewHolder holder, final int position) {

        // The row's item is read from the current list at bind time, so the position must be
        // within listData.
        final FileObject fileObject = listData.get(position);
        // The preview status sets a background, so it is cleared before a recycled holder is
        // rebound.
        holder.rlIcon.setBackground(null);
        showProgress(fileObject, holder);
        // The listener is used with no null check, so it must be set before the first tap. A long
        // click always reports itself as consumed.
        holder.cv.setOnClickListener(v -> onMyClickListener.onClick(fileObject));
        holder.cv.setOnLongClickListener(v -> {
            onMyClickListener.onLongClick(fileObject);
            return true;
        });
        setUpIconByType(fileObject, holder.ivIcon);

        holder.tvTitle.setText(fileObject.getName());

        // The created value goes through Date(long) as epoch milliseconds and is formatted in the
        // device's locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        String strDate = sdf.format(new Date(fileObject.getCreated_datetime()));

        holder.tvSubtitle.setText(strDate);

        // A size of 0 leaves the label empty instead of showing a formatted zero.
        if (fileObject.getSize() != 0) {
            holder.tvSize.setText(Utils.humanReadableByteCount(fileObject.getSize(), true));
        } else {
            holder.tvSize.setText("");
        }

    }

    /**
     * Progress is in degrees (0–360). Every status except downloading counts each block twice, e.g. 3
     * blocks with progress 3 gives 3*360/6 = 180. Null or empty blocks keep it at 0 and avoid
     * dividing by zero.
     */
    private void showProgress(FileObject fileObject, MyViewHolder holder) {
        int progress = 0;
        int blocks = 0;
        if (fileObject.getBlocks() != null && !fileObject.getBlocks().isEmpty()) {
            blocks = fileObject.getBlocks().size() * 2;
            // Downloading counts each block once, so 4 blocks with progress 2 gives 2*360/4 = 180
            // degrees.
            if (fileObject.getStatus() == Constants.STATUS_FILE_DOWNLOADING) {
                blocks = fileObject.getBlocks().size();
            }
            if (fileObject.getBlocks() != null && !fileObject.getBlocks().isEmpty()) {
                progress = fileObject.getProgress() * 360 / blocks;
            }
        }

        // Unlike the main list, preparing spins in the default grey and done does not reset
        // the bar colour. Values not listed leave the recycled holder's views unchanged.
        switch (fileObject.getStatus()) {
            case Constants.STATUS_FILE_DONE:
                holder.pbStatusWheel.setArrowDirectionDegree(0);
                holder.pbStatusWheel.setVisibility(View.INVISIBLE);
                // The grey tint is set directly from the cached colour, undoing a white tint left
                // by a preview row on this holder.
                holder.ivIcon.setColorFilter(defaultColor);
                holder.ivIcon.setVisibility(View.VISIBLE);
                break;
            case Constants.STATUS_FILE_PREPARING:
                holder.pbStatusWheel.setArrowDirectionDegree(180);
                holder.pbStatusWheel.setBarDirectionCW(false);
                holder.pbStatusWheel.setBarColor(defaultColor);
                holder.pbStatusWheel.stopSpinning();
                holder.pbStatusWheel.spin();
                holder.pbStatusWheel.setVisibility(View.VISIBLE);
                holder.ivIcon.setVisibility(View.INVISIBLE);
                break;
            case Constants.STATUS_FILE_UPLOADING:
                holder.pbStatusWheel.setArrowDirectionDegree(180);
                holder.pbStatusWheel.setBarDirectionCW(false);
                holder.pbStatusWheel.setBarColor(uploadColor);
                holder.pbStatusWheel.setProgress(progress);
                holder.pbStatusWheel.setVisibility(View.VISIBLE);
                holder.ivIcon.setVisibility(View.INVISIBLE);
                break;
            case Constants.STATUS_FILE_DOWNLOADING:
                holder.pbStatusWheel.setArrowDirectionDegree(0);
                holder.pbStatusWheel.setBarDirectionCW(true);
                holder.pbStatusWheel.setBarColor(downloadColor);
                holder.pbStatusWheel.setProgress(progress);
                holder.pbStatusWheel.setVisibility(View.VISIBLE);
                holder.ivIcon.setVisibility(View.INVISIBLE);
                break;
            case Constants.STATUS_FILE_JOINING:
                holder.pbStatusWheel.setVisibility(View.VISIBLE);
                holder.pbStatusWheel.setBarColor(joiningColor);
                holder.pbStatusWheel.stopSpinning();
                holder.pbStatusWheel.spin();
                holder.ivIcon.setVisibility(View.INVISIBLE);
                break;
            case Constants.STATUS_FILE_PREVIEW:
                holder.pbStatusWheel.setVisibility(View.INVISIBLE);
                holder.ivIcon.setVisibility(View.VISIBLE);
                // This background is cleared at the start of each bind, so it only stays on rows
                // still in preview.
                holder.rlIcon.setBackgroundResource(R.drawable.bg_list_item_preview);
                holder.ivIcon.setColorFilter(whiteColor);
                break;

        }
    }


    /**
     * Types 0 to 6 pick a drawable. Other values keep whatever image the recycled view last
     * showed.
     */
    private void setUpIconByType(FileObject fileObject, ImageView imageView) {
        switch (fileObject.getType()) {
            case 1:
                imageView.setImageResource(R.drawable.ic_file);
                break;
            case 0:
                imageView.setImageResource(R.drawable.ic_folder);
                break;
            case 2:
                imageView.setImageResource(R.drawable.ic_file_photo);
                break;
            case 3:
                imageView.setImageResource(R.drawable.ic_file_video);
                break;
            case 4:
                imageView.setImageResource(R.drawable.ic_file_music);
                break;
            case 5:
                imageView.setImageResource(R.drawable.ic_file_doc);
                break;
            case 6:
                imageView.setImageResource(R.drawable.ic_file_archive);
                break;
            default:
                break;
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so a list is never read for an adapter built with null.
        return listData == null ? 0 : listData.size();
    }


    // stores and recycles views as they are scrolled off screen
    static class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the views looked up once per inflated row so that later binds do not search the
         * layout again.
         */
        CardView cv;
        TextView tvTitle;
        TextView tvSubtitle;
        TextView tvSize;
        ImageView ivIcon;
        RelativeLayout rlIcon;
        ProgressWheel pbStatusWheel;

        MyViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.item_cv);
            tvTitle = itemView.findViewById(R.id.item_tv_title);
            tvSubtitle = itemView.findViewById(R.id.item_tv_subtitle);
            tvSize = itemView.findViewById(R.id.item_tv_size);
            ivIcon = itemView.findViewById(R.id.item_iv_icon);
            pbStatusWheel = itemView.findViewById(R.id.item_pb_status_wheel);
            rlIcon = itemView.findViewById(R.id.item_rl_icon);
        }
    }

    /**
     * Must be set before any card is tapped, since the click lambdas call it directly.
     */
    public void setOnMyClickListener(MyClickListener onMyClickListener) {
        this.onMyClickListener = onMyClickListener;
    }
}

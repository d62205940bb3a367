/*
 * RecyclerView adapter that lists file entries for choosing a move destination. Each row shows the
 * name and a type icon. Only type 0 entries (folders) get a click handler, which passes the entry
 * to the listener registered through setOnMyClickListener. The adapter keeps a reference to the
 * caller's list and reads rows from it by position.
 */
package com.quaratra.application.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.quaratra.R;
import com.quaratra.application.model.FileObject;

import java.util.ArrayList;

public class DialogMoveAdapter extends RecyclerView.Adapter<DialogMoveAdapter.MyViewHolder> {

    private ArrayList<FileObject> originalData;
    private int textFileColor, textFolderColor;
    /**
     * Read when a folder row is clicked, not at bind time, so a listener set after binding still
     * takes effect.
     */
    private MyClickListener onMyClickListener;

    public DialogMoveAdapter(Context context, ArrayList<FileObject> data) {
        super();
        this.originalData = data;
        this.textFileColor = context.getResources().getColor(R.color.ccColorTextGray);
        this.textFolderColor = context.getResources().getColor(R.color.ccColorTextPrimaryBlack);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just its position, so it changes if the list is reordered.
        return position;
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty list instead of failing.
        return (null != originalData ? originalData.size() : 0);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_move_to_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        initCardView(holder, position);
    }

    private void initCardView(MyViewHolder holder, final int position) {
        final FileObject fileObject = originalData.get(position);
        holder.tvTitle.setText(fileObject.getName());
        setUpIconByType(fileObject, holder.ivIcon);
        // Clears any background a recycled holder may still carry.
        holder.rlIcon.setBackground(null);
        // only folders (type 0) can be opened
        if (fileObject.getType() == 0) {
            // A folder click needs a listener set before the row is tapped; the lambda captures
            // this row's entry.
            holder.cv.setOnClickListener(view -> onMyClickListener.onClick(fileObject));
            holder.tvTitle.setTextColor(textFolderColor);
        } else {
            // Holders are reused, so a row that last showed a folder must lose its handler here or
            // a file row would open as a folder.
            holder.cv.setOnClickListener(null);
            holder.tvTitle.setTextColor(textFileColor);
        }
    }

    /**
     * Maps the numeric type code to an icon: 0 folder, 1 generic file, 2 photo, 3 video, 4 music,
     * 5 document, 6 archive. Other codes leave the image unchanged.
     */
    private void setUpIconByType(FileObject fileObject, ImageView ivIcon) {
        switch (fileObject.getType()) {
            case 1:
                ivIcon.setImageResource(R.drawable.ic_file);
                break;
            case 0:
                ivIcon.setImageResource(R.drawable.ic_folder);
                break;
            case 2:
                ivIcon.setImageResource(R.drawable.ic_file_photo);
                break;
            case 4:
                ivIcon.setImageResource(R.drawable.ic_file_music);
                break;
            case 3:
                ivIcon.setImageResource(R.drawable.ic_file_video);
                break;
            case 5:
                ivIcon.setImageResource(R.drawable.ic_file_doc);
                break;
            case 6:
                ivIcon.setImageResource(R.drawable.ic_file_archive);
                break;
        }
    }

    public void setOnMyClickListener(MyClickListener onMyClickListener) {
        this.onMyClickListener = onMyClickListener;
    }

    public interface MyClickListener {
        void onClick(FileObject object);
    }

    /**
     * Looks up the row's child views once at creation, so binding does not search the view tree
     * again.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        RelativeLayout rlBackground;
        TextView tvTitle;
        ImageView ivIcon;
        RelativeLayout rlIcon;

        MyViewHolder(View view) {
            super(view);
            this.cv = view.findViewById(R.id.item_cv);
            this.rlBackground = view.findViewById(R.id.item_rl_background);
            this.tvTitle = view.findViewById(R.id.item_tv_title);
            this.ivIcon = view.findViewById(R.id.item_iv_icon);
            this.rlIcon = view.findViewById(R.id.item_rl_icon);
        }
    }
}

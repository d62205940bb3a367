/*
 * Binds a list of FileObject rows to cards and runs the multi-select mode on the hosting
 * MainActivity. Each bind works out a status wheel from the item's blocks and progress, then draws
 * the type icon, date, size and share tint. Binding can also rewrite the item's status in the
 * model, based on a local copy of the file. Tapping a row's selection area adds it to or removes
 * it from selectedItems, and setActionMode then hides the fab, starts the contextual bar once,
 * disables the drawer and rebinds every row. Menu actions go to MainActivity, MoveFileDialog or
 * the remove dialog, and each ends in clearSelection, which empties the list, finishes the bar and
 * shows the fab again.
 */
package com.quaratra.application.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quaratra.R;
import com.quaratra.application.activities.MainActivity;
import com.quaratra.application.dialogs.MoveFileDialog;
import com.quaratra.application.interfaces.OnFabStateListener;
import com.quaratra.application.model.FileObject;
import com.quaratra.application.model.NavDropDownItem;
import com.quaratra.application.model.ReceiverUsers;
import com.quaratra.utils.Constants;
import com.quaratra.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileObjectAdapter extends RecyclerView.Adapter<FileObjectAdapter.MyViewHolder> {
    private static final String LOG_TAG = FileObjectAdapter.class.getName();
    /**
     * Kept as the caller's list reference, so rows follow changes to it once a notify call is
     * made; a null list is shown as zero rows.
     */
    private ArrayList<FileObject> originalData;
    private MyClickListener onMyClickListener;
    /**
     * Files currently picked. Membership is tested with contains and remove, so FileObject
     * equality decides whether two rows count as the same item. The list is non-empty exactly
     * while the contextual bar should be open.
     */
    private List<FileObject> selectedItems;
    /**
     * Colours are resolved once in the constructor, so later theme or resource changes need a new
     * adapter.
     */
    private int defaultColor;
    private int downloadColor;
    private int uploadColor;
    private int joiningColor;
    private int folderYellowColor;
    private int whiteColorBackground;

    private OnFabStateListener onFabStateListener;
    private MainActivity mainActivity;

    /**
     * Non-null only between startSupportActionMode in setActionMode and finish in closeActionMode;
     * it keeps a second bar from being started.
     */
    private ActionMode mActionMode;

    public interface MyClickListener {
        void onClick(FileObject fileObject);

        void onLongClick(FileObject fileObject);
    }

    /**
     * The context is cast to MainActivity, so any other context type fails here with a
     * ClassCastException.
     */
    public FileObjectAdapter(Context context, ArrayList<FileObject> originalData, OnFabStateListener onFabStateListener) {
        this.mainActivity = (MainActivity) context;
        this.originalData = originalData;
        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        }
        this.onFabStateListener = onFabStateListener;
        downloadColor = context.getResources().getColor(R.color.file_list_progress_blue);
        uploadColor = context.getResources().getColor(R.color.file_list_progress_green);
        joiningColor = context.getResources().getColor(R.color.file_list_progress_orange);
        defaultColor = context.getResources().getColor(R.color.ccColorTextGray);
        folderYellowColor = context.getResources().getColor(R.color.file_list_folder_background);
        whiteColorBackground = context.getResources().getColor(R.color.ccColorTextWhite);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it names a slot in the list rather than a particular
        // file.
        return position;
    }

    @Override
    public int getItemCount() {
        return originalData == null ? 0 : originalData.size();
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_file_list_item, parent, false);
        return new MyViewHolder(view);

    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        initCardView(holder, position);
    }

    private void initCardView(MyViewHolder holder, final int position) {

        final FileObject fileObject = originalData.get(position);
        // The preview status sets a background on rlIcon, so it is cleared first, before a
        // recycled holder is rebound.
        holder.rlIcon.setBackground(null);
        // This must run before the status checks below, because showProgress can rewrite the
        // status (sharing to done, to preview when a local copy exists, preview to done when it is
        // gone).
        showProgress(fileObject, holder);

        // Preparing and uploading rows cannot be toggled. The old click listener is removed because the
        // holder may have been bound to a selectable row before.
        if (fileObject.getStatus() == Constants.STATUS_FILE_UPLOADING ||
                fileObject.getStatus() == Constants.STATUS_FILE_PREPARING) {
            holder.llSelectedView.setOnClickListener(null);
            holder.cbSelected.setVisibility(View.INVISIBLE);
        } else {
            holder.cbSelected.setVisibility(View.VISIBLE);

            // The lambda captures this bind's fileObject and holder. It updates them at once for
            // direct feedback, and setActionMode then rebinds every row with notifyDataSetChanged.
            holder.llSelectedView.setOnClickListener(v -> {
                if (!selectedItems.contains(fileObject)) {
                    selectedItems.add(fileObject);
                    holder.cbSelected.setChecked(true);
                    holder.tvSize.setTextColor(mainActivity.getResources().getColor(R.color.colorAccentSecond));

                } else {
                    selectedItems.remove(fileObject);
                    holder.cbSelected.setChecked(false);
                    holder.tvSize.setTextColor(mainActivity.getResources().getColor(R.color.ccColorTextSecondaryGrey));
                }
                setActionMode();
            });
        }

        // Check state and size colour are read again from selectedItems on every bind, because a
        // recycled holder still shows the previous row's state.
        if (selectedItems.contains(fileObject)) {
            holder.cbSelected.setChecked(true);
            holder.tvSize.setTextColor(mainActivity.getResources().getColor(R.color.colorAccentSecond));
        } else {
            holder.cbSelected.setChecked(false);
            holder.tvSize.setTextColor(mainActivity.getResources().getColor(R.color.ccColorTextSecondaryGrey));
        }

        // Type 0 is also the value that setUpIconByType draws with the folder icon, and it gets
        // the folder background; every other type gets white.
        if (fileObject.getType() == 0) {
            holder.cv.setBackgroundColor(folderYellowColor);
        } else {
            holder.cv.setBackgroundColor(whiteColorBackground);
        }

        // Both listeners call onMyClickListener with no null check, so setOnMyClickListener must
        // be called before the first tap. A long click is always consumed.
        holder.cv.setOnClickListener(v -> onMyClickListener.onClick(fileObject));
        holder.cv.setOnLongClickListener(v -> {
            onMyClickListener.onLongClick(fileObject);
            return true;
        });
        setUpIconByType(fileObject, holder.ivIcon);

        holder.tvTitle.setText(fileObject.getName());

        // The created value is passed to Date(long), so it is read as milliseconds since the epoch
        // in the device's time zone, e.g. 0 shows as 1970/01/01 with the local offset.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        String strDate = sdf.format(new Date(fileObject.getCreated_datetime()));

        holder.tvSubtitle.setText(strDate);

        // A size of 0 shows an empty label instead of a formatted zero; the true argument is
        // passed through to Utils.humanReadableByteCount.
        if (fileObject.getSize() != 0) {
            holder.tvSize.setText(Utils.humanReadableByteCount(fileObject.getSize(), true));
        } else {
            holder.tvSize.setText("");
        }

        // The share icon appears when the item has at least one permission entry. It is tinted
        // with the accent colour if any entry grants read, and grey if none does.
        if (fileObject.getPermissions() != null && fileObject.getPermissions().size() > 0){

            boolean hasReadRight = false;
            for (ReceiverUsers user:fileObject.getPermissions()){
                if(user.isHasRightToRead()){
                    hasReadRight = true;
                }
            }
            if (hasReadRight){
                holder.ivShare.setColorFilter(mainActivity.getResources().getColor(R.color.colorAccentSecond));
            } else {
                holder.ivShare.setColorFilter(mainActivity.getResources().getColor(R.color.ccColorTextGray));
            }
            holder.ivShare.setVisibility(View.VISIBLE);
        } else {
            holder.ivShare.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Progress is in degrees (0–360). Every status except downloading counts each block twice. For
     * example, 4 blocks with progress 4 gives 4*360/8 = 180, while downloading with progress 2
     * gives 2*360/4 = 180. Integer division truncates. With null or empty blocks, progress stays 0 and no division
     * happens.
     */
    private void showProgress(FileObject fileObject, MyViewHolder holder) {
        int progress = 0;
        int blocks = 0;
        if (fileObject.getBlocks() != null && !fileObject.getBlocks().isEmpty()) {
            blocks = fileObject.getBlocks().size() * 2;
            if (fileObject.getStatus() == Constants.STATUS_FILE_DOWNLOADING) {
                blocks = fileObject.getBlocks().size();
            }
            if (fileObject.getBlocks() != null && !fileObject.getBlocks().isEmpty()) {
                progress = fileObject.getProgress() * 360 / blocks;
            }
        }

        // Sharing shows the share spinner for one bind only. The model is reset to done, so the
        // next bind hides it.
        if (fileObject.getStatus() == Constants.STATUS_FILE_SHARING) {
            holder.progressShare.setVisibility(View.VISIBLE);
            fileObject.setStatus(Constants.STATUS_FILE_DONE);
        } else {
            holder.progressShare.setVisibility(View.GONE);
        }
        // A file with the same name in the local folder marks the item as preview, unless it is
        // preparing, uploading, downloading or joining. If the file is missing, a stale preview
        // falls back to done.
        if (new File(Utils.getQuaraTraFolder(mainActivity), fileObject.getName()).exists()) {
            int status = fileObject.getStatus();
            if (status != Constants.STATUS_FILE_JOINING
                    && status != Constants.STATUS_FILE_PREPARING
                    && status != Constants.STATUS_FILE_UPLOADING
                    && status != Constants.STATUS_FILE_DOWNLOADING) {
                fileObject.setStatus(Constants.STATUS_FILE_PREVIEW);
            }
        } else {
            if (fileObject.getStatus() == Constants.STATUS_FILE_PREVIEW) {
                fileObject.setStatus(Constants.STATUS_FILE_DONE);
            }
        }


        // Done is idle, preparing a spinning upload wheel, uploading upload progress
        // (counter-clockwise), downloading download progress (clockwise), joining a spinning
        // orange wheel, preview a local copy with white icon on preview background. Any other value leaves the wheel and icon as the recycled holder
        // had them.
        switch (fileObject.getStatus()) {
            case Constants.STATUS_FILE_DONE:
                holder.pbStatusWheel.setArrowDirectionDegree(0);
                holder.pbStatusWheel.setBarColor(defaultColor);
                holder.pbStatusWheel.setVisibility(View.INVISIBLE);
                holder.ivIcon.setColorFilter(ContextCompat.getColor(mainActivity, R.color.ccColorTextGray));
                holder.ivIcon.setVisibility(View.VISIBLE);
                break;
            case Constants.STATUS_FILE_PREPARING:
                holder.pbStatusWheel.setArrowDirectionDegree(180);
                holder.pbStatusWheel.setBarDirectionCW(false);
                holder.pbStatusWheel.setBarColor(uploadColor);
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
                holder.rlIcon.setBackgroundResource(R.drawable.bg_list_item_preview);
                holder.ivIcon.setColorFilter(ContextCompat.getColor(mainActivity, R.color.ccColorTextWhite));
                break;
        }
    }


    /**
     * Types 0 to 6 each map to one drawable. Any other value leaves the image the recycled view
     * already had.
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

    /**
     * Called after every tap toggle. With items selected it hides the fab, starts the bar only if
     * none is open and disables the drawer. The null check covers a start call that returned no
     * mode. With none left it falls through to clearSelection, which closes the bar.
     */
    private void setActionMode() {
        if (!selectedItems.isEmpty()) {
            onFabStateListener.hideFab();
            if (mActionMode == null) {
                mActionMode = mainActivity.startSupportActionMode(mActionModeCallback);
                mainActivity.setDrawerEnabled(false);
            }
            if (mActionMode != null) {
                setActionModeTitle(mActionMode);
            }

        } else {
            clearSelection();
        }
        // Rebinds all rows so checkboxes and size colours match selectedItems after the change.
        notifyDataSetChanged();
    }

    /**
     * Callback for action mode
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            setActionModeTitle(mode);
            // Returning false tells the framework the menu itself was not changed; only the title
            // is refreshed.
            return false;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.item_remove:
                    // The selection stays in place here. It is cleared only when the dialog's
                    // positive button is pressed, so cancelling keeps the bar open.
                    showRemoveDialog(selectedItems);
                    return true;
                case R.id.item_download:
                    // Folders (type 0) are skipped; only file entries are passed to
                    // attemptDownloadFile.
                    for (FileObject fileObject : selectedItems) {
                        if (fileObject.getType() != 0) {
                            mainActivity.attemptDownloadFile(fileObject);
                        }
                    }
                    clearSelection();
                    return true;
                case R.id.item_select_all:
                    // Select all also takes preparing or uploading rows, which cannot be picked by
                    // tapping. The mode stays open with the new count.
                    selectedItems.clear();
                    selectedItems.addAll(originalData);
                    notifyDataSetChanged();
                    setActionModeTitle(mode);

                    return true;
                case R.id.item_move_to:

                    // The dialog hands the chosen path to moveFilesTo, which sends the move and
                    // clears the selection. Until then the bar stays open.
                    new MoveFileDialog()
                            .setMovedFileListener(FileObjectAdapter.this::moveFilesTo)
                            .show(mainActivity.getSupportFragmentManager(), "MoveFileDialog");
                    return true;

                case R.id.item_local_delete:
                    for (FileObject fileObject : selectedItems) {
                        mainActivity.onFileLocalDeleteEvent(fileObject);
                    }
                    clearSelection();
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs when the bar is dismissed, so the selection is emptied, the fab returns and the
            // drawer is re-enabled however the mode ended.
            clearSelection();
        }
    };

    /**
     * Public, so the host can reset the selection. Calling it with nothing selected is harmless
     * apart from showing the fab and enabling the drawer.
     */
    public void clearSelection() {
        selectedItems.clear();
        closeActionMode();
        onFabStateListener.showFab();
    }

    /**
     * The drawer is re-enabled even when no mode was open. mActionMode is set to null after finish
     * so the next selection starts a fresh bar.
     */
    private void closeActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
            notifyDataSetChanged();
        }
        mainActivity.setDrawerEnabled(true);
    }

    /**
     * The list is the chosen folder path, and its last entry is the destination. Any selected item
     * whose id matches an entry on the path is left out, so a folder is not moved into itself or
     * below itself. For example, with path [root, A, B] and A plus file x selected, only x is sent
     * to B.
     */
    private void moveFilesTo(ArrayList<NavDropDownItem> list) {
        List<FileObject> fileObjectList = new ArrayList<>();
        for (FileObject fileObject : selectedItems) {
            boolean add = true;
            for (NavDropDownItem navDropDownItem : list) {
                if (fileObject.getFileId().equals(navDropDownItem.getId())) {
                    add = false;
                }
            }
            if (add) {
                fileObjectList.add(fileObject);
            }
        }
        try {
            // The move runs on MainActivity's service. A RemoteException is only printed, and the
            // selection is cleared either way.
            mainActivity.getService().moveFiles(fileObjectList, list.get(list.size() - 1).getId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        clearSelection();
    }


    /**
     * fileObjects is the live selectedItems list, so the count in the message and the items
     * removed on confirm are those selected at that moment.
     */
    private void showRemoveDialog(final List<FileObject> fileObjects) {


        // The message is the first string, the count and the second string joined by spaces, e.g.
        // a count of 3 puts " 3 " between the two parts.
        new AlertDialog.Builder(mainActivity, R.style.DialogTheme)
                .setTitle(R.string.dialog_file_remove_title)
                .setMessage(mainActivity.getString(R.string.dialog_file_remove_message_1)
                        + " " + fileObjects.size() + " "
                        + mainActivity.getString(R.string.dialog_file_remove_message_2))
                .setPositiveButton(R.string.dialog_button_positive,
                        (dialog, which) -> {
                            for (FileObject fileObject : fileObjects) {
                                mainActivity.onFileRemoveEvent(fileObject);
                            }
                            clearSelection();

                        })
                .setNegativeButton(R.string.dialog_button_negative, (dialog, which) -> {
                })
                .create()
                .show();
    }


    public void setOnMyClickListener(MyClickListener onMyClickListener) {
        this.onMyClickListener = onMyClickListener;
    }

    /**
     * Looks up each child view once per inflated row so that binds do not search the layout again.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        RelativeLayout rlBackground;
        TextView tvTitle;
        ImageView ivShare;
        ProgressBar progressShare;
        TextView tvSubtitle;
        TextView tvSize;
        ImageView ivIcon;
        ProgressWheel pbStatusWheel;
        RelativeLayout rlIcon;
        LinearLayout llSelectedView;
        CheckBox cbSelected;

        MyViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.item_cv);
            rlBackground = itemView.findViewById(R.id.item_rl_background);
            tvTitle = itemView.findViewById(R.id.item_tv_title);
            ivShare = itemView.findViewById(R.id.item_iv_share);
            progressShare = itemView.findViewById(R.id.progress_share);
            tvSubtitle = itemView.findViewById(R.id.item_tv_subtitle);
            tvSize = itemView.findViewById(R.id.item_tv_size);
            ivIcon = itemView.findViewById(R.id.item_iv_icon);
            cbSelected = itemView.findViewById(R.id.item_cb_selected);
            llSelectedView = itemView.findViewById(R.id.item_ll_selected);
            pbStatusWheel = itemView.findViewById(R.id.item_pb_status_wheel);
            rlIcon = itemView.findViewById(R.id.item_rl_icon);


        }


    }

    /**
     * The count gives "1 item" for exactly one and "items" for any other value, including "0
     * items".
     */
    private void setActionModeTitle(ActionMode mode) {
        if (selectedItems.size() == 1) {
            mode.setTitle(selectedItems.size() + " item");
        } else {
            mode.setTitle(selectedItems.size() + " items");
        }
    }

}

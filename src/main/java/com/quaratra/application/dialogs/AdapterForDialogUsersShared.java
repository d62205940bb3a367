/*
 * Shows one switch per ReceiverUsers entry, labelled with the username and set from its read
 * right. Each toggle writes straight back into that entry. The adapter keeps the caller's list by
 * reference, so the edited flags can be read from the same list afterwards.
 */
package com.quaratra.application.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.quaratra.R;
import com.quaratra.application.model.ReceiverUsers;

import java.util.List;

public class AdapterForDialogUsersShared extends RecyclerView.Adapter<AdapterForDialogUsersShared.ViewHolder> {

    private List<ReceiverUsers> permissionsUsers;

    static class ViewHolder extends RecyclerView.ViewHolder {

        Switch mSwitch;

        ViewHolder(View itemView) {
            super(itemView);
            mSwitch = itemView.findViewById(R.id.dialog_users_switch_access);
        }
    }

    AdapterForDialogUsersShared(List<ReceiverUsers> permissionsUsers){
        this.permissionsUsers = permissionsUsers;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_shared_users_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ReceiverUsers permissionsUser = permissionsUsers.get(position);
        // The previous user's listener is removed first, so setting the new user's value does not
        // write it into the previous user.
        holder.mSwitch.setOnCheckedChangeListener(null);
        // Sets the checked state while no listener is attached, so binding does not count as a
        // user change.
        holder.mSwitch.setChecked(permissionsUser.isHasRightToRead());
        holder.mSwitch.setText(permissionsUser.getUsername());
        // The lambda captures the entry bound now, so a toggle updates only that user.
        holder.mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> permissionsUser.setHasRightToRead(isChecked));

    }

    @Override
    public int getItemCount() {
        // A null list is shown as zero rows instead of throwing.
        return permissionsUsers == null ? 0 : permissionsUsers.size();
    }

}

/*
 * Lists the device ids registered for the account, loaded from the server through QuaraTra, and
 * lets the user delete each one. The constructor starts the load, and the success callback
 * replaces devicesList and calls notifyDataSetChanged, so the list stays empty until the server
 * answers. The progress bar and message view come from the hosting dialog and are shared by the
 * load and delete calls. Each call shows the bar when it starts and hides it in both callbacks.
 * The message view shows either the no-devices text or the error text. The row whose id equals
 * this device's Android ID also shows an extra marker view.
 */
package com.quaratra.application.dialogs;

import android.content.Context;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaratra.R;
import com.quaratra.modules.clouds.quaratra.QuaraTra;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class AdapterForDialogDevices extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<String> devicesList;
    private ProgressBar progressBar;
    private TextView tvMessage;
    private QuaraTra quaraTra;
    /**
     * Android ID of the running device, read once in the constructor and compared with each row's
     * id in getView.
     */
    private String thisDevice;

    AdapterForDialogDevices(Context context, ProgressBar progressBar, TextView tvMessage) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        quaraTra = new QuaraTra(context);
        thisDevice = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.progressBar = progressBar;
        this.tvMessage = tvMessage;
        devicesList = new ArrayList<>();
        // The load starts here, so the progress bar and message view must already be inflated;
        // until the result arrives getCount returns 0.
        getActiveDevicesFromServer();
    }

    @Override
    public int getCount() {
        return devicesList.size();
    }

    @Override
    public String getItem(int position) {
        // A position outside the list is caught and printed, and null is returned instead of
        // throwing.
        try {
            return devicesList.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public long getItemId(int position) {
        // Every row reports id 0; rows are told apart only by position and the id string.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final String item = getItem(position);
        // Captured by the remove button's listener, so a click deletes the id that was bound to
        // this row, not whatever sits at the position later.
        final String deviceId = devicesList.get(position);
        // A new row is inflated only when there is no recycled view; the holder is kept in the tag
        // so the three findViewById lookups run once per row view.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.dialog_devices_item, parent, false);
            viewHolder.tvDevice = convertView.findViewById(R.id.tv_device_id);
            viewHolder.buttonRemove = convertView.findViewById(R.id.button_remove);
            viewHolder.tvThisDevice = convertView.findViewById(R.id.tv_this_device);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.tvDevice.setText(item);
        // The listener is set again on every bind because recycled rows still hold the previous
        // row's listener.
        viewHolder.buttonRemove.setOnClickListener(v -> removeDevice(deviceId));
        // Only the row matching this device's id shows the marker; every other row hides it again,
        // which also resets recycled rows.
        if (deviceId.equals(thisDevice)){
            viewHolder.tvThisDevice.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tvThisDevice.setVisibility(View.GONE);
        }
        return convertView;
    }

    private void getActiveDevicesFromServer() {
        progressBar.setVisibility(View.VISIBLE);
        CompositeDisposable compositeDisposable = new CompositeDisposable();
        Disposable disposable = quaraTra.getAvailableDevices()
                .subscribe(resultDevicesList -> {
                            progressBar.setVisibility(View.GONE);
                            // The result list itself becomes the backing list, so later removals
                            // change that same list object.
                            devicesList = resultDevicesList;
                            // An empty result shows the no-active-devices text; a non-empty one
                            // leaves the message view as it was.
                            if (devicesList.size() == 0){
                                tvMessage.setVisibility(View.VISIBLE);
                                tvMessage.setText(R.string.dialog_devices_text_no_active_devices);
                            }
                            notifyDataSetChanged();
                        }, throwable -> {
                            progressBar.setVisibility(View.GONE);
                            // On failure the backing list is reset to empty and the throwable's
                            // message is shown in place of the list.
                            devicesList = new ArrayList<>();
                            tvMessage.setVisibility(View.VISIBLE);
                            tvMessage.setText(throwable.getMessage());
                        }
                );
        compositeDisposable.add(disposable);
    }

    /**
     * Deletes the device on the server first. The local row is removed only after the server call
     * succeeds, by its device id, since earlier removals may have moved it.
     */
    private void removeDevice(String deviceId) {
        progressBar.setVisibility(View.VISIBLE);
        CompositeDisposable compositeDisposable = new CompositeDisposable();
        Disposable disposable = quaraTra.deleteDevice(deviceId)
                .subscribe(() -> {
                            progressBar.setVisibility(View.GONE);
                            // remove(Object) drops the first entry equal to the id, so with
                            // duplicate ids one row remains.
                            devicesList.remove(deviceId);
                            // The message is hidden again when rows remain, so an earlier error
                            // text disappears after a successful delete.
                            if (devicesList.size() == 0){
                                tvMessage.setVisibility(View.VISIBLE);
                                tvMessage.setText(R.string.dialog_devices_text_no_active_devices);
                            } else {
                                tvMessage.setVisibility(View.GONE);
                            }
                            notifyDataSetChanged();
                        }, throwable -> {
                            // On failure the list is left unchanged, so the row stays and the
                            // error text is shown.
                            progressBar.setVisibility(View.GONE);
                            tvMessage.setVisibility(View.VISIBLE);
                            tvMessage.setText(throwable.getMessage());
                        }
                );
        compositeDisposable.add(disposable);
    }

    /**
     * Holds the row's id label, remove button and this-device marker so getView can rebind them
     * without lookups.
     */
    static class ViewHolder {

        TextView tvDevice;
        Button buttonRemove;
        TextView tvThisDevice;
    }
}

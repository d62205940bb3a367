/*
 * Builds the clouds overview screen: a circular usage chart with used and free texts, plus two
 * lists that split the cloud tiles by whether each has at least 100 bytes free. On each resume,
 * updateCloudSpaceValues reads stored sizes per cloud through DBHelper, with local storage falling
 * back to the device's external SD. It computes free space per cloud, feeds the cloud with the
 * smallest positive free space into the chart, and re-places the five CloudView tiles. Tapping a
 * remote cloud launches SecondActivity through the host MainActivity, while tapping the local tile
 * only shows a toast.
 */
package com.quaratra.application.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.quaratra.R;
import com.quaratra.application.activities.MainActivity;
import com.quaratra.application.activities.SecondActivity;
import com.quaratra.application.manager.DBHelper;
import com.quaratra.application.manager.PinCodeManager;
import com.quaratra.application.model.CloudInfo;
import com.quaratra.application.view.CircleView;
import com.quaratra.application.view.CloudView;
import com.quaratra.utils.Constants;
import com.quaratra.utils.PreferenceManager;
import com.quaratra.utils.ShowCaseUtils;
import com.quaratra.utils.UIUtils;
import com.quaratra.utils.Utils;
import com.elconfidencial.bubbleshowcase.BubbleShowCase;
import com.elconfidencial.bubbleshowcase.BubbleShowCaseListener;

import java.util.ArrayList;
import java.util.TreeSet;

public class MainCloudsFragment extends Fragment implements View.OnClickListener {

    private final static String TAG = "MainCloudsFragment";
    private CircleView circleView;
    private CloudView localCloudView, boxCloudView, googleCloudView, oneDriveCloudView, yandexCloudView;
    /**
     * Set in onAttach only when the host is a MainActivity, and re-read from getActivity() at the
     * start of updateCloudSpaceValues. Tiles, preferences and database access all use it as their
     * Context.
     */
    private MainActivity mainActivity;
    private LinearLayout offlineCloudsLL, onlineCloudsLL;
    private TextView tvFree, tvUsed, tvInfo, tvCloudsOn, tvCloudsOff;
    /**
     * Byte sizes per cloud, filled by initCloudSpace. A value of -1 marks a remote cloud with no
     * stored row, and driveTotal may also hold -2, which initCircleViewData handles separately.
     */
    private long localTotal, boxTotal, driveTotal, oneTotal, yandexTotal,
            localUsed, boxUsed, driveUsed, oneUsed, yandexUsed;
    /**
     * Total minus used for each cloud, computed in initCircleViewData. A value below 100 moves the
     * tile to the offline list; for a cloud with no row, -1 - (-1) gives 0.
     */
    private long difLocal, difBox, difDrive, difOne, difYandex;
    /**
     * Kept as a field so both onPause and the bubble's own click handler can dismiss the showcase.
     */
    private BubbleShowCase tutorial;

    public MainCloudsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // With any other host, mainActivity stays null, yet initCloudsView and the preference
        // checks in onResume use it as their Context.
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        tvCloudsOn = v.findViewById(R.id.profile_tv_clouds);
        onlineCloudsLL = v.findViewById(R.id.profile_ll_clouds);
        onlineCloudsLL.setBackgroundColor(getResources().getColor(R.color.colorBackgroundApp));

        tvCloudsOff = v.findViewById(R.id.tv_clouds_off);
        offlineCloudsLL = v.findViewById(R.id.ll_clouds_off);
        offlineCloudsLL.setBackgroundColor(getResources().getColor(R.color.colorBackgroundApp));

        circleView = v.findViewById(R.id.profile_circle);
        tvFree = v.findViewById(R.id.profile_tv_free_space);
        tvUsed = v.findViewById(R.id.profile_tv_used_space);
        tvInfo = v.findViewById(R.id.profile_tv_info);
        // The tiles are created once per view here and only attached to a layout later, by
        // updateCloudSpaceValues, which removes and re-adds them on every refresh.
        initCloudsView();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both branches refresh. The visibility is set first because the refresh only moves the
        // local tile between lists and never resets its visibility.
        if (PreferenceManager.getUseLocalSDStatus(mainActivity)) {
            localCloudView.setVisibility(View.VISIBLE);
            updateCloudSpaceValues();
        } else {
            localCloudView.setVisibility(View.GONE);
            updateCloudSpaceValues();
        }
    }

    @Override
    public void onClick(View v) {
        // The clicked view's id is treated as a cloud id, so a tile reacts only when its id equals
        // one of the constants in selectItem; any other id is ignored.
        selectItem(v.getId());
    }

    private void selectItem(int cloudId) {
        switch (cloudId) {
            case Constants.CLOUD_ID_LOCAL:
                UIUtils.showToast(getActivity(), getString(R.string.profile_clouds_local_toast));
                break;
            case Constants.CLOUD_ID_GOOGLE_DRIVE:
            case Constants.CLOUD_ID_ONE_DRIVE:
            case Constants.CLOUD_ID_BOX_COM:
            case Constants.CLOUD_ID_YANDEX:
                startSecondActivity(cloudId);
                break;
        }
    }

    // Инициализация и настройка инфы об облаках
    private void initCloudsView() {
        // Each tile gets its cloud id, icon and label here. The same objects are reused across
        // refreshes, so state such as subtitle visibility carries over from one refresh to the
        // next.
        localCloudView = new CloudView(mainActivity, Constants.CLOUD_ID_LOCAL, R.drawable.logo_cloud_sd_storage, R.string.cloud_local);
        boxCloudView = new CloudView(mainActivity, Constants.CLOUD_ID_BOX_COM, R.drawable.logo_cloud_box, R.string.cloud_box);
        googleCloudView = new CloudView(mainActivity, Constants.CLOUD_ID_GOOGLE_DRIVE, R.drawable.logo_cloud_googledrive,
                                        R.string.cloud_googledrive);
        oneDriveCloudView = new CloudView(mainActivity, Constants.CLOUD_ID_ONE_DRIVE, R.drawable.logo_cloud_onedrive,
                                          R.string.cloud_onedrive);
        yandexCloudView = new CloudView(mainActivity, Constants.CLOUD_ID_YANDEX, R.drawable.logo_cloud_yandexdisk,
                                        R.string.cloud_yandexdisk);

        localCloudView.setOnClickListener(this);
        boxCloudView.setOnClickListener(this);
        googleCloudView.setOnClickListener(this);
        oneDriveCloudView.setOnClickListener(this);
        yandexCloudView.setOnClickListener(this);
    }

    // Обновление данных из Базы данных и объектов CloudView
    void updateCloudSpaceValues() {

        // Re-read so that a refresh called from outside onResume still uses the current host
        // activity.
        mainActivity = (MainActivity) getActivity();

        try {
            // Order matters: initCloudSpace fills the sizes that initCircleViewData turns into the
            // dif values tested by the placement below.
            initCloudSpace();
            initCircleViewData();
            // Удаляем все дочерние элементы лейаутов
            try {
                // Tiles are re-added on every call, so clearing both lists first keeps each tile
                // in exactly one parent and avoids duplicates.
                offlineCloudsLL.removeAllViews();
                onlineCloudsLL.removeAllViews();

                // Вешаем CloudView по условиям (если place больше 99)
                /*Local SD card*/
                if (difLocal < 100 | !PreferenceManager.getUseLocalSDStatus(mainActivity)) {
                    offlineCloudsLL.addView(localCloudView);
                } else {
                    // Добавляем цвет подзаголовка
                    localCloudView.hideSubTitle(false);
                    localCloudView.setSubTitleColor(getResources().getColor(R.color.colorAccentSecond));
                    onlineCloudsLL.addView(localCloudView);
                }

                /*box.com*/
                if (difBox < 100) {
                    // Скрываем подзаголовок
                    boxCloudView.hideSubTitle(true);
                    offlineCloudsLL.addView(boxCloudView);
                } else {
                    // Добавляем цвет подзаголовка
                    boxCloudView.hideSubTitle(false);
                    boxCloudView.setSubTitleColor(getResources().getColor(R.color.colorAccentSecond));
                    onlineCloudsLL.addView(boxCloudView);
                }

                /*Google Drive*/
                if (difDrive < 100) {
                    // Скрываем подзаголовок
                    googleCloudView.hideSubTitle(true);
                    offlineCloudsLL.addView(googleCloudView);
                } else {
                    // Добавляем цвет подзаголовка
                    googleCloudView.hideSubTitle(false);
                    googleCloudView.setSubTitleColor(getResources().getColor(R.color.colorAccentSecond));
                    onlineCloudsLL.addView(googleCloudView);
                }

                /*OneDrive*/
                if (difOne < 100) {
                    // Скрываем подзаголовок
                    oneDriveCloudView.hideSubTitle(true);
                    offlineCloudsLL.addView(oneDriveCloudView);
                } else {
                    // Добавляем цвет подзаголовка
                    oneDriveCloudView.hideSubTitle(false);
                    oneDriveCloudView.setSubTitleColor(getResources().getColor(R.color.colorAccentSecond));
                    onlineCloudsLL.addView(oneDriveCloudView);
                }

                /*YandexDisk*/
                if (difYandex < 100) {
                    // Скрываем подзаголовок
                    yandexCloudView.hideSubTitle(true);
                    offlineCloudsLL.addView(yandexCloudView);
                } else {
                    // Добавляем цвет подзаголовка
                    yandexCloudView.hideSubTitle(false);
                    yandexCloudView.setSubTitleColor(getResources().getColor(R.color.colorAccentSecond));
                    onlineCloudsLL.addView(yandexCloudView);
                }
            } catch (Exception e) {
                Log.e(TAG, "updateCloudSpaceValues", e);
            }

            // Subtitles read "used/total" and are formatted from the raw stored values, so a cloud
            // without data shows its -1 placeholders run through humanReadableByteCount.
            localCloudView
                    .setSubTitle(Utils.humanReadableByteCount(localUsed, false) + "/" + Utils.humanReadableByteCount(localTotal, false));
            boxCloudView.setSubTitle(Utils.humanReadableByteCount(boxUsed, false) + "/" + Utils.humanReadableByteCount(boxTotal, false));
            googleCloudView
                    .setSubTitle(Utils.humanReadableByteCount(driveUsed, false) + "/" + Utils.humanReadableByteCount(driveTotal, false));
            oneDriveCloudView
                    .setSubTitle(Utils.humanReadableByteCount(oneUsed, false) + "/" + Utils.humanReadableByteCount(oneTotal, false));
            yandexCloudView
                    .setSubTitle(Utils.humanReadableByteCount(yandexUsed, false) + "/" + Utils.humanReadableByteCount(yandexTotal, false));

            // Each header is hidden when its list ends up empty; for example, when every cloud has
            // under 100 bytes free, the online header disappears.
            if (onlineCloudsLL.getChildCount() == 0) {
                tvCloudsOn.setVisibility(View.GONE);
            } else {
                tvCloudsOn.setVisibility(View.VISIBLE);
            }
            if (offlineCloudsLL.getChildCount() == 0) {
                tvCloudsOff.setVisibility(View.GONE);
            } else {
                tvCloudsOff.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateCloudSpaceValues", e);
        }
    }

    // Инициализация данных по памяти из базы данных
    private void initCloudSpace() {
        // Each row's cloud field selects which pair of fields to fill. If two rows share a cloud
        // id, the later one in the list wins, and ids not in the switch are ignored.
        ArrayList<CloudInfo> cloudInfoArrayList = DBHelper.getInstance(mainActivity).getAllCloudsInfo();

        // The local defaults come from the device's external SD and are replaced by a stored local
        // row when one exists. Remote clouds start at -1, so a missing row reads as no data.
        localTotal = Utils.getTotalSizeExternalSD();
        localUsed = Utils.getTotalSizeExternalSD() - Utils.getUsableSizeExternalSD();
        boxTotal = -1L;
        boxUsed = -1L;
        driveTotal = -1L;
        driveUsed = -1L;
        oneTotal = -1L;
        oneUsed = -1L;
        yandexTotal = -1L;
        yandexUsed = -1L;

        for (CloudInfo c : cloudInfoArrayList) {
            switch (c.getCloud()) {
                case Constants.CLOUD_ID_LOCAL:
                    localTotal = c.getTotal_size();
                    localUsed = c.getUsed_size();
                    break;
                case Constants.CLOUD_ID_BOX_COM:
                    boxTotal = c.getTotal_size();
                    boxUsed = c.getUsed_size();
                    break;
                case Constants.CLOUD_ID_GOOGLE_DRIVE:
                    driveTotal = c.getTotal_size();
                    driveUsed = c.getUsed_size();
                    break;
                case Constants.CLOUD_ID_ONE_DRIVE:
                    oneTotal = c.getTotal_size();
                    oneUsed = c.getUsed_size();
                    break;
                case Constants.CLOUD_ID_YANDEX:
                    yandexTotal = c.getTotal_size();
                    yandexUsed = c.getUsed_size();
                    break;
            }
        }
    }

    // Инициализация CircleView
    private void initCircleViewData() {
        try {
            // Свободное место каждого облака
            difLocal = (localTotal - localUsed);
            difBox = (boxTotal - boxUsed);
            // A total of -2 gets a substitute total of (used + 1) * 100, and that substitute
            // itself becomes the dif. For example, used 500 gives 50100, which passes the 100-byte
            // threshold.
            if (driveTotal == -2L) {
                difDrive = (driveUsed + 1) * 100; // Для общего размера -2 берём условное значение
            } else { difDrive = (driveTotal - driveUsed); }
            difOne = (oneTotal - oneUsed);
            difYandex = (yandexTotal - yandexUsed);

            // TreeSet сортирует положительные значения свободного места; берётся наименьшее
            TreeSet<Long> difSpace = new TreeSet<>();
            if (difLocal > 0 & PreferenceManager.getUseLocalSDStatus(mainActivity)) {
                difSpace.add(difLocal);
            }
            if (difBox > 0) {
                difSpace.add(difBox);
            }
            if (difDrive > 0) {
                difSpace.add(difDrive);
            }
            if (difOne > 0) {
                difSpace.add(difOne);
            }
            if (difYandex > 0) {
                difSpace.add(difYandex);
            }
            // When nothing is positive, maxDif is 0 and the chain below picks the first cloud
            // whose dif is 0. Example: local dif 2000, Box 0 and Drive 800 give the set {800,
            // 2000}, so maxDif is 800 and Drive is charted.
            long maxDif;
            if (difSpace.isEmpty()) {
                maxDif = 0;
            }
            else { maxDif = difSpace.first(); }
            Log.d(TAG, "maxDif = difSpace.last() = " + maxDif);
            long tempTotal = 0L;
            long tempUsed = 0L;
            // The chosen cloud is found again by comparing values in this fixed order, so when two
            // clouds have equal free space, the earlier one in the chain is shown. If none
            // matches, tempTotal and tempUsed stay 0.
            if (maxDif == difLocal) {
                circleView.setTotalSize(localTotal);
                circleView.setCurrentSize(localUsed);
                tempTotal = localTotal;
                tempUsed = localUsed;
            } else if (maxDif == difBox) {
                circleView.setTotalSize(boxTotal);
                circleView.setCurrentSize(boxUsed);
                tempTotal = boxTotal;
                tempUsed = boxUsed;
            } else if (maxDif == difDrive) {
                if (driveTotal == -2L) {
                    // The chart uses the same substitute total as the dif computation, so the free
                    // text becomes the substitute minus used, e.g. 50100 - 500 = 49600.
                    circleView.setTotalSize((driveUsed + 1) * 100);
                    tempTotal = (driveUsed + 1) * 100;
                } else {
                    circleView.setTotalSize(driveTotal);
                    tempTotal = driveTotal;
                }
                circleView.setCurrentSize(driveUsed);
                tempUsed = driveUsed;
            } else if (maxDif == difOne) {
                circleView.setTotalSize(oneTotal);
                circleView.setCurrentSize(oneUsed);
                tempTotal = oneTotal;
                tempUsed = oneUsed;
            } else if (maxDif == difYandex) {
                circleView.setTotalSize(yandexTotal);
                circleView.setCurrentSize(yandexUsed);
                tempTotal = yandexTotal;
                tempUsed = yandexUsed;
            }

            // Что будет написано на экране, под инфографикой...
            String usedText;
            String freeText;

            // Если значения значимые, выводим их
            if (tempUsed != -1L & tempTotal != -1L) {
                tvInfo.setVisibility(View.GONE);
                tvUsed.setVisibility(View.VISIBLE);
                tvFree.setVisibility(View.VISIBLE);

                usedText = " " + Utils.humanReadableByteCount(tempUsed, false) + " - " + mainActivity.getResources().getString(
                        R.string.profile_used);
                freeText = " " + Utils.humanReadableByteCount(tempTotal - tempUsed, false) + " - " + mainActivity.getResources()
                        .getString(R.string.profile_free);
                tvUsed.setText(usedText);
                tvFree.setText(freeText);
            }
            // Иначе показываем информационный текст
            else {
                tvInfo.setVisibility(View.VISIBLE);
                tvUsed.setVisibility(View.GONE);
                tvFree.setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "initCircleViewData", e);
        }
    }

    private void startSecondActivity(int cloudId) {
        // The cloud id travels as an int extra under Constants.INTENT_ACTION.
        Intent intent = new Intent(getActivity(), SecondActivity.class);
        intent.putExtra(Constants.INTENT_ACTION, cloudId);
        PinCodeManager.getInstance(mainActivity).setLockStatus(false);
        // This launches through the activity, so the clouds log-in result arrives in
        // MainActivity.onActivityResult, not in this fragment.
        mainActivity.startActivityForResult(intent, Constants.REQUEST_CLOUDS_LOG_IN);
    }

    @Override
    public void onPause() {
        // Dismissed before super.onPause so the bubble does not remain on screen while paused.
        // tutorial is null until showTutorial has run, hence the check.
        if (tutorial != null) {
            tutorial.dismiss();
        }
        super.onPause();
    }

    void showTutorial() {
        // Only a click on the bubble itself reacts; clicks on the target, the dimmed background
        // and the close icon do nothing.
        BubbleShowCaseListener listener = new BubbleShowCaseListener() {
            @Override
            public void onTargetClick(BubbleShowCase bubbleShowCase) {

            }

            @Override
            public void onBubbleClick(BubbleShowCase bubbleShowCase) {
                // This reads the tutorial field at click time, after the assignment below has
                // stored the bubble, and then calls the host's checkTutorialStatus.
                tutorial.dismiss();
                mainActivity.checkTutorialStatus();
            }

            @Override
            public void onBackgroundDimClick(BubbleShowCase bubbleShowCase) {

            }

            @Override
            public void onCloseActionImageClick(BubbleShowCase bubbleShowCase) {

            }
        };
        // The bubble is anchored to the offline clouds list, which exists only after onCreateView
        // has inflated the layout.
        tutorial = ShowCaseUtils.showBubbleShowCase(mainActivity, offlineCloudsLL, "title", "Description", listener);
    }

}

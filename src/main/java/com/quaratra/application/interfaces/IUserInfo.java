package com.quaratra.application.interfaces;

import com.quaratra.application.model.CloudInfo;

/**
 *  Интерфейс передачи информации по облаку
 */
public interface IUserInfo {
    /**
     * Receives a CloudInfo holding the folder name and the total and used space.
     */
    void onGetCloudUserInfo(CloudInfo info);
}

package com.quaratra.application.interfaces;

/**
 *  Интерфейс для управления видимостью FloatActionButton
 */
public interface OnFabStateListener {
    void showFab();
    void hideFab();
}

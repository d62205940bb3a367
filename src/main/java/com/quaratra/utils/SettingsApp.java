package com.quaratra.utils;

// Класс для настройки параметров приложения, например:
// включения логирования
public class SettingsApp {

    // включить ли логирование
    public final static boolean withLogs = false;

}

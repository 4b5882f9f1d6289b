package ru.soltetix;

import android.content.Context;
import android.content.SharedPreferences;

import app.tracker.DeviceDatabase;

import ru.soltetix.gps_iot.R;

/**
 * Static helpers over the app preference file. init must run before any other method, since every
 * one reads appContext.
 */
public abstract class SessionHelper {
    // контекст приложения
    private static Context appContext;

    // получение id последнего уведомления
    public static long getLastNotificationId() {
        SharedPreferences sPref = appContext.getSharedPreferences(appContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Returns 0 when no id has been stored yet.
        return sPref.getLong("last_notification_id", 0);
    }

    // сохранение контекста
    static void init(Context context) {
        appContext = context;
    }

    public static void setLastNotificationId(long id) {
        SharedPreferences sPref = appContext.getSharedPreferences(appContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sPref.edit();
        prefEditor.putLong("last_notification_id", id);
        // apply writes in the background; clearSession uses commit instead because its database
        // cleanup follows.
        prefEditor.apply();
    }

    // очистка данных
    public static void clearSession() {
        SharedPreferences sPref = appContext.getSharedPreferences(appContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // запомнить при выходе
        boolean rememberme = sPref.getBoolean("rememberme_key", false);
        // изменение
        SharedPreferences.Editor prefEditor = sPref.edit();
        // Per-session flags are reset for every logout. api_key is always cleared and
        // rememberme_key is always set back to false; only without rememberme are login, password,
        // filter and language choice also cleared.
        prefEditor.putBoolean("one_device_enable", false);
        prefEditor.putBoolean("onetimeupgradewarning", false);
        prefEditor.putString("user_profile_phone", "");
        prefEditor.putString("user_profile_email", "");
        prefEditor.putInt("last_vis_pos", 0);
        prefEditor.putBoolean("service_loop_stop", false);
        prefEditor.remove("map_cluster_toggle");
        prefEditor.remove("simbal_refresh_hint");
        // если запоминать
        if (rememberme) {
            // помнить данные для входа
            prefEditor.putBoolean("filleditors", true);
            // сбросить флаг запоминания
            prefEditor.putBoolean("rememberme_key", false);
            // убрать ключ
            prefEditor.putString("api_key", "");
        } else {
            // сбросить флаг запоминания
            prefEditor.putBoolean("rememberme_key", false);
            // не помнить данные для входа
            prefEditor.putBoolean("filleditors", false);
            // убрать ключ
            prefEditor.putString("api_key", "");
            // убрать пароль
            prefEditor.putString("user_pwd", "");
            // убрать логин
            prefEditor.putString("user_login", "");
            // убрать фильтр
            prefEditor.putString("filter", "");
            // сбросить выбор языка
            prefEditor.putBoolean("lang_not_set", true);
        }
        // при первом запуске после авторизации загружать полный список маркеров
        prefEditor.putBoolean("ftload_fl", true);
        // убрать идентификатор
        prefEditor.putLong("last_notification_id", 0);
        // сохранить
        prefEditor.commit();
        // очистка списков и базы от прошлого пользователя
        DeviceDatabase db = new DeviceDatabase(appContext);
        // Removes all rows from four tables so the next user starts without the previous user's
        // devices and history.
        db.database.delete("newdevstats", null, null);
        db.database.delete("newdevV7stats", null, null);
        db.database.delete("newdevMicrostats", null, null);
        db.database.delete("historymes", null, null);
        db.close();
    }
}

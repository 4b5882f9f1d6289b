/*
 * Lets the user choose which tracked device an app widget shows and how often all widgets refresh.
 * onCreate reads the widget id from the launching intent, checks that an api key is stored, then
 * fills a list from the local "newdevstats" table (group types 0 and 2, ordered by pos) and a
 * four-item period spinner. Tapping a row looks up that row's sid and saves it under "widget" plus
 * the widget id. It also saves the chosen period under "widget_period", reschedules a repeating
 * broadcast to SoltetixWidget, redraws the widget and returns RESULT_OK before finishing.
 */
package ru.soltetix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import app.tracker.DeviceDatabase;
import app.ui.DeviceCursorAdapter;

import ru.soltetix.gps_iot.R;

/**
 * The fields keep the views, the context and the widget id found in onCreate, so the item-click
 * listener and onDestroy can reach them after onCreate returns.
 */
public class WidgetConfigure extends AppCompatActivity {

    //список машин
    ListView deviceList;

    /**
     * Carries the widget id back to the widget host; it is created only once the list has devices,
     * so it stays null on the early-return paths, and only the item click sends it.
     */
    Intent resultIntent;

    //интервал обновления
    Spinner periodSpinner;

    //контекст
    Context context;

    //id создаваемого виджета
    int widgetID = 0;

    // при создании
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Android 15 and higher, a black view as tall as the status bar inset is added to the
        // content root when insets arrive, filling the strip behind the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    Insets barInsets = insets.getInsets(WindowInsets.Type.statusBars());

                    View view = new View(getWindow().getContext());
                    view.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, barInsets.top
                    ));

                    view.setBackgroundColor(getColor(android.R.color.black));
                    ((ViewGroup) v).addView(view);
                    // The insets are returned unchanged, so the rest of the view tree still
                    // receives them.
                    return insets;
                }
            });
        }
        // расположение интерфейса
        setContentView(R.layout.widget_config);
        // контекст
        context = this;

        // toolbar
        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        // The toolbar must be set as the support action bar before getSupportActionBar on the next
        // line can return it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.wc_title));

        // получение списка машин
        deviceList = (ListView) findViewById(R.id.wc_list);
        // получение списка интервалов
        periodSpinner = (Spinner) findViewById(R.id.wc_period);
        // получение данных, переданных в намерении
        Bundle extras = getIntent().getExtras();
        // если данные нашлись
        if (extras != null)
            widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // если указан недопустимый id
        if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID)
            // завершаем работу
            finish();
        // получение данных
        SharedPreferences sPref = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // получение id устройства для текущего виджета
        String currDevice = sPref.getString("widget" + String.valueOf(widgetID), "");
        // если пользователь не авторизован
        if (sPref.getString("api_key", "").equals("")) {
            // An empty stored api key means no logged-in user: only the login hint is shown, and
            // the return skips the database, adapter, period spinner and click listener.
            findViewById(R.id.wc_login_hint).setVisibility(View.VISIBLE);
            findViewById(R.id.wc_list_hint).setVisibility(View.GONE);
            deviceList.setVisibility(View.GONE);
            findViewById(R.id.wc_period_lay).setVisibility(View.GONE);
            findViewById(R.id.wc_tap_hint).setVisibility(View.GONE);
            return;
        }
        // база данных
        DeviceDatabase dbsqlite = new DeviceDatabase(context);
        // массив полей для возвращения
        String[] columns = new String[]{"_id", "name", "name_lc", "type", "sid"};
        // запрос
        Cursor cursor = dbsqlite.database.query("newdevstats", columns,
                "group_type=0 or group_type=2", null, null, null,
                "pos");
        // создание адаптера
        DeviceCursorAdapter dca = new DeviceCursorAdapter(context, cursor, currDevice);
        // The adapter gets the cursor and currDevice, the sid stored for this widget so far (empty
        // for a new widget); the cursor is left open for the list and closed in onDestroy.
        deviceList.setAdapter(dca);
        dbsqlite.close();

        // если устройств не найдено
        if (deviceList.getAdapter().getCount() <= 0) {
            // With no matching devices, only the no-devices hint is shown, and the return skips
            // the result intent, the spinner setup and the click listener.
            findViewById(R.id.wc_nodevices_hint).setVisibility(View.VISIBLE);
            findViewById(R.id.wc_list_hint).setVisibility(View.GONE);
            deviceList.setVisibility(View.GONE);
            findViewById(R.id.wc_period_lay).setVisibility(View.GONE);
            findViewById(R.id.wc_tap_hint).setVisibility(View.GONE);
            return;
        }

        // создание намерения
        resultIntent = new Intent();
        // сохранение в намерении id виджета
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        // установка дефолтного кода возврата
        setResult(RESULT_CANCELED);
        // интервал обновления виджета
        int period = sPref.getInt("widget_period", 1800000);
        // описание интервалов
        String[] periodArray = {"30 " + getString(R.string.mins), "1 " + getString(R.string.hours), "2 " +
                getString(R.string.hours), "4 " + getString(R.string.hours)};
        // адаптер
        ArrayAdapter<String> periodAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, periodArray);
        periodSpinner.setAdapter(periodAdapter);
        // The stored period in milliseconds divided by 30 minutes (1800000) selects the item:
        // 1800000 gives 1 and item 0, 3600000 gives 2 and item 1, 7200000 gives 4 and item 2,
        // 14400000 gives 8 and item 3; any other value, such as 5400000 giving 3, falls to item 0.
        switch (period / 1800000) {
            case 0x01: {
                periodSpinner.setSelection(0);
                break;
            }
            case 0x02: {
                periodSpinner.setSelection(1);
                break;
            }
            case 0x04: {
                periodSpinner.setSelection(2);
                break;
            }
            case 0x08: {
                periodSpinner.setSelection(3);
                break;
            }
            default: {
                periodSpinner.setSelection(0);
            }
        }

        // обработчик нажатий
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // при нажатии
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // вывод id
                Log.d("widget_config", String.valueOf(l));
                // массив полей для возвращения
                String[] columns = new String[]{"sid"};
                // база данных
                DeviceDatabase dbsqlite = new DeviceDatabase(context);
                // запрос
                Cursor cursor = dbsqlite.database.query(
                        "newdevstats", columns, "_id=" + String.valueOf(l),
                        null, null, null, null);

                // попытка безопасной операции
                try {
                    // переместиться на первую запись
                    if (cursor.moveToFirst()) {
                        // получение данных
                        SharedPreferences pref = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                        // для изменения
                        SharedPreferences.Editor prefEdit = pref.edit();
                        // сохранение id устройства
                        prefEdit.putString("widget" + String.valueOf(widgetID),
                                String.valueOf(cursor.getInt(cursor.getColumnIndex("sid"))));
                        // интервал обновления
                        int newInterval = 1800000;
                        // выбранный интервал
                        switch (periodSpinner.getSelectedItemPosition()) {
                            // Spinner positions map back to milliseconds, the inverse of the
                            // selection above: position 0 keeps 1800000, 1 gives 3600000, 2 gives
                            // 7200000, 3 gives 14400000; the value is saved under the single
                            // "widget_period" key shared by every widget.
                            case 1: {
                                newInterval = 3600000;
                                break;
                            }
                            case 2: {
                                newInterval = 3600000 * 2;
                                break;
                            }
                            case 3: {
                                newInterval = 3600000 * 4;
                                break;
                            }
                        }
                        // сохранение интервала
                        prefEdit.putInt("widget_period", newInterval);
                        // сохранение
                        prefEdit.commit();

                        // The alarm fires this "updateAll" broadcast to SoltetixWidget. Request
                        // code 0 and the same intent are used for every widget, so cancel()
                        // removes the alarm from any earlier configuration before setRepeating
                        // starts a new one a second from now.
                        Intent intent = new Intent(context, SoltetixWidget.class);
                        intent.setAction("updateAll");
                        // создание задачи на сервисе
                        PendingIntent pendingIntent;
                        // если версия Android 12 и выше
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // From Android 12 a PendingIntent must state its mutability, so
                            // FLAG_IMMUTABLE is passed there, while older versions take flags 0.
                            pendingIntent = PendingIntent.getBroadcast(
                                    context,
                                    0,
                                    intent,
                                    PendingIntent.FLAG_IMMUTABLE);
                        }
                        else
                            pendingIntent = PendingIntent.getBroadcast(
                                    context,
                                    0,
                                    intent,
                                    0);
                        // получение диспетчера службы
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // удаление предыдущей задачи
                        alarmManager.cancel(pendingIntent);
                        // перенастройка
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                                System.currentTimeMillis() + 1000L, newInterval, pendingIntent);
                        // сообщаем об установке аларма в консоле
                        Log.d("soltetix_widget", "widget alarm set to:" + String.valueOf(newInterval) + " millisecconds");

                        // отправка обновления виджета
                        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                        // выполнение обновления
                        SoltetixWidget.updateWidget(context, widgetManager, widgetID);
                        // результаты действий
                        setResult(RESULT_OK, resultIntent);
                        // вывод id устройства в консоль
                        Log.d("widget_config", String.valueOf(widgetID) + ":sid - " + String.valueOf(
                                cursor.getInt(cursor.getColumnIndex("sid"))));
                    } else
                        // вывод nul в консоль
                        Log.d("widget_config", String.valueOf(widgetID) + ":sid - null");
                } catch (Exception e) {
                    // вывод ошибки
                    Log.d("widgetconfig", "onitemclick w/exc: " + e.toString());
                }

                // освобождение курсора
                cursor.close();
                // The cursor and database are closed after the try whether a row was found,
                // missing or threw; finish then ends configuration, with RESULT_OK set only if the
                // save path reached setResult.
                dbsqlite.close();
                // остановка
                finish();
            }
        });
    }

    //при уничтожении
    @Override
    public void onDestroy() {
        // The cursor handed to the list adapter in onCreate is closed here; the null checks cover
        // the early-return paths where no adapter was ever set.
        try {
            if (deviceList != null)
                if ((DeviceCursorAdapter)deviceList.getAdapter() != null)
                    if (((DeviceCursorAdapter)deviceList.getAdapter()).getCursor() != null)
                        ((DeviceCursorAdapter)deviceList.getAdapter()).getCursor().close();
        } catch (Exception ex) {
            // вывод ошибки
            Log.d("widgetconfig", "ondestroy w/exc: " + ex.toString());
        }
        // The parent's onDestroy runs last, after the cursor is released.
        super.onDestroy();
    }
}

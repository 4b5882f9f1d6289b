package ru.soltetix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import app.commands.LocaleIndexHelper;
import com.google.gson.stream.JsonReader;

import ru.soltetix.gps_iot.R;

/**
 * Screen that asks for the account password and posts a removal request; on a removal code it
 * clears the session and opens the login screen, while back, cancel and the toolbar home button
 * all return to the profile screen.
 */
public class RemoveAccountActivity extends AppCompatActivity {
    /**
     * The salt is prefixed to the first check code and placed between login and key in the second,
     * so changing it changes every crc sent.
     */
    private static String salt = "YOUR_API_SALT";
    // диалог ожидания отправки запроса
    ProgressDialog progressDialog;
    // api_key
    public String apiKey = "";
    // пароль пользователя
    public String userPassword = "";
    // адрес сервера для запроса
    public String server = "";
    // логин пользователя
    public String userLogin = "";
    // контекст активности
    public static Context appContext;
    // сообщение пришедшее с сервера
    private String serverMessage = "";

    /**
     * Преобразует строку в sha-1 код
     *
     * @param text строка для преобразования
     * @return строка в sha-1
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    public static String sha1Hex(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // создание хеша sha
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        // получение байтов
        sha.update(text.getBytes("UTF-8"));
        // превращение данных в шестнадцатиричную строку
        return toHex(sha.digest());
    }

    /**
     * Преобразование массива байтов в шестнадцатеричную строку
     *
     * @param bytes массив
     * @return шестнадцатеричная строка
     */
    private static String toHex(byte[] bytes) {
        // Each byte becomes exactly two lowercase hex digits, so a 20-byte SHA-1 digest gives a
        // 40-character string.
        StringBuffer formater = new StringBuffer();
        //конвертируем байты в строку
        for (int i = 0; i < bytes.length; i++) {
            // A negative byte is formatted as unsigned, e.g. -1 gives "ff" and 10 gives "0a".
            formater.append(String.format("%02x", bytes[i]));
        }
        return formater.toString();
    }

    /**
     * Выполнение запроса на удаление аккаунта
     */
    private void removeAccount() {

        // получение ссылок на данные
        String rempwdstr = ((EditText) findViewById(R.id.rem_acc_pwd)).getText().toString();
        // если пустое
        if (rempwdstr.isEmpty()) {
            // An empty password stops here, before the network check or any request is built.
            Toast.makeText(appContext, getString(R.string.changepwd_emptyfields), Toast.LENGTH_LONG).show();
            return;
        }
        // проверяем доступность сети
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // получение активной сети
        NetworkInfo ani = cm.getActiveNetworkInfo();
        // если нет
        if (ani == null || !ani.isConnected()) {
            // вывод сообщения
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        } else {
            // иначе
            String requeststr = "";
            // адрес запроса
            requeststr += server + "user/remove?";
            // The crc sent is crc1 followed directly by crc2, 80 hex characters: crc1 hashes salt
            // + login + reversed key, crc2 hashes reversed login + salt + key. The key is sent
            // twice, as api_key and apikey, and only password and login go through URLEncoder.
            try {
                // создание строки из api_key в обратном порядке
                String apireversedstr = "";
                // бегущий указатель
                int i = apiKey.length() - 1;
                // Walks from the last index down to 0, e.g. "abc" becomes "cba"; an empty key
                // gives an empty string.
                while (i > -1) {
                    apireversedstr = apireversedstr + apiKey.charAt(i);
                    i--;
                }
                // создание строки из логина в обратном порядке
                String loginreversedstr = "";
                // бегущий указатель
                i = userLogin.length() - 1;
                // Same reversal for the login, e.g. "user" becomes "resu".
                while (i > -1) {
                    loginreversedstr = loginreversedstr + userLogin.charAt(i);
                    i--;
                }
                // получение первого контрольного кода
                String crc1 = sha1Hex(salt + userLogin + apireversedstr);
                // получение второго контрольного кода
                String crc2 = sha1Hex(loginreversedstr + salt + apiKey);
                // формирование строки запроса
                requeststr += "api_key" + "=" + apiKey + "&pwd=" + URLEncoder.encode(rempwdstr, "UTF-8") + "&userlogin=" +
                        URLEncoder.encode(userLogin, "UTF-8") + "&apikey=" + apiKey + "&crc=" + crc1 + crc2;
                // вывод адреса запроса в консоль для проверки
                Log.d("removeAcc", server + "user/remove");
            } catch (Exception ex) {
                // сообщаем об ошибке
                Log.d("removeAcc", ex.toString());
            }
            // создание и запуск задачи
            new RemoveRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requeststr);
        }
    }

    /*
           Отображение диалога
            */
    private void showFinishDialog() {
        // очистка сведений о сессии
        SessionHelper.clearSession();
        // диалог
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RemoveAccountActivity.appContext);
        // текст
        alertDialogBuilder.setMessage(getString(R.string.rem_acc_finish));
        // не убирать по тапу
        alertDialogBuilder.setCancelable(false);
        // обработчик ок
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            // appContext is both the start context and the activity that is finished; the cast
            // holds because onCreate assigns this activity to it.
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // закрыть диалог
                dialogInterface.dismiss();
                // переходим на страницу логина
                RemoveAccountActivity.appContext.startActivity(new Intent(RemoveAccountActivity.appContext, loginActivity.class));
                // завершаем текущую
                ((Activity) RemoveAccountActivity.appContext).finish();
            }
        });
        // показываем диалог
        alertDialogBuilder.show();
    }

    /**
     * Back does not just pop the stack: it starts ProfileActivity explicitly and then finishes, so
     * the cancel button and toolbar home, which call this, also land on a new profile screen.
     */
    @Override
    public void onBackPressed() {
        // переходим на страницу профиля
        RemoveAccountActivity.this.startActivity(new Intent(RemoveAccountActivity.appContext, ProfileActivity.class));
        // завершение текущей активности
        finish();
    }

    // при создании
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The insets listener is attached right after super.onCreate, before the layout is set.
        super.onCreate(savedInstanceState);
        // On API 35 and above a black strip the height of the status bar is added to the content
        // view, sitting behind the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // top is the status bar height in pixels.
                    Insets barInsets = insets.getInsets(WindowInsets.Type.statusBars());
                    View view = new View(getWindow().getContext());
                    view.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, barInsets.top
                    ));
                    view.setBackgroundColor(getColor(android.R.color.black));
                    ((ViewGroup) v).addView(view);
                    // Insets are returned unchanged so other views still receive them.
                    return insets;
                }
            });
        }
        // константный доступ к данным о настройках приложения
        // получение настроек из файла данных
        final SharedPreferences sPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // получение доступа к настройкам локали
        final Resources res = getResources();
        // получение конфигурации
        final Configuration conf = res.getConfiguration();
        // получение названия выбранной локали
        final String slc = getResources().getStringArray(R.array.locale_list)[sPref.getInt("language",
                new LocaleIndexHelper(this).localeIndex(conf.locale.getLanguage()))];
        // задание выбранной локали заданной конфигурации
        conf.locale = new Locale(slc);
        // обновление локали для текущего контекста
        res.updateConfiguration(conf, res.getDisplayMetrics());
        // расположение интерфейса
        setContentView(R.layout.activity_remove_account);
        // контекст
        appContext = this;
        // заголовок
        setSupportActionBar((MaterialToolbar) findViewById(R.id.toolbar));
        // вернуться на страницу профиля
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // установка текста заголовка
        getSupportActionBar().setTitle(getString(R.string.rem_acc_title));
        // получение api_key из данных
        apiKey = sPref.getString("api_key", "");
        // получение пароля из данных
        userPassword = sPref.getString("user_pwd", "");
        // получение логина из данных
        userLogin = sPref.getString("user_login", "");
        // получение адреса сервера из данных
        server = sPref.getString("server", getString(R.string.newhost));
        // получение ссылки на кнопку
        Button cancelButton = (Button) findViewById(R.id.rem_acc_cancel_btn);
        // получение ссылки на кнопку
        Button removeButton = (Button) findViewById(R.id.rem_acc_remove_btn);
        // слушатель дла кнопки
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // переходим на страницу профиля
                RemoveAccountActivity.this.onBackPressed();
            }
        });
        // слушатель дла кнопки
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // попытаться удалить аккаунт
                removeAccount();
            }
        });
    }

    // выбор пункта меню
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // id
        int id = item.getItemId();
        // если назад
        if (id == android.R.id.home) {
            // переходим на страницу профиля
            RemoveAccountActivity.this.onBackPressed();
        }
        // родительский метод
        return super.onOptionsItemSelected(item);
    }

    // получение ответа с сервера и показ
    public class RemoveRequestTask extends AsyncTask<String, Void, String> {

        /**
         * Runs on a pool thread. sendRequest catches its own errors, so an IOException here comes
         * from closing the stream; every failure is reported as "error.invalid url", which
         * showResult does not recognise and answers with the generic message.
         */
        @Override
        protected String doInBackground(String... strings) {
            try {
                // отправка запроса
                return sendRequest(strings[0]);
            } catch (IOException e) {
                // закрываем диалог
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                // код ошибки
                return "error.invalid url";
            }
        }

        /**
         * Runs on the UI thread, so the toasts and dialogs in showResult can be shown.
         */
        @Override
        protected void onPostExecute(String result) {
            // Code handling: 1001 and 2112 both end the session and go to login, 2112 with an
            // extra toast first; 1006, 1008 and 2101 share one message; 3001 shows the server
            // text; anything else, including the error string and an empty status, gets the
            // generic message.
            showResult(result);
        }

        /**
         * Runs on the UI thread before doInBackground, so progressDialog is set before the request
         * starts.
         */
        @Override
        protected void onPreExecute() {
            // показываем прогресс диалог
            progressDialog = new ProgressDialog(RemoveAccountActivity.appContext);
            progressDialog.setMessage(getString(R.string.rem_acc_wait));
            // Not cancelable, so the screen stays blocked until showResult dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Обработка ответа сервера
         *
         * @param result код ответа сервера
         */
        private void showResult(String result) {
            // закрытие диалога ожидания
            if (progressDialog != null)
                progressDialog.dismiss();
            // если аккаунт удалён
            if (result.equals("1001")) {
                // показываем диалог и переходим на страницу логина
                showFinishDialog();
            }
            else if (result.equals("2112")) {
                // вывод сообщения
                Toast.makeText(appContext, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                // показываем диалог и переходим на страницу логина
                showFinishDialog();
            }
            else if (result.equals("1006") || result.equals("1008") || result.equals("2101")) {
                // вывод сообщения
                Toast.makeText(appContext, getString(R.string.ec1006), Toast.LENGTH_LONG).show();
            }
            // вывод сообщения сервера, если оно есть
            else if (result.equals("3001")) {
                // Only code 3001 uses the server's own text, falling back to the ec3001 string
                // when the response carried no message.
                if (!serverMessage.equals("")) {
                    Toast.makeText(appContext, serverMessage, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(appContext, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(appContext, getString(R.string.ec), Toast.LENGTH_LONG).show();
            // Logs the raw code, including the error string.
            Log.d("removeAcc", result);
        }

        /**
         * Создание линии связи, отправка
         *
         * @param content адрес данных
         * @return код
         * @throws IOException
         */
        private String sendRequest(String content) throws IOException {
            // сообщаем о начале запроса
            Log.d("removeAcc", "remove account request begin");
            // поток
            InputStream is = null;
            // код ответа сервера
            String status = "";
            // попытка безопасной операции
            try {
                // разбить на адрес и параметры запроса
                String[] splittedContent = content.split("\\?");
                // запрос
                URL url = new URL(splittedContent[0]);
                // HttpsURLConnection extends HttpURLConnection, so one variable serves both
                // branches and the setup below is shared.
                HttpURLConnection conn = null;
                if (url.toString().contains("https")) {
                    // https
                    conn = (HttpsURLConnection) url.openConnection();
                    // тип POST
                    conn.setRequestMethod("POST");
                } else {
                    // http
                    conn = (HttpURLConnection) url.openConnection();
                    // тип POST
                    conn.setRequestMethod("POST");
                }
                // время таймаута
                conn.setReadTimeout(20000);
                // таймаута подключения
                conn.setConnectTimeout(25000);
                // можно принимать данные. Ввод
                conn.setDoInput(true);
                // можно отправлять данные. Вывод
                conn.setDoOutput(true);

                // создание потока
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                // отправка параметров запроса
                dos.writeBytes(splittedContent[1]);
                // writeBytes keeps only the low byte of each char, so the body must be ASCII;
                // URLEncoder output always is.
                dos.flush();
                // закрытие потока
                dos.close();

                // Any status other than 200 returns the error string without reading the body.
                int response = conn.getResponseCode();
                // если запрос не прошел
                if (response != HttpURLConnection.HTTP_OK) {
                    // пишем в консоль лог
                    Log.d("removeAcc", "remove account request error");
                    // выдаём код ошибки
                    return "error.invalid url";
                }
                // получение потока
                is = conn.getInputStream();
                // конвертер потока. Чтение потока
                InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                // создание читальщика
                JsonReader jsonReader = new JsonReader(reader);
                // начало считывания данных
                jsonReader.beginObject();
                // пока не пустое
                while (jsonReader.hasNext()) {
                    // считываем текущий тег
                    String name = jsonReader.nextName();
                    // если нужно
                    if (name.equals("code")) {
                        // получаем код
                        status = jsonReader.nextString();
                    } else if (name.equals("message")) {
                        // Stored in the activity field because showResult reads it later on the UI
                        // thread. If no "code" field arrives, status stays empty and the generic
                        // message is shown.
                        serverMessage = jsonReader.nextString();
                    }
                    // пропуск узла
                    else {
                        // пропуск
                        jsonReader.skipValue();
                    }
                }
                // закрываем теги
                jsonReader.endObject();
                // закрываем поток
                jsonReader.close();
            }
            catch (Exception e) {
                // выдаём код ошибки
                return "error.invalid url";
            }
            // по окончании операции
            finally {
                // завершаем соединение
                if (is != null) {
                    // If close throws, the IOException replaces the return value and is caught in
                    // doInBackground.
                    is.close();
                }
            }
            // выводим строку состояния
            return status;
        }
    }
}

/*
 * Runs a step-by-step diagnostic of the device's network and the access-control web services,
 * printing each result to an on-screen console, and offers recovery buttons when the check fails.
 * runCheck prints the installed versions, hides the button panel and starts a fresh CheckTask. The
 * task's background method emits text fragments through publishProgress, which onProgressUpdate
 * appends on the UI thread, and onPostExecute reveals the buttons only on a false result. The
 * checkTask field holds the one current run, which is cancelled by a new run, by Back and by
 * destruction. Unexpected exceptions are sent to Sentry and then rethrown, so crashes still
 * happen.
 */
package ru.evdetor.skd.qrscaner.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import ru.evdetor.skd.qrscaner.App;
import ru.evdetor.skd.qrscaner.R;
import ru.evdetor.skd.qrscaner.components.Log;
import ru.evdetor.skd.qrscaner.components.Sentry;
import ru.evdetor.skd.qrscaner.service.Service;
import ru.evdetor.skd.qrscaner.service.SkdService;
import ru.evdetor.skd.qrscaner.service.common.components.complex.ExternalAuthException;
import ru.evdetor.skd.qrscaner.service.common.components.complex.PerformanceInfo;
import ru.evdetor.skd.qrscaner.service.common.components.complex.SKDTerminalInfo;
import ru.evdetor.skd.qrscaner.service.common.components.complex.SessionServiceException;
import ru.evdetor.skd.qrscaner.service.common.components.complex.TerminalServiceException;
import ru.evdetor.skd.qrscaner.utils.Network;

/**
 * Screen that hosts the console, a scroll container that keeps it pinned to the bottom, and a
 * panel of recovery buttons that stays hidden while a check runs.
 */
public class CheckService extends Activity
{
    private TextView console;
    private LinearLayout buttons;
    private ScrollView scrollView;
    /**
     * Starts as an unexecuted task, so onDestroy and onBackPressed can cancel it even before
     * runCheck has replaced it.
     */
    private CheckTask checkTask = new CheckTask();

    /**
     * Wires the three buttons, then starts the first check at once, so the console fills as soon
     * as the screen opens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.checkservice);

            console = findViewById(R.id.checkserviceconsole);
            buttons = findViewById(R.id.checkservice_buttons);
            scrollView = findViewById(R.id.checkservice_scroll_view);

            // Turns Wi-Fi off and straight back on to force a reconnect, then hides this button so
            // it cannot be pressed twice before the next failed check shows it again.
            findViewById(R.id.checkservice_rewifi).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    wifiManager.setWifiEnabled(false);
                    wifiManager.setWifiEnabled(true);
                    // v is the clicked button itself, and findViewById on a view also matches the
                    // view, so this hides the pressed button.
                    v.findViewById(R.id.checkservice_rewifi).setVisibility(View.INVISIBLE);
                }
            });

            // Restarts the app from its launcher entry; the clear-task and new-task flags drop the
            // current back stack, this screen included.
            findViewById(R.id.checkservice_reload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = getBaseContext();
                    Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    startActivity(mStartActivity);
                }
            });

            // Builds a plain-text report from the console output plus the app mode, device, masked
            // token, version and, if known, the terminal, then sends it to Sentry.
            findViewById(R.id.checkservice_sendreport).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String appInfo = "";
                    appInfo += "APP_MODE: " + (App.DEV ? "Тестовый" : "Рабочий") + "\n";
                    appInfo += "APP_DEVICE: " + App.DEVICE + "\n";
                    // Only the first token-shaped match is replaced, so the full token never
                    // reaches the report.
                    appInfo += "APP_TOKEN: " + App.TOKEN.replaceFirst(TOKEN_MASK, "...") + "\n";
                    appInfo += "APP_VERSION: " + App.VER + "\n";
                    // Terminal details exist only after a successful terminal lookup elsewhere, so
                    // a device that has never reached that step reports without these three lines.
                    if (App.Terminal != null) {
                        appInfo += "APP_TERMINAL_NAME: " + App.Terminal.name + "\n";
                        appInfo += "APP_TERMINAL_NUMBER: " + App.Terminal.number + "\n";
                        appInfo += "APP_TERMINAL_BUILD: " + App.Terminal.buildingName + "\n";
                    }

                    // The console text already ends in a newline from the last progress message,
                    // so the app info starts on its own line; the panel is then hidden, which also
                    // stops duplicate reports.
                    Sentry.captureMessage(console.getText() + appInfo);
                    buttons.setVisibility(View.GONE);
                }
            });

            // Runs inside the try, so a failure while starting the first check is reported the
            // same way as one during layout.
            runCheck();
        }
        catch (Exception e) {
            Sentry.captureException(e);
            // Rethrowing after reporting keeps the normal crash behaviour; the catch only adds the
            // Sentry record.
            throw e;
        }
    }

    /**
     * Stops the running check before leaving, so it does not keep probing servers after the screen
     * is gone.
     */
    @Override
    public void onBackPressed() {
        if (checkTask != null) {
            checkTask.cancel(true);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A check still running is cancelled with the screen; a recreated screen runs its own.
        checkTask.cancel(true);
        super.onDestroy();
    }

    /**
     * Used both at creation and from the menu; each call discards the console contents and starts
     * over.
     */
    public void runCheck() {
        try {
            String skdVersionName = "";
            String scannerVersionName = "";

            // An AsyncTask can be executed only once, so a rerun cancels the old instance and
            // builds a new one instead of reusing it.
            if (checkTask != null) {
                checkTask.cancel(true);
            }

            checkTask = new CheckTask();
            console.setText("");
            console.append("Проверка доступности сервисов СКД:\n");

            // Both lookups share one catch; if the first package is missing, the second is skipped
            // and both versions print as empty, and if only the scanner is missing, just its
            // version is empty.
            try {
                skdVersionName = getPackageManager().getPackageInfo("ru.evdetor.skd.qrscaner", 0).versionName;
                scannerVersionName = getPackageManager().getPackageInfo("com.google.zxing.client.android", 0).versionName;
            }
            catch (PackageManager.NameNotFoundException e) {}
            // Printed on the UI thread before the task starts, so it always precedes the task's
            // output in the console.
            console.append("Версии: СКД - " + skdVersionName + ", Сканер: " + scannerVersionName + "\n");

            // Hidden for the whole run; onPostExecute shows it again only when the check returns
            // false.
            buttons.setVisibility(View.GONE);
            checkTask.execute();
        }
        catch (Exception e) {
            Sentry.captureException(e);
            throw e;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.checkservice, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for every item, so any selection counts as handled, but only the rerun action
     * does anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.checkservice_menu_action_rerun) { runCheck(); }
        return true;
    }

    /**
     * A device token, 4-4-4-4-8 word characters; the console and the report show it as "...".
     */
    private static final String TOKEN_MASK = "[\\w\\d]{4}-[\\w\\d]{4}-[\\w\\d]{4}-[\\w\\d]{4}-[\\w\\d]{8}";

    /**
     * Banner line wrapped around each final verdict, so the outcome stands out in the console.
     */
    private static final String stars = "****************************************\n";
    private class CheckTask extends AsyncTask<Boolean, String, Boolean> {
        /**
         * Checks run in a fixed order, and each fatal step returns false at once, so later steps
         * never run. The order is: Wi-Fi and mobile status, active connection, two public sites,
         * the two service URLs, authorization, terminal info, a dummy ticket, then offline
         * performances. Only reaching the end returns true.
         */
        @Override
        protected Boolean doInBackground(Boolean[] params) {
            try {
                // активно ли wi-fi подключение
                publishProgress("- Сетевое подключение:\n" + "  Wi-Fi сеть: ");
                if (Network.isWiFiOn(CheckService.this)) {
                    publishProgress("Есть\n");
                } else {
                    publishProgress("Нет\n");
                }

                // активно ли мобильное подключение
                publishProgress("  Мобильная сеть: ");
                if (Network.isMobileOn(CheckService.this)) {
                    publishProgress("Есть\n");
                } else {
                    publishProgress("Нет\n");
                }

                // нет подключения к сети - прерываем диагностику
                NetworkInfo networkInfo = Network.ison(CheckService.this);
                // A null result means no usable network, so probing any host would be pointless
                // and the run ends here.
                if (networkInfo == null) {
                    publishProgress("\n" + stars + "\n" + "  Необходимо активное сетевое подключение\n  включите Wi-Fi или мобильную сеть\n\n" + stars);
                    return false;
                }

                publishProgress("  Подключение интернет: " + networkInfo.getTypeName() + "\n");
                publishProgress("  Состояние: ");
                // States are compared by enum name; anything other than CONNECTED, such as
                // CONNECTING, ends the run with the same banner as having no network.
                if (networkInfo.getState().name().equals(NetworkInfo.State.CONNECTED.name())) {
                    publishProgress("Подключено к " + networkInfo.getExtraInfo() + "\n");
                } else {
                    publishProgress("\n" + stars + "\n" + "  Необходимо активное сетевое подключение\n  включите Wi-Fi или мобильную сеть\n\n" + stars);
                    return false;
                }

                // проверка доступности основных сервисов
                publishProgress("- Проверка интернет:\n" + "  yandex.ru: ");
                boolean yandexNet = false;
                // Wall-clock time around each ping gives a rough latency; a start of 1000 ms and a
                // finish of 1250 ms prints "~250ms".
                long pingStart = new Date().getTime();
                if (Network.ping("https://yandex.ru")) {
                    yandexNet = true;
                    publishProgress("Есть, ~" + (int) (new Date().getTime() - pingStart) + "ms" + "\n");
                } else {
                    publishProgress("Нет\n");
                }

                boolean googleNet = false;
                publishProgress("  google.com" + ": ");
                pingStart = new Date().getTime();
                if (Network.ping("https://google.com")) {
                    googleNet = true;
                    publishProgress("Есть, ~" + (int) (new Date().getTime() - pingStart) + "ms" + "\n");
                } else {
                    publishProgress("Нет\n");
                }

                publishProgress("- Проверка доступности сервисов:\n  Сервис авторизации: ");
                boolean authService = false;
                pingStart = new Date().getTime();
                if (Network.ping(Service.prop("WebService.Auth.Url"))) {
                    authService = true;
                    publishProgress("Есть, ~" + (int) (new Date().getTime() - pingStart) + "ms" + "\n");
                } else {
                    publishProgress("Нет\n");
                }

                boolean skdService = false;
                publishProgress("  Сервис СКД" + ": ");
                pingStart = new Date().getTime();
                if (Network.ping(Service.prop("WebService.Url"))) {
                    skdService = true;
                    publishProgress("Есть, ~" + (int) (new Date().getTime() - pingStart) + "ms" + "\n");
                } else {
                    publishProgress("Нет\n");
                }

                // The banner appears only when the internet works but both services are down,
                // pointing at the services rather than the device; for example, yandex up with
                // both services down prints it.
                if ((yandexNet || googleNet) && (! authService && ! skdService)) {
                    publishProgress("\n" + stars + "\n" + "Сервисы СКД недоступны, обратитесь в службу поддержки системы СКД" + "\n\n" + stars);
                }

                // Fires if either service failed, so a case like auth up and SKD down gets this
                // warning without the banner above. The check does not stop here; the
                // authorization step still runs.
                if (!authService || !skdService) {
                    publishProgress("  Предупреждение!!!\n" +
                            "  Ответ от сервисов СКД не получен:\n" +
                            "  Возможно в Вашей сети настроена блокировка\n" +
                            "  необходимо открыть доступ к доменам:\n  "
                            + Service.prop("WebService.Auth.Domain") + ", "
                            + Service.prop("WebService.Domain") + "\n");
                }

                // проверка доступности сервера СКД
                publishProgress("- Проверка системы СКД\n  Режим доступа: " + (App.DEV ? "Тестовый" : "Рабочий") + "\n  Авторизация:\n  -> Device: " + App.DEVICE + "\n  -> Token: " + App.TOKEN.replaceFirst(TOKEN_MASK, "...") + "\n");
                try {
                    // Authorization and every later call sit in this try, so auth, session, I/O,
                    // parse and terminal errors raised in any of these steps end in the catches
                    // below.
                    SkdService.init();
                    if (SkdService.isAuthorized()) {
                        publishProgress("  -> Авторизация успешно пройдена\n");
                    } else {
                        publishProgress("  -> Устройство не авторизованно\n\n" + stars + "Инициализация прошла успешно, но устройство не было авторизовано, это непредвиденная ошибка о которой стоит сообщить в службу поддержки, с указанием идентификатора устройства.\n\n" + stars);
                        return false;
                    }

                    // получение информации о терминале СКД
                    publishProgress("- Получение информации о терминале:" + "\n");
                    // A null result is treated as a fatal failure; the terminal name, number and
                    // site are printed only when it is present.
                    SKDTerminalInfo skdTerminalInfo = SkdService.it().getSKDTerminalInfo();
                    if (skdTerminalInfo != null) {
                        publishProgress("  Device: " + skdTerminalInfo.name + "\n" +
                                "  Номер: " + skdTerminalInfo.number + "\n" +
                                "  Площадка: " + skdTerminalInfo.buildingName + "\n");
                    } else {
                        publishProgress("\n" + stars + "\n" + "Ошибка получения информации о терминале" + "\n\n" + stars);
                        return false;
                    }

                    // проверка работы с билетами
                    publishProgress("- Проверка кода ошибочного билета" + ":\n");
                    try {
                        // A fixed dummy code is sent only to confirm that the ticket call answers
                        // at all; any non-null reply passes, whatever it says about the ticket.
                        if (SkdService.it().checkTicket("0123456789") == null) {
                            publishProgress("\n" + stars + "\n" + "Ошибка получения информации о билете" + "\n\n" + stars);
                            return false;
                        } else {
                            publishProgress("  Ответ получен\n");
                        }
                    }
                    catch (IOException e) {
                        publishProgress("\n" + stars + "\n" + "Проверка терминала не завершена, ошибка получения информации о билете." + "\n\n" + stars);
                        return false;
                    }
                    catch (XmlPullParserException e) {
                        publishProgress("\n" + stars + "\n" + "Проверка терминала не завершена, ошибка получения информации о билете." + "\n\n" + stars);
                        return false;
                    }

                    // проверка работы с мероприятиями и билетами офлайн
                    publishProgress("- Список мероприятий для офлайн:\n");
                    try {
                        List<PerformanceInfo> performanceInfos = SkdService.it().getCheckablePerformancesInfo();
                        // Each performance prints its name and id first, and its ticket count or
                        // error is then added on the same line.
                        for (PerformanceInfo performanceInfo : performanceInfos) {
                            publishProgress("  -> " + performanceInfo.name + "(" + performanceInfo.id + ")");
                            // A TerminalServiceException for one performance is caught here and
                            // printed inline, so the remaining performances are still listed and
                            // the run goes on.
                            try {
                                List ticketOnPerformanceInfos = SkdService.it().getTicketsOnPerformance(performanceInfo.id);
                                publishProgress("\n     билетов: " + ticketOnPerformanceInfos.size() + "\n");
                            }
                            catch (TerminalServiceException e) {
                                Log.e(e.getClass().getName(), e.human());
                                publishProgress(": E[" + e.human() + "]\n");
                            }
                        }
                        // The total counts every listed performance, including those whose ticket
                        // lookup failed.
                        publishProgress("  итого: " + performanceInfos.size() + "\n");
                    }
                    catch (IOException e) {
                        publishProgress("\n" + stars + "\n" + "Проверка терминала не завершена, ошибка получения информации о мероприятиях офлайн." + "\n\n" + stars);
                        return false;
                    }
                    catch (XmlPullParserException e) {
                        publishProgress("\n" + stars + "\n" + "Проверка терминала не завершена, ошибка получения информации о мероприятиях офлайн." + "\n\n" + stars);
                        return false;
                    }

                    // Reached only after all steps passed; this is the sole path that returns true
                    // and leaves the recovery buttons hidden.
                    publishProgress("\n" + stars + "\n" + "Проверка терминала успешно завершена, неполадок не обнаружено." + "\n\n" + stars);
                    return true;
                }
                catch (ExternalAuthException e) {
                    // Auth and session errors carry a string resource id from human(), resolved
                    // here with getString, and the message asks the user to check the app
                    // settings.
                    Log.e("DIAGNOSTIC", e.getMessage());
                    publishProgress("\n" + stars + "\n" + getString(e.human()) + "\n\n" + "Проверьте правильность введенных данных в настройках приложения" + "\n\n" + stars);
                    return false;
                }
                catch (SessionServiceException e) {
                    Log.e("DIAGNOSTIC", e.getMessage());
                    publishProgress("\n" + stars + "\n" + getString(e.human()) + "\n\n" + "Проверьте правильность введенных данных в настройках приложения" + "\n\n" + stars);
                    return false;
                }
                catch (IOException e) {
                    Log.e("DIAGNOSTIC", e.getMessage());
                    publishProgress("\n" + stars + "\n" + "Ошибка получения данных с, возможно у Вас не стабильное подключение к сети интернет: " + e.getMessage() + "\n\n" + stars);
                    return false;
                }
                catch (XmlPullParserException e) {
                    Log.e("DIAGNOSTIC", e.getMessage());
                    publishProgress("\n" + stars + "\n" + "Ошибка, ответ сервиса СКД:" + "\n" + e.getMessage() + "\n\n" + stars);
                    return false;
                }
                catch (TerminalServiceException e) {
                    Log.e("DIAGNOSTIC", e.getMessage());
                    publishProgress("\n" + stars + "\n" + "Ошибка, ответ сервиса СКД:" + "\n" + e.getMessage() + "\n\n" + stars);
                    return false;
                }
            }
            catch (Exception e) {
                // Anything not caught above, such as a runtime exception, is reported and
                // rethrown, and the background task then fails instead of returning a result.
                Sentry.captureException(e);
                throw e;
            }
        }

        /**
         * Runs on the UI thread, so it is the only place the console is touched during a check;
         * fragments are appended in the order they were published.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            try {
                for (String value : values) {
                    console.append(value);
                    // The scroll is posted, so it runs after the TextView has taken the new text;
                    // scrolling at once could stop short of the last line.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
                super.onProgressUpdate(values);
            }
            catch (Exception e) {
                Sentry.captureException(e);
                throw e;
            }
        }

        /**
         * Not called for a cancelled task, so a run stopped by Back, destruction or a rerun leaves
         * the buttons as they are.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // On any false result, the panel and the Wi-Fi restart button (which a click may have
            // hidden) are shown again, so the user can retry, restart the app or send a report.
            if (!aBoolean) {
                buttons.setVisibility(View.VISIBLE);
                findViewById(R.id.checkservice_rewifi).setVisibility(View.VISIBLE);
            }
            super.onPostExecute(aBoolean);
        }
    }
}

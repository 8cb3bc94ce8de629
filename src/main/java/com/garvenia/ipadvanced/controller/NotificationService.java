/*
 * Polls the site in the background for new activity and turns the newest item into a custom
 * notification. Each run reads the saved credentials, fetches the update feed, logs in again
 * through a form POST when the reply is too short, and parses the rest as JSON into a
 * NotificationUpdate. The update goes to the open MainActivity's handler when there is one, then
 * to the notification builder, and the run ends by arming an alarm that starts the service again.
 * State shared between runs lives in static fields: the cookie store that holds the session, the
 * feed timestamp ts, and the notification id that the alarm and notifications both use.
 */
package com.garvenia.ipadvanced.controller;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.garvenia.ipadvanced.InterpalsAdvanced;
import com.garvenia.ipadvanced.model.NotificationUpdate;
import com.garvenia.ipadvanced.model.Photo;
import com.garvenia.ipadvanced.ui.activity.LoginActivity;
import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.lopei_soft.advancedip.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class NotificationService extends IntentService {

    /**
     * Shared across every request and every run in the process, so a login made by one call
     * carries its session cookies into later polls; getHTMLFromUrl creates it on first use.
     */
    public static CookieStore cookieStore;
    private String login, password;
    private SharedPreferences preferences;
    private boolean noInternet = false;
    private String finalUrl;
    /**
     * Set by the logout action so that the schedule() call at the end of that run skips re-arming
     * the alarm once; schedule() then clears it again.
     */
    private boolean canceled = false;

    public NotificationService() {
        super(NotificationService.class.getName());
    }

    public NotificationService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The cancel only matches if the Intent and request code equal those used in
            // schedule(); Intent matching ignores extras, so a bare Intent to this service is
            // enough.
            if ("USER_LOGGED_OUT".equals(intent.getAction())) {
                ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(PendingIntent.getService(this, lastNotificationId, new Intent(this, NotificationService.class), 0));
                canceled = true;
                getHTMLFromUrl("http://www.interpals.net/logout.php", null);
                return;
            }

            // Credentials come from LoginActivity's preferences, not from the intent; the extras
            // that schedule() attaches are dropped unread.
            SharedPreferences prefs = getSharedPreferences(LoginActivity.class.getName(), MODE_PRIVATE);

            login = prefs.getString("LOGIN", null);
            password = prefs.getString("PASSWORD", null);

            intent.removeExtra("TIMESTAMP");
            intent.removeExtra("LOGIN");
            intent.removeExtra("PASSWORD");

            // With no saved login or password, nothing is fetched and the run goes straight to
            // scheduling the next poll.
            if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {

                // check notifications
                String result = getHTMLFromUrl("https://online.interpals.net/async/online_update.php?callback=&ts=" + ts, null);

                // need to login?
                if (result.length() < 30) {
                    // A reply shorter than 30 characters is taken as "not logged in". A null reply
                    // from a failed request throws here instead, and the outer catch skips to
                    // schedule().
                    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                    params.add(new BasicNameValuePair("action", "login"));
                    params.add(new BasicNameValuePair("login", login));
                    params.add(new BasicNameValuePair("auto_login", "1"));
                    params.add(new BasicNameValuePair("password", password));
                    String loginPageHTML = getHTMLFromUrl("https://www.interpals.net/login.php", params);
                    Document loginPage = Jsoup.parse(loginPageHTML);
                    // The login counts as successful only if the returned page contains this
                    // element; otherwise the in-memory credentials are cleared for the rest of
                    // this run.
                    Element profileLink = loginPage.getElementById("acctTopWelcomeThumbLink");
                    if (profileLink != null) {
                        result = getHTMLFromUrl("https://online.interpals.net/async/online_update.php?callback=&ts=" + ts, null);
                        if (getCheating())
                            doCheating();
                    } else {
                        login = null;
                        password = null;
                    }
                }

                // Replies of 10 characters or fewer are ignored, so ts stays the same and the same
                // timestamp is polled next time.
                if (!TextUtils.isEmpty(result) && result.length() > 10) {
                    try {
                        // Drops the first character and the last two, the last being the newline
                        // that getHTMLFromUrl appends after every line, before parsing the rest as
                        // JSON.
                        JSONObject object = new JSONObject(result.substring(1, result.length() - 2));
                        final NotificationUpdate update = new NotificationUpdate(object);

                        if (MainActivity.handler != null) {
                            // handleMessage is called directly, so the activity's handler code
                            // runs synchronously on this worker thread, not on the handler's own
                            // looper.
                            Message message = MainActivity.handler.obtainMessage();
                            message.obj = update;
                            MainActivity.handler.handleMessage(message);
                        }

                        preferences = getSharedPreferences("SETTINGS", MODE_PRIVATE);

                        if (preferences.getBoolean("NOTIFICATIONS", true))
                            showNotification(update);

                        // An exception from doCheating skips the ts update below, and the next
                        // poll reuses the old timestamp.
                        if (getCheating())
                            doCheating();

                        // Stored in a static field, so the next run sends the timestamp from this
                        // reply.
                        ts = object.getLong("ts");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        schedule();
    }

    /**
     * Loads the profile edit page for a token and posts a fixed language list back to it. Any
     * missing element along the mprofCont path, or a null page, throws, and the exception reaches
     * the catch in onHandleIntent.
     */
    public void doCheating() {
        String html = getHTMLFromUrl("https://www.interpals.net/mprofile.php", null);
        Document document = Jsoup.parse(html);
        // Takes the fourth child of the second child of mprofCont; its value is sent as
        // csrf_token.
        Element element = document.getElementById("mprofCont").child(1).child(3);
        String token = element.val();
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("todo", "update"));
        params.add(new BasicNameValuePair("geo_todo", ""));
        params.add(new BasicNameValuePair("section", "lang"));
        params.add(new BasicNameValuePair("csrf_token", token));
        // Repeated langs[] and langs_levels[] keys pair up by position: EN with 3, RU with 3, UK
        // with 4.
        params.add(new BasicNameValuePair("langs[]", "EN"));
        params.add(new BasicNameValuePair("langs_levels[]", "3"));
        params.add(new BasicNameValuePair("langs[]", "RU"));
        params.add(new BasicNameValuePair("langs_levels[]", "3"));
        params.add(new BasicNameValuePair("langs[]", "UK"));
        params.add(new BasicNameValuePair("langs_levels[]", "4"));
        params.add(new BasicNameValuePair("langex_desc", ""));
        getHTMLFromUrl("https://www.interpals.net/mprofile.php", params);
    }

    public boolean getCheating() {
        // Reads a flag from a preferences file separate from SETTINGS; it is false until something
        // stores true under cheatingpath.
        SharedPreferences prefs = getSharedPreferences("com.impulse_soft.ipadvanced", MODE_PRIVATE);
        boolean cheat = prefs.getBoolean("cheatingpath", false);
        return cheat;
    }

    /**
     * Poll delays in milliseconds, indexed by the BACKGROUND and FOREGROUND settings, so those
     * settings must lie in 0..5. Index 0 gives -1, which sets the trigger time just before now.
     */
    private static final long[] intervals = {
            -1,
            5*1000,    // 5 SECONDS
            30*1000,   // 30 SECONDS
            60*1000,   // 1 MINUTE
            300*1000,  // 5 MINUTES
            1800*1000, // 30 MINUTES
    };

    private void schedule() {
        if (!this.canceled) {
            AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            Intent intent = new Intent(this, NotificationService.class);

            intent.putExtra("LOGIN", login);
            intent.putExtra("PASSWORD", password);
            intent.putExtra("TIMESTAMP", ts);
            long interval;

            SharedPreferences settings = getSharedPreferences("SETTINGS", MODE_PRIVATE);
            // No registered MainActivity handler means the app is not in the foreground. The
            // defaults are index 4 (300000 ms) in the background and index 3 (60000 ms) in the
            // foreground.
            if(MainActivity.handler == null)
                interval = intervals[settings.getInt("BACKGROUND", 4)];
            else
                interval = intervals[settings.getInt("FOREGROUND", 3)];
            // Flag 0 with the same request code returns the existing PendingIntent if one matches,
            // and set() replaces any alarm already pending for it. So there is only ever one
            // scheduled poll.
            PendingIntent pi = PendingIntent.getService(this, lastNotificationId, intent, 0);
            mgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + interval, pi);
        } else {
            canceled = false;
        }
    }

    /**
     * Sends every request as a POST, with params as a UTF-8 form body when given, through route().
     * Returns the body as text, or null if the request or the read fails.
     */
    public String getHTMLFromUrl(String url, List<BasicNameValuePair> params) {

        if (cookieStore == null)
            cookieStore = new BasicCookieStore();

        HttpContext localContext = new BasicHttpContext();
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

        InputStream is;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(InterpalsAdvanced.route(url));

            if (params != null)
                httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httppost);

            HttpResponse response = httpclient.execute(httppost, localContext);
            // Follows exactly one 302 redirect and records its target in finalUrl; the second
            // request is sent without the form params, and a further redirect is returned as is.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
                String redirectURL = response.getFirstHeader("Location").getValue();
                response.getEntity().consumeContent(); // frees the client's connection for the next request
                url = redirectURL;
                finalUrl = url;
                httppost = new HttpPost(InterpalsAdvanced.route(url));
                AndroidHttpClient.modifyRequestToAcceptGzipResponse(httppost);
                response = httpclient.execute(httppost, localContext);
            }

            is = AndroidHttpClient.getUngzippedContent(response.getEntity());

        } catch (Exception e) {
            Log.e("LOOOOOOL", "getHTML", e);
            return null;
        }

        String result = null;

        try {
            // Each line is re-joined with "\n", so a non-empty result always ends in a newline,
            // which onHandleIntent relies on when trimming.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            result = sb.toString();
        } catch (Exception e) {
            Log.e("LOOOOOOL", "getHTML", e);
        }

        return result;
    }

    /**
     * Never changed in the shown code, so each notification replaces the previous one, and the
     * alarm and the content intents all use request code 1.
     */
    private static int lastNotificationId = 1;
    /**
     * Reassigned on each load, so only the latest pending avatar load is kept reachable.
     */
    private static Target avatarTarget; // Picasso holds its Target weakly
    /**
     * The starting value for the first poll; every successful parse overwrites it with the reply's
     * ts.
     */
    private static long ts = 32503636800000l;

    private void showNotification(NotificationUpdate update) {

        // Notifies only when the newest message, the last in the list, exists and is not of type
        // 4.
        if (update.messages.size() > 0 && update.messages.get(update.messages.size() - 1).type != 4) {

            int total = 0;

            // The five counters are summed; for example, "(2)" plus "(3+)" plus three unparsable
            // values gives 5.
            total += parseNotificationsNumber(update.fr);
            total += parseNotificationsNumber(update.nc);
            total += parseNotificationsNumber(update.ph);
            total += parseNotificationsNumber(update.pm);
            total += parseNotificationsNumber(update.wp);

            final int finalTotal = total;

            (new Handler(Looper.getMainLooper())).post(new Runnable() {

                @Override
                public void run() {

                    // Picasso's into() must be called on the main thread, hence the post to the
                    // main looper. The notification is built only after the avatar bitmap arrives.
                    Picasso.with(NotificationService.this).load(update.messages.get(update.messages.size() - 1).photo.getUrlForSize(Photo.SIZE_100)).into(avatarTarget = new Target() {

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                            NotificationCompat.Builder notification = new NotificationCompat.Builder(NotificationService.this);
// User image
                            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
                            contentView.setImageViewBitmap(R.id.imageView, bitmap);

                            contentView.setTextViewText(R.id.title, Html.fromHtml(update.messages.get(update.messages.size() - 1).title));

                            contentView.setTextViewText(R.id.message, Html.fromHtml(update.messages.get(update.messages.size() - 1).text));

// User username

                            contentView.setTextViewText(R.id.userName, update.messages.get(update.messages.size() - 1).userName);

// Total number

                            contentView.setTextViewText(R.id.totalNotifications, "" + finalTotal);
                            // The counter badge appears only for a total above 1; INVISIBLE keeps
                            // its space in the layout.
                            contentView.setViewVisibility(R.id.totalNotificationsLayout, finalTotal > 1 ? View.VISIBLE : View.INVISIBLE);

// Time

                            Date date = new Date();
                            contentView.setTextViewText(R.id.time, DateFormat.getTimeFormat(getApplicationContext()).format(date));

                            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                            // setWhen(0) drops the system timestamp; the time is shown in the
                            // custom layout instead.
                            notification.setContent(contentView)
                                    .setContentTitle(Html.fromHtml(update.messages.get(update.messages.size() - 1).title))
                                    .setContentText(Html.fromHtml(update.messages.get(update.messages.size() - 1).userName))
                                    .setSmallIcon(R.drawable.ic_launcher_2)
                                    .setWhen(0)
                                    .setTicker(Html.fromHtml(update.messages.get(update.messages.size() - 1).text))
                                    .setAutoCancel(true)
                                    .setSound(alarmSound);

                            Intent intent = new Intent(NotificationService.this, MainActivity.class);

                            intent.putExtra("EXTRA_TYPE", update.messages.get(update.messages.size() - 1).type);
                            intent.putExtra("EXTRA_URL", update.messages.get(update.messages.size() - 1).url);
                            intent.putExtra("EXTRA_USER", update.messages.get(update.messages.size() - 1).userName);

                            // Only type 1 messages carry a thread id in the intent.
                            switch (update.messages.get(update.messages.size() - 1).type) {
                                case 1:
                                    intent.putExtra("EXTRA_THREAD", update.messages.get(update.messages.size() - 1).threadId);
                                    break;
                            }

                            // FLAG_UPDATE_CURRENT is needed because the request code is always the
                            // same: it makes the reused PendingIntent carry this message's extras
                            // rather than an older message's.
                            PendingIntent pendingIntent = PendingIntent.getActivity(NotificationService.this, lastNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                            notification.setContentIntent(pendingIntent);

                            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

                            manager.notify(lastNotificationId, notification.build());
                        }

                        // When the avatar fails to load, nothing is shown for this update.
                        @Override
                        public void onBitmapFailed(Drawable drawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable drawable) {

                        }
                    });
                }
            });
        }
    }

    /**
     * Strips parentheses and plus signs before parsing, so "(12+)" gives 12. A null, empty or
     * non-numeric value gives 0 through the catch.
     */
    private int parseNotificationsNumber(String count) {
        int result = 0;
        try {
            result = Integer.parseInt(count.replace("(", "").replace(")", "").replace("+", ""));
        } catch (Exception ex) {}
        return result;
    }
}

/*
 * Sends JSON POST requests to a monitoring server's /api endpoints and hands the reply text back
 * as a string. The constructor builds the static connection pool, parameters and cookie context on
 * first use. Each instance gets its own client over those shared parts. sendRequest runs a
 * RequestTask on a new thread and polls the volatile result field until the task fills it or ten
 * seconds pass. A timeout or an authentication failure becomes a small JSON reply. The task also
 * saves the session cookie and starts a repeating login check when the server answers with an HTML
 * page.
 */
package app.monitor;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import org.apache.commons.io.output.StringBuilderWriter;

public class ApiClient {
    public HttpClient client;
    public HttpResponse response;
    public HttpPost request;
    /**
     * Shared by every instance, so all requests send and receive the same cookies; the first
     * constructor call creates it.
     */
    public static HttpContext ctx;
    public static BasicCookieStore cookieStore;
    public static HttpParams params;
    public static ThreadSafeClientConnManager connectionManager;
    public static Timer timer;
    /**
     * Written by the request thread and read by the polling caller; volatile so the caller's loop
     * sees the write.
     */
    public volatile String result;
    public Thread t;
    public Context context;
    /**
     * Set once the login-check timer is scheduled, so later HTML replies in the same process do
     * not schedule another.
     */
    public static boolean timerStarted;

    public ApiClient(Context context) {
        this.context = context;
        // Only the first construction builds the pool, with a 1000 ms connect timeout and a 10000
        // ms read timeout, plain HTTP on 80 and HTTPS on 443. Later instances reuse it.
        if (connectionManager == null) {
            params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 1000);
            HttpConnectionParams.setSoTimeout(params, 10000);
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            connectionManager = new ThreadSafeClientConnManager(params, registry);
        }

        // Each instance has its own client, but it draws connections from the shared pool.
        this.client = new DefaultHttpClient(connectionManager, params);
        // The cookie store is attached to the shared context once, so cookies set by one request
        // go out with later requests from any instance.
        if (ctx == null) {
            cookieStore = new BasicCookieStore();
            ctx = new BasicHttpContext();
            ctx.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        }
    }

    /**
     * Does nothing while the store is empty. Otherwise only the first cookie is serialised with
     * Gson and written under one key in the app's private preferences, replacing any earlier
     * value.
     */
    public static void saveCookies(ApiClient apiClient) {
        if (cookieStore.getCookies().size() > 0) {
            SharedPreferences.Editor editor = apiClient.context.getSharedPreferences("com.selletra.powerpanelenterpriseapp", Context.MODE_PRIVATE).edit();
            String cookieJson = (new Gson()).toJson(cookieStore.getCookies().get(0));
            editor.putString("http.context.store", cookieJson);
            editor.apply();
        }

    }

    /**
     * The caller blocks on its own thread while polling, and the request runs on the new thread.
     */
    public String sendRequest(int actionCode, String host, String port, String body) {
        this.t = new Thread(new ApiClient.RequestTask(actionCode, host, port, body));
        this.t.start();

        // wait up to 10 seconds for the response
        for(int attempt = 0; attempt < 50 && this.result == null; ++attempt) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.getStackTrace();
            }
        }

        // A null result means the task neither answered nor failed within 10 s. Any reply
        // containing the authentication-failure text is turned into the expired marker.
        if (this.result == null) {
            this.result = "{\"result\":\"false\"}";
        } else if (this.result.contains("Authentication Failed")) {
            this.result = "{\"result\":\"expired\"}";
        }

        return this.result;
    }

    /**
     * Inner class, so it writes request, response and result on the ApiClient that started it.
     */
    public class RequestTask implements Runnable {
        public int actionCode;
        public String host;
        public String port;
        public String body;

        public RequestTask(int actionCode, String host, String port, String body) {
            this.actionCode = actionCode;
            this.host = host;
            this.port = port;
            this.body = body;
        }

        public void run() {
            try {
                String url = "";
                StringEntity emptyEntity = new StringEntity("");
                // Codes 0 to 14 each select one endpoint, always over plain http; for example 8 is
                // GetDeviceBasicInfo, 9 is GetDeviceRealTimeData and 10 is GetDeviceEventList. Any
                // other code leaves url empty.
                switch(this.actionCode) {
                    case 0:
                        url = "http://" + this.host + ":" + this.port + "/api/LogIn";
                        break;
                    case 1:
                        url = "http://" + this.host + ":" + this.port + "/api/GetUserName";
                        break;
                    case 2:
                        url = "http://" + this.host + ":" + this.port + "/api/LogOut";
                        break;
                    case 3:
                        url = "http://" + this.host + ":" + this.port + "/api/GetStatusType";
                        break;
                    case 4:
                        url = "http://" + this.host + ":" + this.port + "/api/GetPortalList";
                        break;
                    case 5:
                        url = "http://" + this.host + ":" + this.port + "/api/GetMapList";
                        break;
                    case 6:
                        url = "http://" + this.host + ":" + this.port + "/api/GetDeviceAndStatusList";
                        break;
                    case 7:
                        url = "http://" + this.host + ":" + this.port + "/api/GetPortalDetail";
                        break;
                    case 8:
                        url = "http://" + this.host + ":" + this.port + "/api/GetDeviceBasicInfo";
                        break;
                    case 9:
                        url = "http://" + this.host + ":" + this.port + "/api/GetDeviceRealTimeData";
                        break;
                    case 10:
                        url = "http://" + this.host + ":" + this.port + "/api/GetDeviceEventList";
                        break;
                    case 11:
                        url = "http://" + this.host + ":" + this.port + "/api/GetMapDetail";
                        break;
                    case 12:
                        url = "http://" + this.host + ":" + this.port + "/api/GetStatusTriggerInfo";
                        break;
                    case 13:
                        url = "http://" + this.host + ":" + this.port + "/api/SetClearTrap";
                        break;
                    case 14:
                        url = "http://" + this.host + ":" + this.port + "/api/GetRackInfo";
                }

                // Escapes only spaces, so a host or port value containing spaces still yields a
                // usable URL.
                url = url.replace(" ", "%20");
                StringEntity entity = new StringEntity(this.body);
                entity.setContentType("application/json");
                ApiClient.this.request = new HttpPost(url);
                ApiClient.this.request.setEntity(entity);
                // Each request gets its own context over the shared one: the cookie store is read
                // from ctx, while the connection a request is using stays in its own context.
                ApiClient.this.response = ApiClient.this.client.execute(ApiClient.this.request, new BasicHttpContext(ApiClient.ctx));
                // The body is read in 4096-char chunks and decoded with the device's default
                // charset.
                InputStream content = ApiClient.this.response.getEntity().getContent();
                Charset charset = Charset.defaultCharset();
                StringBuilderWriter buffer = new StringBuilderWriter();

                Reader reader = new InputStreamReader(content, charset);
                char[] chunk = new char[4096];

                do {
                    int count = reader.read(chunk);
                    if (-1 == count) {
                        // result is published before the cookies are saved, so the waiting caller
                        // may already return while saving is still running.
                        ApiClient.this.result = buffer.toString();
                        ApiClient.saveCookies(ApiClient.this);
                        // an HTML page instead of JSON means the session is gone
                        if (ApiClient.this.result.startsWith("<!DOCTYPE html>") && AppState.loaded && !ApiClient.timerStarted) {
                            ApiClient.timerStarted = true;
                            Context appContext = ApiClient.this.context;
                            ApiClient.timer = new Timer();
                            // Runs LoginCheckTask at once and then every 10 s on the static timer.
                            ApiClient.timer.schedule(new LoginCheckTask(appContext), 0L, 10000L);
                        }

                        return;
                    }

                    buffer.write(chunk, 0, count);
                } while (true);
            } catch (Exception e) {
                e.getStackTrace();
                // the caller need not wait out its timeout for a request that has failed
                ApiClient.this.result = "{\"result\":\"false\"}";
            }

        }
    }
}

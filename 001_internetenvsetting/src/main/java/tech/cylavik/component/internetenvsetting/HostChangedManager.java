/*
 * Keeps a process-wide choice among three API hosts (test, web6, online), saved in a private
 * SharedPreferences file. init must run first. It writes default host URLs on first use, loads
 * them into memory and works out the current environment from the saved active host.
 * SelectHostActivity edits the URLs and picks an environment through the package-private save
 * methods. Those methods then notify the listener passed to startSelectHostActivity.
 */
package tech.cylavik.component.internetenvsetting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class HostChangedManager {

    /**
     * Singleton created on first use; getInstance is synchronized so concurrent first calls get
     * the same object.
     */
    private static HostChangedManager mInstance = null;
    /**
     * Key for the active host URL; while it is absent, getHost() falls back to ONLINE_HOST.
     */
    public final static String HOST_KEY = "host_key";

    private Context context;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private final String ONLINE_HOST = "http://api.example";
    private final String WEB6_HOST = "http://web6api.example:82";
    public final String TEST_HOST = "http://test1.api.example";
    private final String ONLINE_KEY = "online_key";
    private final String WEB6_KEY = "web6_key";
    private final String TEST_KEY = "test_key";
    private final String DEFAULT_PREFERENCE = "environment_host";
    /**
     * In-memory copies of the three editable host URLs, loaded by init and updated by saveHost;
     * getHost(Environment) reads only these.
     */
    private String localOnlineHost;
    private String localWeb6Host;
    private String localTestHost;

    /**
     * Set by startSelectHostActivity and called from saveTargetHost; a later
     * startSelectHostActivity call replaces it.
     */
    OnHostChangedListener listener = null;

    public enum Environment {
        TEST, WEB6, ONLINE
    }
    /**
     * Stays ONLINE unless init finds a matching host or saveTargetHost sets it.
     */
    private Environment environment = Environment.ONLINE;

    private HostChangedManager() {

    }

    public static synchronized HostChangedManager getInstance() {
        if (mInstance == null) {
            mInstance = new HostChangedManager();
        }
        return mInstance;
    }

    public void init(Context ctx) {
        context = ctx;
        // The preferences and editor are created once and reused, so a second init only refreshes
        // the cached hosts and environment.
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(DEFAULT_PREFERENCE, Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
        }

        // The test key marks that defaults were written, so URLs edited earlier are kept on later
        // runs rather than reset.
        if (!sharedPreferences.contains(TEST_KEY)) {
            editor.putString(TEST_KEY, TEST_HOST);
            editor.putString(WEB6_KEY, WEB6_HOST);
            editor.putString(ONLINE_KEY, ONLINE_HOST);
            editor.apply();
        }
        localTestHost = sharedPreferences.getString(TEST_KEY, null);
        localWeb6Host = sharedPreferences.getString(WEB6_KEY, null);
        localOnlineHost = sharedPreferences.getString(ONLINE_KEY, null);

        // Maps the saved active URL back to an environment. Example: on first run HOST_KEY is
        // absent, so getHost() returns ONLINE_HOST, which equals the default online value, giving
        // ONLINE. Test is checked first, so TEST wins if two environments share a URL. If none
        // matches, environment keeps its previous value.
        String targetHost = getHost();
        if (TextUtils.equals(localTestHost, targetHost)) {
            environment = Environment.TEST;
        } else if (TextUtils.equals(localWeb6Host, targetHost)) {
            environment = Environment.WEB6;
        } else if (TextUtils.equals(localOnlineHost, targetHost)) {
            environment = Environment.ONLINE;
        }
    }

    /**
     * Reads the saved active host rather than a cached field, and needs init to have set context.
     */
    public String getHost() {
        SharedPreferences sp = context.getSharedPreferences(DEFAULT_PREFERENCE, Context.MODE_PRIVATE);
        return sp.getString(HOST_KEY, ONLINE_HOST);
    }

    public void startSelectHostActivity(OnHostChangedListener listener) {
        Intent intent = new Intent(context, SelectHostActivity.class);
        // NEW_TASK allows starting from a non-Activity context such as the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        this.listener = listener;
        context.startActivity(intent);
    }

    public Environment getEnvironment() {
        return environment;
    }

    /**
     * Each enum value has a case, so the empty string is always replaced by the cached value.
     */
    public String getHost(Environment env) {
        String host = "";
        switch (env) {
            case TEST:
                host = localTestHost;
                break;
            case WEB6:
                host = localWeb6Host;
                break;
            case ONLINE:
                host = localOnlineHost;
                break;
        }
        return host;
    }

    /**
     * Updates only changed URLs in memory and queues them on the shared editor without applying.
     * The writes are committed when saveTargetHost calls apply, so this must be called before it.
     */
    void saveHost(String testHost, String web6Host, String onlineHost) {
        if (!localTestHost.equals(testHost)) {
            localTestHost = testHost;
            editor.putString(TEST_KEY, testHost);
        }
        if (!localWeb6Host.equals(web6Host)) {
            localWeb6Host = web6Host;
            editor.putString(WEB6_KEY, web6Host);
        }
        if (!localOnlineHost.equals(onlineHost)) {
            localOnlineHost = onlineHost;
            editor.putString(ONLINE_KEY, onlineHost);
        }
    }

    /**
     * Saves the chosen environment's current cached URL as the active host, commits any edits
     * queued by saveHost in the same apply, then notifies the listener with that URL.
     */
    void saveTargetHost(Environment env) {
        environment = env;
        editor.putString(HOST_KEY, getHost(environment));
        editor.apply();
        if (listener != null) {
            listener.onHostChanged(env, getHost(env));
        }
    }


    /**
     * A null value removes HOST_KEY, so getHost() falls back to ONLINE_HOST; the cached
     * environment and the listener are left unchanged.
     */
    void cleanHost() {
        editor.putString(HOST_KEY, null);
        editor.apply();
    }
}

/*
 * Exposes one lazily created PrefsStore through static methods that each store or read a value
 * under a fixed key from the string table, or under a name the caller gives. Each method first
 * calls checkInit, which creates the store from the given context's application context or, with
 * no context, from Constants.applicationContext. If neither exists it logs a warning and the
 * method returns its default without storing anything. Account writes also pass the token that
 * getToken reads back to ServiceConfig, so that copy follows what is stored.
 */
package cn.jiguang.cache2;

import android.content.Context;

import cn.jiguang.android.ShareValues;
import cn.jiguang.core.Constants;
import cn.jiguang.core.connect.ConnectType;
import cn.jiguang.log.Logger;
import cn.jiguang.util.prefs.PrefsStore;
import cn.jiguang.util.StringUtils;

import java.io.Serializable;

public final class DeviceInfo extends PrefsStore {

    private static final String[] strings;
    static {
        // encoded string table, decoded with a five-step rotating XOR key
        String[] encoded = new String[] {"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            do {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 90;
                        break;
                    case 1:
                        key = 23;
                        break;
                    case 2:
                        key = 53;
                        break;
                    case 3:
                        key = 102;
                        break;
                    default:
                        key = 6;
                        break;
                }
                chars[pos] = (char) (key ^ chars[pos]);
                pos++;
            } while (pos < chars.length);
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * Single store shared by every static method; volatile so a store set by init on one thread is
     * seen by others.
     */
    private static volatile DeviceInfo instance;


    private DeviceInfo(Context context) {
        super(context, strings[14]);
    }

    /**
     * Like setRegistrationId, isInitialized and getRegistrationId, this passes no context, so a
     * first call can only initialize through Constants.applicationContext; otherwise it returns 0.
     */
    public static int getCount() {
        if (checkInit(null)) {
            return instance.get(strings[4], 0, 3);
        }
        return 0;
    }

    /**
     * Each call builds and registers a new store and replaces any earlier instance; checkInit also
     * uses it for lazy creation.
     */
    public static void init(Context context) {
        instance = new DeviceInfo(context);
        register(instance);
    }

    public static void setCount(Context context, int count) {
        if (checkInit(context)) {
            instance.put(strings[4], count, 3);
        }
    }

    public static void setTimestamp(Context context, long timestamp) {
        if (checkInit(context)) {
            instance.put(strings[8], timestamp, 2);
        }
    }

    public static void saveAccount(Context context, long userId, String userName) {
        if (checkInit(context)) {
            // Only the user id and name are written; the token key is left as is, and its current
            // value is then handed to ServiceConfig.
            ShareValues values = new ShareValues().put(strings[10], userId).putString(strings[11], userName);
            instance.putAll(values, 3);
            ServiceConfig.setToken(getToken(context));
        }
    }

    public static void saveAccountDetail(Context context, long userId, String userName, String userAt, String token) {
        if (checkInit(context)) {
            ShareValues values = new ShareValues().put(strings[10], userId).putString(strings[11], userName)
                    .putString(strings[6], userAt);
            // An empty or null token leaves the stored one in place, so ServiceConfig below
            // receives either the new token or the previous one.
            if (!StringUtils.isEmpty(token)) {
                values.putString(strings[7], token);
            }
            instance.putAll(values, 3);
            ServiceConfig.setToken(getToken(context));
        }
    }

    public static void saveValues(Context context, ShareValues values) {
        if (checkInit(context)) {
            instance.putAll(values, 2);
        }
    }

    public static void setMode(Context context, ConnectType connectType) {
        if (checkInit(context)) {
            instance.put(strings[1], connectType.name(), 2);
        }
    }

    /**
     * name is used as the key exactly as given, unlike putString, which prefixes it.
     */
    public static <T extends Serializable> void putObject(Context context, String name, T value) {
        if (checkInit(context)) {
            instance.put(name, value, 2);
        }
    }

    public static void putString(Context context, String name, String value) {
        if (checkInit(context)) {
            // The stored key is strings[0] followed by name; getString reads the same composed
            // key.
            instance.put(strings[0] + name, value, 2);
        }
    }

    public static void saveDeviceInfo(Context context, String deviceAt, String regId, String sdkVersion, String deviceTag, String connectMode) {
        if (checkInit(context)) {
            ShareValues values = new ShareValues().put(strings[6], deviceAt).put(strings[7], regId)
                    .put(strings[3], sdkVersion).put(strings[5], deviceTag).put(strings[1], connectMode);
            instance.putAll(values, 3);
        }
    }

    public static void setFlag(Context context, boolean initialize) {
        if (checkInit(context)) {
            instance.put(strings[2], initialize, 2);
        }
    }

    public static void setRegistrationId(String regId) {
        if (checkInit(null)) {
            instance.put(strings[5], regId, 2);
        }
    }

    public static boolean setPending(Context context, String regId) {
        if (checkInit(context)) {
            // Returns what the store's put reports, and false when no store could be created.
            return instance.put(strings[7], regId, 3);
        }
        return false;
    }

    public static ShareValues getValues(Context context, ShareValues defaults) {
        if (checkInit(context)) {
            return instance.getAll(defaults, 2);
        }
        return defaults;
    }

    public static <T extends Serializable> T getObject(Context context, String name, T defaults) {
        if (checkInit(context)) {
            return instance.get(name, defaults, 2);
        }
        return defaults;
    }

    public static void reload(Context context) {
        if (checkInit(context)) {
            instance.refresh(context);
        }
    }

    public static void setSdkVersion(Context context, String sdkVersion) {
        if (checkInit(context)) {
            instance.put(strings[3], sdkVersion, 3);
        }
    }

    public static void setEnabled(Context context, boolean isDebug) {
        if (checkInit(context)) {
            instance.put(strings[9], isDebug, 3);
        }
    }

    public static boolean isInitialized() {
        if (checkInit(null)) {
            // A missing value counts as initialized (default true); false comes only from
            // setFlag(false) or a failed checkInit.
            return instance.get(strings[2], true, 2);
        }
        return false;
    }

    public static String getRegistrationId() {
        if (checkInit(null)) {
            return instance.get(strings[5], "", 2);
        }
        return "";
    }

    public static String getSdkVersion(Context context) {
        if (checkInit(context)) {
            return instance.get(strings[3], "", 3);
        }
        return "";
    }

    public static String getString(Context context, String name) {
        if (checkInit(context)) {
            return instance.get(strings[0] + name, "", 2);
        }
        return "";
    }

    public static String getTag(Context context) {
        if (checkInit(context)) {
            // Reads the same key as getToken and the one setPending writes, so all three share one
            // value.
            return instance.get(strings[7], "", 3);
        }
        return "";
    }

    public static long getUserId(Context context) {
        if (checkInit(context)) {
            return instance.get(strings[10], 0L, 3);
        }
        return 0L;
    }

    public static boolean isSessionValid(Context context) {
        // Valid only when a positive user id and a non-empty value under strings[6] are both
        // stored; after clearAccount the id is 0, so this returns false.
        long userId = getUserId(context);
        String userAt = checkInit(context) ? instance.get(strings[6], "", 3) : "";
        return userId > 0 && !StringUtils.isEmpty(userAt);
    }

    public static String getUserName(Context context) {
        if (checkInit(context)) {
            return instance.get(strings[11], "", 3);
        }
        return "";
    }

    public static void clearAccount(Context context) {
        if (checkInit(context)) {
            // Resets every account field saveAccountDetail writes, then clears the token held by
            // ServiceConfig.
            ShareValues values = new ShareValues().put(strings[10], 0L).putString(strings[11], "")
                    .putString(strings[6], "").putString(strings[7], "");
            instance.putAll(values, 3);
            ServiceConfig.setToken(null);
        }
    }

    public static String getToken(Context context) {
        if (checkInit(context)) {
            return instance.get(strings[7], "", 3);
        }
        return "";
    }

    public static ConnectType getMode(Context context) {
        if (checkInit(context)) {
            // Enum.valueOf throws IllegalArgumentException if the stored text names no ConnectType
            // constant; with nothing stored, ConnectType.b is returned.
            return ConnectType.valueOf(instance.get(strings[1], ConnectType.b.name(), 2));
        }
        return ConnectType.b;
    }

    public static boolean isDebugMode(Context context) {
        if (checkInit(context)) {
            return instance.get(strings[9], false, 3);
        }
        return false;
    }

    public static long getTimestamp(Context context) {
        if (checkInit(context)) {
            // -1 means no timestamp has been stored or no store exists.
            return instance.get(strings[8], -1L, 2);
        }
        return -1L;
    }

    private static boolean checkInit(Context context) {
        if (instance == null) {
            // Prefers the caller's application context and falls back to
            // Constants.applicationContext when context is null.
            Context appContext = (context != null ? context.getApplicationContext() : Constants.applicationContext);
            if (appContext != null) {
                init(appContext);
            }
            // With no context anywhere, callers fall back to their defaults; a later call that
            // brings a context can still create the store.
            if (instance == null) {
                Logger.warn(strings[12], strings[13]);
                return false;
            }
        }
        return true;
    }

}

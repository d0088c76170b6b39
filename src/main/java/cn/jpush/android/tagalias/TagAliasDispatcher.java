/*
 * Turns tag and alias requests into protocol messages and routes the server's answers back to the
 * app as broadcasts. setAlias, setTags and setAliasAndTags wrap their input in a TagAliasMessage,
 * register it with ServiceDispatcher under a fresh rid and forward it to ServiceInterface.
 * handleRequest later receives the request bundle, applies a rate limit and a pending-request
 * check, builds the message for the request type and sends it through MessageSender. Every failure
 * before the server is reached is reported by sendResultBroadcast with the type, an error code and
 * the rid, while handleResponse lets ActionManager shape the broadcast for server replies. All
 * keys and log texts come from the shared strings table filled once by the static initializer.
 */
package cn.jpush.android.tagalias;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.protocol.PushMessage;
import cn.jpush.android.PushSupport;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.api.TagAliasMessage;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.Validator;
import cn.jpush.android.service.ServiceDispatcher;
import cn.jpush.android.service.ServiceInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request types are branched on as 0 for combined tag and alias, 1 for tags only and 2 for alias
 * only; the same codes select the broadcast layout in both broadcast paths.
 */
public final class TagAliasDispatcher {
    /**
     * Table of 62 keys, action names and log texts, indexed by number throughout the class; it is
     * filled in the static block and no shown method reassigns its entries.
     */
    private static final String[] strings;
    /**
     * Holds up to ten recent request times, oldest at the head; shared by every call to
     * checkRequestRate.
     */
    private static ConcurrentLinkedQueue<Long> recentTimestamps;

    static {
        // Builds the table entry by entry: each pass of the outer loop takes one encoded literal,
        // XORs every character with a key picked by its position modulo 5, interns the result and
        // stores it at index.
        String[] decoded = new String[62];
        int index = 0;
        String encoded = "";
        int step = -1;
        // step starts at -1, so the first pass takes the default branch and fills entry 0; each
        // numbered case then fills the next index and advances step, until case 60 stores entry 61
        // and leaves the loop.
        outer: while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int state;
            if (length <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    int keyPos = pos;
                    char[] buffer = chars;
                    while (true) {
                        char c = buffer[pos];
                        int key;
                        switch (keyPos % 5) {
                            case 0:
                                key = 88;
                                break;
                            case 1:
                                key = 45;
                                break;
                            case 2:
                                key = 100;
                                break;
                            case 3:
                                key = 119;
                                break;
                            default:
                                key = 122;
                                break;
                        }
                        // Each character is replaced in place, so chars holds the decoded text
                        // once every position has been visited.
                        buffer[pos] = (char) (key ^ c);
                        pos = keyPos + 1;
                        if (length != 0) {
                            break;
                        }
                        buffer = chars;
                        keyPos = pos;
                        pos = length;
                    }
                    state = 1;
                    continue;
                }
                if (length <= pos) {
                    // Interning makes the stored text share the JVM's pooled instance of an equal
                    // string.
                    String value = new String(chars).intern();
                    switch (step) {
                        case 0: decoded[index] = value; index = 2; encoded = ""; step = 1; continue outer;
                        case 1: decoded[index] = value; index = 3; encoded = ""; step = 2; continue outer;
                        case 2: decoded[index] = value; index = 4; encoded = ""; step = 3; continue outer;
                        case 3: decoded[index] = value; index = 5; encoded = ""; step = 4; continue outer;
                        case 4: decoded[index] = value; index = 6; encoded = ""; step = 5; continue outer;
                        case 5: decoded[index] = value; index = 7; encoded = ""; step = 6; continue outer;
                        case 6: decoded[index] = value; index = 8; encoded = ""; step = 7; continue outer;
                        case 7: decoded[index] = value; index = 9; encoded = ""; step = 8; continue outer;
                        case 8: decoded[index] = value; index = 10; encoded = ""; step = 9; continue outer;
                        case 9: decoded[index] = value; index = 11; encoded = ""; step = 10; continue outer;
                        case 10: decoded[index] = value; index = 12; encoded = ""; step = 11; continue outer;
                        case 11: decoded[index] = value; index = 13; encoded = ""; step = 12; continue outer;
                        case 12: decoded[index] = value; index = 14; encoded = ""; step = 13; continue outer;
                        case 13: decoded[index] = value; index = 15; encoded = ""; step = 14; continue outer;
                        case 14: decoded[index] = value; index = 16; encoded = ""; step = 15; continue outer;
                        case 15: decoded[index] = value; index = 17; encoded = ""; step = 16; continue outer;
                        case 16: decoded[index] = value; index = 18; encoded = ""; step = 17; continue outer;
                        case 17: decoded[index] = value; index = 19; encoded = ""; step = 18; continue outer;
                        case 18: decoded[index] = value; index = 20; encoded = ""; step = 19; continue outer;
                        case 19: decoded[index] = value; index = 21; encoded = ""; step = 20; continue outer;
                        case 20: decoded[index] = value; index = 22; encoded = ""; step = 21; continue outer;
                        case 21: decoded[index] = value; index = 23; encoded = ""; step = 22; continue outer;
                        case 22: decoded[index] = value; index = 24; encoded = ""; step = 23; continue outer;
                        case 23: decoded[index] = value; index = 25; encoded = ""; step = 24; continue outer;
                        case 24: decoded[index] = value; index = 26; encoded = ""; step = 25; continue outer;
                        case 25: decoded[index] = value; index = 27; encoded = ""; step = 26; continue outer;
                        case 26: decoded[index] = value; index = 28; encoded = ""; step = 27; continue outer;
                        case 27: decoded[index] = value; index = 29; encoded = ""; step = 28; continue outer;
                        case 28: decoded[index] = value; index = 30; encoded = ""; step = 29; continue outer;
                        case 29: decoded[index] = value; index = 31; encoded = ""; step = 30; continue outer;
                        case 30: decoded[index] = value; index = 32; encoded = ""; step = 31; continue outer;
                        case 31: decoded[index] = value; index = 33; encoded = ""; step = 32; continue outer;
                        case 32: decoded[index] = value; index = 34; encoded = ""; step = 33; continue outer;
                        case 33: decoded[index] = value; index = 35; encoded = ""; step = 34; continue outer;
                        case 34: decoded[index] = value; index = 36; encoded = ""; step = 35; continue outer;
                        case 35: decoded[index] = value; index = 37; encoded = ""; step = 36; continue outer;
                        case 36: decoded[index] = value; index = 38; encoded = ""; step = 37; continue outer;
                        case 37: decoded[index] = value; index = 39; encoded = ""; step = 38; continue outer;
                        case 38: decoded[index] = value; index = 40; encoded = ""; step = 39; continue outer;
                        case 39: decoded[index] = value; index = 41; encoded = ""; step = 40; continue outer;
                        case 40: decoded[index] = value; index = 42; encoded = ""; step = 41; continue outer;
                        case 41: decoded[index] = value; index = 43; encoded = ""; step = 42; continue outer;
                        case 42: decoded[index] = value; index = 44; encoded = ""; step = 43; continue outer;
                        case 43: decoded[index] = value; index = 45; encoded = ""; step = 44; continue outer;
                        case 44: decoded[index] = value; index = 46; encoded = ""; step = 45; continue outer;
                        case 45: decoded[index] = value; index = 47; encoded = ""; step = 46; continue outer;
                        case 46: decoded[index] = value; index = 48; encoded = ""; step = 47; continue outer;
                        case 47: decoded[index] = value; index = 49; encoded = ""; step = 48; continue outer;
                        case 48: decoded[index] = value; index = 50; encoded = ""; step = 49; continue outer;
                        case 49: decoded[index] = value; index = 51; encoded = ""; step = 50; continue outer;
                        case 50: decoded[index] = value; index = 52; encoded = ""; step = 51; continue outer;
                        case 51: decoded[index] = value; index = 53; encoded = ""; step = 52; continue outer;
                        case 52: decoded[index] = value; index = 54; encoded = ""; step = 53; continue outer;
                        case 53: decoded[index] = value; index = 55; encoded = ""; step = 54; continue outer;
                        case 54: decoded[index] = value; index = 56; encoded = ""; step = 55; continue outer;
                        case 55: decoded[index] = value; index = 57; encoded = ""; step = 56; continue outer;
                        case 56: decoded[index] = value; index = 58; encoded = ""; step = 57; continue outer;
                        case 57: decoded[index] = value; index = 59; encoded = ""; step = 58; continue outer;
                        case 58: decoded[index] = value; index = 60; encoded = ""; step = 59; continue outer;
                        case 59: decoded[index] = value; index = 61; encoded = ""; step = 60; continue outer;
                        case 60:
                            decoded[index] = value;
                            break outer;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                state = 0;
            }
        }
        strings = decoded;
        // The queue starts empty, so the first ten requests after class loading always pass the
        // rate check.
        recentTimestamps = new ConcurrentLinkedQueue<>();
    }

    // Allows at most 10 requests within 10 seconds: 0 = allowed, 1 = too frequent, 2 = clock went back
    private static int checkRequestRate(long now) {
        // With fewer than ten stored times the request is recorded and allowed; the tenth request
        // in one second still passes because the queue holds nine before the offer.
        if (recentTimestamps.size() < 10) {
            recentTimestamps.offer(now);
            return 0;
        }
        // With ten stored, only the gap to the oldest time matters; oldest at 1000 ms and now at
        // 8000 ms gives 7000, inside the 10000 ms window, so 1 is returned and nothing is
        // recorded.
        long elapsed = now - recentTimestamps.element();
        // A negative gap means the clock moved back; clearing the queue lets the following
        // requests start counting again from zero.
        if (elapsed < 0L) {
            recentTimestamps.clear();
            return 2;
        }
        // The window is inclusive: a gap of exactly 10000 ms still returns 1. Once it has passed,
        // entries are dropped until fewer than ten remain, one poll when the queue is full, and
        // now is recorded.
        if (elapsed > 10000L) {
            while (recentTimestamps.size() >= 10) {
                recentTimestamps.poll();
            }
            recentTimestamps.offer(now);
            return 0;
        }
        return 1;
    }

    /**
     * Parses the server reply into an intent carrying type, error code and rid, then lets
     * ActionManager.processResponse complete or replace it. Returns the rid the reply belongs to,
     * or -1 when parsing or dispatch throws.
     */
    protected static long handleResponse(Context context, String response, int type, long rid) {
        Logger.debug(strings[10], strings[18]);
        try {
            JSONObject json = new JSONObject(response);
            // A reply without the error field is treated as GENERAL_ERROR rather than success.
            int errorCode = json.optInt(strings[17], JPushInterface.ErrorCode.GENERAL_ERROR);
            // For combined requests the rid is taken from the reply body and overrides the
            // caller's value; for other types the caller's rid is kept.
            if (type == 0) {
                rid = json.optLong(strings[15]);
            }
            Intent intent = new Intent();
            intent.addCategory(PushSupport.category);
            intent.putExtra(strings[1], type);
            // Type 0 uses one action with no package set; types 1 and 2 use another action
            // restricted to this app's package, with an extra of 1 for type 1 and 2 for any other
            // type.
            if (type == 0) {
                intent.setAction(strings[21]);
            } else {
                intent.setAction(strings[20]);
                intent.setPackage(context.getPackageName());
                if (type == 1) {
                    intent.putExtra(strings[13], 1);
                } else {
                    intent.putExtra(strings[13], 2);
                }
            }
            intent.putExtra(strings[16], errorCode);
            intent.putExtra(strings[19], rid);
            Intent result = ActionManager.getInstance().processResponse(context, rid, errorCode, json, intent);
            // When processResponse returns null no broadcast is sent.
            if (result != null) {
                context.sendBroadcast(result);
            }
        } catch (Throwable e) {
            Logger.warn(strings[10], strings[14] + response);
            rid = -1L;
        }
        return rid;
    }

    /**
     * Builds the alias-only message. Only actions 2, 3 and 5 are accepted; any other action is
     * reported as GENERAL_ERROR with type 2 and yields null.
     */
    protected static PushMessage buildAliasRequest(Context context, String alias, long rid, int action) {
        if (action != 2 && action != 3 && action != 5) {
            Logger.error(strings[10], strings[59]);
            sendResultBroadcast(context, 2, JPushInterface.ErrorCode.GENERAL_ERROR, rid);
            return null;
        }
        try {
            JSONObject json = createRequestJson(action);
            // Only action 2 carries the alias in the body, so only it requires a non-empty alias
            // that passes checkAlias; actions 3 and 5 send just the fields from createRequestJson.
            if (action == 2) {
                if (TextUtils.isEmpty(alias)) {
                    Logger.errorDetail(strings[10], strings[55]);
                    sendResultBroadcast(context, 2, JPushInterface.ErrorCode.EMPTY_VALUE, rid);
                    return null;
                }
                if (!checkAlias(context, 2, alias, rid)) {
                    return null;
                }
                json.put(strings[4], alias);
            }
            String content = json.toString();
            Logger.debug(strings[10], strings[58] + content);
            if (!TextUtils.isEmpty(content)) {
                return new PushMessage(1, 29, rid, JCoreInterface.getAppKey(), content);
            }
            Logger.debug(strings[10], strings[56]);
            return null;
        } catch (Throwable e) {
            Logger.warn(strings[10], strings[57] + e);
            sendResultBroadcast(context, 2, JPushInterface.ErrorCode.GENERAL_ERROR, rid);
            return null;
        }
    }

    /**
     * Builds the tag-only message. Action 0, which handleRequest leaves in place when the action
     * cannot be parsed, is rejected with GENERAL_ERROR for type 1.
     */
    protected static PushMessage buildTagRequest(Context context, List<String> tags, long rid, int action, int extra) {
        if (action == 0) {
            Logger.error(strings[10], strings[38]);
            sendResultBroadcast(context, 1, JPushInterface.ErrorCode.GENERAL_ERROR, rid);
            return null;
        }
        try {
            JSONObject json = createRequestJson(action);
            // Actions 1, 2, 3 and 6 carry tags; they must be non-empty, pass checkTags and fit the
            // byte limit. Actions 4 and 5 send no tags at all.
            if (action == 1 || action == 2 || action == 3 || action == 6) {
                if (tags == null || tags.isEmpty()) {
                    Logger.errorDetail(strings[10], strings[41]);
                    sendResultBroadcast(context, 1, JPushInterface.ErrorCode.EMPTY_VALUE, rid);
                    return null;
                }
                // The HashSet drops duplicates for validation and joining; its iteration order is
                // unspecified, so the joined order can differ from the list order.
                HashSet<String> tagSet = new HashSet<>(tags);
                if (!checkTags(context, 1, tagSet, rid)) {
                    return null;
                }
                String joined = joinTags(tagSet);
                if (!checkTagsLength(context, joined, rid, 1)) {
                    return null;
                }
                if (action == 6) {
                    if (TextUtils.isEmpty(joined)) {
                        Logger.errorDetail(strings[10], strings[43]);
                        sendResultBroadcast(context, 1, JPushInterface.ErrorCode.EMPTY_VALUE, rid);
                        return null;
                    }
                    json.put(strings[5], joined);
                } else {
                    // The array is built from the original list, not the set, so its order and any
                    // duplicates are kept in the request.
                    JSONArray array = new JSONArray();
                    for (String tag : tags) {
                        array.put(tag);
                    }
                    json.put(strings[5], array);
                }
            }
            // Action 5 adds one more field; an extra of -1 becomes 1, and since handleRequest
            // always passes -1, requests from there send 1.
            if (action == 5) {
                json.put(strings[40], extra == -1 ? 1 : extra);
            }
            String content = json.toString();
            Logger.debug(strings[10], strings[39] + content);
            if (!TextUtils.isEmpty(content)) {
                return new PushMessage(1, 28, rid, JCoreInterface.getAppKey(), content);
            }
            Logger.debug(strings[10], strings[42]);
        } catch (Throwable e) {
            Logger.warn(strings[10], strings[37] + e);
            sendResultBroadcast(context, 1, JPushInterface.ErrorCode.GENERAL_ERROR, rid);
        }
        // Reached only after the catch block or when the serialized body is empty; both cases
        // yield no message.
        return null;
    }

    /**
     * Builds the combined tag and alias message for type 0. A null alias or null tag list leaves
     * that part out; each part that is present is validated, and failures broadcast with type 0.
     */
    private static PushMessage buildTagAliasRequest(Context context, List<String> tags, String alias, long rid) {
        HashSet<String> tagSet = null;
        if (tags != null) {
            tagSet = new HashSet<>(tags);
        }
        if (alias != null && !checkAlias(context, 0, alias, rid)) {
            return null;
        }
        if (tagSet != null && !checkTags(context, 0, tagSet, rid)) {
            return null;
        }
        // joinTags returns null for null input, so with no tags the length check passes trivially
        // and joined stays null for the next test.
        String joined = joinTags(tagSet);
        if (!checkTagsLength(context, joined, rid, 0)) {
            return null;
        }
        // An empty tag list gives an empty string rather than null, so a request with empty tags
        // and no alias gets past this check.
        if (joined == null && alias == null) {
            Logger.errorDetail(strings[10], strings[48]);
            sendResultBroadcast(context, 0, JPushInterface.ErrorCode.EMPTY_VALUE, rid);
            return null;
        }
        Logger.info(strings[10], strings[45] + alias + strings[50] + joined);
        try {
            JSONObject json = new JSONObject();
            json.put(strings[23], "");
            if (alias != null) {
                json.put(strings[4], alias);
            }
            // Presence is decided by tagSet, not by joined, so an empty tag list is still sent as
            // an empty tags field.
            if (tagSet != null) {
                json.put(strings[5], joined);
            }
            String content = json.toString();
            Logger.debug(strings[10], strings[49] + content);
            if (!TextUtils.isEmpty(content)) {
                return new PushMessage(4, 10, rid, JCoreInterface.getAppKey(), content);
            }
            Logger.debug(strings[10], strings[46]);
        } catch (Throwable e) {
            Logger.warn(strings[10], strings[47] + e);
            sendResultBroadcast(context, 0, JPushInterface.ErrorCode.GENERAL_ERROR, rid);
        }
        return null;
    }

    // Keeps valid, non-empty tags in order, at most 1000 of them
    public static Set<String> filterValidTags(Set<String> tags) {
        // null passes through as null, and an empty set is returned as the same instance rather
        // than a copy.
        if (tags == null) {
            return null;
        }
        if (!tags.isEmpty()) {
            // A LinkedHashSet keeps the caller's iteration order for the tags that survive.
            Set<String> validTags = new LinkedHashSet<>();
            int count = 0;
            for (String tag : tags) {
                if (!TextUtils.isEmpty(tag) && Validator.isValidTag(tag)) {
                    validTags.add(tag);
                    count++;
                    // Returns as soon as the 1000th valid tag is added; later tags are neither
                    // checked nor logged.
                    if (count >= 1000) {
                        Logger.warnDetail(strings[10], strings[53]);
                        return validTags;
                    }
                } else {
                    // Empty or invalid tags are logged one by one and skipped, not reported to the
                    // caller.
                    Logger.errorDetail(strings[10], strings[52] + tag);
                }
            }
            return validTags;
        }
        return tags;
    }

    /**
     * Every request body starts with one field set to an empty string and a second field naming
     * the action, one of six table entries for actions 1 through 6.
     */
    private static JSONObject createRequestJson(int action) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(strings[23], "");
        String key = strings[24];
        String value;
        switch (action) {
            case 1:
                value = strings[29];
                break;
            case 2:
                value = strings[28];
                break;
            case 3:
                value = strings[26];
                break;
            case 4:
                value = strings[30];
                break;
            case 5:
                value = strings[25];
                break;
            case 6:
                value = strings[27];
                break;
            // For any other action the value is null; org.json's put removes the key for a null
            // value, so the body then lacks the action field.
            default:
                value = null;
                break;
        }
        json.put(key, value);
        return json;
    }

    /**
     * Reports failures that happen before the server is reached. It uses the same action and extra
     * layout as handleResponse, but the category is the package name and the package is set for
     * every type, including 0; any exception is only logged.
     */
    protected static void sendResultBroadcast(Context context, int type, int errorCode, long rid) {
        try {
            Intent intent = new Intent();
            intent.addCategory(context.getPackageName());
            intent.setPackage(context.getPackageName());
            if (type == 0) {
                intent.setAction(strings[21]);
            } else {
                intent.setAction(strings[20]);
                if (type == 1) {
                    intent.putExtra(strings[13], 1);
                } else {
                    intent.putExtra(strings[13], 2);
                }
            }
            intent.putExtra(strings[16], errorCode);
            intent.putExtra(strings[19], rid);
            context.sendBroadcast(intent);
        } catch (Throwable e) {
            Logger.warnDetail(strings[10], strings[34] + e.getMessage());
        }
    }

    /**
     * Rejects a null context, then dispatches the alias with a fresh timestamp and a fixed code of
     * 2.
     */
    public static void setAlias(Context context, int sequence, String alias, int action, int type) {
        if (context == null) {
            throw new IllegalArgumentException(strings[22]);
        }
        dispatchRequest(context, alias, null, new TagAliasMessage(sequence, alias, System.currentTimeMillis(), 2, type));
    }

    /**
     * Rejects a null context, then dispatches the tag set with a fresh timestamp and a fixed code
     * of 1.
     */
    public static void setTags(Context context, int sequence, Set<String> tags, int action, int type) {
        if (context == null) {
            throw new IllegalArgumentException(strings[22]);
        }
        dispatchRequest(context, null, tags, new TagAliasMessage(sequence, tags, System.currentTimeMillis(), 1, type));
    }

    /**
     * Service-side entry point: reads alias, tags, rid, type and action from the bundle,
     * throttles, refuses while a request of this type is pending, builds the message for the type
     * and sends it.
     */
    public static void handleRequest(Context context, Bundle bundle) {
        String alias = bundle.getString(strings[4]);
        ArrayList<String> tags = bundle.getStringArrayList(strings[5]);
        long rid = bundle.getLong(strings[0], 0L);
        int type = 0;
        int action = 0;
        // A missing or non-numeric type is broadcast as GENERAL_ERROR, but processing continues
        // with type 0, the combined path.
        try {
            type = Integer.parseInt(bundle.getString(strings[1]));
        } catch (Throwable e) {
            Logger.warn(strings[10], strings[6] + e);
            sendResultBroadcast(context, 0, JPushInterface.ErrorCode.GENERAL_ERROR, rid);
        }
        // A bad action is reported under the parsed type and leaves action at 0, which
        // buildTagRequest then rejects a second time.
        try {
            action = Integer.parseInt(bundle.getString(strings[12]));
        } catch (Throwable e) {
            Logger.warn(strings[10], strings[11] + e);
            sendResultBroadcast(context, type, JPushInterface.ErrorCode.GENERAL_ERROR, rid);
        }
        // The time is recorded only when the request is allowed, so rejected attempts do not fill
        // the window.
        int rateResult = checkRequestRate(System.currentTimeMillis());
        if (rateResult != 0) {
            if (rateResult == 1) {
                Logger.warn(strings[10], strings[8]);
            } else {
                Logger.warn(strings[10], strings[3]);
            }
            sendResultBroadcast(context, type,
                    rateResult == 1 ? JPushInterface.ErrorCode.TOO_FREQUENT : JPushInterface.ErrorCode.INVALID_TIME, rid);
        } else {
            ActionManager.getInstance();
            // While ActionManager reports a pending action for this type and rid, REQUEST_PENDING
            // is broadcast and nothing is built.
            if (ActionManager.hasPendingAction(context, type, rid)) {
                sendResultBroadcast(context, type, JPushInterface.ErrorCode.REQUEST_PENDING, rid);
            } else {
                PushMessage message = null;
                if (type == 0) {
                    Logger.debug(strings[10], strings[7]);
                    message = buildTagAliasRequest(context, tags, alias, rid);
                } else if (type == 1) {
                    message = buildTagRequest(context, tags, rid, action, -1);
                } else if (type == 2) {
                    message = buildAliasRequest(context, alias, rid, action);
                }
                // Only tag and alias requests go through ActionManager's busy check and are
                // recorded with their action, tags and alias; combined requests skip both.
                if (message != null && (type == 1 || type == 2)) {
                    if (!ActionManager.getInstance().canStartAction(type)) {
                        Logger.warn(strings[10], (type == 1 ? strings[9] : strings[4]) + strings[2]);
                        sendResultBroadcast(context, type,
                                type == 1 ? JPushInterface.ErrorCode.TAG_BUSY : JPushInterface.ErrorCode.ALIAS_BUSY, rid);
                        return;
                    }
                    ActionManager.getInstance().recordAction(type, action, rid, tags, alias);
                }
                // message is null when building failed or the type is outside 0 to 2; sendRequest
                // then only logs, since the builders have already broadcast their error.
                sendRequest(context, message);
            }
        }
    }

    /**
     * Hands the message to MessageSender with a timeout value of 20000; a null message is only
     * logged.
     */
    protected static void sendRequest(Context context, PushMessage message) {
        Logger.info(strings[10], strings[61] + message);
        if (message != null) {
            MessageSender.getInstance(context).send(message, 20000);
        } else {
            Logger.warn(strings[10], strings[60]);
        }
    }

    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback, int sequence, int type) {
        if (context == null) {
            throw new IllegalArgumentException(strings[22]);
        }
        dispatchRequest(context, alias, tags, new TagAliasMessage(alias, tags, callback, System.currentTimeMillis(), 0, 0));
    }

    /**
     * Gives the request a new rid and registers the message under it, then fails fast with
     * PUSH_STOPPED when the service is stopped or GENERAL_ERROR when it is not initialized;
     * otherwise forwards the request.
     */
    private static void dispatchRequest(Context context, String alias, Set<String> tags, TagAliasMessage message) {
        long rid = JCoreInterface.getNextRid();
        if (message != null) {
            ServiceDispatcher.getInstance().register(context, Long.valueOf(rid), message);
        }
        Logger.infoDetail(strings[10], strings[44] + rid);
        if (ServiceInterface.isStopped(context)) {
            ServiceDispatcher.getInstance().reportFailure(context, JPushInterface.ErrorCode.PUSH_STOPPED, rid, message);
        } else {
            Context appContext;
            // Any non-Application context is swapped for its application context before the
            // initialization check and the forward.
            if (!(context instanceof Application)) {
                appContext = context.getApplicationContext();
            } else {
                appContext = context;
            }
            if (!PushSupport.isInitialized(appContext)) {
                ServiceDispatcher.getInstance().reportFailure(appContext, JPushInterface.ErrorCode.GENERAL_ERROR, rid, message);
            } else {
                // ServiceDispatcher is started first only when the message's type is 0, that is,
                // for combined requests.
                if (message.type == 0) {
                    ServiceDispatcher.getInstance().start(appContext);
                }
                ServiceInterface.sendTagAliasRequest(appContext, alias, tags, rid, message);
            }
        }
    }

    private static boolean checkAlias(Context context, int type, String alias, long rid) {
        // Validator returns 0 for a valid alias; any other code is broadcast unchanged under the
        // given type.
        int errorCode = Validator.validateAlias(alias);
        if (errorCode != 0) {
            Logger.info(strings[10], strings[35] + alias + strings[36]);
            sendResultBroadcast(context, type, errorCode, rid);
            return false;
        }
        return true;
    }

    private static boolean checkTags(Context context, int type, Set<String> tags, long rid) {
        // Validator returns 0 for a valid set; any other code is broadcast unchanged under the
        // given type.
        int errorCode = Validator.validateTags(tags);
        if (errorCode != 0) {
            Logger.info(strings[10], strings[51]);
            sendResultBroadcast(context, type, errorCode, rid);
            return false;
        }
        return true;
    }

    // Joins valid, non-empty tags, at most 1000 of them
    public static String joinTags(Set<String> tags) {
        // null input gives null, an empty set gives an empty string, and otherwise the valid tags
        // are joined in set order; if every tag is invalid the result stays null.
        String joined = null;
        if (tags != null) {
            if (tags.isEmpty()) {
                joined = "";
            } else {
                int count = 0;
                for (String tag : tags) {
                    if (!TextUtils.isEmpty(tag) && Validator.isValidTag(tag)) {
                        if (joined == null) {
                            joined = tag;
                        } else {
                            joined = joined + "" + tag;
                        }
                        count++;
                        // Stops after the 1000th valid tag, matching the cap in filterValidTags.
                        if (count >= 1000) {
                            return joined;
                        }
                    } else {
                        Logger.errorDetail(strings[10], strings[54] + tag);
                    }
                }
            }
        }
        return joined;
    }

    // Tag requests may use up to 5000 bytes, combined tag and alias requests up to 7000
    private static boolean checkTagsLength(Context context, String tags, long rid, int type) {
        // A null tag string skips the check, which is how requests without tags pass.
        if (tags != null) {
            String trimmed = tags.replaceAll("", "");
            boolean tagRequest = type != 0;
            int length = 0;
            if (!TextUtils.isEmpty(trimmed)) {
                // getBytes uses the platform default charset, so a multi-byte character counts
                // more than once; 2000 three-byte characters give 6000 bytes, too long for a tag
                // request but within the combined limit.
                length = trimmed.getBytes().length;
            }
            Logger.verbose(strings[10], strings[33] + length);
            // Both limits are inclusive: exactly 5000 bytes passes for a tag request, exactly 7000
            // for a combined one.
            boolean withinLimit = tagRequest ? length <= 5000 : length <= 7000;
            if (!withinLimit) {
                sendResultBroadcast(context, type, JPushInterface.ErrorCode.TOO_LONG, rid);
                Logger.warnDetail(strings[10], strings[32] + (type != 0 ? 5000 : 7000) + strings[31]);
                return false;
            }
        }
        return true;
    }
}

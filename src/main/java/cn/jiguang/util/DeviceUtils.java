/*
 * Static helpers that a push client uses to identify the device, check its manifest and
 * permissions, keep the CPU awake, schedule its heartbeat alarm, and post notifications and
 * broadcasts. The device id comes from getDeviceId, which tries several stores in turn: the
 * DeviceInfo store, then a Settings.System entry, then a file on external storage, and finally a
 * freshly generated digest. Whichever value wins is copied back into the stores that lacked it.
 * checkDeviceChanged compares the current IMEI, Android ID and MAC with the identity saved in
 * ServiceConfig, and on a mismatch resetDeviceId clears all three stores. Every method reads the
 * shared static strings table, which the static block fills before first use, and checkManifest
 * both reads and appends to the permission lists.
 */
package cn.jiguang.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import cn.jiguang.core.Constants;
import cn.jiguang.core.component.ComponentHelper;
import cn.jiguang.core.config.DeviceIdentity;
import cn.jiguang.core.config.DeviceInfo;
import cn.jiguang.core.config.ServiceConfig;
import cn.jiguang.core.module.ModuleManager;
import cn.jiguang.core.session.SessionManager;
import cn.jiguang.core.session.WakeLockHolder;
import cn.jiguang.log.Logger;
import cn.jpush.android.service.AlarmReceiver;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.PushService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and all mutable state lives in the static fields below, so every caller
 * in the process shares the registered receiver, the wake lock timestamp and the permission lists.
 */
public final class DeviceUtils {
   /**
    * Holds 169 entries, filled once in the static block and read only by index. Entry 5 is the tag
    * on every log call, and the other entries serve as actions, keys, permission names, file names
    * and patterns.
    */
   private static final String[] strings;
   /**
    * Has four entries. isValidId rejects any id that equals one of them or starts with one of
    * them.
    */
   private static List<String> invalidIdPrefixes;
   /**
    * Milliseconds timestamp of the last successful acquire. releaseWakeLock reads it to log how
    * long the lock was held, then resets it to 0.
    */
   private static long wakeLockAcquireTime;
   /**
    * Starts with three entries. checkManifest appends the package-specific permission each time it
    * runs with the push module present, so the same entry can appear more than once and is simply
    * checked again.
    */
   private static final ArrayList<String> requiredPermissions;
   /**
    * Two entries that checkManifest only logs a warning for when they are missing. A missing one
    * never causes a false result.
    */
   private static final ArrayList<String> recommendedPermissions;
   /**
    * Four entries, the last being the same permission as strings[71]. Missing entries are logged
    * with an extra suffix and never fail the check.
    */
   private static final ArrayList<String> optionalPermissions;
   /**
    * Starts at 1. getDeviceId overwrites it with one less than the IdSource constant for whichever
    * step produced the id, so callers can tell where the current id came from.
    */
   public static int idSource;
   /**
    * Non-null only while this class holds a dynamically registered receiver. registerPushReceiver
    * uses it as its guard and unregisterPushReceiver clears it.
    */
   private static PushReceiver receiver;

   /**
    * Registers a single PushReceiver instance under five filters. Returns false if any
    * registration throws. A call made while receiver is already non-null registers nothing and
    * returns true. If a throw happens after the instance is created, receiver stays set, so later
    * calls take the already-registered branch.
    */
   private static boolean registerPushReceiver(Context context) {
      boolean registered = true;
      Logger.i(strings[5], strings[61]);

      try {
         if(receiver == null) {
            receiver = new PushReceiver();
            context.registerReceiver(receiver, new IntentFilter(strings[59]));
            context.registerReceiver(receiver, new IntentFilter(strings[60]));
            IntentFilter filter = new IntentFilter(strings[63]);
            // A filter that carries a data scheme matches only intents whose data uses that
            // scheme, so the two filters built here ignore scheme-less intents with the same
            // actions.
            filter.addDataScheme(strings[62]);
            IntentFilter filter1 = new IntentFilter(strings[65]);
            filter1.addDataScheme(strings[62]);
            context.registerReceiver(receiver, filter);
            context.registerReceiver(receiver, filter1);
            IntentFilter filter2 = new IntentFilter(strings[64]);
            // Priority 1000 lets ordered broadcasts for this action reach this receiver early. The
            // package-name category limits matches to intents that carry this package's category,
            // as sendBroadcast adds.
            filter2.setPriority(1000);
            filter2.addCategory(context.getPackageName());
            context.registerReceiver(receiver, filter2);
         } else {
            Logger.dd(strings[5], strings[66]);
         }
      } catch(Exception e) {
         Logger.ww(strings[5], strings[58] + e.getMessage());
         registered = false;
      }

      return registered;
   }

   /**
    * Widens a signed byte to its 0..255 value, for example -1 becomes 255 and 127 stays 127.
    */
   public static int toUnsignedInt(byte value) {
      return value & 255;
   }

   /**
    * Width and height are joined with nothing between them, so 1080 by 1920 gives "10801920".
    * strings[142] stands in when the metrics are null.
    */
   public static String getResolution(Context context) {
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      return metrics == null?strings[142]:metrics.widthPixels + "" + metrics.heightPixels;
   }

   /**
    * Builds one record of fields, each followed by the separator strings[106], in this order: OS
    * release with SDK level, model, a property read through PropertyReader, device, channel, the
    * caller's extra, an install flag, and then the resolution with no separator after it. Empty
    * model, device or property values become a single space, so the field count never changes.
    */
   public static String getDeviceInfo(Context context, String extra) {
      // Release and SDK level are joined with nothing between them, for example "9" and 28 give
      // "928".
      String version = Build.VERSION.RELEASE + "" + Integer.toString(Build.VERSION.SDK_INT);
      String model = Build.MODEL;
      String property = PropertyReader.getOrDefault(context, strings[107], strings[102]);
      String device = Build.DEVICE;
      String modelValue = TextUtils.isEmpty(model) ? " " : model;
      String deviceValue = TextUtils.isEmpty(device) ? " " : device;
      String propertyValue = TextUtils.isEmpty(property) ? " " : property;
      String channel = ServiceConfig.getChannel(" ");
      StringBuilder builder = new StringBuilder();
      builder.append(version).append(strings[106]).append(modelValue).append(strings[106]).append(propertyValue).append(strings[106]).append(deviceValue).append(strings[106]).append(channel).append(strings[106]).append(extra).append(strings[106]);
      String sourceDir = context.getApplicationInfo().sourceDir;
      int installFlag;
      if(StringUtils.isEmpty(sourceDir)) {
         Logger.e(strings[5], strings[104]);
         installFlag = 0;
      } else {
         Logger.d(strings[5], strings[101] + sourceDir);
         // The flag is 1 only when the APK path starts with strings[103]. A path with any other
         // prefix, or no path at all, gives 0.
         if(sourceDir.startsWith(strings[103])) {
            installFlag = 1;
         } else if(sourceDir.startsWith(strings[105])) {
            installFlag = 0;
         } else {
            Logger.i(strings[5], strings[108]);
            installFlag = 0;
         }
      }

      return builder.append(installFlag).append(strings[106]).append(getResolution(context)).toString();
   }

   /**
    * Hashes with the algorithm named by strings[29] and returns each hash byte as
    * Integer.toHexString text. Returns "" if the digest cannot be created.
    */
   public static String digestHex(String text) {
      String result;
      try {
         MessageDigest digest = MessageDigest.getInstance(strings[29]);
         char[] chars = text.toCharArray();
         byte[] bytes = new byte[chars.length];

         // The cast keeps only the low 8 bits of each char, so 'é' (0xE9) hashes as 0xE9, but a
         // char such as U+20AC hashes as 0xAC. Two inputs that differ only above 0xFF therefore
         // give the same digest.
         for(int i = 0; i < chars.length; ++i) {
            bytes[i] = (byte)chars[i];
         }

         byte[] hash = digest.digest(bytes);
         StringBuffer buffer = new StringBuffer();

         for(int i = 0; i < hash.length; ++i) {
            int value = hash[i] & 0xff;
            if(value < 16) {
               buffer.append("");
            }

            buffer.append(Integer.toHexString(value));
         }

         result = buffer.toString();
      } catch(Exception e) {
         Logger.d(strings[5], strings[28]);
         result = "";
      }

      return result;
   }

   /**
    * Same digest and hex formatting as digestHex, but applied to the raw bytes as given, with no
    * char conversion.
    */
   public static String digestBytesHex(byte[] data) {
      String result;
      try {
         byte[] hash = MessageDigest.getInstance(strings[29]).digest(data);
         StringBuffer buffer = new StringBuffer();

         for(int i = 0; i < hash.length; ++i) {
            int value = hash[i] & 0xff;
            if(value < 16) {
               buffer.append("");
            }

            buffer.append(Integer.toHexString(value));
         }

         result = buffer.toString();
      } catch(Exception e) {
         Logger.d(strings[5], strings[28]);
         result = "";
      }

      return result;
   }

   /**
    * Returns the class names of receivers that resolve the intent. A non-empty permission keeps
    * only receivers whose package holds that permission. Any exception is swallowed, so the caller
    * gets the names collected so far, which can be an empty list.
    */
   private static List<String> queryReceiverNames(Context context, Intent intent, String permission) {
      List<String> names = new ArrayList<>();

      try {
         List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
         PackageManager packageManager = context.getPackageManager();

         for(ResolveInfo info : receivers) {
            if(info.activityInfo != null) {
               String name = info.activityInfo.name;
               if(!TextUtils.isEmpty(name) && (TextUtils.isEmpty(permission)
                     || packageManager.checkPermission(permission, info.activityInfo.packageName) == PackageManager.PERMISSION_GRANTED)) {
                  names.add(name);
               }
            }
         }
      } catch(Exception e) {
      }

      return names;
   }

   /**
    * Checks only the first four entries of the array, so a shorter array throws
    * ArrayIndexOutOfBoundsException and any entries past the fourth are ignored. Missing
    * permissions come back in input order.
    */
   public static List<String> getMissingPermissions(Context context, String[] permissions) {
      ArrayList<String> missing = new ArrayList<>();

      for(int i = 0; i < 4; ++i) {
         String permission = permissions[i];
         if(!hasPermission(context, permission)) {
            missing.add(permission);
         }
      }

      return missing;
   }

   /**
    * Returns null for null or empty content, or if any put fails. Otherwise the object holds the
    * content, the type and the report time from ServiceConfig under three keys from the strings
    * table.
    */
   public static JSONObject buildReport(String type, String content) {
      JSONObject object;
      if(content != null && content.length() != 0) {
         object = new JSONObject();

         try {
            object.put(strings[67], content);
            object.put(strings[69], type);
            object.put(strings[68], ServiceConfig.getReportTime());
         } catch(Exception e) {
            Logger.e(strings[5], e.getMessage());
            object = null;
         }
      } else {
         object = null;
      }

      return object;
   }

   /**
    * Same shape as buildReport, but the content is a JSONArray, and an array of length 0 counts as
    * empty and gives null.
    */
   public static JSONObject buildArrayReport(String type, JSONArray content) {
      JSONObject object;
      if(content != null && content.length() != 0) {
         object = new JSONObject();

         try {
            object.put(strings[67], content);
            object.put(strings[69], type);
            object.put(strings[68], ServiceConfig.getReportTime());
         } catch(Exception e) {
            Logger.e(strings[5], e.getMessage());
            object = null;
         }
      } else {
         object = null;
      }

      return object;
   }

   /**
    * Releases the lock kept in WakeLockHolder only if it is held, and logs how long it was held,
    * for example an acquire at 1000 and a release at 4500 logs 3500. The lock object itself stays
    * in the holder. acquireWakeLock calls this first so that the previous lock is not left held.
    */
   public static void releaseWakeLock() {
      try {
         PowerManager.WakeLock lock = WakeLockHolder.getInstance().getWakeLock();
         if(lock != null) {
            if(lock.isHeld()) {
               try {
                  lock.release();
                  long heldTime = System.currentTimeMillis() - wakeLockAcquireTime;
                  wakeLockAcquireTime = 0L;
                  Logger.v(strings[5], strings[39] + heldTime);
               } catch(RuntimeException e) {
                  Logger.d(strings[5], strings[40], e);
               }
            } else {
               Logger.v(strings[5], strings[37]);
            }
         }
      } catch(IllegalStateException e) {
         e.printStackTrace();
         Logger.d(strings[5], strings[38]);
      } catch(Exception e) {
         e.printStackTrace();
         Logger.d(strings[5], strings[41]);
      }
   }

   /**
    * Posts nothing when the signing-certificate check fails. If PushReceiver cannot be resolved in
    * the manifest, the message is shown through ShowMessageTask on the main looper. Otherwise an
    * ongoing notification is posted whose tap broadcasts to PushReceiver with the title in its
    * extras.
    */
   public static void notifyMessage(Context context, String title, int type) {
      if(!isSignedByExpectedCert(context)) {
         Logger.v(strings[5], strings[92]);
      } else if(!hasReceiverClass(context, PushReceiver.class)) {
         new Handler(Looper.getMainLooper()).post(new ShowMessageTask(context, title));
      } else {
         Logger.d(strings[5], strings[97]);
         Intent intent = new Intent(context, PushReceiver.class);
         intent.setAction(strings[96]);
         intent.addCategory(context.getPackageName());
         intent.putExtra(strings[88], true);
         intent.putExtra(strings[87], title);
         intent.putExtra(strings[69], -1);
         // Request code 0 with an equal intent reuses the same PendingIntent, and
         // FLAG_UPDATE_CURRENT replaces its extras with the newest title rather than keeping the
         // first one.
         PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
         NotificationManager notificationManager = (NotificationManager)context.getSystemService(strings[95]);
         int icon;

         try {
            icon = context.getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), 0).icon;
         } catch (Exception e) {
            Logger.ii(strings[5], strings[91], e);
            // The platform share icon is used when the application's own icon cannot be looked up.
            icon = android.R.drawable.ic_menu_share;
         }
         String contentTitle = strings[94];
         String text = strings[89];
         long when = System.currentTimeMillis();
         Notification notification;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
             notification = new Notification.Builder(context.getApplicationContext()).setContentTitle(contentTitle).setContentText(text).setContentIntent(pendingIntent).setSmallIcon(icon).setTicker(title).setWhen(when).getNotification();
             // 34 is 0x22, which is Notification.FLAG_ONGOING_EVENT (0x02) combined with
             // FLAG_NO_CLEAR (0x20), so the user cannot swipe the notification away.
             notification.flags = 34;
         } else {
             notification = new Notification(icon, title, when);
             notification.flags = 34;
             try {
                 // Older platforms lack Notification.Builder, so the content is set by calling the
                 // method named by strings[90] on the class strings[93] through reflection. A
                 // failure is only printed, and the notification is still posted, without that
                 // content.
                 Class.forName(strings[93]).getDeclaredMethod(strings[90], Context.class, CharSequence.class, CharSequence.class, PendingIntent.class).invoke(notification, context, contentTitle, text, pendingIntent);
             } catch (Exception e) {
                 e.printStackTrace();
             }
         }

         if (notification != null) {
            // Using the title's hash as the notification id means a second message with the same
            // title replaces the first instead of adding another.
            notificationManager.notify(title.hashCode(), notification);
         }
      }

   }

   /**
    * A null bundle is only logged and nothing is sent. Otherwise the app key is written into the
    * caller's own bundle under strings[133] before the broadcast goes out with this package's
    * category. If sending throws, the same intent is retried as explicit per-receiver broadcasts
    * with no permission.
    */
   public static void sendBroadcast(Context context, String action, Bundle extras) {
      if(extras == null) {
         Logger.ee(strings[5], strings[135]);
      } else {
         Intent intent = new Intent(action);

         try {
            extras.putString(strings[133], DeviceInfo.loadAppKey(context));
            intent.putExtras(extras);
            intent.addCategory(context.getPackageName());
            context.sendBroadcast(intent);
         } catch(Throwable e) {
            Logger.ww(strings[5], strings[134] + e.getMessage() + strings[132] + action);
            sendExplicitBroadcast(context, intent, null);
         }
      }
   }

   /**
    * A null key still sends a broadcast, carrying an empty bundle that sendBroadcast then fills
    * with the app key.
    */
   public static void sendBroadcastExtra(Context context, String action, String key, String value) {
      Bundle extras = new Bundle();
      if(key != null) {
         extras.putString(key, value);
      }

      sendBroadcast(context, action, extras);
   }

   /**
    * An explicit class intent resolves only to a receiver declared in the manifest, so this
    * returns false for receivers registered at runtime. Any error also gives false.
    */
   private static boolean hasReceiverClass(Context context, Class<?> receiverClass) {
      boolean found = false;

      try {
         if(!context.getPackageManager().queryBroadcastReceivers(new Intent(context, receiverClass), 0).isEmpty()) {
            found = true;
         }
      } catch(Throwable e) {
         Logger.ww(strings[5], strings[100] + e.getMessage());
      }

      return found;
   }

   /**
    * Restricts the query to this package and compares the resolved class name exactly. Returns
    * false on no match or on any error.
    */
   private static boolean isReceiverRegisteredFor(Context context, String className, String action) {
      try {
         PackageManager packageManager = context.getPackageManager();
         Intent intent = new Intent(action);
         intent.setPackage(context.getPackageName());

         for(ResolveInfo info : packageManager.queryBroadcastReceivers(intent, 0)) {
            ActivityInfo activityInfo = info.activityInfo;
            if(activityInfo != null && activityInfo.name.equals(className)) {
               return true;
            }
         }

         return false;
      } catch(Throwable e) {
         Logger.ww(strings[5], strings[141] + e.getMessage());
      }

      return false;
   }

   /**
    * The intent is not limited to this package, so a service in any installed package that handles
    * the action makes this return true.
    */
   private static boolean hasServiceForAction(Context context, String action, boolean unusedFlag) {
      boolean found = false;

      try {
         if(!context.getPackageManager().queryIntentServices(new Intent(action), 0).isEmpty()) {
            found = true;
         }
      } catch(Throwable e) {
         Logger.ww(strings[5], strings[32] + e.getMessage());
      }

      return found;
   }

   /**
    * When both MACs are non-empty, the device matches only if the Android IDs are equal and the
    * MACs are equal ignoring case, so "AA:BB" matches "aa:bb". Otherwise only the Android IDs are
    * compared. androidId must not be null.
    */
   private static boolean matchesIdentity(String androidId, String storedAndroidId, String mac, String storedMac) {
      boolean matched;
      if(!StringUtils.isEmpty(mac) && !StringUtils.isEmpty(storedMac)) {
         if(androidId.equals(storedAndroidId) && mac.equalsIgnoreCase(storedMac)) {
            Logger.i(strings[5], strings[35]);
            matched = true;
         } else {
            Logger.i(strings[5], strings[36]);
            matched = false;
         }
      } else {
         matched = androidId.equals(storedAndroidId);
      }

      return matched;
   }

   /**
    * Scans the file at strings[3] line by line and concatenates text taken from each line
    * containing strings[2]. Returns an empty string when the file is absent or reading throws an
    * IOException.
    */
   public static String readFileValue() {
      StringBuffer buffer = new StringBuffer();
      if(new File(strings[3]).exists()) {
         try {
            BufferedReader reader = new BufferedReader(new FileReader(new File(strings[3])));

            while(true) {
               String line = reader.readLine();
               if(line == null) {
                  break;
               }

               if(line.contains(strings[2])) {
                  int index = line.indexOf("");
                  if(index >= 0 && index < line.length() - 1) {
                     buffer.append(line.substring(index + 1).trim());
                  }
               }
            }

            reader.close();
         } catch(IOException e) {
         }
      }

      return buffer.toString();
   }

   /**
    * Same digest and hex output as digestHex, but the text is encoded with the charset named by
    * strings[139], so chars above 0xFF keep their full encoding.
    */
   public static String digestHexWithCharset(String text) {
      String result;
      try {
         byte[] hash = MessageDigest.getInstance(strings[29]).digest(text.getBytes(strings[139]));
         StringBuffer buffer = new StringBuffer();

         for(int i = 0; i < hash.length; ++i) {
            int value = hash[i] & 0xff;
            if(value < 16) {
               buffer.append("");
            }

            buffer.append(Integer.toHexString(value));
         }

         result = buffer.toString();
      } catch(Exception e) {
         Logger.d(strings[5], strings[28]);
         result = "";
      }

      return result;
   }

   // Sends the intent to each matching receiver of this package explicitly
   private static void sendExplicitBroadcast(Context context, Intent intent, String permission) {
      String action = intent.getAction();
      // Only the action strings[57] is fanned out. Any other action falls through and nothing is
      // sent.
      if (strings[57].equals(action)) {
          // A null permission here collects every receiver for the intent. The permission argument
          // only decides which sendBroadcast overload is used below.
          List<String> list = queryReceiverNames(context, intent, null);
          if (!list.isEmpty()) {
              for (String receiverName : list) {
                  try {
                      // Each receiver gets its own clone with the component set, so the caller's
                      // intent is left unchanged and a failure for one receiver does not stop the
                      // rest.
                      Intent explicitIntent = (Intent) intent.clone();
                      explicitIntent.setComponent(new ComponentName(context.getPackageName(), receiverName));
                      if (TextUtils.isEmpty(permission))
                          context.sendBroadcast(explicitIntent);
                      else
                          context.sendBroadcast(explicitIntent, permission);
                  } catch (Exception e) {
                      Logger.ww(strings[5], strings[54] + e.getMessage() + strings[55] + action);
                  }
              }

          } else {
              Logger.ww(strings[5], strings[56] + action);
          }
      }
   }

   /**
    * True only when an active network exists and reports connected. A missing service or any
    * exception counts as not connected.
    */
   public static boolean isNetworkConnected(Context context) {
      try {
         NetworkInfo info = ((ConnectivityManager)context.getSystemService(strings[50])).getActiveNetworkInfo();
         return info != null && info.isConnected();
      } catch(Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Explicit class intent, so only a service declared in this package's manifest counts. Errors
    * give false.
    */
   private static boolean hasServiceClass(Context context, Class<?> serviceClass) {
      boolean found = false;
      try {
          if (!context.getPackageManager().queryIntentServices(new Intent(context, serviceClass), 0).isEmpty())
             found = true;
      } catch (Throwable e) {
          Logger.ww(strings[5], strings[168] + e.getMessage());
      }
      return found;

   }

   /**
    * A null context or empty permission throws an exception that is caught right here, so callers
    * always get a boolean back, false for bad input. The check asks PackageManager about this
    * package only.
    */
   public static boolean hasPermission(Context context, String permission) {
      try {
         if(context == null || TextUtils.isEmpty(permission)) {
            throw new IllegalArgumentException(strings[85]);
         }

         if(context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            return true;
         }
      } catch(Exception e) {
         e.printStackTrace();
      }

      return false;
   }

   /**
    * Packs a dotted version into one int as major<<16 plus minor<<8 plus patch, for example parts
    * 3, 1 and 5 give 196608 + 256 + 5 = 196869. The text must split by strings[138] into at least
    * three numeric parts, or parsing throws. A part above 255 spills into the next field.
    */
   public static int versionToInt(String version) {
      String[] parts = version.split(strings[138]);
      int high = (Integer.parseInt(parts[0]) << 16) + (Integer.parseInt(parts[1]) << 8);
      return Integer.parseInt(parts[2]) + high;
   }

   /**
    * Returns the first non-loopback IPv4 address in the order the system lists its interfaces.
    * Returns "" when there is none or enumeration fails.
    */
   public static String getLocalIpAddress() {
      try {
         Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

         while(interfaces.hasMoreElements()) {
            Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();

            while(addresses.hasMoreElements()) {
               InetAddress address = addresses.nextElement();
               if(!address.isLoopbackAddress() && address instanceof Inet4Address) {
                  return address.getHostAddress();
               }
            }
         }
      } catch(Exception e) {
         Logger.w(strings[5], strings[42]);
         e.printStackTrace();
      }

      return "";
   }

   /**
    * Joins the type and subtype names with nothing between them, for example "MOBILE" and "LTE"
    * give "MOBILELTE". Uses strings[136] when there is no active network, the type is null, or a
    * call throws.
    */
   public static String getNetworkType(Context context) {
      String type;
      try {
         NetworkInfo info = ((ConnectivityManager)context.getSystemService(strings[50])).getActiveNetworkInfo();
         if(info == null) {
            type = strings[136];
         } else {
            type = info.getTypeName();
            String subtypeName = info.getSubtypeName();
            if(type == null) {
               type = strings[136];
            } else if(!StringUtils.isEmpty(subtypeName)) {
               type = type + "" + subtypeName;
            }
         }
      } catch(Exception e) {
         e.printStackTrace();
         type = strings[136];
      }

      return type;
   }

   /**
    * Tries the Wi-Fi service first, then the interface scan, and keeps whichever value
    * StringUtils.isValidMac accepts. Returns the caller's default if neither is valid.
    */
   public static String getMacAddress(Context context, String defaultValue) {
      String macAddress = getWifiMac(context);
      if (!StringUtils.isValidMac(macAddress))
         macAddress = getInterfaceMac(context);
      return StringUtils.isValidMac(macAddress) ? macAddress : defaultValue;
   }

   /**
    * Registering a null receiver returns the last sticky battery broadcast without keeping a
    * registration. The level is reported only while charging or full, so a discharging battery at
    * 80 still gives -1, as do a null context and a failed lookup.
    */
   public static int getChargingBatteryLevel(Context context) {
      int level = -1;
      if(context != null) {
         IntentFilter filter = new IntentFilter(strings[120]);

         Intent intent;
         try {
            intent = context.registerReceiver(null, filter);
         } catch(SecurityException e) {
            e.printStackTrace();
            intent = null;
         } catch(Exception e) {
            e.printStackTrace();
            intent = null;
         }

         if(intent != null) {
            int status = intent.getIntExtra(strings[119], -1);
            if(status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
               level = intent.getIntExtra(strings[118], -1);
            }
         }
      }

      return level;
   }

   /**
    * The default comes back when the permission at strings[24] is missing or the call throws. With
    * the permission, the platform's raw result is returned, which may be null.
    */
   public static String getSimSerialNumber(Context context, String defaultValue) {
      try {
         if(hasPermission(context, strings[24])) {
            defaultValue = ((TelephonyManager)context.getSystemService(strings[23])).getSimSerialNumber();
         }
      } catch(Exception e) {
         e.printStackTrace();
      }

      return defaultValue;
   }

   private static boolean isExternalStorageReady() {
      // Only the state string strings[22] counts as ready. Any other state is logged and treated
      // as unavailable.
      boolean ready = Environment.getExternalStorageState().equals(strings[22]);
      if(!ready) {
         Logger.d(strings[5], strings[21]);
      }

      return ready;
   }

   /**
    * An id passes only if StringUtils.isValid accepts it, it has at least 10 characters, and it
    * neither equals nor starts with any entry of invalidIdPrefixes. For example, a 9-character id
    * fails before the prefix loop runs.
    */
   private static boolean isValidId(String id) {
      boolean valid = false;
      if(StringUtils.isValid(id) && id.length() >= 10) {
         for(int i = 0; i < invalidIdPrefixes.size(); ++i) {
            if(id.equals(invalidIdPrefixes.get(i)) || id.startsWith(invalidIdPrefixes.get(i))) {
               return valid;
            }
         }

         valid = true;
      }

      return valid;
   }

   /**
    * Appends strings[143] to the external storage root. Returns null when the root cannot be read,
    * and callers treat that null as meaning no external location.
    */
   private static String getExternalStoragePath() {
      String path = null;
      try {
         path = Environment.getExternalStorageDirectory().getPath();
      } catch(ArrayIndexOutOfBoundsException e) {
         e.printStackTrace();
      } catch(Exception e) {
      }

      return !StringUtils.isEmpty(path) ? path + strings[143] : path;
   }

   /**
    * Caches the UDID in ServiceConfig. Whenever the cached value fails isValidId, a new one is
    * generated and saved even if it is itself invalid, so the generation is tried again on the
    * next call.
    */
   public static String getUdid(Context context) {
      String udid = ServiceConfig.loadUdid(context);
      if(!isValidId(udid)) {
         udid = generateUdid(context);
         ServiceConfig.saveUdid(context, udid);
      }

      return udid;
   }

   /**
    * No permission is checked before the call. A SecurityException or any other error is caught,
    * and the default is returned whenever the result fails StringUtils.isValid.
    */
   public static String getImei(Context context, String defaultValue) {
      String deviceId;
      try {
         deviceId = ((TelephonyManager)context.getSystemService(strings[23])).getDeviceId();
      } catch(Exception e) {
         Logger.e(strings[5], e.getMessage());
         deviceId = null;
      }

      return !StringUtils.isValid(deviceId) ? defaultValue : deviceId;
   }

   /**
    * Writes the id as the only content of the file named by strings[17] under the external
    * directory. It creates the directory one level deep if needed and deletes any old file first,
    * so no earlier content survives. Returns the id on success and null at any failed step.
    */
   private static String writeIdFile(String id) {
      String dirPath = getExternalStoragePath();
      if(StringUtils.isEmpty(dirPath)) {
         Logger.e(strings[5], strings[149]);
         return null;
      }

      File dir = new File(dirPath);
      if(!dir.exists()) {
         try {
            dir.mkdir();
         } catch(Exception e) {
            Logger.i(strings[5], strings[147], e);
         }
      }

      if(StringUtils.isEmpty(getIdFilePath())) {
         Logger.ee(strings[5], strings[123]);
         return null;
      }

      File file = new File(dirPath + strings[17]);
      if(file.exists()) {
         try {
            file.delete();
         } catch(SecurityException e) {
            return null;
         }
      }

      try {
         file.createNewFile();
      } catch(IOException e) {
         Logger.i(strings[5], strings[15], e);
         return null;
      }

      FileOutputStream stream = null;
      try {
         stream = new FileOutputStream(file);
         // getBytes uses the platform default charset, and readIdFile later reads the first line
         // back from this same file.
         stream.write(id.getBytes());
         stream.flush();
         Logger.i(strings[5], strings[148]);
         return id;
      } catch(IOException e) {
         Logger.i(strings[5], strings[146], e);
         return null;
      } finally {
         if(stream != null) {
            try {
               stream.close();
            } catch(IOException e) {
            }
         }
      }
   }

   // Classifies an identifier by pattern: 0 none, 1 and 2 the two known formats
   private static int getIdType(String id) {
      int type = 0;
      if(StringUtils.isEmpty(id)) {
         Logger.w(strings[5], strings[47]);
      } else if(Pattern.matches(strings[43], id)) {
         Logger.i(strings[5], strings[44]);
      } else if(Pattern.matches(strings[49], id)) {
         Logger.i(strings[5], strings[45]);
         type = 1;
      } else if(Pattern.matches(strings[48], id)) {
         Logger.i(strings[5], strings[46]);
         type = 2;
      }

      return type;
   }

   /**
    * Builds the same path that writeIdFile writes to. Returns null only when the external storage
    * path is null.
    */
   private static String getIdFilePath() {
      String path = getExternalStoragePath();
      return path == null ? null : path + strings[17];
   }

   /**
    * Returns "" rather than null when the setting cannot be read or StringUtils.isValid rejects
    * it, so callers can concatenate or compare the result directly.
    */
   public static String getAndroidId(Context context) {
      String androidId = "";
      try {
         androidId = Settings.Secure.getString(context.getContentResolver(), strings[18]);
      } catch(SecurityException e) {
      } catch(Exception e) {
      }

      return !StringUtils.isValid(androidId) ? "" : androidId;
   }

   /**
    * Same pattern as getSimSerialNumber: the default is returned without the permission at
    * strings[24], and the raw result, which may be null, with it.
    */
   public static String getImsi(Context context, String defaultValue) {
      try {
         if(hasPermission(context, strings[24])) {
            defaultValue = ((TelephonyManager)context.getSystemService(strings[23])).getSubscriberId();
         }
      } catch(Exception e) {
         e.printStackTrace();
      }

      return defaultValue;
   }

   /**
    * Returns the first line of the id file, or null when the path is unknown, the file is missing
    * or empty, or reading fails.
    */
   private static String readIdFile() {
      String path = getIdFilePath();
      if(StringUtils.isEmpty(path)) {
         Logger.ee(strings[5], strings[123]);
         return null;
      }

      File file = new File(path);
      if(file.exists()) {
         try {
            ArrayList<String> lines = FileUtils.readLines(new FileInputStream(file));
            if(lines.size() > 0) {
               String id = lines.get(0);
               Logger.i(strings[5], strings[124] + id);
               return id;
            }
         } catch(Exception e) {
            return null;
         }
      }

      return null;
   }

   /**
    * Looks for the id in order: the DeviceInfo store, then Settings.System, then the external
    * file, then a new value. Each hit is copied into the stores that missed it, so a reinstall
    * that loses one store can recover the id from another. idSource records which step won.
    */
   public static String getDeviceId(Context context) {
      String id = null;
      String storedId = DeviceInfo.loadDeviceId(context);
      if(StringUtils.isValid(storedId)) {
         idSource = IdSource.STORED - 1;
         id = storedId;
      } else {
         // Passing the invalid stored value as the default means a missing settings permission
         // simply returns that value, which fails the validity check again.
         String settingsId = readIdFromSettings(context, storedId);
         if(StringUtils.isValid(settingsId)) {
            idSource = IdSource.SETTINGS - 1;
            writeIdToExternalStorage(context, settingsId);
            DeviceInfo.saveDeviceId(context, settingsId);
            id = settingsId;
         } else {
            if(!isExternalStorageReady()) {
               Logger.e(strings[5], strings[34]);
            } else if(hasPermission(context, strings[0]) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasPermission(context, strings[0]) && hasPermission(context, strings[1]))) {
               id = readIdFile();
            }

            if(StringUtils.isValid(id)) {
               idSource = IdSource.EXTERNAL_FILE - 1;
               writeIdToSettings(context, id);
               DeviceInfo.saveDeviceId(context, id);
            } else {
               // IMEI is mixed in only below M, and an empty string is used from M onward.
               String imei = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? getImei(context, id) : "";
               String androidId = getAndroidId(context);
               String mac = getMacAddress(context, "");
               String uuid = UUID.randomUUID().toString();
               // The random UUID makes every generated id unique even on the same device. If the
               // digest fails and returns "", the raw UUID becomes the id.
               id = digestHex(imei + androidId + mac + uuid);
               if(StringUtils.isEmpty(id)) {
                  id = uuid;
               }

               DeviceInfo.saveDeviceId(context, id);
               idSource = IdSource.GENERATED - 1;
               writeIdToSettings(context, id);
               writeIdToExternalStorage(context, id);
            }
         }
      }

      return id;
   }

   /**
    * An empty id is ignored. Otherwise the id overwrites all three stores at once, without
    * checking what they held.
    */
   public static void updateDeviceId(Context context, String id) {
      if(!StringUtils.isEmpty(id)) {
         writeIdToSettings(context, id);
         writeIdToExternalStorage(context, id);
         DeviceInfo.saveDeviceId(context, id);
      }
   }

   /**
    * Converts the heartbeat interval from seconds to milliseconds, so 290 becomes 290000, and sets
    * the first trigger that far from now. From KitKat onward, setWindow with a zero-length window
    * fires once at that time, so the next alarm has to be scheduled again by calling this method.
    */
   public static void scheduleAlarm(Context context) {
      Logger.d(strings[5], strings[110]);
      long interval = ServiceConfig.getHeartbeatInterval() * 1000;
      long triggerAt = System.currentTimeMillis() + interval;
      Logger.i(strings[5], strings[109] + interval + strings[111]);
      // Request code 0 and the same explicit AlarmReceiver intent make this PendingIntent equal to
      // the one cancelAlarm builds, which is what lets cancel find it.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
      AlarmManager alarmManager = (AlarmManager)context.getSystemService(strings[31]);

      try {
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, triggerAt, 0L, pendingIntent);
         } else {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerAt, interval, pendingIntent);
         }
      } catch(Exception e) {
         Logger.ww(strings[5], strings[112] + e.getMessage());
      }
   }

   /**
    * Unlike hasPermission, bad arguments throw IllegalArgumentException out to the caller. Only
    * the lookup failure is caught, and it means the permission is not defined on the device.
    */
   private static boolean isPermissionDefined(Context context, String permission) {
      if(context == null || TextUtils.isEmpty(permission)) {
         throw new IllegalArgumentException(strings[85]);
      }

      boolean defined;
      try {
         context.getPackageManager().getPermissionInfo(permission, PackageManager.GET_META_DATA);
         defined = true;
      } catch(Throwable e) {
         Logger.ww(strings[5], strings[144] + e.getMessage());
         defined = false;
      }

      return defined;
   }

   public static void cancelAlarm(Context context) {
      // PendingIntents match by request code and intent equality, so this rebuilt one targets the
      // alarm set by scheduleAlarm.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);

      try {
         ((AlarmManager)context.getSystemService(strings[31])).cancel(pendingIntent);
      } catch(Exception e) {
         Logger.w(strings[5], strings[30]);
      }
   }

   /**
    * Looks up the receiver in this package's manifest. Any failure, including not found, gives
    * false.
    */
   private static boolean isReceiverDeclared(Context context, String className) {
      boolean declared;
      try {
         context.getPackageManager().getReceiverInfo(new ComponentName(context.getPackageName(), className), PackageManager.GET_META_DATA);
         declared = true;
      } catch(Throwable e) {
         Logger.ww(strings[5], strings[33] + e.getMessage());
         declared = false;
      }

      return declared;
   }

   /**
    * Requires storage to be ready and the permission at strings[0]. From M onward, the one at
    * strings[1] is also required. Returns the written id, or null when nothing was written.
    */
   private static String writeIdToExternalStorage(Context context, String id) {
      String written = null;
      if(isExternalStorageReady() && hasPermission(context, strings[0])) {
         if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            written = writeIdFile(id);
         } else if(hasPermission(context, strings[0]) && hasPermission(context, strings[1])) {
            written = writeIdFile(id);
         }
      }

      return written;
   }

   /**
    * Each call builds a new partial wake lock and replaces the one in WakeLockHolder. Because the
    * lock is not reference-counted, a single release frees it no matter how many times it was
    * acquired. The timestamp is set only when an acquire actually happens.
    */
   public static void acquireWakeLock(Context context) {
      releaseWakeLock();

      try {
         PowerManager.WakeLock lock = ((PowerManager)context.getSystemService(strings[9])).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Constants.tagPrefix + strings[7]);
         lock.setReferenceCounted(false);
         WakeLockHolder.getInstance().setWakeLock(lock);
         if(!WakeLockHolder.getInstance().getWakeLock().isHeld()) {
            WakeLockHolder.getInstance().getWakeLock().acquire();
            wakeLockAcquireTime = System.currentTimeMillis();
            Logger.v(strings[5], strings[10]);
         } else {
            Logger.v(strings[5], strings[4]);
         }
      } catch(IllegalStateException e) {
         e.printStackTrace();
         Logger.d(strings[5], strings[8]);
      } catch(Exception e) {
         e.printStackTrace();
         Logger.d(strings[5], strings[6]);
      }
   }

   /**
    * Prefers the stored app key and falls back to manifest meta-data under strings[86]. May return
    * null when neither exists.
    */
   public static String getAppKey(Context context) {
      String appKey = DeviceInfo.loadAppKey(context);
      if(StringUtils.isEmpty(appKey)) {
         PackageManager packageManager = context.getPackageManager();

         try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(applicationInfo != null && applicationInfo.metaData != null) {
               appKey = applicationInfo.metaData.getString(strings[86]);
            }
         } catch(PackageManager.NameNotFoundException e) {
         }
      }

      return appKey;
   }

   /**
    * Returns the caller's default unchanged when the permission at strings[52] is missing or the
    * read throws. Otherwise returns whatever the setting holds, which may be null.
    */
   private static String readIdFromSettings(Context context, String defaultValue) {
      if(hasPermission(context, strings[52])) {
         try {
            defaultValue = Settings.System.getString(context.getContentResolver(), strings[51]);
         } catch(Exception e) {
            Logger.e(strings[5], strings[145]);
         }
      }

      return defaultValue;
   }

   /**
    * Returns the id only when the permission is held and putString reports success. Otherwise
    * returns null.
    */
   private static String writeIdToSettings(Context context, String id) {
      if(hasPermission(context, strings[52])) {
         try {
            if(Settings.System.putString(context.getContentResolver(), strings[51], id)) {
               return id;
            }
         } catch(Exception e) {
            Logger.e(strings[5], strings[53]);
         }
      }

      return null;
   }

   /**
    * Does nothing when no identity was saved. Otherwise it compares IMEI types and values, Android
    * ID and MAC against the saved identity and resets the device id on a mismatch. An empty
    * current Android ID or MAC becomes a single space, so it compares equal only to a saved space.
    */
   public static void checkDeviceChanged(Context context) {
      boolean matched = true;
      DeviceIdentity identity = ServiceConfig.getDeviceIdentity();
      if(identity.isEmpty()) {
         Logger.i(strings[5], strings[27]);
      } else {
         String storedImei = identity.imei();
         String storedAndroidId = identity.androidId();
         String storedMac = identity.mac();
         String imei = getImei(context, "");
         String androidId = getAndroidId(context);
         if(StringUtils.isEmpty(androidId)) {
            androidId = " ";
         }

         String mac = getMacAddress(context, "");
         if(StringUtils.isEmpty(mac)) {
            mac = " ";
         }

         int storedType = getIdType(storedImei);
         int type = getIdType(imei);
         if(storedType != 0 && type != 0) {
            // A saved type 1 with a current type 2, or the reverse, skips every test and leaves
            // matched true. Matching types with equal IMEIs also require equal Android IDs.
            // Matching types with different IMEIs fall back to matchesIdentity.
            if((1 != storedType || 2 != type) && (2 != storedType || 1 != type)) {
               if(storedType == type) {
                  if(imei.equals(storedImei)) {
                     if(imei.equals(storedImei) && androidId.equals(storedAndroidId)) {
                        Logger.i(strings[5], strings[25]);
                        matched = true;
                     } else {
                        Logger.i(strings[5], strings[26]);
                        matched = false;
                     }
                  } else {
                     matched = matchesIdentity(androidId, storedAndroidId, mac, storedMac);
                  }
               } else {
                  matched = false;
               }
            }
         } else {
            // When either IMEI is empty or matches no known format, the decision rests on Android
            // ID and MAC alone.
            matched = matchesIdentity(androidId, storedAndroidId, mac, storedMac);
         }

         if(!matched) {
            resetDeviceId(context);
         }
      }
   }

   /**
    * Clears the DeviceInfo store and writes an empty string to the settings entry and the external
    * file, so the next getDeviceId cannot recover the old id from them. The session is reset too.
    */
   public static void resetDeviceId(Context context) {
      Logger.d(strings[5], strings[20]);
      DeviceInfo.clearDeviceId(context);
      writeIdToSettings(context, "");
      writeIdToExternalStorage(context, "");
      SessionManager.getInstance().reset(context);
   }

   /**
    * True when the service's process name contains the package name. A missing service, or a null
    * process name that raises NullPointerException, gives false.
    */
   private static boolean isServiceInAppProcess(Context context, String className) {
      PackageManager packageManager = context.getPackageManager();
      ComponentName name = new ComponentName(context.getPackageName(), className);

      try {
         ServiceInfo serviceInfo = packageManager.getServiceInfo(name, PackageManager.GET_META_DATA);
         Logger.v(strings[5], strings[151] + serviceInfo.processName);
         if(serviceInfo.processName.contains(context.getPackageName() + "")) {
            return true;
         }
      } catch(PackageManager.NameNotFoundException e) {
      } catch(NullPointerException e) {
         Logger.v(strings[5], strings[150] + className);
      }

      return false;
   }

   /**
    * Returns false only when property strings[131] equals strings[129], strings[128] is non-empty,
    * and strings[127] starts with strings[126]. Every other combination, including missing
    * properties, returns true.
    */
   public static boolean isEnvironmentAllowed(Context context) {
      String value = PropertyReader.get(context, strings[131]);
      Logger.d(strings[5], strings[125] + value);
      String secondValue = PropertyReader.get(context, strings[128]);
      if(!TextUtils.isEmpty(value) && strings[129].equals(value) && !TextUtils.isEmpty(secondValue)) {
         String thirdValue = PropertyReader.get(context, strings[127]);
         if(!TextUtils.isEmpty(thirdValue) && thirdValue.startsWith(strings[126])) {
            Logger.w(strings[5], strings[130]);
            return false;
         }
      }

      return true;
   }

   /**
    * The diagonal is sqrt((width / xdpi)^2 + (height / ydpi)^2). For example, 1080 by 1920 at 480
    * dpi gives 2.25 and 4 inches, and a diagonal of about 4.59. An Activity supplies its full
    * display size where the platform allows it, while any other context falls back to the metrics'
    * pixel counts.
    */
   public static double getScreenInches(Context context) {
      Point point = new Point();
      if(context instanceof Activity) {
         Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
         } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(point);
         } else {
            point.x = display.getWidth();
            point.y = display.getHeight();
         }

         Logger.d(strings[5], strings[82] + point.x + strings[81] + point.y);
      }

      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      Logger.d(strings[5], strings[84] + metrics.xdpi + strings[78] + metrics.ydpi);
      double widthSquared;
      double heightSquared;
      if(context instanceof Activity) {
         widthSquared = Math.pow(point.x / metrics.xdpi, 2.0D);
         heightSquared = Math.pow(point.y / metrics.ydpi, 2.0D);
      } else {
         Logger.d(strings[5], strings[79] + metrics.widthPixels + strings[80] + metrics.heightPixels);
         widthSquared = Math.pow(metrics.widthPixels / metrics.xdpi, 2.0D);
         heightSquared = Math.pow(metrics.heightPixels / metrics.ydpi, 2.0D);
      }

      double inches = Math.sqrt(heightSquared + widthSquared);
      Logger.d(strings[5], strings[83] + inches);
      return inches;
   }

   /**
    * Reports only whether PushService is declared in the manifest. Nothing is started.
    */
   public static boolean hasPushService(Context context) {
      return hasServiceClass(context, PushService.class);
   }

   /**
    * Returns false at the first missing required item: the push service, its action handler,
    * AlarmReceiver, a usable PushReceiver, the package-specific permission, a required permission,
    * or either of two extra permissions below M. Recommended and optional permissions are only
    * logged. As a side effect it sets Constants.serviceInAppProcess.
    */
   public static boolean checkManifest(Context context) {
      Logger.dd(strings[5], strings[155]);
      if(ModuleManager.getInstance().hasPushModule()) {
         if(!hasServiceClass(context, PushService.class)) {
            Logger.ee(strings[5], strings[154] + PushService.class.getCanonicalName());
            return false;
         }

         if(isServiceInAppProcess(context, PushService.class.getCanonicalName())) {
            Logger.v(strings[5], strings[163]);
            Constants.serviceInAppProcess = true;
         } else {
            Logger.v(strings[5], strings[153]);
            Constants.serviceInAppProcess = false;
         }

         if(!hasServiceForAction(context, strings[166], false)) {
            Logger.ee(strings[5], strings[156]);
            return false;
         }

         // When component checking is not disabled, components are enabled before the receivers
         // are looked up, so the lookups see them in their enabled state.
         if(!DeviceInfo.isComponentCheckDisabled(context)) {
            ComponentHelper.setEnabled(context, true);
            if(!hasReceiverClass(context, AlarmReceiver.class)) {
               Logger.ee(strings[5], strings[161] + AlarmReceiver.class.getCanonicalName());
               return false;
            }

            if(!hasReceiverClass(context, PushReceiver.class)) {
               Logger.ee(strings[5], strings[161] + PushReceiver.class.getCanonicalName());
               // A PushReceiver missing from the manifest is tolerated when runtime registration
               // succeeds.
               if(!registerPushReceiver(context)) {
                  return false;
               }
            }

            // A PushReceiver resolving for strings[158] is only warned about and does not fail the
            // check.
            if(isReceiverRegisteredFor(context, PushReceiver.class.getCanonicalName(), strings[158])) {
               Logger.ww(strings[5], strings[165]);
            }
         }

         // Permission names built from the package name differ per app, so this one is confirmed
         // as defined before it is required.
         String permission = context.getPackageName() + strings[152];
         if(!isPermissionDefined(context, permission)) {
            Logger.ee(strings[5], strings[159] + permission);
            return false;
         }

         requiredPermissions.add(permission);
      }

      Iterator<String> iterator = requiredPermissions.iterator();
      while(iterator.hasNext()) {
         String permission = iterator.next();
         if(!hasPermission(context.getApplicationContext(), permission)) {
            Logger.ee(strings[5], strings[157] + permission);
            return false;
         }
      }

      // Before M, the permissions at strings[0] and strings[52] are also mandatory.
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
         if(!hasPermission(context.getApplicationContext(), strings[0])) {
            Logger.ee(strings[5], strings[164]);
            return false;
         }

         if(!hasPermission(context.getApplicationContext(), strings[52])) {
            Logger.ee(strings[5], strings[167]);
            return false;
         }
      }

      for(String permission : recommendedPermissions) {
         if(!hasPermission(context.getApplicationContext(), permission)) {
            Logger.w(strings[5], strings[160] + permission);
         }
      }

      for(String permission : optionalPermissions) {
         if(!hasPermission(context.getApplicationContext(), permission)) {
            Logger.w(strings[5], strings[160] + permission + strings[162]);
         }
      }

      return true;
   }

   /**
    * Unregisters only a receiver this class registered at runtime, and never one declared in the
    * manifest. The field is cleared only when unregistering succeeds, so a failed attempt can be
    * retried.
    */
   public static void unregisterPushReceiver(Context context) {
      if(receiver != null && !isReceiverDeclared(context, PushReceiver.class.getCanonicalName())) {
         try {
            context.unregisterReceiver(receiver);
            receiver = null;
         } catch(Exception e) {
            Logger.e(strings[5], e.getMessage());
         }
      }
   }

   /**
    * Reads the Wi-Fi MAC only below M and with the permission at strings[71]. Otherwise returns
    * "". The platform call may return null, which the validity check in getMacAddress rejects.
    */
   private static String getWifiMac(Context context) {
      String mac;
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M && hasPermission(context, strings[71])) {
         mac = "";
         try {
            mac = ((WifiManager)context.getSystemService(strings[70])).getConnectionInfo().getMacAddress();
            Logger.d(strings[5], strings[122] + mac);
         } catch(Exception e) {
            Logger.d(strings[5], strings[121], e);
         }
      } else {
         mac = "";
      }

      return mac;
   }

   /**
    * Formats the hardware address of the interface named strings[72] (matched ignoring case),
    * writing each byte with strings[74]. When Wi-Fi is off or the permission is missing, the MAC
    * is kept only if it hashes to the stored MAC hash, and otherwise it is cleared to "".
    */
   private static String getInterfaceMac(Context context) {
      String mac = "";
      boolean wifiEnabled = hasPermission(context, strings[71]) ? ((WifiManager)context.getSystemService(strings[70])).isWifiEnabled() : false;

      try {
         Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

         while(true) {
            if(!interfaces.hasMoreElements()) {
               mac = "";
               break;
            }

            NetworkInterface networkInterface = interfaces.nextElement();
            if(strings[72].equalsIgnoreCase(networkInterface.getName())) {
               byte[] hardwareAddress = networkInterface.getHardwareAddress();
               if(hardwareAddress != null && hardwareAddress.length != 0) {
                  StringBuilder builder = new StringBuilder();

                  for(byte value : hardwareAddress) {
                     builder.append(String.format(Locale.ENGLISH, strings[74], value));
                  }

                  if(builder.length() > 0) {
                     // Removes the final character, the separator left after the last formatted
                     // byte.
                     builder.deleteCharAt(builder.length() - 1);
                  }

                  mac = builder.toString();
                  Logger.d(strings[5], strings[76] + mac);
                  break;
               }
            }
         }
      } catch(Exception e) {
         Logger.d(strings[5], strings[75], e);
      }

      if(!wifiEnabled) {
         String storedHash = ServiceConfig.getMacHash();
         // Uses the same formula as getMacBasedId, a digest of the lowercase MAC plus the model,
         // so a MAC accepted earlier while Wi-Fi was on can be recognised again while it is off.
         if(!TextUtils.isEmpty(storedHash) && !TextUtils.isEmpty(mac) && storedHash.equals(digestHex(mac.toLowerCase() + Build.MODEL))) {
            Logger.d(strings[5], strings[77] + mac);
         } else {
            Logger.d(strings[5], strings[73] + mac);
            mac = "";
         }
      }

      return mac;
   }

   /**
    * Digests the lowercase MAC followed by Build.MODEL. Returns null when there is no MAC or an
    * error occurs.
    */
   private static String getMacBasedId(Context context) {
      String id = null;
      try {
         String mac = getMacAddress(context, "");
         if(mac != null && !mac.equals("")) {
            Logger.i(strings[5], strings[137] + mac);
            id = digestHex(mac.toLowerCase() + Build.MODEL);
         }
      } catch(Exception e) {
         Logger.i(strings[5], "", e);
      }

      return id;
   }

   /**
    * Checks each signing certificate in turn. One matches if its subject equals the principal
    * built from strings[117], or if its subject name contains all three parts. Any error ends the
    * check with the result so far, which is false at that point.
    */
   private static boolean isSignedByExpectedCert(Context context) {
      boolean matched = false;
      try {
         X500Principal principal = new X500Principal(strings[117]);
         String[] nameParts = new String[]{strings[116], strings[115], strings[113]};
         Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
         CertificateFactory factory = CertificateFactory.getInstance(strings[114]);

         for(int i = 0; i < signatures.length; ++i) {
            X509Certificate certificate = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(signatures[i].toByteArray()));
            matched = certificate.getSubjectX500Principal().equals(principal);
            if(matched) {
               return matched;
            }

            String subjectName = null;
            try {
               subjectName = certificate.getSubjectX500Principal().getName();
            } catch(Exception e) {
            }

            if(subjectName != null && subjectName.contains(nameParts[0]) && subjectName.contains(nameParts[1]) && subjectName.contains(nameParts[2])) {
               return true;
            }
         }
      } catch(PackageManager.NameNotFoundException e) {
      } catch(Throwable e) {
      }

      return matched;
   }

   /**
    * Tries the IMEI first, then the Android ID (rejected if it equals strings[19] ignoring case),
    * then the MAC digest, then the stored UUID, keeping the first that passes isValidId. Otherwise
    * returns "". If any step throws, only the stored UUID is tried.
    */
   private static String generateUdid(Context context) {
      String udid;
      try {
         udid = getImei(context, "");
         if(!isValidId(udid)) {
            udid = getAndroidId(context);
            // Lowercasing with the default locale means the comparison depends on the device
            // locale.
            if(!isValidId(udid) || strings[19].equals(udid.toLowerCase(Locale.getDefault()))) {
               udid = getMacBasedId(context);
               if(!isValidId(udid)) {
                  udid = getStoredUuid(context);
                  if(udid == null) {
                     udid = " ";
                  }
               }

               if(!isValidId(udid)) {
                  udid = "";
               }
            }
         }

         return udid;
      } catch(Exception e) {
         Logger.i(strings[5], "", e);
         udid = getStoredUuid(context);
         if(!isValidId(udid)) {
            udid = "";
         }

         return udid;
      }
   }

   /**
    * Order: the preferences value under strings[99] and strings[98], then, when storage is
    * unavailable, a preferences UUID. When storage is ready it tries the ServiceConfig copy, then
    * the preferences UUID if M or later lacks either storage permission, and otherwise the
    * external file.
    */
   private static String getStoredUuid(Context context) {
      Logger.d(strings[5], strings[140]);
      String uuid = context.getSharedPreferences(strings[99], Context.MODE_PRIVATE).getString(strings[98], null);
      if(StringUtils.isEmpty(uuid)) {
         if(!isExternalStorageReady()) {
            uuid = getUuidFromPreferences(context);
         } else {
            uuid = ServiceConfig.loadUuid(context);
            if(TextUtils.isEmpty(uuid)) {
               if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (!hasPermission(context, strings[0]) || !hasPermission(context, strings[1]))) {
                  uuid = getUuidFromPreferences(context);
               } else {
                  uuid = getUuidFromFile(context);
               }
            }
         }
      }

      return uuid;
   }

   /**
    * Reuses the first line of the file strings[16] under external storage when present, and caches
    * it in ServiceConfig. Otherwise it derives a value, saves it to ServiceConfig and tries to
    * write it to that file. A file failure still returns the value.
    */
   private static String getUuidFromFile(Context context) {
      String dirPath = getExternalStoragePath();
      String path;
      if(dirPath == null) {
         path = null;
      } else {
         path = dirPath + strings[16];
      }

      File file;
      if(!StringUtils.isEmpty(path)) {
         file = new File(path);
      } else {
         file = null;
      }

      String uuid;
      try {
         if(file != null && file.exists()) {
            ArrayList<String> lines = FileUtils.readLines(new FileInputStream(file));
            if(lines.size() > 0) {
               uuid = lines.get(0);
               ServiceConfig.saveUuid(context, uuid);
               Logger.i(strings[5], strings[13] + uuid);
               return uuid;
            }
         }
      } catch(Exception e) {
         e.printStackTrace();
      }

      // nameUUIDFromBytes is deterministic, so two calls in the same millisecond produce the same
      // value before StringUtils.hash is applied.
      uuid = StringUtils.hash(UUID.nameUUIDFromBytes(("" + System.currentTimeMillis()).getBytes()).toString());
      ServiceConfig.saveUuid(context, uuid);
      try {
         if(file == null) {
            Logger.e(strings[5], strings[12]);
            return uuid;
         }

         file.createNewFile();
      } catch(IOException e) {
         Logger.i(strings[5], strings[15], e);
         return uuid;
      }

      FileOutputStream stream = null;
      try {
         stream = new FileOutputStream(file);
         stream.write(uuid.getBytes());
         stream.flush();
         Logger.i(strings[5], strings[14]);
      } catch(IOException e) {
         Logger.i(strings[5], strings[11], e);
      } finally {
         if(stream != null) {
            try {
               stream.close();
            } catch(IOException e) {
            }
         }
      }

      return uuid;
   }

   /**
    * Creates a random UUID only on first use and commits it synchronously, so later calls return
    * the same value.
    */
   private static String getUuidFromPreferences(Context context) {
      SharedPreferences preferences = context.getSharedPreferences(strings[99], Context.MODE_PRIVATE);
      String uuid = preferences.getString(strings[98], null);
      if(uuid == null) {
         uuid = UUID.randomUUID().toString();
         SharedPreferences.Editor editor = preferences.edit();
         editor.putString(strings[98], uuid);
         editor.commit();
      }

      return uuid;
   }

   // Strings are stored XOR-masked with a repeating five-value key
   private static String decode(String masked) {
      char[] chars = masked.toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         int key;
         switch(i % 5) {
         case 0:
            key = 36;
            break;
         case 1:
            key = 125;
            break;
         case 2:
            key = 82;
            break;
         case 3:
            key = 55;
            break;
         default:
            key = 20;
            break;
         }

         // XOR with the same key restores the original char, so one routine serves both
         // directions, and index mod 5 picks the key for each position.
         chars[i] = (char)(key ^ chars[i]);
      }

      // Interning makes equal results share one String instance.
      return new String(chars).intern();
   }

   static {
      // The table has to be complete before the permission lists are built, because the last
      // optional entry reads strings[71].
      String[] decoded = new String[169];
      for(int i = 0; i < decoded.length; ++i) {
         decoded[i] = decode("");
      }

      strings = decoded;
      // The default that idSource keeps until getDeviceId sets it.
      idSource = 1;
      invalidIdPrefixes = new ArrayList<>();
      invalidIdPrefixes.add(decode(""));
      invalidIdPrefixes.add(decode(""));
      invalidIdPrefixes.add(decode(""));
      invalidIdPrefixes.add(decode(""));
      wakeLockAcquireTime = 0L;
      requiredPermissions = new ArrayList<>();
      recommendedPermissions = new ArrayList<>();
      requiredPermissions.add(decode(""));
      requiredPermissions.add(decode(""));
      requiredPermissions.add(decode(""));
      recommendedPermissions.add(decode(""));
      recommendedPermissions.add(decode(""));
      optionalPermissions = new ArrayList<>();
      optionalPermissions.add(decode(""));
      optionalPermissions.add(decode(""));
      optionalPermissions.add(decode(""));
      optionalPermissions.add(strings[71]);
   }
}

/*
 * Finds a push server and logs the device in over it, through two steps. First it asks probe hosts
 * over UDP for server addresses, or uses the cached answer from ServiceConfig. Then it tries those
 * addresses in turn, and others, through the native Protocol layer. Once connected, login sends
 * the device identity packet and stores the returned account data. pushDeviceReport then sends SDK
 * versions and stores the session id and server time. Error codes from these steps go through
 * handleErrorCode, which can stop the service. The public connect and fetchServerInfo methods are
 * synchronized on the class, so only one runs at a time.
 */
package cn.jiguang.net.connect;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.jiguang.api.JResponse;
import cn.jiguang.api.SdkType;
import cn.jiguang.api.utils.OutputDataUtil;
import cn.jiguang.api.utils.ProtocolUtil;
import cn.jiguang.log.Logger;
import cn.jiguang.net.Constants;
import cn.jiguang.net.config.DeviceInfo;
import cn.jiguang.net.config.ServiceConfig;
import cn.jiguang.net.core.ConnectType;
import cn.jiguang.net.core.ErrorTracker;
import cn.jiguang.net.core.ServerInfo;
import cn.jiguang.net.core.ServiceState;
import cn.jiguang.net.host.HostAddress;
import cn.jiguang.net.host.HostConfig;
import cn.jiguang.net.proto.message.LoginResponse;
import cn.jiguang.net.proto.message.SessionResponse;
import cn.jiguang.net.proto.message.codec.PacketEncryptor;
import cn.jiguang.net.proto.message.codec.ResponseParser;
import cn.jiguang.net.stats.DeviceIdentity;
import cn.jiguang.net.stats.StatsReporter;
import cn.jiguang.net.stats.session.SequenceGenerator;
import cn.jiguang.service.Protocol;
import cn.jiguang.util.DeviceUtils;
import cn.jiguang.util.ErrorUtils;
import cn.jiguang.utils.NetworkUtils;
import cn.jiguang.util.StringUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for managing network connections,
 * encapsulates the connection logic.
 */
public final class ConnectionHelper  {

  /**
   * Masked string table, unmasked once when the class is loaded.
   */
  private static final String[] STRINGS;

  /**
   * Map of probe hosts (host -> whether it is resolved directly, without the timed lookup).
   */
  private static final LinkedHashMap<String, Boolean> probeHosts;

  static {
    // The table is filled once, while the class loads, and every log message and key below is read
    // from it by index.
    STRINGS = new String[] {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode("")
    };
    // A LinkedHashMap keeps insertion order, so fetchServerInfo probes these hosts in exactly the
    // order they are put here. Each is false, so each goes through the time-limited
    // resolveAddress.
    probeHosts = new LinkedHashMap<String, Boolean>();
    probeHosts.put(decode(""), false);
    probeHosts.put(decode(""), false);
    probeHosts.put(decode(""), false);
  }

  /**
   * Reverses the XOR masking of a string table entry.
   */
  private static String decode(String masked) {
    // Each char is XORed with one of five keys chosen by its index mod 5, so index 0 uses 127,
    // index 1 uses 62, and index 5 wraps back to 127.
    char[] chars = masked.toCharArray();
    int length = chars.length;
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 127;
          break;
        case 1:
          key = 62;
          break;
        case 2:
          key = 99;
          break;
        case 3:
          key = 101;
          break;
        default:
          key = 108;
          break;
      }
      // XOR is its own inverse, so applying the same key again to the result would give back the
      // masked char.
      chars[i] = (char) (key ^ chars[i]);
      i++;
    } while (i < length);
    // Interning makes equal decoded strings share one instance.
    return new String(chars).intern();
  }

  /**
   * Builds the fixed 128-byte UDP probe. The layout is: device id at offset 2, carrier code at 34,
   * uid at 38, app key at 42, a table string at 92, and a zero int at 102.
   */
  private static byte[] buildProbePacket(Context context, String appKey, long uid) {
    String deviceKey = DeviceUtils.getDeviceKey(context);
    TelephonyManager manager = (TelephonyManager) context.getSystemService(STRINGS[1]);
    String operator;
    try {
      operator = manager.getNetworkOperator();
    } catch (Exception ex) {
      ex.printStackTrace();
      operator = "";
    }

    int carrier;
    // The device id sent is the ServiceHelper prefix joined with the device key.
    String deviceId = ServiceHelper.getInstance().getDevicePrefix() + deviceKey;
    try {
      // The network operator string is read as a number, for example "46000" gives 46000. An empty
      // or non-numeric operator gives 0.
      carrier = Integer.valueOf(operator);
    } catch (Exception e) {
      carrier = 0;
    }
    byte[] buffers = new byte[]{};
    byte[] result = new byte[128];
    System.arraycopy(buffers, 0, result, 0, 2);
    ProtocolUtil.fillStringData(result, deviceId, 2);
    ProtocolUtil.fillIntData(result, carrier, 34);
    // Masking with 0x7fffffff keeps the low 31 bits, so the value written is never negative; for
    // example a uid of 0x100000005 is written as 5.
    ProtocolUtil.fillIntData(result, (int) (0x7fffffffL & uid), 38);
    String appId;
    // App keys longer than 50 chars are cut to their first 49 chars before being written at offset
    // 42.
    if (appKey.length() > 50) {
      appId = appKey.substring(0, 49);
    } else {
      appId = appKey;
    }
    ProtocolUtil.fillStringData(result, appId, 42);

    ProtocolUtil.fillStringData(result, STRINGS[0], 92);
    ProtocolUtil.fillIntData(result, 0, 102);
    return result;
  }

  /**
   * Parses a ServerInfo from the given response text.
   */
  private static ServerInfo parseServerInfo(String data) {
    // Both the main and the backup addresses are parsed from the same text. A reply that yields no
    // address, or throws while parsing, gives null, so callers treat it like no answer.
    try {
      ServerInfo info = new ServerInfo();
      info.parseMainAddress(data);
      info.parseBackupAddresses(data);
      if (!info.isEmpty()) {
        return info;
      }
      return null;
    } catch (Exception ex) {
      Logger.debug(STRINGS[7], STRINGS[41], ex);
      return null;
    }
  }

  /**
   * Fetches the server info, from the cache or by probing the UDP hosts.
   */
  public static synchronized ServerInfo fetchServerInfo(Context context) {
    // The cache is used only when the network name is unchanged and the stored info has not
    // expired. Otherwise all probe hosts are asked again.
    if (!ServiceConfig.isNetworkChanged(NetworkUtils.getNetworkName(context)) && !ServiceConfig.isServerInfoExpired()) {
      Logger.info(STRINGS[7], STRINGS[10]);
      return parseServerInfo(ServiceConfig.getCachedServerInfo());
    }
    String destHost = "";
    ServerInfo result = null;
    DatagramSocket socket = null;
    // Every probe host is sent to on the same UDP port 19000.
    int destPort = 19000;

    try {
      socket = new DatagramSocket();
      byte[] sendbuf = buildProbePacket(context, DeviceInfo.getAppKey(context), DeviceInfo.getJuid(context));
      // Hosts are tried one after another, and the loop ends at the first reply that parses into a
      // non-empty ServerInfo. If none does, null is returned.
      for (Map.Entry<String, Boolean> host : probeHosts.entrySet()) {
        destHost = host.getKey();
        Logger.debug(STRINGS[7], STRINGS[9] + destHost + STRINGS[8]);
        InetAddress serverAddress;
        // A true value resolves the host with a plain, unbounded lookup; false uses
        // resolveAddress, which waits at most 3 seconds.
        if (host.getValue() != null && host.getValue()) {
          serverAddress = InetAddress.getByName(destHost);
        } else {
          serverAddress = resolveAddress(destHost);
        }
        if (serverAddress == null) {
          Logger.debug(STRINGS[7], STRINGS[3] + destHost, new Exception(STRINGS[4] + destHost));
        } else {
          DatagramPacket outData = new DatagramPacket(sendbuf, sendbuf.length, serverAddress, destPort);
          try {
            // Each receive waits at most 6 seconds. On timeout an IOException is logged and the
            // next host is tried.
            socket.setSoTimeout(6000);
            socket.send(outData);
            byte[] recbuf = new byte[1024];
            DatagramPacket inData = new DatagramPacket(recbuf, recbuf.length);
            Logger.debug(STRINGS[7], STRINGS[11]);
            // Only the bytes actually received (getLength) are copied into the string, not the
            // whole 1024-byte buffer.
            socket.receive(inData);
            byte[] rtByte = new byte[inData.getLength()];
            System.arraycopy(inData.getData(), 0, rtByte, 0, rtByte.length);
            String recStr = new String(rtByte);
            Logger.info(STRINGS[7], STRINGS[5] + recStr);
            ServerInfo serverInfo = parseServerInfo(recStr);
            if (serverInfo != null) {
              Logger.notice(STRINGS[7], STRINGS[6] + destHost);
              // ServiceConfig is told of the fresh answer before the loop stops, so its expiry and
              // network checks can use it on the next call.
              ServiceConfig.onServerInfoUpdated();
              result = serverInfo;
              break;
            } else {
              Logger.warn(STRINGS[7], STRINGS[2] + destHost);
            }
          } catch (IOException e) {
            Logger.debug(STRINGS[7], STRINGS[2] + destHost, e);
          }
        }
      }
    } catch (AssertionError e) {
      // Any other failure, including socket creation, ends the whole probe. Whatever result holds
      // at that point is returned.
      Logger.debug(STRINGS[7], STRINGS[3] + destHost, e);
    } catch (Throwable t) {
      Logger.debug(STRINGS[7], STRINGS[3] + destHost, t);
    } finally {
      // The socket is closed on every path, so a failed probe does not leave it open.
      if (socket != null) {
        try {
          socket.close();
        } catch (AssertionError e) {
          Logger.error(STRINGS[7], STRINGS[12] + e.toString());
        }
      }
    }
    return result;
  }

  /**
   * Resolves an IP address from a host string.
   */
  private static InetAddress resolveAddress(String hostName) {
    // The lookup runs on its own HostResolver thread, so a slow DNS answer cannot block the caller
    // past the join limit.
    InetAddress hostAddress = null;
    HostResolver resolver = new HostResolver(hostName);
    try {
      resolver.start();
      // The caller waits for the resolver at most 3 seconds, then reads whatever address it holds
      // by then.
      resolver.join(3000L);
      hostAddress = resolver.getAddress();
    } catch (InterruptedException ex) {
      Logger.error(STRINGS[7], STRINGS[81]);
    } catch (Exception ex) {
      Logger.error(STRINGS[7], STRINGS[80] + ex);
    }
    return hostAddress;
  }

  /**
   * Connects to configured hosts in fallback order.
   *
   * @return 0 on success, otherwise the last error code
   */
  private static int connectToConfiguredHosts(ServiceState serviceState, long sessionId) {
    // -1 stays the result if no host or port is ever tried.
    int result = -1;
    int port = 0;
    String destHost = null;
    try {
      // Configured hosts are used when present. Otherwise a single default host is tried on a
      // fixed list of ports.
      List<HostAddress> addresses = HostConfig.getHostList(STRINGS[45]);
      if (addresses.size() > 0) {
        for (HostAddress addr : addresses) {
          String host = addr.getHost().toString();
          if (!TextUtils.isEmpty(host)) {
            InetAddress resolved = null;
            try {
              resolved = resolveAddress(host);
            } catch (Exception e) {
            }
            if (resolved != null) {
              // The resolved numeric address is passed on, not the host name, and it is also what
              // gets saved on success.
              destHost = resolved.getHostAddress();
              port = addr.getPort();
              Logger.debug(STRINGS[7], STRINGS[47] + destHost + STRINGS[48] + port);

              // Entries with an empty address or port 0 are skipped without changing result.
              if (!StringUtils.isEmpty(destHost) && port != 0) {
                result = initPush(serviceState, sessionId, destHost, port);
                if (result == 0) {
                  break;
                }
              }
            }
          }
        }
      } else {
        // With no configured hosts, a failed lookup of the default host returns -1 at once,
        // skipping the fallback step below.
        InetAddress resolved = resolveAddress(STRINGS[51]);
        if (resolved == null) {
          return -1;
        }
        destHost = resolved.getHostAddress();
        if (TextUtils.isEmpty(destHost)) {
          return -1;
        }
        // Ports are tried in this order until one connects, so the worst case is nine InitPush
        // calls to one address.
        int[] ports = new int[]{7000, 7002, 7003, 7004, 7005, 7006, 7007, 7008, 7009};
        for (int i = 0; i < ports.length; i++) {
          port = ports[i];
          Logger.debug(STRINGS[7], STRINGS[49] + destHost + STRINGS[48] + port);
          result = initPush(serviceState, sessionId, destHost, port);
          if (result == 0) {
            break;
          }
        }
      }
    } catch (Exception e) {
      Logger.verbose(STRINGS[7], STRINGS[46]);
    }
    // The fallback host and port from ServiceConfig are the last resort. They are used only if
    // every earlier try failed or an exception was thrown.
    if (result != 0) {
      destHost = ServiceConfig.getFallbackHost();
      port = ServiceConfig.getFallbackPort();
      Logger.debug(STRINGS[7], STRINGS[52] + destHost + STRINGS[48] + port);
      // A missing fallback address ends the attempt with -1 instead of calling InitPush with empty
      // values.
      if (StringUtils.isEmpty(destHost) || port == 0) {
        Logger.debug(STRINGS[7], STRINGS[44]);
        return -1;
      }
      result = initPush(serviceState, sessionId, destHost, port);
    }
    // The address that worked is saved, and connect reads it back through getLastHost and
    // getLastPort.
    if (result == 0) {
      ServiceConfig.saveConnectedAddress(destHost, port);
      Logger.notice(STRINGS[7], STRINGS[50] + destHost + STRINGS[48] + port);
    }
    return result;
  }

  /**
   * Wraps Protocol.InitPush so that callers get -991 without any network call once the service
   * state is closed.
   */
  private static int initPush(ServiceState serviceState, long sessionId, String ip, int port) {
    int code;
    // A closed state is checked first, so a stopped service never starts a new native connection.
    if (serviceState.isClosed()) {
      Logger.alert(STRINGS[7], STRINGS[87]);
      code = -991;
    } else {
      code = Protocol.InitPush(sessionId, ip, port);
      if (code != 0) {
        // If the state closed while the call ran, the failure is logged only at trace level, since
        // the failure is expected after a stop.
        if (serviceState.isClosed()) {
          Logger.trace(STRINGS[7], STRINGS[88] + code);
        } else {
          Logger.debug(STRINGS[7], STRINGS[88] + code);
        }
      }
    }
    return code;
  }

  /**
   * Connects to the given server info, falling back to the last known and the configured hosts.
   */
  public static synchronized boolean connect(ServiceState serviceState, long sessionId, ServerInfo serverInfo) {
    // Whatever path is taken, the result is true only when some InitPush call returned 0.
    boolean connected;
    // With no server info, the last saved address is tried first. It is saved by both connect and
    // connectToConfiguredHosts on success.
    if (serverInfo == null) {
      String lastHost = ServiceConfig.getLastHost();
      int lastPort = ServiceConfig.getLastPort();
      if (lastHost != null) {
        Logger.debug(STRINGS[7], STRINGS[79] + lastHost + STRINGS[48] + lastPort);
        // A successful reconnect to the last address returns right away. It does not save it
        // again, because it is already stored.
        if (initPush(serviceState, sessionId, lastHost, lastPort) == 0) {
          return true;
        }
      }
      connected = connectToConfiguredHosts(serviceState, sessionId) == 0;
    } else {
      String host = serverInfo.getHost();
      int port = serverInfo.getPort();
      Logger.debug(STRINGS[7], STRINGS[77] + host + STRINGS[48] + port);
      int result;
      // A main address with a null host or port 0 is not tried. It counts as a failure, and the
      // backups are tried next.
      if (host != null && port != 0) {
        result = initPush(serviceState, sessionId, host, port);
      } else {
        result = -1;
        Logger.warn(STRINGS[7], STRINGS[74]);
      }
      if (result != 0) {
        // Backup host i is paired with backup port i. For example, if the main address fails, host
        // a with port p0 fails at i=0, and host b with port p1 works at i=1, then b:p1 is saved.
        Iterator<String> iterator = serverInfo.getBackupHosts().iterator();
        int i = 0;
        while (iterator.hasNext()) {
          host = iterator.next();
          // The backup port list must have at least as many entries as the backup host list, or
          // the get call fails.
          port = (Integer) serverInfo.getBackupPorts().get(i);
          Logger.debug(STRINGS[7], STRINGS[78] + host + STRINGS[48] + port + STRINGS[75] + i);
          result = initPush(serviceState, sessionId, host, port);
          if (result == 0) {
            break;
          }
          i++;
        }
      }
      // host and port still hold the address of the last try here, so on success they name the
      // address that worked.
      if (result == 0) {
        ServiceConfig.saveConnectedAddress(host, port);
        Logger.notice(STRINGS[7], STRINGS[50] + host + STRINGS[48] + port);
        connected = true;
      } else if (connectToConfiguredHosts(serviceState, sessionId) == 0) {
        connected = true;
      } else {
        Logger.warn(STRINGS[7], STRINGS[76]);
        connected = false;
      }
    }
    return connected;
  }

  /**
   * Codes 1006, 1005 and 1009 show a message and stop the service. 1008 and 10001 only show a
   * message, 1007 and any other code are only logged.
   */
  public static void handleErrorCode(Context context, int errorCode, boolean showStatusLog) {
    if (showStatusLog) {
      Logger.severe(STRINGS[7], STRINGS[21] + errorCode);
      String errorMsg = ErrorUtils.getMessage(errorCode);
      if (!TextUtils.isEmpty(errorMsg)) {
        Logger.warn(STRINGS[7], STRINGS[24] + errorMsg);
      }
    }

    String appKey = DeviceInfo.getAppKey(context);
    // The order of checks does not matter, since each branch tests one exact code.
    if (1006 == errorCode) {
      DeviceUtils.showMessage(context, STRINGS[23] + Constants.SDK_VERSION + STRINGS[15], -1);
      onStop();
    } else if (1007 == errorCode) {
      Logger.info(STRINGS[7], STRINGS[18]);
    } else if (1005 == errorCode) {
      DeviceUtils.showMessage(context, STRINGS[23] + Constants.SDK_VERSION + STRINGS[20] + appKey + STRINGS[22], -1);
      onStop();
    } else if (1009 == errorCode) {
      DeviceUtils.showMessage(context, STRINGS[17] + appKey + STRINGS[19], -1);
      onStop();
    } else if (1008 == errorCode) {
      DeviceUtils.showMessage(context, STRINGS[17] + appKey + STRINGS[16], -1);
    } else if (10001 == errorCode) {
      DeviceUtils.showMessage(context, STRINGS[25], -1);
    } else {
      Logger.info(STRINGS[7], STRINGS[14] + errorCode);
    }
  }

  /**
   * Switch the connectType
   */
  public static void switchConnectType(Context context, ConnectType targetType) {
    // Nothing changes when the stored type already equals the target, so repeated calls do not
    // send repeated broadcasts.
    Logger.debug(STRINGS[7], STRINGS[86]);
    if (targetType == DeviceInfo.getConnectType(context)) {
      Logger.trace(STRINGS[7], STRINGS[85] + targetType);
      return;
    }
    DeviceInfo.setConnectType(context, targetType);
    Bundle data = new Bundle();
    // The broadcast carries one boolean, true only when the target type's name equals a fixed
    // table string.
    data.putBoolean(STRINGS[82], targetType.name().equals(STRINGS[84]));
    DeviceUtils.sendAction(context, STRINGS[83], data);
  }

  /**
   * Attaches the value to the message and sends it to its target.
   */
  public static void sendMessage(Message message, long value) {
    // setData replaces any bundle already on the message, so only this one long value reaches the
    // handler.
    Bundle data = new Bundle();
    data.putLong(STRINGS[43], value);
    message.setData(data);
    message.sendToTarget();
  }

  /**
   * Reads the stop flag that onStop sets through ServiceConfig.stop.
   */
  public static boolean isStopped() {
    return ServiceConfig.isStopped();
  }

  /**
   * Starts connection handshake with login.
   */
  public static boolean login(Context context, long sessionId) {
    // The reply is read into a fixed 128-byte buffer.
    byte[] recvBuf = new byte[128];
    int errorCode;
    boolean loginSuccess;

    String imei = DeviceIdentity.getInstance().getImei();
    String androidId = DeviceIdentity.getInstance().getAndroidId();
    String romInfo = DeviceIdentity.getInstance().getRomInfo();
    String mac = DeviceIdentity.getInstance().getMac();
    short netType = ServiceHelper.getInstance().getNetType();

    Logger.verbose(STRINGS[7],
      STRINGS[28] + imei + STRINGS[37] + androidId + STRINGS[40] + romInfo + STRINGS[26] + mac + STRINGS[38] + netType);

    // Each login packet gets a new request id and a random positive session number, which is also
    // handed to SequenceGenerator.
    long dataId = ServiceConfig.nextRequestId();
    int nSid = Math.abs(new Random().nextInt());
    SequenceGenerator.setSid(nSid);
    OutputDataUtil protoBufOutputUtil = new OutputDataUtil(20 * 1024);
    // The first U16 is a length placeholder; writeU16At below overwrites offset 0 with the final
    // byte count once all fields are written.
    protoBufOutputUtil.writeU16(0);
    protoBufOutputUtil.writeU8(13);
    protoBufOutputUtil.writeU8(0);
    protoBufOutputUtil.writeU64(dataId);
    protoBufOutputUtil.writeU32(nSid);
    protoBufOutputUtil.writeU64(0L);
    protoBufOutputUtil.writeByteArrayincludeLength(imei.getBytes());
    protoBufOutputUtil.writeByteArrayincludeLength(androidId.getBytes());
    protoBufOutputUtil.writeByteArrayincludeLength(romInfo.getBytes());
    protoBufOutputUtil.writeU8(0);
    protoBufOutputUtil.writeByteArrayincludeLength(mac.getBytes());
    ServiceHelper.getInstance().nextSid();
    protoBufOutputUtil.writeU8(netType);
    protoBufOutputUtil.writeU16At(protoBufOutputUtil.current(), 0);
    // Mode 0 is passed to the encryptor here, while pushDeviceReport passes 1. A null result means
    // nothing is sent and login returns false.
    byte[] proto = PacketEncryptor.encode(protoBufOutputUtil.toByteArray(), 0);
    if (proto == null) {
      loginSuccess = false;
    } else {
      // -991 is the value initPush uses for a closed service. Other send results still go on to
      // the receive step.
      int result = Protocol.SendData(sessionId, proto, 0);
      if (result == -991) {
        loginSuccess = false;
      } else {
        // Only a positive receive count is parsed. Zero or a negative value is logged and ends the
        // login with false.
        result = Protocol.RecvPush(sessionId, recvBuf, 30);
        if (result > 0) {
          JResponse response = ResponseParser.parse(recvBuf);
          if (response == null) {
            Logger.error(STRINGS[7], STRINGS[36]);
            return false;
          } else {
            Logger.verbose(STRINGS[7], response.toString());
            // Command 0 is the only reply accepted as a login answer; any other parsed response
            // fails the login.
            if (response.getCommand() != 0) {
              Logger.error(STRINGS[7], STRINGS[39]);
              return false;
            } else {
              LoginResponse res = (LoginResponse) response;
              errorCode = res.code;
              ServiceConfig.saveLoginCode(context, errorCode);
              ErrorTracker.getInstance().recordLoginCode(errorCode);
              // The code is saved and recorded before it is checked, so failed logins are tracked
              // too.
              if (errorCode == 0) {
                long juid = res.getJuid();
                String jsessionid = res.getSessionKey();
                String username = res.getUsername();
                String deviceTag = res.getDeviceTag();
                Logger.notice(STRINGS[7],
                  STRINGS[34] + juid + STRINGS[30] + username + STRINGS[35] + deviceTag);
                Logger.trace(STRINGS[7], STRINGS[29] + jsessionid);
                // A missing username or zero juid is logged as severe, but the login still counts
                // as successful and the values are stored.
                if (StringUtils.isEmpty(username) || 0L == juid) {
                  Logger.severe(STRINGS[7], STRINGS[31]);
                }
                DeviceUtils.setDeviceTag(context, deviceTag);
                DeviceInfo.saveLoginInfo(context, juid, jsessionid, username, deviceTag);
                DeviceUtils.sendActionWithExtra(context, STRINGS[32], STRINGS[27], username);
                loginSuccess = true;
              } else {
                // A nonzero code goes through handleErrorCode, which may stop the service.
                handleErrorCode(context, errorCode, true);
                loginSuccess = false;
              }
            }
          }
        } else {
          Logger.severe(STRINGS[7], STRINGS[33] + result);
          return false;
        }
      }
    }
    return loginSuccess;
  }

  /**
   * Reports the SDK versions and device info and stores the session returned.
   */
  public static int pushDeviceReport(Context context, long sessionId) {
    // A negative or empty device id from sanitizing is written as an empty byte array, not
    // skipped.
    byte[] recvBuf = new byte[128];
    long juid = DeviceInfo.getJuid(context);
    String imei = StringUtils.sanitize(DeviceInfo.getImei(context));
    if (imei == null) {
      imei = "";
    }
    String appKey = DeviceInfo.getAppKey(context);

    // Any SDK with no stored version string is reported as version 0.
    int jpushVer = 0;
    int jshareVer = 0;
    int jpushAnalyticsVer = 0;
    int jpushCoreVer = 0;
    ConfigStore.getInstance();
    String jCoreVer = ConfigStore.getString(SdkType.JCORE.name(), "");
    if (!TextUtils.isEmpty(jCoreVer)) {
      jpushCoreVer = DeviceUtils.parseVersion(jCoreVer);
    }
    ConfigStore.getInstance();
    String jPushAnalyticsVer = ConfigStore.getString(SdkType.JANALYTICS.name(), "");
    if (!TextUtils.isEmpty(jPushAnalyticsVer)) {
      jpushAnalyticsVer = DeviceUtils.parseVersion(jPushAnalyticsVer);
    }
    ConfigStore.getInstance();
    String jShareVer = ConfigStore.getString(SdkType.JSHARE.name(), "");
    if (!TextUtils.isEmpty(jShareVer)) {
      jshareVer = DeviceUtils.parseVersion(jShareVer);
    }
    ConfigStore.getInstance();
    String jPushVer = ConfigStore.getString(SdkType.JPUSH.name(), "");
    if (!TextUtils.isEmpty(jPushVer)) {
      jpushVer = DeviceUtils.parseVersion(jPushVer);
    }

    byte netType = DeviceIdentity.getInstance().getNetType(context);

    Logger.notice(STRINGS[7],
      STRINGS[69] + juid + STRINGS[54] + appKey + STRINGS[65] + jpushCoreVer + STRINGS[68] + jpushVer + STRINGS[73] + jpushAnalyticsVer + STRINGS[56] + jshareVer + STRINGS[61] + netType);

    // The start time is taken before the packet is built, so the elapsed time in the stats also
    // includes building and encrypting.
    long begin = System.currentTimeMillis();

    short dateSid = ServiceHelper.getInstance().nextSid();
    Logger.verbose(STRINGS[7], STRINGS[66] + juid + STRINGS[63] + dateSid);
    long dataId = ServiceConfig.nextRequestId();
    OutputDataUtil protoBufOutputUtil = new OutputDataUtil(20 * 1024);
    // Same layout idea as login: a length placeholder, then command 17 with version 1. The length
    // is written back at offset 0 by writeU16At below.
    protoBufOutputUtil.writeU16(0);
    protoBufOutputUtil.writeU8(17);
    protoBufOutputUtil.writeU8(1);
    protoBufOutputUtil.writeU64(dataId);
    protoBufOutputUtil.writeU32(0L);
    protoBufOutputUtil.writeU64(juid);
    protoBufOutputUtil.writeU8(97);
    protoBufOutputUtil.writeU8(0);
    protoBufOutputUtil.writeU16(0);
    protoBufOutputUtil.writeByteArrayincludeLength(imei.getBytes());
    // The versions are written as push, analytics, share, core. That is a different order from the
    // one in which they are read above.
    protoBufOutputUtil.writeU32(jpushVer);
    protoBufOutputUtil.writeU32(jpushAnalyticsVer);
    protoBufOutputUtil.writeU32(jshareVer);
    protoBufOutputUtil.writeU32(jpushCoreVer);
    protoBufOutputUtil.writeByteArrayincludeLength(appKey.getBytes());
    protoBufOutputUtil.writeU8(0);
    protoBufOutputUtil.writeU8(dateSid);
    protoBufOutputUtil.writeU8(netType);
    protoBufOutputUtil.writeU16At(protoBufOutputUtil.current(), 0);
    byte[] proto = PacketEncryptor.encode(protoBufOutputUtil.toByteArray(), 1);
    int result;
    // An encrypted packet that is null or empty gives -1 at once, with no stats report.
    if (proto != null && proto.length > 0) {
      result = Protocol.LogPush(sessionId, recvBuf, proto, 0);
      long end = System.currentTimeMillis();
      boolean isFail;
      // Only 0 and 9999 from LogPush lead to parsing the reply. Any other value is a transport
      // failure and is reported as failed.
      if (result != 0 && result != 9999) {
        isFail = true;
        Logger.warn(STRINGS[7], STRINGS[59] + result);
      } else {
        SessionResponse response = null;
        JResponse resp = ResponseParser.parse(recvBuf);
        // A reply that parses to any other type is treated like no reply. It is reported as
        // failed, and -1 is returned early.
        if (resp instanceof SessionResponse) {
          response = (SessionResponse) resp;
        }
        if (response == null) {
          Logger.warn(STRINGS[7], STRINGS[59] + result + STRINGS[55]);
          StatsReporter.report(context, result, end - begin, 1);
          return -1;
        }
        Logger.verbose(STRINGS[7], response.toString());
        // From here on the server's own code replaces the transport result.
        result = response.code;
        ErrorTracker.getInstance().recordReportCode(result);
        if (result == 0) {
          int sid = response.getSid();
          // The server time arrives in seconds and is stored in milliseconds; for example
          // 1700000000 becomes 1700000000000.
          long sts = response.getServerTime() * 1000L;
          DeviceInfo.setSid(context, sid);
          ServiceConfig.setServerTime(sts);
          Logger.notice(STRINGS[7], STRINGS[62] + sid + STRINGS[53] + sts);
          Logger.debug(STRINGS[7], STRINGS[71]);
          try {
            Bundle data = new Bundle();
            JSONObject obj = new JSONObject();
            obj.put(STRINGS[64], sts);
            obj.put(STRINGS[58], System.currentTimeMillis());
            data.putString(STRINGS[60], obj.toString());
            DeviceUtils.sendAction(context, STRINGS[70], data);
          } catch (JSONException e) {
            Logger.alert(STRINGS[7], STRINGS[72] + e.getMessage());
          }
          isFail = false;
        } else if (result == 10000) {
          Logger.warn(STRINGS[7], STRINGS[57] + result);
          isFail = true;
          result = -1;
        } else {
          Logger.warn(STRINGS[7], STRINGS[67] + ErrorUtils.getMessage(result));
          isFail = false;
        }
      }
      // Each path that gets a LogPush result reports it, with the elapsed milliseconds and a
      // failure flag of 1 or 0.
      StatsReporter.report(context, result, end - begin, isFail ? 1 : 0);
    } else {
      result = -1;
    }
    return result;
  }

  /**
   * Clears the stop flag through ServiceConfig.start; onStop is its only counterpart and is called
   * from handleErrorCode.
   */
  public static void onStart() {
    Logger.verbose(STRINGS[7], STRINGS[13]);
    ServiceConfig.start();
  }

  private static void onStop() {
    Logger.verbose(STRINGS[7], STRINGS[42]);
    ServiceConfig.stop();
  }
}

/*
 * Encrypts and decrypts strings and bytes with keys given as text, and packs outgoing binary
 * messages whose body after a 24-byte header is encrypted under a key derived from a number.
 * packHeaderPayload chooses that number (the user id, or the value last passed to setOffset).
 * generateSequence turns it into an MD5 text key and stores it in shared static state that
 * getCurrentSequence reads. toKeyBytes converts every key string to bytes, and the cipher,
 * key-algorithm and charset names all come from the strings table filled when the class loads.
 */
package cn.jiguang.base.task.crypto;

import android.util.Base64;

import cn.jiguang.cache2.DeviceInfo;
import cn.jiguang.reflect.ReflectionHelper;
import cn.jiguang.util.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SequenceGenerator {
    /**
     * The last key made by generateSequence; it stays empty until packHeaderPayload runs with type
     * 0 or 1.
     */
    private static String currentSequence = "";
    /**
     * Numeric seed for type 0 packets; it is 0 until setOffset is called.
     */
    private static int offset;
    private static final String[] strings;

    static {
        // the strings are stored XOR-masked and unmasked once when the class loads
        String[] encoded = {"", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 15;
                        break;
                    case 1:
                        mask = 109;
                        break;
                    case 2:
                        mask = 72;
                        break;
                    case 3:
                        mask = 95;
                        break;
                    default:
                        mask = 25;
                        break;
                }
                chars[pos] = (char) (mask ^ chars[pos]);
                pos++;
            } while (pos < chars.length);
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    public static String getCurrentSequence() {
        return currentSequence;
    }

    // derives a key from the last digit of the value and keeps it as the current sequence
    private static String generateSequence(long seq) {
        String seqStr = String.valueOf(seq);
        String seqLastTwo = seqStr;
        int seqStrLength = seqStr.length();
        // A single-digit or negative value is used whole: seq 7 hits case 7 (7*31 + 7 % 39 = 224),
        // and seq -5 parses as -5, whose remainder -5 falls to the default case.
        if (seqStrLength >= 2) {
            seqLastTwo = seqStr.substring(seqStrLength - 2, seqStrLength);
        }
        long tmpSeq = seq;
        int lastTwo = Integer.parseInt(seqLastTwo);
        // Only the last digit picks the case. Example: for seq 123, "23" % 10 = 3, so tmpSeq =
        // 123*3 + 123 % 73 = 369 + 50 = 419, and the key is the MD5 text of strings[6] followed by
        // "419".
        switch (lastTwo % 10) {
            case 1: {
                tmpSeq = seq * 5 + tmpSeq % 88;
                break;
            }
            case 2: {
                tmpSeq = seq * 23 + tmpSeq % 15;
                break;
            }
            case 3: {
                tmpSeq = seq * 3 + tmpSeq % 73;
                break;
            }
            case 4: {
                tmpSeq = seq * 13 + tmpSeq % 96;
                break;
            }
            case 5: {
                tmpSeq = seq * 17 + tmpSeq % 49;
                break;
            }
            case 6: {
                tmpSeq = seq * 7 + tmpSeq % 68;
                break;
            }
            case 7: {
                tmpSeq = seq * 31 + tmpSeq % 39;
                break;
            }
            case 8: {
                tmpSeq = seq * 29 + tmpSeq % 41;
                break;
            }
            case 9: {
                tmpSeq = seq * 37 + tmpSeq % 91;
                break;
            }
            default: {
                tmpSeq = seq * 8 + tmpSeq % 74;
                break;
            }
        }
        // Overwrites the shared key on each call, so getCurrentSequence returns the key of the
        // most recent packet.
        currentSequence = DeviceUtils.md5Text(strings[6] + tmpSeq);
        return currentSequence;
    }

    public static String encrypt(String content, String keyFromServer) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Any length other than 16 returns null rather than throwing, while a null key throws when
        // its length is read.
        if (keyFromServer.length() != 16) {
            return null;
        }
        byte[] raw = toKeyBytes(keyFromServer, strings[1]);
        SecretKeySpec skeySpec = new SecretKeySpec(raw, strings[2]);
        Cipher cipher = Cipher.getInstance(strings[0]);
        // The key bytes are also passed as the IV.
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, createIv(raw));
        byte[] encrypted = cipher.doFinal(content.getBytes());
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    private static IvParameterSpec createIv(byte[] raw) {
        try {
            // Builds the IV through reflection; any reflection failure is printed and null is
            // returned to the caller.
            return ReflectionHelper.newInstance(IvParameterSpec.class, new Object[]{raw}, new Class[]{byte[].class});
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return null;
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setOffset(int offset) {
        SequenceGenerator.offset = offset;
    }

    /**
     * Unlike decrypt, this uses strings[4] as the charset, strings[5] as the transformation and no
     * IV; any failure yields null.
     */
    public static byte[] decryptBytes(String key, byte[] clear) {
        byte[] decrypted = null;
        try {
            byte[] keyBytes = toKeyBytes(key, strings[4]);
            SecretKeySpec k = new SecretKeySpec(keyBytes, strings[2]);
            Cipher cipher = Cipher.getInstance(strings[5]);
            cipher.init(Cipher.DECRYPT_MODE, k);
            decrypted = cipher.doFinal(clear);
        } catch (Exception e) {
        }
        return decrypted;
    }

    public static byte[] packHeaderPayload(byte[] msg, int type) {
        int totalLength = msg.length;
        // msg must hold at least the 24-byte header; a shorter array makes this size negative, and
        // the exception is thrown before the try block, so it reaches the caller.
        byte[] bytCon = new byte[totalLength - 24];
        byte[] headers = new byte[24];
        byte[] result = null;
        System.arraycopy(msg, 0, headers, 0, 24);
        System.arraycopy(msg, 24, bytCon, 0, bytCon.length);
        String newKey = "";
        // Type 1 keys on the user id and type 0 on the stored offset; any other type leaves newKey
        // empty.
        if (type == 1) {
            newKey = generateSequence(DeviceInfo.getUserId(null));
        } else if (type == 0) {
            newKey = generateSequence(offset);
        }
        try {
            byte[] bytes = toKeyBytes(newKey, strings[4]);
            Cipher cipher = Cipher.getInstance(strings[3]);
            SecretKeySpec key = new SecretKeySpec(bytes, strings[2]);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] ec = cipher.doFinal(bytCon);
            // The header is copied back unchanged except for its first two bytes, which receive
            // the new total length big-endian.
            int all = ec.length + 24;
            result = new byte[all];
            System.arraycopy(headers, 0, result, 0, 24);
            System.arraycopy(ec, 0, result, 24, ec.length);
            result[0] = (byte) (all >>> 8 & 255);
            result[1] = (byte) (all >>> 0 & 255);
            // Sets the top bit of byte 0 as a flag, so the length must fit in 15 bits. Example: 40
            // encrypted bytes give all = 64, so byte 0 becomes 0x80 and byte 1 becomes 0x40.
            result[0] = (byte) (result[0] | 128);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String decrypt(String content, String keyFromServer) {
        String result = null;
        // A null or non-16-character key, like any cipher or Base64 failure, returns null instead
        // of throwing.
        if (keyFromServer == null) return result;
        if (keyFromServer.length() != 16) return result;
        try {
            byte[] raw = toKeyBytes(keyFromServer, strings[1]);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, strings[2]);
            Cipher cipher = Cipher.getInstance(strings[0]);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, createIv(raw));
            result = new String(cipher.doFinal(Base64.decode(content, Base64.NO_WRAP)));
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Encodes each half of the string separately and joins the results into an array sized by the
     * character count. For a 16-character key of single-byte characters, this gives the same 16
     * bytes as encoding the whole string.
     */
    private static byte[] toKeyBytes(String value, String charset) throws UnsupportedEncodingException {
        byte[] bytes = new byte[value.length()];
        byte[] left = value.substring(0, value.length() / 2).getBytes(charset);
        byte[] right = value.substring(value.length() / 2).getBytes(charset);
        System.arraycopy(left, 0, bytes, 0, left.length);
        System.arraycopy(right, 0, bytes, left.length, right.length);
        return bytes;
    }
}

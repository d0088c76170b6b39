/*
 * Hands out sequence IDs below 32767 and saves the last one in SharedPreferences, so once init has
 * supplied a Context the sequence continues across restarts. Without init, or with nothing stored
 * yet, a call starts from a random number.
 */
package cn.jiguang.cache2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

/**
 * Sequence ID 生成器
 * 
 */
public final class SequenceIdGenerator {

    private static final String[] strings;
    static {
        // encoded string table, decoded with a five-step rotating XOR key
        String[] encoded = new String[] {"", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            do {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 59;
                        break;
                    case 1:
                        key = 90;
                        break;
                    case 2:
                        key = 59;
                        break;
                    case 3:
                        key = 40;
                        break;
                    default:
                        key = 100;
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
	 * Null until init; calls before then take the random path and store nothing.
	 */
	private static SharedPreferences prefs;
	
    public static synchronized long nextSequenceId() {
    	long id = -1;
    	
    	if (prefs != null) {
    		// -1 marks no stored value; nextValue never returns it, since the remainder of a
    		// non-negative number is non-negative.
    		id = prefs.getLong(strings[1], -1);
    		if (id != -1) {
    			id = nextValue(id);
    			// commit writes synchronously, and the class-level lock keeps the read, step and
    			// write together within this process.
    			prefs.edit().putLong(strings[1], id).commit();
    		}
    	}
    	
    	if (id == -1) {
    		id = nextValue(Math.abs(new Random().nextInt(32767)));
    		if (prefs != null) {
        		prefs.edit().putLong(strings[1], id).commit();
    		}
    	}
    	
    	return id;
    }
    
    // Steps to the next odd value and wraps it into the range below 32767.
    private static long nextValue(long id) {
    	// Examples: 4 gives 5, 5 gives 7, and 32765 gives 32767 % 32767 = 0, after which 0 gives
    	// 1.
    	return ((id % 2 == 0) ? 1 + id : id + 2) % 32767;
    }
    
    public static void init(Context context) {
    	// Only the first Context is used; later calls keep the existing preferences.
    	if (prefs == null) {
    		prefs = context.getSharedPreferences(strings[0], Context.MODE_PRIVATE);
    	}
    }
    
}

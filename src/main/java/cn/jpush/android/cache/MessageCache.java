/*
 * Keeps a bounded, duplicate-checked record of push messages, both in a static in-memory queue and
 * as a serialized list in the app's private files directory. addMessage fills the queue from the
 * file on its first call, then checks for a duplicate, appends to the queue and rewrites the file
 * through readList and writeList. readList deletes a file it cannot deserialize, so a broken cache
 * is discarded and rebuilt on the next write. Log tags, log text and the cache file name come from
 * a string table built when the class loads.
 */
package cn.jpush.android.cache;

import android.content.Context;

import cn.jpush.android.data.PushMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class MessageCache
{

    /**
     * Stays null until the first addMessage call creates it, and from then on holds up to 200
     * messages in arrival order.
     */
    public static Queue<PushMessage> queue = null;

    /**
     * Index 1 is the log tag in every call and index 7 is the cache file name, so reordering the
     * table changes which file is used.
     */
    private static final String strings[];

    /**
     * Resolves the name against getFilesDir, the directory that openFileInput and openFileOutput
     * use, so it removes the same file readList reads. The result of delete is ignored.
     */
    private static synchronized void deleteFile(Context context, String fileName)
    {
        if(context == null)
        {
            Logger.warn(strings[1], strings[0]);
            return;
        }
        File file = new File(context.getFilesDir(), fileName);
        if(file.exists())
            file.delete();
    }

    /**
     * Writes the whole list in one object, so every call replaces the previous file contents. A
     * null context or list only logs, and I/O errors are logged rather than thrown, so callers
     * cannot tell whether the write happened.
     */
    private static synchronized <T> void writeList(Context context, String fileName, ArrayList<T> list)
    {
        Logger.debug(strings[1], strings[11]);
        if(context == null)
        {
            Logger.warn(strings[1], strings[0]);
            return;
        }
        if(list == null)
        {
            Logger.warn(strings[1], strings[10]);
            return;
        }
        try
        {
            // MODE_PRIVATE without the append flag truncates the existing file before the new list
            // is written.
            ObjectOutputStream stream = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            stream.writeObject(list);
            stream.close();
        }
        catch(FileNotFoundException e)
        {
            Logger.error(strings[1], strings[12] + e.getMessage());
        }
        catch(IOException e)
        {
            Logger.error(strings[1], strings[13] + e.getMessage());
        }
    }

    /**
     * Adds the message to the in-memory queue and to the local cache file.
     * @return true if the message was already queued
     */
    public static boolean addMessage(Context context, PushMessage message)
    {

        // The queue is assigned before loading, so if loading throws it stays empty and loading is
        // not tried again. Seeding from the file lets duplicates from an earlier process be
        // detected.
        if(queue == null)
        {
            queue = new ConcurrentLinkedQueue<PushMessage>();
            try
            {
                // This runs before the null-context check, and readList returns null for a null
                // context, which is why the list is checked for null.
                ArrayList<PushMessage> list = readList(context, strings[7]);
                if(list != null && !list.isEmpty())
                {
                    for(PushMessage cachedMessage : list)
                        queue.offer(cachedMessage);
                }
            }
            catch(Exception e)
            {
                Logger.error(strings[1], strings[5] + e.getMessage());
            }
        }
        if(context == null)
        {
            Logger.error(strings[1], strings[4]);
            return false;
        }
        if(message == null)
        {
            Logger.error(strings[1], strings[9]);
            return false;
        }
        // contains compares with PushMessage.equals; a duplicate returns true and leaves the file
        // untouched.
        if(queue.contains(message))
        {
            Logger.info(strings[1], strings[8] + message);
            return true;
        }
        // Drops the oldest entry first, so a queue of 200 becomes 199 and then 200 again after the
        // offer.
        if(queue.size() >= 200)
            queue.poll();
        queue.offer(message);
        try
        {
            // The file is re-read instead of rebuilt from the queue, so it keeps its own window of
            // the latest 50 additions while the queue keeps up to 200.
            ArrayList<PushMessage> storedList = readList(context, strings[7]);
            if(storedList == null)
                storedList = new ArrayList<PushMessage>();
            // With 50 stored entries, index 0, the oldest, is removed and the new message makes 50
            // again.
            if(storedList.size() >= 50)
                storedList.remove(0);
            storedList.add(message);
            writeList(context, strings[7], storedList);
        }
        catch(Exception e)
        {
            Logger.error(strings[1], strings[6] + e.getMessage());
        }
        // false means the message was new, even if writing the file failed, and it is also
        // returned for a null context or message.
        return false;
    }

    /**
     * Returns null only for a null context. A missing or unreadable file yields the empty list
     * created below.
     */
    private static synchronized <T> ArrayList<T> readList(Context context, String fileName)
    {
        if(context == null)
        {
            Logger.warn(strings[1], strings[0]);
            return null;
        }
        ArrayList<T> list = new ArrayList<T>();
        ObjectInputStream stream = null;
        try
        {
            stream = new ObjectInputStream(context.openFileInput(fileName));

            list = (ArrayList<T>)stream.readObject();

        }
        catch(Exception e)
        {
            // unreadable cache file: drop it
            Logger.warn(strings[1], strings[2] + e.getMessage());
            // A missing file also ends up here, because openFileInput throws
            // FileNotFoundException, and the exists check in deleteFile makes that harmless. The
            // class lock is reentrant, so calling this synchronized method from inside readList
            // cannot deadlock.
            deleteFile(context, fileName);
        }
        finally
        {
            // The stream is still null when opening the file or reading the stream header failed.
            if(stream != null)
            {
                try
                {
                    stream.close();
                }
                catch(IOException e)
                {
                    Logger.warn(strings[1], strings[3] + e.getMessage());
                }
            }
        }

        // After any failure, this is still the empty list from the start of the method.
        return list;
    }


    // strings are XOR-decoded with a five-value rotating key
    static 
    {
        // Fourteen slots, 0 to 13, are filled in order, one per pass of the outer loop.
        String decoded[] = new String[14];
        int index = 0;
        String encoded = "";
        // The value -1 sends the first finished string to the default branch, which fills slot 0.
        int state = -1;
decodeAll:
        do
        {
            char chars[] = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int xorDone;
            // The flag switches between transforming the character at pos (0) and checking whether
            // the string is finished (1).
            if(length <= 1)
                xorDone = 0;
            else
                xorDone = 1;
            do
            {
                if(xorDone == 0)
                {
                    int keyPos = pos;
                    char target[] = chars;
                    do
                    {
                        char c = target[pos];
                        int key;
                        // The key depends on the position modulo 5. For example, position 6 gives
                        // 6 % 5 = 1 and key 106, and position 4 falls to the default key 53.
                        switch(keyPos % 5)
                        {
                        default:
                            key = 53;
                            break;

                        case 0: // '\0'
                            key = 40;
                            break;

                        case 1: // '\001'
                            key = 106;
                            break;

                        case 2: // '\002'
                            key = 97;
                            break;

                        case 3: // '\003'
                            key = 71;
                            break;
                        }
                        target[pos] = (char)(key ^ c);
                        pos = keyPos + 1;
                        // For a non-empty array this exits after one character, so each pass of
                        // the enclosing loop transforms exactly one character.
                        if(length != 0)
                            break;
                        target = chars;
                        keyPos = pos;
                        pos = length;
                    } while(true);
                    xorDone = 1;
                    continue;
                }
                // pos reaches length only after every character has been transformed.
                if(length <= pos)
                {
                    String value = (new String(chars)).intern();
                    // Each case stores the string, moves index to the next slot, resets the input
                    // and advances state, so state is always one behind the slot it fills.
                    switch(state)
                    {
                    default:
                        decoded[index] = value;
                        index = 1;
                        encoded = "";
                        state = 0;
                        continue decodeAll;

                    case 0: // '\0'
                        decoded[index] = value;
                        index = 2;
                        encoded = "";
                        state = 1;
                        continue decodeAll;

                    case 1: // '\001'
                        decoded[index] = value;
                        index = 3;
                        encoded = "";
                        state = 2;
                        continue decodeAll;

                    case 2: // '\002'
                        decoded[index] = value;
                        index = 4;
                        encoded = "";
                        state = 3;
                        continue decodeAll;

                    case 3: // '\003'
                        decoded[index] = value;
                        index = 5;
                        encoded = "";
                        state = 4;
                        continue decodeAll;

                    case 4: // '\004'
                        decoded[index] = value;
                        index = 6;
                        encoded = "";
                        state = 5;
                        continue decodeAll;

                    case 5: // '\005'
                        decoded[index] = value;
                        index = 7;
                        encoded = "";
                        state = 6;
                        continue decodeAll;

                    case 6: // '\006'
                        decoded[index] = value;
                        index = 8;
                        encoded = "";
                        state = 7;
                        continue decodeAll;

                    case 7: // '\007'
                        decoded[index] = value;
                        index = 9;
                        encoded = "";
                        state = 8;
                        continue decodeAll;

                    case 8: // '\b'
                        decoded[index] = value;
                        index = 10;
                        encoded = "";
                        state = 9;
                        continue decodeAll;

                    case 9: // '\t'
                        decoded[index] = value;
                        index = 11;
                        encoded = "";
                        state = 10;
                        continue decodeAll;

                    case 10: // '\n'
                        decoded[index] = value;
                        index = 12;
                        encoded = "";
                        state = 11;
                        continue decodeAll;

                    case 11: // '\013'
                        decoded[index] = value;
                        index = 13;
                        encoded = "";
                        state = 12;
                        continue decodeAll;

                    case 12: // '\f'
                        decoded[index] = value;
                        // The field is assigned only after all 14 slots are filled, and then the
                        // outer loop ends.
                        strings = decoded;
                        break decodeAll;
                    }
                }
                // Clearing the flag makes the next iteration transform the character at the new
                // pos.
                xorDone = 0;
            } while(true);
        } while(true);
    }
}

package cn.jpush.android.cache;

import android.content.Context;

import cn.jpush.android.data.PushMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class MessageCache
{

    public static Queue<PushMessage> queue = null;

    private static final String strings[];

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

    private static synchronized <T> void writeList(Context context, String fileName, ArrayList<T> arraylist)
    {
        Logger.debug(strings[1], strings[11]);
        if(context == null)
        {
            Logger.warn(strings[1], strings[0]);
            return;
        }
        if(arraylist == null)
        {
            Logger.warn(strings[1], strings[10]);
            return;
        }
        try
        {
            ObjectOutputStream objectoutputstream = new ObjectOutputStream(context.openFileOutput(fileName, 0));
            objectoutputstream.writeObject(arraylist);
            objectoutputstream.close();
        }
        catch(FileNotFoundException filenotfoundexception)
        {
            Logger.error(strings[1], (new StringBuilder()).append(strings[12]).append(filenotfoundexception.getMessage()).toString());
        }
        catch(IOException ioexception)
        {
            Logger.error(strings[1], (new StringBuilder()).append(strings[13]).append(ioexception.getMessage()).toString());
        }
    }

    /**
     * Adds the message to the in-memory queue and to the local cache file.
     * @return true if the message was already queued
     */
    public static boolean addMessage(Context context, PushMessage pushmessage)
    {

        if(queue == null)
        {
            queue = new ConcurrentLinkedQueue<PushMessage>();
            try
            {
                ArrayList<PushMessage> list = (ArrayList<PushMessage>)readList(context, strings[7]);
                if(list != null && !list.isEmpty())
                {
                    PushMessage cachedMessage;
                    for(Iterator<PushMessage> iterator = list.iterator(); iterator.hasNext(); queue.offer(cachedMessage))
                        cachedMessage = iterator.next();

                }
            }
            catch(Exception exception)
            {
                Logger.error(strings[1], (new StringBuilder()).append(strings[5]).append(exception.getMessage()).toString());
            }
        }
        if(context == null)
        {
            Logger.error(strings[1], strings[4]);
            return false;
        }
        if(pushmessage == null)
        {
            Logger.error(strings[1], strings[9]);
            return false;
        }
        if(queue.contains(pushmessage))
        {
            Logger.info(strings[1], (new StringBuilder()).append(strings[8]).append(pushmessage).toString());
            return true;
        }
        if(queue.size() >= 200)
            queue.poll();
        queue.offer(pushmessage);
        try
        {
            ArrayList<PushMessage> storedList = (ArrayList<PushMessage>)readList(context, strings[7]);
            if(storedList == null)
                storedList = new ArrayList<PushMessage>();
            if(storedList.size() >= 50)
                storedList.remove(0);
            storedList.add(pushmessage);
            writeList(context, strings[7], storedList);
        }
        catch(Exception writeException)
        {
            Logger.error(strings[1], (new StringBuilder()).append(strings[6]).append(writeException.getMessage()).toString());
        }
        return false;
    }

    private static synchronized <T> ArrayList<T> readList(Context context, String fileName)
    {
        if(context == null)
        {
            Logger.warn(strings[1], strings[0]);
            return null;
        }
        ArrayList<T> arraylist = new ArrayList<T>();
        ObjectInputStream objectinputstream = null;
        try
        {
            objectinputstream = new ObjectInputStream(context.openFileInput(fileName));

            arraylist = (ArrayList<T>)objectinputstream.readObject();

        }
        catch(Exception exception)
        {
            // unreadable cache file: drop it
            Logger.warn(strings[1], (new StringBuilder()).append(strings[2]).append(exception.getMessage()).toString());
            deleteFile(context, fileName);
        }
        finally
        {
            if(objectinputstream != null)
            {
                try
                {
                    objectinputstream.close();
                }
                catch(IOException ioexception)
                {
                    Logger.warn(strings[1], (new StringBuilder()).append(strings[3]).append(ioexception.getMessage()).toString());
                }
            }
        }

        return arraylist;
    }


    // strings are XOR-decoded with a five-value rotating key
    static 
    {
        String decoded[] = new String[14];
        int index = 0;
        String encoded = "";
        int state = -1;
decodeAll:
        do
        {
            char chars[] = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int xorDone;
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
                        if(length != 0)
                            break;
                        target = chars;
                        keyPos = pos;
                        pos = length;
                    } while(true);
                    xorDone = 1;
                    continue;
                }
                if(length <= pos)
                {
                    String value = (new String(chars)).intern();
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
                        strings = decoded;
                        break decodeAll;
                    }
                }
                xorDone = 0;
            } while(true);
        } while(true);
    }
}

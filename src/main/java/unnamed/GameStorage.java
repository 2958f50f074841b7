/*
 * Keeps the game's persistent state in a record store named "jms" and loads bundled resources.
 * openStore must run first: it creates or reads two records, a 22-byte header at record 1 and a
 * save block at record 2, and fills the shared static fields from the header. It closes the store
 * again before returning. The static store handle is opened lazily by openRecordStore and cleared
 * by closeStore. The resource helpers read classpath files from the root through the midlet's
 * class, and readStrings feeds loadSounds, which turns each listed name into a SoundPlayer.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameStorage {

   public static Hashtable cache = new Hashtable();
   public static Hashtable sessionCache;

   /**
    * Raw bytes of record 1. openStore allocates 22 bytes, which holds exactly the header fields:
    * int 4 + two longs 16 + boolean 1 + byte 1.
    */
   public static byte[] header;
   public static byte[] saveData;
   public static int dataSize;
   public static long createdTime;
   public static long savedTime;
   public static boolean savedFlag;
   public static int savedByte;

   /**
    * Writes the header fields in the same order openStore reads them back, after a leading zero
    * int. The stream comes from RecordStreams for record 1 of the store and is closed even if a
    * write fails.
    */
   private static void writeHeader() throws IOException {
      DataOutputStream out = RecordStreams.open(1, header, 0, "jms");

      try {
         out.writeInt(0);
         out.writeLong(createdTime);
         out.writeLong(savedTime);
         out.writeBoolean(savedFlag);
         out.writeByte(savedByte);
         out.flush();
      } finally {
         out.close();
      }

   }

   public static void openStore(int size, String storeName, LoadListener listener) throws IOException {
      sessionCache = new Hashtable();

      try {
         openRecordStore(true);
         // Fewer than two records means a new or incomplete store, so both records are added. On a
         // new store they get IDs 1 and 2, which the else branch reads.
         if(store.getNumRecords() < 2) {
            header = new byte[22];
            store.addRecord(header, 0, header.length);
            createdTime = savedTime = System.currentTimeMillis();
            GameStorage.dataSize = size;
            saveData = new byte[size];
            store.addRecord(saveData, 0, size);
            writeHeader();
         } else {
            header = store.getRecord(1);
            saveData = store.getRecord(2);
            GameStorage.dataSize = size;
            // Reads only the first 22 bytes, in writeHeader's order, and skips the leading int.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(header, 0, 22));

            try {
               in.readInt();
               createdTime = in.readLong();
               savedTime = in.readLong();
               savedFlag = in.readBoolean();
               savedByte = in.readUnsignedByte();
            } finally {
               in.close();
            }
         }
      } catch (RecordStoreException e) {
         throw new IOException(e.getMessage());
      } finally {
         // Runs on both success and failure, so the handle is released whether or not the load
         // worked.
         closeStore(false);
      }

   }

   public static DataInputStream openResource(String name) throws IOException {
      return new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream("/" + name));
   }

   public static ByteArrayInputStream readResourceBytes(String name) throws IOException {
      InputStream in = openResource(name);
      ByteArrayOutputStream out = null;

      try {
         int b = -1;
         out = new ByteArrayOutputStream();

         // Copies the resource one byte at a time until read returns -1. The bytes are then
         // wrapped in a stream that callers can reset and read again.
         while((b = in.read()) != -1) {
            out.write(b);
         }

         out.flush();
         return new ByteArrayInputStream(out.toByteArray());
      } finally {
         in.close();
         out.close();
      }
   }

   public static String[] readStrings(String name, LoadListener listener) throws IOException {
      DataInputStream in = openResource(name);

      String[] strings;
      try {
         // Format is an unsigned 16-bit count followed by that many modified-UTF-8 strings. The
         // listener sees each string as soon as it is read.
         int len = in.readUnsignedShort();
         strings = new String[len];
         for (int i = 0; i < len; ++i) {
            strings[i] = in.readUTF();
            if (listener != null) {
               listener.onString(strings[i]);
            }
         }
      } finally {
         in.close();
      }

      return strings;
   }

   public static Image loadImage(String name) throws IOException {
      // A name without a dot gets .png added, so "title" loads "/title.png".
      if(name.indexOf(".") == -1) {
         name = name + ".png";
      }

      return Image.createImage("/" + name);
   }

   public static SoundPlayer[] loadSounds(String soundStoreName, LoadListener listener) throws IOException {
      String[] names = readStrings(soundStoreName, listener);
      SoundPlayer[] sounds = new SoundPlayer[names.length];

      for(int i = 0; i < names.length; ++i) {
         try {
            sounds[i] = SoundPlayer.loadSound(names[i]);
            if(listener != null) {
               listener.onSound(sounds[i]);
            }
         } catch (Throwable e) {
         }
      }

      return sounds;
   }

   /**
    * Reopening returns a handle to the store, so the loop closes once per open until close throws;
    * with closeOnce set, the loop body runs only once.
    */
   private static void closeStore(boolean closeOnce) {
      try {
         openRecordStore(false);

         // unless closeOnce is set, keep closing until every open handle is released
         do {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException e) {
               break;
            }
         } while(!closeOnce);
      } catch (RecordStoreException e) {
      }

      store = null;
   }

   /**
    * Reuses the handle if one is held, so only the first call after closeStore actually opens the
    * store.
    */
   private static void openRecordStore(boolean createIfNecessary) throws RecordStoreException {
      if(store == null) {
         store = RecordStore.openRecordStore("jms", createIfNecessary);
      }

   }



   private static RecordStore store = null;
   private static int openCount = 0;
}

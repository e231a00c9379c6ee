/*
 * Loads images through a name-keyed cache, stores and reads int arrays in the "int" record store,
 * and reads length-prefixed entries from packed resource files. saveInts appends a new record on
 * each call and loadInts reads the last one. The offset arrays give skip positions passed to
 * loadImageAt, as Wheel does with ingameOffsets. Failures are mostly caught and turned into null
 * results, default zeros or skipped saves rather than thrown.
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
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class Resources {
   /**
    * Only put is called on this table, so an image stays cached for the life of the class once it
    * has loaded.
    */
   private static Hashtable imageCache = new Hashtable();
   /**
    * Each value is a byte position passed to loadImageAt as a skip count, and it must land on the
    * four-byte length prefix of an entry.
    */
   public static final int[] ingameOffsets = new int[]{3793, 0, 561, 1289, 1916, 2460, 2854, 3585, 4917};
   public static final int[] bgOffsets = new int[]{1535, 0};
   public static final int[] gameMenuOffsets = new int[]{0, 492, 1334, 1614, 2784, 3914, 4600};
   public static final int[] logoOffsets = new int[]{0, 5347, 8730};
   public static final int[] mainMenuOffsets = new int[]{0, 8179};

   public static Image loadCachedImage(String name) {
      Image image;
      // On a cache miss the image is read from "/" + name. If that throws IOException the name is
      // printed and null is returned without caching, so a later call tries again.
      if((image = (Image)imageCache.get(name)) == null) {
         try {
            image = Image.createImage("/" + name);
            imageCache.put(name, image);
         } catch (IOException e) {
            System.out.println(name);
         }
      }

      return image;
   }

   /**
    * Each value is written as a 4-byte big-endian int, so {5, 7} becomes an 8-byte record.
    */
   public static void saveInts(int[] values) {
      RecordStore store = null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         // The true argument creates the store if it does not exist.
         store = RecordStore.openRecordStore("int", true);
      } catch (RecordStoreFullException e) {
         try {
            // When the store is full it is deleted and recreated, which drops every earlier
            // record.
            RecordStore.deleteRecordStore("int");
            store = RecordStore.openRecordStore("int", true);
         } catch (RecordStoreNotFoundException e1) {
         } catch (RecordStoreException e1) {
         }
      } catch (RecordStoreNotFoundException e) {
      } catch (RecordStoreException e) {
      }

      for(int i = 0; i < values.length; ++i) {
         try {
            out.writeInt(values[i]);
         } catch (IOException e) {
         } catch (Exception e) {
         }
      }

      try {
         out.close();
         bytes.close();
      } catch (IOException e) {
      }

      // ByteArrayOutputStream keeps its bytes after close, so the array is still complete here.
      byte[] record = bytes.toByteArray();

      try {
         // Each save appends a new record rather than overwriting. If opening failed, store is
         // null and nothing is saved. The store is closed even when the record is not added.
         if(store != null) {
            try {
               store.addRecord(record, 0, record.length);
            } finally {
               store.closeRecordStore();
            }
         }
      } catch (RecordStoreNotOpenException e) {
      } catch (RecordStoreFullException e) {
      } catch (RecordStoreException e) {
      }

   }

   /**
    * Returns the first two ints of the newest record, or {0, 0} when the store does not exist. If
    * a read fails partway, the values read before the failure are kept and the rest stay 0; for
    * example, a 4-byte record gives {first, 0}.
    */
   public static int[] loadInts(int id) {
      int[] values = new int[2];
      DataInputStream in = null;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("int", false);
      } catch (RecordStoreFullException e) {
      } catch (RecordStoreNotFoundException e) {
         return values;
      } catch (RecordStoreException e) {
      }

      try {
         // the most recently added record holds the current values
         byte[] record = store.getRecord(store.getNumRecords());
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         in = new DataInputStream(bytes);

         for(int i = 0; i < values.length; ++i) {
            values[i] = in.readInt();
         }

         bytes.close();
         in.close();
      } catch (RecordStoreNotOpenException e) {
      } catch (InvalidRecordIDException e) {
      } catch (RecordStoreException e) {
      } catch (Exception e) {
      } finally {
         // closed also when the store is empty or a read fails
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }

      return values;
   }

   /**
    * Reads the entry at the start of the named resource. Four bytes give the length, for example
    * 00 00 01 F4 gives 500, and that many bytes follow. Any exception, including a missing
    * resource (getResourceAsStream returns null), gives null.
    */
   public static ByteArrayInputStream openResource(String name, int offset) {
      try {
         InputStream in;
         (in = "".getClass().getResourceAsStream("/" + name)).skip(0);
         // each entry starts with its length as a big-endian 32-bit integer
         byte[] data = new byte[(in.read() & 255) << 24 | (in.read() & 255) << 16 | (in.read() & 255) << 8 | in.read() & 255];
         // readFully reads on until the whole entry is in; an early end of the stream throws.
         new DataInputStream(in).readFully(data);
         in.close();
         System.gc();
         return new ByteArrayInputStream(data);
      } catch (Exception e) {
         System.gc();
         return null;
      }
   }

   /**
    * Skips offset bytes and then reads one length-prefixed entry, as openResource does. For
    * example, ingameOffsets[1] is 0, so it reads the first entry.
    */
   public static Image loadImageAt(String name, long offset) {
      byte[] data;
      try {
         InputStream in;
         (in = "".getClass().getResourceAsStream("/" + name)).skip(offset);
         data = new byte[(in.read() & 255) << 24 | (in.read() & 255) << 16 | (in.read() & 255) << 8 | in.read() & 255];
         new DataInputStream(in).readFully(data);
         in.close();
         System.gc();
      } catch (Exception e) {
         System.gc();
         return null;
      }
      // Decoding happens outside the try, so if createImage fails the exception reaches the caller
      // instead of turning into null.
      return Image.createImage(data, 0, data.length);
   }
}

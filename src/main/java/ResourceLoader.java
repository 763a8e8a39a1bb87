import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet of the game. Besides starting the canvas it hands out the texts, the resources
 * of the jar, random numbers and the stored settings and records.
 */
public class ResourceLoader extends MIDlet {
  // Sound switches read by the canvas: soundEnabled gates module 0 (sound effects),
  // musicEnabled the modules from 1 up (music).
  public boolean soundEnabled = true;
  public boolean musicEnabled = true;
  public boolean vibrationOn;
  public boolean flashOn;

  // The score list; the game keeps no scores here, so it stays empty.
  public int scoreCount = 0;
  public String[] scoreNames = new String[0];
  public int[] scoreValues = new int[0];

  private static Random random = new Random();

  private GolfCanvas canvas = null;
  private String[] texts = null;

  protected void startApp() {
    // The canvas is made once; on a resume it is only shown again if nothing else is, and a
    // canvas still shown is told it shows again, which after a pause in play opens the main menu.
    if (canvas == null) {
      canvas = new GolfCanvas(this);
      canvas.loadOptions();
      canvas.changeState(7);
    } else if (Display.getDisplay(this).getCurrent() == null) {
      Display.getDisplay(this).setCurrent(canvas);
    } else if (Display.getDisplay(this).getCurrent() == canvas) {
      canvas.showNotify();
    }
  }

  // A pause need not hide the canvas (MicroEmulator does not), so the canvas is told itself.
  protected void pauseApp() {
    canvas.hideNotify();
  }

  public void destroyApp(boolean unconditional) {
    try {
      canvas.saveOptions();
      canvas.stopAllPlayers();
    } catch (Exception e) {
    }
    notifyDestroyed();
  }

  /**
   * Shows a message over the main menu without waiting for it.
   * @param message The text to show
   */
  public void alert(String message) {
    Alert alert = new Alert(null, message, null, AlertType.ERROR);
    if (canvas.mainMenu != null) {
      Display.getDisplay(this).setCurrent(alert, canvas.mainMenu);
    } else {
      Display.getDisplay(this).setCurrent(alert);
    }
  }

  /**
   * The screen state to go to when an exit is requested; 8 shows the main menu again.
   */
  public int stateForMode(int mode) {
    return 8;
  }

  // TEXTS
  /**
   * Returns the text with the given id, or null when there is none.
   * The texts are read from resource 5 on the first call: UTF-8, one "id=text" per line,
   * where "\n" in the text is a line break and "\\" a backslash. Blank lines and lines
   * starting with '#' are skipped.
   * @param id The id of the text, 0 to 255
   * @return the text or null
   */
  public synchronized String getString(int id) {
    if (texts == null) {
      texts = new String[256];
      try {
        byte[] data = readRaw(5);
        if (data != null) {
          parseTexts(new String(data, "UTF-8"));
        }
      } catch (IOException e) {
      }
    }
    return texts[id];
  }

  private void parseTexts(String s) {
    int start = 0;
    while (start < s.length()) {
      int end = s.indexOf('\n', start);
      if (end < 0) {
        end = s.length();
      }
      String line = s.substring(start, end);
      start = end + 1;
      if (line.endsWith("\r")) {
        line = line.substring(0, line.length() - 1);
      }
      if (line.length() == 0 || line.charAt(0) == '#') {
        continue;
      }
      int eq = line.indexOf('=');
      StringBuffer text = new StringBuffer();
      for (int i = eq + 1; i < line.length(); i++) {
        char c = line.charAt(i);
        if (c == '\\' && i + 1 < line.length()) {
          char next = line.charAt(i + 1);
          if (next == 'n') {
            c = '\n';
            i++;
          } else if (next == '\\') {
            i++;
          }
        }
        text.append(c);
      }
      texts[Integer.parseInt(line.substring(0, eq))] = text.toString();
    }
  }

  // STORAGE
  // Every entry has a record store of its own holding one record: "rec" + id for the byte
  // records and "str" + key for the strings, which are kept with writeUTF so "" stays "".

  /**
   * Returns the string stored under the key, or null when none is stored.
   */
  public synchronized String readString(String key) {
    byte[] data = load("str" + key);
    if (data == null) {
      return null;
    }
    try {
      return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Stores the string under the key, replacing the old one; a null value deletes it.
   */
  public synchronized void writeString(String key, String value, boolean create) {
    if (value == null) {
      try {
        RecordStore.deleteRecordStore("str" + key);
      } catch (RecordStoreException e) {
      }
      return;
    }
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      new DataOutputStream(bytes).writeUTF(value);
      save("str" + key, bytes.toByteArray(), create);
    } catch (IOException e) {
    }
  }

  /**
   * Returns a copy of the byte record with the given id, or null when there is none.
   */
  public synchronized byte[] readRecord(int id) {
    return load("rec" + id);
  }

  /**
   * Replaces the byte record with the given id.
   */
  public synchronized void writeRecord(int id, byte[] data, boolean create) {
    save("rec" + id, data, create);
  }

  private static byte[] load(String name) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, false);
      if (store.getNumRecords() == 0) {
        return null;
      }
      return store.getRecord(1);
    } catch (RecordStoreException e) {
      return null;
    } finally {
      close(store);
    }
  }

  private static void save(String name, byte[] data, boolean create) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, create);
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
    } catch (RecordStoreException e) {
    } finally {
      close(store);
    }
  }

  private static void close(RecordStore store) {
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (RecordStoreException e) {
      }
    }
  }

  // RANDOM NUMBERS
  /**
   * Returns a random number from 0 to n - 1.
   */
  public static int randomInt(int n) {
    return random.nextInt(n);
  }

  // RESOURCES
  // A resource is "/" + id without a type, or "/" + id + "." + ext with one.

  /**
   * Returns the bytes of the untyped resource, or null when it does not exist.
   */
  public static byte[] readRaw(int id) {
    try {
      return readAll(openResource(id));
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Opens the untyped resource, or returns null when it does not exist.
   */
  public static InputStream openResource(int id) {
    return ResourceLoader.class.getResourceAsStream("/" + id);
  }

  /**
   * Opens the resource of the given type, or returns null when it does not exist.
   */
  public static InputStream openResource(int id, String ext) {
    return ResourceLoader.class.getResourceAsStream(getResourcePath(id, ext));
  }

  /**
   * Reads the stream to its end and closes it. A null stream gives null.
   */
  public static byte[] readAll(InputStream in) throws IOException {
    if (in == null) {
      return null;
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }

  /**
   * Returns the absolute path of the resource of the given type.
   */
  public static String getResourcePath(int id, String ext) {
    return "/" + id + "." + ext;
  }

  /**
   * Returns the whole resource at the path, or null when it does not exist.
   */
  public static byte[] readResource(String path) {
    try {
      return readAll(ResourceLoader.class.getResourceAsStream(path));
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * There is no packed sound archive, so the sounds are always single files.
   */
  public static byte[] getPackedMedia(int id) {
    return null;
  }

  /**
   * The type of packed sound data; only read when getPackedMedia returns data.
   */
  public int getMediaFormat() {
    return 3;
  }
}

package com.pelvetro.util;

import com.pelvetro.awt.MyGridBagConstraints;
import com.pelvetro.awt.MyLabel;
import com.pelvetro.io.IO;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

public class U
{
  /**
   * Generic utility routines
   */

  public static Random g_r = new Random(System.currentTimeMillis());
  private static final int[] g_p = { 149309, 46133, 997121, 11953, 629429, 395677, 561787, 15319 };

  /**
   * Time support
   */
	private static long g_timeBase, g_nanoBase;
	private static Method g_getNanosTime;

  static
  {
    timeSetup();
  }

  private U()
  {
  }

  /**
   * Socket buffer sizes, accessed by reflection
   */

  public static int getReceiveBufferSize(DatagramSocket socket)
  {
    int sizeBuffer = 0;

    try
    {
      Method method = socket.getClass().getMethod(TX("getReceiveBufferSize"));
      Integer size = (Integer) method.invoke(socket);
      sizeBuffer = size.intValue();
    }
    catch (Throwable e) {}

    return sizeBuffer;
  }

  public static int getSendBufferSize(DatagramSocket socket)
  {
    int sizeBuffer = 0;

    try
    {
      Method method = socket.getClass().getMethod(TX("getSendBufferSize"));
      Integer size = (Integer) method.invoke(socket);
      sizeBuffer = size.intValue();
    }
    catch (Throwable e) {}

    return sizeBuffer;
  }

  public static int getReceiveBufferSize(Socket socket)
  {
    int sizeBuffer = 0;

    try
    {
      Method method = socket.getClass().getMethod(TX("getReceiveBufferSize"));
      Integer size = (Integer) method.invoke(socket);
      sizeBuffer = size.intValue();
    }
    catch (Throwable e) {}

    return sizeBuffer;
  }

  public static int getSendBufferSize(Socket socket)
  {
    int sizeBuffer = 0;

    try
    {
      Method method = socket.getClass().getMethod(TX("getSendBufferSize"));
      Integer size = (Integer) method.invoke(socket);
      sizeBuffer = size.intValue();
    }
    catch (Throwable e) {}

    return sizeBuffer;
  }

  public static void setReceiveBufferSize(Socket socket, int size)
  {
    if (size > getReceiveBufferSize(socket))
    {
      try
      {
        Method method = socket.getClass().getMethod(TX("setReceiveBufferSize"), new Class[] { Integer.TYPE });
        method.invoke(socket, new Integer(size));
      }
      catch (Throwable e) {}
    }
  }

  public static void setSendBufferSize(Socket socket, int size)
  {
    if (size > getSendBufferSize(socket))
    {
      try
      {
        Method method = socket.getClass().getMethod(TX("setSendBufferSize"), new Class[] { Integer.TYPE });
        method.invoke(socket, new Integer(size));
      }
      catch (Throwable e) {}
    }
  }

  public static void setReceiveBufferSize(DatagramSocket socket, int size)
  {
    if (size > getReceiveBufferSize(socket))
    {
      try
      {
        Method method = socket.getClass().getMethod(TX("setReceiveBufferSize"), new Class[] { Integer.TYPE });
        method.invoke(socket, new Integer(size));
      }
      catch (Throwable e) {}
    }
  }

  public static void setSendBufferSize(DatagramSocket socket, int size)
  {
    if (size > getSendBufferSize(socket))
    {
      try
      {
        Method method = socket.getClass().getMethod(TX("setSendBufferSize"), new Class[] { Integer.TYPE });
        method.invoke(socket, new Integer(size));
      }
      catch (Throwable e) {}
    }
  }

  public static int ageInDays(File file)
  {
    long time = file.lastModified();

    return time > 0 ? (int) ((System.currentTimeMillis() - time) / (1000 * 60 * 60 * 24)) : -1;
  }

  /**
   *	@return x rounded towards zero to a multiple of mask
   */
  public static long align(long x, long mask)
  {
    return (x / mask) * mask;
  }

  /**
   *	@return a String, constructed from bytes
   */
  public static String btos(byte[] bytes)
  {
    String str = null;

    if (bytes != null)
    {
      //---
      //--- Only the low-order 8-bits of each character are copied
      //--- Later versions of String() can take the CharSet as a parameter
      //---
      str = new String(bytes, 0);
    }

    return str;
  }

  /**
   *	@return true if a and b have the same number of bytes, and whose values are identical
   */
  public static boolean compare(byte[] a, byte[] b)
  {
    boolean ok = false;

    if (a.length == b.length)
    {
      ok = true;

      for (int i = 0; i < a.length; i++)
        if (a[i] != b[i])
        {
          ok = false;
          break;
        }
    }

    return ok;
  }

  /*
   * Convert a Date object to a string in the form YYYYMMDDHHMMSS
   */
  public static String dateToString(Date expiry)
  {
    return new StringBuffer().append(expiry.getYear() + 1900).append(pad(expiry.getMonth() + 1)).append(pad(expiry.getDate())).append(pad(expiry.getHours())).append(pad(expiry.getMinutes())).append(pad(expiry.getSeconds())).toString();
  }

  private static String pad(int a)
  {
    return new StringBuffer(String.valueOf(a < 10 ? "0" : "")).append(a).toString();
  }

  public static String[] enc(String[] lines)
  {
    String[] encLines = null;

    if (lines != null)
    {
      encLines = new String[lines.length];

      for (int i = 0; i < lines.length; i++)
      {
        encLines[i] = enc(lines[i]);
      }
    }

    return encLines;
  }

  /*
   * Encrypt the specified text file
   */
  public static void enc(String fname, String fname2, char commentChar)
  {
    String[] lines = IO.readFileLines(fname);

    String[] lines2 = stripComments(lines, commentChar);

    lines2 = trim(lines2);

    IO.writeFileLines(fname2, enc(lines2));
  }

  /*
   * Encrypt a single string
   */
  public static String enc(String lineIn)
  {
    String lineOut = null;

    if (lineIn != null)
    {
      char[] line = lineIn.toCharArray();
      int length = line.length;
      char[] lineX = new char[length + 2];
      int r = getN(length);
      lineX[0] = 130;
      lineX[1] = (char) r; // Store the random no

      int t = r;
      int p = getP(r);
      int ofs;

      for (int i = 0; i < length; i++)
      {
        ofs = (t + p) % length;
        lineX[2 + i] = (char) ((line[ofs] + ((ofs + p) / 257) % 27) & 0xff);
        t = ofs;
      }

      lineOut = length > 0 ? new String(lineX) : "";
    }

    return lineOut;
  }

  public static String[] dec(String[] lines)
  { // Old style encryption
    String[] decLines = null;

    if (lines != null)
    {
      decLines = new String[lines.length];

      for (int i = 0; i < lines.length; i++)
      {
        decLines[i] = dec(lines[i]);
      }
    }

    return decLines;
  }

  public static String dec(String lineIn)
  {
    String lineOut = null;

    if (lineIn != null)
    {
      char[] lineX = lineIn.toCharArray();
      int checkLen = lineX.length;

      if (checkLen > 1 && lineX[0] == 130)
      {
        int r = lineX[1]; // Retrieve the random no
        int length = lineX.length - 2;
        char[] line = new char[length];
        int t, p, ofs;
        t = r;
        p = getP(r);

        for (int i = 0; i < length; i++)
        {
          ofs = (t + p) % length;
          line[ofs] = (char) ((lineX[2 + i] - ((ofs + p) / 257) % 27) & 0xff);
          t = ofs;
        }

        lineOut = new String(line);
      }
      else
      {
        System.out.println(" U.dec not encrypted line " + lineIn + " length=" + checkLen);
        lineOut = lineIn;
      }
    }

    return lineOut;
  }

  /*
   * Draw a multi-line string
   */
  public static void drawString(Graphics g, String str, int x, int y)
  {
    int hFont = g.getFontMetrics().getHeight();
    StringTokenizer st = new StringTokenizer(str, "\r\n", true);

    while (st.hasMoreTokens())
    {
      String s = st.nextToken();

      if (s.equals("\n"))
      {
        y += hFont;
      }
      else
      {
        g.drawString(s, x, y);
      }
    }
  }

  public static void gradientFill(Graphics g, int x, int y, int w, int h, Color one, Color two)
  {
    float f;

    for (int i = 0; i < h; i++)
    {
      f = (float) i / (float) h;

      g.setColor(new Color(mid(one.getRed(), two.getRed(), f), mid(one.getGreen(), two.getGreen(), f), mid(one.getBlue(),
        two.getBlue(), f)));

      g.drawLine(x, y + i, x + w, y + i);
    }
  }

  public static void horzGradientFill(Graphics g, int x, int y, int w, int h, Color one, Color two)
  {
    float f;

    for (int i = 0; i < w; i++)
    {
      f = (float) i / (float) w;

      g.setColor(new Color(mid(one.getRed(), two.getRed(), f), mid(one.getGreen(), two.getGreen(), f), mid(one.getBlue(),
        two.getBlue(), f)));

      g.drawLine(x + i, y, x + i, y + h);
    }
  }

  private static int mid(int x, int y, float f)
  {
    return (int) (x + y * f - x * f);
  }

  /*
   * Output strings in an indexed list
   */
  private static Lock g_dumplock = new Lock();

  public static void dump(String[] strs)
  {
    synchronized (g_dumplock)
    {
      System.out.println("---");

      for (int i = 0; i < strs.length; i++)
      {
        System.out.println(String.valueOf(i) + ":" + strs[i]);
      }
    }
  }

  /*
   * Find a string within an array (Case-sensitive) Returns off if no match found
   */
  public static int find(String[] str, String find, int off)
  {
    int k = off;

    int len = str != null && find != null ? str.length : 0;

    for (int i = 0; i < len; i++)
    {
      if (str[i] != null && str[i].equals(find))
      {
        k = i;
        break;
      }
    }

    return k;
  }

  public static void gbAdd(Container parent, Object comp, int x, int y, String flags)
  {
    MyGridBagConstraints c = new MyGridBagConstraints(x, y, flags);
    Component c2;

    if (comp instanceof Component)
    {
      c2 = (Component) comp;
    }
    else
    {
      c2 = new MyLabel(comp.toString());
    }

    parent.add(c2);

    try
    {
      ((GridBagLayout) parent.getLayout()).setConstraints(c2, c);
    }
    catch (Exception e)
    {
      System.out.println("gbAdd setConstraints failed: " + e);
    }
  }

  public static void centreMe(Window w)
  {
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    w.move(d.width / 2 - w.size().width / 2, d.height / 2 - w.size().height / 2);
  }

  public static long getEID()
  {
    long EID = 0;
    Process process;

    try
    {
      String cmd = "ipconfig /all";

      process = Runtime.getRuntime().exec(cmd);
      DataInputStream in = new DataInputStream(process.getInputStream());

      String line;

      while ((line = in.readLine()) != null)
      {
        StringTokenizer st = new StringTokenizer(line, "\r\n ");

        while (st.hasMoreTokens())
        {
          String s = st.nextToken();

          if (s.length() == 17 && s.charAt(2) == '-' && s.charAt(5) == '-' && s.charAt(8) == '-' && s.charAt(11) == '-'
            && s.charAt(14) == '-')
          {
            long l = 0;
            String mac = new StringBuffer().append(s.substring(0, 2)).append(s.substring(3, 5)).append(
              s.substring(6, 8)).append(s.substring(9, 11)).append(s.substring(12, 14)).append(s.substring(15, 17)).toString();

            if (-1 == mac.indexOf("44455354")) // Skip addresses containing 44-45-53-54
            {
              try
              {
                l = Long.parseLong(mac, 16);
              }
              catch (Exception e)
              {
              }

              if (l != 0 && (l & 0xffff) != 0) // Exclude addresses whose low 16 bits are zero
              {
                if (EID == 0 || l < EID) // Keep least value
                {
                  EID = l;
                }
              }
            }
          }
        }
      }

      process.destroy();
    }
    catch (Exception e)
    {
    }

    return EID;
  }

  public static Image getImage(File file)
  {
    return getImage(file.toString());
  }

  public static Image getImage(String fileStr)
  {
    Image image = null;

    try
    {
      image = Toolkit.getDefaultToolkit().getImage(fileStr);
    }
    catch (Exception e)
    {
    }

    return image;
  }

  /*
   * Construct a random no for encryption purposes
   */
  private static int getN(int k)
  {
    if (k > 2)
    {
      for (int i = 0; i < 100; i++)
      {
        int r = getR();
        int p = getP(r);
        int m = p % k;

        if (m > 2 && (k - m) > 2)
        {
          return r;
        }
      }
    }

    return getR();
  }

  /*
   * Retrieve a step value from the table, indexed by r
   */
  private static int getP(int r)
  {
    return g_p[r % g_p.length];
  }

  /*
   * Retrieve a random number (inclusive) between 33 and 121
   */
  private static final int getR()
  {
    return 33 + (int) (g_r.nextDouble() * 89);
  }

  /*
   * @return a String of N spaces
   */
  public static String getSpaces(int n)
  {
    return makeString(' ', n);
  }

  private static void heapify(String[] a, int[] b, int h, int len)
  {
    int top = b[h];
    int k = h;
    int k2;

    while (true)
    {
      k2 = 2 * k + 1;

      if (k2 >= len)
      {
        break;
      }

      if (k2 + 1 < len && a[b[k2 + 1]].compareTo(a[b[k2]]) > 0)
      {
        k2++;
      }

      if (a[b[k2]].compareTo(a[top]) <= 0)
      {
        break;
      }

      b[k] = b[k2];
      k = k2;
    }

    b[k] = top;
  }

  //---
  //--- 'Identity' map
  //---
  public static int[] imap(int n)
  {
    int[] imap = new int[n];

    for (int i = 0; i < imap.length; i++)
      imap[i] = i;

    return imap;
  }

  /**
   * Check whether a string contains numbers and letters
   * Hyphen is also accepted
   */
  public static boolean isStringAlphaNumeric(String str)
  {
    boolean isOk = false;

    if (str != null && str.length() >= 1)
    {
      str = str.trim().toLowerCase();
      isOk = str.length() > 0;

      for (int i = 0; i < str.length(); i++)
      {
        char c = str.charAt(i);

        if (c != '-' && !Character.isLetter(c) && !Character.isDigit(c))
        {
          isOk = false;
          break;
        }
      }
    }

    return isOk;
  }

  /**
   * Check whether a string contains numbers and letters
   * Also period,underscore/dash are accepted
   */
  public static boolean isStringAlphaNumericAndDots(String str)
  {
    boolean isOk = false;

    if (str != null && str.length() >= 1)
    {
      str = str.trim().toLowerCase();
      isOk = str.length() > 0;

      for (int i = 0; i < str.length(); i++)
      {
        char c = str.charAt(i);

        if (c != '.' && c != '_' && c != '-' && !Character.isLetter(c) && !Character.isDigit(c))
        {
          isOk = false;
          break;
        }
      }
    }

    return isOk;
  }

  /**
   * Check whether a string contains just numbers
   */
  public static boolean isStringNumeric(String str)
  {
    boolean isOk = false;

    if (str != null && str.length() >= 1)
    {
      str = str.trim().toLowerCase();
      isOk = str.length() > 0;

      for (int i = 0; i < str.length(); i++)
      {
        char c = str.charAt(i);

        if (!Character.isDigit(c))
        {
          isOk = false;
          break;
        }
      }
    }

    return isOk;
  }

  /**
   * Check whether a string contains just numbers AND ALSO periods
   */
  public static boolean isStringNumericAndDots(String str)
  {
    boolean isOk = false;

    if (str != null && str.length() >= 1)
    {
      str = str.trim().toLowerCase();
      isOk = str.length() > 0;

      for (int i = 0; i < str.length(); i++)
      {
        char c = str.charAt(i);

        if (!Character.isDigit(c) && c != '.')
        {
          isOk = false;
          break;
        }
      }
    }

    return isOk;
  }

  private boolean isNumbers(TextField[] textFields)
  {
    boolean isOk = true;
    int cnt;
    TextField textField;
    String str;

    for (int i = 0; i < textFields.length; i++)
    {
      textField = textFields[i];
      cnt = -1;

      try
      {
        str = textField.getText().trim();
        cnt = Integer.parseInt(str);
      }
      catch (Exception e) {}

      if (cnt < 0)
      {
        textField.requestFocus();
        textField.selectAll();
        isOk = false;
      }
    }

    return isOk;
  }

  public static boolean isNumIn(String s, long lo, long hi)
  {
    try
    {
      long i = Long.parseLong(s);

      if (i >= lo && i <= hi)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /*
   * Indirect Heapsort non-recursive version which finds the
   * sorted positions of the elemens in A[] by modifying
   * just the index array indexA[]. indexA[] is an array in
   * which each element represents the index of the corresponding
   * element in A[]. Thus, -
   * A[] = { e0, e1, e2 .... en },
   * indexA[] = { 0, 1, 2, .... n }
   *
   * After the sort these will become
   * A[] = { e0, e1, e2 .... en },
   * indexA[] = { s0, s1, s2, .... sn }
   *
   * where si gives the index in A[] of the ith element in
   * so that it is in sorted order, e.g., if
   * indexA = { 4, 1, 3, 5, 2 }, then A[] = { e4, e1, e3, e5, e2 }
   *
   */

  public static int[] isort(String[] A)
  {
    return isort(A, imap(A.length));
  }

  public static int[] isort(String[] A, int[] indexA)
  {
    int i, t;
    int len = indexA.length;

    if (len > 1)
    {
      for (i = len / 2; i >= 0; i--)
      {
        heapify(A, indexA, i, len);
      }

      for (i = len - 1; i > 0; i--)
      {
        t = indexA[i];
        indexA[i] = indexA[0];
        indexA[0] = t;
        heapify(A, indexA, 0, i);
      }
    }

    return indexA;
  }

  /*
   * Return the Java VM vendor name, up to any comma,
   * with leading and trailing periods removed
   */
  public static String javaVendor()
  {
    String vendor = System.getProperty("java.vendor");

    int i = vendor.indexOf(',');
    if (i > 0)
    {
      vendor = vendor.substring(0, i);
    }

    return trim(vendor, '.');
  }

  /**
   * Create a byte array containing a given number of random bytes
   *
   * @param len
   *          The number of required bytes
   *
   * @return An array of random bytes
   */
  public static byte[] makeRandom(int len)
  {
    byte[] rand = new byte[len];

    SecureRandom x = new SecureRandom();

    x.nextBytes(rand);

    return rand;
  }

  /*
   * @return a string containing c repeated n times
   */
  public static String makeString(char c, int n)
  {
    if (n > 0)
    {
      char[] x = new char[n];

      for (int i = 0; i < x.length; i++)
      {
        x[i] = c;
      }

      return new String(x);
    }
    else
    {
      return "";
    }
  }

  /**
   *  Convert an array of integers into a comma separated string
   *
   *@param  x  The array to convert
   *@return    The string
   */
  public static String makeTuple(int[] x)
  {
    String s = "";

    for (int i = 0; i < x.length; i++)
    {
      s += (i > 0 ? "," : "") + x[i];
    }

    return s;
  }

  /**
   * Reconstitute an integer array which was previously converted to a string
   *
   * @param s
   *          A comma separated representation of the array
   *
   * @return The reconstructed array, with -1 for unparsable entries
   */
  public static int[] makeTuple(String s)
  {
    int[] x = null;

    if (s != null)
    {
      StringTokenizer st = new StringTokenizer(s, ",");
      x = new int[st.countTokens()];

      for (int i = 0; i < x.length; i++)
      {
        try
        {
          x[i] = Integer.parseInt(st.nextToken());
        }
        catch (Exception e)
        {
          x[i] = -1;
        }
      }
    }

    return x;
  }

  public static String[] map(String[] A, int[] indexA)
  {
    String[] mapA = new String[A.length];

    for (int i = 0; i < mapA.length; i++)
    {
      mapA[i] = A[indexA[i]];
    }

    return mapA;
  }

  public static String mapWinExe(String s)
  {
    String fullname;
    String sysdir;

    fullname = null;
    sysdir = System.getProperty("com.ms.sysdir");

    if (sysdir != null)
    {
      File f = new File(sysdir, s);
      if (f.exists())
      {
        fullname = f.toString();
      }
    }

    if (fullname == null)
    {
      sysdir = System.getProperty("com.ms.windir");

      if (sysdir != null)
      {
        File f = new File(sysdir, s);
        if (f.exists())
        {
          fullname = f.toString();
        }
      }
    }

    return fullname == null ? s : fullname;
  }

  public static int nLettersInText(String text)
  {
    int n = 0;

    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')
      {
        n++;
      }
    }

    return n;
  }

  public static int nNumbersInText(String text)
  {
    int n = 0;

    for (int i = 0; i < text.length(); i++)
    {
      String s = text.substring(i, i + 1);
      int k = -1;

      try
      {
        k = Integer.parseInt(s);
        n++;
      }
      catch (Exception e) {}
    }

    return n;
  }

  public static void notify(Object o)
  {
    Thread t = Thread.currentThread();
    String s = t.getName();
    t.setName(s + " [notify]");

    try
    {
      o.notify();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    t.setName(s);
  }

  public static void notifyAll(Object o)
  {
    Thread t = Thread.currentThread();
    String s = t.getName();
    t.setName(s + " [notifyall]");

    try
    {
      o.notifyAll();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    t.setName(s);
  }

  /**
   *	Parse the characters as a decimal integer. No checking for overflow.
   */
  public static int parseInt(char[] x, int offset, int length)
  {
    int n = 0;

    for (int i = 0; i < length; i++)
    {
      char d = x[offset + i];

      if (d < '0' || d > '9')
        throw new IllegalArgumentException();

      n *= 10;
      n += d - '0';
    }

    return n;
  }

  /**
   * Convert a String to an integer without throwing an exception
   *
   * @param a
   *          The String to convert
   *
   * @param def
   *          Default value
   *
   * @return The converted value or the default
   */
  public static int parseInt(String a, int def)
  {
    return parseInt(a, def, 10);
  }

  public static int parseInt(String a, int def, int radix)
  {
    try
    {
      def = Integer.parseInt(a, radix);
    }
    catch (Exception e)
    {
    }

    return def;
  }

  /*
   * Convert a String to an floating point value
   */
  public static float parseFloat(String a, float def)
  {
    try
    {
      def = Float.valueOf(a).floatValue();
    }
    catch (Exception e)
    {
    }

    return def;
  }

  /*
   * Convert a String to an floating point value
   */
  public static double parseDouble(String a, double def)
  {
    try
    {
      def = Double.valueOf(a).doubleValue();
    }
    catch (Exception e)
    {
    }

    return def;
  }

  /*
   * Convert a String to an long value
   */
  public static long parseLong(String a, long def)
  {
    try
    {
      def = Long.parseLong(a);
    }
    catch (Exception e)
    {
    }

    return def;
  }

  /** Strip a specified character from a string
   *
   * @param s String input
   *
   * @param x Character to delete
   *
   * @return The modified string
   */
  public static String removeChar(String s, char x)
  {
    char[] ca = s.toCharArray();
    int i, j;

    for (i = j = 0; i < ca.length; i++)
    {
      if (ca[i] != x)
      {
        ca[j++] = ca[i];
      }
    }

    return (new String(ca, 0, j));
  }

  /**
   * Copy the contents of a vector into a (supplied) array
   *
   * @param a The vector
   * @param x The array, which must hold at least as many elements as the vector
   *
   * @return  The modified array
   */
  public static Object[] render(Vector a, Object[] x)
  {
    synchronized (a)
    {
      int n = a.size();

      for (int i = 0; i < n; i++)
      {
        x[i] = a.elementAt(i);
      }
    }

    return x;
  }

  public static Object[] render(Vector a, Class c)
  {
    synchronized (a)
    {
      return render(a, (Object[]) Array.newInstance(c, a.size()));
    }
  }

  /**
   * Clean up a string, replacing all characters that are not present in the supplied
   * character set
   *
   * @param s       Text to clean
   *
   * @param truth   Allowed character set
   *
   * @param replace Replacement string
   *
   * @return        The cleaned string
   *
   */
  public static String cleanWithTruthset(String s, String truth, String replace)
  {
    String s2 = replace;

    if (s != null && s.length() >= 1)
    {
      s2 = s;

      for (int i = 0; i < s2.length(); i++)
      {
        char c = s2.charAt(i);
        boolean keep = true;

        for (int j = 0; j < truth.length() && keep; j++)
        {
          if (c == truth.charAt(j))
          {
            keep = false;
          }
        }

        if (keep)
        {
          s2 = s2.substring(0, i) + replace + s2.substring(i + 1, s2.length());
          i += replace.length() - 1;
        }
      }
    }

    return s2;
  }

  public static String replace(String s, String find, String replace)
  {
    for (int i = 0; i < s.length(); i += replace.length())
    {
      i = s.indexOf(find, i);
      if (i < 0)
      {
        break;
      }
      s = s.substring(0, i) + replace + s.substring(i + find.length());
    }

    return s;
  }

  public static float[][] resize(float[][] a, int w, int h)
  {
    float[][] b = new float[w][h];
    for (int i = 0; i < Math.min(a.length, w); i++)
      System.arraycopy(a[i], 0, b[i], 0, Math.min(a[i].length, h));
    return b;
  }

  public static double[] resize(double[] a, int w)
  {
    double[] b = new double[w];
    System.arraycopy(a, 0, b, 0, Math.min(a.length, w));
    return b;
  }

  public static float[] resize(float[] a, int w)
  {
    float[] b = new float[w];
    System.arraycopy(a, 0, b, 0, Math.min(a.length, w));
    return b;
  }

  public static int[] resize(int[] a, int w)
  {
    int[] b = new int[w];
    System.arraycopy(a, 0, b, 0, Math.min(a.length, w));
    return b;
  }

  public static long[] resize(long[] a, int w)
  {
    long[] b = new long[w];
    System.arraycopy(a, 0, b, 0, Math.min(a.length, w));
    return b;
  }

  public static String[] resize(String[] a, int w)
  {
    String[] b = new String[w];
    System.arraycopy(a, 0, b, 0, Math.min(a.length, w));
    return b;
  }

  public static Object[] resize(Object[] a, int w)
  {
    Object[] b = (Object[]) Array.newInstance(a.getClass().getComponentType(), w);
    System.arraycopy(a, 0, b, 0, Math.min(a.length, w));
    return b;
  }

  public static Object[] addToArray(Object[] a1, Object[] a2)
  {
    Object[] a = a1; // Default, just return the original array

    if (a2 != null && a1 != null && a2.length > 0)
    {
      a = resize(a1, a1.length + a2.length);
      System.arraycopy(a2, 0, a, a1.length, a2.length);
    }

    return a;
  }

  public static String[] addToArray(String[] a1, String[] a2)
  {
    String[] a = a1; // Default, just return the original array

    if (a2 != null && a1 != null && a2.length > 0)
    {
      a = resize(a1, a1.length + a2.length);
      System.arraycopy(a2, 0, a, a1.length, a2.length);
    }

    return a;
  }

  public static String sfill(String s, int k)
  {
    return new StringBuffer(String.valueOf(makeString(' ', k - s.length()))).append(s).toString();
  }

  public static String sfillR(String s, int k)
  {
    return new StringBuffer(String.valueOf(s)).append(makeString(' ', k - s.length())).toString();
  }

  public static void sleep(long n)
  {
    try
    {
      Thread.sleep(n);
    }
    catch (Exception e)
    {
    }
  }

  public static String[] sort(String[] A)
  {
    return map(A, isort(A));
  }

  public static String[] sortArray(String[] A)
  {
    return sortArray(A, isort(A));
  }

  public static String[] sortArray(String[] A, int[] indexA)
  {
    String[] newA = new String[indexA.length];

    for (int i = 0; i < indexA.length; i++)
    {
      newA[i] = A[indexA[i]];
    }

    return newA;
  }

  /**
   * Convert a string to a byte array
   *
   * @param s The String
   *
   * @return pDef a byte array
   */
  public static byte[] stob(String s)
  {
    if (s != null)
    {
      byte[] pDef = new byte[s.length()];
      s.getBytes(0, pDef.length, pDef, 0);
      return pDef;
    }
    else
    {
      return null;
    }
  }

  public static Date stringToDate(String s)
  {
    Date expiry = new Date();
    expiry.setYear(Integer.parseInt(s.substring(0, 4)) - 1900);
    expiry.setMonth(Integer.parseInt(s.substring(4, 6)) - 1);
    expiry.setDate(Integer.parseInt(s.substring(6, 8)));
    expiry.setHours(Integer.parseInt(s.substring(8, 10)));
    expiry.setMinutes(Integer.parseInt(s.substring(10, 12)));
    expiry.setSeconds(Integer.parseInt(s.substring(12, 14)));
    return expiry;
  }

  public static String toTimeInterval(long m)
  {
    String s;
    int sec, min, hr, day;

    if (m < 1000)
    {
      s = "<lt>1 second";
    }
    else
    {
      sec = (int) ((m / 1000) % 60);
      min = (int) ((m / (1000 * 60)) % 60);
      hr = (int) ((m / (1000 * 60 * 60)) % 24);
      day = (int) (m / (1000 * 60 * 60 * 24));

      s = new StringBuffer().append(day > 0 ? String.valueOf(day) + " day" + plural(day) + " " : "").append(
        hr > 0 ? String.valueOf(hr) + " hour" + plural(hr) + " " : "").append(
        min > 0 ? String.valueOf(min) + " minute" + plural(min) + " " : "").append(
        sec > 0 ? String.valueOf(sec) + " second" + plural(sec) + " " : "").toString();
    }

    return s;
  }

  private static String plural(int n)
  {
    return n == 1 ? "" : "s";
  }

  /**
   *
   * @return String containing all characters prior to parameter 'c'
   */
  public static String stripComment(String str, char c)
  {
    if (str != null)
    { // Remove comment part of line
      int ix = str.indexOf(c);
      if (ix >= 0)
      {
        str = str.substring(0, ix);
      }
    }

    return str;
  }

  public static String[] stripComments(String[] lines, char c)
  {
    String[] lines2 = null;

    if (lines != null)
    {
      lines2 = new String[lines.length];

      for (int i = 0; i < lines.length; i++)
      {
        lines2[i] = stripComment(lines[i], c);
      }
    }

    return lines2;
  }

  /*
   * Convert a string to a byte array
   */

  public static byte[] toByteArray(String str)
  {
    int len = str.length();
    byte[] bytes = new byte[len];
    str.getBytes(0, len, bytes, 0);
    return bytes;
  }

  private static String[] DAYS = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
  private static String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

  public static String toGMT(Date date)
  {
    Date gmt = new Date(date.getTime() + date.getTimezoneOffset() * 60000);

    return new StringBuffer(String.valueOf(DAYS[gmt.getDay()])).append(", ").append(zfill(gmt.getDate(), 2)).append(
      " ").append(MONTHS[gmt.getMonth()]).append(" ").append(1900 + gmt.getYear()).append(" ").append(
      zfill(gmt.getHours(), 2)).append(":").append(zfill(gmt.getMinutes(), 2)).append(":").append(
      zfill(gmt.getSeconds(), 2)).append(" GMT").toString();
  }

  public static String toShortDate(Date date)
  {
    return new StringBuffer().append(date.getDate()).append(" ").append(MONTHS[date.getMonth()]).append(" ").append(
      date.getYear() + 1900).toString();
  }

  public static String[] toLowerCase(String[] strArray)
  {
    String[] cln = null;

    if (strArray != null)
    {
      int n = strArray.length;
      cln = new String[n];

      for (int i = 0; i < n; i++)
      {
        cln[i] = toLowerCase(strArray[i]);
      }
    }

    return cln;
  }

  public static String toLowerCase(String str)
  {
    String s2 = str.toLowerCase();
    return s2.equals(str) ? str : s2;
  }

  public static String toString(String[] str)
  {
    StringBuffer s = new StringBuffer();

    for (int i = 0; i < str.length; i++)
    {
      s.append(new StringBuffer(String.valueOf(str[i])).append("\n").toString());
    }

    return s.toString();
  }

  public static String[] toStrings(String s, String tokens)
  {
    MyVector vec = new MyVector();

    if (s != null)
    {
      StringTokenizer st = new StringTokenizer(s, tokens);

      while (st.hasMoreTokens())
      {
        vec.add(st.nextToken());
      }
    }

    return vec.toStrings();
  }

  /*
   *  Trim the leading and trailing whitespace off of an array of strings
   */
  public static String[] trim(String[] str)
  {
    String[] trim = null;

    if (str != null)
    {
      trim = new String[str.length];

      for (int i = 0; i < str.length; i++)
      {
        trim[i] = str[i].trim();
      }
    }

    return trim;
  }

  /*
   * Remove leading and trailing instances of a character
   */
  public static String trim(String s, char c)
  {
    int s1 = 0;
    int s2 = s.length();

    while (s1 < s2 && s.charAt(s1) == c)
    {
      s1++;
    }

    while (s1 < s2 && s.charAt(s2 - 1) == c)
    {
      s2--;
    }

    if (s1 <= 0 && s2 >= s.length())
    {
      return s;
    }
    else
    {
      return s.substring(s1, s2);
    }
  }

  /*
   * @return the memory in use by JVM
   */
  public static long usedMemory()
  {
    Runtime r = Runtime.getRuntime();
    r.gc();
    return r.totalMemory() - r.freeMemory();
  }

  public static void wait(Object o, long delay)
  {
    wait(o, delay, "wait");
  }

  public static void wait(Object o, long delay, String id)
  {
    if (delay > 0)
    {
      Thread t = Thread.currentThread();
      String s = t.getName();
      t.setName(s + " " + id + "[" + delay + "->" + (System.currentTimeMillis() + delay) + "]");

      try
      {
        o.wait(delay);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      t.setName(s);
    }
  }

  public static void wait(Thread t)
  {
    if (t != null)
    {
      try
      {
        t.join();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  public static void wait(Thread t, long millis)
  {
    if (t != null)
    {
      try
      {
        t.join(millis);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /*
   * Stringify
   */

  public static String yyyymmddhhmmss(long date)
  {
    Date d = new Date(date);
    int year = 1900 + d.getYear();
    int month = 1 + d.getMonth();
    String day = zfill(d.getDate(), 2);
    String hr = zfill(d.getHours(), 2);
    String min = zfill(d.getMinutes(), 2);
    String sec = zfill(d.getSeconds(), 2);

    return new StringBuffer().append(year).append("/").append(zfill(month, 2)).append("/").append(day).append(" ").append(
      hr).append(":").append(min).append(":").append(sec).toString();
  }

  /** Zero fill a no as a string
   *
   * @param n Input value to be rendered
   *
   * @param k String length
   *
   * @return Zero filled string
   *
   */
  public static String zfill(long n, int k)
  {
    return zfill(Long.toString(n), k);
  }

  public static String zfill(String str, int k)
  {
    return new StringBuffer(String.valueOf(makeString('0', k - str.length()))).append(str).toString();
  }

  /*
   * Time Support
   */
  public static long endTime() // Return the end of a 1 ms interval
  {
    long t0 = time();
    long t1, t2;

    // Skip forward to next ms interval
    int ticksToWait = 0; // No-op ticks to align to next ms interval
    t1 = t0;

    while ((t1 = time()) == t0)
    {
      ticksToWait++;
    }
    ;

    // Use the 2nd interval to calibrate how many no-op ticks occur in 1ms
    int ticksPer1msInterval = 0;

    while ((t2 = time()) == t1)
    {
      ticksPer1msInterval++; // Count no-op's per ms interval
    }
    ;

    int intervalRatio = (int) (t1 - t0);
    int calibRatio = (int) (t2 - t1);

    if (intervalRatio > 0 && calibRatio > 0)
    {
      int calibFactor = intervalRatio * ticksPer1msInterval / calibRatio;

      if (calibFactor > 0)
      {
        intervalRatio = Math.min(intervalRatio, ticksToWait * intervalRatio / calibFactor);
        t0 = t1 - intervalRatio;
      }
    }

    return t0;
  }

  /*
   * Synchronize to Timer Tick
   * (Busy waiting)
   */
  public static long syncTime()
  {
    long t0 = time();
    long t1;

    while ((t1 = time()) == t0)
    {
      ;
    }

    return t1;
  }

  //---
  //--- Use System.nanoTime() when available
  //---
  public static long time()
  {
    return g_nanoBase != 0 ? g_timeBase + (nanoTime() - g_nanoBase) / 1000000 : System.currentTimeMillis();
  }

  private static String TX(String s)
  {
    return s;
  }

  private static void timeSetup()
  {
    try
    {
      Class cls = systemClass;

      if (cls == null)
      {
        try
        {
          cls = Class.forName("java.lang.System");
        }
        catch (ClassNotFoundException x)
        {
          throw new NoClassDefFoundError(x.getMessage());
        }

        systemClass = cls;
      }

      g_getNanosTime = cls.getMethod(TX("nanoTime"), new Class[0]);
    }
    catch (Throwable t)
    {
      //---
      //--- Ignore. nanoTime() is not available
      //---
    }

    long t, t2;

    t = time();
    while ((t2 = time()) == t) ;

    g_nanoBase = nanoTime();
    g_timeBase = t2;
  }

  private static long nanoTime()
  {
    if (g_getNanosTime != null)
    {
      try
      {
        Long n = (Long) g_getNanosTime.invoke(null, new Object[0]);
        return n.longValue();
      }
      catch (Throwable t)
      {
        //---
        //--- Ignore - time() falls back to System.currentTimeMillis()
        //---
      }
    }

    return 0;
  }

  private static Class systemClass;
}

package priravik.server;

import com.pelvetro.crypt.SHA;
import com.pelvetro.util.Base64VW;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A number of general-purpose utility functions for this app.
 */
public class Util
{
    // The filesystem seperator char.
    public static final String sep = System.getProperty ("file.separator");

////////////////////////////////////////////////////////////////////////////////////////////////////
// Return the name of the local machine, or "[Unknown]" if it can't be determined.              ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String getLocalMachineName ()
    {
        String localMachineName = null;
        try
        {
            localMachineName = InetAddress.getLocalHost ().getHostName();
        } catch (Exception e) {}
        return (localMachineName == null) ? "[Unknown]" : localMachineName;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Return the hash to use for an id in this app.                                                ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String makeNewId ()
    {
        return SHA.compute ("up" + new Object().hashCode() + "down" + System.currentTimeMillis() +
         "strange" + Math.random() + "charm").substring (0, 10);
         // Should we sync on this and/or use a counter to keep it unique?
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Encode and decode a string.                                                                  ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String enc (String s)
    {
        return Base64VW.encode (s.getBytes());
    }

    public static String dec (String s)
    {
        return new String (Base64VW.decode (s));
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Encode and decode a string.                                                                  ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String encToHex (String str)
    {
        final String key = "electron/muon\\tau|Ths5a73nut7n000typs";
        byte[] key2 = key.getBytes();

        byte[] b = str.getBytes();
        StringBuffer hexString = new StringBuffer();

        for (int i = 0; i < b.length; i++)
        {
            String x = Integer.toString (b[i] ^ key2[i % key2.length], 16).toUpperCase();
            hexString.append ((x.length() < 2) ? "0" : "").append (x);
        }
        String hexString2 = hexString.toString();

        return SHA.compute (hexString2).substring (0, 10).toUpperCase() + hexString2;
    }

    public static String decFromHex (String str)
    {
        // Get and strip off checksum.
        if (str.length() < 10)
            return null;
        String crc = str.substring (0, 10);
        str = str.substring (10);

        // Make sure it's correct.
        if (!SHA.compute (str).substring (0, 10).toUpperCase().equals (crc))
            return null;

        // Convert hex to Ascii string.
        final String key = "electron/muon\\tau|Ths5a73nut7n000typs";
        byte[] key2 = key.getBytes();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < str.length(); i++)
        {
            short c = -1;
            try
            {
                c = Short.parseShort (str.substring (i * 2, i * 2 + 2), 16);
                c ^= (short) key2[i % key2.length];
            } catch (Exception e) {c = -1;}

            if (c >= 0)
                buf.append ((char) c);
        }

        // Return String representation.
        return buf.toString();
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Write a long out to a byte array.                                                            ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static byte[] longToByteArray (long l)
    {
        byte[] b = new byte[8];
        b[7] = (byte) (l & 0xFF);
        b[6] = (byte) ((l >> 8) & 0xFF);
        b[5] = (byte) ((l >> 16) & 0xFF);
        b[4] = (byte) ((l >> 24) & 0xFF);
        b[3] = (byte) ((l >> 32) & 0xFF);
        b[2] = (byte) ((l >> 40) & 0xFF);
        b[1] = (byte) ((l >> 48) & 0xFF);
        b[0] = (byte) ((l >> 56) & 0xFF);
        return b;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Compress or uncompress a byte array.                                                         ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static byte[] compress (byte[] b)
    {
        return compress (b, 0, b.length);
    }

    public static byte[] compress (byte[] b, int offset, int length)
    {
        GZIPOutputStream gout = null;
        try
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            gout = new GZIPOutputStream (bout);
            gout.write (b, offset, length);
            gout.flush();
            gout.finish();
            return bout.toByteArray();
        } catch (Exception e) {}
        finally
        {
            try {gout.close();} catch (Exception e2) {}
        }
        return null;
    }

    public static byte[] decompress (byte[] b)
    {
        return decompress (b, 0, b.length);
    }

    public static byte[] decompress (byte[] b, int offset, int length)
    {
        GZIPInputStream gin = null;
        try
        {
            byte[] result = new byte[length];
            ByteArrayInputStream bin = new ByteArrayInputStream (b, offset, length);
            int bOffset = 0;
            gin = new GZIPInputStream (bin);
            while (gin.available() > 0)
            {
                if (bOffset >= result.length)
                {
                    // Resize the array.
                    byte[] bNew = new byte[result.length * 2];
                    System.arraycopy (result, 0, bNew, 0, result.length);
                    result = bNew;
                }
                int read = gin.read (result, bOffset, result.length - bOffset);
                if (read < 0)
                    break; // read may return 0 for quite a while.
                bOffset += read;
            }
            // Now resize "result" to only the decompressed data and return it.
            byte[] result2 = new byte[bOffset];
            System.arraycopy (result, 0, result2, 0, result2.length);
            return result2;

        } catch (Exception e)
        {
            Boot.appLog ("Util.decompress exception:" + e.getMessage());
        }
        finally
        {
            try {gin.close();} catch (Exception e2) {}
        }
        return null;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Copy the contents of the specified zip file to the specified output stream.                   ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static void addZipContents (ZipOutputStream zout, File zipFile)
    {
        // Get hashtable of filenames to their uncompressed sizes.
        // Note that (Sun) Java's ZipEntry.getSize method does not return the uncompressed size for
        // stored zip entries encoded using the "deflated" algorithm until the entry is fully read.
        // To work round this, read the entire zip file in using ZipFile to find out the
        // uncompressed sizes for each file.
        Hashtable fileSizes = new Hashtable();
        ZipFile z = null;
        try
        {
            z = new ZipFile (zipFile);
            for (Enumeration e = z.entries(); e.hasMoreElements();)
            {
                ZipEntry ze = (ZipEntry) e.nextElement();
                fileSizes.put (ze.getName(), new Integer ((int) ze.getSize()));
            }
        } catch (Exception e) {}
        finally
        {
            try {z.close();} catch (Exception e2) {}
        }

        // Copy through the zipFile...
        ZipInputStream zin = null;
        try
        {
            zin = new ZipInputStream (new FileInputStream (zipFile));
            for (ZipEntry ze = null; (ze = zin.getNextEntry()) != null;)
            {
                if ("meta-inf/manifest.mf".equals (ze.getName().toLowerCase()))
                    continue; // Discard the manifest.
                if (ze.isDirectory())
                    continue; // Zip entries de-facto become the dirs they need to be.

                // Find the size of zipped zipped file contents entry.
                // Replace -1 values with values from fileSizes.
                // If still -1 then skip.
                int size = (int) ze.getSize();
                if (size < 0)
                    try {size = ((Integer) fileSizes.get (ze.getName())).intValue();} catch (Exception e) {}
                if (size < 0)
                    continue;

                // Write entry to output stream.
                ze.setCompressedSize (-1);
                zout.putNextEntry (ze);
                for (int i = 0, b = 0; (b = zin.read()) != -1 && i < size; i++)
                    zout.write (b);
            }
        } catch (Exception e) {}
        finally
        {
            try {zin.close();} catch (Exception e2) {}
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Convert a String containing web-safe code.                                                   ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String webStringToUnicode (String s)
    {
        int i = 0;
        StringBuffer b = new StringBuffer();
        int len = s.length();

        while (true)
        {
            // Find the next '&#'.
            int j = s.indexOf ("&#", i);
            if (j < 0)
                break; // Nope! So break out of loop.

            // Append the string up to now.
            b.append (s.substring (i, j));
            i = j; // i is now on '&'.
            boolean hex = false; // Do the numbers that follow '&#' refer to a decimal or hex digit?
            if (i + 2 < len && s.charAt (i + 2) == 'x') // Hex?
            {
                // Step onto 'x'.
                hex = true;
                i++;
            }

            // Parse the next code or fail.
            char ch = 0;
            try
            {
                int k = i + 2;
                while (k < len && Character.digit (s.charAt (k), hex ? 16 : 10) >= 0)
                    k++;
                ch = (char) Integer.parseInt (s.substring (i + 2, k), hex ? 16 : 10);

                // Valid code? Add char & skip past code.
                if (ch > 0)
                {
                    b.append (ch);
                    i = k; // To past the end digit.
                    if (len > i && s.charAt (i) == ';')
                        i++; // Past the semi-colon, if there.
                }
            } catch (Exception e) {}

            // Invalid code? Add existing char & skip one.
            if (ch <= 0)
            {
                if (hex)
                    i--; // Back onto '&'.
                b.append (s.charAt (i));
                i++;
            }
        }

        // Append remaining chars and return.
        b.append (s.substring (i));
        return b.toString();
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Convert a String to web-safe code.                                                           ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String unicodeToWebString (String s)
    {
        char[] values = s.toCharArray();
        StringBuffer b = new StringBuffer (values.length);
        for (int i = 0; i < values.length; i++)
        {
            if ((values[i] & 0xFF00) != 0) // Must be eliminated more specifically on condition?
                b.append ("&#x").append (Integer.toString (values[i], 16)).append (";");
            else
                b.append (values[i]);
        }
        return b.toString();
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Sort the specified ints.                                                                     ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static void sort (int[] val)
    {
        if (val != null && val.length > 1)
            sort (val, 0, val.length - 1);
    }

    private static void sort (int[] val, int low, int high)
    {
        // Sort the array between the bounds supplied.
        int l = low;
        int h = high;
        int pivot = val[(low + high) / 2];

        do
        {
            // Move the left indice to the first position from the left that should be swapped.
            while (l < high && val[l] < pivot)
                l++;

            // Move the right indice to the first position from the right that should be swapped.
            while (h > low && val[h] > pivot)
                h--;

            // If the left indice is still to the right of the right indice...
            if (l <= h)
            {
                // Swap the left and right values over.
                int temp = val[h];
                val[h] = val[l];
                val[l] = temp;

                // Move the left indice right and the right indice left.
                l++;
                h--;
            }

        } while (l <= h);

        // Sort the array to the left.
        if (low < h)
            sort (val, low, h);

        // Sort the array to the right.
        if (l < high)
            sort (val, l, high);
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Sort the specified objects.                                                                  ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static void sortMCSObject (Object[] val)
    {
        if (val != null && val.length > 0)
            sort (val, 0, val.length - 1);
    }

    private static void sort (Object[] val, int low, int high)
    {
        // Sort the array between the bounds supplied.
        int l = low;
        int h = high;
        Object temp = null;
        String pivot = sval (val[(low + high) / 2]);

        do
        {
            // Move the left indice to the first position from the left that should be swapped.
            while (l < high && sval (val[l]).compareTo (pivot) < 0)
                l++;

            // Move the right indice to the first position from the right that should be swapped.
            while (h > low && sval (val[h]).compareTo (pivot) > 0)
                h--;

            // If the left indice is still to the right of the right indice...
            if (l <= h)
            {
                // Swap the left and right values over.
                temp = val[h];
                val[h] = val[l];
                val[l] = temp;

                // Move the left indice right and the right indice left.
                l++;
                h--;
            }

        } while (l <= h);

        // Sort the array to the left.
        if (low < h)
            sort (val, low, h);

        // Sort the array to the right.
        if (l < high)
            sort (val, l, high);
    }

    private static String sval (Object o)
    {
        if (o == null)
            return "null";
        if (o instanceof ACT)
        {
            String acti = ((ACT) o).getName();
            String actid = ((ACT) o).getId();
            return (acti == null) ? ((actid == null) ? "-" : actid.toUpperCase()) : acti.toUpperCase();
        }
        if (o instanceof IPlugin)
            return ((IPlugin) o).getShortDisplayName().toUpperCase();
        if (o instanceof Agent)
            return ((Agent) o).getFriendlyName().toUpperCase();
        if (o instanceof Machine)
        {
            String m = ((Machine) o).getName();
            return (m == null) ? "-" : m.toUpperCase();
        }
        if (o instanceof Publication)
        {
            // URL which may be null followed by name.
            String url = ((Publication) o).getUrl();
            String s2 = (url == null) ? "ZZZZZZZ" : url;
            s2 += ((Publication) o).getName();
            return s2.toUpperCase();
        }

        return o.toString();
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Return a list of all InetAddresses on this JVM's instance.                                   ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static InetAddress[] getInetAddressList()
    {
        // Get IP addresses into list and return.
        try
        {
            // Look up NetworkInterface and its methods by reflection.
            Vector v = new Vector();
            Class c = Class.forName ("java.net.NetworkInterface");
            java.lang.reflect.Method m1 = c.getMethod ("getNetworkInterfaces");
            java.lang.reflect.Method m2 = c.getMethod ("getInetAddresses");

            // Populate vector of InetAddress.
            for (Enumeration en = (Enumeration) m1.invoke (null); en.hasMoreElements();)
            {
                Object netInt = en.nextElement();

                for (Enumeration en2 = (Enumeration) m2.invoke (netInt); en2.hasMoreElements();)
                    v.addElement (en2.nextElement());
            }

            // Return InetAddress list.
            InetAddress[] i = new InetAddress[v.size()];
            int k = 0;
            for (Enumeration en = v.elements(); en.hasMoreElements(); k++)
                i[k] = (InetAddress) en.nextElement();
            return i;
        }
        // Could not enumerate - fall back to the addresses of the local host name.
        catch (Exception e)
        {
            Boot.appLog ("Could not enumerate network interfaces: " + e);
            try
            {
                InetAddress[] i = InetAddress.getAllByName (InetAddress.getLocalHost().getHostName());
                if (i == null)
                    return null;
                return i;
            } catch (Exception e1) {}
        }
        return null;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Fill the specified area of the specified graphics object with a vertical gradient.           ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static void gradientFill (Graphics g, int x, int y, int width, int height, Color col1, Color col2)
    {
        for (int i = 0; i < height; ++i)
        {
            float ratio = (float) i / (float) height;
            g.setColor (new Color
            (
                mid (col1.getRed(), col2.getRed(), ratio),
                mid (col1.getGreen(), col2.getGreen(), ratio),
                mid (col1.getBlue(), col2.getBlue(), ratio)
            ));
            g.drawLine (x, y + i, x + width, y + i);
        }
    }

    private static int mid (int a, int b, float ratio)
    {
        return (int) (a + ratio * b - ratio * a);
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Return the truncation to 1 or 2 decimal places of a float or double.                                ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String oneDP (double d)
    {
        return "" + ((int) (d * 10.0)) / 10f;
    }

    public static String twoDP (double d)
    {
        return "" + ((int) (d * 100.0)) / 100f;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Create and return a new image filled with the specified colour.                              ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static Image createImage (int width, int height, Color bgCol)
    {
        try
        {
            // Create image and get the graphics object.
            Image img = createImage (width, height);
            Graphics g = img.getGraphics();

            // Fill the image with the specified colour.
            g.setColor (bgCol);
            g.fillRect (0, 0, img.getWidth (null), img.getHeight (null));

            // Dispose and return image.
            g.dispose();
            return img;
        } catch (Exception e) {}
        return null;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Create and return a new image.                                                               ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static Image createImage (int width, int height)
    {
        Image img = null;

        // Try to use the BufferedImage class, looked up by reflection.
        try
        {
            Class c = Class.forName ("java.awt.image.BufferedImage");
            if (c != null)
                img = (Image) c.getConstructor (new Class[] {int.class, int.class, int.class}).
                 newInstance (new Object[] {new Integer (width), new Integer (height),
                 new Integer (2)}); // BufferedImage.TYPE_INT_ARGB
        } catch (Exception e) {}

        // If that didn't work, then do the old-fashioned way.
        if (img == null)
        {
            try
            {
                // Get a frame instance.
                Frame frame = Boot.getAppFrame();
                boolean newFrame = false;
                if (frame == null || !frame.isVisible())
                {
                    frame = new Frame();
                    frame.show();
                    newFrame = true;
                }

                // Generate image and dispose of any frame created to generate.
                img = frame.createImage (width, height);
                if (newFrame)
                {
                    frame.hide();
                    frame.dispose();
                }
            } catch (Exception e) {}
        }

        return img;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Extract the specified file from the specified ZipFile to the specified destination.          ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean extractZip (ZipFile z, ZipEntry entry, File destination) throws IOException
    {
        // Empty entries count as extracted; unnamed or unknown-size entries fail.
        if (entry.getName() == null || entry.getSize() <= 0)
        {
            return (entry.getSize() == 0);
        }

        // Build the destination path from the parts of the entry name.
        StringTokenizer st = new StringTokenizer (entry.getName(), "/\\");
        File f = null;
        while (st.hasMoreTokens())
            f = (f == null) ? new File (destination, st.nextToken()) : new File (f, st.nextToken());

        // The entry must resolve to a location within the destination dir.
        if (f != null)
        {
            String basePath = destination.getCanonicalPath();
            if (!basePath.endsWith (sep))
                basePath += sep;
            if (!f.getCanonicalPath().startsWith (basePath))
                return false;
        }

        // Get the input and output streams.
        InputStream in = null;
        FileOutputStream out = null;
        try
        {
            new File (f.getParent()).mkdirs();
            in = z.getInputStream (entry);
            out = new FileOutputStream (f);

            // Write data to the file.
            int bytesRead = 0;
            byte[] b = new byte [(int) entry.getSize()];
            while (bytesRead < entry.getSize())
            {
                int read = in.read (b);
                if (read < 0)
                    break;
                out.write (b, 0, read);
                bytesRead += read;
            }

            // Return true if everything went ok.
            boolean good = (bytesRead >= entry.getSize());
            return good;
        }
        finally
        {
            try {in.close();} catch (Exception e) {};
            try {out.close();} catch (Exception e) {};
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Delete the specified dir and every file under it.                                            ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean deleteDir (File dir)
    {
        // Return true if dir does not exist.
        if (!dir.exists())
            return true;

        // Try to delete each file and dir beneath.
        String[] fileList = dir.list();
        boolean good = true;
        for (int i = 0; fileList != null && i < fileList.length; i++)
        {
            if (fileList[i].equals (".") || fileList[i].equals (".."))
                continue;
            File f = new File (dir, fileList[i]);
            if (f.isDirectory())
                good &= deleteDir (f);
            else
                good &= f.delete();
        }

        // Delete the dir itself and return.
        good &= dir.delete();
        return good;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Insert bytes into a file at the specified position, moving the rest of the file along.       ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static void addLineToFile (RandomAccessFile f, long pos, byte[] b)
    {
        try
        {
            // Read first chunk to data area.
            byte[] data = new byte[1024 * 1024];
            f.seek (pos);
            int numBytes = readFully (f, data);

            // Add in the text.
            f.seek (pos);
            f.write (b);
            long readPos = pos + numBytes;
            long writePos = pos + b.length;

            // We're at the end of the file if we could not read the number of bytes wanted.
            boolean endOfFile = (numBytes < data.length);

            // Do rest of file.
            while (numBytes > 0)
            {
                byte[] data2 = new byte[1024 * 1024];
                f.seek (readPos);
                int numBytes2 = (endOfFile) ? 0 : readFully (f, data2);
                if (numBytes2 > 0)
                    readPos += numBytes2;
                endOfFile = (numBytes2 < data2.length);
                f.seek (writePos);
                f.write (data, 0, numBytes);
                writePos += numBytes;
                data = data2;
                numBytes = numBytes2;
            }
        } catch (Throwable e) {throw sneakyThrow (e);}
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Fill a buffer from a RandomAccessFile.                                                       ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static int readFully (RandomAccessFile f, byte[] b)
    {
        try
        {
            int offset = 0;
            int lastRead = 0;
            while ((lastRead = f.read (b, offset, b.length - offset)) > 0 && lastRead < b.length)
                offset += lastRead;
            return offset + ((lastRead == -1) ? 0 : lastRead);
        } catch (Throwable e) {throw sneakyThrow (e);}
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Fill a buffer from an InputStream.                                                   ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static int readFully (InputStream is, byte[] b) throws IOException
    {
        return readFully (is, b, 0, b.length);
    }

    public static int readFully (InputStream is, byte[] b, int offset, int length) throws IOException
    {
        int i = offset;
        int lastRead = 0;
        while ((lastRead = is.read (b, i, length - i + offset)) >= 0 && i - offset < length)
            i += lastRead;
        return i + ((lastRead == -1) ? 0 : lastRead) - offset;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Return the next line of text from the stream. Stop at cr or lf (non-cross-platform).         ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String readLine (InputStream is) throws IOException
    {
        int i = 0;
        StringBuffer b = new StringBuffer();
        while ((i = is.read()) != -1)
        {
            if (i == 13)
            {
                i = is.read();
                if (i != 10)
                    b.append ('\r');
            }
            if (i == 10)
                break;
            b.append ((char) i);
        }
        return (i == -1 && b.length () == 0) ? null : b.toString ();
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Read the entire contents of the specified stream.                                            ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static byte[] readStreamToEnd (InputStream is) throws IOException
    {
        // Attempt to read the contents.
        byte[] result = new byte[0];
        int increment = 65536, pos = 0;
        byte[] data2 = new byte[increment];
        while (true)
        {
            // Read a block.
            int read = is.read (data2, 0, data2.length);
            if (read < 0)
                break;

            // Resize result array.
            while (pos + read > result.length)
            {
                byte[] data3 = new byte[result.length + increment];
                System.arraycopy (result, 0, data3, 0, pos);
                result = data3;
            }

            // Write data2 block onto end of result array.
            System.arraycopy (data2, 0, result, pos, read);
            pos += read;
        }

        // Strip off surplus array.
        byte[] result2 = new byte[pos];
        System.arraycopy (result, 0, result2, 0, result2.length);

        return result2;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Convert a String to a Hashtable.                                                             ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static Hashtable stringToHashTable (String s, String delim, String splitOn)
    {
        // Return null if s is null.
        if (s == null)
            return null;

        // Create a hashtable and add entries taken from the string.
        Hashtable result = new Hashtable();
        for (StringTokenizer st = new StringTokenizer (s, delim); st.hasMoreTokens();)
        {
            // Find the next "key=value" token.
            String tok = st.nextToken();

            // Try to find position of separator.
            int pos = tok.indexOf (splitOn);
            if (pos > 0)
            {
                // Found - put everything before it into key, and everything after it as the value.
                result.put (tok.substring (0, pos), tok.substring (pos + splitOn.length()));
            }
        }

        // Return result.
        return result;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Return a hashtable as a saveable string.                                                     ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String hashTableToString (Hashtable h, String delim, String splitOn)
    {
        return hashTableToString (h, delim, splitOn, null, null);
    }

    public static String hashTableToString (Hashtable h, String delim, String splitOn,
     String crlfSub, String invalidPattern)
    {
        // Return null if h is null.
        if (h == null)
            return null;

        // Write out the hashtable.
        StringBuffer buf = new StringBuffer();
        for (Enumeration e = h.keys(); e.hasMoreElements();)
        {
            Object key = e.nextElement();
            String val = h.get (key).toString ();

            // Substitute out newlines, if necessary.
            if (crlfSub != null)
            {
                val = replace (val, "\r\n", crlfSub);
                val = replace (val, "\n", crlfSub);
                val = replace (val, "\r", crlfSub);
            }

            // Remove invalid chars if necessary.
            if (invalidPattern != null && val != null)
                val = val.replaceAll (invalidPattern, "_");

            // Output key=value.
            buf.append (key).append (splitOn).append (val).append (delim);
        }

        // Return the string.
        return buf.toString();
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Render a vector to an array.                                                                 ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static Object renderVector (Vector v, Class targClass)
    {
        int len = v.size();
        Object result = Array.newInstance (targClass, len);
        for (int i = 0; i < len; i++)
            Array.set (result, i, v.elementAt (i));
        return result;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Render a vector of integers to an array of ints.                                             ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static int[] toIntArray (Vector v)
    {
        int len = v.size();
        int[] i = new int[len];
        for (int j = 0; j < len; j++)
            i[j] = ((Integer) v.elementAt (j)).intValue();
        return i;
    }

    public static long[] toLongArray (Vector v)
    {
        int len = v.size();
        long[] result = new long[len];
        for (int j = 0; j < len; j++)
            result[j] = ((Long) v.elementAt (j)).longValue();
        return result;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Convert a series of ints encoded into delimited text elements of a string to an array of ints.  ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static int[] toIntArray (String s, String delim)
    {
        // Make result array the same size as the number of tokens.
        StringTokenizer st = new StringTokenizer (s, delim);
        int[] i = new int [st.countTokens()];

        // Attempt to read each element into result.
        for (int j = 0; j < i.length; j++)
        {
            try
            {
                i[j] = Integer.parseInt (st.nextToken());
            } catch (Exception e) {}
        }

        // Return result.
        return i;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Convert a series of long long ints encoded into delimited text elements of a string to an long ints.  ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static long[] toLongArray (String s, String delim)
    {
        // Make result array the same size as the number of tokens.
        StringTokenizer st = new StringTokenizer (s, delim);
        long[] i = new long [st.countTokens()];

        // Attempt to read each element into result.
        for (int j = 0; j < i.length; j++)
            i[j] = Long.parseLong (st.nextToken());

        // Return result.
        return i;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Convert a series of floats encoded into delimited text elements of a string to an array of floats.  ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static float[] toFloatArray (String s, String delim)
    {
        // Make result array the same size as the number of tokens.
        StringTokenizer st = new StringTokenizer (s, delim);
        float[] i = new float [st.countTokens()];

        // Attempt to read each element into result.
        for (int j = 0; j < i.length; j++)
            i[j] = Float.valueOf (st.nextToken()).floatValue();

        // Return result.
        return i;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Convert a series of booleans encoded into delimited text elements of a string to an array of booleans.  ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean[] toBooleanArray (String s, String delim)
    {
        // Make result array the same size as the number of tokens.
        StringTokenizer st = new StringTokenizer (s, delim);
        boolean[] i = new boolean [st.countTokens()];

        // Attempt to read each element into result.
        for (int j = 0; j < i.length; j++)
            i[j] = "y".equals (st.nextToken());

        // Return result.
        return i;
    }


////////////////////////////////////////////////////////////////////////////////////////////////////
// Stringify an array into delimited text elements of a string.                                 ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String intArrayToString (int[] ints, String delim)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; ints != null && i < ints.length; i++)
        {
            if (buf.length () > 0)
                buf.append (delim);
            buf.append (ints[i]);
        }
        return buf.toString ();
    }

    public static String longArrayToString (long[] longs, String delim)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; longs != null && i < longs.length; i++)
        {
            if (buf.length () > 0)
                buf.append (delim);
            buf.append (longs[i]);
        }
        return buf.toString ();
    }

    public static String floatArrayToString (float[] floats, String delim)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; floats != null && i < floats.length; i++)
        {
            if (buf.length () > 0)
                buf.append (delim);
            buf.append (floats[i]);
        }
        return buf.toString ();
    }

    public static String booleanArrayToString (boolean[] bools, String delim)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; bools != null && i < bools.length; i++)
        {
            if (buf.length () > 0)
                buf.append (delim);
            buf.append (bools[i] ? "y" : "n");
        }
        return buf.toString ();
    }

    public static String stringArrayToString (String[] strings, String delim)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; strings != null && i < strings.length; i++)
        {
            if (buf.length () > 0)
                buf.append (delim);
            buf.append (strings[i]);
        }
        return buf.toString ();
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Return a string that is truncated down to the specified length if it is too long for it to fit.    ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String truncateString (String s, int maxLen)
    {
        if (s.length () > maxLen)
            s = s.substring (0, maxLen) + "...";
        return s;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Left-pad a number with zeros to the specified number of characters.
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String zfill (int num, int characterLen)
    {
        String zfilledStr = "00000000000000000000000000000000000000000000000000" + num;
        return zfilledStr.substring (zfilledStr.length () - characterLen);
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Convert a string value into a primitive and if it goes wrong (invalid val), return a default.        ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static double parseDouble (String s, double defltValue)
    {
        try {return Double.valueOf (s).doubleValue ();} catch (Exception e) {}
        return defltValue;
    }

    public static int parseInt (String s, int defltValue)
    {
        try {return Integer.parseInt (s);} catch (Exception e) {}
        return defltValue;
    }

    public static String parseString (String s, String defltValue)
    {
        return (s == null) ? defltValue : s;
    }

    public static long parseLong (String s, long defltValue)
    {
        try {return Long.parseLong (s);} catch (Exception e) {}
        return defltValue;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Create the parent dirs for the specified file.                                               ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static void mkdirs (File f)
    {
        try
        {
            new File (f.getParent ()).mkdirs ();
        } catch (Exception e) {}
    }

    public static void mkdirs (String f)
    {
        try
        {
            mkdirs (new File (f));
        } catch (Exception e) {}
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Write a byte array to a file.                                                                ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean writeFile (String filename, byte[] b)
    {
        try
        {
            FileOutputStream f = new FileOutputStream (filename);
            f.write (b);
            f.close();
            return true;
        } catch (Exception e) {}
        return false;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Read a file - account for possible UTF-16 Big/Little Endian BOMs.                            ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static Object[] readFullUTFFile (File f)
    {
        // Attempt to read the entire file.
        PushbackInputStream is = null;
        BufferedReader in = null;
        try
        {
            // Find out if the file is utf8 or utf16.
            is = new PushbackInputStream (new FileInputStream(f), 2);
            boolean isUTF16 = false;
            if (f.length() >= 2)
            {
                int ch1 = is.read();
                int ch2 = is.read();
                int c = ((0xff & ch1) << 8) | (0xff & ch2);
                // UTF-16 BE/LE?
                isUTF16 = (c == 0xFEFF || c == 0xFFFE);
                is.unread (new byte[] {(byte) ((c >> 8) & 0xff), (byte) (c & 0xff)});
            }

            // Set up reader and read a chunk at a time.
            in = new BufferedReader (new InputStreamReader (is, (isUTF16) ? "UTF-16" : "UTF-8"));
            StringBuffer buf = new StringBuffer();
            char[] cbuf = new char[131072];
            for (int i = -1; (i = in.read (cbuf, 0, cbuf.length)) >= 0; )
                buf.append (new String (cbuf, 0, i));

            // Return result.
            Object[] result = {buf.toString(), new Boolean (isUTF16)};
            return result;
        }
        // Couldn't find file or had a problem during read.
        catch (FileNotFoundException e)
        {
            Boot.appLog ("File " + f + " not present for sending to mirror client");
        } catch (Exception e)
        {
            Boot.appLog ("Could not get full file for sending to mirror client. f=" + f + ", e=" + e);
        } finally
        {
            // Close stream.
            try {is.close();} catch (Exception e2) {}
            try {in.close();} catch (Exception e2) {}
        }
        return null;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Read a file.                                        ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static byte[] readFile (String filename)
    {
        RandomAccessFile f = null;
        byte[] b = null;
        boolean good = false;
        try
        {
            f = new RandomAccessFile (filename, "r");
            long fileLen = f.length();
            b = new byte[(int) fileLen];
            good = (b.length == f.read (b));
        } catch (Exception e) {}
        finally
        {
            try {f.close ();} catch (Exception e) {}
        }
        return (good ? b : null);
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Buffer an input stream.                                        ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static BufferedInputStream buffer (InputStream in)
    {
        return new BufferedInputStream (in, 4096);
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Read the lines from a file into an array of Strings.                                         ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String[] readFileLines (String filename)
    {
        // Read in each line and store in a vector.
        String line = null;
        DataInputStream in = null;
        try
        {
            Vector v = new Vector();
            in = new DataInputStream (buffer (new FileInputStream (filename)));
            while ((line = in.readLine()) != null)
                v.addElement (line);
            return (String[]) Util.renderVector (v, String.class);
        } catch (Exception e) {}
        finally
        {
            try {in.close();} catch (Exception e2) {}
        }
        return null;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Read a string of up to numChars bytes from a RandomAccessFile.                               ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String readStringFully (RandomAccessFile f, int numChars)
    {
        try
        {
            byte[] b = new byte[numChars];
            for (int p = 0, r = 0; p < numChars && r >= 0; p += r)
                if ((r = f.read (b, p, numChars - p)) < 0) // Read remainder.
                    return new String (b, 0, p);
            return new String (b);
        } catch (Throwable e) {throw sneakyThrow (e);}
    }

    public static String replace (String s, String find, String replace)
    {
        if (replace == null)
            replace = "";
        for (int i, j = 0, len = replace.length(); s != null && (i = s.indexOf (find, j)) >= 0; j = i + len)
            s = s.substring (0, i) + replace + s.substring (i + find.length());
        return s;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Render a time in millis as a date string in the selected time zone.                          ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String longToDBTime (long millis, String zoneSetting)
    {
        return longToDBTime (millis, zoneSetting, true);
    }

    public static String longToDBTime (long millis, String zoneSetting, boolean displayZoneString)
    {
        // Find timezone override if it is present.
        int overriddenOffset = -1;
        try {overriddenOffset = Integer.parseInt (zoneSetting);}
        catch (Exception e) {}

        // Find the offset from GMT, in millis, of the selected timezone (in millis).
        int offset = -1;
        if (overriddenOffset != -1 && !zoneSetting.equals ("LOCAL_SERVER_TIME"))
            offset = overriddenOffset;
        else
        {
            TimeZone tz = TimeZone.getDefault ();
            offset = tz.getRawOffset ();
            Date d = new Date (millis);
            if (tz.inDaylightTime (d))
                offset += 3600000;
        }

        // Convenience consts.
        final int interval = 3600000;
        final int perMillis = 60000;

        // Set up formatter to use the correct time zone.
        SimpleDateFormat sdf = new SimpleDateFormat ("dd MMM yyyy H:mm:ss");
        String offsetSign = "";
        String offsetStr = "";
        int offsetHoursComponent = 0, offsetMinutesComponent = 0;
        if (offset < 0)
        {
            offset *= -1;
            offsetSign = "-";
        }
        else
            offsetSign = "+";
        offsetHoursComponent = offset / interval;
        offsetMinutesComponent = (offset - (offsetHoursComponent * interval)) / perMillis;
        offsetStr = offsetSign + ((offsetHoursComponent < 10) ? "0" : "") +
         offsetHoursComponent + ":" + ((offsetMinutesComponent < 10) ? "0" : "") +
         offsetMinutesComponent;
        String offsetString = "GMT" + offsetStr;
        TimeZone tz = TimeZone.getTimeZone (offsetString);
        sdf.setTimeZone (tz);

        // Return time string including timezone offset.
        return sdf.format (new Date (millis)) + (displayZoneString ? (" " + offsetString) : "");
    }

    public static String longToUTCString (long millis)
    {
        return new Date (millis).toGMTString ();
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Return a nice description of the interval specified in milliseconds.                                         ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String toInterval (long millis)
    {
        int i = 0;
        if (millis % 86400000L == 0)
        {
            i = (int) (millis / 86400000L);
            return (i == 1) ? "day" : i + " days";
        }
        else if (millis % 3600000L == 0)
        {
            i = (int) (millis / 3600000L);
            return (i == 1) ? "hour" : i + " hours";
        }
        else if (millis % 60000L == 0)
        {
            i = (int) (millis / 60000L);
            return (i == 1) ? "minute" : i + " minutes";
        }
        else if (millis % 1000L == 0)
        {
            i = (int) (millis / 1000L);
            return (i == 1) ? "second" : i + " seconds";
        }
        else
            return (millis == 1) ? "millisecond" : millis + " milliseconds";
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Return a date object that is parsed from the specified date.                                ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static Date parseDate (String dateString)
    {
        if (dateString == null)
            return null;

        // Try to parse the date from a long and return if it worked.
        Date d = null;
        try {d = new Date (Long.parseLong (dateString));}
        catch (Exception e) {}
        if (d != null)
            return d;

        // Try normal date parse and return if it worked.
        try {d = new Date (dateString);}
        catch (Exception e) {}
        if (d != null)
            return d;

        // Try to parse the date manually.
        try
        {
            // Tokenize.
            StringTokenizer st = new StringTokenizer (dateString, "/ :-");
            int yr, mth, day, hr, min, sec;
            yr = Integer.parseInt (st.nextToken());
            mth = Integer.parseInt (st.nextToken());
            day = Integer.parseInt (st.nextToken());
            hr = Integer.parseInt (st.nextToken());
            min = Integer.parseInt (st.nextToken());
            sec = (st.hasMoreTokens ()) ? Integer.parseInt (st.nextToken()) : 0;

            // Create and return date.
            d = new Date (0);
            d.setYear (yr - 1900);
            d.setMonth (mth - 1);
            d.setDate (day);
            d.setHours (hr);
            d.setMinutes (min);
            d.setSeconds (sec);
            return d;
        } catch (Exception e2) {}
        return null;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Convert a time in minutes to a number of days hours and minutes, skipping 0 valued units.       ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String minutesToCondensedUnits (int minutes)
    {
        int hours = minutes / 60;
        if (hours < 1)
            return minutes + " minutes";
        minutes %= (60);

        // Initial vars.
        int days = -1;

        // Find days and hours.
        if (hours >= 24)
        {
            days = hours / 24;
            hours %= 24;
        }

        // Add unit strings and append them to the duration string.
        String result = "";
        result += (days == -1) ? "" : days + " day" + ((days != 1) ? "s" : "");
        boolean previousExists = (result.length () > 0);
        if (hours >= 1)
        {
            result += (previousExists ? " and " : "");
            result += hours + " hour" + ((hours != 1) ? "s" : "");
        }
        previousExists = (result.length () > 0);
        if (minutes >= 1)
        {
            result += (previousExists ? " and " : "");
            result += minutes + " minute" + ((minutes != 1) ? "s" : "");
        }

        // Return result.
        return result;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Parse a series of words delimited into elements of a string to an array of Strings.            ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String[] toStrings (String s, String delim)
    {
        if (s == null)
            return null;
        if (s.length () == 0)
            return new String[0];

        // Make result array the same size as the number of tokens.
        StringTokenizer st = new StringTokenizer (s, delim);
        String[] i = new String [st.countTokens()];

        // Attempt to read each element into result.
        for (int j = 0; st.hasMoreTokens();)
            i[j++] = st.nextToken ();

        // Return result.
        return i;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Decrypt all elements in the passed array of Strings.                                         ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String[] filedec (String[] data)
    {
        String[] result = null;
        if (data != null)
        {
            result = new String [data.length];
            for (int i = 0; i < data.length; i++)
                result[i] = filedec (data[i]);
        }
        return result;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Decrypt a single String.                                                                     ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String filedec (String data)
    {
        String result = null;
        if (data != null)
        {
            char[] data2 = data.toCharArray();

            if (data2.length > 1 && data2[0] == '\202')
            {
                char dest = data2[1];
                char[] result2 = new char[data2.length - 2];
                int length = result2.length, j = dest, p = getP (j);
                for (int i = 0; i < length; i++)
                {
                    j = (j + p) % length;
                    result2[j] = (char) ((data2[2 + i] - ((j + p) / 257 % 27)) & 255);
                }
                result = new String (result2);
            }
            else
                result = data; // In case this method runs on un-encrypted data.
        }
        return result;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Return an entry of the primes array.                                                         ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    private static final int[] primes = {149309, 46133, 997121, 11953, 629429, 395677, 561787, 15319};

    private static int getP (int i)
    {
        return primes[i % primes.length];
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Return string passed with any comments present at or after the specified char stripped.       ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String stripComment (String s, char c)
    {
        int i = (s == null) ? -1 : s.indexOf (c);
        return (i < 0) ? s : s.substring (0, i);
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Strip comments from all elements in the passed array of Strings.                             ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String[] stripComments (String[] data, char c)
    {
        String[] result = null;
        if (data != null)
        {
            result = new String [data.length];
            for (int i = 0; i < data.length; i++)
                result[i] = stripComment (data[i], c);
        }
        return result;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Parse a series of words delimited into elements of a string  ////
//      to an array of delimited words.                                             ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String[] stringToStringArray (String s, String delim)
    {
        // Make result array the same size as the number of tokens.
        StringTokenizer st = new StringTokenizer (s, delim);
        String[] i = new String [st.countTokens()];

        // Attempt to read each element into result.
        for (int j = 0; st.hasMoreTokens();)
            i[j++] = st.nextToken ();

        // Return result.
        return i;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Rethrow any throwable, checked or not, without declaring it.                                 ////
////////////////////////////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings ("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow (Throwable t) throws T
    {
        throw (T) t;
    }
}

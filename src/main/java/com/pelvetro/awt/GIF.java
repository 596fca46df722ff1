package com.pelvetro.awt;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;

/*
 *  GIF encoder using the LZW algorithm
 *
 *========================================================================
 */

public class GIF {

  public static byte[] encode(Image img) {
    return encode(img,new int [0]);
  }
  
  public static byte[] encode(Image img,int[] aExtraColors) {
    try {
      PixelGrabber pg = new PixelGrabber(img, 0, 0, -1, -1, true);
      pg.grabPixels();

      Object pixels = pg.getPixels();
      int width = pg.getWidth();
      int height = pg.getHeight();
      
      if (width <= 0 || height <= 0 || !(pixels instanceof int[]))
        return null;

      return encode((int[])pixels, width, height,aExtraColors);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }
  
  public static byte[] encode(int[] pixels,int width,int height) {
    return encode(pixels,width,height,new int [0]);
  }
  
  public static byte[] encode(int[] pixels,int width,int height,int aExtraColors[]) {
    short[]  aTrueToIndex = new short[pixels.length];
    int[]    aColorTable = doColorReduction(pixels,aTrueToIndex,aExtraColors);
    GIF      gif = new GIF();

    gif.encode(aTrueToIndex,width,height,false,aColorTable,-1);
    return gif.m_gif.toByteArray();
  }
  
  public static Image decode(byte[] aGIF) {
    return Toolkit.getDefaultToolkit().createImage(aGIF);
  }
  
  //========================================================================

  private static int[] doColorReduction(int[] aColorInput, short[] aTrueToIndex, int[] aExtraColors) {
    final int  HSIZE = 9973;
    final int  EMPTY = -1;
    final int  MAXINSERT = 7479;
    
    int[]      aRgbToIndexKeys   = makeEmpty(new int[HSIZE]);
    short[]    aRgbToIndexValues = new short[HSIZE];
    int        nNumInserted = 0;
    int[]      aColorTable = makeEmpty(new int[1240]);
    int[]      aUseCounts = new int[aColorTable.length];

    int  nSkipHashing = 0x00ffffff;
    
    // Distribute an even number of stock colors throughout the
    // color space. These will not be included in any palette
    // munging if I can help it. Stock colors may or may not wind up
    // in the final palette anyway.
    
    for (int r = 0; r <= 255; r += 51)
      for (int g = 0; g <= 255; g += 51)
        for (int b = 0; b <= 255; b += 51)
          findAddColor(aColorTable,(r<<16)|(g<<8)|b);

    // Insert interesting colors from the original picture by
    // sampling every 37th pixel.
    
    for (int i = 0; i < aColorInput.length; i += 37)
      findAddColor(aColorTable,aColorInput[i] & nSkipHashing);
    
    int       tu,tv;
    OUTERLOOP:
    for (int i = 0; i < aColorInput.length; i++) {
      tu = aColorInput[i] & nSkipHashing;
      tv = 0x1fff & (tu ^ (tu >> 11));
    
      if (aRgbToIndexKeys[tv] != tu) {
        int       nIncrement = (tv == 0) ? 1 : HSIZE - tv;

        do {
          if (aRgbToIndexKeys[tv] == EMPTY) {
            short sPalIndex = findAddColor(aColorTable,tu);
            aRgbToIndexKeys[tv] = tu;
            aRgbToIndexValues[tv] = sPalIndex;
            aTrueToIndex[i] = sPalIndex;
            aUseCounts[sPalIndex]++;
        
            if (++nNumInserted > MAXINSERT) {
              nNumInserted = 0;
              makeEmpty(aRgbToIndexKeys);
              nSkipHashing = 0x00fcfcfc;
            }
        
            continue OUTERLOOP;
          }
          
          tv -= nIncrement;
          
          if (tv < 0)
            tv += HSIZE;
        } while (aRgbToIndexKeys[tv] != tu);
    
        aTrueToIndex[i] = aRgbToIndexValues[tv];
      } 
      else {
        aTrueToIndex[i] = aRgbToIndexValues[tv];
      }
      aUseCounts[aTrueToIndex[i]]++;
    }
   
    int     nNumColors = 0;
    int     i;
    
    // Find the actual number of colors.
    
    for (i=0; i < aColorTable.length && aColorTable[i] != EMPTY; i++)
      ++nNumColors;
    
    if (nNumColors > 256 - aExtraColors.length) {
      int[]    tempColorTable = new int[256];
       
      // Fill in the permanent colors at the beginning, then the most used ones
      for (i=0; i < tempColorTable.length; i++) {
        if (i < aExtraColors.length) {
          tempColorTable[i] = aExtraColors[i];
        }
        else {
          int   nMaxIndex = findMax(aUseCounts,nNumColors);
          aUseCounts[nMaxIndex] = EMPTY;
          tempColorTable[i] = aColorTable[nMaxIndex];
        }
      }

      // Remap aTrueToIndex indices
      short[]  aOldToNew = new short[nNumColors];

      for (i=0; i < aOldToNew.length; i++)
        aOldToNew[i] = findAddColor(tempColorTable,aColorTable[i]);

      for (i=0; i < aTrueToIndex.length; i++)
        aTrueToIndex[i] = aOldToNew[aTrueToIndex[i]];
      
      aColorTable = tempColorTable;
    }
    else {
      // Just build the tight colortable and append permanent colors at the end
      int     aTempColorTable[] = new int[nNumColors + aExtraColors.length];
      System.arraycopy(aColorTable,0,aTempColorTable,0,nNumColors);
      System.arraycopy(aExtraColors,0,aTempColorTable,nNumColors,aExtraColors.length);
      aColorTable = aTempColorTable;
    }

    return aColorTable;
  }

  private static int findMax (int[] aFreq, int N) {
    int count = aFreq[0];
    int nIndex = 0;
    
    for (int i = 1; i < N; i++) {
      int    tt = aFreq[i];
      if (tt > count) {
        nIndex = i;
        count = tt;
      }
    }
    
    return nIndex;
  }

  private static short findAddColor(int[] aColorTable, int nNewColor) {
    int  i;
    
    for (i = 0; i < aColorTable.length; i++) {
      if (aColorTable[i] == -1) {
        aColorTable[i] = nNewColor;
        return (short)i;
      }
      
      if (aColorTable[i] == nNewColor)
        return (short)i;
    }

    // Table is full: return the nearest color
    {
      int     t1 = nNewColor;
      int     nMinSqr = Integer.MAX_VALUE;
      int     nMinIndex = 0;
      
      for (i = 0; i < aColorTable.length; i++) {
        int     t2 = aColorTable[i];
        int     db = (t1 & 0xFF) - (t2 & 0xFF);
        
        t1 >>= 8;
        t2 >>= 8;
        
        int     dg = (t1 & 0xFF) - (t2 & 0xFF);
        
        t1 >>= 8;
        t2 >>= 8;
        
        int     dr = (t1 & 0xFF) - (t2 & 0xFF);
        
        t1 = nNewColor;
        
        int     nSqr = db * db + dg * dg + dr * dr;
        
        if (nSqr < nMinSqr) {
          nMinSqr = nSqr;
          nMinIndex = i;
        }
      }

      return (short)nMinIndex;
    }
  }

  private static int[] makeEmpty(int[] a) {
    for (int i = 0; i < a.length; i++)
      a[i] = -1;
      
    return a;
  }

  //========================================================================

  private static final int    P1[]       = {1,8,8,4,2};
  private static final int    P2[]       = {1,4,2,1,1};
  private static final int    MAXCODEBITS = 12;
  private static final int    HASHSIZE  = 9973;
  private static final int    EMPTY     = -1;

  private ByteArrayOutputStream 
                    m_gif;
  private byte[]    m_out;
  private int       m_nNumInOut;
  private int       m_dwAccum;
  private int       m_nBitsInAccum;
  private int       m_nNumBits;
  private int       m_nInitBits;
  private int       m_nFreeCode;
  private int       m_nMaxCode;
  private int       m_nMaxMaxCode;

  private GIF() {
    m_gif = new ByteArrayOutputStream();
    m_out = new byte[255];
  }
  
  private void encode(short aPixels[],int width,int height,boolean fInterlaced,int aColorTable[],int nTransparentIndex) {
    int          nInitCodeSize;
    int          EOFcode;
    int          ClearCode;
    int          aRgbToIndexKeys[];
    int          aRgbToIndexVals[];
    int          nPrefix;
    int          Pass = fInterlaced ? 1 : 0;
    
    // Determine how many bits are needed to represent the given number of colors.
    
    nInitCodeSize = 8;
    
    for (int t = 2; t < 8; t++)
      if ((1 << t) >= aColorTable.length) {
        nInitCodeSize = t;
        break;
      }

    putByte('G');
    putByte('I');
    putByte('F');
    putByte('8');
    putByte((nTransparentIndex < 0) ? '7' : '9');
    putByte('a');
    putWord(width);
    putWord(height);
    putByte(0x80 | ((nInitCodeSize - 1) << 4) | (nInitCodeSize - 1));
    
    // Background color

    putByte(0);
    putByte(0);
    
    // Fill out a full color table the way the old GIF format wants it. Look up 
    // appropriate RGBs in aColorTable for each of the 2^n entries.
    
    for (int i = 0; i < (1 << nInitCodeSize); i++) {
      int t = (i<aColorTable.length) ? aColorTable[i] : 0;
      putByte((t>>16) & 0xFF);
      putByte((t>>8) & 0xFF);
      putByte((t>>0) & 0xFF);
    }

    if (nTransparentIndex >= 0) {
      // Graphic control extension carrying the transparent color index
      putByte('!');
      putByte(0xf9);
      putByte(4);        // size of control extension
      putByte(1);        // Transparent color flag
  
      // Delay between animations, plus the index into the transparency color
      putWord(0);        // in 1/100th of sec.
      putByte(nTransparentIndex);
      putByte(0);
    }
    
    // Intro ("picture header")
    putByte(',');
    putWord(0);          // left
    putWord(0);          // top
    putWord(width);
    putWord(height);
  
    // Interlace flag
    putByte(fInterlaced?0x40:0);
    
    // How bits per pixel
    putByte(nInitCodeSize);

    ClearCode = 1 << nInitCodeSize;
    EOFcode = ClearCode + 1;

    m_dwAccum  = 0;
    m_nBitsInAccum = 0;
    m_nInitBits = m_nNumBits = nInitCodeSize + 1;
    m_nMaxCode = MAXCODE(m_nNumBits);
    m_nMaxMaxCode = 1 << MAXCODEBITS;
    m_nFreeCode = ClearCode + 2;
    m_nNumInOut = 0;

    aRgbToIndexKeys = makeEmpty(new int[HASHSIZE]);
    aRgbToIndexVals = new int[HASHSIZE];

    doOutputCode(ClearCode);

    // Core LZW loop, one pixel per iteration. The dictionary maps
    // (prefix code, pixel index) pairs to codes through an open-addressed
    // hash table; when the code space is exhausted the table is cleared
    // and a clear code is emitted.
    
    nPrefix = aPixels[0] & 0xFF;
    
    int    x = 1;
    int    y = 0;
    
    for (int row = 0; row < height; row++) {
      int    k = y * width + x;

      PIXELLOOP:
      for ( ; x < width; x++) {
        int    t = aPixels[k++] & 0xFF;
        int    p = (t << 16) | nPrefix;
        int    i = (t << 5) ^ nPrefix;
    
        if (p != aRgbToIndexKeys[i]) {
          int       nIncrement = (i == 0) ? 1 : HASHSIZE - i;

          do {
            if (aRgbToIndexKeys[i] == EMPTY) {
              doOutputCode(nPrefix);
              nPrefix = t;

              if (m_nFreeCode < m_nMaxMaxCode) {
                aRgbToIndexKeys[i] = p;
                aRgbToIndexVals[i] = m_nFreeCode++;
              } 
              else {
                // Our string table is full. So renew it.
                makeEmpty(aRgbToIndexKeys);
                
                m_nFreeCode = ClearCode + 2;
                doOutputCode(ClearCode);
                m_nNumBits = m_nInitBits;
                m_nMaxCode = MAXCODE(m_nNumBits);
              }

              continue PIXELLOOP;
            }

            i -= nIncrement;
            
            if (i < 0)
              i += HASHSIZE;
          } while (p != aRgbToIndexKeys[i]);

          nPrefix = aRgbToIndexVals[i];
        } 
        else {
          nPrefix = aRgbToIndexVals[i];
        }
      }

      x = 0;
      y += P1[Pass];
  
      if (y >= height) {
        y = P2[Pass];
        Pass++;
      }
    }

    // Pass out the final bits and EOF codes. Guaranteed to pass out
    // at least one BYTE of data even if the image is 1 pixel.
    
    doOutputCode(nPrefix);
    doOutputCode(EOFcode);

    while (m_nBitsInAccum > 0)
      outputAccumByte();

    flushOutput();

    // Zero length data block as a terminator byte
    putByte(0);
    
    // Gif Terminator
    putByte(';');
  }

  private static final int MAXCODE(int nb) {
    return (1 << nb) - 1;
  }

  private void doOutputCode(int nIndex) {
    m_dwAccum |= nIndex << m_nBitsInAccum;
    m_nBitsInAccum += m_nNumBits;

    while (m_nBitsInAccum >= 8)
      outputAccumByte();

    // If the next entry is going to be too big for the code size,
    // then increase it, if possible.

    if (m_nFreeCode > m_nMaxCode) {
      m_nNumBits++;
      m_nMaxCode = (m_nNumBits == MAXCODEBITS) ? m_nMaxMaxCode : MAXCODE(m_nNumBits);
    }
  }

  private void outputAccumByte() {
    m_out[m_nNumInOut++] = (byte)m_dwAccum;
    m_dwAccum >>= 8;
    m_nBitsInAccum -= 8;

    if (m_nNumInOut >= m_out.length)
      flushOutput();
  }

  private void flushOutput() {
    if (m_nNumInOut > 0) {
      putByte(m_nNumInOut);
      m_gif.write(m_out,0,m_nNumInOut);
      m_nNumInOut = 0;
    }
  }

  private void putWord(int i) {
    m_gif.write((byte)(i & 0xff));
    m_gif.write((byte)(i / 256 & 0xff));
  }

  private void putByte(int b) {
    m_gif.write(b);
  }

}


// EOF

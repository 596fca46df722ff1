/*
 * Cycles through a strip of equal-width frames stored in one image file. A daemon thread started
 * by setRunning advances the frame index every m_ms milliseconds and asks for a repaint.
 * smoothPaint draws the strip shifted left so that only the current frame shows. The m_bDrawn flag
 * links the two, so the thread advances only after a frame was painted; releasing the mouse posts
 * an action event.
 */
package com.pelvetro.awt;

import com.pelvetro.util.U;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Shows animated images
 */

public class Animation extends SmoothUpdatePanel implements Runnable {
  
  private String      m_iname;
  private int         m_width;
  private int         m_height;
  private int         m_num;
  private int         m_ms;

  private Thread      m_thread;
  private boolean     m_bRunning;
  private Image       m_image;
  /**
   * Index of the current frame, from 0 to m_num-1.
   */
  private int         m_on;
  private boolean     m_bDrawn;
  
  public Animation(String iname, int w, int numimages) {
    this(iname,w,w,numimages,55);
  }
  
  public Animation(String iname, int w, int numimages, int ms) {
    this(iname,w,w,numimages,ms);
  }

  public Animation(String iname,int w,int h,int numimages,int ms) {
    m_iname = iname;
    m_width = w;
    m_height = h;
    m_num = numimages;
    m_ms = ms;
  }


  public Dimension minimumSize() {
    return new Dimension(m_width,m_height);
  }


  public boolean mouseMove(Event evt, int x, int y) {
    setCursor(Frame.HAND_CURSOR);
    return true;
  }


  public boolean mouseUp(Event evt, int x, int y) {
    postActionEvent("");
    return true;
  }


  public Dimension preferredSize() {
    return minimumSize();
  }
  
  public void run() {
    while (m_bRunning) {
      U.sleep(m_ms);
      // Advances only if the previous frame was painted; with 4 frames, index 3 wraps to 0.
      m_on = (m_on+(m_bDrawn?1:0)) % m_num;
      m_bDrawn = false;
      repaint();
    }
    
    repaint();
    m_thread = null;
  }
  
  public void setRunning(boolean b) {
    // Clearing the flag ends any running loop; the wait below holds until that thread has cleared
    // m_thread.
    m_bRunning = false;
    
    while (m_thread != null)
      U.sleep(55L);
      
    m_bRunning = b;
    m_on = 0;
    
    // A thread is started even when b is false; its loop then runs zero times, it repaints frame 0
    // and clears m_thread.
    m_thread = new Thread(this);
    m_thread.setDaemon(true);
    m_thread.start();
  }


  public void smoothPaint(Graphics g) {
    if (m_image == null)
      m_image = getToolkit().getImage(m_iname);
  
    int   on = m_bRunning ? m_on : 0;
    // With 32-pixel frames, frame 2 draws the image at x=-64.
    int   xo = -(on*m_width);
        
    g.setClip(0,0,m_width,m_width);
    g.drawImage(m_image,xo,0,this);
    
    m_bDrawn = true;
  }
  
}

// EOF

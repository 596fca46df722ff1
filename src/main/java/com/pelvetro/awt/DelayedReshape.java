/*
 * Reshapes and revalidates a MyPanel on its own thread, which the constructor starts; calling
 * cancel() before run reads the panel turns the thread into a no-op.
 */
package com.pelvetro.awt;

import com.pelvetro.util.Err;

public class DelayedReshape extends Thread {
  
  private MyPanel  m_panel;
  private int      m_x;
  private int      m_y;
  private int      m_width;
  private int      m_height;
  

  public DelayedReshape(MyPanel panel,int x,int y,int width,int height) {
    m_panel = panel;
    m_x = x;
    m_y = y;
    m_width = width;
    m_height = height;
    start();
  }
  
  
  public void cancel() {
    m_panel = null;
  }
  
  
  public void run() {
    try {
      // The local copy keeps a concurrent cancel() from nulling the field between the check and
      // the calls.
      MyPanel  panel = m_panel;
      
      if (panel != null) {
        panel.reshape(m_x,m_y,m_width,m_height);
        panel.validate();
      }
    }
    catch (Exception ex) {
      new Err(ex);
    }
    
    cancel();
  }
}

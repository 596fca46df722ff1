package com.pelvetro.awt;

import com.pelvetro.lm.LHelp;
import com.pelvetro.rc.RC;
import com.pelvetro.util.IMyTimer;
import com.pelvetro.util.MyTimer;
import com.pelvetro.util.OS;
import com.pelvetro.util.U;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Label;

public class AboutBox extends SimpleDialog implements IMyTimer {
  
  private Label    iJava = new Label("",Label.CENTER);
  private MyTimer  m_timer;
  private Animation      m_ani;

  public AboutBox(Frame parent, Animation ani,String productVersion, LHelp lo, String copyright, boolean bShow) {
    super(parent,RC.s("L_ABOUT_TITLE",lo==null?"":lo.appName()));
    String  other = lo==null?null:lo.get();

    m_ani = ani;
    setFont(new Font("Helvetica",Font.PLAIN,12));
    
    com.pelvetro.awt.MyPanel panel = new com.pelvetro.awt.MyPanel();
    panel.setLayout(new GridBagLayout());

    int           r=0;
    Label         label = new Label(productVersion,Label.CENTER); 
    label.setFont(new Font("Helvetica",Font.ITALIC,24));

    if (m_ani != null)
      panel.gbAdd(m_ani,0,0,"a2");
      
    // The version label takes column 1 of row 0, beside any animation at column 0, and r then
    // moves to 1 for the full-width rows.
    panel.gbAdd(label,1,r++,"f1");
    panel.gbAdd(iJava,0,r++,"w2f1");
    panel.gbAdd(new HSeparator(),0,r++,"w2f1");
    panel.gbAdd(new Label(RC.s("L_ABOUT_COPYRIGHT",copyright),Label.CENTER),0,r++,"w2f1");
    panel.gbAdd(new Label(RC.s("L_ABOUT_ALLRIGHTS"),Label.CENTER),0,r++,"w2f1");

    if (other != null) {
      panel.gbAdd(new HSeparator(),0,r++,"w2f1");
      label = new Label(other,Label.CENTER);
      label.setFont(new Font("Courier",Font.PLAIN,12));
      panel.gbAdd(label,0,r++,"w2f1");
    }

    // The info block needs both bShow and a non-null lo. A null lo also gives an empty title name
    // and no extra text.
    if (bShow && lo != null) {
      panel.gbAdd(new HSeparator(),0,r++,"w2f1");
      label = new Label(lo.info(),Label.CENTER);
      label.setFont(new Font("Courier",Font.PLAIN,12));
      panel.gbAdd(label,0,r++,"w2f1");
    }
    
    // The status is filled before pack() so the label is sized for its text.
    doMemoryStatus();
    
    add("Center",panel);
    pack();
    centerOverParent();
  }
  

  public boolean destroyWindow() {
    // m_timer stays null if go() never ran, and the catch absorbs that exception.
    try { m_timer.kill(); } catch (Exception e) {}

    if (m_ani != null)
      m_ani.setRunning(false);

    dispose();
    return true;
  }
  

  private void doMemoryStatus() {
    String status = RC.s("L_ABOUT_STATUS",new String[]{
      OS.javaVersionBuild(),
      U.javaVendor(),
      Long.toString(U.usedMemory()/1024L)
    });
    iJava.setText(status);
  }
  

  public Object go() {
    m_timer = new MyTimer(this,2000L,"AboutBox");
    
    if (m_ani != null)
      m_ani.setRunning(true);

    return super.go();
  }


  public void timerExpired(MyTimer timer) {
    doMemoryStatus();
  }
  
}

/*
 * Prompts for a license key, checks it and returns the accepted key from go(). go() picks the
 * starting key, starts a short-lived thread that may prefill the field from the clipboard, and
 * then defers to SimpleDialog.go(). doOK() maps the typed text through the matching LHelp, rejects
 * unknown or expired keys, and starts a second thread on the same Runnable. run() tells the two
 * threads apart by comparing the current thread with m_autopaste. The second thread activates
 * changed keys, then either shows the error or sets the return value and closes.
 */
package com.pelvetro.awt;

import com.pelvetro.awt.datatransfer.Clipboard;
import com.pelvetro.lm.K;
import com.pelvetro.lm.KeyActivator;
import com.pelvetro.lm.LHelp;
import com.pelvetro.lm.MultiLHelp;
import com.pelvetro.rc.RC;

import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;

public class EditLicense extends SimpleDialog implements Runnable {
  
  private KeyActivator     m_activator = new KeyActivator();
  private MenuTextField    iKey = new MenuTextField(60);
  private Label            iStatus = new Label();
  /**
   * Set by go(); doOK, run and doThankYou all depend on it.
   */
  private MultiLHelp       m_lh;
  private boolean          m_bNoPaste;
  /**
   * Never null after go(), since isNewLicenseKey calls equals on it.
   */
  private String           m_oldKey;
  private String           m_newKey;
  private Thread           m_autopaste;

  public EditLicense(Frame parent,String product) {
    super(parent,RC.s("L_KEY_TITLE",product));

    MyPanel panel = new MyPanel();
    panel.setInsets(new Insets(5,5,5,5));
    panel.setLayout(new GridBagLayout());
    panel.gbAdd(RC.s("L_KEY_LICENSEKEY"),0,0);
    panel.gbAdd(iKey,1,0,"x1f1l4r4");
    panel.gbAdd(iOK,3,0);
    panel.gbAdd(iStatus,1,1,"x1f1");
    add(panel);
  }
  
  
  public EditLicense(Frame parent,String product,String oldKey) {
    this(parent,product);
    m_oldKey = oldKey;
  }

  
  
  public boolean action(Event evt,Object arg) {
    if (evt.target == iKey)
      doOK();
      
    return super.action(evt,arg);
  }
  
  private void doEnables(boolean bEnable) {
    iOK.enable(bEnable);
    iKey.enable(bEnable);
  }
  

  private void doInvalidKey(String msg) {
    iKey.selectAll();
    iKey.requestFocus();
    setStatus(msg,true);
  }
  

  public boolean doOK() {
    String   sn = iKey.getText();
    LHelp    lh = m_lh.getLHelpFor(sn);
    
    // A null mapping marks the text as not a key of any known product.
    m_newKey = (lh==null) ? null : lh.map(sn);

    if (m_newKey != null) { 
      K    key = lh.mapKey(m_newKey);
      
      String expires;

      // A non-null string from isExpired marks the key as expired and is inserted into the
      // message.
      if (key != null && (expires = key.isExpired()) != null) {
        doInvalidKey(RC.s("L_KEY_TRIALEXPIRED",expires));
      }
      else {
        // The controls stay disabled until the validation thread finishes in run().
        doEnables(false);
        new Thread(this,getClass().getName()).start();
      }
    } 
    else {
      doInvalidKey(RC.s("L_KEY_INVALIDKEY"));
    }
      
    return true;
  }
  
  public String doThankYou() {
    // Only a changed key that the activator does not report as activated yields the thank-you
    // address; otherwise the method returns null.
    if (isNewLicenseKey() && !m_activator.isActivated())
      return "http://secure.vendor.example/crm/ThankYou?q=" + m_lh.getLHelpFor(m_newKey).q();
      
    return null;
  }
  

  public String go(LHelp lh) {
    return go(new MultiLHelp(lh));
  }
  

  public String go(MultiLHelp lh) {
    m_lh = lh;
    m_bNoPaste = lh.c(1);
    iKey.setAllowPaste(!m_bNoPaste);
    setStatus(RC.s("L_KEY_TIP"),false);
    // Precedence: the key passed to the constructor, then the active license, then empty text.
    m_oldKey = (m_oldKey==null?lh.getActiveLicense().get() : m_oldKey);
    m_oldKey = (m_oldKey==null?"":m_oldKey);
    iKey.setFont(new Font("Courier",Font.PLAIN,14));
    iKey.setText(m_oldKey);
    iKey.selectAll();
    pack();
    centerOverParent();
    // Uses the same Runnable as the validation thread; run() branches on the identity of this
    // thread.
    m_autopaste = new Thread(this);
    m_autopaste.start();
    return (String)super.go();
  }
  
  private boolean isNewLicenseKey() {
    return !m_oldKey.equals(m_newKey);
  }
  
  
  public boolean keyDown(Event evt,int key) {
    // Key code 22 is swallowed while m_bNoPaste is set, so it never reaches the superclass.
    if (m_bNoPaste && key == 22)
      return true;
      
    return super.keyDown(evt,key);
  }
  
  
  public void run() {
    if (Thread.currentThread() == m_autopaste) {
      try {
        // The field is checked only after 250 ms; an interrupt just shortens the wait.
        Thread.sleep(250);
      }
      catch (Exception ex) {
        // don't care
      }

      if (iKey.getText().length() == 0) {
        // If the key field is empty, prefill it from the clipboard
        // when the clipboard holds a valid license key.
        
        String   sn = Clipboard.getString();
        
        if (sn != null) {
          LHelp    lh = m_lh.getLHelpFor(sn);
          sn = (lh==null) ? null : lh.map(sn);
          
          if (sn != null)
            iKey.setText(sn);
        }
      }
    }
    else {
      String      rc = null;

      // An unchanged key skips activation, so rc stays null and the dialog returns that key at
      // once.
      if (isNewLicenseKey()) {
        setStatus(RC.s("L_KEY_VALIDATING"), false);
        rc = m_activator.go(m_lh.getLHelpFor(m_newKey),m_newKey);
      }
        
      doEnables(true);
        
      // A non-null rc from the activator is the error message shown in the status line.
      if (rc != null) {
        doInvalidKey(rc);
      }
      else {
        setReturn(m_newKey);
        destroyWindow();
      }
    }
  }
  

  private void setStatus(String txt,boolean bError) {
    iStatus.setText(txt);
    iStatus.setForeground(bError?Color.red:Color.darkGray);
  }
}

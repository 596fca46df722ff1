/*
 * Holds one parsed line of the old tab-separated database, plus optional per-sample detail arrays,
 * and turns it into ampersand-separated key=value lines for the speed and VoIP plugins. The
 * upgrader fills the public fields and checks isValid. It then asks for each plugin's line in
 * turn, passing the id of the previously written test so that later lines can carry a testid link.
 * Detail keys are added only when the matching arrays are present.
 */
package priravik.server;

import java.net.URLEncoder;

public class V7DatabaseRecord {
  public long lRecordId;
  public long lTime;
  public String ip;
  public long lDownload;
  public long lUpload;
  public int nQos;
  public int nRtt;
  public int nMaxPause;
  public String host;
  public String cc;
  public String isp;
  public float jitter;
  public float loss;
  public float mos;
  public String sid;
  public int[] speedMs, speedBytes;
  public boolean[] voipLoss;
  public float[] voipJitter;

  /**
   * A record needs a positive time, a positive record id and an address; the id also locates the
   * record's detail file.
   */
  public boolean isValid() {
    return (lTime > 0 && ip != null && lRecordId > 0);
  }
  
  /**
   * A VoIP test exists if any of the three metrics is positive; with all three at zero no VoIP
   * line is produced.
   */
  public boolean isVoIP() {
    return (jitter > 0 || loss > 0 || mos > 0);
  }
  
  /**
   * Always returns a line, even when both speeds are zero, so every valid record yields a speed
   * test. With testId 0 the testid key is left out.
   */
  public KeyValueLine getSpeedKVL(long testId) {
    StringBuffer buff = new StringBuffer();
    
    buff.append("&src=applet");
    buff.append("&speed.dspeed=").append(lDownload);
    buff.append("&speed.uspeed=").append(lUpload);
    buff.append("&speed.qos=").append(nQos);
    buff.append("&speed.dtesttype=").append("?");
    buff.append("&speed.utesttype=").append("?");
    buff.append("&speed.rtt=").append(nRtt);
    buff.append("&speed.maxpause=").append(nMaxPause);
    buff.append("&plugin=speed");
    buff.append("&testspecid=0");
    buff.append(testId>0? "&testid="+testId : "");
    // Encoding keeps characters such as & or = in the sid from splitting the line into extra keys.
    buff.append((sid!=null? "&sid="+URLEncoder.encode(sid) : ""));
    if (speedMs != null) {
      // Arrays go out as comma lists, e.g. {10,20,30} becomes detail.dms=10,20,30.
      buff.append("&detail.dms="+toString(speedMs));
    }
    if (speedBytes != null) {
      buff.append("&detail.dby="+toString(speedBytes));
    }
    return new KeyValueLine(buff.toString(), "&");
  }
  
  public KeyValueLine getVoIPKVL(long testId) {
    if (!isVoIP()) return null;
    StringBuffer buff = new StringBuffer();
    
    buff.append("&src=applet");
    buff.append("&voip.jitter="+jitter);
    buff.append("&voip.loss="+loss);
    buff.append("&voip.mos="+mos);
    buff.append("&voip.order=-1");
    buff.append("&voip.discards=-1");
    buff.append("&plugin=voip");
    buff.append("&testspecid=0");
    buff.append(testId>0? "&testid="+testId : "");
    buff.append((sid!=null? "&sid="+URLEncoder.encode(sid) : ""));
    // Detail is added only when both arrays exist; they become two parallel comma lists.
    String[] jl = (voipJitter != null && voipLoss != null ? toJitterLoss(voipJitter, voipLoss) : null);
    if (jl != null && jl.length >= 2) {
      buff.append("&detail.jtr="+jl[0]);
      buff.append("&detail.loss="+jl[1]);
    }
    return new KeyValueLine(buff.toString(), "&");
  }
  
  public KeyValueLine getRouteKVL(long testId) {
    return null;
  }
  
  public boolean hasSpeedDetail() {
    return (speedMs != null && speedBytes != null);
  }
  
  public boolean hasVoIPDetail() {
    return (voipJitter != null && voipLoss != null);
  }
  
  public boolean hasRouteDetail() {
    return false;
  }
  
  /**
   * A null or empty array gives an empty string.
   */
  private static String toString(int[] iarr) {
    StringBuffer buff = new StringBuffer();
    for (int i = 0; iarr != null && i < iarr.length; i++) {
      if (buff.length() > 0) buff.append(',');
      buff.append(iarr[i]);
    }
    return buff.toString();
  }

  /**
   * Reads the flag at each jitter index, so b must be at least as long as f; jitter {1.5,2.0} with
   * flags {true,false} gives "1.5,2.0" and "y,n".
   */
  public String[] toJitterLoss(float[] f, boolean[] b) {
    if (f == null || b == null) return null;
    StringBuffer bufJ = new StringBuffer(), bufL = new StringBuffer();

    for (int i = 0; i < f.length; i++) {
        if (bufJ.length() > 0) { bufJ.append(","); bufL.append(","); }
        bufJ.append(f[i]);
        bufL.append((b[i]?"y":"n"));
    }
    return new String[] {bufJ.toString(), bufL.toString()};
  }

}

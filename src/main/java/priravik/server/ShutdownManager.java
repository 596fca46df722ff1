package priravik.server;

import com.pelvetro.io.IO;
import com.pelvetro.util.U;

public class ShutdownManager implements Runnable {
  private Thread m_thread;

  public static String filename()
  {
    return "mcs.shutdown";
  }

  public void init()
  {
    try
    {
      m_thread = new Thread(this, "ShutdownManager");
      m_thread.start();
    }
    catch(Exception e)
    {
      Boot.appLog(Boot.appName()+" ShutdownManager init() exception:"+e.getMessage());
    }
  }

  public void run()
  {
    //loop until the shutdown file appears
    while(true)
    {
      //waits until "mcs.shutdown" file present in work folder...
      U.sleep(10000);
      if(IO.exists(filename()))
      {
        //present, shut down
        Boot.appLog(Boot.appName()+" ShutdownManager file present");
        IO.delete(filename());
        try { Boot.shutdown(); } catch(Exception e) {}
        break;
      }
    }
  }
}

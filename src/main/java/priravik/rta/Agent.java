package priravik.rta;

import java.util.Hashtable;
import java.util.Vector;

// An agent together with the tests assigned to it.
//
public class Agent
{
	// fields
	//
	public String	id;     		// A unique identifier for the client
    public String   friendlyName;   // a user-friendly name for the agent

    public boolean  bAllowSimultaneous; // If true, then multiple instances of Agents
                                        // with this id can exist

	public Vector   testOrder = new Vector();	// Tests are assigned to this Agent in this order
	public Hashtable tests = new Hashtable();

    public Object	syncLock = null;	// if this is set to an object, then no other client can use that object
    public boolean  bDoneInit = false;  // indicates that we have now done some useful initialisation

	public synchronized void getSyncLock(Object me)
	{
		// Keep trying to lock onto the object. Once the lock is free (null)
		// we take it.
        //
        // If bAllowSimultaneous is set then we don't wait for the lock to be
        // released.
		//
		while(syncLock != null && !bAllowSimultaneous)
		{
			try{wait(500);}catch(Exception e){}
		}

		syncLock = me;
	}
	
	public synchronized void releaseSyncLock(Object me)
	{
		if (me == syncLock)
			syncLock = null;	
	}
}

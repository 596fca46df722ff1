/*
 * AWT component that creates LiveUpdate objects for the two LHelp instances from Boot, and on an
 * action from the first one registers it with Boot and shows the blacklist-key warning.
 */
package priravik.server;

import com.pelvetro.lm.LHelp;
import com.pelvetro.lm.LiveUpdate;

import java.awt.Component;
import java.awt.Event;

public class LiveUpdateComponent extends Component {

	private LiveUpdate m_liveupdate1;
	private LiveUpdate m_liveupdate2;
	
	/**
	 * Each LiveUpdate is created once, only after its LHelp is available; synchronization stops
	 * concurrent calls from making duplicates.
	 */
	public synchronized void
	networkActivity() {
		LHelp lh1 = Boot.getLH();
		LHelp lh2 = Boot.getLH2();
		if(m_liveupdate1 == null && lh1 != null)
			m_liveupdate1 = new LiveUpdate(this, lh1);
		if(m_liveupdate2 == null && lh2 != null)
			m_liveupdate2 = new LiveUpdate(this, lh2);
	}
	
	/**
	 * Reports every event as handled, including ones from the second LiveUpdate, which trigger
	 * nothing.
	 */
	public boolean
	action(Event e, Object arg)
	{
		if(e.target == m_liveupdate1)
			doLiveUpdate1();
		return true;
	}
	
	private void
	doLiveUpdate1() {
		Boot.setLiveUpdate(m_liveupdate1);
		LHelp lh = Boot.getLH();
		if(lh != null)
			lh.doBlacklistKeyWarn(Boot.getAppFrame());
	}

}

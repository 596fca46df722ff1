/*
 * Shows a small window with a fixed wait message and a progress label. The constructor builds,
 * centres and shows it, the upgrader updates the count, and close hides and disposes it.
 */
package priravik.server;

import com.pelvetro.util.U;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Label;

/**
 * Dialog showing the progress of the version 7 database upgrade
 */
public class V7DatabaseUpgradeDialog extends Dialog {
    private Label m_label;
    public V7DatabaseUpgradeDialog() {
        // A fresh Frame serves only as the owner that the Dialog constructor requires.
        super(new Frame(), Boot.appName());
        m_label = new Label();
        
        setLayout(new GridBagLayout());
        U.gbAdd(this, new Label("Please wait while "+Boot.appName()+" performs first-time initialization..."), 1, 1, "x1t10l10r10a5");
        U.gbAdd(this, m_label, 1, 2, "x1t10l10r10b10a5");
        setNumWritten(0);
        U.centreMe(this);
        show();
    }
    /**
     * Inform user of how far we have got
     */
    public void setNumWritten(long lRecords) {
        m_label.setText("Upgrading database from v7: "+lRecords+" records completed");
        // Repacking lets the window grow as the count gains digits.
        pack();
    }
    public void close() { hide(); dispose(); }
}

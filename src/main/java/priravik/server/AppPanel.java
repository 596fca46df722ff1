package priravik.server;

import com.pelvetro.awt.AboutBox;
import com.pelvetro.awt.Animation;
import com.pelvetro.awt.HitRegion;
import com.pelvetro.awt.HitRegions;
import com.pelvetro.awt.RectHitRegion;
import com.pelvetro.awt.SmoothUpdatePanel;
import com.pelvetro.lm.LiveUpdate;
import com.pelvetro.util.U;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.io.File;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class AppPanel extends SmoothUpdatePanel implements Runnable {
	private Image m_iLogo;
	private Image m_iEdition;
	private Image m_iStatusOK;
	private Image m_iStatusBad;
	private Image m_iGlobe;

	private HitRegions m_paintingHits;
	private HitRegions m_hits = new HitRegions();

	private Point m_trans;
	private Thread m_updateThread;

	public AppPanel() {
		setLayout(new GridBagLayout());
		m_iLogo = Boot.getAppImage("msslogo.gif");
		m_iGlobe = Boot.getAppImage("msglobe.gif");
		m_iStatusOK = Boot.getAppImage("statusok.gif");
		m_iStatusBad = Boot.getAppImage("statusbad.gif");
		updateLicense();
		updateServerStatus();
	}

	@Override public void smoothPaint(Graphics g) {
		m_paintingHits = new HitRegions();
		m_trans = new Point(0, 0);
		int w = size().width;
		int h = size().height;
		int mt = 57, ml = 200;
		Color csep = new Color(192, 192, 192);

		// Content areas start one pixel below the mast.
		paintTopMast(g, w, mt);
		g.setColor(csep);
		g.fillRect(w - ml - 1, mt + 1, 1, h - mt - 1);

		translate(g, w - ml, mt + 1);
		paintLicenseInfo(g, ml, 104);
		translate(g, 0, 104);
		paintHelp(g, ml, h - 104 - mt - 1);
		translate(g, ml - w, -104);
		paintStatus(g, w - ml - 1, h - mt - 1 - 20);
		translate(g, 0, h - mt - 1 - 20);
		paintOptions(g, w - ml, 20);
		m_hits = m_paintingHits;
	}

	private void paintTopMast(Graphics g, int w, int h) {
		Color c1 = new Color(14, 107, 200);
		Color c2 = new Color(239, 72, 17); // Bottom mast border 1
		Color c3 = new Color(247, 192, 23); // Bottom mast border 2
		U.horzGradientFill(g, 0, 0, Math.max(w, 300), h - 2, c1, Color.white);
		U.horzGradientFill(g, 0, h - 1, Math.max(w, 300), 1, c2, c3);

		g.drawImage(m_iLogo, 5, 0, null);
		g.drawImage(m_iEdition, 5 + m_iLogo.getWidth(null), 0, null);
	}

	private void paintLicenseInfo(Graphics g, int w, int h) {
		Color c1 = new Color(14, 107, 200);
		Color c2 = new Color(239, 72, 17);

		g.setColor(c1);
		int days = Boot.getValidDays();
		if (Boot.isTrial() || days < 0)
			U.horzGradientFill(g, 0, 0, w, h, c2, c2);
		else
			g.fillRect(0, 0, w, h);

		g.setColor(Color.white);
		g.setFont(new Font("Helvetica", Font.BOLD, 14));
		g.drawString(Boot.appFamily() + " License", 20, 20);

		g.setFont(new Font("Helvetica", Font.PLAIN, 10));
		g.setFont(new Font("Helvetica", Font.PLAIN, 13));

		String sandy = "LICENSE EXPIRED!";
		if (days > 999999) sandy = "Perpetual license";
		else if (days < 0) sandy = "LICENSE EXPIRED";
		else sandy = "Expires in " + days + " days";

		String a = "  -  <a href=" + getMCSServerUrl("admin/serverlicensing") + " color=#ffffff>Enter key</a>" ;
		String sdet = abbr(Boot.editionText()) + "\n" + ("") + sandy;
		String sban = "Upgrade license";
		if (Boot.isTrial()) {
			sdet = Boot.appName() + " TRIAL - applet shows 'unlicensed'";
			sban = "Purchase key";
		}
		drawWrappedText(g, "" + sdet + "\n" + "\n" + "<a href=" + Boot.wLicenseUpgrade + " color=#ffffff>"
			+ sban + "</a>" + a, 10, 25, w - 15);
	}

	private String abbr(String s) {
		return U.replace(s, "Edition", "Edn");
	}

	public void paintHelp(Graphics g, int w, int h) {
		Color c1 = new Color(226, 237, 249);
		Color c2 = new Color(202, 222, 244);

		g.setColor(new Color(192, 192, 192));
		g.drawLine(0, 0, w, 0);

		U.gradientFill(g, 0, 1, w, h - 1, c1, c2);

		g.setColor(Color.darkGray);
		g.setFont(new Font("Helvetica", Font.BOLD, 14));
		g.drawString("Help and links", 20, 30);

		g.setFont(new Font("Helvetica", Font.PLAIN, 13));
		drawWrappedText(g, ("") + "<a href=http://www.product-site.example/support/v9/manual.html#win"
			+ " color=#333333>View MCS Manual</a>" + "\n<a href=http://www.product-site.example/support/faq.html color=#333333>Frequently asked questions</a>"

			+ "\n", 10, 45, w - 20, 1.5f);

	}

	public void paintStatus(Graphics g, int w, int h) {
		PriraVik s = Boot.getServer();
		// run levels: 0 stopped, 1 starting, 2 started
		int runlevel = s == null ? 0 : s.getRunLevel();

		g.setClip(0, 0, w, h);

		// Draw big globe.
		g.drawImage(m_iGlobe, 35 + w - m_iGlobe.getWidth(null), 45 + h - m_iGlobe.getHeight(null), null);

		g.setFont(new Font("Helvetica", Font.BOLD, 16));
		FontMetrics fm = g.getFontMetrics();
		int inset = 20;
		int x = inset;
		int y = 50;
		int dy = fm.getHeight();

		g.drawString("Status:", x, y);
		x += fm.stringWidth("Status:");

		x += 40;
		g.drawImage(runlevel == 2 ? m_iStatusOK : m_iStatusBad, x, y - fm.getAscent(), null);

		g.setColor(Color.darkGray);
		x += fm.getHeight() + 10;

		int tx = x;
		String st = null;
		switch (runlevel) {
		case 2: st = "Server started"; break;
		case 1: st = "Server starting..."; break;
		default: st = "Server stopped"; break;
		}
		g.drawString(st, x, y);

		g.setFont(new Font("Helvetica", Font.BOLD, 13));

		g.setFont(new Font("Helvetica", Font.PLAIN, 13));
		fm = g.getFontMetrics();
		if (runlevel == 2) {
			x = tx;
			y += drawWrappedText(g, "Running on " + s.getBindAddress() + ", port " + s.getBindPort() + "\n", x, y, Math.max(80, w));
		}

		x = 40;
		g.setFont(new Font("Helvetica", Font.PLAIN, 13));
		fm = g.getFontMetrics();
		if (runlevel == 2) {
			y += drawWrappedText(g, "<b><a href=" + getMCSServerUrl("admin")
				+ ">Click here to view your server</a></b>", x, y, Math.max(150, w - (x * 2)), 1.5f);
		}

		LiveUpdate lu = Boot.getLiveUpdate();
		y += dy/2;
		y += drawWrappedText(g, !Boot.isApplicable(lu) ? "" : lu.get("guitext", "A new version of " + Boot.appName() + " is available!"), 40, y, Math.max(150, w - (x * 2)), 1.0f);
		y += dy/2;

		StringBuffer sb = new StringBuffer();
		if (runlevel == 2) {
			long up = s.getUptime();
			int count = s.getNumTests();
			sb.append("Uptime: ").append(U.toTimeInterval(up)).append('\n');
			sb.append("Tests since boot: ").append(count).append(" ").append(getTestRate(count, up)).append('\n');
			sb.append("Pages served since boot: ").append(s.getNumPages()).append('\n');
		} else if (runlevel == 1) {
			String msg = (s == null) ? null : s.getStatusMessage();
			if (msg != null) sb.append("<font color=#444444>").append(msg).append("</font>\n\n");
		} else {
			String err = (s == null) ? null : s.getError();
			if (err != null) sb.append("<font color=#ff0000>Error: ").append(err).append("</font>\n\n");
			else
				sb.append("- <a href=start>Click here to start your server</a>\n");
			sb.append("- <a href=options>Click here to set your server configuration</a>\n");
		}

		if (Boot.isTrial()) {
			int days = Boot.getTrialDays();
			if (days < 0) {
				sb.append("<font color=#ef4011>" + "<b>Your trial has expired</b>. To " + "perform further tests, <a href=" + Boot.wLicenseUpgrade + ">purchase "
					+ Boot.appName() + "</a>.</font>");
			} else {
				sb.append("<font color=#ef4011>" + "<b>Trial days remaining: " + days + "</b></font>");
			}
		}
		y += drawWrappedText(g, sb.toString(), x, y, Math.max(150, w - 50), 1.5f);

		Font f = g.getFont();
		g.setFont(new Font("Helvetica", Font.PLAIN, 9));
		fm = g.getFontMetrics();
		String ss = Boot.appNameVerBuild();
		g.drawString(ss, w - fm.stringWidth(ss) - 5, h - fm.getDescent() - 1);
		g.setFont(f);

		g.setClip(-m_trans.x, -m_trans.y, size().width, size().height);
	}

	private String getTestRate(int count, long up) {
		long min = (up + 60000L) / 60000L;
		if (count == 0 || min == 0) return "";
		if (count < min) return "";
		int rate = (int)(count / min);
		return "(approx " + rate + " test" + (rate == 1 ? "" : "s") + "/minute)";
	}

	private String getMCSServerUrl(String page) {
		PriraVik s = Boot.getServer();
		String h = s.getBindAddress();
		int p = s.getBindPort();
		if ("any/all".equals(h) || h == null) {
			h = "127.0.0.1";
			try {h = InetAddress.getLocalHost().getHostAddress();} catch(Exception e) {}
		}
		return "http://" + h + (p == 80 ? "" : ":" + p) + "/" + ("myspeed") + "/" + page;
	}

	public void paintOptions(Graphics g, int w, int h) {
		PriraVik s = Boot.getServer();
		int runlevel = s == null ? 0 : s.getRunLevel();
		boolean stop = runlevel == 2;
		boolean starting = runlevel == 1;
		Color c = new Color(253, 205, 0);
		g.setColor(new Color(51, 51, 51));
		g.fillRect(0, 0, w, h);
		g.setColor(c);

		drawWrappedText(g, ((!starting) ? ("<a href=" + (stop ? "stop" : "start") + ">") : "") + "<font color=#"
			+ (starting ? "cccccc" : "fdcd00") + ">" + (stop ? "Stop" : "Start") + " server</font>" + (starting ? "" : "</a>")

			+ "  |  <a href=options color=#fdcd00>Server options</a>" + "  |  <a href=" + Boot.wSupplierHome + " color=#fdcd00>"
			+ Boot.appSupplier() + " home</a>" + "  |  <a href=about color=#fdcd00>About</a>",
			10, 0, w);
	}

	private int drawWrappedText(Graphics g, String s, int x, int y, int maxwidth) {
		return drawWrappedText(g, s, x, y, maxwidth, 1.0f);
	}

	private int drawWrappedText(Graphics g, String s, int x0, int y0, int maxwidth, float ystrh) {
		if (maxwidth <= 0) return 0;
		int x = x0, y = y0;
		FontMetrics fm = g.getFontMetrics();
		Font f = g.getFont();
		int dy = fm.getHeight();
		y += dy;

		Color originalColour = g.getColor();
		String urlStr = null;
		for (StringTokenizer st = new StringTokenizer(s, "\n <>", true); st.hasMoreTokens();) {
			String t = st.nextToken();
			boolean drawn = true;
			if (t.equals("<")) {
				drawn = false; // fiddling with the <> stuff
				String tag = "";
				while (st.hasMoreTokens()) {
					String a = st.nextToken();
					if (!">".equals(a)) {
						tag += a;
						continue;
					} else {

						StringTokenizer toks = new StringTokenizer(tag, " ");
						String tname = toks.nextToken();
						Hashtable h = new Hashtable();
						while (toks.hasMoreElements()) {
							a = toks.nextToken();
							int p = a.indexOf('=');
							if (p > 0 && p < a.length() - 1) h.put(a.substring(0, p), a.substring(p + 1));
						}

						if ("a".equals(tname)) {
							originalColour = g.getColor();
							urlStr = (String)h.get("href");
							String s1 = (String)h.get("color");
							Color c = toColour(s1);
							g.setColor(c != null ? c : Color.blue);
						}
						else if ("b".equals(tname)) {
							g.setFont(new Font(f.getName(), f.getStyle() | Font.BOLD, f.getSize()));
							fm = g.getFontMetrics();
						}
						else if ("/b".equals(tname)) {
							g.setFont(new Font(f.getName(), f.getStyle() & (~Font.BOLD), f.getSize()));
							fm = g.getFontMetrics();
						}
						else if ("lt".equals(tname)) {
							t = "<";
							drawn = true;
						}
						else if ("gt".equals(tname)) {
							t = ">";
							drawn = true;
						}
						else if ("/a".equals(tname)) {
							g.setColor(originalColour);
							urlStr = null;
						}
						else if ("font".equals(tname)) {
							if (urlStr == null) originalColour = g.getColor();
							g.setColor(toColour((String)h.get("color")));
						}
						else if ("/font".equals(tname)) {
							g.setColor(urlStr == null ? originalColour : Color.blue);
						}
						break;
					}
				}
			}
			if (drawn) {
				if (t.equals("\n")) {
					x = x0;
					y += (int)(dy * ystrh);
					t = "";
				}
				int twidth = fm.stringWidth(t);
				if (twidth + x > maxwidth) {
					if (t.equals(" ")) twidth = 0;
					x = x0;
					y += (int)(dy * ystrh);
				}
				g.drawString(t, x, y);

				if (urlStr != null && twidth > 0) {
					g.drawLine(x, y+1, x+twidth, y+1);
					addHitRegion(x, (y - fm.getAscent()), twidth, fm.getHeight(), urlStr);
				}
				x += twidth;
			}
		}
		return y - y0;
	}

	private Color toColour(String s) {
		return s == null ? null : Color.decode(s);
	}

	private void translate(Graphics g, int dx, int dy) {
		g.translate(dx, dy);
		m_trans.translate(dx, dy);
	}

	private void addHitRegion(int x, int y, int w, int h, String url) {
		String details = null;
		if (url.startsWith("http://")) {
			details = url;
			url = "web";
		} else if (url.startsWith("help://")) {
			details = url.substring(7);
			url = "help";
		}
		addHitRegion(x, y, w, h, url, details);
	}

	private void addHitRegion(int x, int y, int w, int h, String url, String details) {
		m_paintingHits.add(new RectHitRegion(url, details, x + m_trans.x, y + m_trans.y, x + w + m_trans.x, y + h + m_trans.y));
	}

	private Point __down;

	@Override public boolean mouseMove(Event evt, int x, int y) {
		HitRegion hr = m_hits.find(x, y);
		setCursor(new Cursor(hr == null ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
		return true;
	}

	@Override public boolean mouseDown(Event evt, int x, int y) {
		__down = new Point(x, y);
		return true;
	}

	@Override public boolean mouseUp(Event evt, int x, int y) {
		HitRegion hr = m_hits.find(x, y);
		HitRegion hr2 = (__down == null) ? null : m_hits.find(__down.x, __down.y);
		if (hr != null && hr == hr2) {
			if (hr.isa("start")) {Boot.getServer().start();}
			else if (hr.isa("stop")) {Boot.getServer().stop();}
			else if (hr.isa("web")) {Boot.goWebPage((String)hr.what());}
			else if (hr.isa("options")) {ServerPreferences.go();}
			else if (hr.isa("enterlicense")) {Boot.doEditLicenseKey();}
			else if (hr.isa("about"))
				new AboutBox(Boot.getAppFrame(),
					new Animation(new File(Boot.imagesDir(), "logospin.gif").toString(), 35, 36), Boot
					.appNameVerBuild(),
					Boot.getLH(), "2016", evt.metaDown()).go();
		}
		return true;
	}

	public synchronized void updateServerStatus() {
		PriraVik s = Boot.getServer();
		boolean alive = (s != null && s.getRunLevel() >= PriraVik.RL_STARTING);
		if (!alive) {
			m_updateThread = null;
		} else if (m_updateThread == null) {
			m_updateThread = new Thread(this, "MSS-ServerGUIUpdater");
			m_updateThread.start();
		}
		repaint();
	}

	public void updateLicense() {
		m_iEdition = Boot.getAppImage(Boot.editionImageName());
		repaint();
	}

	public void run() {
		while (m_updateThread != null) {
			if (isVisible()) repaint();
			try {Thread.sleep(1000l);} catch(Exception e) {}
		}
	}

	@Override public Dimension preferredSize() {
		return minimumSize();
	}

	@Override public Dimension minimumSize() {
		return new Dimension(600, 400);
	}
}

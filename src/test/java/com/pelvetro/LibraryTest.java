package com.pelvetro;

import static org.junit.jupiter.api.Assertions.*;

import com.pelvetro.io.Parse;
import com.pelvetro.lm.LHelp;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import priravik.server.MonitorTest;
import priravik.server.MonitorTestList;

class LibraryTest
{
	/** the monitor hosts file is saved and loaded through Parse and IParse */
	@Test
	void parseRoundTrip() throws Exception
	{
		MonitorTestList list = new MonitorTestList();
		MonitorTest mt = new MonitorTest();
		mt.setName("router");
		mt.setIp("127.0.0.1");
		list.addEntity(mt);
		MonitorTestList back = (MonitorTestList)Parse.load(Parse.save(list));
		assertEquals(1, back.size());
		assertTrue(back.getList().contains("router"));
	}

	/** a fresh folder is a trial on its first day, not expired */
	@Test
	void freshFolderIsTrial() throws Exception
	{
		LHelp lh = new LHelp(Files.createTempDirectory("lh").toFile(), "MyConnection Server", "MCS", 9, 1);
		assertTrue(lh.days() >= 0 && lh.days() < lh.maxdays(), "trial day " + lh.days());
		assertFalse(lh.isExpired());
	}
}

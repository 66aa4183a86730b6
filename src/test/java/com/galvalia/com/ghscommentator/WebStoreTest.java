package com.galvalia.com.ghscommentator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvalia.com.ghscommentator.stubs.IpDirectory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class WebStoreTest {

	private IpDirectory _directory;

	@Before
	public void startDirectory() throws IOException {
		_directory = new IpDirectory("SE:127.0.0.1:7001;EN:0.0.0.0:0;DE:127.0.0.1:7002");
	}

	@After
	public void stopDirectory() {
		_directory.stop();
	}

	@Test
	public void channelsAreTheIdsWithAnAddress() {
		assertArrayEquals(new String[] {"SE", "DE"}, WebStore.getAvailableChannels());
	}

	@Test
	public void storeIpReplacesOneEntry() throws IOException {
		// The lower-case id matches DE. Only that entry changes, and the directory receives the
		// whole list back with each entry ending in a semicolon.
		assertTrue(WebStore.storeIP("de", "127.0.0.1:7003"));
		assertEquals("127.0.0.1:7003", WebStore.getIP("DE"));
		assertEquals("SE:127.0.0.1:7001;EN:0.0.0.0:0;DE:127.0.0.1:7003;", _directory.getData());
	}
}

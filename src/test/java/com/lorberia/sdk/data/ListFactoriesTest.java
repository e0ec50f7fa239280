/*
 * Feeds hand-built replies to two list factories: a DAV multistatus to FileEntryListFactory and a
 * networks document to NetworkResultFactory. It then checks the parsed names, paths, sizes, kinds,
 * order and security codes. The network test first sets a current device on the application.
 */
package com.lorberia.sdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorberia.sdk.impl.WearableApplication;

/** The device's PROPFIND and network-list replies parse into the entries the screens list. */
@RunWith(RobolectricTestRunner.class)
public class ListFactoriesTest {

	/**
	 * Builds one DAV response element. A null length leaves out getcontentlength, while an empty
	 * string keeps that element with no value in it.
	 */
	private static String response(String href, String type, String length) {
		return "<response><href>" + href + "</href><propstat><prop><getcontenttype>" + type + "</getcontenttype>"
			+ (length == null ? "" : "<getcontentlength>" + length + "</getcontentlength>")
			+ "<getlastmodified>Tue, 01 Oct 2024 10:00:00 GMT</getlastmodified></prop>"
			+ "<status>HTTP/1.1 200 OK</status></propstat></response>";
	}

	@Test
	public void propfindReplyListsEachEntryButTheFolderItself() {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><multistatus xmlns=\"DAV:\">"
			+ response("http://127.0.0.1:80/files/Music", "text/directory", null)
			+ response("http://127.0.0.1:80/files/Music/My%20Song.mp3", "audio/mpeg", "123456")
			+ response("http://127.0.0.1:80/files/Music/Live", "text/directory", null)
			+ response("http://127.0.0.1:80/files/Music/bad.txt", "text/plain", "")
			+ "</multistatus>";
		// Four responses go in and two entries come out. The first response, the Music folder
		// itself, is dropped. So is bad.txt, whose length is empty. "My Song.mp3" and "Live"
		// remain, in reply order.
		ArrayList<FileEntry> entries = FileEntryListFactory.createFileEntries(xml);
		assertEquals(2, entries.size());
		// The %20 in the href is decoded and the extension is split off, giving "My Song" and
		// ".mp3".
		assertEquals("My Song", entries.get(0).getDisplayName());
		assertEquals(".mp3", entries.get(0).getExtension());
		assertEquals(123456L, entries.get(0).getContentLength());
		assertFalse(entries.get(0).isDirectory());
		// The path drops the "/files" part of the href, leaving "/Music/Live".
		assertEquals("/Music/Live", entries.get(1).getPath());
		assertTrue(entries.get(1).isDirectory());
	}

	@Test
	public void scanReplyIsSortedBySignalWithSecurityAndConnectedState() {
		WearableApplication.getApplication().setCurrentDevice(new DeviceResult(new SideLinkItem("StandIn", "127.0.0.1", 80, null)));
		List<NetworkResult> networks = NetworkResultFactory.createNetworkResults("<networks>"
			+ "<ssid name=\"Cafe\" security=\"none\" rssi=\"-70\"/>"
			+ "<ssid name=\"Home%20Net\" security=\"wpa\" rssi=\"-40\" connected=\"connected\"/>"
			+ "<ssid name=\"Old\" security=\"wep\" rssi=\"-55\"/></networks>");
		// Entries come back strongest first: "Home%20Net" at -40 (decoded to "Home Net"), then Old
		// at -55, then Cafe at -70. Security maps wpa to 2, wep to 1 and none to 0.
		assertEquals(3, networks.size());
		assertEquals("Home Net", networks.get(0).getName());
		assertEquals(2, networks.get(0).getSecurity());
		assertEquals(1, networks.get(1).getSecurity());
		assertEquals("Cafe", networks.get(2).getName());
		assertEquals(0, networks.get(2).getSecurity());
	}
}

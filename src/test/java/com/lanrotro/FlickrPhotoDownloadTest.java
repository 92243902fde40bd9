/*
 * Tests FlickrPhotoDownload against FlickrStub, which runs as its own java process and is reached
 * by pointing http.proxyHost and http.proxyPort at it. Each test starts a download with
 * getPhotosThread and joins the dlThread field. It then checks the getPhotos rows (path, title,
 * width, height) and the files under sub. The stub is shared by all tests and destroyed after the
 * class, while sub is wiped after each test.
 */
package com.lanrotro;

import static org.junit.Assert.*;

import java.io.*;
import java.net.ServerSocket;
import java.nio.file.*;
import java.util.*;

import org.junit.*;
import org.w3c.dom.*;

public class FlickrPhotoDownloadTest {
	static Process stub;
	/**
	 * The nanoTime suffix gives each run a fresh folder, so files from earlier runs cannot affect
	 * the results.
	 */
	static File sub = new File("/home/jdoe/share/download/test" + System.nanoTime());
	FlickrPhotoDownload fl = new FlickrPhotoDownload(sub.getName());

	/**
	 * Binding port 0 makes the OS pick an unused port, which is released and then handed to the
	 * stub, or used as a port nobody listens on.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void startStub() throws IOException {
		File catalog = File.createTempFile("catalog", ".txt");
		catalog.deleteOnExit();
		// Ids 1 and 2 match sunset despite the different case. Id 4's width x makes the stub send
		// bytes that are no image, and the cat tag matches only id 3.
		Files.writeString(catalog.toPath(), "1;Low;sunset;10;40;30\n2;High;Sunset,sea;90;64;48\n3;Cat;cat;99;20;20\n4;Bad;mixed;50;x;x\n5;Good;mixed;40;10;10\n");
		String port = "" + freePort();
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FlickrStub.java", port,
			catalog.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the stub prints its listening line, so no request is sent before the server
		// is up.
		new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	@After
	public void removeDownloads() throws IOException {
		// Reverse order deletes children before their folders, because File.delete fails on a
		// folder that is not empty.
		if (sub.exists())
			Files.walk(sub.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	void download(String tag) throws InterruptedException {
		assertTrue(fl.getPhotosThread(tag));
		fl.dlThread.join();
	}

	@Test
	public void downloadsTheTagsPhotosMostInterestingFirst() throws Exception {
		// Both threads are joined before the check, so the sunset result must survive the older
		// cat thread finishing too.
		assertTrue(fl.getPhotosThread("cat"));
		Thread older = fl.dlThread;
		download("sunset");
		older.join();
		// Score 90 sorts High before Low (score 10), so High gets index 0 in the file names.
		List<List<String>> expected = List.of(
			List.of(new File(sub, "sunset/sunset_0.jpg").getPath(), "High", "64", "48"),
			List.of(new File(sub, "sunset/sunset_1.jpg").getPath(), "Low", "40", "30"));
		assertEquals(expected, fl.getPhotos());
		for (List<String> photo : expected)
			assertTrue(new File(photo.get(0)).isFile());

		download("mixed"); // a response that is no image is skipped and leaves no file
		assertTrue(fl.dlThread.finished);
		assertEquals(List.of(List.of(new File(sub, "mixed/mixed_1.jpg").getPath(), "Good", "10", "10")), fl.getPhotos());
		assertFalse(new File(sub, "mixed/mixed_0.jpg").exists());

		// Calls run on the current thread, with no new thread.
		fl.new DLThread("sunset").run(); // a thread keeps its own tag after a newer call
		assertEquals(expected, fl.getPhotos());
	}

	@Test
	public void listsAFolderOfTwentyFilesFromDisk() throws Exception {
		File dir = new File(sub, "cached");
		dir.mkdirs();
		for (int i = 0; i < 20; i++)
			new File(dir, "cached_" + i + ".jpg").createNewFile();
		// The stub catalog has no cached tag, so all 20 rows must come from the files on disk,
		// each with an empty title and 640x480.
		download("cached");
		assertEquals(20, fl.getPhotos().size());
		for (Vector<String> photo : fl.getPhotos()) {
			assertTrue(new File(photo.get(0)).isFile());
			assertEquals(List.of("", "640", "480"), photo.subList(1, 4));
		}
	}

	@Test
	public void errorsLeaveThePhotosAlone() throws Exception {
		Vector<Vector<String>> before = new Vector<>(List.of(new Vector<>(List.of("a.jpg", "A", "1", "1"))));
		fl.setPhotos(before);
		// For an empty tag the stub answers with stat fail (code 3), and the old Vector must stay
		// in place unchanged.
		download("");
		assertSame(before, fl.getPhotos());
		assertEquals(1, before.size());
		assertFalse(fl.getPhotosThread(null));

		String port = System.getProperty("http.proxyPort");
		// No server listens on this port, so the request cannot connect. The finally block
		// restores the stub port for later tests.
		System.setProperty("http.proxyPort", "" + freePort());
		try {
			assertNull(fl.getXMLFile("sunset"));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void parsesASearchResponseAndRefusesADoctype() {
		Document d = fl.parseXML(new ByteArrayInputStream(("<rsp stat=\"ok\"><photos><photo id=\"7\" secret=\"s\""
			+ " server=\"9\" farm=\"2\" title=\"T\"/></photos></rsp>").getBytes()));
		Element photo = (Element) d.getElementsByTagName("photo").item(0);
		assertEquals("7 s 9 2 T", String.join(" ", photo.getAttribute("id"), photo.getAttribute("secret"),
			photo.getAttribute("server"), photo.getAttribute("farm"), photo.getAttribute("title")));
		assertNull(fl.parseXML(new ByteArrayInputStream("<!DOCTYPE rsp><rsp/>".getBytes())));
	}
}

/*
 * Writes an old last-modified stamp for the ski resort category, starts the app and waits until
 * the category's object id file appears and names the ski resort, which shows the start-up refresh
 * fetched the category again.
 */
package de.ellazo;

import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The winter build: the refresh at start also brings a stale ski resort category up to date. */
@RunWith(RobolectricTestRunner.class)
public class WinterStartTabsTest {

	@Test
	public void refreshAtStartUpdatesTheSkiresortCategory() throws Exception {
		TestApp.newProcess();
		// Mode 0 is Context.MODE_PRIVATE, so the stamp replaces any file already there.
		FileOutputStream stale = RuntimeEnvironment.getApplication().openFileOutput("lastmodified-de-3002", 0);
		stale.write("{\"lastmodified\":\"1000000000.000000\"}".getBytes());
		stale.close();
		MainActivity a = TestApp.start();
		// The refresh runs in the background, so the test waits for the file instead of reading it
		// right after start.
		TestApp.waitFor(() -> a.getFileStreamPath("oids-de-3002").exists());
		assertTrue(new String(Files.readAllBytes(a.getFileStreamPath("oids-de-3002").toPath()), "UTF-8").contains("Skigebiet Hochalm"));
	}
}

/*
 * Round-trips a GPX file: imports a track with one waypoint and three track points, exports it
 * into a temporary folder and imports the export again. It checks the title, the waypoint, the
 * point count, the exported point markup with elevation and time, and that the geometry is
 * unchanged.
 */
package de.ellazo.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import android.os.Environment;
import de.ellazo.objects.GPXTrack;

@RunWith(RobolectricTestRunner.class)
public class GPXUtilsTest {

	/**
	 * The third track point has neither elevation nor time, so the round trip also covers an empty
	 * point.
	 */
	static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\">"
			+ "<wpt lat=\"47.51\" lon=\"10.31\"><name>Hütte</name><ele>1210.5</ele></wpt>"
			+ "<trk><name>Runde am See</name><trkseg>"
			+ "<trkpt lat=\"47.5\" lon=\"10.3\"><ele>512.3</ele><time>2026-06-01T08:00:00Z</time></trkpt>"
			+ "<trkpt lat=\"47.52\" lon=\"10.32\"><ele>640</ele><time>2026-06-01T08:30:00Z</time></trkpt>"
			+ "<trkpt lat=\"47.53\" lon=\"10.33\"></trkpt>"
			+ "</trkseg></trk></gpx>";

	@Test
	public void importedTrackIsWrittenBackWithItsPointsTimesAndElevations() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File in = File.createTempFile("import", ".gpx");
		FileWriter w = new FileWriter(in);
		w.write(GPX);
		w.close();
		GPXTrack track = GPXUtils.importTour(RuntimeEnvironment.getApplication(), in);
		assertEquals("Runde am See", track.getTitle());
		assertEquals(1, track.getGpxWaypoints().size());
		// 1210.5 comes back as 1210, so the fraction is dropped rather than rounded half up.
		assertEquals(1210, track.getGpxWaypoints().get(0).getAltitude());
		// The geometry has one space-separated entry per track point, three here; the waypoint is
		// not part of it.
		assertEquals(3, track.getGeometry().split(" ").length);

		File folder = Files.createTempDirectory("tracks").toFile();
		// The export is given an x.tour path, yet the GPX is read from the folder that contains
		// it, under the track's generated name.
		new File(folder, "x.tour").mkdirs();
		assertTrue(GPXUtils.exportTour(RuntimeEnvironment.getApplication(), track, new File(folder, "x.tour")));
		String out = new String(Files.readAllBytes(new File(folder, track.generateFilename() + ".gpx").toPath()), "UTF-8");
		// Each child of an exported point is on its own line; 512.3 keeps its decimal and 640
		// stays without one.
		assertTrue(out, out.contains("<trkpt lat=\"47.5\" lon=\"10.3\">\n<ele>512.3</ele>\n<time>2026-06-01T08:00:00Z</time>"));
		assertTrue(out, out.contains("<ele>640</ele>\n<time>2026-06-01T08:30:00Z</time>"));
		assertTrue(out, out.contains("<trkpt lat=\"47.53\" lon=\"10.33\">\n</trkpt>"));

		GPXTrack again = GPXUtils.importTour(RuntimeEnvironment.getApplication(), new File(folder, track.generateFilename() + ".gpx"));
		// Reading the export back must give the same geometry string as the first import.
		assertEquals(track.getGeometry(), again.getGeometry());
	}
}

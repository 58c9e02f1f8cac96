/*
 * Runs the updater the way MotelMate does, through DialogHelper in a child JVM, against a zip
 * served by a local HTTP server, then compares file trees and the archived log. setUp builds a
 * home folder holding MotelMate with two old files, and a zip whose last entry is large random
 * data. serve sends some prefix of that zip and may hold the connection open until tearDown
 * releases testDone. run launches the child, waits for it, and returns the last dialog title it
 * printed. snapshot maps each path to its text or "folder", so two snapshots compare names, kinds
 * and contents.
 */
package gardarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the updater as MotelMate does, in a child JVM, against an update zip
 * served over HTTP on 127.0.0.1.
 */
public class UpdateTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Held HTTP handlers wait on this, so counting it down in tearDown lets them end instead of
   * waiting their full 60 seconds.
   */
  final CountDownLatch testDone = new CountDownLatch(1);
  /**
   * Seed 1 in setUp fills this with the same bytes on every run; the install test compares
   * docs/new.txt against it byte for byte.
   */
  final byte[] big = new byte[32768];
  File home;
  File motelMate;
  File extensions;
  HttpServer server;
  byte[] zip;
  /**
   * Byte offset halfway through the stored data of docs/new.txt; serving only this prefix breaks
   * the download after the earlier entries have been received.
   */
  int cut;

  @Before
  public void setUp() throws IOException {
    motelMate = tmp.newFolder("home", "MotelMate");
    home = motelMate.getParentFile();
    extensions = new File(motelMate, "Extensions");
    // These two files are the "old" state: the install test expects app.txt replaced and
    // remove.txt deleted, both with their old text kept in the archive.
    Files.writeString(new File(motelMate, "app.txt").toPath(), "old app");
    Files.writeString(new File(motelMate, "remove.txt").toPath(), "doomed");
    new Random(1).nextBytes(big);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A 3x2 image, so the install log can be checked for "Image Dimensions: 3x2", while _Pictures
    // must not appear in MotelMate.
    ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      put(out, "__MACOSX/app.txt", "mac".getBytes());
      put(out, "._app.txt", "mac".getBytes());
      put(out, "_Pictures/", new byte[0]);
      put(out, "_Pictures/logo.png", png.toByteArray());
      put(out, "Extensions/ext.txt", "ext".getBytes());
      put(out, "remove.txt", new byte[0]);
      put(out, "app.txt", "new app".getBytes());
      put(out, "Contents/MacOS/motelmate", "run".getBytes());
      put(out, "docs/", new byte[0]);
      out.putNextEntry(new ZipEntry("docs/new.txt"));
      // random data stays large when zipped, so the cut falls well past the earlier
      // entries, which the updater reads in 8 KiB blocks
      cut = bytes.size() + big.length / 2;
      out.write(big);
    }
    // Taken after the stream is closed, so the bytes include the zip's central directory.
    zip = bytes.toByteArray();
  }

  @After
  public void tearDown() {
    testDone.countDown();
    if (server != null)
      server.stop(0);
  }

  @Test
  public void declineChangesNothing() throws Exception {
    // Snapshots home rather than MotelMate, so a stray MMUpdateArchive folder would also fail the
    // comparison.
    Map<String, String> before = snapshot(home);
    String url = serve(zip.length, false);
    assertEquals("MotelMate: Update Cancelled", run("Do Not Update", "-", url));
    // No button has this text, so the helper closes the dialog with a window-closing event unless
    // the dialog offers "OK".
    assertEquals("MotelMate: Update Cancelled", run("Close the dialog", "-", url));
    assertEquals(before, snapshot(home));
  }

  @Test
  public void installReplacesFilesAndArchivesTheOldOnes() throws Exception {
    assertEquals("MotelMate: Update Successful", run("Start Update", "-", serve(zip.length, false)));
    assertEquals("new app", read(new File(motelMate, "app.txt")));
    assertArrayEquals(big, Files.readAllBytes(new File(motelMate, "docs/new.txt").toPath()));
    assertEquals("ext", read(new File(extensions, "ext.txt")));
    assertFalse(new File(motelMate, "remove.txt").exists());
    assertFalse(new File(motelMate, "__MACOSX").exists());
    assertFalse(new File(motelMate, "._app.txt").exists());
    assertFalse(new File(motelMate, "_Pictures").exists());
    assertTrue(new File(motelMate, "Contents/MacOS/motelmate").canExecute());
    File archive = archive();
    assertEquals("old app", read(new File(archive, "app.txt")));
    assertEquals("doomed", read(new File(archive, "remove.txt")));
    String log = read(new File(archive, "log.txt"));
    assertTrue(log, log.contains("Image Dimensions: 3x2"));
    assertTrue(log, log.trim().endsWith("Update finished"));
  }

  @Test
  public void failedDownloadRollsEverythingBack() throws Exception {
    // Headers announce the full length but only cut bytes follow before the connection ends, so
    // the download falls short.
    assertRolledBack("MotelMate: Update Failed", "-", false, "ERROR:");
  }

  @Test
  public void entryOutsideItsFolderFailsTheUpdate() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      put(out, "app.txt", "new app".getBytes());
      put(out, "../outside.txt", "out".getBytes());
    }
    zip = bytes.toByteArray();
    // The whole zip is served, so the failure can only come from the entry that climbs out of
    // MotelMate.
    cut = zip.length;
    assertRolledBack("MotelMate: Update Failed", "-", false, "ERROR: Zip entry outside");
    // "../outside.txt" resolved against MotelMate would land in home.
    assertFalse(new File(home, "outside.txt").exists());
  }

  @Test
  public void closingTheProgressWindowWhileConnectingCancels() throws Exception {
    Map<String, String> before = snapshot(home);
    String watch = new File(motelMate, "app.txt").getPath();
    // Zero bytes and no headers while the connection is held keep the updater connecting; app.txt
    // already holds data, so the helper closes the progress window as soon as it shows.
    assertEquals("MotelMate: Update Aborted", run("Start Update", watch, serve(0, true)));
    assertEquals(before, snapshot(home));
  }

  @Test
  public void closingTheProgressWindowRollsEverythingBack() throws Exception {
    String watch = new File(motelMate, "docs/new.txt").getPath();
    // docs/new.txt only gains data once extraction reaches the last entry, so the window is closed
    // after earlier files were already replaced.
    assertRolledBack("MotelMate: Update Aborted", watch, true, "User Cancelled Install");
  }

  void assertRolledBack(String dialog, String watch, boolean hold, String logged) throws Exception {
    // Only MotelMate must match; the archive under home is expected to survive with its log.
    Map<String, String> before = snapshot(motelMate);
    assertEquals(dialog, run("Start Update", watch, serve(cut, hold)));
    assertEquals(before, snapshot(motelMate));
    String log = read(new File(archive(), "log.txt"));
    // Proves files were moved before the failure, so the equal snapshots show a real rollback.
    assertTrue(log, log.contains("Moving file: " + new File(motelMate, "app.txt").getAbsolutePath()));
    assertTrue(log, log.contains(logged));
  }

  /**
   * Serves the first length bytes of the zip (for 0, not even the headers), then
   * holds the connection or ends it.
   */
  String serve(int length, boolean hold) throws IOException {
    // Port 0 lets the system pick a free port, read back below for the URL.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/Update.zip", exchange -> {
      if (length > 0) {
        // Announces the full zip length even when fewer bytes are written, so the client sees a
        // short body.
        exchange.sendResponseHeaders(200, zip.length);
        exchange.getResponseBody().write(zip, 0, length);
        exchange.getResponseBody().flush();
      }
      try {
        if (hold)
          testDone.await(60, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
      }
      exchange.close();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/Update.zip";
  }

  /** Runs the updater in a child JVM and returns the title of the last dialog it showed. */
  String run(String answer, String watch, String url) throws Exception {
    File output = tmp.newFile();
    Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", "target/classes" + File.pathSeparator + "target/test-classes",
            "gardarex.DialogHelper", answer, watch, motelMate.getPath(), extensions.getPath(), url)
            .redirectErrorStream(true).redirectOutput(output).start();
    // The child is killed after the wait either way; a timeout fails the test with the child's
    // whole output as the message.
    boolean ended = child.waitFor(60, TimeUnit.SECONDS);
    child.destroyForcibly();
    List<String> lines = Files.readAllLines(output.toPath());
    assertTrue(String.join("\n", lines), ended);
    String last = "";
    for (String line : lines)
      if (line.startsWith("Dialog: "))
        last = line.substring(8);
    return last;
  }

  File archive() {
    // Takes the first entry, so it assumes the run made a single archive folder.
    return new File(home, "MMUpdateArchive").listFiles()[0];
  }

  static void put(ZipOutputStream out, String name, byte[] data) throws IOException {
    // Opening an entry closes the previous one; names ending in "/" with no data become folder
    // entries.
    out.putNextEntry(new ZipEntry(name));
    out.write(data);
  }

  static String read(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()));
  }

  static Map<String, String> snapshot(File dir) throws IOException {
    Map<String, String> files = new TreeMap<>();
    try (Stream<Path> paths = Files.walk(dir.toPath())) {
      // The cast lets a for-each walk the stream, which the try block closes; entries are sorted
      // by path.
      for (Path p : (Iterable<Path>) paths::iterator)
        files.put(p.toString(), Files.isDirectory(p) ? "folder" : read(p.toFile()));
    }
    return files;
  }

}

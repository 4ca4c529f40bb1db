import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Share against the stand-in track server (stubs/TrackServer.java), reached as the HTTP proxy. */
public class OnlineTest {

    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Binding to port 0 picks a free port, which is then handed to the server.
        ServerSocket socket = new ServerSocket(0);
        String port = "" + socket.getLocalPort();
        socket.close();
        // Runs the server as a single source file on this JVM's own java.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TrackServer.java", port).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so no request goes out before it listens.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // Routes the game's HTTP requests to the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** Ticks until the request on the connecting screen has been answered with the given scene. */
    private static void waitReply(int scene) throws Exception {
        // Replies come from another process, so this waits on the wall clock, up to 15 s, ticking
        // every 10 ms.
        for (long end = System.currentTimeMillis() + 15000; GameResources.sceneId != scene && System.currentTimeMillis() < end; Thread.sleep(10)) {
            GameDriver.tick();
        }
        assertEquals(scene, GameResources.sceneId);
    }

    /**
     * Reads a private static of MenuScreen by reflection.
     */
    private static Object field(String name) throws Exception {
        java.lang.reflect.Field f = MenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void uploadsListsDownloadsAndRates() throws Exception {
        GameDriver.startToMenu(Files.createTempDirectory("home").toFile());
        // Share, the network hint, Upload, the third slot (an example track).
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitScene(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScene(2);
        GameDriver.ticks(40);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScene(1005);
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        // No author name yet: the name form comes first ("D"), then the track name ("G g").
        GameDriver.waitScene(10);
        // One press of '3' (51) gives "D".
        GameDriver.press(51, GameDriver.FIRE);
        GameDriver.waitScene(42);
        // Kept to compare against the track downloaded later.
        short[] sent = TrackScreen.segments.clone();
        // '4', '#', '4' give "G g": a capital first, '#' for the space, then lower case.
        GameDriver.press(52, 35, 52, GameDriver.FIRE);
        waitReply(3);
        assertEquals(GameResources.getText(56), MenuScreen.title);
        // The upload assigns a 16-character author id, kept in string slot 6.
        assertEquals(16, GameResources.readStringAt(6).length());

        // Newest lists it; choosing it downloads it and the rider rides it.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScene(2);
        GameDriver.ticks(10);
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        waitReply(50);
        assertEquals("G g", MenuScreen.menuItems[0]);
        GameDriver.press(GameDriver.FIRE);
        waitReply(1);
        assertArrayEquals(sent, TrackScreen.segments);
        int x = TrackScreen.pointPos[8];
        GameDriver.ticks(10);
        // A moving pointPos[8] shows the downloaded track is being ridden.
        assertNotEquals(x, TrackScreen.pointPos[8]);

        // Stopping asks for a rating: five stars, thanked; Best then shows the vote first.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitScene(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScene(48);
        GameDriver.press(GameDriver.FIRE);
        waitReply(3);
        assertEquals("G g", MenuScreen.title);
        // Menu selection 1 and page 1 ask for the Best list, fetched directly without the menus.
        MenuScreen.menuSelection = 1;
        MenuScreen.page = 1;
        MenuScreen.fetchTrackList();
        assertEquals("G g", MenuScreen.menuItems[0]);
        assertEquals(1, ((int[]) field("voteCounts"))[0]);
        assertEquals(5, ((int[]) field("ratingSums"))[0]);
    }

    @Test
    public void listRepliesPagesAndUploadErrors() throws Exception {
        GameDriver.start(Files.createTempDirectory("home").toFile());
        // Author name at string slot 147. Each upload takes its track name from slot 53, giving p0
        // to p21.
        GameResources.writeStringAt("Pager", 147);
        for (int i = 0; i < 22; i++) {
            GameResources.writeStringAt("p" + i, 53);
            MenuScreen.uploadTrack();
        }
        GameResources.writeStringAt("p21", 100);
        MenuScreen.selection = 1;
        // With slot 100 naming p21, selection 1 rates it 4, where the first entry gave 5.
        MenuScreen.rateTrack();

        // Search by first letters, newest first: a voted line, then lines without votes.
        MenuScreen.menuIndex = 5;
        MenuScreen.menuSelection = 3;
        GameResources.writeStringAt("P", 194);
        GameResources.writeStringAt("pag", 241);
        MenuScreen.page = 1;
        MenuScreen.fetchTrackList();
        assertEquals(22, MenuScreen.totalTracks);
        // A page holds 20 tracks plus a last entry for the next page (text 86), so 22 tracks give
        // 21 items.
        assertEquals(21, MenuScreen.menuItems.length);
        assertEquals("p21", MenuScreen.menuItems[0]);
        assertEquals(1, ((int[]) field("voteCounts"))[0]);
        assertEquals(4, ((int[]) field("ratingSums"))[0]);
        assertEquals("p20", MenuScreen.menuItems[1]);
        assertEquals("Pager", ((String[]) field("authors"))[1]);
        assertEquals(0, ((int[]) field("voteCounts"))[1]);
        assertEquals("p2", MenuScreen.menuItems[19]);
        assertEquals(GameResources.getText(86), MenuScreen.menuItems[20]);
        // The list's last entry leads to the next page, whose first entry leads back.
        GameDriver.waitScene(50);
        // Up from the first entry reaches the last one, the next-page entry. That page starts with
        // a back entry (text 85) and holds the two oldest tracks.
        GameDriver.press(GameDriver.UP, GameDriver.FIRE);
        waitReply(50);
        assertArrayEquals(new String[] {GameResources.getText(85), "p1", "p0"}, MenuScreen.menuItems);
        GameDriver.press(GameDriver.FIRE);
        waitReply(50);
        assertEquals("p21", MenuScreen.menuItems[0]);

        // A taken track name gives scene 45; the author name under another id gives 46, and a new
        // user keeps the id sent with the error.
        GameResources.nextSceneId = -1;
        GameResources.writeStringAt("p0", 53);
        MenuScreen.uploadTrack();
        assertEquals(45, GameResources.nextSceneId);
        GameResources.nextSceneId = -1;
        // An empty id at slot 6 makes this a new user, while the author name at slot 147 is
        // already held by the first id.
        GameResources.writeStringAt("", 6);
        GameResources.writeStringAt("q", 53);
        MenuScreen.uploadTrack();
        assertEquals(46, GameResources.nextSceneId);
        assertEquals(16, GameResources.readStringAt(6).length());
    }
}

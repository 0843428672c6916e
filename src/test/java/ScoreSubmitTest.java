/*
 * Drives an online score submission from a game over to the server's reply. A top-five score leads
 * to the table screen, where the submission prompt is chosen. The first attempt goes to a proxy
 * port with nothing listening, so it fails; stubs/ScoreServer.java is then started on that port
 * and the retry succeeds. The test reads the server's logged line to check the posted fields and
 * compares the game's stored alias, best score and rank with the reply.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import org.junit.Test;

/** Job 10: the online score submission, through the score server stand-in. */
public class ScoreSubmitTest {
    @Test
    public void aFailedConnectionOffersARetryAndTheServerAnswersTheRank() throws Exception {
        int port;
        // Port 0 picks a free port. The socket is closed at once, so the first attempt finds
        // nothing listening there.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The game's HTTP request goes through this proxy, so the server started later on the same
        // port receives it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Game g = Game.atMainMenu(true);
        g.startLevel(0);
        g.loseLastLife(45000);
        g.press(Game.RIGHT);
        g.waitForScreen(11);
        g.press(Game.LEFT_SOFT);
        g.waitForScreen(8);
        g.waitFor("the table", () -> g.i("listX") == 88 && g.i("slideState") == 0, 5000);
        assertEquals("a top-five score offers the submission", 2, g.i("carouselSize"));
        assertEquals("and starts on it", 1, g.i("carouselIndex"));
        g.press(Game.LEFT_SOFT);
        g.waitForScreen(12);
        assertEquals("the prompt", 5, g.i("uploadState"));

        g.press(Game.LEFT_SOFT);
        g.waitFor("the failure", () -> g.i("uploadState") == 7, 15000);

        Process server = new ProcessBuilder("java", "stubs/ScoreServer.java", String.valueOf(port))
                .directory(new File(".")).redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            // The server prints its first line once it is listening, so the retry is sent only
            // after that.
            assertTrue(out.readLine().contains("listening"));
            g.press(Game.LEFT_SOFT);
            g.waitFor("the reply", () -> g.i("uploadState") == 6, 15000);
            String request = out.readLine();
            // Only the start of the bookkeeping value is checked.
            assertTrue(request, request.contains("userid=1001 alias=AAAAA score=45000 bookkeeping=9,"));
            // The only posted entry is both the best and rank 1, so the reply is AAAAA;45000;1.
            assertTrue(request, request.endsWith("-> AAAAA;45000;1"));
            assertEquals("AAAAA", g.get("serverAlias"));
            assertEquals("best", 45000, g.i("serverBest"));
            assertEquals("rank", 1, g.i("serverRank"));
        } finally {
            server.destroy();
        }
        g.pressInMenu(Game.LEFT_SOFT, 0);
    }
}

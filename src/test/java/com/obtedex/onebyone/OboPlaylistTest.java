/*
 * Writes m3u and m3u8 files into the music folder, opens them the way the folder list does, and
 * checks the rows, resolved paths and order that result. paths() joins each shown row's sub1 and
 * item values. This lets an entry's full path, or a stream's URL followed by its title, be
 * compared as one string. The last test serves a playlist from a local HTTP server and registers
 * decoded audio for the URL it names, so a stream row plays end to end.
 */
package com.obtedex.onebyone;

import static org.junit.Assert.*;

import android.media.MediaFormat;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** m3u / m3u8 playlists as the folder list opens them, and streams. */
public class OboPlaylistTest extends OboTestBase
{
    private File m3u(String name, byte[] content) throws Exception
    {
        // Written as raw bytes, so each test chooses the encoding and any byte-order mark.
        File f = new File(music, name);
        Files.write(f.toPath(), content);
        return f;
    }

    private List<String> paths()
    {
        List<String> r = new ArrayList<>();
        // The empty string makes this string concatenation of two Object values, which could not
        // be added otherwise; a missing key shows as null.
        for (java.util.HashMap<String, Object> m : OboGlobals.arrListShow) r.add(m.get("sub1") + "" + m.get("item"));
        return r;
    }

    @Test
    public void tapOnAPlaylistListsItsTracksAndPlaysThem() throws Exception
    {
        File sub = new File(music, "sub");
        sub.mkdir();
        track(sub, "x.mp3", tone(RATE, 5), 1);
        track("y.mp3", 1, 6);
        // Relative entries, one of them in a subfolder, resolve against the playlist's folder.
        m3u("list.m3u", "#EXTM3U\nsub/x.mp3\ny.mp3\n".getBytes());
        launchInMusic();
        assertEquals(Arrays.asList("list.m3u", "sub", "y.mp3"), rows());
        tap("list.m3u");
        // listType becomes 1 while the playlist's entries are shown; the rows show file names
        // only, with the subfolder dropped.
        assertEquals(1, OboGlobals.listType);
        assertEquals(Arrays.asList("x.mp3", "y.mp3"), rows());
        tap("x.mp3");
        assertTrue(OboPlay.playing);
        assertEquals(new File(sub, "x.mp3").getAbsolutePath(), OboGlobals.fileName.toString());
        assertEquals("the playlist is the play folder", music.getAbsolutePath() + "/list.m3u", OboGlobals.cdPlay.toString());
        OboNavigation.navBack();
        // Back in the folder, the playlist's row carries the [ > ] mark in sub2 once it is the
        // play folder.
        assertEquals("[ > ]", OboGlobals.arrListShow.get(row("list.m3u")).get("sub2"));
    }

    @Test
    public void encodingsPathsTitlesAndSkippedLines() throws Exception
    {
        launchInMusic();
        String dir = music.getAbsolutePath() + "/";
        // Lines end in CRLF. Kept: the titled URL, the backslash path (turned into a slash path
        // under the music folder) and the absolute path. Dropped: the bare extension, the
        // non-audio file and the commented line.
        String body = "#EXTM3U\r\n#EXTINF:1,Radio\r\nhttp://radio.example/live.mp3\r\nsub\\Caf\u00e9.mp3\r\n/abs/b.flac\r\n.mp3\r\nnotes.txt\r\n#comment.mp3\r\n";
        List<String> expected = Arrays.asList("http://radio.example/live.mp3Radio", dir + "sub/Caf\u00e9.mp3", "/abs/b.flac");

        // The same text in Windows-1252, in UTF-8 with a byte-order mark, in UTF-16 both ways with
        // a mark and in UTF-16 both ways without one; é must come through in each.
        byte[][] forms = {
            body.getBytes("windows-1252"),
            concat(new byte[] {(byte) 0xef, (byte) 0xbb, (byte) 0xbf}, body.getBytes("UTF-8")),
            concat(new byte[] {(byte) 0xff, (byte) 0xfe}, body.getBytes("UTF-16LE")),
            concat(new byte[] {(byte) 0xfe, (byte) 0xff}, body.getBytes("UTF-16BE")),
            body.getBytes("UTF-16LE"),
            body.getBytes("UTF-16BE")};
        String[] names = {"cp1252.m3u", "bom.m3u", "le.m3u", "be.m3u", "le0.m3u", "be0.m3u"};
        for (int i = 0; i < forms.length; i++)
        {
            // cd is pointed at the playlist file itself, and fillList must succeed on it.
            OboGlobals.cd.setLength(0);
            OboGlobals.cd.append(m3u(names[i], forms[i]).getAbsolutePath());
            assertTrue(OboLists.fillList(OboGlobals.cd.toString()));
            assertEquals(names[i], expected, paths());
        }
        OboGlobals.cd.setLength(0);
        // There is no mark here, so the UTF-8 bytes for é only match if .m3u8 is read as UTF-8.
        OboGlobals.cd.append(m3u("utf8.m3u8", body.getBytes("UTF-8")).getAbsolutePath());
        OboLists.fillList(OboGlobals.cd.toString());
        assertEquals("m3u8 is UTF-8", expected, paths());
        // The first row shows the EXTINF title, not the URL.
        assertEquals("Radio", rows().get(0));
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        // a's bytes come first, then b's after them.
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void playlistOrderIsKeptAndRestoredByOriginalOrder() throws Exception
    {
        launchInMusic();
        OboGlobals.cd.setLength(0);
        OboGlobals.cd.append(m3u("o.m3u", "c.mp3\na.mp3\nb.mp3\n".getBytes()).getAbsolutePath());
        OboLists.fillList(OboGlobals.cd.toString());
        // Entries keep the file's order. reSort 1 and 0 give name order backwards and forwards,
        // and 4 restores the file's order.
        assertEquals("the file's order", Arrays.asList("c.mp3", "a.mp3", "b.mp3"), rows());
        OboLists.reSort(1);
        assertEquals(Arrays.asList("c.mp3", "b.mp3", "a.mp3"), rows());
        OboLists.reSort(0);
        assertEquals(Arrays.asList("a.mp3", "b.mp3", "c.mp3"), rows());
        OboLists.reSort(4);
        assertEquals(Arrays.asList("c.mp3", "a.mp3", "b.mp3"), rows());
    }

    @Test
    public void streamEntryResolvesAnM3uUrlAndPlaysTheStreamUnderItsName() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/radio.m3u", ex -> {
            byte[] b = ("#EXTM3U\n" + base + "/live\n").getBytes();
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) {o.write(b);}
        });
        server.start();
        try
        {
            byte[] pcm = new byte[RATE * 2];
            Arrays.fill(pcm, (byte) 3);
            // Registers one second of mono 16-bit PCM with every byte 3 for the /live URL, so each
            // sample read back is 0x0303.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(base + "/live"), MediaFormat.createAudioFormat(MIME, RATE, 1), pcm);
            // The entry's target is the served m3u, whose single line points at /live.
            m3u("radio.m3u8", ("#EXTINF:-1,Radio One\n" + base + "/radio.m3u\n").getBytes());
            launchInMusic();
            tap("radio.m3u8");
            assertEquals(Arrays.asList("Radio One"), rows());
            tap("Radio One");
            assertTrue(waitFor(() -> samples().length >= RATE, 5000));
            assertEquals(0x0303, samples()[0]);
            // The file stays the m3u URL although the audio comes from /live. The notification
            // uses the title rather than the URL, and the length shows as Stream.
            assertEquals(base + "/radio.m3u", OboGlobals.fileName.toString());
            assertEquals("Radio One (mpeg/8/1)", OboPlay.notifyString.toString());
            assertEquals("Stream", OboPlay.trackLengthString.toString());
        }
        finally
        {
            // A delay of 0 stops the server at once, and this runs even when an assertion fails.
            server.stop(0);
        }
    }
}

package de.soldadex.mccinema.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DcpCompositionTest {

    @TempDir
    Path root;

    /** Reel 1: 48 frames with Interop subtitles; reel 2: 24 frames with SMPTE subtitles wrapped in MXF. */
    private Path twoReelDcp(boolean secondPicture) throws IOException {
        Path dcp = Files.createDirectories(root.resolve("My DCP"));
        for (String name : List.of("p1.mxf", "p2.mxf", "s1.mxf", "s2.mxf")) Files.writeString(dcp.resolve(name), name);
        Files.writeString(dcp.resolve("sub1.xml"), """
                <DCSubtitle Version="1.0"><Language>English</Language>
                  <Font Id="f" Size="40" Color="FFFFFF00" Italic="yes">
                    <Subtitle SpotNumber="1" TimeIn="00:00:01:125" TimeOut="00:00:01:200" FadeUpTime="20" FadeDownTime="25">
                      <Text VAlign="bottom" VPosition="10" HAlign="left" HPosition="5">
                        Hello <Font Weight="bold" Italic="no" Underlined="yes" Color="FF0000">there</Font>
                      </Text>
                    </Subtitle>
                  </Font>
                </DCSubtitle>""");
        Files.writeString(dcp.resolve("sub2.mxf"), "\u0006\u000e+4 binary header <?xml version=\"1.0\"?>"
                + "<SubtitleReel xmlns=\"http://www.smpte-ra.org/schemas/428-7/2010/DCST\"><Language>English</Language>"
                + "<TimeCodeRate>24</TimeCodeRate><StartTime>00:00:00:00</StartTime><SubtitleList><Font Effect=\"border\">"
                + "<Subtitle SpotNumber=\"2\" TimeIn=\"00:00:00:12\" TimeOut=\"00:00:01:00\" FadeUpTime=\"00:00:00:06\">"
                + "<Text Valign=\"top\" Vposition=\"15\">Reel two</Text><Text Valign=\"top\" Vposition=\"25\">second line</Text>"
                + "</Subtitle></Font></SubtitleList></SubtitleReel> trailing bytes");
        String[][] assets = {{"p1", "p1.mxf"}, {"p2", "p2.mxf"}, {"s1", "s1.mxf"}, {"s2", "s2.mxf"},
                {"t1", "sub1.xml"}, {"t2", "sub2.mxf"}, {"cpl", "cpl.xml"}};
        StringBuilder map = new StringBuilder("<AssetMap xmlns=\"http://www.smpte-ra.org/schemas/429-9/2007/AM\"><AssetList>");
        for (String[] asset : assets) {
            map.append("<Asset><Id>urn:uuid:").append(asset[0]).append("</Id><ChunkList><Chunk><Path>")
                    .append(asset[1]).append("</Path></Chunk></ChunkList></Asset>");
        }
        Files.writeString(dcp.resolve("ASSETMAP.xml"), map + "</AssetList></AssetMap>");
        Files.writeString(dcp.resolve("cpl.xml"), "<CompositionPlaylist xmlns=\"http://www.smpte-ra.org/schemas/429-7/2006/CPL\"><ReelList>"
                + reel(asset("MainPicture", "p1", 48) + asset("MainSound", "s1", 48) + asset("MainSubtitle", "t1", 48))
                + reel((secondPicture ? asset("MainPicture", "p2", 24) : "") + asset("MainSound", "s2", 24) + asset("MainSubtitle", "t2", 24))
                + "</ReelList></CompositionPlaylist>");
        return dcp;
    }

    private static String reel(String assets) {
        return "<Reel><Id>urn:uuid:r</Id><AssetList>" + assets + "</AssetList></Reel>";
    }

    private static String asset(String kind, String id, int frames) {
        return "<" + kind + "><Id>urn:uuid:" + id + "</Id><EditRate>24 1</EditRate><IntrinsicDuration>" + frames
                + "</IntrinsicDuration><EntryPoint>0</EntryPoint><Duration>" + frames + "</Duration></" + kind + ">";
    }

    @Test
    void twoReelsAreConcatenatedInOrder() throws IOException {
        Path dcp = twoReelDcp(true);
        assertTrue(DcpComposition.isDcp(dcp.toFile()));
        assertFalse(DcpComposition.isDcp(root.toFile()));
        DcpComposition composition = DcpComposition.resolve(dcp.toFile(), root.resolve("cache").toFile());
        File picture = composition.picture();
        assertEquals("ffconcat version 1.0\nfile 'reel1-picture.mxf'\noutpoint 2.000000\nduration 2.000000\n"
                + "file 'reel2-picture.mxf'\noutpoint 1.000000\nduration 1.000000\n", Files.readString(picture.toPath()));
        assertEquals("p1.mxf", Files.readString(picture.toPath().resolveSibling("reel1-picture.mxf")));
        assertEquals("p2.mxf", Files.readString(picture.toPath().resolveSibling("reel2-picture.mxf")));
        assertEquals("s2.mxf", Files.readString(composition.sound().toPath().resolveSibling("reel2-sound.mxf")));
        assertEquals(List.of("english"), composition.subtitles().names());
    }

    @Test
    void missingPictureAssetIsNamed() throws IOException {
        IOException noPicture = assertThrows(IOException.class,
                () -> DcpComposition.resolve(twoReelDcp(false).toFile(), root.resolve("cache").toFile()));
        assertEquals("Reel 2 has no MainPicture", noPicture.getMessage());
        Path dcp = twoReelDcp(true);
        Files.delete(dcp.resolve("p2.mxf"));
        IOException noFile = assertThrows(IOException.class, () -> DcpComposition.resolve(dcp.toFile(), root.toFile()));
        assertEquals("Missing picture file p2.mxf (reel 2)", noFile.getMessage());
    }

    @Test
    void subtitleTimingFadesPositionsAndStyles() throws IOException {
        SubtitleTrack track = DcpComposition.resolve(twoReelDcp(true).toFile(), root.toFile()).subtitles().get("english");
        // Interop: 125 ticks of 4 ms; fades in ticks.
        SubtitleTrack.Cue first = track.activeAt(1_500_000).getFirst();
        assertEquals(1_500_000, first.startUs());
        assertEquals(1_800_000, first.endUs());
        assertEquals(80_000, first.fadeUpUs());
        assertEquals(100_000, first.fadeDownUs());
        SubtitleTrack.Line line = first.lines().getFirst();
        assertEquals(List.of("bottom", 10.0, "left", 5.0),
                List.of(line.verticalAlign(), line.verticalPosition(), line.horizontalAlign(), line.horizontalPosition()));
        SubtitleTrack.Style hello = line.runs().get(0).style(), there = line.runs().get(1).style();
        assertEquals(List.of("Hello ", "there"), line.runs().stream().map(SubtitleTrack.Run::text).toList());
        assertTrue(hello.italic() && !hello.bold() && !hello.underline());
        assertEquals(new Color(255, 255, 0), hello.color());
        assertEquals(40, there.size());
        assertTrue(there.bold() && !there.italic() && there.underline());
        assertEquals(Color.RED, there.color());
        assertEquals("shadow", there.effect());
        // SMPTE in reel 2: frames at 24 per second, shifted by reel 1's two seconds.
        assertTrue(track.activeAt(2_499_999).isEmpty());
        SubtitleTrack.Cue second = track.activeAt(2_500_000).getFirst();
        assertEquals(3_000_000, second.endUs());
        assertEquals(250_000, second.fadeUpUs());
        assertEquals(0, second.fadeDownUs());
        assertEquals(List.of(15.0, 25.0), second.lines().stream().map(SubtitleTrack.Line::verticalPosition).toList());
        assertEquals("border", second.lines().getFirst().runs().getFirst().style().effect());
        assertEquals("center", second.lines().getFirst().horizontalAlign());
        assertNull(DcpComposition.resolve(twoReelDcp(true).toFile(), root.toFile()).subtitles().get("french"));
    }

    @Test
    void subtitleCuesFollowTheirAssetsEntryPointAndDuration() throws IOException {
        Path dcp = twoReelDcp(true);
        Path cpl = dcp.resolve("cpl.xml");
        // Reel 1's subtitles end at 1.5 s, before its cue; reel 2's enter at frame 12, its cue's start, for 6 frames.
        Files.writeString(cpl, Files.readString(cpl)
                .replace(asset("MainSubtitle", "t1", 48), asset("MainSubtitle", "t1", 48).replace("<Duration>48", "<Duration>36"))
                .replace(asset("MainSubtitle", "t2", 24), asset("MainSubtitle", "t2", 24)
                        .replace("<EntryPoint>0</EntryPoint><Duration>24", "<EntryPoint>12</EntryPoint><Duration>6")));
        SubtitleTrack track = DcpComposition.resolve(dcp.toFile(), root.toFile()).subtitles().get("english");
        assertTrue(track.activeAt(1_600_000).isEmpty(), "a cue past its asset's duration");
        SubtitleTrack.Cue second = track.activeAt(2_000_000).getFirst();
        assertEquals(2_000_000, second.startUs());
        assertEquals(2_250_000, second.endUs());
    }
}

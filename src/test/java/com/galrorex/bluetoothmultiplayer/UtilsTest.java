/*
 * Checks Utils' chunking and MTU rules on plain bytes, without Android.
 */
package com.galrorex.bluetoothmultiplayer;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class UtilsTest {
    private static List<String> texts(List<byte[]> chunks) {
        return chunks.stream().map(c -> new String(c, StandardCharsets.UTF_8)).collect(Collectors.toList());
    }

    @Test
    public void chunksArePiecesOfMaxBytesWithMarkersOnlyAroundMoreThanOne() {
        // 45 ASCII bytes: pieces of 19, 19 and 7 at a chunk size of 19.
        String message = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHI";
        // The second argument, 7, follows the start marker's colon; the two-argument form leaves
        // it empty.
        assertEquals(List.of("ABL_StartMSG:7", message.substring(0, 19), message.substring(19, 38), message.substring(38), "ABL_EndMSG"),
                texts(Utils.ChunkMessage(message.getBytes(StandardCharsets.UTF_8), 7, 19)));
        assertEquals(List.of("ABL_StartMSG:", message.substring(0, 19), message.substring(19, 38), message.substring(38), "ABL_EndMSG"),
                texts(Utils.ChunkMessage(message.getBytes(StandardCharsets.UTF_8), 19)));
        // Exactly 19 bytes fit one piece, which goes out without markers.
        assertEquals(List.of(message.substring(0, 19)), texts(Utils.ChunkMessage(message.substring(0, 19).getBytes(StandardCharsets.UTF_8), 7, 19)));
    }

    @Test
    public void setMtuKeepsMaxBytesAtNineteenOrMore() {
        Utils.SetMTU(185);
        // MAX_BYTES is the MTU minus 4: 185 gives 181.
        assertEquals(181, Utils.MAX_BYTES);
        Utils.SetMTU(20);
        // 20 would give 16, under 19, so 181 stays.
        assertEquals(181, Utils.MAX_BYTES);
        Utils.ResetDefaultMTU();
        assertEquals(19, Utils.MAX_BYTES);
    }
}

/*
 * Splits byte payloads into write-sized chunks framed by start and end markers, and holds the
 * shared per-write payload size. MAX_BYTES starts at 19, is raised by SetMTU and restored by
 * ResetDefaultMTU; Server copies it into each peer when the connection is kept.
 */
package com.galrorex.bluetoothmultiplayer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class Utils {

    /**
     * Shared by all peers; neither SetMTU nor ResetDefaultMTU sets it below 19.
     */
    public static int MAX_BYTES = 19;

    /**
     * Frames only multi-chunk results, with a plain start marker first and ABL_EndMSG last; a
     * single chunk is returned bare.
     */
    public static List<byte[]> ChunkMessage(byte[] message, int maxBytes){
        List<byte[]> chunks = SplitMessage(message, maxBytes);

        if(chunks.size() > 1){
            chunks.add(0, "ABL_StartMSG:".getBytes(StandardCharsets.UTF_8));
            chunks.add("ABL_EndMSG".getBytes(StandardCharsets.UTF_8));
        }

        return chunks;
    }

    /**
     * Same framing with the sender ID after the start marker, so sender 7 gives "ABL_StartMSG:7".
     */
    public static List<byte[]> ChunkMessage(byte[] message, int senderId, int maxBytes){
        List<byte[]> chunks = SplitMessage(message, maxBytes);

        if(chunks.size() > 1){
            chunks.add(0, ("ABL_StartMSG:"+senderId).getBytes(StandardCharsets.UTF_8));
            chunks.add("ABL_EndMSG".getBytes(StandardCharsets.UTF_8));
        }

        return chunks;
    }

    /**
     * chunkSize must be positive, or the loop never advances. The last chunk takes the remainder:
     * 38 bytes at size 19 give [0,19) and [19,38), and an empty array gives one empty chunk.
     */
    public static List<byte[]> SplitMessage(byte[] bytes, int chunkSize){
        List<byte[]> chunks = new LinkedList<>();
        int start = 0;

        while(start + chunkSize < bytes.length)
        {
            chunks.add(Arrays.copyOfRange(bytes, start, start + chunkSize));

            start += chunkSize;
        }

        chunks.add(Arrays.copyOfRange(bytes, start, bytes.length));
        return chunks;
    }

    public static void ResetDefaultMTU(){
        System.out.println("ResetDefaultMTU. mtu: "+MAX_BYTES );
        MAX_BYTES = 19;
    }

    /**
     * Subtracts 4 and applies the result only when it is at least 19, so mtu 185 gives 181, while
     * mtu 20 gives 16 and leaves the current value.
     */
    public static void SetMTU(int mtu){
        int temp = mtu - 4;
        if(temp >= 19){
            MAX_BYTES = temp;
        }

        System.out.println("SetMTU: "+MAX_BYTES );
    }

}

package com.zennenia.tc.framesgrabber;

import com.zennenia.tc.Configuration;

/**
 * Tools used by the frames grabber classes.
 *
 * ========================================================
 * ================= THE PACKET PROTOCOL ==================
 * ========================================================
 *
 * Every packet starts with int (packet full length, i.e. header+payload data)
 * and byte (packet code). Numbers are written in big-endian order.
 *
 * -------------------------------------------------------
 * ---------------------- login packet -------------------
 * -------------------------------------------------------
 *
 * Request (code 1):
 * login bytes (UTF-8), one zero byte, password hash bytes
 *
 * Response (code 1):
 * byte (result_code)
 *
 * <result_code> ::= 1 (success) | 2 (fail)
 *
 * -------------------------------------------------------
 * --------------------- frames packet -------------------
 * -------------------------------------------------------
 *
 * Request (code 2):
 * int (camera_id), long (timestamp in milliseconds), int (FPS),
 * byte (single_frame_flag (0 or 1))
 *
 * Response (code 2):
 * long (frame timestamp), byte_array (picture)
 *
 * A response without payload (full length equals 5 bytes) means EOF.
 *
 * -------------------------------------------------------
 * ---------------- pause / resume packets ---------------
 * -------------------------------------------------------
 *
 * Request (code 3 - pause, code 4 - resume): no payload.
 */
public class FramesGrabberTools {

    /**
     * Prints s only when the DebugEventVideoSystem setting is true. The setting is looked up on
     * every call, and callers still build the message string when tracing is off.
     */
    public static void debugTrace (String s) {
        if (!Configuration.get ().getValueBoolean ("DebugEventVideoSystem")) {
            return;
        }

        // Goes to standard output as is, with no timestamp, level or thread prefix added.
        System.out.println (s);
    }
}

package com.torrelin.griplink.impl.common.retry;

import com.ur.urcap.api.domain.script.ScriptWriter;

/**
 * Centralized emission of socket synchronization helpers.
 *
 * ! Contract
 * - Emits: GL_PRE_DRAIN_ONCE(sock_name) and GL_SYNC_READ_EXPECT(sock_name, expect1, expect2, long_to).
 * - GL_PRE_DRAIN_ONCE: drains stale lines only when in retry or a pending drain is requested.
 * - GL_SYNC_READ_EXPECT: post-send sync-filter that reads until expect1/expect2, empty or a spin limit.
 *
 */
public final class SocketSync {
    private SocketSync() {}

    /** Emit both GL_PRE_DRAIN_ONCE and GL_SYNC_READ_EXPECT. */
    public static void emit(ScriptWriter w) {
        w.appendLine("def GL_PRE_DRAIN_ONCE(sock_name):");
        w.appendLine("# one-shot pre-drain after retry/popup to clear stale lines");
        // Each short read waits at most 10 ms, so the drain ends after the first 10 ms with no
        // line.
        w.appendLine("  __SYNC_SHORT = 0.01");
        w.ifCondition("_hidden_SYS_GRIPLINK_IN_RETRY == True or _hidden_SYS_GRIPLINK_DRAIN_NEXT == True");
            w.assign("__d", "socket_read_string(sock_name, \"\", \"\\n\", True, __SYNC_SHORT)");
            w.whileCondition("__d != \"\"");
                w.assign("__d", "socket_read_string(sock_name, \"\", \"\\n\", True, __SYNC_SHORT)");
            w.end();
            // The drain is one-shot. Clearing the flag sends the next GL_SYNC_READ_EXPECT down the
            // fast long-read path unless still in retry.
            w.appendLine("global _hidden_SYS_GRIPLINK_DRAIN_NEXT = False");
        w.end();
        w.end();
    
        // --- GL_SYNC_READ_EXPECT(sock_name, expect1, expect2, long_to)
        // Post-send sync-filter. Drops lines until one contains expect1 or expect2,
        // an empty string is returned by short reads, or the spin limit is reached.
        // If nothing was read, falls back to a standard long read.
        w.appendLine("def GL_SYNC_READ_EXPECT(sock_name, expect1, expect2, long_to):");
        w.appendLine("# post-send sync-filter: drop stray lines until matching expect1 or expect2, else fallback");
        w.appendLine("  __SYNC_SHORT  = 0.01");
        // Bounds the scan to at most 61 short reads, about 0.6 s of waiting, before the last line
        // read is returned as is.
        w.appendLine("  __SYNC_SPINS  = 60");
    
        // Fast path: not in retry and no pending drain → do a normal long read
        w.ifCondition("_hidden_SYS_GRIPLINK_IN_RETRY == False and _hidden_SYS_GRIPLINK_DRAIN_NEXT == False");
            w.appendLine("  return socket_read_string(sock_name, \"\", \"\\n\", True, long_to)");
        w.end();
    
        // Scan loop (always scan when in retry or when a pre-drain is pending)
        w.assign("__t", "socket_read_string(sock_name, \"\", \"\\n\", True, __SYNC_SHORT)");
        w.assign("__i", "0");
        // A line matches if either expected substring appears anywhere in it; str_find gives -1
        // when absent.
        w.whileCondition("__t != \"\" and str_find(__t, expect1) == -1 and str_find(__t, expect2) == -1 and __i < __SYNC_SPINS");
            w.assign("__t", "socket_read_string(sock_name, \"\", \"\\n\", True, __SYNC_SHORT)");
            w.assign("__i", "__i + 1");
        w.end();
    
        // If a non-empty line remains (match or spin limit), return it
        w.ifCondition("__t != \"\"");
            // At the spin limit this is the last unmatched line, not a confirmed match.
            w.appendLine("return __t");
        w.end();
    
        // Nothing read in short window → standard long read fallback
        w.appendLine("return socket_read_string(sock_name, \"\", \"\\n\", True, long_to)");
        w.end();
    }
}

/*
 * Tracks one lease's timing on a caller-supplied clock: a fixed hard deadline, a heartbeat expiry
 * that renewals push forward but never past that deadline, and a release phase with its own grace
 * expiry.
 */
package dev.norrevex.sableflightloader;

final class LeaseClock {
    enum Due { NONE, HEARTBEAT_TIMEOUT, HARD_TIMEOUT, REMOVE }

    final long started, deadline; long expires; boolean releasing;
    String reason = "active";

    LeaseClock(long started, long heartbeat, long maxFlight) {
        if (heartbeat <= 0 || maxFlight <= 0) throw new IllegalArgumentException("Positive durations required");
        this.started = started; deadline = Math.addExact(started, maxFlight);
        // Example: started 100, heartbeat 120 and maxFlight 6000 give deadline 6100 and expires
        // 220.
        expires = Math.min(deadline, Math.addExact(started, heartbeat));
    }
    boolean renew(long now, long heartbeat) {
        if (releasing || now >= expires || now >= deadline) return false;
        expires = Math.min(deadline, Math.addExact(now, heartbeat)); return true;
    }
    boolean release(long now, long grace, String why) {
        if (releasing) return false; releasing = true; reason = why; expires = Math.addExact(now, grace); return true;
    }
    Due due(long now) {
        // Once releasing, only the grace expiry counts.
        if (releasing) return now >= expires ? Due.REMOVE : Due.NONE;
        if (now >= deadline) return Due.HARD_TIMEOUT;
        if (now >= expires) return Due.HEARTBEAT_TIMEOUT;
        return Due.NONE;
    }
}

package unnamed;

import android.text.format.Time;

/**
 * Runs until stopRequested. Each pass waits for the next fetch time, fetches if shouldFetch
 * allows, then reschedules.
 */
public final class FetchLoop implements Runnable {
    private NetworkMonitor.FetchManager state;
    
    public FetchLoop(NetworkMonitor.FetchManager state) {
        this.state = state;
    }
    
    @Override
    public final void run() {
        final NetworkMonitor.FetchManager t = this.state;
        while (!t.stopRequested) {
            // Only the manager's own thread waits; any other thread goes straight to the fetch
            // check.
            if (t.thread == Thread.currentThread()) {
                final Time nextTime = t.sdk.getNextFetchTime();
                long base = nextTime.toMillis(false);
                final long delta = t.sdk.getFetchPeriodSeconds() * 1000L;
                final Time nowTime = new Time();
                nowTime.setToNow();
                final long now = nowTime.toMillis(false);
                // When base equals now, the wait is skipped entirely.
                if (base != now) {
                    // the scheduled time has passed: schedule the next one a period from now
                    if (base <= now) {
                        // For example, with a 600 s period and a stored time already past, the
                        // next fetch becomes now + 600000 ms and is persisted.
                        base = now + delta;
                        nextTime.set(base);
                        t.sdk.setNextFetchTime(nextTime);
                    }
                    AppLog.info("elderex.FetchManager", String.format("(waitUntilNextTimeOrInterrupted will wait for %d seconds)", (base - now) / 1000L));
                    // The sleep is skipped if a stop, forced fetch or signal arrived first. An
                    // interrupt cuts the sleep short and leaves periodOver unset.
                    if (!t.stopRequested && !t.forceFetch && !t.signalled) try {
                        t.waiting = true;
                        Thread.sleep(base - now);
                        t.periodOver = true;
                    } catch (InterruptedException e) {
                        AppLog.info("elderex.FetchManager", String.format("(waitUntilNextTimeOrInterrupted wait interrupted)"));
                    }
                    t.waiting = false;
                    // Cleared after each wait, so one signal wakes only one wait.
                    t.signalled = false;
                    AppLog.debug("elderex.FetchManager", String.format("(waitUntilNextTimeOrInterrupted (stop %s) (signal %s) (force-fetch %s) (is-waiting %s) (period-is-over %s))", t.stopRequested, t.signalled, t.forceFetch, t.waiting, t.periodOver));
                    // the fetch period changed while waiting: move the next time accordingly
                    final long sysTime = t.sdk.getFetchPeriodSeconds();
                    if (sysTime != delta / 1000L) {
                        // Keeps the period's start and swaps its length. For example, base 10:10
                        // from a 600 s period becomes 10:05 with a 300 s period.
                        final long newTime = base - delta + sysTime * 1000L;
                        nextTime.set(newTime);
                        t.sdk.setNextFetchTime(nextTime);
                        AppLog.info("elderex.FetchManager", String.format("(waitUntilNextTimeOrInterrupted new fetch period %d  (next-time %s))", sysTime, nextTime.format3339(false)));
                    }
                }
            }
            if (t.stopRequested) break;
            if (t.shouldFetch()) { 
                // Cleared before fetching, so a force request that arrives during the fetch causes
                // another pass.
                t.forceFetch = false;
                // Fetch exceptions are logged so the loop keeps running.
                if (null != t.fetcher) try {
                    AppLog.info("elderex.FetchManager", String.format("(fetchArea %s initiated)", t.fetcher.areaName));
                    t.fetcher.synchronize();
                } catch (Exception e) {
                    AppLog.error("elderex.FetchManager", String.format("while fetching areas, caught exception: %s", e));
                    e.printStackTrace();
                }
            }
            // Only a full, uninterrupted sleep reschedules from the current time.
            if (t.periodOver) {
                final Time nowTime = new Time();
                nowTime.setToNow();
                nowTime.set(nowTime.toMillis(false) + t.sdk.getFetchPeriodSeconds() * 1000L);
                t.sdk.setNextFetchTime(nowTime);
                t.periodOver = false;
                AppLog.info("elderex.FetchManager", String.format("(next-time %s)", nowTime.format3339(false)));
            }
        }
    }
}

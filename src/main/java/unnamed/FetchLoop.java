/*
 * Runs a fetch manager's loop: it sleeps until the stored next fetch time, synchronizes areas when
 * the manager agrees, and stores the following fetch time. All coordination is through the
 * manager's shared fields: stopRequested ends the loop, forceFetch or signalled skip the sleep, an
 * interrupt cuts it short, and waiting and periodOver report the sleep's state. The next time and
 * the period come from the SDK and are written back to it. A fetch blocks for the whole server
 * round trip, so one pass is wait, fetch, reschedule.
 */
package unnamed;

import android.text.format.Time;

public final class FetchLoop implements Runnable {
    private NetworkMonitor.FetchManager manager;
    
    public FetchLoop(NetworkMonitor.FetchManager manager) {
        this.manager = manager;
    }
    
    @Override
    public final void run() {
        while (!manager.stopRequested) {
            // Only the manager's current thread sleeps. A loop on any other thread skips straight
            // to the fetch check.
            if (manager.thread == Thread.currentThread()) {
                final Time nextTime = manager.sdk.getNextFetchTime();
                long base = nextTime.toMillis(false);
                final long delta = manager.sdk.getFetchPeriodSeconds() * 1000L;
                final Time nowTime = new Time();
                nowTime.setToNow();
                final long now = nowTime.toMillis(false);
                // When the stored time equals now exactly, no wait or period adjustment happens.
                if (base != now) {
                    // the scheduled time has passed: schedule the next one a period from now
                    if (base <= now) {
                        // Example: now 1,000,000 ms and a period of 60 s gives a base of 1,060,000
                        // and a sleep of 60,000 ms.
                        base = now + delta;
                        nextTime.set(base);
                        manager.sdk.setNextFetchTime(nextTime);
                    }
                    AppLog.info("elderex.FetchManager", String.format("(waitUntilNextTimeOrInterrupted will wait for %d seconds)", (base - now) / 1000L));
                    // A pending stop, force or signal skips the sleep entirely. An interrupt ends
                    // it early and leaves periodOver false.
                    if (!manager.stopRequested && !manager.forceFetch && !manager.signalled) try {
                        manager.waiting = true;
                        Thread.sleep(base - now);
                        // Set only when the full sleep completed. It drives the rescheduling at
                        // the bottom of the pass.
                        manager.periodOver = true;
                    } catch (InterruptedException e) {
                        AppLog.info("elderex.FetchManager", "(waitUntilNextTimeOrInterrupted wait interrupted)");
                    }
                    manager.waiting = false;
                    // The signal is consumed by this wait, so it triggers at most one skipped or
                    // shortened wait.
                    manager.signalled = false;
                    AppLog.debug("elderex.FetchManager", String.format("(waitUntilNextTimeOrInterrupted (stop %s) (signal %s) (force-fetch %s) (is-waiting %s) (period-is-over %s))", manager.stopRequested, manager.signalled, manager.forceFetch, manager.waiting, manager.periodOver));
                    // the fetch period changed while waiting: move the next time accordingly
                    final long periodSeconds = manager.sdk.getFetchPeriodSeconds();
                    if (periodSeconds != delta / 1000L) {
                        // Keeps the start of the period and swaps its length. Example: base
                        // 1,060,000 with an old period of 60 s and a new one of 30 s gives
                        // 1,030,000.
                        final long newTime = base - delta + periodSeconds * 1000L;
                        nextTime.set(newTime);
                        manager.sdk.setNextFetchTime(nextTime);
                        AppLog.info("elderex.FetchManager", String.format("(waitUntilNextTimeOrInterrupted new fetch period %d  (next-time %s))", periodSeconds, nextTime.format3339(false)));
                    }
                }
            }
            // Checked after the wait so a stop requested during the sleep prevents a fetch.
            if (manager.stopRequested) break;
            if (manager.shouldFetch()) { 
                // Cleared before fetching, so a force request made during the sync survives to the
                // next pass.
                manager.forceFetch = false;
                if (null != manager.fetcher) try {
                    AppLog.info("elderex.FetchManager", String.format("(fetchArea %s initiated)", manager.fetcher.areaName));
                    // Blocks until the server request completes. Exceptions are logged and the
                    // loop continues.
                    manager.fetcher.synchronize();
                } catch (Exception e) {
                    AppLog.error("elderex.FetchManager", String.format("while fetching areas, caught exception: %s", e));
                    e.printStackTrace();
                }
            }
            // The next time is measured from after the fetch, so the fetch's own duration is not
            // counted in the period.
            if (manager.periodOver) {
                final Time nowTime = new Time();
                nowTime.setToNow();
                nowTime.set(nowTime.toMillis(false) + manager.sdk.getFetchPeriodSeconds() * 1000L);
                manager.sdk.setNextFetchTime(nowTime);
                manager.periodOver = false;
                AppLog.info("elderex.FetchManager", String.format("(next-time %s)", nowTime.format3339(false)));
            }
        }
    }
}

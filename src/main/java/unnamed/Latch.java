/*
 * A one-shot gate. signal sets the flag once and wakes all waiters. await blocks until the flag is
 * set, looping past spurious wakeups and swallowing interrupts. The flag is never cleared, so any
 * later await returns at once.
 */
package unnamed;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class Latch {
	private Lock lock;
	private Condition ready;
	private boolean signalled;

	public Latch() {
		this.lock = new ReentrantLock();
		this.ready = this.lock.newCondition();
		this.signalled = false;
	}

	public final void signal() {
		this.lock.lock();
		try {
			if (!this.signalled) {
				this.signalled = true;
				this.ready.signalAll();
			}
		} finally {
			this.lock.unlock();
		}

	}

	public final void await() {
		this.lock.lock();
		try {
			while (!this.signalled) {
				try {
					this.ready.await();
				} catch (InterruptedException e) {
				}
			}
		} finally {
			this.lock.unlock();
		}
	}
}

/*
 * Exercises concurrency and general helpers: a JVM-wide named lock, counting and fair semaphores,
 * a bounded blocking queue, ordered multiple locks and counters; block streams; dates and
 * calendars; CSV line parsing; and reflection, sorting filters, trimmed means, stack and deadlock
 * text and the shared empty collections. The concurrency checks start real threads and use waiting
 * and interruptWhileWaiting, which poll Thread.getState until the other thread parks, so each
 * assertion runs only once that thread is really blocked. JVMLock is keyed by its name string, so
 * separate objects built with one name in different threads exclude each other.
 */
package com.glide.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.glide.csv.parser.CSVParser;
import com.glide.csv.parser.CSVParserException;
import com.glide.lock.JVMLock;
import com.glide.lock.LockMultiple;
import com.glide.robustness.util.StacktraceUtil;
import com.glide.stream.StreamFactory;
import com.glide.stream.source.StringSource;
import com.glide.stream.storage.InMemoryList;
import com.glide.stream.terminal.IStreamTerminal;

/**
 * Jobs U14-U17 and U20: locks and queues, block streams, dates, CSV lines, reflection and statistics.
 */
public class UtilToolsJobsTest {

	/** U14: a named lock, semaphores, a blocking FIFO and counters across threads. */
	@Test
	public void locks() throws Exception {
		// Each of the four threads builds its own JVMLock on the same name; most keeps the highest
		// number of threads seen inside at once, so 1 shows the name alone is what they share.
		AtomicInteger inside = new AtomicInteger(), most = new AtomicInteger();
		List<Thread> ts = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			Thread t = new Thread(() -> {
				JVMLock l = new JVMLock("u14");
				l.get();
				// accumulateAndGet with Math::max keeps the peak atomically even when two threads
				// update at the same moment.
				most.accumulateAndGet(inside.incrementAndGet(), Math::max);
				sleep(20);
				inside.decrementAndGet();
				l.release();
			});
			ts.add(t);
			t.start();
		}
		for (Thread t : ts)
			t.join();
		assertEquals(1, most.get());
		// a waiter interrupted while the lock is held keeps waiting, then keeps its interrupt
		JVMLock held = new JVMLock("u14i");
		held.get();
		// entered is set to 2 if the thread still sees its interrupt flag once it gets the lock,
		// and to 1 if that flag is gone, so 0 after the 200 ms wait means it never got in while
		// the lock was held.
		AtomicInteger entered = new AtomicInteger();
		Thread blocked = new Thread(() -> {
			JVMLock l = new JVMLock("u14i");
			l.get();
			entered.set(Thread.currentThread().isInterrupted() ? 2 : 1);
			l.release();
		});
		interruptWhileWaiting(blocked);
		assertEquals(0, entered.get());
		held.release();
		blocked.join();
		assertEquals(2, entered.get());

		Semaphore s = new Semaphore(1);
		// get with a null first argument takes the single permit for job and t1, so tryAcquire
		// fails until release names that same job and thread.
		assertTrue(s.get(null, "job", "t1"));
		assertFalse(s.tryAcquire());
		s.release("job", "t1");
		// a slow owner release: the waiter given its permit still finds a free owner slot
		Semaphore two = new Semaphore(2) {
			@Override
			public void unregisterPermitOwner(String name, String threadName) {
				sleep(50);
				super.unregisterPermitOwner(name, threadName);
			}
		};
		// Both permits are taken by t1 and t2 before the waiter starts, so t3 can only get in
		// through t1's release, with the 50 ms pause falling inside that release.
		two.get(null, "job", "t1");
		two.get(null, "job", "t2");
		Thread waiter = new Thread(() -> two.get(null, "job", "t3"));
		waiter.start();
		two.release("job", "t1");
		waiter.join();
		assertTrue(two.ownsPermit("job", "t3"));
		FairSemaphore fs = new FairSemaphore(2);
		// Two units fit a limit of 2 at once, and getCurrent counts both as held.
		assertTrue(fs.acquire(2));
		assertEquals(2, fs.getCurrent());
		// a waiter above a lowered limit gets in once nothing is held; a raised limit lets one in at once
		Thread big = waiting(new Thread(() -> fs.acquire(2)));
		fs.setLimit(1);
		fs.release(2);
		big.join(2000);
		assertEquals(2, fs.getCurrent());
		// one waits while 2 units are held under a limit of 1; raising the limit to 3 must wake it
		// without any release, so current goes from 2 to 3.
		Thread one = waiting(new Thread(() -> fs.acquire(1)));
		fs.setLimit(3);
		one.join(2000);
		assertEquals(3, fs.getCurrent());

		// With capacity 1 the producer's second put blocks until the first take, so both items
		// arrive in order.
		BlockingFIFO fifo = new BlockingFIFO(1);
		Thread producer = new Thread(() -> { fifo.put("a"); fifo.put("b"); });
		producer.start();
		assertEquals("a", fifo.take());
		assertEquals("b", fifo.take());
		producer.join();
		// a producer interrupted while the queue is full keeps waiting, queues its item, then keeps its interrupt
		fifo.put("c");
		// queued stays 0 after the interrupt and 200 ms, so the put of d is still blocked behind
		// c; it becomes 2 only after c is taken, showing the put completed and the interrupt flag
		// survived.
		AtomicInteger queued = new AtomicInteger();
		Thread full = new Thread(() -> {
			fifo.put("d");
			queued.set(Thread.currentThread().isInterrupted() ? 2 : 1);
		});
		interruptWhileWaiting(full);
		assertEquals(0, queued.get());
		assertEquals("c", fifo.take());
		full.join();
		assertEquals(2, queued.get());
		assertEquals("d", fifo.take());

		Object a = new Object(), b = new Object();
		LockMultiple lm1 = new LockMultiple(a, b), lm2 = new LockMultiple(b, a);
		// get returns the same object whichever order the two objects were passed in.
		assertSame(lm1.get(), lm2.get());

		String c1 = Counter.next("u14"), c2 = Counter.next("u14");
		// Two counters taken in a row for one name must both be valid, and the second must sort
		// after the first as a string; both values appear in the failure message.
		assertTrue(Counter.isValid(c1) && c2.compareTo(c1) > 0, c1 + " " + c2);
	}

	/** Starts the thread and returns it once it waits. */
	private static Thread waiting(Thread t) {
		// Only WAITING ends the loop, not TIMED_WAITING or BLOCKED, and the loop has no bound, so
		// a thread that never parks this way keeps the caller polling.
		t.start();
		while (t.getState() != Thread.State.WAITING)
			sleep(5);
		return t;
	}

	/** Starts the thread, interrupts it once it waits, and gives it 200 ms. */
	private static void interruptWhileWaiting(Thread t) throws InterruptedException {
		// join(200) returns after at most 200 ms whether the thread ended or not; callers check
		// afterwards what it managed to do.
		waiting(t).interrupt();
		t.join(200);
	}

	/**
	 * Turns InterruptedException into a RuntimeException so lambdas and overridden methods that
	 * cannot throw checked exceptions can sleep.
	 */
	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** U15: blocks from an in-memory list and from a string go through a stream to a terminal. */
	@Test
	public void streams() throws Exception {
		// Blocks reach the terminal in the order they were added; the terminal is a method
		// reference that appends each block to a list.
		InMemoryList src = new InMemoryList();
		for (String s : new String[] { "a", "b", "c" })
			src.addBlock(s);
		List<Serializable> got = new ArrayList<>();
		IStreamTerminal term = got::add;
		StreamFactory.newStream(src).to(term);
		assertEquals(Arrays.asList("a", "b", "c"), got);

		List<Serializable> one = new ArrayList<>();
		// assertTimeoutPreemptively aborts the test if a stream fed from a string never finishes;
		// the whole string arrives as one block.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> StreamFactory.newStream(new StringSource("text")).to(one::add));
		assertEquals(Arrays.asList("text"), one);
	}

	/** U16: durations, names, boundaries and formats. */
	@Test
	public void dates() throws Exception {
		// 3723004 ms is 3600000 for 1 h plus 120000 for 2 min plus 3000 for 3 s plus 4 ms, printed
		// as 1:02:03.004, and parseDuration maps it back.
		assertEquals("1:02:03.004", DateUtil.formatISO(3723004));
		assertEquals(3723004, DateUtil.parseDuration("1:02:03.004"));
		// Day 2 gives Monday, as in Calendar where Sunday is 1; month 1 gives Feb, so months count
		// from 0, and false asks for the short name.
		assertEquals("Monday", DateUtil.getNameOfDay(2, true));
		assertEquals("Feb", DateUtil.getNameOfMonth(1, false));
		Calendar cal = new GlideGregorianCalendar();
		// 2024 is a leap year, so the end of February falls on the 29th.
		cal.set(2024, Calendar.FEBRUARY, 10, 15, 30);
		DateUtil.setEndOfMonth(cal);
		assertEquals(29, cal.get(Calendar.DAY_OF_MONTH));
		SimpleDateFormatEx f = new SimpleDateFormatEx("yyyy-MM-dd HH:mm");
		// Leap day at 13:05 comes back unchanged after parse and formatEx.
		assertEquals("2024-02-29 13:05", f.formatEx(f.parse("2024-02-29 13:05")));
		assertTrue(DateUtil.isValid("2024-02-29", "yyyy-MM-dd"));
	}

	/** U17: one CSV line to values and to a row keyed by headers. */
	@Test
	public void csvLine() throws Exception {
		CSVParser p = new CSVParser();
		// Inside quotes a comma stays in the value and a doubled quote becomes one quote, so "d
		// ""q""" yields d "q".
		assertEquals(Arrays.asList("a", "b,c", "d \"q\""), p.parseLineToArray("a,\"b,c\",\"d \"\"q\"\"\"", ',', '"'));
		// The separator and quote character are arguments; with ; and ' the quoted x;y stays one
		// value and values are matched to headers by position.
		Map<String, String> row = p.parseLineToObject("1;'x;y'", Arrays.asList("id", "name"), ';', '\'');
		assertEquals("x;y", row.get("name"));
		assertThrows(CSVParserException.class, () -> p.parseLineToArray("a,\"b,c", ',', '"')); // unclosed quote
	}

	/** U20: reflection, collections, top-N, trimmed means, stack and deadlock text, the shared empties. */
	@Test
	public void reflectionAndStatistics() throws Exception {
		// newInstance builds an object from a class name and expected type; callMethod calls a
		// no-argument method by name and returns its result boxed, 3 for "abc".length().
		StringBuilder sb = ClassUtil.newInstance("java.lang.StringBuilder", StringBuilder.class);
		assertEquals(3, ClassUtil.callMethod("abc", "length"));
		assertNotNull(sb);
		assertTrue(ClassUtil.hasClass("java.util.HashMap"));
		assertEquals(Arrays.asList(1, 2, 3), CollectionUtil.asSortedList(Arrays.asList(3, 1, 2)));
		assertTrue(CollectionUtil.containsIgnoreCase(Arrays.asList("Abc"), "aBC"));

		// With arguments 0, 2 and false, only the two largest of the four values, 9 and 7, come
		// back, largest first, while getCount still counts all four added.
		SortedFilter top = new SortedFilter(0, 2, false);
		for (int i : new int[] { 5, 1, 9, 7 })
			top.add(i);
		List<Object> best = new ArrayList<>();
		for (Iterator<?> it = top.getIterator(); it.hasNext();)
			best.add(it.next());
		assertEquals(Arrays.asList(9, 7), best);
		assertEquals(4, top.getCount());
		// With 0 as the second argument and true as the third, every value is kept and iterated in
		// ascending order.
		SortedFilter all = new SortedFilter(0, 0, true); // no limit
		for (int i : new int[] { 50, 10, 70, 20, 90, 5 })
			all.add(i);
		List<Object> sorted = new ArrayList<>();
		all.getIterator().forEachRemaining(sorted::add);
		assertEquals(Arrays.asList(5, 10, 20, 50, 70, 90), sorted);

		// The results match keeping the lowest given percent of the sorted values: 50% of four
		// keeps 1 and 3, mean 2.0; 100% of two keeps both, (0.5 + 2.5) / 2 = 1.5; 10% of a single
		// value keeps none and throws.
		assertEquals(2.0, Statistics.getTrimmedMean(new int[] { 1, 3, 100, 100 }, 50), 0.0);
		assertEquals(1.5, Statistics.getTrimmedMean(Arrays.<Number>asList(0.5, 2.5), 100), 0.0);
		assertThrows(StatisticsException.class, () -> Statistics.getTrimmedMean(new int[] { 4 }, 10));

		String st = StacktraceUtil.getStackTrace(new Throwable().getStackTrace());
		// The trace text starts with a tab and the qualified name of the first frame, this test
		// method.
		assertTrue(st.startsWith("\tcom.glide.util.UtilToolsJobsTest.reflectionAndStatistics"), st);
		Object l1 = new Object(), l2 = new Object();
		CountDownLatch both = new CountDownLatch(2);
		// Each thread locks its first monitor, counts down and waits on the latch until both hold
		// theirs before reaching for the other's, so the two always deadlock; the loop polls
		// findDeadlockedThreads every 20 ms, up to 100 times, about two seconds.
		Thread d1 = deadlocker(l1, l2, both), d2 = deadlocker(l2, l1, both);
		long[] ids = null;
		for (int i = 0; i < 100 && ids == null; i++) {
			Thread.sleep(20);
			ids = ManagementFactory.getThreadMXBean().findDeadlockedThreads();
		}
		String summary = StacktraceUtil.getDeadlockSummary(ManagementFactory.getThreadMXBean().getThreadInfo(ids, true, true));
		assertTrue(summary.contains(d1.getName()) && summary.contains(d2.getName()), summary);

		// The shared empty set refuses add with IllegalStateException and stays empty;
		// EmptyArrayList.get returns the same instance when given an empty list; the shared empty
		// map refuses putAll and equals Collections.emptyMap().
		assertThrows(IllegalStateException.class, () -> EmptyHashSet.get().add("x"));
		assertTrue(EmptyHashSet.get().isEmpty());
		assertSame(EmptyArrayList.get(), EmptyArrayList.get(new ArrayList()));
		assertThrows(IllegalStateException.class, () -> EmptyHashMap.get().putAll(Collections.singletonMap("k", "v")));
		assertEquals(Collections.emptyMap(), EmptyHashMap.get());
	}

	/**
	 * Daemon threads let the JVM exit though this pair can never finish; an interrupt during await
	 * makes the thread return without reaching for its second lock.
	 */
	private static Thread deadlocker(Object first, Object second, CountDownLatch both) {
		Thread t = new Thread(() -> {
			synchronized (first) {
				both.countDown();
				try {
					both.await();
				} catch (InterruptedException e) {
					return;
				}
				synchronized (second) {
					both.countDown();
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}
}

/*
 * Blocks callers of await until a shared count is exactly zero. countDown and countUp adjust the
 * count under one private monitor and wake the waiters whenever a change lands on zero.
 */
package com.glide.util;

public class CountDownLatch
{
	private int fCount;
	private Boolean fMonitor;

	public CountDownLatch(int count)
	{
		fCount = count;
		fMonitor = new Boolean(true);
	}

	public void await()
	{
		synchronized (fMonitor)
		{
			try
			{
				while (fCount != 0)
				{
					fMonitor.wait();
				}
			}
			catch (InterruptedException ie)
			{
				Log.error("CountDownLatch interrupted!");
				// An interrupt is turned into an unchecked exception, so callers need not handle
				// InterruptedException.
				throw new IllegalStateException("CountDownLatch interrupted!");
			}
		}
	}

	public void countDown()
	{
		synchronized (fMonitor)
		{
			fCount--;
			if (fCount == 0)
			{
				fMonitor.notifyAll();
			}
		}
	}

	public void countUp()
	{
		synchronized (fMonitor)
		{
			fCount++;
			// Counting up from -1 also reaches zero, so waiters are released here too.
			if (fCount == 0)
			{
				fMonitor.notifyAll();
			}
		}
	}

	public int getCount()
	{
		int fCount;
		synchronized (fMonitor)
		{
			fCount = this.fCount;
		}
		return fCount;
	}


	@Override
	public String toString()
	{
		return "CountdownLatch: " + getCount();
	}
}

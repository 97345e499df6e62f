package com.glide.util;

/**
 * Simple implementation of {@link com.glide.util.IPoller} that is useful when a poller
 * increments in regular intervals.
 *
 */
public abstract class AbstractPoller implements IPoller {

   /**
    * The F max
    */
   protected long fMax;

   /**
    * The F current row
    */
   protected long fCurrentRow;

   /**
    * The F increment
    */
   protected long fIncrement = 100;

   /**
    * The F cancelled
    */
   protected boolean fCancelled = false;

   /**
    * Instantiates a new Abstract poller.
    */
   public AbstractPoller() {
   }

   /**
    * Instantiates a new Abstract poller.
    *
    * @param increment the increment
    */
   public AbstractPoller(long increment)
   {
      fIncrement = increment;
   }

   /**
    * Cancel Sets fCancelled to true
    */
   @Override
   public void cancel()
   {
      fCancelled = true;
   }

   /**
    * Increment boolean.
    *
    * @return the boolean
    */
   @Override
   public boolean increment()
   {
      fCurrentRow++;
      if ((fCurrentRow % fIncrement) == 0) onIncrement();
      return !fCancelled;
   }

   /**
    * Increment boolean; the message is ignored.
    *
    * @param debugMessage the debug message
    * @return the boolean
    */
public boolean increment(String debugMessage)
   {
      return increment();
   }

   /**
    * Gets max.
    *
    * @return fMax
    */
   @Override
   public long getMax() {return fMax;}

   /**
    * Gets current.
    *
    * @return fCurrentRow
    */
   @Override
   public long getCurrent() {return fCurrentRow;}

   /**
    * On increment Nothing, to be overridden by the subclass
    */
   protected void onIncrement() {}

   /**
    * Begin Sets fMax to the parameter value
    *
    * @param max the max
    */
   @Override
   public void begin(long max)
   {
      fMax = max;
   }

   /**
    * Complete void
    */
   @Override
   public abstract void complete();
}

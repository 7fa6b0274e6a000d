/*
 * Runs a countdown on an Android Handler, calling onTick about once per interval and onFinish once
 * the end time is reached. start fixes an end time on the elapsedRealtime clock and posts message
 * 1; each handled message reads the time left and either finishes, waits out a final partial
 * interval, or ticks and posts the next message. pause records the time left and makes the next
 * message end the chain; resume sets a new end time from that remainder and posts afresh.
 * Callbacks run on the looper of the thread that created the handler.
 */
package app.core;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class CountDownTimer2 {
   private final long millisInFuture;
   private final long countDownInterval;
   /**
    * End time on the elapsedRealtime clock, so changes to the wall clock do not shift it; start
    * and resume replace it.
    */
   private long stopTimeInFuture;
   private boolean cancelled = false;
   /**
    * Written by pause and read by resume.
    */
   private long millisRemaining;
   private boolean paused = false;
   private Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         synchronized(CountDownTimer2.this) {
            // A paused timer drops the message without reposting, so the chain stops until resume
            // posts a new one.
            if (!CountDownTimer2.this.paused) {
               long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();
               if (millisLeft <= 0L) {
                  onFinish();
               } else if (millisLeft < countDownInterval) {
                  sendMessageDelayed(obtainMessage(1), millisLeft);
               } else {
                  long lastTickStart = SystemClock.elapsedRealtime();
                  onTick(millisLeft);
                  // skip over ticks missed while onTick was running
                  long delayMillis;
                  // With interval 1000 and an onTick that took 2500 ms, delay starts at -1500,
                  // becomes -500, then 500, so the next tick comes 500 ms later.
                  for(delayMillis = lastTickStart + countDownInterval - SystemClock.elapsedRealtime(); delayMillis < 0L; delayMillis += countDownInterval) {
                  }
                  // cancel may run during onTick; checking here keeps a fresh post from undoing
                  // it.
                  if (!cancelled) {
                     sendMessageDelayed(obtainMessage(1), delayMillis);
                  }
               }
            }
         }
      }
   };

   public CountDownTimer2(long millisInFuture, long countDownInterval) {
      this.millisInFuture = millisInFuture;
      this.countDownInterval = countDownInterval;
   }

   public final void cancel() {
      // Removing the pending message ends the chain; the flag stops a handler call already in
      // progress from reposting.
      handler.removeMessages(1);
      cancelled = true;
   }

   public long pause() {
      // Measured against the end time that start or resume set, so it only has meaning after
      // start.
      this.millisRemaining = this.stopTimeInFuture - SystemClock.elapsedRealtime();
      this.paused = true;
      return this.millisRemaining;
   }

   public long resume() {
      // The end is rebased on the current time, so time spent paused does not count. A tick still
      // pending from before the pause is dropped, so one tick chain runs on.
      this.stopTimeInFuture = this.millisRemaining + SystemClock.elapsedRealtime();
      this.paused = false;
      this.handler.removeMessages(1);
      this.handler.sendMessage(handler.obtainMessage(1));
      return this.millisRemaining;
   }

   public abstract void onTick(long millisUntilFinished);

   public abstract void onFinish();

   public final synchronized CountDownTimer2 start() {
      // A zero or negative duration finishes at once, on the calling thread, without posting
      // anything.
      if (this.millisInFuture <= 0L) {
         this.onFinish();
         return this;
      } else {
         this.stopTimeInFuture = SystemClock.elapsedRealtime() + this.millisInFuture;
         // Posted before the flags are cleared, but start holds the lock handleMessage needs and
         // the message runs later on the looper, so it always sees both flags false.
         this.handler.sendMessage(handler.obtainMessage(1));
         this.cancelled = false;
         this.paused = false;
         return this;
      }
   }
}

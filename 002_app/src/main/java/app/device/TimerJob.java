/*
 * Adapts a TimerListener callback to a java.util.Timer task. The static helpers build a job that
 * holds the listener and its timer. They schedule it at a fixed rate when period is positive and
 * once otherwise, then return the timer so the caller can cancel it. scheduleTask reuses a given
 * timer; the other helpers create a new one.
 */
package app.device;

import java.util.Timer;
import java.util.TimerTask;

public final class TimerJob extends TimerTask {
	TimerListener target;
	Timer timer;
	
	private TimerJob(TimerListener target, Timer timer) {
		this.target = target;
		this.timer = timer;
	}
	
	public final void run() {
		// Every Throwable is swallowed because an exception escaping a TimerTask ends the Timer
		// thread and cancels its other tasks; the listener gets the timer so it can cancel it.
		try {
			if (target != null) target.onTimer(this.timer);
		} catch (Throwable ex) {
		}
	}

	private static Timer scheduleOn(Timer timer, TimerListener target, int delay, int period) {
		TimerJob job = new TimerJob(target, timer);
		if (period > 0) {
			timer.scheduleAtFixedRate(job, delay, period);
		} else {
			timer.schedule(job, delay);
		}
		return timer;
	}

	public static Timer scheduleTask(Timer timer, TimerListener target, int delay) {
		return scheduleOn(timer, target, delay, 0);
	}
	
	public static Timer scheduleRepeating(TimerListener target, int delay, int period) {
		return scheduleOn(new Timer(), target, delay, period);
	}
	
	public static Timer scheduleOnce(TimerListener target, int delay) {
		return scheduleOn(new Timer(), target, delay, 0);
	}
}

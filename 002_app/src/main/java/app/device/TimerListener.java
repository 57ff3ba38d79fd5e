package app.device;

import java.util.Timer;

/**
 * Receives the ticks that TimerJob schedules; the argument is the Timer that ran the job.
 */
public interface TimerListener {

    void onTimer(Timer timer);
}

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each drop is one tick of the game screen. Instances are replaced rather than rescheduled,
 * because a TimerTask cannot be scheduled again once it has been scheduled or cancelled. All
 * instances share one static Timer thread.
 */
final class DropTask extends TimerTask {

    // The canvas on which this class performs the actual dropping
    private GameScreen screen;
    // The period in ms between two drops
    private int period;
    // Factor applied to the period when the dropping speeds up
    private double factor;
    // Timers are shared by entire program
    private static Timer timer = new Timer();
    // Whether the task is scheduled
    public boolean scheduled;

    // Create the drop task with the default timeout
    public DropTask(GameScreen canvas) {
        // Call the constructor with the default timeout value (600 ms)
        this(canvas, 600, 2.0 / 3.0);
    }// DropTask

    // Restore the drop task with values from the stream
    public DropTask(GameScreen canvas, DataInputStream is) throws IOException {
        // Retrieve the canvas
        screen = canvas;

        // Restore the period and factor
        period = is.readInt();
        // Read order must match save: int period, then double factor.
        factor = is.readDouble();

        // The task has not started yet
        scheduled = false;
    }// DropTask

    // Create the task with the specific parameters
    private DropTask(GameScreen canvas, int period, double factor) {
        // Remember the parameters
        screen = canvas;
        this.period = period;
        this.factor = factor;

        // The task has not started yet
        scheduled = false;
    }// DropTask

    // Store the drop task
    public final void save(DataOutputStream os) throws IOException {
        // Write order must match the restoring constructor.
        os.writeInt(period);
        os.writeDouble(factor);
    }// save

    // Start the drop task
    public final void start() {
        // Schedule the timer NOW for every period ms
        timer.scheduleAtFixedRate(this, period, period);
        // Call start at most once per instance. pause and restart install a fresh, unscheduled
        // instance in screen.drop for the next start.
        scheduled = true;
    }// start

    // Restart the drop task (with the same values)
    public final void restart() {
        // Cancel the current drop task
        cancel();

        // Replace the current drop task with a new
        // instance and start it up again
        screen.drop = new DropTask(screen, period, factor);
        screen.drop.start();
    }// restart

    // Pause the drop task; returns the result of TimerTask.cancel
    public final boolean pause() {
        // Cancel the task
        boolean wasRunning = super.cancel();

        // Create a new task with the same parameters for later
        screen.drop = new DropTask(screen, period, factor);
        // After this call screen.drop is a new instance, so callers must read the field again
        // rather than keep the old reference.
        return wasRunning;
    }// pause

    // Called by the timer tasks manager
    public final void run() {
        // Only GameOverException is caught. Anything else thrown by tick leaves run, and
        // java.util.Timer then stops its thread for every task sharing it.
        try {
            // Advance the game screen
            screen.tick();
        } catch (GameOverException e) {
            // Cancel this task and speed up the dropping
            cancel();
            // Compound assignment truncates to int: 600 * 2/3 gives 400. Factor then becomes 2/3 +
            // (1/3)/3 ≈ 0.778, so the next period is 311. Each speed-up is smaller than the last.
            period *= factor;
            factor += (1.0 - factor) * (1.0 / 3.0);

            // Replace the current drop task with a new
            // instance and start it up again
            screen.drop = new DropTask(screen, period, factor);
            // Starts the replacement instance, since this cancelled one cannot be rescheduled.
            screen.drop.start();
        }// catch
    }// run
}// DropTask

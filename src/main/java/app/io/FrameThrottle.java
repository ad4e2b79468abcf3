/*
 * Paces a frame loop to targetRate frames per second of wall-clock time since reset. Called once
 * per frame, throttle sleeps when the loop is ahead and returns true when it is behind, so the
 * caller can skip at most maxBurst frames in a row.
 */
package app.io;

public final class FrameThrottle {

    private int maxBurst = 2;
    private long startTime;
    private long frameCount;
    private int targetRate = 60;
    private int skipCount;

    public void setMaxBurst(int maxBurst) {
        this.maxBurst = maxBurst;
    }

    public void setTargetRate(int n) {
        targetRate = n;
    }

    public void reset() {
        frameCount = 0;
        skipCount = 0;
        startTime = System.currentTimeMillis();
    }

    public boolean throttle() {
        long elapsedMS = System.currentTimeMillis() - startTime;
        long elapsedFrames = elapsedMS * targetRate / 1000;

        if (++frameCount < elapsedFrames) {
            if (skipCount < maxBurst) {
                ++skipCount;
            }
            else {
                // After maxBurst skips, the count jumps to the clock, dropping the remaining lag.
                frameCount = elapsedFrames;
                skipCount = 0;
            }
        }
        else if (frameCount > elapsedFrames) {
            // For example, two frames ahead at 60 fps sleeps 33 ms.
            long sleepTime = ((frameCount - elapsedFrames) * 1000) / targetRate;
            if (sleepTime >= 20) {
                try { Thread.sleep(sleepTime); }
                catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            }
        }
        else {
            skipCount = 0;
        }
        return skipCount > 0;
    }
}

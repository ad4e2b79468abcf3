/*
 * Feeds the console an X and Y tilt taken from the accelerometer. It registers for readings only
 * between the emulator's onStart and onStop. Each reading is remapped from device axes to screen
 * axes using the current display rotation, scaled by the sensitivity and clamped, and it is sent
 * only when either axis changes. The last sent pair resets to zero on each start.
 */
package app.input;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorController;

public final class TiltSensorInput implements Detachable, SensitivityListener, EmulatorController.LifecycleListener, SensorEventListener
{
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Display display;
    private final EmulatorController emulator;
    private final Console console;
    /**
     * Scale from m/s² to console units. setSensitivity(5) gives the same 20.
     */
    private float sensitivity = 20.0F;
    private int lastX;
    private int lastY;

    public TiltSensorInput(final SensorManager i_sensorManager, final WindowManager windowManager, final EmulatorController i_emulator)
    {
        sensorManager = i_sensorManager;
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        display = windowManager.getDefaultDisplay();
        emulator = i_emulator;
        emulator.setLifecycleListener(this);
        console = emulator.getConsole();
    }

    @Override
    public void detach()
    {
        emulator.setLifecycleListener(null);
        sensorManager.unregisterListener(this);
    }

    @Override
    public void setSensitivity(final int value)
    {
        // Linear mapping: 0 gives 5, 5 gives 20, 10 gives 35.
        sensitivity = 5 + value * 3;
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy)
    {
    }

    @Override
    public void onSensorChanged(final SensorEvent event)
    {
        float valueX;
        float valueY;
        // Swaps and negates the device axes so tilt follows the screen as shown. Example: at 90
        // degrees rotation, a device y reading of 3 becomes an X of -3.
        switch (display.getOrientation())
        {
            case Surface.ROTATION_90:
                valueX = -event.values[1];
                valueY = -event.values[0];
                break;
            case Surface.ROTATION_180:
                valueX = -event.values[0];
                valueY = event.values[1];
                break;
            case Surface.ROTATION_270:
                valueX = event.values[1];
                valueY = event.values[0];
                break;
            // Covers ROTATION_0 and any other value, using the natural orientation's axes.
            default:
                valueX = event.values[0];
                valueY = -event.values[1];
                break;
        }
        final int newX = axisToTilt(valueX);
        final int newY = axisToTilt(valueY);
        // Both axes are sent together, so a change on either one updates the pair.
        if ((newX != lastX) || (newY != lastY))
        {
            console.setTiltValue(newX, newY);
            lastX = newX;
            lastY = newY;
        }
    }

    @Override
    public void onStart()
    {
        // Resets the last sent values, so after a restart any non-zero tilt is sent again.
        lastX = lastY = 0;
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onStop()
    {
        sensorManager.unregisterListener(this);
    }

    private int axisToTilt(final float value)
    {
        int result;
        // The cast truncates toward zero. Example at sensitivity 20: 2.05 gives 41, and 9.81 gives
        // 196, which is clamped to 150.
        result = (int)(value * sensitivity);
        if (result < -150)
            result = -150;
        else if (result > 150)
            result = 150;
        return result;
    }
}

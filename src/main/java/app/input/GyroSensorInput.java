/*
 * Feeds the emulated console a rotation value taken from the device gyroscope. It registers itself
 * as the emulator's lifecycle listener, so it listens to the sensor only between onStart and
 * onStop. Each reading is scaled by the sensitivity, clamped, and sent only when the value
 * changes. detach clears the lifecycle hook and stops sensor updates.
 */
package app.input;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorController;

public final class GyroSensorInput implements Detachable, SensitivityListener, EmulatorController.LifecycleListener, SensorEventListener
{
    private final SensorManager sensorManager;
    private final Sensor gyroSensor;
    private final EmulatorController emulator;
    private final Console console;
    /**
     * Scale factor from sensor reading to console units. setSensitivity(5) gives the same 80.
     */
    private float sensitivity = 80.0F;
    /**
     * Last value sent to the console, kept so unchanged readings are not sent again.
     */
    private int lastGyro;

    public GyroSensorInput(final SensorManager i_sensorManager, final EmulatorController i_emulator)
    {
        sensorManager = i_sensorManager;
        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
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
        // Maps the setting linearly: 0 gives 30, 5 gives 80, 10 gives 130.
        sensitivity = 30 + value * 10;
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy)
    {
    }

    @Override
    public void onSensorChanged(final SensorEvent event)
    {
        // values[2] is the rotation rate around the device z axis in rad/s, negated and scaled.
        // Example: 1.0 rad/s at sensitivity 80 gives -80, and 30 rad/s gives -2400, which is
        // clamped to -2048.
        int gyro = -(int)(event.values[2] * sensitivity);
        if (gyro > 2047)
            gyro = 2047;
        if (gyro < -2048)
            gyro = -2048;
        // Skips the console call when the clamped value matches the last one sent.
        if (lastGyro != gyro)
        {
            lastGyro = gyro;
            console.setGyroValue(gyro);
        }
    }

    @Override
    public void onStart()
    {
        // Game-rate updates while the emulator runs.
        sensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onStop()
    {
        // Stops sensor delivery while the emulator is stopped.
        sensorManager.unregisterListener(this);
    }
}

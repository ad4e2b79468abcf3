/*
 * Maps the device light sensor's lux reading to one of eleven console light-sensor values. It
 * registers for sensor updates only between the emulator's onStart and onStop. Each reading is
 * placed into a band by binary search over ascending lux thresholds, and that band's value is sent
 * every time.
 */
package app.input;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorController;

public final class SolarSensorInput implements Detachable, EmulatorController.LifecycleListener, SensorEventListener
{
    /**
     * One value per band, indexed 0 (below 300 lux) to 10 (at least 50000 lux). Brighter bands get
     * smaller values.
     */
    public static final int[] SOLAR_LEVELS = {232, 224, 219, 210, 200, 186, 170, 152, 130, 104, 80};
    /**
     * Ten ascending band edges that separate the eleven entries of SOLAR_LEVELS.
     */
    private static final float[] LUX_THRESHOLDS = {300.0f, 1000.0f, 2000.0f, 5000.0f, 8000.0f, 12000.0f, 16000.0f, 20000.0f, 30000.0f, 50000.0f};
    private final SensorManager sensorManager;
    private final Sensor lightSensor;
    private final EmulatorController emulator;
    private final Console console;

    public SolarSensorInput(final SensorManager i_sensorManager, final EmulatorController i_emulator)
    {
        this.sensorManager = i_sensorManager;
        this.lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        this.emulator = i_emulator;
        emulator.setLifecycleListener(this);
        this.console = emulator.getConsole();
    }

    @Override
    public void detach()
    {
        emulator.setLifecycleListener(null);
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy)
    {
    }

    @Override
    public void onSensorChanged(final SensorEvent event)
    {
        // Binary search for the brightness band of the measured lux value
        int startIdx = 0;
        int endIdx = LUX_THRESHOLDS.length - 1;
        // values[0] is the ambient light level in lux.
        final float val = event.values[0];
        while(startIdx <= endIdx)
        {
            // Example: 1500 lux. The midpoints 8000, 1000 and 2000 narrow the search, and it ends
            // with startIdx 2, giving 219.
            final int midIdx = (startIdx + endIdx) / 2;
            if (val < LUX_THRESHOLDS[midIdx])
                endIdx = midIdx - 1;
            else if (val > LUX_THRESHOLDS[midIdx])
                startIdx = midIdx + 1;
            else
            {
                // An exact threshold counts as the band above it, so 1000 lux lands in band 2, the
                // same band as 1500.
                startIdx = midIdx + 1;
                break;
            }
        }
        // startIdx always ends between 0 and 10, so it is a valid index into SOLAR_LEVELS.
        console.setSolarValue(SOLAR_LEVELS[startIdx]);
    }

    @Override
    public void onStart()
    {
        // Normal rate is enough for light, which changes slowly compared with motion.
        sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onStop()
    {
        sensorManager.unregisterListener(this);
    }
}

/*
 * Turns rotation-vector sensor events into azimuth, pitch and roll in degrees, and tracks
 * magnetic-field accuracy for readers on other threads. The sensor callbacks copy each value into
 * a one-slot queue. Two worker threads started by startUpdating take from those queues, update the
 * volatile fields and notify the delegate. stopUpdating unregisters the listener, empties the
 * queues and interrupts both workers, which then exit. Callers read results through the getters,
 * and hasOrientation tells whether any rotation event has been processed yet.
 */
package com.dorletro.pointme.sdk.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dorletro.pointme.sdk.api.dto.PNMLogsItem;
import com.dorletro.pointme.sdk.data.PNMLogsMessages;
import com.dorletro.pointme.sdk.scanner.PNMScannerError;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class PNMOrientationService implements SensorEventListener {

    //region Delegate
    public interface Delegate {
        /**
         * Both callbacks run on a worker thread, not the sensor thread; didUpdateDeviceOrientation
         * fires for orientation and accuracy updates alike.
         */
        default void didUpdateDeviceOrientation() {}
        default void motionManagerError(PNMScannerError error) {}
    }
    // endregion
    //region Properties

    private Context context;
    private SensorManager sensorManager;
    /**
     * Null when the device has no such sensor; startUpdating then logs an error entry and skips
     * registration.
     */
    private Sensor rotationVectorSensor;
    private Sensor magneticSensor;
    /**
     * orientation and rotationMatrix are scratch arrays written only by the sensor worker: angles
     * in radians, and a 3x3 row-major matrix.
     */
    private float[] orientation = new float[3];
    private float[] rotationMatrix = new float[9];
    /**
     * Volatile because the worker thread writes these and other threads read them through the
     * getters; azimuth is kept non-negative, while pitch and roll are signed degrees.
     */
    private volatile double azimuth;
    private volatile double pitch;
    private volatile double roll;
    private volatile boolean hasOrientation = false;
    /**
     * Last magnetic-field accuracy status, stored even when it is not one of the four logged
     * constants; 0 until the first report.
     */
    private volatile int accuracy;

    /**
     * Capacity 1 and fair, so put() in a sensor callback waits until the worker has taken the
     * previous event, and at most one item is pending. The sensor queue holds a copy of each
     * event's values, because the framework reuses the event object for later events.
     */
    private final BlockingQueue<float[]> sensorChangedQueue = new ArrayBlockingQueue<>(1, true);
    /**
     * Same one-slot fair queue, fed only by magnetic-field accuracy reports.
     */
    private final BlockingQueue<Integer> accuracyChangedQueue = new ArrayBlockingQueue<>(1, true);

    /**
     * Replaced on each startUpdating call; stopUpdating interrupts whichever threads are stored
     * here.
     */
    private Thread sensorThread;
    private Thread accuracyThread;

    private PNMLogs logsService;
    private Delegate delegate;
    //endregion
    //region Init
    public PNMOrientationService(Context context, Delegate delegate, PNMLogs logsService) {
        this.context = context;
        this.delegate = delegate;
        this.logsService = logsService;

        setupComponents();
    }
    //endregion
    //region SDK
    public boolean startUpdating() {
        if(rotationVectorSensor != null) {
            this.logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG, PNMLogsMessages.PNMOrientationServiceRotationVectorSuccess));

            sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            this.logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG, PNMLogsMessages.PNMOrientationServiceRotationVectorError));
        }

        if(magneticSensor != null) {
            this.logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG, PNMLogsMessages.PNMOrientationServiceMagneticSensorSuccess));

            sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            this.logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG, PNMLogsMessages.PNMOrientationServiceMagneticSensorError));
        }

        // The workers start even when neither sensor exists; they then wait on empty queues until
        // stopUpdating.
        startQueue();

        // Returns true whether or not any sensor was found.
        return true;
    }

    public void stopUpdating() {
        this.logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG, PNMLogsMessages.PNMOrientationServiceStoppedMessage));

        // Unregistering first stops new callbacks before stopQueue empties the queues.
        this.sensorManager.unregisterListener(this);

        stopQueue();
    }

    public double getAzimuth() {
        return azimuth;
    }

    public double getPitch() {
        return pitch;
    }

    public double getRoll() {
        return roll;
    }

    public boolean hasOrientation() {
        return hasOrientation;
    }

    public int getAccuracy() {
        return accuracy;
    }
    //endregion
    //region Private Methods
    private void setupComponents() {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.rotationVectorSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        this.magneticSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }
    //endregion
    //region SensorEventListener
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only rotation-vector events are queued; magnetic-field readings are ignored here, so
        // that sensor contributes only accuracy reports.
        if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            try {
                sensorChangedQueue.put(event.values.clone());
            } catch (InterruptedException e) {
                // If the callback thread is interrupted while waiting, that event is dropped.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if(sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            try {
                accuracyChangedQueue.put(accuracy);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    //endregion
    //region Queue
    private final Runnable sensorRunnable = () -> {
        while(true) {
            float[] sensorValues = null;
            try {
                // Blocks until an event arrives; an interrupt from stopQueue leaves sensorValues
                // null, which ends the loop below.
                sensorValues = sensorChangedQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(sensorValues == null) {
                return;
            }

            // Converts the vector to a rotation matrix, then the matrix to azimuth, pitch and roll
            // in radians.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, sensorValues);
            SensorManager.getOrientation(rotationMatrix, orientation);

            double azimuthDegrees = Math.toDegrees(orientation[0]);
            // getOrientation gives azimuth from -π to π; for example -π/2 becomes -90, then 270
            // degrees.
            if (azimuthDegrees < 0.0) {
                azimuthDegrees += 360;
            }
            azimuth = azimuthDegrees;
            pitch = Math.toDegrees(orientation[1]);
            roll = Math.toDegrees(orientation[2]);

            // Set after the three angles, so a reader that sees true also sees angles from at
            // least one event.
            hasOrientation = true;

            this.delegate.didUpdateDeviceOrientation();
        }
    };

    private final Runnable accuracyRunnable = () -> {
        while(true) {
            Integer sensorAccuracy = null;
            try {
                sensorAccuracy = accuracyChangedQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(sensorAccuracy == null) {
                return;
            }

            // Only the four standard status constants are logged; any other value is still stored
            // below.
            switch(sensorAccuracy) {
                case SensorManager.SENSOR_STATUS_UNRELIABLE:
                    this.logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG, String.format(PNMLogsMessages.PNMOrientationServiceAccuracyChanged, "unreliable")));
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                    this.logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG, String.format(PNMLogsMessages.PNMOrientationServiceAccuracyChanged, "low")));
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                    this.logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG, String.format(PNMLogsMessages.PNMOrientationServiceAccuracyChanged, "medium")));
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                    this.logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG, String.format(PNMLogsMessages.PNMOrientationServiceAccuracyChanged, "high")));
                    break;
            }

            this.accuracy = sensorAccuracy;

            // Accuracy changes reuse the orientation callback, so a delegate cannot tell the two
            // updates apart.
            this.delegate.didUpdateDeviceOrientation();
        }
    };

    private void startQueue() {
        this.sensorThread = new Thread(sensorRunnable);
        this.accuracyThread = new Thread(accuracyRunnable);

        this.sensorThread.start();
        this.accuracyThread.start();
    }

    private void stopQueue() {
        // Discards any value not yet taken. The interrupts then make a waiting take throw, and a
        // worker that is busy elsewhere meets the interrupt at its next take, so both loops
        // return.
        sensorChangedQueue.clear();
        accuracyChangedQueue.clear();

        if(this.sensorThread != null) {
            this.sensorThread.interrupt();
        }

        if (this.accuracyThread != null) {
            this.accuracyThread.interrupt();
        }
    }
    //endregion
}

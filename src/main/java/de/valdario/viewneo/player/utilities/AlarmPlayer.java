/*
 * Plays a looping-free siren sound on the alarm stream when the accelerometer listener reports an
 * action, as a single shared instance. The constructor raises the alarm stream to its maximum
 * volume and prepares the player with the bundled siren resource once. startListening registers
 * the accelerometer listener and makes this class its callback, so onAction starts playback.
 * stopListening pauses the sound, detaches the callback, resets the listener and unregisters it.
 */
package de.valdario.viewneo.player.utilities;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.listeners.AccelerometerListener;
import de.valdario.viewneo.player.models.cloud.Device;

public class AlarmPlayer implements AccelerometerListener.EventListener {

  private static AlarmPlayer mInstance;

  private static final String TAG = AlarmPlayer.class.getSimpleName();

  private final AccelerometerListener mAccelerometerListener;

  private final MediaPlayer mMediaPlayer;

  private final SensorManager mSensorManager;

  private boolean mIsListening;

  /**
   * The context is read only here, so volume and sound source are fixed at first use.
   */
  private AlarmPlayer(Context context) {
    super();

    mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    final AssetFileDescriptor fd = context.getResources().openRawResourceFd(R.raw.siren);

    //noinspection ConstantConditions
    audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
        audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

    mMediaPlayer = new MediaPlayer();
    // Any failure while loading or preparing is only printed, which leaves the player unprepared;
    // play then catches the resulting exception from start.
    try {
      mMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
          fd.getDeclaredLength());
      fd.close();
      mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
      mMediaPlayer.prepare();
    } catch (Exception e) {
      e.printStackTrace();
    }

    mAccelerometerListener = new AccelerometerListener();
  }

  @SuppressWarnings("unused")
  public static AlarmPlayer getInstance(Context context) {
    if (mInstance == null) {
      mInstance = new AlarmPlayer(context);
    }
    return mInstance;
  }

  @Override
  public void onAction() {
    play();
  }

  public void setUp(Device device) {
    mAccelerometerListener.setUp(device);
  }

  private void play() {
    // Skipping start while already playing keeps repeated onAction calls from restarting the
    // siren.
    if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
      try {
        mMediaPlayer.start();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void stop() {
    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
      try {
        // Pausing keeps the player prepared, so a later start resumes from the paused position.
        mMediaPlayer.pause();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void startListening() {
    mIsListening = true;

    final Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    mAccelerometerListener.setEventListener(this);
    mSensorManager.registerListener(mAccelerometerListener, accelerometer,
        SensorManager.SENSOR_DELAY_NORMAL);
  }

  public void stopListening() {
    // The sound is silenced and the callback cleared before unregistering, so no late sensor event
    // can restart playback.
    stop();

    mAccelerometerListener.setEventListener(null);
    mAccelerometerListener.resetInitialisation();
    mSensorManager.unregisterListener(mAccelerometerListener);

    mIsListening = false;
  }

  public boolean isListening() {
    return mIsListening;
  }
}

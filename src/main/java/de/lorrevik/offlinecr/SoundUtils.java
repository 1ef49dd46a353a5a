package de.lorrevik.offlinecr;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Some utilities to create simple sounds via the speaker.
 * Can be used to simulate the good old "beep".
 */
public class SoundUtils
{
  /** Default sample rate. */
  public static float SAMPLE_RATE = 8000f;
 
  public static void tone(int hz, int msecs) throws LineUnavailableException 
  {
    tone(hz, msecs, 1.0);
  }

  public static void tone(int hz, int msecs, double vol) throws LineUnavailableException
  {
    byte[] buf = new byte[1];
    AudioFormat af = new AudioFormat(SAMPLE_RATE, 8, 1, true, false);
    SourceDataLine sdl = AudioSystem.getSourceDataLine(af);
    sdl.open(af);
    sdl.start();
    // Assumes 8 samples per millisecond, i.e. 8000 Hz; changing SAMPLE_RATE alone changes the
    // duration.
    for (int i = 0; i < msecs*8; i++) 
    {
      double angle = i / (SAMPLE_RATE/hz) * 2.0 * Math.PI;
      // vol 1.0 gives a peak of 127, the signed 8-bit maximum.
      buf[0] = (byte)(Math.sin(angle) * 127.0  * vol);
      sdl.write(buf,0,1);
    }
    sdl.drain();
    sdl.stop();
    sdl.close();
  }
}

/*
 * Stand-in for the Processing Sound library's SoundFile and the audio device behind it, which no
 * registry here serves. It plays the file through javax.sound.sampled; where there is no audio
 * line or the format can't be decoded, it says so once on stderr and stays silent.
 */
package processing.sound;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import processing.core.PApplet;

public class SoundFile {

	Clip clip;

	public SoundFile(PApplet parent, String path) {
		try (InputStream in = parent.createInput(path)) {
			Clip c = AudioSystem.getClip();
			c.open(AudioSystem.getAudioInputStream(new BufferedInputStream(in)));
			clip = c;
		} catch (Exception e) {
			System.err.println("SoundFile: " + path + " stays silent (" + e + ")");
		}
	}

	public void play() {
		if (clip == null) return;
		clip.setFramePosition(0);
		clip.start();
	}

	public void loop() {
		if (clip != null) clip.loop(Clip.LOOP_CONTINUOUSLY);
	}

	public void stop() {
		if (clip != null) clip.stop();
	}
}

// Stand-in for the phone's Nokia UI API: the tone player. Each play and stop prints a line.
package com.nokia.mid.sound;

public class Sound {
	private byte[] data;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
	}

	public void play(int loop) {
		System.out.println("Sound: play " + data.length + " bytes, loop " + loop);
	}

	public void stop() {
		System.out.println("Sound: stop");
	}
}

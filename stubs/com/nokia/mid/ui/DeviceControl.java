// Stand-in for the phone's Nokia UI API: the lights and the vibrator. A vibration prints a line.
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int light, int level) {
	}

	public static void startVibra(int frequency, long duration) {
		System.out.println("DeviceControl: vibrate " + duration + " ms");
	}
}

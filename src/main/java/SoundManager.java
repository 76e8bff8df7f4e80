/*
 * Holds sound, vibration and light settings in static fields and plays clips cut from one resource
 * file. Constructing the object sizes the clip table and loads or creates the GameEffect store,
 * whose records 1 and 2 hold the sound and vibration flags. That construction must happen before
 * any static play or stop call. Clips load on first play and stay cached until stopSound discards
 * them.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

public final class SoundManager
{
    private static boolean      soundEnabled = true;
    private static boolean      vibrationEnabled = true;
    private static boolean      lightsEnabled = true;
    private static Sound[]      sounds;
    private static int          currentSound;

    protected SoundManager(short count)
    {
        sounds = new Sound[count];
        loadSettings();
    }

    private static void loadSound(int index)
    {
        try
        {
            DataInputStream stream;
            // /sound.dat starts with a clip count n, followed by n + 1 int offsets. Clip i spans
            // from offsets[i] up to offsets[i + 1].
            int[] offsets = new int[(stream = SaveStorage.openResource("/sound.dat")).readInt() + 1];

            for (int i = 0; i < offsets.length; i++)
            {
                offsets[i] = stream.readInt();
            }

            byte[] data = new byte[offsets[index + 1] - offsets[index]];
            // The skip happens after the table has been read, so offsets count from its end. For
            // example, offsets 0, 100 and 250 make clip 1 a 150-byte read after skipping 100
            // bytes.
            stream.skip(offsets[index]);
            stream.read(data);
            sounds[index] = new Sound(data, 1);
            sounds[index].init(data, 1);
            stream.close();
            return;
        }
        catch (Exception e)
        {
        }
    }

    public static final void playSound(int id, boolean loop)
    {
        if (soundEnabled)
        {
            try
            {
                // A failed load leaves the slot null. The play call then throws and the exception
                // is swallowed, so nothing plays.
                if (sounds[id] == null)
                {
                    loadSound(id);
                }

                if (loop)
                {
                    sounds[id].play(0);
                }
                else
                {
                    sounds[id].play(1);
                }

                // Only the last played id is remembered, and stopSound ignores any other id.
                currentSound = id;
            }
            catch (Exception e) { }
        }
    }

    public static final void stopSound(int index)
    {
        if (currentSound == index && sounds[index] != null)
        {
            sounds[index].stop();
            // Dropping the clip means the next playSound reloads it from the resource.
            sounds[index] = null;
        }
    }

    public static final void stopAllSounds()
    {
        for (int i = 0; i < sounds.length; i++)
        {
            if (sounds[i] != null)
            {
                sounds[i].stop();
            }
        }
    }

    public static final void vibrate()
    {
        if (vibrationEnabled)
        {
            try
            {
                DeviceControl.startVibra(100, 200L);
            }
            catch (Exception e) { }
        }
    }

    public static final void flashLights()
    {
        if (lightsEnabled)
        {
            DeviceControl.setLights(0, 100);
        }
    }

    private static void loadSettings()
    {
        if (SaveStorage.exists("GameEffect"))
        {
            byte[] soundData = SaveStorage.readRecord("GameEffect", 1);
            byte[] vibrationData = SaveStorage.readRecord("GameEffect", 2);
            // A failed read returns {-1}, which counts as enabled. Each setter also writes its
            // value back to its record.
            setSoundEnabled(soundData[0] != 0);
            setVibrationEnabled(vibrationData[0] != 0);
        }
        else
        {
            SaveStorage.createStore("GameEffect");
            // Record 1 holds sound and record 2 holds vibration, and both start enabled.
            SaveStorage.addRecord("GameEffect", new byte[] {1});
            SaveStorage.addRecord("GameEffect", new byte[] {1});
        }
    }

    public static final boolean isSoundEnabled()
    {
        return soundEnabled;
    }

    public static final void setSoundEnabled(boolean enabled)
    {
        SaveStorage.writeRecord("GameEffect", 1, new byte[] {(byte) (enabled ? 1 : 0)});
        soundEnabled = enabled;

        if (!enabled)
        {
            stopSound(currentSound);
        }
    }

    public static final boolean isVibrationEnabled()
    {
        return vibrationEnabled;
    }

    public static final void setVibrationEnabled(boolean enabled)
    {
        SaveStorage.writeRecord("GameEffect", 2, new byte[] {(byte) (enabled ? 1 : 0)});
        vibrationEnabled = enabled;
    }
}

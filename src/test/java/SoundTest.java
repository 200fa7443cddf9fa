import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** Sounds: an effect asked to loop reaches the player thread as a looping request */
public class SoundTest {

    @Test
    public void aLoopingEffectIsRequestedAsLooping() throws Exception {
        Engine.loadSounds(127);
        // Bit 4 is the sound option that SettingsTest turns off.
        GameEngine.flags |= 4;
        Engine.playEffect(10, true);
        // requestedSound is private, so reflection reads it.
        Field requested = Engine.class.getDeclaredField("requestedSound");
        requested.setAccessible(true);
        // playMusic reads -1 - index as that sound looping
        assertEquals(-1 - 10, requested.getInt(null));
    }
}

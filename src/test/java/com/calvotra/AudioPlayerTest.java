/*
 * Renders a 44100-sample 440 Hz tone through AudioPlayer, one setting at a time, and checks the
 * samples that come out. The effect data read by EffectParser is checked as well. Before each
 * test, storage is cleared and the tone is written as a WAV. render loads that file, applies the
 * setting, saves to rendered.wav in the same folder and reads the samples back. Pitch and rate are
 * checked through frequency, which counts zero crossings and so allows a tolerance in Hz.
 */
package com.calvotra;

import static com.calvotra.AppTestSupport.folder;
import static com.calvotra.AppTestSupport.readWav;
import static com.calvotra.AppTestSupport.sine;
import static com.calvotra.AppTestSupport.writeWav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvotra.data.EffectParser;
import com.calvotra.models.EffectItem;
import com.calvotra.player.AudioPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

/** The rules the effects rest on: what each setting does to the rendered sound, and the effects data. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    /**
     * The source every render starts from; at the 44100 Hz rate that frequency assumes, this is
     * one second.
     */
    private final short[] tone = sine(440, 44100);
    private File source;

    @Before
    public void writeTone() throws IOException {
        AppTestSupport.freshStorage();
        source = writeWav("tone.wav", tone);
    }

    /**
     * load must succeed before any setter is applied, and each call overwrites the same
     * rendered.wav, so results must be read before the next render.
     */
    private short[] render(Consumer<AudioPlayer> settings) throws IOException {
        AudioPlayer player = new AudioPlayer(source.getPath());
        assertTrue(player.load());
        settings.accept(player);
        File rendered = new File(folder(), "rendered.wav");
        player.saveTo(rendered.getPath());
        return readWav(rendered);
    }

    /** Hz, from the zero crossings of the middle half. */
    private static double frequency(short[] sound) {
        // For the 44100-sample tone this measures from 11025 to 33075, which is 22050 samples or
        // half a second, skipping both ends.
        int from = sound.length / 4, to = sound.length * 3 / 4, crossings = 0;
        for (int i = from + 1; i < to; i++) {
            // A sign change is one crossing, and a zero sample counts as non-negative; a 440 Hz
            // sine crosses 880 times a second, so 440 crossings in half a second give 440 / 2 /
            // 0.5 = 440 Hz.
            if ((sound[i - 1] < 0) != (sound[i] < 0)) {
                crossings++;
            }
        }
        return crossings / 2.0 / ((to - from) / 44100.0);
    }

    @Test
    public void reverseRendersTheSourceBackwards() throws IOException {
        short[] reversed = render(player -> player.setReverse(true));
        assertEquals(tone.length, reversed.length);
        for (int i = 0; i < tone.length; i++) {
            assertEquals(tone[tone.length - 1 - i], reversed[i]);
        }
    }

    @Test
    public void pitchMovesTheFrequencyBySemitonesAndKeepsTheLength() throws IOException {
        short[] fifthUp = render(player -> player.setPitch(7));
        // Seven semitones up is 440 × 2^(7/12) ≈ 659.3 Hz, while the length must stay within 2
        // samples of the source.
        assertEquals(tone.length, fifthUp.length, 2);
        assertEquals(440 * Math.pow(2, 7 / 12.0), frequency(fifthUp), 10);
    }

    @Test
    public void rateMovesFrequencyAndLengthTogether() throws IOException {
        short[] fast = render(player -> player.setRate(2));
        // Doubling the rate halves the length, 22050 samples, and doubles the frequency to 880 Hz;
        // this only holds if the output keeps the 44100 Hz rate that frequency assumes.
        assertEquals(tone.length / 2, fast.length, 1);
        assertEquals(880, frequency(fast), 10);
    }

    @Test
    public void echoAndReverbGoOnAfterTheVoiceEnds() throws IOException {
        for (Consumer<AudioPlayer> setting : List.<Consumer<AudioPlayer>>of(p -> p.setEcho(0.5f), p -> p.setReverb(0.7f))) {
            short[] sound = render(setting);
            // The tail must run more than half a second, 22050 samples, past the source's end.
            assertTrue(sound.length > tone.length + 22050);
            int loudest = 0;
            // The window starts 4410 samples (0.1 s) after the tone ends and runs to half a second
            // after it, where only the effect's tail can sound.
            for (int i = tone.length + 4410; i < tone.length + 22050; i++) {
                loudest = Math.max(loudest, Math.abs(sound[i]));
            }
            assertTrue(loudest > 500);
        }
    }

    @Test
    public void loadRefusesMissingAndNonWavFiles() throws IOException {
        assertFalse(new AudioPlayer(new File(folder(), "missing.wav").getPath()).load());
        File text = new File(folder(), "notes.wav");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("not a sound at all");
        }
        assertFalse(new AudioPlayer(text.getPath()).load());
    }

    @Test
    public void parserGivesAnEmptyListForMissingOrBadDataAndNeutralDefaults() {
        // Null, empty, an object instead of an array, an entry without a name, and a non-object
        // element each give an empty list rather than a partial one; the input string is the
        // assertion's message.
        for (String bad : new String[]{null, "", "{\"name\": \"x\"}", "[{\"pitch\": 3}]", "[{\"name\": \"x\"}, 4]"}) {
            assertEquals(bad, 0, EffectParser.parseEffects(bad).size());
        }
        EffectItem plain = EffectParser.parseEffects("[{\"name\": \"Plain\"}]").get(0);
        assertEquals("Plain", plain.getName());
        assertFalse(plain.isReverse());
        assertEquals(1, plain.getRate(), 0);
        // Apart from the name, an entry gets neutral defaults: not reversed, rate 1, and pitch,
        // echo, reverb, flanger and equalizer summing to 0.
        assertEquals(0, plain.getPitch() + plain.getEcho() + plain.getReverb() + plain.getFlanger() + plain.getEqualizer(), 0);
    }
}

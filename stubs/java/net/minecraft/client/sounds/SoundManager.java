// Stand-in for Minecraft (not the real game): the client sound manager; it records what was played.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    public final List<String> played = new ArrayList<>();

    public void play(SoundEvent sound, SoundSource source, double x, double y, double z, float volume, float pitch) {
        played.add(String.format(Locale.ROOT, "%s %s at (%.2f, %.2f, %.2f) vol %.2f pitch %.2f",
                sound, source.name().toLowerCase(Locale.ROOT), x, y, z, volume, pitch));
    }
}

// Stand-in for Minecraft (not the real game): the client singleton the mod reads its level, player and renderers from.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.sounds.SoundManager;

/**
 * This stub creates its single instance eagerly when the class loads, while the game builds its
 * instance at startup from its launch arguments.
 */
public class Minecraft {
    private static Minecraft instance = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Options options = new Options();
    private final DeltaTracker timer = new DeltaTracker();
    /**
     * The window size is fixed here, while the game's window takes its size from the display and
     * the player's settings.
     */
    private final Window window = new Window(1280, 720);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final SoundManager soundManager = new SoundManager();
    public boolean paused;

    public static Minecraft getInstance() { return instance; }

    public boolean isPaused() { return paused; }

    public DeltaTracker getTimer() { return timer; }

    public Window getWindow() { return window; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public ItemRenderer getItemRenderer() { return itemRenderer; }

    public SoundManager getSoundManager() { return soundManager; }
}

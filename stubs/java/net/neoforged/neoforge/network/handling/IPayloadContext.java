// Stand-in for NeoForge (not the real loader): context handed to a payload handler.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** Runs the task on the receiving side's main thread. */
    void enqueueWork(Runnable task);

    /** The player on the receiving side's end of the connection (the sender, for serverbound payloads). */
    Player player();
}

package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.taczeject.client.debris.DebrisManager;
import com.brarira.taczeject.network.MagazineReleasePayload;
import com.brarira.taczeject.physics.BodyShape;
import com.brarira.taczeject.physics.Material;
import com.brarira.taczeject.physics.RigidBody;
import com.brarira.taczeject.server.MagazineDropHandler;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The rules the mod rests on: the release payload's wire form and validation, the debris action queue, and rigid-body settling. */
class ModRulesTest {

    @Test
    void releasePayloadRoundTripsIn64Bytes() {
        MagazineReleasePayload sent = new MagazineReleasePayload(new Vec3(1.25, 64.5, -3.75), new Vec3(0.5, -0.25, 0),
                new Quaternionf(0, 0.6f, 0, 0.8f), new Vector3f(0.1f, 0.2f, 0.3f));
        FriendlyByteBuf buf = new FriendlyByteBuf();
        MagazineReleasePayload.CODEC.encode(buf, sent);
        assertEquals(64, buf.readableBytes());
        assertEquals(sent.toString(), MagazineReleasePayload.CODEC.decode(buf).toString());
    }

    @Test
    void actionScheduledNowFromAnActionRunsOnTheNextTick() {
        Minecraft.getInstance().level = new ClientLevel();
        int[] ran = new int[1];
        DebrisManager.schedule(0, () -> DebrisManager.schedule(0, () -> ran[0]++));
        DebrisManager.tick();
        assertEquals(0, ran[0]);
        DebrisManager.tick();
        assertEquals(1, ran[0]);
        Minecraft.getInstance().level = null;
    }

    @Test
    void clientReleaseIsValidatedAndClamped() throws Exception {
        ServerPlayer player = new ServerPlayer(new ServerLevel());
        player.setPos(0, 64, 0);
        Vec3 near = player.getEyePosition();
        Quaternionf turn = new Quaternionf(0, 0, 0, 2);
        Field field = MagazineDropHandler.class.getDeclaredField("RELEASES");
        field.setAccessible(true);
        Map<?, ?> releases = (Map<?, ?>) field.get(null);
        releases.clear();

        MagazineDropHandler.onClientRelease(player, near.add(5, 0, 0), Vec3.ZERO, turn, new Vector3f());
        MagazineDropHandler.onClientRelease(player, near, new Vec3(Double.NaN, 0, 0), turn, new Vector3f());
        MagazineDropHandler.onClientRelease(player, near, Vec3.ZERO, new Quaternionf(0, 0, 0, 0), new Vector3f());
        assertTrue(releases.isEmpty());

        MagazineDropHandler.onClientRelease(player, near, new Vec3(0, 0, 1.2), turn, new Vector3f(0, 3, 0));
        Object release = releases.get(player.getUUID());
        assertEquals(0.6, ((Vec3) component(release, "velocity")).z, 1e-9);
        assertEquals(1f, ((Quaternionf) component(release, "rotation")).w, 1e-6f);
        assertEquals(1f, ((Vector3f) component(release, "spin")).y, 1e-6f);
        releases.clear();
    }

    private static Object component(Object record, String name) throws Exception {
        var accessor = record.getClass().getDeclaredMethod(name);
        accessor.setAccessible(true);
        return accessor.invoke(record);
    }

    /** A stone floor whose top is y = 0, with fluid above it when wet. */
    private static RigidBody.World floor(boolean wet) {
        return new RigidBody.World() {
            @Override
            public void collect(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, RigidBody.Scratch s) {
                for (int x = minX; x <= maxX; x++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        if (minY <= -1) s.addBox(x, -1, z, x + 1, 0, z + 1);
                    }
                }
            }

            @Override
            public boolean isFluid(int x, int y, int z) {
                return wet && y >= 0;
            }
        };
    }

    @Test
    void bodyFallsBouncesAndSleepsOnTheFloorAndSinksSlowlyInFluid() {
        RigidBody dry = new RigidBody(BodyShape.box(0.1f, 0.05f, 0.2f), Material.MAGAZINE);
        RigidBody wet = new RigidBody(BodyShape.box(0.1f, 0.05f, 0.2f), Material.MAGAZINE);
        dry.pos.set(0.5, 2, 0.5);
        wet.pos.set(0.5, 2, 0.5);
        RigidBody.World air = floor(false), water = floor(true);
        float impact = 0;
        for (int i = 1; i <= 210; i++) {
            dry.tick(air);
            wet.tick(water);
            impact = Math.max(impact, dry.lastImpact());
            if (i == 10) assertTrue(wet.pos.y > dry.pos.y + 0.5, "fluid slows the fall: " + wet.pos.y + " vs " + dry.pos.y);
        }
        assertTrue(impact > 0.08f, "landing is an impact: " + impact);
        assertTrue(dry.isSleeping() && dry.isGrounded());
        assertEquals(0.05, dry.pos.y, 0.02);
        assertTrue(wet.isSleeping());
        assertFalse(wet.pos.y < 0);
    }
}

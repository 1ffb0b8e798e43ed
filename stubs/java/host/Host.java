// Example host (stand-in for the NeoForge loader and the Minecraft client and server; not the real game): loads the
// mod the way the loader would, builds a small world with a TaCZ stand-in gun and runs it from typed commands.
// host.launch.Launch applies the mod's mixins and then calls run here.
package host;

import com.brarira.taczeject.TaczEject;
import com.brarira.taczeject.client.debris.DebrisManager;
import com.brarira.taczeject.client.ReloadCapture;
import com.brarira.taczeject.entity.DroppedMagazineEntity;
import com.brarira.taczeject.physics.RigidBody;
import com.brarira.taczeject.compat.TaczMagazinesCompat;
import com.brarira.taczmagazines.capability.GunMagazineCapability;
import com.brarira.taczmagazines.item.MagazineItem;
import com.brarira.taczmagazines.magazine.MagazineFamily;
import com.brarira.taczmagazines.magazine.MagazineFamilySystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.example.taczmeshloader.client.MeshAmmoModel;
import com.example.taczmeshloader.client.MeshGunModel;
import com.example.taczmeshloader.core.PolyMesh;
import com.example.taczmeshloader.core.PolyMeshModel;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.client.animation.AnimationChannelContent;
import com.tacz.guns.api.client.animation.AnimationController;
import com.tacz.guns.api.client.animation.ObjectAnimation;
import com.tacz.guns.api.client.animation.ObjectAnimationChannel;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ReloadState;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.api.event.common.GunReloadEvent;
import com.tacz.guns.client.model.BedrockAmmoModel;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.index.ClientAmmoIndex;
import com.tacz.guns.client.resource.index.ClientGunIndex;
import com.tacz.guns.client.renderer.external.ExternalShellRenderer;
import com.tacz.guns.client.resource.pojo.display.gun.ShellEjection;
import com.tacz.guns.item.ModernKineticGunItem;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.Bolt;
import com.tacz.guns.resource.pojo.data.gun.FeedType;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.tacz.guns.resource.pojo.data.gun.ReloadData;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class Host {
    private static final String USAGE = "usage: fire | reload | other fire | other reload | tick N | render | status"
            + " | config KEY VALUE | gun rifle|bolt|revolver|mesh | view first|third | tp X Y Z YAW [PITCH] | save | logout | quit";
    private static final ResourceLocation AMMO = ResourceLocation.fromNamespaceAndPath("tacz", "556x45");

    private final PrintStream out;
    private final ModContainer container = new ModContainer(TaczEject.MOD_ID);
    private final ServerLevel server = new ServerLevel();
    private final ClientLevel client = new ClientLevel();
    private final ServerPlayer serverPlayer = new ServerPlayer(server);
    private final LocalPlayer player = new LocalPlayer(client);
    private final Map<Entity, Entity> tracked = new HashMap<>();
    private final Queue<Runnable> serverQueue = new ArrayDeque<>();
    private LivingEntity otherServer;
    private LivingEntity otherClient;
    private final Map<String, Gun> guns = new LinkedHashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private Gun gun;
    private BedrockAmmoModel shell;
    private boolean magazines;
    private ItemDisplayContext view = ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
    private int boltTicks;
    private ModernKineticGunItem gunItem;
    private MagazineItem magazineItem;
    private int reloadTicks = -1;
    private LivingEntity reloading;
    private long lastFrameNs = System.nanoTime();
    private int vertices;

    /** A TaCZ stand-in gun the host can hand out: its id, data, display and external (third-person) shells. */
    private record Gun(ResourceLocation id, GunData data, GunDisplayInstance display, ExternalShellRenderer external) {
    }

    private Host(PrintStream out) {
        this.out = out;
    }

    public static void run(String[] args, BufferedReader in, PrintStream out) throws Exception {
        new Host(out).start(args).loop(in);
    }

    private Host start(String[] args) {
        magazines = !List.of(args).contains("--no-magazines");
        ModList.setLoaded(magazines ? List.of("tacz", "taczmagazines") : List.of("tacz"));
        FMLEnvironment.dist = Dist.CLIENT;
        IEventBus modBus = BusBuilder.builder().build();
        new TaczEject(modBus, container);
        // Only the entity type registry gets a RegisterEvent here, where the loader posts one for
        // every registry.
        modBus.post(new RegisterEvent(Registries.ENTITY_TYPE));
        modBus.post(new RegisterPayloadHandlersEvent());
        var providers = modBus.post(new EntityRenderersEvent.RegisterRenderers()).getRenderers();
        providers.forEach((type, provider) -> renderers.put(type, provider.create(new EntityRendererProvider.Context())));
        out.println("loaded " + TaczEject.MOD_ID + ": configs " + container.getConfigs().keySet() + ", renderers "
                + renderers.size() + ", taczmagazines " + (TaczMagazinesCompat.isLoaded() ? "present" : "absent"));

        for (Level level : List.of(server, client)) {
            for (int x = -8; x <= 8; x++) {
                for (int z = -8; z <= 8; z++) {
                    level.setBlock(new BlockPos(x, 63, z), BlockState.STONE);
                }
            }
            level.setBlock(new BlockPos(2, 64, 0), BlockState.SLAB);
            level.setBlock(new BlockPos(-2, 64, 0), BlockState.WATER);
        }
        Minecraft mc = Minecraft.getInstance();
        mc.level = client;
        mc.player = player;
        server.setTracker(this::track);
        ReloadCapture.trace = msg -> out.println("trace " + msg);
        PacketDistributor.setServerConnection(serverPlayer, serverQueue::add);

        gunItem = new ModernKineticGunItem(ResourceLocation.fromNamespaceAndPath("tacz", "modern_kinetic_gun"));
        magazineItem = new MagazineItem(ResourceLocation.fromNamespaceAndPath("taczmagazines", "rifle_magazine"));
        shell = new BedrockAmmoModel(new BedrockPart("shell")
                .addCube(new BedrockCubeBox(0, 0, -0.5f, 22, -0.5f, 1, 2, 1, 0, false, 16, 16)));
        TimelessAPI.registerAmmo(AMMO, new ClientAmmoIndex(shell, ResourceLocation.parse("tacz:textures/shell.png")));
        // A rifle with a magazine and a shell bone; a bolt-action with an internal magazine (no magazine bone); a
        // revolver (a cylinder, no shell ejection); a mesh-loader rifle whose magazine and shell are polygon meshes.
        addGun("rifle", new GunData(AMMO, 30, Bolt.CLOSED_BOLT, 0f, new ReloadData(FeedType.MAGAZINE)),
                new BedrockGunModel(rifleBones()), true, true);
        BedrockPart bolt = new BedrockPart("gun").addCube(new BedrockCubeBox(0, 0, -1, 0, -8, 2, 3, 20, 0, false, 64, 64));
        bolt.addChild(new BedrockPart("shell").setPos(1, 2, 0));
        addGun("bolt", new GunData(AMMO, 5, Bolt.MANUAL_ACTION, 1f, new ReloadData(FeedType.MAGAZINE)),
                new BedrockGunModel(bolt), true, true);
        BedrockPart revolver = new BedrockPart("gun").addCube(new BedrockCubeBox(0, 0, -1, 0, -4, 2, 3, 8, 0, false, 64, 64));
        revolver.addChild(new BedrockPart("cylinder").setPos(0, 1, 0)
                .addCube(new BedrockCubeBox(0, 0, -1.5f, -1, -1, 3, 3, 3, 0, false, 64, 64)));
        addGun("revolver", new GunData(AMMO, 6, Bolt.CLOSED_BOLT, 0f, new ReloadData(FeedType.MANUAL)),
                new BedrockGunModel(revolver), false, false);
        MeshGunModel mesh = new MeshGunModel(new PolyMeshModel().add("magazine", PolyMesh.box(-1, -6, -3, 1, 0, 3)));
        mesh.addRoot(rifleBones());
        addGun("mesh", new GunData(AMMO, 30, Bolt.CLOSED_BOLT, 0f, new ReloadData(FeedType.MAGAZINE)), mesh, true, false);
        MeshAmmoModel meshShell = new MeshAmmoModel(new PolyMeshModel().add("shell", PolyMesh.box(-0.5f, 22, -0.5f, 0.5f, 24, 0.5f)));
        meshShell.addRoot(new BedrockPart("shell"));
        guns.get("mesh").display().setShell(meshShell, ResourceLocation.parse("tacz:textures/shell.png"));
        gun = guns.get("rifle");

        serverPlayer.moveTo(0, 64, 0, 0, 0);
        player.moveTo(0, 64, 0, 0, 0);
        serverPlayer.setMainHandItem(gunStack());
        player.setMainHandItem(gunStack());
        serverPlayer.getInventory().add(magazineItem.create(AMMO, 30));
        otherServer = new LivingEntity(EntityType.ZOMBIE, server);
        otherServer.moveTo(3, 64, 3, 180, 0);
        otherServer.setMainHandItem(gunStack());
        server.addFreshEntity(otherServer);
        otherClient = (LivingEntity) tracked.get(otherServer);
        otherClient.setMainHandItem(gunStack());
        render();
        out.println(USAGE);
        return this;
    }

    private static BedrockPart rifleBones() {
        BedrockPart root = new BedrockPart("root");
        BedrockPart gun = new BedrockPart("gun");
        gun.addCube(new BedrockCubeBox(0, 0, -1, 0, -8, 2, 3, 16, 0, false, 64, 64));
        gun.addChild(new BedrockPart("magazine").setPos(0, 0, -2)
                .addCube(new BedrockCubeBox(0, 0, -1, -6, -3, 2, 6, 2, 0, false, 64, 64)));
        gun.addChild(new BedrockPart("shell").setPos(1, 2, 0));
        return root.addChild(gun);
    }

    private void addGun(String name, GunData data, BedrockGunModel model, boolean ejects, boolean family) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tacz", name);
        AnimationController controller = new AnimationController(List.of(reload("reload_empty"), reload("reload_tactical")));
        GunDisplayInstance d = new GunDisplayInstance(model, ResourceLocation.parse("tacz:textures/" + name + ".png"), controller)
                .setShellEjection(ejects ? new ShellEjection(new Vector3f(2, 1, 0), new Vector3f(0.5f, 0.5f, 0.5f),
                        new Vector3f(0, 360, 0), 1f) : null);
        d.setShell(shell, ResourceLocation.parse("tacz:textures/shell.png"));
        TimelessAPI.registerGun(id, new CommonGunIndex(data), new ClientGunIndex(data), d);
        if (family && magazines) {
            MagazineFamilySystem.register(new MagazineFamily(magazineItem), id);
        }
        guns.put(name, new Gun(id, data, d, new ExternalShellRenderer(d)));
    }

    private static ObjectAnimation reload(String name) {
        float[] times = {0f, 0.3f, 0.6f, 1.2f, 1.8f};
        float[][] down = {{0, 0, 0}, {0, -0.1f, 0}, {0, -0.6f, 0}, {0, -0.6f, 0}, {0, 0, 0}};
        return new ObjectAnimation(name).addChannel(new ObjectAnimationChannel(
                ObjectAnimationChannel.ChannelType.TRANSLATION, "magazine", new AnimationChannelContent(times, down)));
    }

    private ItemStack gunStack() {
        ItemStack stack = new ItemStack(gunItem);
        gunItem.setGunId(stack, gun.id());
        gunItem.setCurrentAmmoCount(stack, gun.data().getAmmoAmount());
        new GunMagazineCapability(stack).setStoredMagazine(magazineItem.create(AMMO, 0));
        return stack;
    }

    /** Server to client entity sync: a client copy for each new server entity. */
    private void track(Entity e) {
        // Every living entity's client copy is a zombie, whatever its server type, where the game
        // builds the client copy from the spawn packet with the server entity's own type.
        Entity copy = e instanceof LivingEntity ? new LivingEntity(EntityType.ZOMBIE, client) : e.getType().create(client);
        copy.setId(e.getId());
        copy.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
        // Dropped magazines carry their saved NBT over to the client copy, which the game's spawn
        // packet does not send.
        if (e instanceof DroppedMagazineEntity m) {
            net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
            m.saveWithoutId(tag);
            copy.load(tag);
        }
        copy.getEntityData().assignValues(e.getEntityData().packDirty());
        client.addEntity(copy);
        tracked.put(e, copy);
    }

    private void loop(BufferedReader in) throws Exception {
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            try {
                switch (w[0]) {
                    case "fire" -> fire(player, serverPlayer);
                    case "reload" -> reload(player, serverPlayer);
                    case "other" -> {
                        if (w.length > 1 && w[1].equals("fire")) fire(otherClient, otherServer);
                        else if (w.length > 1 && w[1].equals("reload")) reload(otherClient, otherServer);
                        else out.println(USAGE);
                    }
                    case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                    case "render" -> render();
                    case "status" -> status();
                    case "config" -> config(w);
                    case "gun" -> {
                        if (w.length > 1 && guns.containsKey(w[1])) {
                            gun = guns.get(w[1]);
                            for (LivingEntity e : List.of(player, serverPlayer, otherClient, otherServer)) e.setMainHandItem(gunStack());
                            out.println("holding " + w[1] + ": ammo " + gun.data().getAmmoAmount());
                        } else out.println(USAGE);
                    }
                    case "view" -> {
                        view = w.length > 1 && w[1].equals("third") ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                                : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
                        out.println("view " + view);
                    }
                    case "tp" -> {
                        double x = Double.parseDouble(w[1]), y = Double.parseDouble(w[2]), z = Double.parseDouble(w[3]);
                        float yaw = Float.parseFloat(w[4]), pitch = w.length > 5 ? Float.parseFloat(w[5]) : 0;
                        serverPlayer.moveTo(x, y, z, yaw, pitch);
                        player.moveTo(x, y, z, yaw, pitch);
                        out.println("player at " + x + " " + y + " " + z + " yaw " + yaw + " pitch " + pitch);
                    }
                    case "save" -> save();
                    case "logout" -> {
                        // Only the event is posted; the level, the players and the entities stay
                        // as they were, unlike a real logout.
                        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
                        out.println("logged out: debris " + DebrisManager.count());
                    }
                    case "quit" -> {
                        return;
                    }
                    case "" -> {
                    }
                    default -> out.println(USAGE);
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                out.println(USAGE);
            }
        }
    }

    private void fire(LivingEntity clientShooter, LivingEntity serverShooter) {
        ItemStack held = serverShooter.getMainHandItem();
        int ammo = gunItem.getCurrentAmmoCount(held);
        if (ammo <= 0) {
            out.println("click: empty");
            return;
        }
        // The shot's ammo change is written to both the server and client stacks at once, where in
        // the game the server's stack change reaches the client through inventory sync.
        gunItem.setCurrentAmmoCount(held, ammo - 1);
        gunItem.setCurrentAmmoCount(clientShooter.getMainHandItem(), ammo - 1);
        NeoForge.EVENT_BUS.post(new GunFireEvent(serverShooter, held, LogicalSide.SERVER));
        NeoForge.EVENT_BUS.post(new GunFireEvent(clientShooter, clientShooter.getMainHandItem(), LogicalSide.CLIENT));
        boolean bolt = gun.data().getBolt() == Bolt.MANUAL_ACTION;
        if (clientShooter == player && bolt) {
            // The bolt cycles after the shot; TaCZ's display pops the casing only from its bolt animation.
            boltTicks = Math.round(gun.data().getBoltActionTime() * 20);
            IClientPlayerGunOperator.setBolting(player, true);
        } else if (clientShooter == player) {
            gun.display().popShell(0);
        } else if (!bolt && gun.display().getShellEjection() != null) {
            gun.external().addShell(clientShooter.getId(), new Vector3f(-2, 1, 0));
        }
        out.println("fired: ammo " + (ammo - 1));
    }

    private void reload(LivingEntity clientShooter, LivingEntity serverShooter) {
        boolean empty = gunItem.getCurrentAmmoCount(serverShooter.getMainHandItem()) <= 0;
        ReloadState.StateType feeding = empty ? ReloadState.StateType.EMPTY_RELOAD_FEEDING
                : ReloadState.StateType.TACTICAL_RELOAD_FEEDING;
        IGunOperator.setReloadState(serverShooter, feeding);
        IGunOperator.setReloadState(clientShooter, feeding);
        NeoForge.EVENT_BUS.post(new GunReloadEvent(serverShooter, serverShooter.getMainHandItem(), LogicalSide.SERVER));
        NeoForge.EVENT_BUS.post(new GunReloadEvent(clientShooter, clientShooter.getMainHandItem(), LogicalSide.CLIENT));
        if (clientShooter == player) {
            gun.display().getAnimationStateMachine().getAnimationController().runAnimation(0,
                    empty ? "reload_empty" : "reload_tactical");
        }
        reloading = serverShooter;
        // Each reload lasts a fixed 40 ticks on any gun, where TaCZ times it from the gun's reload
        // data.
        reloadTicks = 40;
        out.println("reload started: " + (empty ? "empty" : "tactical"));
    }

    /** One game tick per 50 ms of wall time while an animation plays (else at once), each followed by a frame. */
    private void tick(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            if (reloadTicks >= 0) Thread.sleep(50);
            if (boltTicks > 0 && --boltTicks == 0) IClientPlayerGunOperator.setBolting(player, false);
            while (!serverQueue.isEmpty()) serverQueue.poll().run();
            server.tickEntities();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
            if (reloadTicks >= 0 && reloadTicks-- == 0) finishReload();
            syncAndPickup();
            client.tickEntities();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            render();
        }
        out.println("ticked " + n + ": debris " + DebrisManager.count() + ", vertices " + vertices);
    }

    private void finishReload() {
        LivingEntity clientShooter = reloading == serverPlayer ? player : otherClient;
        for (LivingEntity e : List.of(reloading, clientShooter)) {
            IGunOperator.setReloadState(e, ReloadState.StateType.NOT_RELOADING);
            // The gun is refilled to its base capacity without taking any rounds from the
            // inventory, which TaCZ would draw on.
            gunItem.setCurrentAmmoCount(e.getMainHandItem(), gun.data().getAmmoAmount());
            new GunMagazineCapability(e.getMainHandItem()).setStoredMagazine(magazineItem.create(AMMO, 0));
        }
        gun.display().getAnimationStateMachine().getAnimationController().removeAnimation(0);
    }

    private void syncAndPickup() {
        for (Map.Entry<Entity, Entity> e : new ArrayList<>(tracked.entrySet())) {
            Entity s = e.getKey();
            Entity c = e.getValue();
            if (s.isRemoved()) {
                c.discard();
                tracked.remove(s);
                continue;
            }
            if (s.getEntityData().isDirty()) c.getEntityData().assignValues(s.getEntityData().packDirty());
            // Client copies are moved toward the server position over 3 steps on every tick, where
            // the game lerps from position packets sent at the entity type's update interval.
            c.lerpTo(s.getX(), s.getY(), s.getZ(), s.getYRot(), s.getXRot(), 3);
            if (s instanceof DroppedMagazineEntity m && serverPlayer.getBoundingBox().inflate(1, 0.5, 1).intersects(m.getBoundingBox())) {
                m.playerTouch(serverPlayer);
            }
        }
    }

    private void render() {
        long now = System.nanoTime();
        gun.display().getAnimationStateMachine().getAnimationController().update(now - lastFrameNs);
        lastFrameNs = now;
        Minecraft mc = Minecraft.getInstance();
        var buffers = mc.renderBuffers().bufferSource();
        buffers.drawn.clear();
        // The camera sits at the eyes even in third-person view, where the game's camera moves
        // back behind the player when detached.
        mc.gameRenderer.getMainCamera().set(player.getEyePosition(1f), player.getYRot(), player.getXRot());
        // A fixed 70-degree field of view and 16:9 aspect, where the game takes them from the FOV
        // option and the window size.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), 16f / 9f, 0.05f, 256f);
        PoseStack hand = new PoseStack();
        hand.translate(0.3, -0.3, -0.6);
        // The held gun is drawn at full brightness with no overlay, where the game passes the
        // light at the player's position.
        gun.display().getGunModel().render(hand, view, RenderType.entityCutout(gun.display().getModelTexture()), 0xF000F0, 0);
        buffers.endBatch();
        Matrix4f view = new Matrix4f().rotateX((float) Math.toRadians(player.getXRot()))
                .rotateY((float) Math.toRadians(player.getYRot() + 180));
        Frustum frustum = new Frustum(view, projection);
        var cam = mc.gameRenderer.getMainCamera().getPosition();
        frustum.prepare(cam.x, cam.y, cam.z);
        for (Entity e : client.entities()) {
            @SuppressWarnings("unchecked")
            EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) renderers.get(e.getType());
            PoseStack pose = new PoseStack();
            pose.translate(e.getX() - cam.x, e.getY() - cam.y, e.getZ() - cam.z);
            // Each entity is drawn at full brightness and partial tick 1, where the game samples
            // the light at the entity and interpolates by the frame's partial tick.
            if (renderer != null) renderer.render(e, e.getYRot(), 1f, pose, buffers, 0xF000F0);
            else if (e == otherClient) gun.external().render(pose, buffers, e.getId(), 0xF000F0, 0);
        }
        buffers.endBatch();
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, new PoseStack(),
                projection, mc.getTimer(), mc.gameRenderer.getMainCamera(), frustum));
        vertices = buffers.drawn.values().stream().mapToInt(Integer::intValue).sum();
    }

    private void status() throws ReflectiveOperationException {
        out.println("debris live " + DebrisManager.count());
        // The mod keeps its debris private; the host reads it to show what is live.
        java.lang.reflect.Field list = DebrisManager.class.getDeclaredField("DEBRIS");
        list.setAccessible(true);
        for (Object d : (List<?>) list.get(null)) {
            java.lang.reflect.Field body = d.getClass().getDeclaredField("body");
            java.lang.reflect.Field casing = d.getClass().getDeclaredField("casing");
            body.setAccessible(true);
            casing.setAccessible(true);
            RigidBody b = (RigidBody) body.get(d);
            out.printf("  %s at %.2f %.2f %.2f %s%n", casing.getBoolean(d) ? "casing" : "magazine", b.pos.x, b.pos.y,
                    b.pos.z, b.isSleeping() ? "asleep" : "moving");
        }
        for (Entity e : server.entities()) {
            if (e instanceof DroppedMagazineEntity m) {
                out.printf("magazine entity at %.2f %.2f %.2f age %d item %s ammo %d %s%n", m.getX(), m.getY(), m.getZ(),
                        m.getAge(), m.getMagazine(), TaczMagazinesCompat.getAmmoCount(m.getMagazine()),
                        m.body().isSleeping() ? "asleep" : "moving");
            }
        }
        ItemStack held = serverPlayer.getMainHandItem();
        out.println("gun ammo " + gunItem.getCurrentAmmoCount(held) + ", stored magazine "
                + new GunMagazineCapability(held).getStoredMagazine() + ", picked up " + serverPlayer.pickedUp
                + ", sounds " + Minecraft.getInstance().getSoundManager().played + ", vertices " + vertices);
        var own = gun.display().getGunModel().getShellRender(0);
        out.println("tacz shells: own " + (own == null ? 0 : own.getShellCount()) + ", other shooter's "
                + gun.external().getShellCount(otherClient.getId()));
    }

    /** Saves each dropped magazine entity to NBT and loads it back as a new entity, as a chunk reload would. */
    private void save() {
        for (Entity e : new ArrayList<>(server.entities())) {
            if (e instanceof DroppedMagazineEntity m) {
                net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
                m.saveWithoutId(tag);
                m.discard();
                Entity copy = m.getType().create(server);
                copy.load(tag);
                server.addFreshEntity(copy);
                out.println("saved and loaded " + tag);
            }
        }
    }

    private void config(String[] w) {
        if (w.length != 3) {
            out.println(USAGE);
            return;
        }
        // The key goes to the spec that holds it; a key that neither holds is refused by the client spec.
        ModConfigSpec spec = container.getConfigs().get(ModConfig.Type.COMMON);
        if (spec.getValue(w[1]) == null) spec = container.getConfigs().get(ModConfig.Type.CLIENT);
        String error = spec.set(w[1], w[2]);
        out.println(error == null ? "config " + w[1] + " = " + w[2] : "config refused: " + error + "; " + USAGE);
    }
}

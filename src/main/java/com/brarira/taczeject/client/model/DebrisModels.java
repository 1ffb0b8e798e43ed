/*
 * Turns a gun stack or display into a Resolved model, texture and scale for debris. For magazines
 * it finds a magazine bone by fixed name, by name suffix, or by variant bones, then filters the
 * subtree with a skip predicate. Results are cached per gun model under a key built from the
 * extension level and whether rounds are shown. For casings it uses the gun's shell model, or else
 * the ammo's, cached per shell model. Both caches are weak maps emptied by clear(), and the scale
 * is the gun's third-person scale times the caller's multiplier.
 */
package com.brarira.taczeject.client.model;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.model.BedrockAmmoModel;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.index.ClientAmmoIndex;
import com.tacz.guns.client.resource.index.ClientGunIndex;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.tacz.guns.util.AttachmentDataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Builds and caches the detached models debris is drawn with, taken from a gun's own model or its shell
 * model. Caches are keyed by the model itself.
 */
public final class DebrisModels {
    private DebrisModels() {
    }

    public static void clear() {
        MAGAZINES.clear();
        SHELLS.clear();
    }

    /** Resolved detached model plus the scale it is drawn at. */
    public record Resolved(DebrisModel model, ResourceLocation texture, float scale) {
        /** Half-extents in world units, scale included. */
        public Vector3f worldHalf() {
            // Returns a new vector each call. Example: a half-extent of (0.1, 0.05, 0.05) at scale
            // 0.6 gives (0.06, 0.03, 0.03).
            return new Vector3f(model.half).mul(scale);
        }
    }

    // Magazine variant bones.
    private static final Set<String> VARIANTS = Set.of(
            "mag_standard", "mag_extended_1", "mag_extended_2", "mag_extended_3");

    /**
     * Bones holding rounds; they are skipped only when the magazine is unloaded.
     */
    private static final Set<String> ROUNDS = Set.of("bullet_in_mag", "bullet_chain");

    // Magazine bone names; the first one present is used.
    private static final String[] MAGAZINE_NODES = {"magazine", "mag", "magazine_1", "mag_and_bullet", "clip"};

    /**
     * The inner key is level * 2 plus 1 when loaded, as built in magazine().
     */
    private static final Map<BedrockGunModel, Map<Integer, DebrisModel>> MAGAZINES = new WeakHashMap<>();
    private static final Map<BedrockAmmoModel, DebrisModel> SHELLS = new WeakHashMap<>();

    /**
     * The gun's third-person scale, or {@code 0.6} if it has none.
     */
    public static float worldScale(GunDisplayInstance display) {
        // Only the x component is used. A missing or non-positive scale, or any runtime exception
        // along the getter chain, yields 0.6.
        try {
            Vector3f s = display.getTransform().getScale().getThirdPerson();
            return s != null && s.x() > 0 ? s.x() : 0.6f;
        } catch (RuntimeException e) {
            return 0.6f;
        }
    }

    // ---- magazine --------------------------------------------------------------------------------------

    /**
     * The gun's magazine as a detached model, for its current extension level and with or without its
     * rounds. {@code scaleMultiplier} is applied on top of the gun's world scale.
     */
    @Nullable
    public static Resolved magazine(ItemStack gun, boolean loaded, float scaleMultiplier) {
        // Returns null for a non-gun item, a missing display, model or texture, or an empty built
        // model.
        if (!(gun.getItem() instanceof IGun iGun)) return null;
        GunDisplayInstance display = TimelessAPI.getGunDisplay(gun).orElse(null);
        if (display == null) return null;
        BedrockGunModel model = display.getGunModel();
        ResourceLocation texture = display.getModelTexture();
        if (model == null || texture == null) return null;

        // The extension level stays 0 when there is no gun data or the lookup throws.
        GunData gunData = TimelessAPI.getClientGunIndex(iGun.getGunId(gun)).map(ClientGunIndex::getGunData).orElse(null);
        int level = 0;
        if (gunData != null) {
            try {
                level = AttachmentDataUtils.getMagExtendLevel(gun, gunData);
            } catch (RuntimeException ignored) {
                level = 0;
            }
        }

        // Example: level 2 gives key 5 when loaded and 4 when not, so each level and loaded pair
        // gets its own key.
        int key = level * 2 + (loaded ? 1 : 0);
        // A copy of level that is never reassigned, so the lambda below can capture it.
        int extendLevel = level;
        // Empty results are cached too, so a gun without a usable magazine is not rebuilt; it
        // returns null on every call.
        DebrisModel debris = MAGAZINES.computeIfAbsent(model, m -> new HashMap<>())
                .computeIfAbsent(key, k -> buildMagazine(model, extendLevel, loaded));
        if (debris.isEmpty()) return null;

        return new Resolved(debris, texture, worldScale(display) * scaleMultiplier);
    }

    private static DebrisModel buildMagazine(BedrockGunModel model, int extendLevel, boolean loaded) {
        BedrockPart node = null;
        // node holds the last lookup, so it is null here only if none of the names matched.
        for (String name : MAGAZINE_NODES) {
            node = model.getNode(name);
            if (node != null) break;
        }
        if (node == null) {
            // ...or a bone whose name ends like a magazine's.
            for (String name : model.getIndexBones().keySet()) {
                String n = name.toLowerCase(Locale.ROOT);
                // Skip dotted names.
                if (n.indexOf('.') >= 0) continue;
                if (n.endsWith("_mag_standard") || n.endsWith("_magazine")) {
                    node = model.getNode(name);
                    if (node != null) break;
                }
            }
        }

        List<BedrockPart> roots = new ArrayList<>();
        if (node != null) {
            roots.add(node);
        } else {
            // Fallback: every variant bone present becomes a root, and the skip predicate then
            // keeps only one of them. This lookup is case-sensitive, while the predicate
            // lower-cases names.
            for (String name : model.getIndexBones().keySet()) {
                if (VARIANTS.contains(name)) {
                    BedrockPart p = model.getNode(name);
                    if (p != null) roots.add(p);
                }
            }
        }
        // An empty root list builds the tiny empty model, which magazine() turns into null.
        if (roots.isEmpty()) return DebrisModel.build(List.of(), false, p -> false);

        // Example: level 2 wants "mag_extended_2"; a level of 0 or less wants "mag_standard".
        String wanted = extendLevel <= 0 ? "mag_standard" : "mag_extended_" + extendLevel;
        boolean hasWanted = model.getNode(wanted) != null;

        // Returning true drops the part and all its children. A part with a null name is treated
        // as "", so it is kept unless it is an ancestor-independent match.
        Predicate<BedrockPart> skip = part -> {
            String name = part.name == null ? "" : part.name.toLowerCase(Locale.ROOT);
            if (VARIANTS.contains(name)) {
                // Keep the wanted variant; fall back to the standard mag if the gun lacks it.
                return hasWanted ? !name.equals(wanted) : !name.equals("mag_standard");
            }
            if (!loaded && ROUNDS.contains(name)) return true;
            // Drop hands, positioner bones and the additional magazine.
            return name.contains("hand") || name.endsWith("_pos") || name.equals("additional_magazine");
        };

        // Mesh models try MeshCompat first and fall back to the cube path if it returns null. The
        // cube path applies ancestor transforms, so the box is measured in gun space, and render
        // recentres it.
        if (MeshCompat.isMeshModel(model)) {
            DebrisModel mesh = MeshCompat.build(model, roots, skip);
            if (mesh != null) return mesh;
        }
        return DebrisModel.build(roots, true, skip);
    }

    // ---- casings ---------------------------------------------------------------------------------------

    /**
     * A fired casing as a detached model: the gun's own shell, or else its ammo's shell.
     *
     * @param ammoId ammo whose shell is used when the gun has none; may be {@code null}.
     */
    @Nullable
    public static Resolved casing(GunDisplayInstance display, @Nullable ResourceLocation ammoId, float scaleMultiplier) {
        BedrockAmmoModel model = display.getShellModel();
        ResourceLocation texture = display.getShellTextureLocation();
        // The ammo's shell is used if either the gun's model or its texture is missing, and then
        // both come from the ammo.
        if (model == null || texture == null) {
            if (ammoId == null) return null;
            ClientAmmoIndex ammo = TimelessAPI.getClientAmmoIndex(ammoId).orElse(null);
            if (ammo == null) return null;
            model = ammo.getShellModel();
            texture = ammo.getShellTextureLocation();
        }
        if (model == null || texture == null) return null;

        DebrisModel debris = SHELLS.computeIfAbsent(model, k -> {
            // The shell's render parts become roots, with no ancestors and nothing skipped. Unlike
            // magazines, the mesh path is tried only when the cube build comes out empty.
            List<BedrockPart> parts = new ArrayList<>(k.getShouldRender());
            DebrisModel cubes = DebrisModel.build(parts, false, p -> false);
            if (cubes.isEmpty() && MeshCompat.isMeshModel(k)) {
                DebrisModel mesh = MeshCompat.build(k, parts, p -> false);
                if (mesh != null) return mesh;
            }
            return cubes;
        });
        if (debris.isEmpty()) return null;

        return new Resolved(debris, texture, worldScale(display) * scaleMultiplier);
    }

    @Nullable
    public static Resolved casing(ItemStack gun, float scaleMultiplier) {
        if (!(gun.getItem() instanceof IGun iGun)) return null;
        GunDisplayInstance display = TimelessAPI.getGunDisplay(gun).orElse(null);
        if (display == null) return null;
        ResourceLocation ammoId = TimelessAPI.getClientGunIndex(iGun.getGunId(gun))
                .map(i -> i.getGunData().getAmmoId()).orElse(null);
        return casing(display, ammoId, scaleMultiplier);
    }
}

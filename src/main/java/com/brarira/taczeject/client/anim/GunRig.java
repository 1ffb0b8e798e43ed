/*
 * Inspects a gun model once to find its magazine part, the chain of parts that carries it, the
 * body part it hangs from and their inverted rest transforms, plus whether the model has a shell
 * position and revolver-like bones. The constructor does all of this in a fixed order: magazine
 * lookup, body set from the first anchor found, a walk up from the magazine, then the top-level
 * part and the revolver check. Rigs are cached per model in a weak map behind a lock. Each rig
 * builds and keeps its reload profiles lazily through ReloadProfile.analyze.
 */
package com.brarira.taczeject.client.anim;

import com.mojang.math.Axis;
import com.tacz.guns.api.client.animation.ObjectAnimation;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.joml.Matrix4f;

/**
 * One-time structural analysis of a gun model, computed once per model and cached weakly.
 */
public final class GunRig {
    /**
     * Tried in this order, and the first name the model resolves wins, so "magazine" beats "mag"
     * when both exist.
     */
    private static final String[] MAGAZINE_NODES = {
            "magazine", "mag", "magazine_1", "mag_and_bullet", "clip"};
    // fallback names for guns whose model names the mag node after its variant
    private static final String[] VARIANTS = {
            "mag_standard", "mag_extended_1", "mag_extended_2", "mag_extended_3"};
    /**
     * Only the first anchor the model has is used; that part and every ancestor up to the root
     * form the body set that stops the walk up from the magazine.
     */
    private static final String[] ANCHORS = {
            "shell", "muzzle_pos", "muzzle_flash", "muzzle", "barrel", "bolt", "handguard"};
    /**
     * Matched with find(), so any name containing one of these words counts; used only when the
     * model has no shell position.
     */
    private static final Pattern REVOLVER_BONE = Pattern.compile("cylinder|silinder|crane|loader");
    /**
     * Anchored at the start, so "cylinder_1" matches but "front_cylinder" does not; this stricter
     * test applies when a shell position exists.
     */
    private static final Pattern CYLINDER_BONE = Pattern.compile("^(cylinder|silinder|crane)");
    private static final Pattern DUMP_BONE = Pattern.compile("round|shell|case|bullet");

    /**
     * Keys are held weakly, so a rig can be dropped once its model is no longer referenced; every
     * access goes through the lock on this map.
     */
    private static final Map<BedrockGunModel, GunRig> CACHE = new WeakHashMap<>();

    /** The magazine node, or null when the model has none. */
    @Nullable
    public final BedrockPart magNode;
    /** Names of magNode and its ancestors below magBody. */
    public final Set<String> magChain;
    /** First strict ancestor of magNode that lies on the gun body's chain (or is the top-level part); null without magNode. */
    @Nullable
    public final BedrockPart magBody;
    /** Inverted rest transform of magNode. Null iff magNode is null. */
    @Nullable
    public final Matrix4f magNodeRestInv;
    /** Inverted rest transform of magBody. Null iff magBody is null. */
    @Nullable
    public final Matrix4f magBodyRestInv;
    /** The "additional_magazine" node when magNode is named "magazine", otherwise null. */
    @Nullable
    public final BedrockPart extraMagNode;

    /**
     * Later steps read earlier results: magBody needs magNode and the body set, rootName needs
     * magBody, and the revolver check needs hasShellBone, so the order cannot change.
     */
    private GunRig(BedrockGunModel model) {
        BedrockPart node = null;
        for (String name : MAGAZINE_NODES) {
            node = model.getNode(name);
            if (node != null) {
                break;
            }
        }
        if (node == null) {
            // undotted index names named "*_mag_standard"/"*_magazine"
            for (String name : model.getIndexBones().keySet()) {
                String n = name.toLowerCase(Locale.ROOT);
                // Dotted names are skipped, so "gun_magazine" qualifies and "a.b_magazine" does
                // not; the first qualifying key the index map yields wins.
                if (n.indexOf('.') < 0 && (n.endsWith("_mag_standard") || n.endsWith("_magazine"))) {
                    node = model.getNode(name);
                    if (node != null) {
                        break;
                    }
                }
            }
        }
        if (node == null) {
            for (String name : VARIANTS) {
                node = model.getNode(name);
                if (node != null) {
                    break;
                }
            }
        }
        magNode = node;
        Set<BedrockPart> body = new HashSet<>();
        for (String anchorName : ANCHORS) {
            BedrockPart anchor = model.getNode(anchorName);
            if (anchor == null) {
                continue;
            }
            // The anchor itself is included, so a magazine placed under the anchor stops at the
            // anchor.
            for (BedrockPart p = anchor; p != null; p = p.getParent()) {
                body.add(p);
            }
            break;
        }
        Set<String> chain = new HashSet<>();
        BedrockPart bodyPart = null;
        if (node != null) {
            for (BedrockPart p = node; p != null; p = p.getParent()) {
                // The magazine node itself never ends the walk, even when it is in the body set; a
                // node with no parent leaves magBody null and magChain holding only its own name.
                // The stopping part's name is not added to magChain.
                if (p != node && (body.contains(p) || p.getParent() == null)) {
                    bodyPart = p;
                    break;
                }
                if (p.name != null) {
                    chain.add(p.name);
                }
            }
        }
        magChain = chain;
        magBody = bodyPart;
        // invert() works in place on the new matrix restFromRoot returns.
        magNodeRestInv = node == null ? null : restFromRoot(node).invert();
        magBodyRestInv = bodyPart == null ? null : restFromRoot(bodyPart).invert();
        extraMagNode = node != null && "magazine".equals(node.name) ? model.getNode("additional_magazine") : null;

        hasShellBone = model.getShellRender(0) != null;
        // Climbs until the part's parent is the root: root > gun > body > mag with magBody = body
        // gives top = gun, and a part that is the root or a root child stays as it is.
        BedrockPart top = magBody != null ? magBody : node;
        while (top != null && top.getParent() != null && top.getParent().getParent() != null) {
            top = top.getParent();
        }
        rootName = top == null ? null : top.name;

        // revolver-like bones among undotted index names; with a shell bone only cylinder/crane bones count
        boolean revolver = false;
        for (String name : model.getIndexBones().keySet()) {
            String n = name.toLowerCase(Locale.ROOT);
            if (n.indexOf('.') >= 0) {
                continue;
            }
            // One match is enough: with a shell position "crane_arm" counts but "loader" does not;
            // without one both count, as does the exact name "barrels".
            boolean match = hasShellBone ? CYLINDER_BONE.matcher(n).find()
                    : REVOLVER_BONE.matcher(n).find() || n.equals("barrels");
            if (match) {
                revolver = true;
                break;
            }
        }
        dumpsOnReload = revolver;
    }

    /** Whether the model has a shell ejection render position. */
    public final boolean hasShellBone;
    /** Name of the part directly below the model root that holds magBody (or magNode), or null. */
    @Nullable
    public final String rootName;
    /** True when the model has revolver-like bones, so reload clips are searched for dumped rounds. */
    public final boolean dumpsOnReload;

    /**
     * On first use for a model the whole analysis runs inside the lock, so concurrent callers get
     * the same rig.
     */
    public static GunRig of(BedrockGunModel model) {
        synchronized (CACHE) {
            return CACHE.computeIfAbsent(model, GunRig::new);
        }
    }

    public static void clear() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    private final Map<String, ReloadProfile> profiles = new HashMap<>();

    /**
     * Keyed by the clip's name, not the clip object, so the first clip analyzed under a name
     * supplies the profile for any later clip with that name.
     */
    public ReloadProfile profile(ObjectAnimation animation) {
        return profiles.computeIfAbsent(animation.name, n -> ReloadProfile.analyze(this, animation));
    }

    /** Bone that models a falling casing/round. */
    static boolean isDumpBone(String name) {
        // Lower-cases once and rejects hand, inspect or head names before the pattern test;
        // "shell_2" is a dump bone, "hand_bullet" is not.
        String n = name.toLowerCase(Locale.ROOT);
        return !n.contains("hand") && !n.contains("inspect") && !n.contains("head")
                && DUMP_BONE.matcher(n).find();
    }

    /**
     * Rest-pose transform from the model root down to the part: per part a translation (in blocks) followed by its
     * initial Z, Y and X rotations.
     */
    public static Matrix4f restFromRoot(BedrockPart part) {
        // Built root-first by prepending each ancestor, because the transforms are applied from
        // the root down.
        List<BedrockPart> chain = new ArrayList<>();
        for (BedrockPart p = part; p != null; p = p.getParent()) {
            chain.add(0, p);
        }
        Matrix4f m = new Matrix4f();
        for (BedrockPart p : chain) {
            // Positions are divided by 16 to turn model units into blocks, so x = 8 becomes 0.5;
            // zero rotations are skipped because they would not change the matrix.
            m.translate(p.x / 16.0F, p.y / 16.0F, p.z / 16.0F);
            if (p.getInitRotZ() != 0.0F) {
                m.rotate(Axis.ZP.rotation(p.getInitRotZ()));
            }
            if (p.getInitRotY() != 0.0F) {
                m.rotate(Axis.YP.rotation(p.getInitRotY()));
            }
            if (p.getInitRotX() != 0.0F) {
                m.rotate(Axis.XP.rotation(p.getInitRotX()));
            }
        }
        return m;
    }
}

// Stand-in for TaCZ (not the real mod): everything the client needs to draw one gun.
package com.tacz.guns.client.resource;

import com.tacz.guns.api.client.animation.AnimationController;
import com.tacz.guns.client.animation.AnimationStateMachine;
import com.tacz.guns.client.model.BedrockAmmoModel;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.functional.ShellRender;
import com.tacz.guns.client.resource.pojo.display.gun.GunTransform;
import com.tacz.guns.client.resource.pojo.display.gun.ShellEjection;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

public class GunDisplayInstance {
    private static final Random RANDOM = new Random();

    @Nullable
    private final BedrockGunModel gunModel;
    @Nullable
    private final ResourceLocation modelTexture;
    private final AnimationStateMachine animationStateMachine;
    @Nullable
    private ShellEjection shellEjection;
    @Nullable
    private BedrockAmmoModel shellModel;
    @Nullable
    private ResourceLocation shellTextureLocation;

    /** Binds the model to this display, so the model draws this display's animations and shells. */
    public GunDisplayInstance(@Nullable BedrockGunModel gunModel, @Nullable ResourceLocation modelTexture,
            AnimationController animationController) {
        this.gunModel = gunModel;
        this.modelTexture = modelTexture;
        this.animationStateMachine = new AnimationStateMachine(
                animationController == null ? new AnimationController() : animationController);
        if (gunModel != null) {
            gunModel.bindDisplay(this);
        }
    }

    /** Host set-up. */
    public GunDisplayInstance setShellEjection(@Nullable ShellEjection shellEjection) {
        this.shellEjection = shellEjection;
        return this;
    }

    /** Host set-up: the gun's own shell model and texture. */
    public GunDisplayInstance setShell(@Nullable BedrockAmmoModel shellModel, @Nullable ResourceLocation shellTexture) {
        this.shellModel = shellModel;
        this.shellTextureLocation = shellTexture;
        return this;
    }

    @Nullable
    public BedrockGunModel getGunModel() {
        return gunModel;
    }

    @Nullable
    public ResourceLocation getModelTexture() {
        return modelTexture;
    }

    public AnimationStateMachine getAnimationStateMachine() {
        return animationStateMachine;
    }

    @Nullable
    public ShellEjection getShellEjection() {
        return shellEjection;
    }

    @Nullable
    public BedrockAmmoModel getShellModel() {
        return shellModel;
    }

    @Nullable
    public ResourceLocation getShellTextureLocation() {
        return shellTextureLocation;
    }

    /** The host sets no transform. */
    @Nullable
    public GunTransform getTransform() {
        return null;
    }

    /**
     * Throws a shell from shell render {@code index}: the ejection's initial velocity plus, per axis, a random part
     * of its random velocity, with x and y negated to go from the gun file's axes to the bone's. Nothing happens
     * without a model, ejection settings or that shell render.
     */
    public void popShell(int index) {
        ShellEjection ejection = shellEjection;
        BedrockGunModel model = getGunModel();
        ShellRender render = ejection == null || model == null ? null : model.getShellRender(index);
        if (render != null) {
            Vector3f iv = ejection.getInitialVelocity();
            Vector3f rv = ejection.getRandomVelocity();
            Vector3f velocity = new Vector3f(
                    -(iv.x() + RANDOM.nextFloat() * rv.x()),
                    -(iv.y() + RANDOM.nextFloat() * rv.y()),
                    iv.z() + RANDOM.nextFloat() * rv.z());
            render.addShell(velocity);
        }
    }
}

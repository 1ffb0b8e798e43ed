// Stand-in for TaCZ (not the real mod): a gun display's animation state machine, reduced to its controller.
package com.tacz.guns.client.animation;

import com.tacz.guns.api.client.animation.AnimationController;

public class AnimationStateMachine {
    private final AnimationController animationController;

    public AnimationStateMachine(AnimationController animationController) {
        this.animationController = animationController;
    }

    public AnimationController getAnimationController() {
        return animationController;
    }
}

// Stand-in for TaCZ (not the real mod): the reload state of an entity's gun.
package com.tacz.guns.api.entity;

public class ReloadState {
    public enum StateType {
        NOT_RELOADING,
        EMPTY_RELOAD_FEEDING,
        EMPTY_RELOAD_FINISHING,
        TACTICAL_RELOAD_FEEDING,
        TACTICAL_RELOAD_FINISHING
    }

    private StateType stateType;

    public ReloadState() {
        this(StateType.NOT_RELOADING);
    }

    public ReloadState(StateType stateType) {
        this.stateType = stateType == null ? StateType.NOT_RELOADING : stateType;
    }

    public StateType getStateType() {
        return stateType;
    }

    /** Host set-up. */
    public void setStateType(StateType stateType) {
        this.stateType = stateType == null ? StateType.NOT_RELOADING : stateType;
    }
}

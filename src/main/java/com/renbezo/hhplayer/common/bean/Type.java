/*
 * Enums for prepare state (NONE, PREPARING) and player state (only IDLE).
 */
package com.renbezo.hhplayer.common.bean;

public class Type {

    public enum PlayerPrePareState {
        NONE, PREPARING
    }

    public enum PlayerState {
        IDLE
    }
}

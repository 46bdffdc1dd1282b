/*
 * There is only one constant, so every PlayerType value means STREAM.
 */
package com.brilaRia.aghani.hazina.music;

/** How the screens play audio: through AudioService (extra PLAYER_TYPE 0). */
public enum PlayerType {
    STREAM
}

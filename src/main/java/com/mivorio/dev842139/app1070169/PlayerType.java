package com.mivorio.dev842139.app1070169;

/** The kind of media player a screen asks for. */
public enum PlayerType {
    STREAM
}

package com.cyvizo.xcs.data;

/**
 * Animations the page can ask the app to play over it (LinkNative.playAnimation / stopAnimation):
 * the loading spinner of the page fragment, and the confetti of the main screen.
 */
public enum AnimationType {
    LOADING("loading"),
    CONFETTI("confetti");

    private final String type;

    AnimationType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

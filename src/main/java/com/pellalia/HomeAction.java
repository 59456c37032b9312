/*
 * Plain mutable holder of a tile's label and drawable resource id, set by the constructor.
 */
package com.pellalia;

/**
 * One Home screen tile: its label (also its key in the saved tile order) and its image.
 */
class HomeAction {
    String name;
    int imageResource;

    HomeAction(String name, int imageResource) {
        this.name = name;
        this.imageResource = imageResource;
    }
}

// Stand-in for the showcase (help tour) library's settings: the pause before each item is shown.
package com.MonoShowcase;

public class ShowcaseConfig {
    long delay;

    public void setDelay(long ms) {
        delay = ms;
    }
}

/*
 * Receives the adapter positions where a dragged row started and was dropped.
 */
package com.pellalia;

interface DropListener {

    void onDrop(int first, int second);
}

/*
 * Single-method callback, onRemove, that takes an integer position.
 */
package com.pellalia;

interface RemoveListener
{
    void onRemove(int position);
}

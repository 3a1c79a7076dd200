/*
 * Backend-neutral playback states onto which each Player's getState maps its native state.
 */
package com.zennenia.tc.Integration.ISS.player;

public enum StateVideo
{
    PLAYING, STOPPED, PAUSED, IDLE
}

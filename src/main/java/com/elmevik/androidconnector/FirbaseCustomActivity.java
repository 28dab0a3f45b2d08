package com.elmevik.androidconnector;

import com.unity3d.player.UnityPlayerActivity;

/**
 * MainActivity's parent on Unity's player activity. m_bStartRecord tells whether a screen
 * recording has been asked for and not yet ended.
 */
public class FirbaseCustomActivity extends UnityPlayerActivity {
    boolean m_bStartRecord = false;
}

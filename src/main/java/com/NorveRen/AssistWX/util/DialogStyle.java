package com.NorveRen.AssistWX.util;

/**
 * Styles of QuickAlertDialogue.
 */
public enum DialogStyle {
    DIALOGUE
}

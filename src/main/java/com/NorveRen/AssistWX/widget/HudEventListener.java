package com.NorveRen.AssistWX.widget;

/**
 * Hears the HUD's controls: speaker, map, power, auto start and exit. The HUD has no control for
 * b(), d(), f(), h() and j().
 */
public interface HudEventListener {

    /**
     * HudView ignores what onSpeakerClick and onPowerClick return.
     */
    boolean onSpeakerClick();

    void b();

    void onMapClick();

    void d();

    boolean onPowerClick();

    void f();

    void onAutoStartClick();

    void h();

    void onExitClick();

    void j();
}

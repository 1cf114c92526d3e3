package com.NorveRen.AssistWX.widget;

/**
 * Hears the HUD's controls. The HUD taps a() (speaker), c() (map), e() (power), g() (auto start)
 * and i() (exit); it has no control for the others.
 */
public interface HudEventListener {

    boolean a();

    void b();

    void c();

    void d();

    boolean e();

    void f();

    void g();

    void h();

    void i();

    void j();
}

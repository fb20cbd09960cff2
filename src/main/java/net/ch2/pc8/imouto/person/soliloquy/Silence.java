/*
 * Immutable value that the constructor sets and nothing else changes.
 */
package net.ch2.pc8.imouto.person.soliloquy;

/**
 * 間(ま)。timeミリ秒だまります。
 */
public class Silence extends AbstractSoliloquy {
    private long time;

    public Silence(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}

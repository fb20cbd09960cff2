package net.ch2.pc8.imouto.person.soliloquy;

/**
 * 独り言の一片。ランダムトークのスクリプトが返すリストの要素です。
 */
public abstract class AbstractSoliloquy {
}

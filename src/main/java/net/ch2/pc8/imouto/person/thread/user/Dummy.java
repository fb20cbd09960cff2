package net.ch2.pc8.imouto.person.thread.user;

/**
 * ダミー。
 */
public class Dummy {

}

/*
 * Immutable pair of a face ID and the message to speak, both fixed by the constructor; scripts mix
 * these with Silence in lists.
 */
package net.ch2.pc8.imouto.person.soliloquy;

/**
 * 表情つきのひとこと。
 */
public class Soliloquy extends AbstractSoliloquy {
    private String faceID;
    private String message;

    public Soliloquy(String faceID, String message) {
        this.faceID = faceID;
        this.message = message;
    }

    public String getFaceID() {
        return faceID;
    }

    public String getMessage() {
        return message;
    }
}

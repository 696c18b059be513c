/*
 * Callback through which a caller requests a brag in a given mode.
 */
package se.brisatra.quizkampen.act.game;

public interface BragCallback {

    void brag(@BragActivity.BragMode int mode);

}

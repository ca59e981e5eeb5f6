/*
 * Names the progress callbacks of a transfer into private storage for the screens that show it;
 * they are the mover's own, so a listener reaches ProgressiveRomMover.Job.run unchanged.
 */
package it.telderex.lumenemu.spike;

final class DocumentRomStorage {
    private DocumentRomStorage() {
    }

    interface ProgressListener extends ProgressiveRomMover.ProgressListener {
    }
}

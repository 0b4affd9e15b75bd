package ir.telritec.badpa.model.user;

/**
 * The handshake answer: update is true when this version must be updated before use.
 */
public class VersioningModel {
    private boolean update;

    public boolean isUpdate() {
        return update;
    }
}

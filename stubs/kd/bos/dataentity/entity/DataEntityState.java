// Stand-in for the host platform's DataEntityState: whether an object came from the store.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}

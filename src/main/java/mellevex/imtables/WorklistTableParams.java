package mellevex.imtables;

import mellevex.tables.TableParams;

/**
 * Table parameters of the worklist: list/folder, user, workstation, prefetch and row limit.
 */
public class WorklistTableParams extends TableParams {

    public String m_user;

    public boolean isPrefetch() {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isChangedFirst() {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isLocalOnly() {
        throw new UnsupportedOperationException("gap");
    }

    public int getRowLimit() {
        throw new UnsupportedOperationException("gap");
    }

    public String getFolderName(boolean flag) {
        throw new UnsupportedOperationException("gap");
    }

    public String getWorkstationID() {
        throw new UnsupportedOperationException("gap");
    }

    public String getCompoundListsAsParams() {
        throw new UnsupportedOperationException("gap");
    }

    public String getListName(boolean flag) {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isFolder() {
        throw new UnsupportedOperationException("gap");
    }
}

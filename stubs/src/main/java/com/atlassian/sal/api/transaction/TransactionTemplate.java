/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.sal.api.transaction;

/** Runs the callback; there is no database to hold a transaction. */
public class TransactionTemplate {
    public <T> T execute(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }
}

/*
 * Checked exception whose fixed message reports local data out of sync with the server.
 */
package com.garmeren.utils.imageload;

public class DataSyncException extends Exception {

    public DataSyncException() {
        super("Local data is not sync with server, load all again.");
    }
}

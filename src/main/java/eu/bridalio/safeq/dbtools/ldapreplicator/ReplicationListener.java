package eu.bridalio.safeq.dbtools.ldapreplicator;

/**
 * Callbacks around a replication run. onChange reports one change: its kind (ADD, UPDATE, REMOVE,
 * SET, CLEAR, CHANGE), the entity changed (USER, GROUP, OU, ATTRIBUTE, ...) and its description.
 */
public interface ReplicationListener {

    public void onStart();
    
    public void onChange(String change, String entity, String info);
    
    public void onEnd();

    public void onError(String message);
}

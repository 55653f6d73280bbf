package eu.bridalio.safeq.dbtools.ldapreplicator;

/**
 * Callbacks around a replication run. onChange reports one changed value of the entry named by dn.
 */
public interface ReplicationListener {

    public void onStart();
    
    public void onChange(String dn, String selection, String value);
    
    public void onEnd();

    public void onError(String dn);
}

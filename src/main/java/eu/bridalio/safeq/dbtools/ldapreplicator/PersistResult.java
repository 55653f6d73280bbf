/*
 * Outcome of storing one replicated object: unchanged, inserted, updated or deleted.
 */
package eu.bridalio.safeq.dbtools.ldapreplicator;

public enum PersistResult {
    NOTHING, INSERTED, UPDATED, DELETED;
}

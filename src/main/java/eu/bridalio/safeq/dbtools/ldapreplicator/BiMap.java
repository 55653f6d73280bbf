/*
 * Keeps a one-to-one mapping in two plain maps, A to B and B to A, which are updated together so
 * each key takes part in at most one pair on either side. Writes and lookups are synchronized on
 * the instance. The set and iterator views are not synchronized and expose the live key sets of
 * the backing maps.
 */
package eu.bridalio.safeq.dbtools.ldapreplicator;

import eu.bridalio.commons.logging.Log;
import eu.bridalio.commons.logging.LogFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class BiMap<A, B> {

    private Log log = LogFactory.getLog(getClass());

    protected Map<A, B> mapA2B;
    protected Map<B, A> mapB2A;

    /**
     * Wraps the checked reflective exceptions from newInstance in a RuntimeException, so the
     * no-argument constructor needs no throws clause.
     */
    public BiMap() {
        try {
            init(HashMap.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public BiMap(Class<? extends Map> clazz) throws InstantiationException, IllegalAccessException {
        init(clazz);
    }

    public BiMap(Class<? extends Map<A, B>> clazzAB, Class<? extends Map<B, A>> clazzBA) throws InstantiationException, IllegalAccessException {
        init(clazzAB, clazzBA);
    }

    private void init(Class<? extends Map> clazz) throws InstantiationException, IllegalAccessException {
        init((Class) clazz, (Class) clazz);
    }

    /**
     * Both map classes need an accessible no-argument constructor, because they are created with
     * Class.newInstance.
     */
    private void init(Class<? extends Map<A, B>> clazzAB, Class<? extends Map<B, A>> clazzBA) throws InstantiationException, IllegalAccessException {
        mapA2B = clazzAB.newInstance();
        mapB2A = clazzBA.newInstance();
    }

    public void putBA(B b, A a) {
        putAB(a, b);
    }

    /**
     * Drops the old pairings of both a and b first; for example, with a1-b1 and a2-b2, putAB(a1,
     * b2) removes b1 and a2 and leaves only a1-b2.
     */
    public synchronized void putAB(A a, B b) {
        if (mapA2B.containsKey(a)) {
            B orgb = mapA2B.get(a);
            mapB2A.remove(orgb);
        }

        if (mapB2A.containsKey(b)) {
            A orga = mapB2A.get(b);
            mapA2B.remove(orga);
        }

        mapA2B.put(a, b);
        mapB2A.put(b, a);
    }

    public synchronized boolean containsBA(B b, A a) {
        return containsAB(a, b);
    }

    public synchronized boolean containsAB(A a, B b) {
        // True only when both directions agree; a and b must be non-null because equals is called
        // on them.
        if (b.equals(getB(a)) && a.equals(getA(b))) {
            return true;
        }
        return false;
    }

    public synchronized boolean removeBA(B b, A a) {
        return removeAB(a, b);
    }

    public synchronized boolean removeAB(A a, B b) {
        if (!containsAB(a, b)) {
            return false; // nothing removed
        }

        mapA2B.remove(a);
        mapB2A.remove(b);

        return true;
    }

    public synchronized B getB(A a) {
        return mapA2B.get(a);
    }

    public synchronized A getA(B b) {
        return mapB2A.get(b);
    }

    public synchronized int size() {
        return mapA2B.size();
    }

    public synchronized void clear() {
        mapA2B.clear();
        mapB2A.clear();
    }

    public Set<A> valuesA() {
        return mapA2B.keySet();
    }

    public Set<B> valuesB() {
        return mapB2A.keySet();
    }

    public Iterator<A> iteratorA() {
        return valuesA().iterator();
    }

    public Iterator<B> iteratorB() {
        return valuesB().iterator();
    }

}

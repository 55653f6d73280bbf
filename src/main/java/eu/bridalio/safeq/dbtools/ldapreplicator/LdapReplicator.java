/*
 * Replicates users, groups and organizational units from one or more configured LDAP directories
 * into the user tables reached through SQLExecutor and DbPersist, and reports each change and the
 * final outcome to a ReplicationListener. run() sets the order: configure() reads prefixed config
 * keys into Source objects and picks an LdapEngine, modifyFilter() narrows the user filters of
 * SYNC runs, and sync() loads groups and OUs from every source, then users, then deletes what no
 * longer appears. Each pass reloads id-to-ext-id BiMaps from the users table and compares them
 * with what LDAP returned to decide inserts, updates and removals. The replication type gates
 * deletion, differential USN filtering and semi-online import. Several static fields (card maps,
 * primary groups, USN property files) are shared by every instance and rewritten by configure()
 * and sync().
 */
package eu.bridalio.safeq.dbtools.ldapreplicator;

import com.bridalio.replicator.ReplicationType;
import com.bridalio.user.cards.ConvertorBuilder;
import com.bridalio.user.cards.ICardConverter;
import com.bridalio.user.cards.ReaderType;

import eu.bridalio.commons.logging.Log;
import eu.bridalio.commons.logging.LogFactory;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.management.AttributeNotFoundException;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.ldap.LdapName;

import lib.PropertyFile;
import lib.StringUtils;
import lib.YBoxConfig;
import lib.db.Database;
import lib.db.SQLExecutor;
import lib.user.GroupInfo;
import lib.user.OrgUnit;
import lib.user.UserInfo;

public class LdapReplicator implements Runnable {
    private Log log = LogFactory.getLog(LdapReplicator.class);
    /**
     * Failures that are IOExceptions or wrap one. Any entry here blocks user removal in syncUsers
     * and the final deleteObjects unless force-delete-on-error is set, and it makes sync() throw
     * at the end. The list is never cleared in the shown code, so an error from one source also
     * blocks removal for every later source in the same run.
     */
    List<Exception> exceptions = new ArrayList();
    /**
     * All other failures. They reach the listener through mergeExceptionsMessages together with
     * the first list, but they neither block deletion nor make sync() throw.
     */
    List<Exception> globalExceptions = new ArrayList();
    public static final String CONFIG_PREFIX = "ldap-replicator-";
    private static final String DEFAULT_LDAP_TYPE = "AD";
    static final String NO_SYNC_DRIVER_ID = "CLUSTER";
    /**
     * Read from "force-delete-on-error" in configureGlobal. When true, stale users, aliases and
     * cards are deleted even after IO errors, as long as canDelete() allows deletion at all.
     */
    private static boolean forceDeleteOnError = false;
    /**
     * Path of "replicator.usn" under confPath, built in configure(). Both property files below are
     * opened on this same path.
     */
    private static String highestUSNPropFileName = null;
    /**
     * Read side of the USN file. syncSource takes the stored highestCommittedUSN of each source id
     * from here, and configure() checks it before a differential run.
     */
    private static PropertyFile prevUSNPropertyFile = null;
    /**
     * Write side of the USN file. syncSource records the directory's current USN per source id,
     * and sync() saves the whole file after each source's user pass, except in SYNC runs.
     */
    private static PropertyFile newUSNPropertyFile = null;
    /**
     * Card rows loaded by DbPersist.loadCards at the start of each non-differential sync, keyed by
     * card string. The user pass removes every card it confirms for its current owner, so whatever
     * is left is handed to removeCards by deleteObjects. Differential runs keep whatever an
     * earlier run in the same JVM left here.
     */
    private static Map<String, DbCard> cards = new HashMap();
    /**
     * Card strings already handled in this run, across all sources. A card seen a second time is
     * neither inserted nor kept again; only a duplicate warning is logged.
     */
    private static List<String> cardsAssigned = new ArrayList();
    private static boolean loadPrimaryGroups = false;
    /**
     * Maps an AD primaryGroupToken to the group's DN. It is filled after all sources' groups are
     * loaded, and searchUsers reads it to add each user's primary group to memberOf, because that
     * group is not listed in the memberOf attribute.
     */
    private static Map<Long, String> primaryLdapGroups = new HashMap();
    /**
     * Reset at the start of each syncUsers. The removal step subtracts its contents from the user
     * ext ids loaded before the pass, so what lands here during the pass decides which users
     * survive.
     */
    public static Set<String> newUserExtIds = new HashSet();
    private LdapEngine ldapEngine;
    private DbPersist dbPersist = new DbPersist(this);
    private List<Source> sources = new ArrayList();
    /**
     * Monitor for the whole body of sync(), so two sync calls on the same instance do not
     * interleave their use of the shared maps.
     */
    private Object lock = new Object();
    /**
     * Passed to every ldapSearch call. The value -1 is kept when "page-size" is absent or
     * unparsable.
     */
    private int pageSize = -1;
    /**
     * User row id to ext id, both directions. loadExtIdMappings rebuilds all three maps from the
     * users table before each source, and the removal steps drop entries as rows are deleted.
     */
    public BiMap<Long, String> userIdToExtId = new BiMap();
    public BiMap<Long, String> groupIdToExtId = new BiMap();
    public BiMap<Long, String> ouIdToExtId = new BiMap();
    private String confPath;
    private ReplicationListener listener;
    private ReplicationType type;
    /**
     * Set from "online-mode". When true, canImport only admits users already known by ext id or
     * matched to an auto-registered login.
     */
    private boolean isSemiOnlineMode = false;
    /**
     * Lazily filled by existsUserByLogin. It is set back to null when the query fails, so the next
     * check tries to load it again.
     */
    private List<String> autoregisteredUsers;
    private boolean isLogin;
    private String key;

    /**
     * Only stores its arguments. configure() must run before any sync or search, because
     * ldapEngine stays null until configureGlobal creates it.
     */
    public LdapReplicator(final ReplicationType type, final String confPath, final ReplicationListener listener) {
        this.confPath = confPath;
        this.listener = listener;
        this.type = type;
    }

    private boolean isThisDifferentialReplication() {
        return type == ReplicationType.DIFFERENTIAL;
    }

    /**
     * Deletion of stale rows, the alias flag marking and card removal are off for DIFFERENTIAL and
     * SYNC. Both of those types narrow the user filter (addDifferentialFilter, modifyFilter), so a
     * user missing from the result does not show that the entry left the directory.
     */
    private boolean canDelete() {
        return type != ReplicationType.DIFFERENTIAL && type != ReplicationType.SYNC;
    }

    /**
     * A user may be saved when the run is SYNC, when semi-online mode is off, when its ext id is
     * already in the database, or when auto-registered rows exist (AUTO_EXT_ID is among the known
     * ext ids) and one of them matches the user's login or an alias. Because && binds tighter than
     * ||, existsUserByLogin runs only in that last case, which keeps its database query off the
     * common path.
     */
    private boolean canImport(final Set<String> knownUsers, final LdapUser user) {
        return type == ReplicationType.SYNC || !isSemiOnlineMode || knownUsers.contains(user.getExtId()) || knownUsers.contains(UserInfo.AUTO_EXT_ID) && existsUserByLogin(user);
    }

    /**
     * Matches the LDAP login first and then each LDAP alias against the auto-registered logins
     * with exact, case-sensitive List.contains. It returns false, not an error, when the list
     * could not be loaded.
     */
    private boolean existsUserByLogin(final LdapUser ldapUser) {
        if (autoregisteredUsers == null) {
            loadAutoregisteredUsers();
        }
        boolean output = false;
        if (autoregisteredUsers != null) {
            if (autoregisteredUsers.contains(ldapUser.getLogin())) {
                output = true;
            } else if (ldapUser.ldapAliases != null && !ldapUser.ldapAliases.isEmpty()) {
                for (final String ldapAlias : ldapUser.ldapAliases) {
                    if (autoregisteredUsers.contains(ldapAlias)) {
                        output = true;
                        break;
                    }
                }
            }
        }
        log.debug("Check if there is auto-registered user for " + ldapUser + " : " + output);
        return output;
    }

    private void loadAutoregisteredUsers() {
        autoregisteredUsers = new ArrayList();
        try {
            log.debug("Loading autoregistered users:");
            // Only rows whose ext_id equals AUTO_EXT_ID are read. Each row's login is kept when it
            // passes the flag test below.
            SQLExecutor.query("select login, flag from users where (ext_id = ?)", new Object[]{UserInfo.AUTO_EXT_ID}, new SQLExecutor.RowHandler() {
                @Override
                public void handle(final Map row, final Object[] userdata) {
                    final String login = (String) row.get("login");
                    final Number nflag = (Number) row.get("flag");
                    final long flag = nflag.longValue();
                    // 49152 is 0x8000 | 0x4000, the two bits loadExtIdMappings reads as marking a
                    // group or an OU row. A row with either bit set is skipped, so only user-like
                    // rows count as auto-registered logins.
                    if ((flag & 49152L) == 0L) {
                        autoregisteredUsers.add(login);
                    }
                }
            });
            log.debug("Number of loaded autoregistered users: " + autoregisteredUsers.size());
        } catch (SQLException e) {
            log.error("Error while loading autoregistered users.", e);
            autoregisteredUsers = null;
        }
    }

    public void setPageSize(final int pageSize) {
        log.debug("Page size: " + pageSize);
        this.pageSize = pageSize;
    }

    /**
     * Delegates to ldapEngine, so it works only after configureGlobal has created the engine.
     * configureGlobal calls it once for each entry of "binary-attributes".
     */
    public void addBinaryAttribute(final String binaryAttribute) {
        log.debug("Additional binary attribute: " + binaryAttribute);
        ldapEngine.addBinaryAttribute(binaryAttribute);
    }

    /**
     * Runs two passes over the sources: groups and OUs from every source first, then users from
     * every source. This order lets a user's memberOf resolve against groups of any source.
     * IO-type errors are collected and end in a thrown Exception after the optional forced
     * deletion, while other errors are only reported. The listener hears onEnd or onError in the
     * finally block even when an exception escapes.
     */
    public void sync() throws Exception {
        long start = 0L;
        try {
            log.debug("---------------------------------vvv---------------------------------");
            log.debug("Sync started - waiting for inner lock");
            start = System.currentTimeMillis();
            log.debug("Sync STARTED");
            synchronized (lock) {
                log.debug("");
                // Accumulators for the first pass. Groups are keyed by uppercased DN and OUs are
                // listed across all sources, and the whole of both goes to every source's
                // syncUsers.
                final Map<String, LdapGroup> groups = new HashMap();
                final List<LdapOU> ous = new ArrayList();
                for (final Source source : sources) {
                    // Mappings are reloaded before each source, so rows inserted or removed while
                    // handling the previous source are seen by this one.
                    loadExtIdMappings(source.id);
                    try {
                        syncSource(source, groups, ous);
                    } catch (IOException ioe) {
                        log.error("Error while syncing " + source + ". Exception was added into the list, as it can abort deleting of objects from DB.", ioe);
                        exceptions.add(ioe);
                    } catch (Exception e) {
                        log.error("Error while syncing " + source, e);
                        globalExceptions.add(e);
                    }
                }
                log.debug("Loaded groups: " + groups.size() + ", OUs: " + ous.size());
                // This runs after every source's groups are loaded, so tokens from all sources are
                // known before the first user search reads primaryLdapGroups.
                if (loadPrimaryGroups) {
                    for (final LdapGroup oneGroup : groups.values()) {
                        primaryLdapGroups.put(oneGroup.getPrimaryGroupToken(), oneGroup.ldapName.toString());
                    }
                    log.debug("Load Priamry Groups: " + primaryLdapGroups.size() + " loaded");
                }
                log.debug("");
                if (!isThisDifferentialReplication()) {
                    // The card snapshot is taken once per run, before any user pass, so a card
                    // moved between users of different sources is still matched against its
                    // database owner.
                    cards = dbPersist.loadCards();
                    cardsAssigned = new ArrayList();
                }
                for (final Source source : sources) {
                    log.debug("");
                    loadExtIdMappings(source.id);
                    try {
                        if (canDelete()) {
                            // Every alias of the source gets flag value 11 before its users are
                            // processed. Aliases that still carry 11 when the run ends are deleted
                            // by deleteObjects.
                            DbPersist.updateFlagForAliases(source.id, 11);
                        }
                        if (isThisDifferentialReplication()) {
                            // previousHighestCommittedUSN was stored on the source by syncSource
                            // in the first loop. The extended filter is written back into
                            // source.userFilter, so the Source itself holds the narrowed filter
                            // afterwards.
                            source.userFilter = ldapEngine.addDifferentialFilter(source.userFilter, source.previousHighestCommittedUSN);
                        }
                        syncUsers(source, groups, ous);
                        if (type != ReplicationType.SYNC) {
                            // The file object holds the USN set for every source reached in the
                            // first loop, so each save writes all of those values, not only this
                            // source's.
                            newUSNPropertyFile.savePropertyFile();
                            log.debug(source.id + ".highestCommittedUSN (actual): " + newUSNPropertyFile.getProperties().getProperty(source.id) + " was SAVED");
                        }
                    } catch (Exception e) {
                        // An error counts as IO-type when it is an IOException or its direct cause
                        // is one. Only that kind goes into exceptions, where it can stop
                        // deletions. The same test is used inside syncUsers.
                        if (!(e instanceof java.io.IOException) && !(e.getCause() instanceof java.io.IOException)) {
                            log.error("Error while syncing " + source, e);
                            globalExceptions.add(e);
                        } else {
                            log.error("Error while syncing " + source + ". Exception was added into the list, as it can abort deleting of objects from DB.", e);
                            exceptions.add(e);
                        }
                    }
                }
                if (!exceptions.isEmpty()) {
                    // With errors present, deletion happens only when forced, and the exception is
                    // thrown afterwards either way, so a forced run still ends as failed.
                    if (forceDeleteOnError && canDelete()) {
                        deleteObjects();
                    }
                    throw new Exception(exceptions.size() + " error(s) occured while processing sync(): " + exceptions);
                } else if (canDelete()) {
                    deleteObjects();
                }
            }
        } finally {
            log.info("Sync FINISHED: " + exceptions.size() + " exception(s) and " + globalExceptions.size() + " exception(s) while connecting");
            final long finish = System.currentTimeMillis();
            // start is 0 if the try block fails before it is set, in which case elapsed is the
            // current epoch time rather than a duration.
            final long elapsed = finish - start;
            // Both lists are checked, so an error that did not stop deletion still turns the
            // outcome into onError. The messages are joined with "<br/>".
            if (globalExceptions.isEmpty() && exceptions.isEmpty()) {
                listener.onEnd();
            } else {
                listener.onError(mergeExceptionsMessages(exceptions, globalExceptions, "<br/>"));
            }
            log.debug("Sync duration: " + elapsed + " ms");
            log.debug("---------------------------------^^^---------------------------------");
        }
    }

    private void deleteObjects() throws SQLException {
        // Removes the aliases still flagged 11 (not refreshed by any user pass) and the card rows
        // still left in cards (not confirmed for their owner).
        DbPersist.deleteAliasesByFlag(11);
        dbPersist.removeCards(cards.values());
    }

    /**
     * Records the previous and current USN for the source, then loads and persists its groups and,
     * when the source maps OUs as directory entries, its OUs. The results are merged into the
     * caller's accumulators. Errors are logged and rethrown, so the caller sorts them into the two
     * lists.
     */
    public void syncSource(final Source source, final Map<String, LdapGroup> prevGroups, final List<LdapOU> prevOUs) throws Exception {
        log.debug("Sync from source " + source + " STARTED");
        try {
            long newHighestUSN = -1L;
            for (final Map.Entry<Object, Object> e : prevUSNPropertyFile.getProperties().entrySet()) {
                log.debug("USN property for " + e.getKey() + ": " + e.getValue());
            }
            final String tempPrevHighestUSN = prevUSNPropertyFile.getProperties().getProperty(source.id);
            // A missing entry becomes -1, the value a source has before its first full
            // replication.
            final long prevHighestUSN = null == tempPrevHighestUSN ? -1L : StringUtils.parseLong(tempPrevHighestUSN);
            log.debug(source.id + ".highestCommittedUSN (from previous replication): " + prevHighestUSN + " (" + tempPrevHighestUSN + ")");
            source.previousHighestCommittedUSN = prevHighestUSN;
            ldapEngine.setServer(source.url, source.user, source.pass, source.dn);
            // The current USN is read before the searches start, so the next differential run
            // filters from a point no later than what this run reads.
            newHighestUSN = ldapEngine.getHighestCommittedUSN();
            newUSNPropertyFile.setProperty(source.id, "" + newHighestUSN);
            log.debug(source.id + ".highestCommittedUSN (actual): " + newHighestUSN);
            final Map<String, LdapGroup> groups = syncGroups(source);
            if (source.shouldSynchronizeOUs()) {
                final List<LdapOU> ous = syncOUs(source);
                prevOUs.addAll(ous);
            }
            prevGroups.putAll(groups);
        } catch (Exception ex) {
            log.error("Error in sync(): " + ex.toString(), ex);
            throw ex;
        } finally {
            log.debug("Sync from source " + source + " FINISHED");
        }
    }

    /**
     * Compares the group ext ids in the database with those found in LDAP. Found groups are saved
     * (insert or update) and counted. Database groups not found are dropped from groupIdToExtId
     * and passed to removeGroup with the source id. This removal runs for every replication type;
     * canDelete() is not consulted here.
     */
    protected Map<String, LdapGroup> syncGroups(final Source source) throws Exception {
        log.debug("Sync groups STARTED");
        final Set<String> orgGroupExtIds = groupIdToExtId.valuesB();
        log.debug("Original-groups count: " + orgGroupExtIds.size());
        final Map<String, LdapGroup> groups = searchGroups(source);
        final Set<String> newGroupExtIds = new HashSet();
        int insertedCount = 0;
        int updatedCount = 0;
        log.debug("Processing fresh groups STARTED");
        for (final String groupLdapName : groups.keySet()) {
            final LdapGroup group = groups.get(groupLdapName);
            // The ext id comes from the group-ext_id attribute, objectGUID by default, and is what
            // ties the LDAP entry to its database row across runs.
            group.setExtId(group.getLdapExtId());
            group.setSign(source.id);
            newGroupExtIds.add(group.getExtId());
            final PersistResult result = dbPersist.saveGroup(source, group);
            // Any other PersistResult, such as NOTHING, is neither logged nor counted.
            switch (result) {
                case INSERTED:
                    logChange("ADD", "GROUP", group);
                    ++insertedCount;
                    break;
                case UPDATED:
                    logChange("UPDATE", "GROUP", group);
                    ++updatedCount;
                    break;
            }
        }
        log.debug("Processing fresh groups FINISHED");
        log.debug("Group STATS: new: " + newGroupExtIds.size() + ", inserted: " + insertedCount + ", updated: " + updatedCount);
        // Example: database holds {g1, g2, g3} and LDAP returned {g2, g3, g4}. g4 was inserted in
        // the loop above and g1 is the only group removed.
        final Set<String> oldGroupExtIds = subtract(orgGroupExtIds, newGroupExtIds);
        log.debug("Groups-to-remove count: " + oldGroupExtIds.size());
        for (final String oldGroupExtId : oldGroupExtIds) {
            final long oldGroupId = groupIdToExtId.getA(oldGroupExtId);
            final GroupInfo oldGroup = dbPersist.loadGroup(oldGroupId);
            // The mapping entry goes away even when removeGroup returns false. Memberships are
            // cleared only when the group row was actually removed.
            groupIdToExtId.removeAB(new Long(oldGroupId), oldGroupExtId);
            if (dbPersist.removeGroup(oldGroupId, source.id)) {
                logChange("REMOVE", "GROUP", "id = " + oldGroupId + ", ext-id = " + oldGroupExtId + ", group = " + oldGroup);
                dbPersist.removeUserGroupRelationsByGroup(oldGroupId);
            }
        }
        log.debug("Sync groups FINISHED");
        return groups;
    }

    /**
     * Same compare-save-remove cycle as syncGroups, but for OUs. It is only reached from
     * syncSource when the source maps OUs as directory entries, because searchOUs depends on
     * getOuExtId, which throws otherwise.
     */
    protected List<LdapOU> syncOUs(final Source source) throws Exception {
        log.debug("Sync OUs STARTED");
        final Set<String> orgOuExtIds = ouIdToExtId.valuesB();
        log.debug("Original-OUs count: " + orgOuExtIds.size());
        final Set<String> newOuExtIds = new HashSet();
        final List<LdapOU> ous = searchOUs(source);
        int insertedCount = 0;
        int updatedCount = 0;
        log.debug("Processing fresh OUs STARTED");
        for (final LdapOU ou : ous) {
            ou.setExtId(ou.getLdapExtId());
            newOuExtIds.add(ou.getExtId());
            ou.setSign(source.id);
            final PersistResult result = dbPersist.saveOU(source, ou);
            // saveOU assigns the row id, then the OU's own ou field is set to that id and written
            // again with update. The second write depends on the id from the first.
            ou.setOu(ou.getId());
            dbPersist.update(ou);
            switch (result) {
                case INSERTED:
                    logChange("ADD", "OU", ou);
                    ++insertedCount;
                    break;
                case UPDATED:
                    logChange("UPDATE", "OU", ou);
                    ++updatedCount;
                    break;
            }
        }
        log.debug("Processing fresh OUs FINISHED");
        log.debug("OU STATS: new: " + newOuExtIds.size() + ", inserted: " + insertedCount + ", updated: " + updatedCount);
        removeOuDifference(source.id, orgOuExtIds, newOuExtIds);
        log.debug("Sync OUs FINISHED");
        return ous;
    }

    /**
     * Shared by syncOUs and the on-the-fly OU path of syncUsers. It removes OUs whose ext id was
     * in the database but not in the new set, and drops their mapping entry whether or not
     * removeOU reports success.
     */
    private void removeOuDifference(final String sourceName, final Set<String> orgOuExtIds, final Set<String> newOuExtIds) throws Exception {
        final Set<String> oldOuExtIds = subtract(orgOuExtIds, newOuExtIds);
        log.debug("OUs-to-remove count: " + oldOuExtIds.size());
        for (final String oldOuExtId : oldOuExtIds) {
            final long oldOuId = ouIdToExtId.getA(oldOuExtId);
            final OrgUnit oldOU = dbPersist.loadOU(oldOuId);
            ouIdToExtId.removeAB(new Long(oldOuId), oldOuExtId);
            if (dbPersist.removeOU(oldOuId, sourceName)) {
                logChange("REMOVE", "OU", "id = " + oldOuId + ", ext-id = " + oldOuExtId + ", ou = " + oldOU);
            }
        }
    }

    /**
     * Streams users from LDAP and, for each one, picks an OU, saves the user when allowed, writes
     * group memberships including ROLE_EVERYONE, reconciles cards and stores aliases. When
     * deletion is allowed and no IO-type error has occurred (or deletion is forced), it then
     * removes this source's users that were not seen, plus on-the-fly OUs no longer referenced.
     */
    protected void syncUsers(final Source source, final Map<String, LdapGroup> groups, final List<LdapOU> ous) throws Exception {
        log.debug("Sync users STARTED");
        // Sources without directory OU sync derive OUs from user attributes through ou-mapping;
        // these "on-the-fly" OUs are tracked separately so they can be pruned after the pass.
        final boolean ousOnthefly = !source.shouldSynchronizeOUs();
        final Set<String> ontheflyOrgOuExtIds = ouIdToExtId.valuesB();
        final Set<String> ontheflyNewOuExtIds = new HashSet();
        final Set<String> orgUserExtIds = userIdToExtId.valuesB();
        log.debug("Original-users count: " + orgUserExtIds.size());
        newUserExtIds = new HashSet();
        // Single-element arrays let the anonymous handler increment counters that the enclosing
        // method logs afterwards.
        final int[] insertedCount = {0};
        final int[] updatedCount = {0};
        log.debug("Processing fresh users STARTED");
        searchUsers(source, new UserSearchHandler() {
            // Runs once per accepted LDAP user. Errors are caught per user, so one bad entry does
            // not stop the search: a missing ext id is only logged, and other failures go into one
            // of the two exception lists.
            @Override
            public void handleSearchedUser(final Source source, final LdapUser user) {
                OrgUnit ou = null;
                boolean updated = false;
                boolean inserted = false;
                try {
                    final String extId = user.getLdapExtId();
                    if (extId == null) {
                        // This case is logged and skipped without entering either exception list,
                        // so it does not block the removal step.
                        throw new AttributeNotFoundException("User has undefined ext-id!");
                    }
                    user.setExtId(extId);
                    if (ousOnthefly) {
                        ou = getOuForUserByOuMapping(source, user);
                        if (ou != null) {
                            ontheflyNewOuExtIds.add(ou.getExtId());
                        }
                    } else {
                        // Directory-synchronized OUs are matched by DN: the deepest OU whose DN is
                        // a prefix of the user's DN wins.
                        ou = getOuForUserByDnPrefix(user, ous);
                    }
                    // 0 is stored as the OU number when no OU was found for the user.
                    final long ouNumber = (ou != null) ? ou.getNumber() : 0L;
                    user.setOu(ouNumber);
                    user.setSign(source.id);
                    // When import is off or canImport refuses, nothing is written for the user row
                    // itself, but the steps below still run with whatever id the LdapUser carries.
                    final PersistResult result = (source.importUsers && canImport(orgUserExtIds, user)) ? dbPersist.saveUser(source, user) : PersistResult.NOTHING;
                    switch (result) {
                        case INSERTED:
                            inserted = true;
                            break;
                        case UPDATED:
                            updated = true;
                            break;
                    }
                    final long userId = user.getId();
                    final List<LdapGroup> userGroups = getGroupsForUser(user, groups, source.userToAncestorGroupsRelations);
                    final List<Long> userGroupIds = new ArrayList();
                    for (final LdapGroup userGroup : userGroups) {
                        userGroupIds.add(new Long(userGroup.getId()));
                    }
                    // Every user's relation list ends with ROLE_EVERYONE in addition to the groups
                    // resolved from memberOf.
                    userGroupIds.add(new Long(UserInfo.ROLE_EVERYONE));
                    if (source.importUsers && canImport(orgUserExtIds, user)) {
                        // The third argument is true except in differential runs.
                        dbPersist.saveUserGroupRelations(userId, userGroupIds, !isThisDifferentialReplication(), source.id);
                    }
                    // Card reconciliation. If the card is in the database snapshot for this same
                    // user, it is removed from cards (so deleteObjects keeps it) and marked
                    // assigned. Otherwise, the first time it is seen in this run it is inserted
                    // for this user and the user counts as updated. Example: card "A1" stored for
                    // user 7 but now on user 5 is inserted for 5, while the row for 7 stays in
                    // cards and is deleted at the end when deletion is allowed.
                    if (source.cardAttributes.size() > 0 && userId > 0L) {
                        for (final String card : user.ldapCards) {
                            if (cards.containsKey(card) && cards.get(card).getUserId() == userId) {
                                cards.remove(card);
                                cardsAssigned.add(card);
                            } else {
                                if (!cardsAssigned.contains(card)) {
                                    if (!inserted) {
                                        updated = true;
                                    }
                                    dbPersist.insertCard(userId, card, source.id, isThisDifferentialReplication());
                                    cardsAssigned.add(card);
                                } else {
                                    log.warn("Card was already assigned. Check LDAP for duplicate:" + card);
                                }
                            }
                        }
                    }
                    final List<String> aliases = collectAliases(source, user);
                    if (aliases.size() > 0) {
                        // Aliases are stored lowercased, with null entries dropped by toLowerCase.
                        dbPersist.saveAliases(userId, toLowerCase(aliases), source.id);
                    }
                    if (inserted) {
                        logChange("ADD", "USER", user);
                        ++insertedCount[0];
                    }
                    // A user that was inserted is counted only as inserted, because a card insert
                    // sets updated only when inserted is false.
                    if (updated) {
                        ++updatedCount[0];
                        logChange("UPDATE", "USER", user);
                    }
                } catch (AttributeNotFoundException anfe) {
                    log.error(anfe.getMessage());
                } catch (Exception e) {
                    if (!(e instanceof java.io.IOException) && !(e.getCause() instanceof java.io.IOException)) {
                        log.error("Error while processing user " + user, e);
                        globalExceptions.add(e);
                    } else {
                        log.error("Error while processing user " + user + ". Exception was added into the list, as it can abort deleting of objects from DB.", e);
                        exceptions.add(e);
                    }
                }
            }
        });
        log.debug("Processing fresh users FINISHED");
        log.debug("Users STATS: new: " + newUserExtIds.size() + ", inserted: " + insertedCount[0] + ", updated: " + updatedCount[0]);
        // Removal requires a deleting run type and either no IO-type error so far in this run or
        // force-delete-on-error. The removal set is the user ext ids loaded before the pass minus
        // newUserExtIds.
        if (canDelete() && (exceptions.size() == 0 || forceDeleteOnError)) {
            final Set<String> oldUserExtIds = subtract(orgUserExtIds, newUserExtIds);
            log.debug("Users-to-remove count: " + oldUserExtIds.size());
            for (final String oldUserExtId : oldUserExtIds) {
                final long oldUserId = userIdToExtId.getA(oldUserExtId);
                final UserInfo oldUser = dbPersist.loadUser(oldUserId);
                // Only users whose sign equals this source's id are removed; users of other
                // sources are left for their own source's pass.
                if (source.id.equals(oldUser.getSign())) {
                    userIdToExtId.removeAB(new Long(oldUserId), oldUserExtId);
                    // Rows with bit 0x10000 set are not removed again; the code logs them as
                    // already deleted. The mapping entry above is dropped in both cases.
                    if ((oldUser.getFlag() & 0x10000L) == 0L) {
                        logChange("REMOVE", "USER", "id = " + oldUserId + ", ext-id = " + oldUserExtId + ", user = " + oldUser);
                        dbPersist.removeUser(oldUserId, source.isRemoveUsersCardsWhileDeactivating());
                    } else {
                        log.trace("User with ext-id = " + oldUserExtId + " was already deleted.");
                    }
                }
            }
            if (ousOnthefly) {
                // On-the-fly OU pruning sits inside the removal branch, so it obeys the same
                // run-type and error conditions as user removal.
                removeOuDifference(source.id, ontheflyOrgOuExtIds, ontheflyNewOuExtIds);
            }
        } else if (exceptions.size() > 0) {
            log.warn(exceptions.size() + " errors were occured. Removing was not executed.");
        }
        log.debug("Sync users FINISHED");
    }

    /**
     * Starts from the LDAP alias values and adds the login with its domain part cut off.
     * getAliasFromLogin returns the very same login object when no separator applies, so the
     * identity test adds an alias only when a domain part was actually cut.
     */
    private List<String> collectAliases(final Source source, final LdapUser user) {
        final ArrayList<String> aliases = new ArrayList<String>(user.ldapAliases);
        final String alias = getAliasFromLogin(source.isCutDomainFromLoginAdOpenLdap(), source.isCutDomainFromLoginNds(), user.getLogin());
        if (alias != user.getLogin()) {
            aliases.add(alias);
        }
        return aliases;
    }

    /**
     * Holds the ldapEngine monitor for the whole search, so no other search can re-point the
     * engine with setServer in the middle. It builds the attribute list, runs a paged search with
     * source.userFilter and turns each non-excluded entry that has a login into an LdapUser for
     * the handler.
     */
    public void searchUsers(final Source source, final UserSearchHandler handler) throws Exception {
        synchronized (ldapEngine) {
            final List<String> attributes = new ArrayList();
            attributes.add(source.attUserLogin);
            if (loadPrimaryGroups) {
                attributes.add("primaryGroupID");
            }
            attributes.add(source.attUserName);
            attributes.add(source.attUserSurname);
            attributes.add(source.attUserEmail);
            attributes.add(source.attUserHome);
            attributes.add(source.attUserMemberOf);
            attributes.add(getUserExtId(source));
            if (source.cardAttributes != null) {
                attributes.addAll(source.cardAttributes);
            }
            if (source.aliasAttributes != null) {
                attributes.addAll(source.aliasAttributes);
            }
            attributes.addAll(source.userAdditionalAttributes);
            // For sources without directory OU sync, the attributes named in ou-mapping are
            // requested too. Only these go into the user's additional-attribute map below, where
            // parseOuMappingAndCreateOuFromUser reads them back.
            final List<String> additionalAttributes = source.shouldSynchronizeOUs() ? new ArrayList() : source.parseOuMapping();
            attributes.addAll(additionalAttributes);
            ldapEngine.setServer(source.url, source.user, source.pass, source.dn);
            // The converter chain is built once per search from the card-conversions setting and
            // reused for every card of every user.
            final List<ICardConverter> convertor = ConvertorBuilder.build(source.cardConversion);
            ldapEngine.ldapSearch(source.userFilter, attributes, true, pageSize, new SearchHandler() {
                @Override
                public void handleSearch() throws NamingException {
                    final LdapUser user = new LdapUser();
                    final LdapName dn = getName();
                    // Excluded entries are skipped before any attribute is read.
                    if (isExcluded(dn, source.userExcludes)) {
                        log.debug("User " + dn + " is excluded");
                        return;
                    }
                    user.ldapName = dn;
                    final String login = getAttributeValue(source.attUserLogin);
                    // Entries with a null or blank login are not passed to the handler; the login
                    // is cut to 255 characters.
                    if (login != null && !login.trim().isEmpty()) {
                        user.setLogin((login.length() > 255) ? login.substring(0, 255) : login);
                        final String cn = getAttributeValue(source.attUserName);
                        final String sn = getAttributeValue(source.attUserSurname);
                        // The surname is cut out of the common name: cn "John Smith" with sn
                        // "Smith" gives name "John". When sn is missing, cn is used unchanged.
                        user.setName((cn != null && sn != null) ? cutOut(cn, sn) : cn);
                        user.setSurname(sn);
                        if (user.getName() != null && user.getName().length() > 255) {
                            user.setName(user.getName().substring(0, 255));
                        }
                        if (user.getSurname() != null && user.getSurname().length() > 255) {
                            user.setSurname(user.getSurname().substring(0, 255));
                        }
                        user.setHomedir(getAttributeValue(source.attUserHome));
                        // Emails are lowercased and cut to 100 characters, while names are cut to
                        // 255.
                        String email = getAttributeValue(source.attUserEmail);
                        if (email != null && !email.isEmpty()) {
                            email = email.toLowerCase();
                            if (email.length() > 100) {
                                email = email.substring(0, 100);
                            }
                        }
                        user.setEmail(email);
                        // The ext id attribute is chosen by getUserExtId, and its value may be
                        // rewritten by the user-id-regex through sedExtId.
                        user.ldapExtId = sedExtId(source, getAttributeValue(LdapReplicator.this.getUserExtId(source)));
                        user.ldapMemberOf = getAttributeValues(source.attUserMemberOf);
                        // With primary groups enabled, the user's primaryGroupID is looked up in
                        // primaryLdapGroups and the group DN is appended to memberOf, creating the
                        // list when the entry had none.
                        if (LdapReplicator.loadPrimaryGroups) {
                            user.setPrimaryGroupId(getAttributeValue("primaryGroupID"));
                            final long userPrimaryGroupId = user.getPrimaryGroupId();
                            final String userPrimaryGroupDN = LdapReplicator.primaryLdapGroups.get(userPrimaryGroupId);
                            if (userPrimaryGroupDN != null) {
                                if (user.ldapMemberOf == null) {
                                    user.ldapMemberOf = new ArrayList();
                                }
                                user.ldapMemberOf.add(userPrimaryGroupDN);
                            }
                        }
                        // 17 has neither the 0x8000 nor the 0x4000 bit that loadExtIdMappings
                        // reads as group or OU, so the saved row is later classified as a user.
                        user.setFlag(17);
                        if (source.cardAttributes != null) {
                            final List<String> ldapCards = new ArrayList();
                            final List<String> cardAttributes = getAttributesValues(source.cardAttributes);
                            for (final String cardAttribute : cardAttributes) {
                                log.debug("Searched user: parsing cardAttribute: " + cardAttribute);
                                // The separator is a regular expression for String.split. With
                                // separator ";" the value "1234;5678" yields two cards. An invalid
                                // pattern is logged and the whole value is kept as one card, and
                                // empty pieces are dropped.
                                String separator = source.cardSeparator;
                                String[] splittedCardAttributes = null;
                                if (!separator.isEmpty()) {
                                    try {
                                        splittedCardAttributes = cardAttribute.split(separator);
                                    } catch (PatternSyntaxException ex) {
                                        log.error("Card number cannot be splitted, check cardSeparator in LDAP wizard.", ex);
                                        splittedCardAttributes = new String[]{cardAttribute};
                                    }
                                } else {
                                    splittedCardAttributes = new String[]{cardAttribute};
                                }
                                for (String oneCard : splittedCardAttributes) {
                                    if (!oneCard.isEmpty()) {
                                        StringBuilder sb = new StringBuilder();
                                        // Every converter is applied to the raw piece and the
                                        // outputs are concatenated: with two converters returning
                                        // "X" and "Y" the stored card is "XY".
                                        for (final ICardConverter cc : convertor) {
                                            sb.append(cc.convert(oneCard, ReaderType.UNKNOWN));
                                        }
                                        String convertedCardAttr = sb.toString();
                                        log.debug("Searched user: converted cardAttribute: " + convertedCardAttr);
                                        ldapCards.add(convertedCardAttr);
                                    }
                                }
                            }
                            user.ldapCards = ldapCards;
                        }
                        if (source.aliasAttributes != null) {
                            user.ldapAliases = getAttributesValues(source.aliasAttributes);
                        }
                        user.setAdditionalAttributes(getAttributesValuesAsMap(additionalAttributes));
                        log.debug("Searched user: " + user);
                        handler.handleSearchedUser(source, user);
                    } else {
                        log.warn("User cannot be stored into DB, as he has no login in LDAP: " + this);
                    }
                }

                // Applies the source's user-id-regex. On the first match the result is the
                // concatenation of all non-null capture groups. Example: pattern "(\d+)-(\d+)" on
                // "ab12-34cd" gives "1234". Without a match, or without a pattern, the input is
                // returned unchanged, and a match with no groups gives an empty string.
                private String sedExtId(final Source source, final String input) {
                    String ret = input;
                    if (source.sedId != null && input != null) {
                        final Matcher m = source.sedId.matcher(input);
                        if (m.find()) {
                            ret = "";
                            for (int i = 1; i <= m.groupCount(); ++i) {
                                if (m.group(i) != null) {
                                    ret += m.group(i);
                                }
                            }
                        }
                    }
                    return ret;
                }
            });
        }
    }

    /**
     * Same locking and search scheme as searchUsers, for groups. Entries with a login are passed
     * to the handler, and entries lacking one are logged as errors and dropped.
     */
    public void searchGroups(final Source source, final GroupSearchHandler handler) throws Exception {
        synchronized (ldapEngine) {
            final List<String> attributes = new ArrayList();
            attributes.add(source.attGroupName);
            attributes.add(source.attGroupDescription);
            attributes.add(source.attGroupMemberOf);
            attributes.add(source.groupExtIdAttribute);
            if (loadPrimaryGroups) {
                attributes.add("primaryGroupToken");
            }
            attributes.addAll(source.groupAdditionalAttributes);
            ldapEngine.setServer(source.url, source.user, source.pass, source.dn);
            ldapEngine.ldapSearch(source.groupFilter, attributes, true, pageSize, new SearchHandler() {
                @Override
                public void handleSearch() throws NamingException {
                    final LdapGroup group = new LdapGroup();
                    final LdapName dn = getName();
                    if (isExcluded(dn, source.groupExcludes)) {
                        log.debug("Group " + dn + " is excluded");
                        return;
                    }
                    group.ldapName = dn;
                    // Read from the group-ext_id attribute; the default objectGUID is in the
                    // default binary attribute list of configureGlobal.
                    group.ldapExtId = getAttributeValue(source.groupExtIdAttribute);
                    if (LdapReplicator.loadPrimaryGroups) {
                        group.setPrimaryGroupToken(getAttributeValue("primaryGroupToken"));
                    }
                    group.setLogin(getAttributeValue(source.attGroupName));
                    if (group.getLogin() != null && group.getLogin().length() > 255) {
                        group.setLogin(group.getLogin().substring(0, 255));
                    }
                    group.setDescript(getAttributeValue(source.attGroupDescription));
                    if (group.getDescript() != null && group.getDescript().length() > 255) {
                        group.setDescript(group.getDescript().substring(0, 255));
                    }
                    group.setMemberOfs(getAttributeValues(source.attGroupMemberOf));
                    // 32769 contains bit 0x8000, the bit loadExtIdMappings reads as a group row.
                    group.setFlag(32769);
                    group.setAdditionalAttributes(getAttributesValuesAsMap(source.groupAdditionalAttributes));
                    log.debug("Searched group: " + group);
                    if (group.getLogin() != null) {
                        handler.handleSearchedGroup(source, group);
                    } else {
                        log.error("Group without mandatory field [login]: " + group.toString());
                    }
                }
            });
        }
    }

    /**
     * Searches OUs with ou-filter. It calls getOuExtId, which throws for sources whose ou-mapping
     * is not of the DN: form, so callers check shouldSynchronizeOUs first (syncSource, test).
     */
    public void searchOUs(final Source source, final OUSearchHandler handler) throws Exception {
        synchronized (ldapEngine) {
            final List<String> attributes = new ArrayList();
            attributes.add(source.attOuName);
            attributes.add(getOuExtId(source));
            attributes.addAll(source.ouAdditionalAttributes);
            ldapEngine.setServer(source.url, source.user, source.pass, source.dn);
            ldapEngine.ldapSearch(source.ouFilter, attributes, true, pageSize, new SearchHandler() {
                @Override
                public void handleSearch() throws NamingException {
                    final LdapOU ou = new LdapOU();
                    final LdapName dn = getName();
                    if (isExcluded(dn, source.ouExcludes)) {
                        log.debug("OU " + dn + " is excluded");
                        return;
                    }
                    ou.ldapName = dn;
                    final String extIdMapping = getOuExtId(source);
                    ou.ldapExtId = getAttributeValue(extIdMapping);
                    // A missing ext id throws a RuntimeException from inside the search callback,
                    // which ends the whole OU search for the source rather than skipping one
                    // entry.
                    if (source.shouldSynchronizeOUs() && ou.ldapExtId == null) {
                        throw new RuntimeException("Attribute[" + source.ouMapping + "] not found in LDAP replication.");
                    }
                    ou.setName(getAttributeValue(source.attOuName));
                    if (ou.getName() != null && ou.getName().length() > 255) {
                        ou.setName(ou.getName().substring(0, 255));
                    }
                    // 16385 contains bit 0x4000, the bit loadExtIdMappings reads as an OU row.
                    ou.setFlag(16385);
                    ou.setAdditionalAttributes(getAttributesValuesAsMap(source.ouAdditionalAttributes));
                    log.debug("Searched OU: " + ou);
                    handler.handleSearchedOU(source, ou);
                }
            });
        }
    }

    public Map<String, LdapGroup> searchGroups(final Source source) throws Exception {
        final Map<String, LdapGroup> groups = new HashMap();
        searchGroups(source, new GroupSearchHandler() {
            @Override
            public void handleSearchedGroup(final Source source, final LdapGroup group) {
                // Keys are uppercased DNs; collectGroups uppercases memberOf values the same way,
                // so DN case differences between the attributes do not break the lookup. A
                // repeated DN keeps the last group.
                groups.put(group.ldapName.toString().toUpperCase(), group);
            }
        });
        return groups;
    }

    public List<LdapOU> searchOUs(final Source source) throws Exception {
        final List<LdapOU> ous = new ArrayList();
        searchOUs(source, new OUSearchHandler() {
            @Override
            public void handleSearchedOU(final Source source, final LdapOU ou) {
                ous.add(ou);
            }
        });
        return ous;
    }

    public boolean isUserIdToExtIdMappingEquiv(final Source source) {
        // A mapping without the "ID-" prefix is used directly as the ext id attribute name.
        return !source.userMapping.startsWith("ID-");
    }

    /**
     * Example: "ID-GUID" with user-mapping-conversion on gives "objectGUID", with it off gives
     * "GUID"; "ID-employeeID" gives "employeeID"; "mail" gives "mail".
     */
    public String getUserExtId(final Source source) {
        if (isUserIdToExtIdMappingEquiv(source)) {
            return source.userMapping;
        }
        final String extId = source.userMapping.substring("ID-".length());
        return (source.userMappingConversion && "GUID".equals(extId)) ? "objectGUID" : extId;
    }

    /**
     * Example: "DN:GUID" gives "objectGUID" when ou-mapping-conversion is on; "DN:entryUUID" gives
     * "entryUUID".
     */
    public String getOuExtId(final Source source) {
        if (!source.shouldSynchronizeOUs()) {
            throw new RuntimeException("OU-mapping (" + source.ouMapping + ") does not start with \"DN:\"");
        }
        final String ret = source.ouMapping.substring("DN:".length());
        return (source.ouMappingConversion && "GUID".equals(ret)) ? "objectGUID" : ret;
    }

    /**
     * Derives an OU from user attributes for mappings NUMBER:, NAME:, NN1: and NN2:, and throws
     * for anything else. It returns null when the needed attribute is absent, returns the stored
     * OU with an updated name when one exists with the derived number, and otherwise builds an
     * unsaved OrgUnit that must have a name and an ext id.
     */
    public OrgUnit parseOuMappingAndCreateOuFromUser(final Source source, final LdapUser user) throws Exception {
        if (source.shouldSynchronizeOUs()) {
            throw new RuntimeException("OU-mapping (" + source.ouMapping + ") starts with \"DN:\"");
        }
        String name = null;
        long number = -1L;
        String extId = null;
        boolean hasOu = false;
        if (source.ouMapping.startsWith("NUMBER:")) {
            final String attName = source.ouMapping.substring("NUMBER:".length());
            // Example: "NUMBER:deptNo" with deptNo " 42 " gives number 42, name "OU-42" and ext id
            // "42". A non-numeric value throws NumberFormatException out of the method.
            final String numberStr = getAdditionalAttributeValue(user, attName);
            if (numberStr != null) {
                number = Long.parseLong(numberStr.trim());
                name = "OU-" + number;
                extId = String.valueOf(number);
                hasOu = true;
            }
        } else if (source.ouMapping.startsWith("NAME:")) {
            // The OU name doubles as its ext id. The number is the id already mapped to that ext
            // id, or the id of a newly saved OU, which is then written back as the OU's number.
            final String attName = source.ouMapping.substring("NAME:".length());
            final String ouName = getAdditionalAttributeValue(user, attName);
            if (ouName != null) {
                name = ouName;
                extId = name;
                number = 0L;
                if (extId != null) {
                    final Long id = ouIdToExtId.getA(extId);
                    if (id != null) {
                        number = id;
                    } else {
                        final OrgUnit ou = new OrgUnit();
                        ou.setExtId(extId);
                        ou.setName(ouName);
                        dbPersist.saveOU(source, ou);
                        number = ou.getId();
                        ou.setNumber(number);
                        dbPersist.update(ou);
                    }
                }
                hasOu = true;
            }
        } else if (source.ouMapping.startsWith("NN1:")) {
            // Example: "NN1:deptNo:deptName" takes the number from deptNo and the name from
            // deptName. The mapping must split into exactly two parts, so a third colon is
            // rejected. Both values must be present, or no OU results.
            final String rest = source.ouMapping.substring("NN1:".length());
            final String[] restArray = rest.split(":");
            if (restArray.length != 2) {
                throw new RuntimeException("OU-mapping (" + source.ouMapping + ") does not contain two colons");
            }
            final String numberAtt = restArray[0];
            final String nameAtt = restArray[1];
            final String numberStr = getAdditionalAttributeValue(user, numberAtt);
            final String ouName = getAdditionalAttributeValue(user, nameAtt);
            if (numberStr != null && ouName != null) {
                try {
                    number = Integer.parseInt(numberStr.trim());
                } catch (NumberFormatException e) {
                    throw new Exception("Cannot parse OU-number from attribute name \"" + numberAtt + "\" value \"" + numberStr + "\"", e);
                }
                name = ouName;
                extId = String.valueOf(number);
                hasOu = true;
            }
        } else {
            if (!source.ouMapping.startsWith("NN2:")) {
                throw new RuntimeException("Unknown format of OU-mapping (" + source.ouMapping + ")");
            }
            // Format is attribute:order:regex, split at the first two colons so the regex may
            // contain colons. Example: "NN2:department:number,name:(\d+)-(.*)" on "42-Sales" gives
            // number 42 and name "Sales"; with order "name,number" the groups swap roles.
            final String rest = source.ouMapping.substring("NN2:".length());
            final int colon1 = rest.indexOf(':');
            if (colon1 == -1) {
                throw new Exception("OU-mapping (" + source.ouMapping + ") does not contain at least 3 colons");
            }
            final int colon2 = rest.indexOf(':', colon1 + 1);
            if (colon2 == -1) {
                throw new Exception("OU-mapping (" + source.ouMapping + ") does not contain at least 3 colons");
            }
            final String attName = rest.substring(0, colon1);
            final String orders = rest.substring(colon1 + 1, colon2);
            final String patternStr = rest.substring(colon2 + 1);
            final Pattern pattern = Pattern.compile(patternStr);
            final String attValue = getAdditionalAttributeValue(user, attName);
            if (attValue != null) {
                final Matcher matcher = pattern.matcher(attValue);
                final boolean found = matcher.find();
                if (!found) {
                    // Unlike a missing attribute, which yields no OU, a value the pattern does not
                    // match is an error.
                    throw new Exception("Regex pattern \"" + patternStr + "\" was not found inside attribute \"" + attName + "\" value \"" + attValue + "\"");
                }
                String numberStr;
                if ("number,name".equalsIgnoreCase(orders)) {
                    numberStr = matcher.group(1);
                    name = matcher.group(2);
                } else {
                    if (!"name,number".equalsIgnoreCase(orders)) {
                        throw new Exception("Unknown order string before pattern: (" + orders + ")");
                    }
                    numberStr = matcher.group(2);
                    name = matcher.group(1);
                }
                try {
                    number = Integer.parseInt(numberStr.trim());
                } catch (NumberFormatException e) {
                    throw new Exception("Cannot parse ou-number from group \"" + numberStr + "\" of attribute name \"" + attName + "\" value \"" + attValue + "\"", e);
                }
                extId = String.valueOf(number);
                hasOu = true;
            }
        }
        if (!hasOu) {
            return null;
        }
        // Reached only if a branch set hasOu without a number.
        if (number == -1L) {
            throw new Exception("OU number from user " + user + " is not set");
        }
        OrgUnit ou = dbPersist.loadOUByNumber(number);
        // The renamed OU is returned without being saved here; getOuForUserByOuMapping decides
        // whether it is written.
        if (ou != null) {
            ou.setName(name);
            return ou;
        }
        ou = new OrgUnit();
        ou.setFlag(16385);
        ou.setSign(source.id);
        ou.setNumber(number);
        if (name != null) {
            ou.setName(name);
        } else {
            throw new Exception("OU name from user " + user + " is not set");
        }
        if (extId != null) {
            ou.setExtId(extId);
        } else {
            throw new Exception("OU ext-id from user " + user + " is not set");
        }
        return ou;
    }

    public String getAdditionalAttributeValue(final LdapObject lo, final String name) {
        final Map<String, String> aa = lo.getAdditionalAttributes();
        return (aa == null) ? null : aa.get(name);
    }

    /**
     * LdapName.startsWith compares the rightmost RDNs, so an exclude is a subtree:
     * "OU=Disabled,DC=corp,DC=com" excludes "CN=x,OU=Disabled,DC=corp,DC=com". The assert
     * documents that the list must not be null; configureSource supplies an empty list when no
     * excludes are set.
     */
    public boolean isExcluded(final LdapName dn, final List<LdapName> excludes) {
        assert excludes != null;
        for (final LdapName exclude : excludes) {
            if (dn.startsWith(exclude)) {
                return true;
            }
        }
        return false;
    }

    public boolean isUserInOuByDnPrefix(final LdapUser user, final LdapOU ou) {
        return user.ldapName.startsWith(ou.ldapName);
    }

    /**
     * Picks the deepest containing OU. For user "CN=a,OU=Sales,OU=EU,DC=corp" both "OU=EU,DC=corp"
     * and "OU=Sales,OU=EU,DC=corp" match, and the latter wins with more RDNs. Ties keep the first
     * OU in list order.
     */
    public LdapOU getOuForUserByDnPrefix(final LdapUser user, final List<LdapOU> ous) {
        LdapOU ret = null;
        for (final LdapOU ou : ous) {
            if (isUserInOuByDnPrefix(user, ou) && (ret == null || ret.ldapName.size() < ou.ldapName.size())) {
                ret = ou;
            }
        }
        return ret;
    }

    /**
     * Resolves each memberOf DN against the loaded groups. Unknown DNs are ignored, and with
     * ancestor relations on, the groups' own memberOf values are followed too.
     */
    public List<LdapGroup> getGroupsForUser(final LdapUser user, final Map<String, LdapGroup> groups, final boolean ancestors) {
        final List<LdapGroup> ret = new ArrayList();
        if (user.ldapMemberOf != null) {
            for (final String memberOf : user.ldapMemberOf) {
                collectGroups(groups, ret, memberOf, ancestors);
            }
        }
        return ret;
    }

    private void collectGroups(final Map<String, LdapGroup> groups, final List<LdapGroup> ret, final String name, final boolean ancestors) {
        final LdapGroup group = groups.get(name.toUpperCase());
        // The contains check stops revisits, so a group cycle such as A in B and B in A ends after
        // each group is added once.
        if (group != null && !ret.contains(group)) {
            ret.add(group);
            if (ancestors && group.getMemberOfs() != null) {
                for (final String memberOf : group.getMemberOfs()) {
                    if (memberOf != null) {
                        collectGroups(groups, ret, memberOf, true);
                    }
                }
            }
        }
    }

    /**
     * Builds the OU from the user's attributes and writes it unless a row exists that lacks bit
     * 0x10000 and has the same name. A new OU whose number is still 0 gets its own id as number
     * and is saved a second time.
     */
    protected OrgUnit getOuForUserByOuMapping(final Source source, final LdapUser user) throws Exception {
        final OrgUnit ou = parseOuMappingAndCreateOuFromUser(source, user);
        if (ou == null) {
            return null;
        }
        final UserInfo tmpOU = dbPersist.loadOU(ou.getId());
        final boolean isAlreadyInDBwithSameName = tmpOU != null && (tmpOU.getFlag() & 0x10000L) == 0L && tmpOU.getName().equals(ou.getName()); // if in DB, not removed and same name
        if (isAlreadyInDBwithSameName) {
            log.info("OU was already in db: [id=" + ou.getId() + ", number=" + ou.getNumber() + ", eid=" + ou.getExtId() + ", name=" + ou.getName() + "], ignoring");
        } else {
            // Clearing the bit is a plain subtraction, e.g. flag 81921 (16385 + 65536) becomes
            // 16385; it runs only when a row was found.
            if (tmpOU != null && (ou.getFlag() & 0x10000L) == 65536L) {
                ou.setFlag(ou.getFlag() - 65536);
            }

            final PersistResult result = dbPersist.saveOU(source, ou);
            if (result == PersistResult.INSERTED) {
                // The change is reported only when saveOU answers INSERTED, labelled ADD if no row
                // was loaded and UPDATE otherwise.
                logChange((tmpOU == null) ? "ADD" : "UPDATE", "OU", ou);
            }
            if (ou.getNumber() == 0L) {
                ou.setNumber(ou.getId());
                dbPersist.saveOU(source, ou);
            }

        }
        return ou;
    }

    /**
     * Rebuilds all three ext-id maps from every users row with a non-null ext_id. Bit 0x8000 sends
     * a row to the group map, otherwise bit 0x4000 to the OU map, otherwise to the user map, so a
     * row with both bits counts as a group. Rows with a null id, ext id or flag are skipped.
     */
    protected void loadExtIdMappings(final String ldapId) throws SQLException {
        log.debug("Loading Ext-id mappings STARTED");
        userIdToExtId.clear();
        groupIdToExtId.clear();
        ouIdToExtId.clear();
        SQLExecutor.query("select id, ext_id, flag from users where (ext_id is not null)", null, new SQLExecutor.RowHandler() {
            @Override
            public void handle(final Map row, final Object[] userdata) {
                final Number nid = (Number) row.get("id");
                final String extId = (String) row.get("ext_id");
                final Number nflag = (Number) row.get("flag");
                if (nid == null || extId == null || nflag == null) {
                    return;
                }
                final long id = nid.longValue();
                final long flag = nflag.longValue();
                if ((flag & 0x8000L) != 0x0L) {
                    LdapReplicator.this.groupIdToExtId.putAB(new Long(id), extId);
                } else if ((flag & 0x4000L) != 0x0L) {
                    LdapReplicator.this.ouIdToExtId.putAB(new Long(id), extId);
                } else {
                    LdapReplicator.this.userIdToExtId.putAB(new Long(id), extId);
                }
            }
        });
        log.debug("Ext-id mapping counts: user - " + userIdToExtId.size() + ", group - " + groupIdToExtId.size() + ", ou - " + ouIdToExtId.size());
        log.debug("Loading Ext-id mappings FINISHED");
    }

    /**
     * Returns a new set and leaves both inputs untouched: {a, b, c} minus {b, d} is {a, c}.
     */
    private static Set<String> subtract(final Set<String> a, final Set<String> b) {
        final Set<String> ret = new HashSet();
        ret.addAll(a);
        ret.removeAll(b);
        return ret;
    }

    /**
     * Removes only the first occurrence and trims the rest: "Smith John Smith" minus "Smith" gives
     * "John Smith".
     */
    private String cutOut(final String from, final String what) {
        final int start = from.indexOf(what);
        if (start < 0) {
            return from;
        }
        return (from.substring(0, start) + from.substring(start + what.length())).trim();
    }

    /**
     * Every change goes to the listener first and then to the debug log. A null instance is
     * reported as "null".
     */
    public void logChange(final String type, final String entity, final Object instance) {
        final String info = String.valueOf(instance);
        final String changeMessage = type + " " + entity + " - " + info;
        listener.onChange(type, entity, info);
        log.debug(changeMessage);
    }

    /**
     * Looks up "ldap-replicator-<source>-<name>", then falls back to the wildcard source "*".
     * Example: for source "ad1" and name "url" it tries "ldap-replicator-ad1-url" and then
     * "ldap-replicator-*-url". A null source reads only "ldap-replicator-<name>", and the "*"
     * check stops the recursion after one fallback.
     */
    protected String getConfigString(final String source, final String name, final String dflt) {
        final String value = YBoxConfig.getProperty(CONFIG_PREFIX + ((source != null) ? (source + "-") : "") + name, null);
        if (value != null) {
            return value;
        }
        if (source == null) {
            return dflt;
        }
        if ("*".equals(source)) {
            return dflt;
        }
        return getConfigString("*", name, dflt);
    }

    protected String getConfigStringNotNull(final String source, final String name) {
        final String value = getConfigString(source, name, null);
        if (value == null) {
            throw new RuntimeException("Config value for name \"" + CONFIG_PREFIX + ((source != null) ? ("(" + source + "|*)-") : "") + name + "\" is not defined");
        }
        return value;
    }

    protected String[] getConfigStringArray(final String source, final String name, final String[] dflt) {
        return getConfigStringArray(source, name, dflt, ",");
    }

    /**
     * A missing key returns dflt, but a blank value returns an empty array, so an empty setting
     * can switch off a default list. The separator is a regex, which is why the excludes pass
     * "\\|".
     */
    protected String[] getConfigStringArray(final String source, final String name, final String[] dflt, final String separator) {
        final String values = getConfigString(source, name, null);
        if (values == null) {
            return dflt;
        }
        if (values.trim().length() == 0) {
            return new String[0];
        }
        return values.split(separator);
    }

    protected List<String> getConfigStringList(final String source, final String name, final List<String> dflt) {
        final String[] values = getConfigStringArray(source, name, null);
        // Arrays.asList gives a fixed-size list backed by the split array.
        return (values != null) ? Arrays.asList(values) : dflt;
    }

    protected int getConfigInteger(final String source, final String name, final int dflt) {
        final String value = getConfigString(source, name, null);
        if (value == null) {
            return dflt;
        }
        try {
            // Surrounding spaces are allowed; any other unparsable text is logged and replaced by
            // dflt.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            log.error("Cannot parse value (" + value + ") as integer", e);
            return dflt;
        }
    }

    protected boolean getConfigBoolean(final String source, final String name, final boolean dflt) {
        final String value = getConfigString(source, name, null);
        if (value == null) {
            return dflt;
        }
        // Only "true", "yes" and "enabled" in any case count as true; any other text, such as "1",
        // is false and does not fall back to dflt.
        return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "enabled".equalsIgnoreCase(value);
    }

    /**
     * Must run before sync or test. It applies global settings, rebuilds the source list from
     * "source-ids", opens the USN file and, for differential runs, refuses to start unless every
     * listed source has a stored USN above zero. The cluster database driver is loaded last.
     */
    public void configure() throws LdapReplicatorException {
        log.debug("Configuration BEGIN");
        configureGlobal();
        // "source-ids" is required; entries are split on commas and trimmed, so "ad1, ad2" yields
        // sources "ad1" and "ad2".
        final String[] sourceIds = getConfigStringNotNull(null, "source-ids").split(",");
        log.debug("");
        // Clearing first lets configure() be called again without duplicating sources.
        sources.clear();
        log.info("This is " + type.getName() + " replication.");
        if (isSemiOnlineMode) {
            log.info("Runs in semi-online mode. New users will not be added.");
        }
        highestUSNPropFileName = new File(confPath, "replicator.usn").getPath();
        log.debug("File with states for differential replications (" + highestUSNPropFileName + ").");
        LdapReplicator.prevUSNPropertyFile = new PropertyFile(highestUSNPropFileName);
        LdapReplicator.newUSNPropertyFile = new PropertyFile(highestUSNPropFileName);
        if (isThisDifferentialReplication()) {
            log.debug("Checking USN property file: " + highestUSNPropFileName);
            for (final Map.Entry<Object, Object> e : LdapReplicator.prevUSNPropertyFile.getProperties().entrySet()) {
                log.debug("USN for source: " + e.getKey() + " is " + e.getValue());
            }
            boolean checkPassed = true;
            for (int i = 0; i < sourceIds.length; ++i) {
                final String sourceId = sourceIds[i].trim();
                final String previousHighestUSN = LdapReplicator.prevUSNPropertyFile.getProperties().getProperty(sourceId);
                // A source that was never fully replicated, or whose stored value is not positive,
                // fails the check; all sources are checked before throwing so every bad one is
                // logged.
                if (previousHighestUSN == null || StringUtils.parseLong(previousHighestUSN) <= 0L) {
                    checkPassed = false;
                    log.error("Invalid USN value found: source=" + sourceId + ", value=" + previousHighestUSN);
                }
            }
            if (!checkPassed) {
                throw new LdapReplicatorException("Differential replication cannot be started, as the USN value of each source is not known. Execute FULL replication first.");
            }
        }
        for (int i = 0; i < sourceIds.length; ++i) {
            final String sourceId = sourceIds[i].trim();
            log.debug("Configuring source: " + sourceId);
            final Source source = new Source(sourceId);
            try {
                configureSource(source);
            } catch (InvalidNameException inex) {
                // Raised by an exclude entry that is not a valid DN; it is wrapped so configure()
                // stops with a LdapReplicatorException.
                log.error("Unable to configure source: " + source.toString(), inex);
                throw new LdapReplicatorException("Unable to configure source: " + source.toString(), inex);
            }
            source.log();
            sources.add(source);
            log.debug("");
        }
        Database.loadDriverFromCFG(new File(confPath, "cmldb-cluster.conf").getPath(), NO_SYNC_DRIVER_ID);
        log.debug("Configuration END");
        log.debug("");
    }

    /**
     * Sets the page size, chooses the directory engine from "ldap-type" (AD, NDS or OPEN in any
     * case; anything else falls back to Active Directory with a warning), registers binary
     * attributes and reads the global switches. Binary attributes are registered on the new
     * engine, so the engine must be created first.
     */
    private void configureGlobal() {
        final int pageSize = getConfigInteger(null, "page-size", -1);
        setPageSize(pageSize);
        final String ldapTypeString = getConfigString(null, "ldap-type", DEFAULT_LDAP_TYPE);
        if ("AD".equalsIgnoreCase(ldapTypeString)) {
            ldapEngine = new ActiveDirectoryEngine(type);
        } else if ("NDS".equalsIgnoreCase(ldapTypeString)) {
            ldapEngine = new NovellDirectoryServicesEngine(type);
        } else if ("OPEN".equalsIgnoreCase(ldapTypeString)) {
            ldapEngine = new LdapEngine(type);
        } else {
            log.warn("Unknown ldap type: " + ldapTypeString);
            ldapEngine = new ActiveDirectoryEngine(type);
            log.warn("Instead of unsupported ldap type is used: ActiveDirectory");
        }
        // A configured "binary-attributes" list replaces this default list entirely instead of
        // extending it.
        final String[] binaryAttributes = getConfigStringArray(null, "binary-attributes", new String[]{"objectGUID", "objectSid", "msExchMailboxGuid", "msExchMailboxSecurityDescriptor"});
        for (int i = 0; i < binaryAttributes.length; ++i) {
            addBinaryAttribute(binaryAttributes[i]);
        }
        loadPrimaryGroups = getConfigBoolean(null, "load-primary-groups", false);
        log.debug("Load user's primary group (AD only): " + loadPrimaryGroups);
        forceDeleteOnError = getConfigBoolean(null, "force-delete-on-error", false);
        log.debug("Will LDAP objects be deleted in case an error occurs?: " + forceDeleteOnError);
        isSemiOnlineMode = getConfigBoolean(null, "online-mode", false);
    }

    /**
     * Copies one source's settings, each with a per-source key, a "*" fallback and a default. Only
     * "url" and "dn" are mandatory.
     */
    private void configureSource(final Source source) throws InvalidNameException {
        source.url = getConfigStringNotNull(source.id, "url");
        source.user = getConfigString(source.id, "user", "");
        source.pass = getConfigString(source.id, "pass", "");
        source.dn = getConfigStringNotNull(source.id, "dn");
        final List<String> cardAttributes = getConfigStringList(source.id, "card-attributes", null);
        source.setCardAttributes(cardAttributes);
        final List<String> aliasAttributes = getConfigStringList(source.id, "alias-attributes", null);
        source.setAliasAttributes(aliasAttributes);
        final String userFilter = getConfigString(source.id, "user-filter", "(objectClass=user)");
        final String groupFilter = getConfigString(source.id, "group-filter", "(objectClass=group)");
        final String ouFilter = getConfigString(source.id, "ou-filter", "(objectClass=organizationalUnit)");
        source.setFilters(userFilter, groupFilter, ouFilter);
        final String groupExtIdAttribute = getConfigString(source.id, "group-ext_id", "objectGUID");
        source.setGroupExtIdAttribute(groupExtIdAttribute);
        final String attUserLogin = getConfigString(source.id, "usr-login", "sAMAccountName");
        final String attUserName = getConfigString(source.id, "usr-name", "cn");
        final String attUserSurname = getConfigString(source.id, "usr-surname", "sn");
        final String attUserEmail = getConfigString(source.id, "usr-email", "mail");
        final String attUserMemberOf = getConfigString(source.id, "usr-member", "memberOf");
        final String attUserHome = getConfigString(source.id, "usr-home", "homeFolder");
        source.setUserAttributes(attUserLogin, attUserName, attUserSurname, attUserEmail, attUserMemberOf, attUserHome);
        final String attGroupName = getConfigString(source.id, "group-name", "sAMAccountName");
        final String attGroupDescription = getConfigString(source.id, "group-description", "description");
        final String attGroupMemberOf = getConfigString(source.id, "group-member", "memberOf");
        source.setGroupAttributes(attGroupName, attGroupDescription, attGroupMemberOf);
        final String attOuName = getConfigString(source.id, "ou-name", "name");
        source.setOuAttributes(attOuName);
        source.setCardConversion(getConfigString(source.id, "card-conversions", ""));
        source.setCardSeparator(getConfigString(source.id, "cardSeparator", ""));
        final String userMapping = getConfigString(source.id, "user-mapping", "ID-GUID");
        source.setUserMapping(userMapping);
        final boolean userMappingConversion = getConfigBoolean(source.id, "user-mapping-conversion", true);
        source.setUserMappingConversion(userMappingConversion);
        final String ouMapping = getConfigString(source.id, "ou-mapping", "DN:GUID");
        source.setOuMapping(ouMapping);
        final boolean ouMappingConversion = getConfigBoolean(source.id, "ou-mapping-conversion", true);
        source.setOuMappingConversion(ouMappingConversion);
        final boolean ouMappingOnlyExistingValue = getConfigBoolean(source.id, "ou-mapping-only-existing-value", false);
        source.setOuMappingOnlyExistingValue(ouMappingOnlyExistingValue);

        final boolean userToAncestorGroupsRelations = getConfigBoolean(source.id, "ancestor-groups-relations", false);
        source.setUserToAncestorGroupsRelations(userToAncestorGroupsRelations);

        source.setImportUsers(getConfigBoolean(source.id, "import-users", true));
        final String cutDomain = getConfigString(source.id, "cut-domain-from-login", "none");
        // "atSighOrBackslash" enables the AD/OpenLDAP rule and "dot" the NDS rule; any other
        // value, including the default "none", leaves both off.
        if (cutDomain.equals("atSighOrBackslash")) {
            source.setCutDomainFromLoginAdOpenLdap(true);
        } else if (cutDomain.equals("dot")) {
            source.setCutDomainFromLoginNds(true);
        }
        source.setCheckLoginIsUnique(getConfigBoolean(source.id, "check-login-unique", true));
        source.setOverwriteDuplicateUser(getConfigBoolean(source.id, "overwrite-duplicate-user", false));
        source.setMergeDuplicateUsers(getConfigBoolean(source.id, "mergeDuplicateUsers", false));
        source.setInSemiOnlineMode(isSemiOnlineMode);
        // Exclude lists are DNs separated by "|", because DNs themselves contain commas.
        final String[] userExcludes = getConfigStringArray(source.id, "excludes-user", null, "\\|");
        final String[] groupExcludes = getConfigStringArray(source.id, "excludes-group", null, "\\|");
        final String[] ouExcludes = getConfigStringArray(source.id, "excludes-ou", null, "\\|");
        source.setExcludes(convertStringArrayToLdapNameList(userExcludes), convertStringArrayToLdapNameList(groupExcludes), convertStringArrayToLdapNameList(ouExcludes));
        source.setSedID(getConfigString(source.id, "user-id-regex", null));
        source.keepUsersCostCenter = getConfigBoolean(source.id, "keep-users-in-internal-costcenter", false);
        source.keepUsersHomefolder = getConfigBoolean(source.id, "keep-internal-homefolders", false);
        source.setRemoveUsersCardsWhileDeactivating(getConfigBoolean(source.id, "removeUsersCardsWhileDeactivating", false));
    }

    public List<LdapName> convertStringArrayToLdapNameList(final String[] dns) throws InvalidNameException {
        final List<LdapName> ret = new ArrayList();
        if (dns != null) {
            for (final String dn : dns) {
                // An invalid DN throws InvalidNameException, which configure() wraps and rethrows.
                ret.add(new LdapName(dn));
            }
        }
        return ret;
    }

    private List<String> toLowerCase(final List<String> ls) {
        final List<String> ret = new ArrayList();
        for (final String str : ls) {
            if (str != null) {
                ret.add(str.toLowerCase());
            }
        }
        return ret;
    }

    /**
     * Dry run that searches groups, OUs and users of each source and converts them to UserInfo
     * objects without calling DbPersist. Results are grouped by source id in configuration order.
     * Any exception is logged and the results gathered so far are returned.
     */
    public Map<String, List<UserInfo>> test() {
        assert type == ReplicationType.TEST;
        final Map<String, List<UserInfo>> result = new LinkedHashMap();
        try {
            configure();
            for (final Source source : sources) {
                final List<UserInfo> list = new ArrayList();
                result.put(source.id, list);
                searchGroups(source, new GroupSearchHandler() {
                    @Override
                    public void handleSearchedGroup(final Source source, final LdapGroup group) {
                        list.add(ConversionHelper.toGroupInfo(group));
                    }
                });
                // Sources whose ou-mapping is not of the DN: form get an error logged and no OU
                // list, but their groups and users are still listed.
                if (source.ouMapping.startsWith("DN:")) {
                    searchOUs(source, new OUSearchHandler() {
                        @Override
                        public void handleSearchedOU(final Source source, final LdapOU ou) {
                            list.add(ConversionHelper.toOU(ou));
                        }
                    });
                } else {
                    log.error("Failed to replicate! OU-mapping (" + source.ouMapping + ") does not start with \"DN:\"");
                }
                searchUsers(source, new UserSearchHandler() {
                    @Override
                    public void handleSearchedUser(final Source source, final LdapUser user) {
                        list.add(ConversionHelper.toUserInfo(user));
                    }
                });
            }
        } catch (Exception e) {
            log.error("Error while running test.", e);
        }
        return result;
    }

    /**
     * Entry point for non-test runs: configure, narrow filters for SYNC, then sync. sync() already
     * reports to the listener in its finally block, and an exception it throws also reaches this
     * catch, which reports its message through onError.
     */
    @Override
    public void run() {
        assert type != ReplicationType.TEST;
        try {
            listener.onStart();
            configure();
            modifyFilter();
            // A SYNC run whose last processed source gave no login or card attribute to search by
            // ends without calling sync().
            if (canSynchronize()) {
                sync();
            }
        } catch (Exception e) {
            log.error("Error during synchronization", e);
            listener.onError(e.getMessage());
        }
    }

    /**
     * Messages are de-duplicated through a HashSet, so their order is unspecified, and each one,
     * including the last, is followed by the divider. Example: two errors both saying "timeout"
     * give "timeout<br/>".
     */
    private static String mergeExceptionsMessages(final List<Exception> list1, final List<Exception> list2, final String divider) {
        String output = "";
        final Set<String> merged = new HashSet();
        for (final Exception ex : list2) {
            merged.add(ex.getMessage());
        }
        for (final Exception ex : list1) {
            merged.add(ex.getMessage());
        }
        if (!merged.isEmpty()) {
            final StringBuffer sbuf = new StringBuffer(merged.size());
            for (final String ex : merged) {
                sbuf.append(ex + divider);
            }
            output = sbuf.toString();
        }
        return output;
    }
    /**
     * Set by createUserFilter and read by canSynchronize. It holds the value computed for the last
     * source handled by modifyFilter.
     */
    private boolean hasSearchAttribute = false;

    /**
     * Only SYNC runs are narrowed: a user filter "(objectClass=user)" becomes
     * "(&(objectClass=user)(|(sAMAccountName=jdoe)(mail=jdoe)))". setFilter must have been called
     * before run() for this to use the intended key.
     */
    private void modifyFilter() {
        if (type == ReplicationType.SYNC) {
            for (final Source s : sources) {
                final String filter = createUserFilter(s, isLogin, key);
                s.userFilter = "(&" + s.userFilter + "(" + filter + "))";
            }
        }
    }

    /**
     * Chooses what a SYNC run searches: a login (matched against the login and alias attributes)
     * or a card number (matched against the card attributes).
     */
    public void setFilter(final boolean isLogin, final String key) {
        this.isLogin = isLogin;
        this.key = key;
    }

    /**
     * Builds an OR of equality terms on the escaped value. With isLogin true, login attribute
     * sAMAccountName, alias [mail] and value "j*doe" it yields
     * "|(sAMAccountName=j\2adoe)(mail=j\2adoe)". With isLogin false it uses the card attributes
     * only. modifyFilter adds the outer parentheses.
     */
    private String createUserFilter(final Source s, final boolean isLogin, final String value) {
        final String escapedValue = escapeFilterValue(value);
        final StringBuilder sb = new StringBuilder("|");
        if (isLogin) {
            sb.append("(").append(s.attUserLogin).append("=").append(escapedValue).append(")");
        }
        for (final String key : isLogin ? s.aliasAttributes : s.cardAttributes) {
            sb.append("(").append(key).append("=").append(escapedValue).append(")");
        }
        hasSearchAttribute = (isLogin || s.cardAttributes.size() > 0);
        return sb.toString();
    }

    // escapes characters with special meaning in an LDAP search filter value (RFC 4515)
    private static String escapeFilterValue(final String value) {
        // Null passes through as null. Example: "a*(b)" becomes "a\2a\28b\29".
        if (value == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (final char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * True for every type except SYNC; a SYNC run needs a searchable attribute.
     */
    private boolean canSynchronize() {
        return type != ReplicationType.SYNC || hasSearchAttribute;
    }

    private String getAliasFromLogin(final boolean optionAdOpenLdap, final boolean optionNds, final String login) {
        String alias = login;
        if (optionAdOpenLdap) {
            alias = cutDomainFromLogin(alias, false, "@");
            if (alias.equals(login)) {
                alias = cutDomainFromLogin(alias, true, "\\");
            }
        } else if (optionNds) {
            alias = cutDomainFromLogin(alias, false, ".");
        }
        return alias;
    }

    /**
     * Only the first candidate found is applied. With lastOccurence true it returns the text after
     * the first occurrence, otherwise the text before it; the login is returned unchanged when no
     * candidate occurs.
     */
    private String cutDomainFromLogin(final String login, final boolean lastOccurence, final String... candidates) {
        for (final String candidate : candidates) {
            if (login.contains(candidate)) {
                if (lastOccurence) {
                    return login.substring(login.indexOf(candidate) + 1);
                }
                return login.substring(0, login.indexOf(candidate));
            }
        }
        return login;
    }

    /**
     * Holds one card row from DbPersist.loadCards. sync() keys these by card string and compares
     * getUserId with the current user's id to decide whether the card is kept or replaced.
     */
    public class DbCard
    {
        private long id;
        private long userId;
        private String card;

        public DbCard(final long id, final long userId, final String card) {
            this.id = id;
            this.userId = userId;
            this.card = card;
        }

        public long getId() {
            return id;
        }

        public long getUserId() {
            return userId;
        }

        public String getCard() {
            return card;
        }
    }

    /**
     * Callback for each accepted user entry. The search methods call it synchronously while
     * holding the ldapEngine monitor, so it should not start another search on the same replicator
     * from a different thread and wait for it.
     */
    public interface UserSearchHandler
    {
        public void handleSearchedUser(final Source source, final LdapUser user);
    }

    /**
     * Callback for each group entry that has a login; searchGroups(Source) uses it to fill the
     * DN-keyed map.
     */
    public interface GroupSearchHandler
    {
        public void handleSearchedGroup(final Source source, final LdapGroup group);
    }

    /**
     * Callback for each non-excluded OU entry that has an ext id when the source synchronizes OUs.
     */
    public interface OUSearchHandler
    {
        public void handleSearchedOU(final Source source, final LdapOU ou);
    }
}

/*
 * Holds the configuration of one LDAP directory source: server connection, search filters,
 * attribute names for users, groups and OUs, card and OU/user mapping strings, exclude lists and
 * behaviour flags. Values are kept in public fields and private flags set through setters, with no
 * validation at set time. The OU mapping string chooses between synchronizing OUs by searching
 * LDAP (a "DN:" prefix) and creating them on the fly with users, in which case parseOuMapping
 * extracts the user attributes to read. log() dumps the whole configuration at debug level and
 * needs ouMapping set first, since it calls shouldSynchronizeOUs.
 */
package eu.bridalio.safeq.dbtools.ldapreplicator;

import eu.bridalio.commons.logging.Log;
import eu.bridalio.commons.logging.LogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.naming.ldap.LdapName;

public class
    Source
{
    /**
     * Logger for the runtime class; only log() and logExcludes() write to it.
     */
    private Log log = LogFactory.getLog(getClass());

    public String id;
    public String url, user, pass, dn;
    /**
     * Both lists stay null until their setters run; the setters store the caller's list itself, so
     * later changes made by the caller show up here.
     */
    public List<String> cardAttributes, aliasAttributes;
    public String userFilter, groupFilter, ouFilter;
    public String attUserLogin, attUserName, attUserSurname, attUserEmail, attUserMemberOf, attUserHome;
    public String attGroupName, attGroupDescription, attGroupMemberOf;
    public String attOuName;
    public String cardSeparator, cardConversion;
    public String userMapping;
    public boolean userMappingConversion;
    public String ouMapping;
    public boolean ouMappingConversion;
    public boolean ouMappingOnlyExistingValue;
    public boolean userToAncestorGroupsRelations;
    /**
     * Null until setExcludes; logExcludes reports a null list as "none".
     */
    public List<LdapName> userExcludes, groupExcludes, ouExcludes;
    public String groupExtIdAttribute;
    public List<String> userAdditionalAttributes;
    public List<String> groupAdditionalAttributes;
    public List<String> ouAdditionalAttributes;

    /**
     * Users are imported unless setImportUsers(false) is called.
     */
    public boolean importUsers = true;
    private boolean cutDomainFromLoginAdOpenLdap;
    private boolean cutDomainFromLoginNds;
    /**
     * Stays -1 until setPreviousHighestCommittedUSN is called.
     */
    public long previousHighestCommittedUSN = -1L;
    /**
     * Login uniqueness checking is the only flag in this group that defaults to true; the
     * duplicate, semi-online and card-removal flags default to false.
     */
    private boolean checkLoginIsUnique = true;
    private boolean overwriteDuplicateUser = false;
    private boolean mergeDuplicateUsers = false;
    public boolean keepUsersCostCenter = false;
    public boolean keepUsersHomefolder = false;
    private boolean inSemiOnlineMode = false;
    private boolean removeUsersCardsWhileDeactivating = false;

    /** Pattern compiled from the regex given to setSedID */
    protected Pattern sedId;


    /**
     * Only the three additional-attribute lists are created here, because addAdditionalAttribute
     * appends to them without a null check; every other list field stays null until its setter is
     * called.
     */
    public Source(String id)
    {
        this.id = id;
        this.userAdditionalAttributes = new ArrayList<String>();
        this.groupAdditionalAttributes = new ArrayList<String>();
        this.ouAdditionalAttributes = new ArrayList<String>();
    }


    /**
     * The directory argument is stored in dn, which log() and toString() print as "DN".
     */
    public void
    setServer(String url, String user, String pass, String dir)
    {
        this.url = url;
        this.user = user;
        this.pass = pass;
        this.dn = dir;
    }


    public void
    setImportUsers(boolean bool)
    {
        this.importUsers = bool;
    }


    public boolean isCutDomainFromLoginAdOpenLdap()
    {
        return this.cutDomainFromLoginAdOpenLdap;
    }


    public void setCutDomainFromLoginAdOpenLdap(boolean cutDomainFromLoginAdOpenLdap)
    {
        this.cutDomainFromLoginAdOpenLdap = cutDomainFromLoginAdOpenLdap;
    }


    public boolean isCutDomainFromLoginNds()
    {
        return this.cutDomainFromLoginNds;
    }


    public void setCutDomainFromLoginNds(boolean cutDomainFromLoginNds)
    {
        this.cutDomainFromLoginNds = cutDomainFromLoginNds;
    }


    public void
    setCheckLoginIsUnique(boolean b)
    {
        this.checkLoginIsUnique = b;
    }


    public boolean isCheckLoginIsUnique()
    {
        return this.checkLoginIsUnique;
    }


    public void
    setOverwriteDuplicateUser(boolean b)
    {
        this.overwriteDuplicateUser = b;
    }


    public boolean isOverwriteDuplicateUser()
    {
        return this.overwriteDuplicateUser;
    }


    public void
    setMergeDuplicateUsers(boolean b)
    {
        this.mergeDuplicateUsers = b;
    }


    public boolean isMergeDuplicateUsers()
    {
        return this.mergeDuplicateUsers;
    }


    public void
    setInSemiOnlineMode(boolean b)
    {
        this.inSemiOnlineMode = b;
    }


    public boolean isInSemiOnlineMode()
    {
        return this.inSemiOnlineMode;
    }


    public void
    setCardAttributes(List<String> atr)
    {
        // A null argument becomes a new empty list, so the field is non-null after this call;
        // log() then prints [] instead of null.
        this.cardAttributes = atr == null ? new ArrayList<String>() : atr;
    }


    public void
    setAliasAttributes(List<String> atr)
    {
        // Same null-to-empty rule as setCardAttributes.
        this.aliasAttributes = atr == null ? new ArrayList<String>() : atr;
    }


    public void
    setFilters(String userFilter, String groupFilter, String ouFilter)
    {
        this.userFilter = userFilter;
        this.groupFilter = groupFilter;
        this.ouFilter = ouFilter;
    }


    public void
    setGroupExtIdAttribute(String groupExtIdAttribute)
    {
        this.groupExtIdAttribute = groupExtIdAttribute;
    }


    /**
     * The type is matched case-insensitively, so "USER" or "Ou" work. An unknown type throws
     * before anything is added. The same attribute added twice appears twice, and a null attribute
     * is stored as given.
     */
    public void
    addAdditionalAttribute(String type, String attribute)
        throws Exception
    {
        List<String> list;
        if ("user".equalsIgnoreCase(type)) {
            list = this.userAdditionalAttributes;
        } else if ("group".equalsIgnoreCase(type)) {
            list = this.groupAdditionalAttributes;
        } else if ("ou".equalsIgnoreCase(type)) {
            list = this.ouAdditionalAttributes;
        } else {
            throw new Exception("Unknown additional attribute type (" + type + ")");
        }
        list.add(attribute);
    }


    public void
    setUserAttributes(String attUserLogin, String attUserName, String attUserSurname, String attUserEmail,
                      String attUserMemberOf, String attUserHome)
    {
        this.attUserLogin = attUserLogin;
        this.attUserName = attUserName;
        this.attUserSurname = attUserSurname;
        this.attUserEmail = attUserEmail;
        this.attUserMemberOf = attUserMemberOf;
        this.attUserHome = attUserHome;
    }


    public void
    setGroupAttributes(String attGroupName, String attGroupDescription, String attGroupMemberOf)
    {
        this.attGroupName = attGroupName;
        this.attGroupDescription = attGroupDescription;
        this.attGroupMemberOf = attGroupMemberOf;
    }


    public void
    setOuAttributes(String attOuName)
    {
        this.attOuName = attOuName;
    }


    public void
    setCardSeparator(String cardSeparator)
    {
        this.cardSeparator = cardSeparator;
    }


    public void
    setCardConversion(String cardConversion)
    {
        this.cardConversion = cardConversion;
    }


    public void
    setUserMapping(String userMapping)
    {
        this.userMapping = userMapping;
    }


    public void
    setUserMappingConversion(boolean userMappingConversion)
    {
        this.userMappingConversion = userMappingConversion;
    }


    public void setOuMapping(String ouMapping)
    {
        this.ouMapping = ouMapping;
    }


    public void setOuMappingConversion(boolean ouMappingConversion)
    {
        this.ouMappingConversion = ouMappingConversion;
    }


    public void setOuMappingOnlyExistingValue(boolean ouMappingOnlyExistingValue)
    {
        this.ouMappingOnlyExistingValue = ouMappingOnlyExistingValue;
    }


    public void setUserToAncestorGroupsRelations(boolean on)
    {
        this.userToAncestorGroupsRelations = on;
    }


    /**
     * The lists are stored as given and any of them may be null; logExcludes handles that case.
     */
    public void
    setExcludes(List<LdapName> userExcludes, List<LdapName> groupExcludes, List<LdapName> ouExcludes)
    {
        this.userExcludes = userExcludes;
        this.groupExcludes = groupExcludes;
        this.ouExcludes = ouExcludes;
    }


    public void
    setPreviousHighestCommittedUSN(long usn)
    {
        this.previousHighestCommittedUSN = usn;
    }


    /**
     * Writes the configuration at debug level. It calls shouldSynchronizeOUs, so a null ouMapping
     * throws NullPointerException here, and a non-"DN:" mapping that parseOuMapping rejects throws
     * its RuntimeException. The password is never printed.
     */
    public void
    log()
    {
        this.log.debug("Source " + this.id + " dump BEGIN");
        this.log.debug("  URL: " + this.url);
        this.log.debug("  User: " + this.user + " [importUsers: " + this.importUsers + "]");
        this.log.debug("  DN: " + this.dn);
        this.log.debug("  Card attributes: " + this.cardAttributes + ", alias attributes: " + this.aliasAttributes);
        this.log.debug("  User filter: " + this.userFilter);
        this.log.debug("  Group filter: " + this.groupFilter);
        this.log.debug("  OU filter: " + this.ouFilter);
        this.log.debug(
            "  User attributes: login=" + this.attUserLogin +
            ", name=" + this.attUserName +
            ", surname=" + this.attUserSurname +
            ", email=" + this.attUserEmail +
            ", member-of=" + this.attUserMemberOf +
            ", home=" + this.attUserHome);
        // The group member-of attribute is not included in this line.
        this.log.debug("  Group attributes: name=" + this.attGroupName + ", description=" + this.attGroupDescription);
        this.log.debug("  OU attributes: name=" + this.attOuName);
        this.log.debug("  User mapping: " + this.userMapping);
        this.log.debug("  OU mapping: " + this.ouMapping);
        this.log.debug("  Additional attributes: user=" + this.userAdditionalAttributes + ", group=" + this.groupAdditionalAttributes + ", OU=" + this.ouAdditionalAttributes);
        this.log.debug("  Group ext-id attribute: " + this.groupExtIdAttribute);
        // Both branches depend only on the "DN:" prefix of ouMapping.
        this.log.debug("  OU creation: " + (shouldSynchronizeOUs() ? "by searching LDAP" : "on-the-fly with users"));
        // Parsing is done only for the on-the-fly case, where parseOuMapping does not throw on the
        // "DN:" check.
        if (!shouldSynchronizeOUs()) {
            List<String> userOuAttributes = parseOuMapping();
            this.log.debug(" User OU attributes: " + userOuAttributes);
        }
        this.log.debug("  Remove cards from database when deactivating a user: " + isRemoveUsersCardsWhileDeactivating());
        this.log.debug(" User-to-ancestor-groups relations: " + (this.userToAncestorGroupsRelations ? "on" : "off"));
        logExcludes("User", this.userExcludes);
        logExcludes("Group", this.groupExcludes);
        logExcludes("OU", this.ouExcludes);
        this.log.debug("Source " + this.id + " dump END");
    }


    public void
    logExcludes(String type, List<LdapName> excludes)
    {
        // Prints "none" for a null or empty list, otherwise the count, then one line per excluded
        // name; a null list skips the loop.
        this.log.debug("  " + type + " excludes: " + (excludes == null || excludes.size() == 0 ? "none" : String.valueOf(excludes.size())));
        if (excludes != null) {
            for (LdapName exclude : excludes) {
                this.log.debug("    " + exclude);
            }
        }
    }


    @Override
    public String
    toString()
    {
        // Identifies the source by id, URL, DN and bind user; the password is left out.
        return "Source(id=" + this.id + ", url=" + this.url + ", dn=" + this.dn + ", user=" + this.user + ")";
    }


    public void
    setSedID(String regex)
    {
        // A null or empty regex leaves sedId as it was (null unless set before). An invalid regex
        // makes Pattern.compile throw PatternSyntaxException and also leaves the old value.
        if ((regex != null) && (!regex.isEmpty())) {
            this.sedId = Pattern.compile(regex);
        }
    }


    public boolean shouldSynchronizeOUs()
    {
        // Case-sensitive prefix check, so "dn:x" counts as not synchronizing OUs; throws
        // NullPointerException while ouMapping is null.
        return this.ouMapping.startsWith("DN:");
    }


    /** "if shouldSynchronizeOUs() == false" */
    public List<String> parseOuMapping()
    {
        // Returns the attribute names the mapping reads from user entries; prefixes are checked in
        // order and are case-sensitive.
        List<String> attributes = new ArrayList<String>();
        // Callers should take this branch only when shouldSynchronizeOUs() is false; otherwise the
        // method throws instead of returning.
        if (shouldSynchronizeOUs()) {
            throw new RuntimeException("OU-mapping (" + this.ouMapping + ") starts with \"DN:\"");
        }
        // "NUMBER:deptNo" gives [deptNo] and "NAME:ou" gives [ou]; everything after the prefix is
        // taken as the name, colons included, and an empty remainder gives [""].
        if (this.ouMapping.startsWith("NUMBER:")) {
            String attName = this.ouMapping.substring("NUMBER:".length());
            attributes.add(attName);
        } else if (this.ouMapping.startsWith("NAME:")) {
            String attName = this.ouMapping.substring("NAME:".length());
            attributes.add(attName);
        } else if (this.ouMapping.startsWith("NN1:")) {
            String rest = this.ouMapping.substring("NN1:".length());
            // "NN1:num:name" splits "num:name" into two parts and returns [num, name]. "NN1:num"
            // or "NN1:a:b:c" throws. String.split drops trailing empty parts, so "NN1:num:" yields
            // one part and throws, while "NN1::name" yields ["", "name"] and is accepted.
            String[] restArray = rest.split(":");
            if (restArray.length != 2) {
                throw new RuntimeException("OU-mapping (" + this.ouMapping + ") does not contain two colons");
            }
            String numberAtt = restArray[0];
            String nameAtt = restArray[1];
            attributes.add(numberAtt);
            attributes.add(nameAtt);
        } else if (this.ouMapping.startsWith("NN2:")) {
            String rest = this.ouMapping.substring("NN2:".length());
            // "NN2:dept:x:y" gives rest "dept:x:y", colon1 = 4, result [dept]. Only one colon
            // after the prefix is required, so "NN2:dept:" passes as well.
            int colon1 = rest.indexOf(':');
            if (colon1 == -1) {
                throw new RuntimeException("OU-mapping (" + this.ouMapping + ") does not contain at least 3 colons");
            }
            String attName = rest.substring(0, colon1);
            attributes.add(attName);
        } else {
            // Any other prefix, including lower-case forms of the known ones, throws.
            throw new RuntimeException("Unknown format of OU-mapping (" + this.ouMapping + ")");
        }
        return attributes;
    }


    public boolean isRemoveUsersCardsWhileDeactivating()
    {
        return this.removeUsersCardsWhileDeactivating;
    }


    /**
     * The value is only reported by log() here.
     */
    public void setRemoveUsersCardsWhileDeactivating(boolean removeUsersCardsWhileDeactivating)
    {
        this.removeUsersCardsWhileDeactivating = removeUsersCardsWhileDeactivating;
    }
}

/*
 * Imports user-directory data from CSV files into the server's user store, through a remote user
 * manager looked up over RMI and through direct SQL on the users, users_aliases, users_cards and
 * users_groups tables. main loads the configuration, run walks the configured directory in sorted
 * order, and parseFile picks one handler per file from the first field of its first line. Five of
 * the seven handlers follow a mark-and-sweep pattern: they mark replicated rows EDIT, re-mark the
 * rows the file confirms as REPL_YES, and then delete or flag whatever is still in EDIT. Messages
 * logged with type 400000, and every exception, collect in one static buffer that can be e-mailed
 * at the end.
 */
package eu.bridalio.safeq.dbtools.csv;

import eu.bridalio.commons.logging.Log;
import eu.bridalio.commons.logging.LogFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.mail.MessagingException;

import lib.StringUtils;
import lib.YBoxConfig;
import lib.db.Database;
import lib.dbconf.ConfigurationException;
import lib.dbconf.ConfigurationImpl;
import lib.dbconf.DatabaseConfigStorage;
import lib.dbconf.FileConfigStorage;
import lib.message.MessageSystem;
import lib.user.GroupInfo;
import lib.user.OrgUnit;
import lib.user.UserInfo;
import lib.user.UserManagerRemote;

import org.apache.log4j.BasicConfigurator;

import bridalio.R;

public class CSVReplicator {
    /**
     * Data prefixed in csv line with this sign should have been already in DB as md5 code and doesn't be converted (except prefix cut)
     */
    private static final String IGNORE_CONVERSION_SIGN = "md5@@";
    private static final String SUBSYS = "CSVReplicator";

    private static Log slog = LogFactory.getLog(CSVReplicator.class);

    /**
     * Shared by the static log overloads and read once by sendReport. It grows across every file
     * of a run and is never cleared, so the report covers all files processed.
     */
    private static StringBuilder errors = new StringBuilder();

    /**
     * Remote user manager used by every handler. It stays null when the RMI lookup in the
     * constructor fails.
     */
    protected UserManagerRemote umr = null;
    private Charset charset = null;

    /**
     * Resolves the reading charset from csv_charset, with UTF-8 when the property is unset. Ends
     * the process with status 1 if the JVM does not support that charset, because every reader in
     * parseFile depends on it. Then looks up the user manager over RMI on local port 20224.
     */
    public CSVReplicator() {
        try {
            String charsetValue = YBoxConfig.getProperty("csv_charset", "UTF-8");
            log("Using charset: " + charsetValue);
            charset = Charset.forName(charsetValue);
        } catch (UnsupportedCharsetException un) {
            log("Unsupported charset! (check 'csv_charset' property in cml.conf)", 400000);
            un.printStackTrace();
            System.exit(1);
        }

        String bindName = "//localhost:20224/YBoxUsersRemote";
        try {
            // Each of the three lookup failures is only logged, so construction still completes
            // with umr left null.
            umr = (UserManagerRemote)Naming.lookup(bindName);
        } catch (MalformedURLException e) {
            slog.error("RMI communication with server failed - "+bindName, e);
        } catch (NotBoundException e) {
            slog.error("RMI communication with server failed - "+bindName, e);
        } catch (RemoteException e) {
            slog.error("RMI communication with server failed - "+bindName, e);
        }
    }

    /**
     * Processes every matching file in csv_dir, optionally mails the report, and then exits the
     * JVM with status 0. When csv_dir is not a directory, it only logs and returns without
     * exiting.
     */
    public void run() {
        File csvDir = new File(YBoxConfig.getProperty("csv_dir"));
        if (csvDir != null && csvDir.isDirectory()) {
            log("Searching dir: " + csvDir.getAbsolutePath());
            List<File> content = Arrays.asList(csvDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // The suffix check ignores case and has no dot, so names such as data.CSV
                    // match, and so does a name like xcsv.
                    return name.toLowerCase().endsWith("csv");
                }
            }));
            if (content.size() > 0) {
                // Files are ordered lexicographically by path, so their names decide the order in
                // which the handlers apply. For example, a card file sorted before the user file
                // that creates its users logs those card lines as user not found.
                Collections.sort(content);
                for (File file : content) {
                    parseFile(file);
                }
            } else {
                log("CSV directory is empty!", 400000);
            }

            if (YBoxConfig.isPropertyEnabled("csv_users_emails", false)) {
                // Sent only when csv_users_emails is enabled. By this point, errors holds the
                // entries from all files.
                sendReport();
            }

            log("---- CSV Replicator shut down..");

            System.exit(0);
        } else {
            log("Invalid source csv directory! (check cml.conf value csv_dir)", 400000);
        }
    }

    /**
     * Sends one alert to adminEmail and csv_users_email_address, joined by a comma. An empty error
     * buffer selects the success text; otherwise the collected entries are appended. A mail
     * failure is only logged.
     */
    private void sendReport() {
        log(">>Sending e-mail reports");
        R.init();

        String address = YBoxConfig.getProperty("adminEmail", "") + "," + YBoxConfig.getProperty("csv_users_email_address", "");
        String message = null;
        if (errors.length() == 0) {
            message = "Replication of users from CSV files has successfully finished.";
        } else {
            message = "Replication of users from CSV files has finished with ERRORS. See below for not imported lines and error log:\n\r\n\r" + errors.toString();

        }
        try {
            MessageSystem.sendAlertMessage(address, "BridaLio SafeQ: Result of replication from CSV\n" + message, new String[0][0]);
        } catch (MessagingException e) {
            log(e);
        }
    }

    /**
     * Reads only the first line to choose a handler and leaves the reader open for it. Each
     * handler resets to the mark and reads the file again from its start, so the first line is
     * also processed as data, and the handler closes the reader in its finally block. An empty
     * file is closed here. Any exception escaping a handler, including runtime ones, is logged
     * here and added to the report, and ends only that file.
     */
    private void parseFile(File file) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
            // The mark lets handlers return to the file start. BufferedReader only guarantees
            // reset while at most 1024 characters have been read since the mark.
            reader.mark(1024);
            String line = reader.readLine();
            if (line != null) {
                String params[] = line.split(";");
                String firstParam = params[0];
                // Only the first field is stripped of the BOM here, which is enough for keyword
                // matching. Handlers strip it again from each line they reread.
                firstParam = firstParam.replace("\uFEFF", ""); //filter UTF BOM signature

                if ("USERUPDATE".equals(firstParam) || "USERDELETE".equals(firstParam)) {
                    modifyUsers(reader);
                } else if ("DEPT".equals(firstParam)) {
                    updateDepartments(reader);
                } else if ("ROLE".equals(firstParam)) {
                    updateRoles(reader);
                } else if ("RMAP".equals(firstParam)) {
                    updateRolesMap(reader);
                } else if ("PASSWORD".equals(firstParam)) {
                    setPasswords(reader);
                } else if (StringUtils.parseLong(firstParam, -1) != -1 && params.length > 2){
                    updateUsers(reader);
                } else {
                    // Every other first line, including an unrecognised header, is handled as a
                    // card file, whose sweep deletes each replicated card not listed in it.
                    updateCards(reader);
                }
            } else {
                closeReader(reader);
            }
        } catch (Exception e) {
            log(e);
        }
    }
    
    /**
     * File contains operations with (typically one or more) existing users marked by id or login
     * Supported commands on possition 0 of line 
     *   USERUPDATE
     *   USERDELETE
     * Input lines format: 
     *   CMD;ID;LOGIN;NAME;SURNAME;EMAIL;PRIMARY_OU;HOME_DIR
     */
    void modifyUsers(BufferedReader reader) {
        // Changes only the users named in the file and deletes nothing by sweep; each line is
        // applied on its own. A user that cannot be found is logged at the default type, so it
        // does not reach the e-mail report.
        try {
            reader.reset();
            String line = null;
            while ((line = reader.readLine()) != null) {
                line = line.replace("\uFEFF", ""); //filter UTF BOM signature
                String params[] = line.split(";");

                // The lookup login is the part of field 2 before the first comma. For example,
                // jdoe,jd2 gives jdoe, and a line with fewer than three fields gives null.
                String extractedLogin = params.length > 2 ?(isNotEmpty(params[2]) && params[2].indexOf(',') >= 0 ? params[2].substring(0, params[2].indexOf(',')):params[2]):null;
                // A non-empty ID field takes precedence over the login. Long.parseLong throws on a
                // non-numeric ID, and that runtime exception ends the file in parseFile's catch.
                // Every line needs at least two fields, since params[1] is read unconditionally.
                UserInfo ui = isNotEmpty(params[1])?umr.getUserById(Long.parseLong(params[1])):umr.getUserByLogin(extractedLogin);
                
                if (ui != null && ui.getId() != 0) {
                    String action = "no";
                    log("User found: "+ui.toString());
                    //USERDELETE;ID;LOGIN
                    if("USERDELETE".equals(params[0])) {
                        action = "delete"; 
                        // 0x10000 equals 65536, the bit that the SQL sweeps in updateDepartments
                        // and updateUsers set and test. updateUsers clears it again when the user
                        // appears in a user file.
                        ui.setFlag(ui.getFlag() | 0x10000);
                    }
                    //USERUPDATE;ID[optional];LOGIN;NAME;SURNAME;EMAIL;PRIMARY_OU;HOME_DIR
                    else {
                        action = "udpate";
                        if(isNotEmpty(params[2])) {
                        String[] logins = params[2].split(",");
                        String[] tmp = umr.getAliases(ui.getId());
                        List<String> aliases = new ArrayList<String>();
                        if(tmp != null) {
                            aliases.addAll(Arrays.asList(tmp));
                        }
                        boolean merge = isNotEmpty(params[1]);
                        // Aliases after the first login are reconciled with the stored ones. Each
                        // listed alias already present is removed from the local list, and each
                        // missing one is added, so afterwards the list holds only the stored
                        // aliases the line omits. For example, stored a,b with field x,b,c adds c
                        // and leaves a in the list.
                        for(int i=1; i<logins.length; i++) {
                            if(!aliases.remove(logins[i])) {
                                umr.addUserAlias(logins[i], ui.getId());
                            }
                        }
                        // Only when an ID is given is the login replaced by the first entry and
                        // the leftover aliases deleted. In the example above, the login becomes x
                        // and a is deleted; without an ID, the login stays unchanged and a is
                        // kept.
                        if(merge) {
                            ui.setLogin(logins[0]);
                            for(String alias: aliases) {
                                umr.deleteUserAlias(alias, ui.getId());
                            }
                        }
                        }
                        
                        // An empty or absent field leaves the stored value unchanged, so a line
                        // may update only some columns. The e-mail is lowercased, and field 6 must
                        // be numeric.
                        if(params.length>3 && isNotEmpty(params[3])) {
                            ui.setName(params[3]);
                        }
                        if(params.length>4 && isNotEmpty(params[4])) {
                        	ui.setSurname(params[4]);
                        }
                        if(params.length>5 && isNotEmpty(params[5])) {
                        	ui.setEmail(params[5].toLowerCase());
                        }
                        if(params.length>6 && isNotEmpty(params[6])) {
                        	ui.setOu(Long.parseLong(params[6]));
                        }
                        if(params.length>7 && isNotEmpty(params[7])) {
                        	ui.setHomedir(params[7]);
                        }
                    }
                    // A result above zero from updateUser counts as success. A delete is also
                    // saved through updateUser, as a flag change only.
                    log("User was" + (umr.updateUser(ui, null, 0) > 0? " ":"n't ") + action + "d.");
                } else {
                    //User not found
                    log("User with id: " + params[1] + " or logins: " + (params.length>2?params[2]:"-no input-") + " wasn't found.");
                }
            }
        } catch (IOException io) {
            log(io);
        } finally {
            closeReader(reader);
        }
    }

    /**
     * Null and the empty string both count as empty; whitespace-only text counts as present.
     */
    private boolean isNotEmpty(String s) {
        if (s == null || s.length() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Reads lines of the form DEPT;NUMBER;NAME, requiring exactly three fields and a numeric
     * second one. First, every replicated users row with bit 16384 set and bit 65536 clear is
     * marked EDIT. Each valid line then saves the unit by number, with flag 16384 and REPL_YES.
     * Afterwards, rows still in EDIT receive bit 65536 and REPL_YES, which also excludes them from
     * the next run's marking.
     */
    private void updateDepartments(BufferedReader reader) {
        try {
            reader.reset();
            String line = null;
            //mark all possibly imported users
            executeQuery("UPDATE users" +
                    " SET replicated = " + UserInfo.REPL_EDIT +
                    " WHERE replicated <> " + UserInfo.REPL_NONE +
                    " AND ((flag & " + 16384 + ") = " + 16384 + ")" +
                    " AND ((flag & " + 65536 + ") <> " + 65536 + ")");
            while ((line = reader.readLine()) != null) {
                line = line.replace("\uFEFF", ""); //filter UTF BOM signature
                String params[] = line.split(";");
                // The trimmed second field is parsed; the result is -1 when the line has one field
                // or when parseLong falls back to its default. A valid number still fails when the
                // line does not have exactly three fields.
                long number = params.length > 1 ? StringUtils.parseLong(params[1].trim(), -1) : -1;
                if (params.length == 3 && number != -1) {
                    OrgUnit ou = umr.getOrganisationalUnitByNumber(number, false);
                    if (ou == null) {
                        ou = new OrgUnit();
                    }
                    ou.setNumber(number);
                    ou.setName(params[2].trim());
                    // setFlag replaces all bits, so a reloaded unit keeps only 16384 and loses bit
                    // 65536, which returns it to the set of rows that later runs mark.
                    ou.setFlag(16384);
                    ou.setReplicated(UserInfo.REPL_YES);
                    ou = umr.updateOrganisationalUnit(ou,  false);
                    if (ou.getId() == 0) {
                        //department wasn't imported
                        log("Department not imported! (" + line + ")", 400000);
                    }
                } else {
                    //incorrect line syntax
                    log("Department line has wrong syntax! (" + line + ")", 400000);
                }
            }
            //mark updated users
            executeQuery("UPDATE users" +
                    " SET flag = flag | " + 65536 + ", replicated = " + UserInfo.REPL_YES +
                    " WHERE replicated = " + UserInfo.REPL_EDIT +
                    " AND ((flag & " + 16384 + ") = " + 16384 + ")" +
                    " AND ((flag & " + 65536 + ") <> " + 65536 + ")");
        } catch (IOException io) {
            // RemoteException extends IOException, so a failed remote call lands here. It skips
            // the closing update and leaves the marked rows in EDIT.
            log(io);
        } finally {
            closeReader(reader);
        }
    }

    /**
     * Reads ID;LOGIN[,ALIAS...];NAME;SURNAME;EMAIL;OU[;HOMEDIR] and requires at least six fields.
     * An ID of 0 looks the user up by login, and a user that is not found is created. Before
     * reading, users with none of bits 65536, 32768 and 16384 are marked EDIT, along with all
     * replicated aliases. Afterwards, users still in EDIT get bit 65536 and aliases still in EDIT
     * are deleted.
     */
    private void updateUsers(BufferedReader reader) {
        try {
            reader.reset();
            String line = null;
            executeQuery("UPDATE users SET replicated = " + UserInfo.REPL_EDIT +
                    " WHERE replicated <> " + UserInfo.REPL_NONE +
                    " AND ((flag & " + 65536 + ") <> " + 65536 + ")" +
                    " AND ((flag & " + 32768 + ") <> " + 32768 + ")" +
                    " AND ((flag & " + 16384 + ") <> " + 16384 + ")");
            // Replicated aliases of every user are marked. A user whose line lists no aliases, or
            // who is absent from the file, therefore loses all replicated aliases in the final
            // DELETE.
            executeQuery("UPDATE users_aliases SET replicated_alias = " + UserInfo.REPL_EDIT + 
                    " WHERE replicated_alias <> " + UserInfo.REPL_NONE);
            while ((line = reader.readLine()) != null) {
                line = line.replace("\uFEFF", ""); //filter UTF BOM signature
                String params[] = line.split(";");
                if (params.length >= 6) {
                    long id = StringUtils.parseLong(params[0].trim());
                    String[] names = params[1].split(",");
                    UserInfo user = (id != 0 ? umr.getUserById(id, false) : umr.getUserByLogin(names[0].trim(), false));
                    if (user == null) {
                        user = new UserInfo();
                    }
                    // Each listed field overwrites the stored one, even when it is empty. Only the
                    // home directory is optional.
                    user.setLogin(names[0].trim());
                    user.setName(params[2].trim());
                    user.setSurname(params[3].trim());
                    user.setEmail(params[4].trim().toLowerCase());
                    user.setOu(StringUtils.parseLong(params[5].trim()));

                    if (params.length > 6) {
                        user.setHomedir(params[6].trim());
                    }
                    // Clearing 0x10000, the same bit as 65536, undoes the flag set by USERDELETE
                    // or by an earlier sweep once the user is listed again.
                    user.setFlag(user.getFlag() & ~0x10000);
                    user.setReplicated(UserInfo.REPL_YES);
                    long rslt = umr.updateUser(user, null, 0);
                    if (rslt > 0) {                        
                        // The user is reloaded by lowercased login so that a newly created user
                        // has its id for the alias handling that follows.
                        user = umr.getUserByLogin(user.getLogin().toLowerCase());
                        if (names.length > 1) {
                            String aliases[] = umr.getAliases(user.getId());
                            ArrayList<String> aliasesList = new ArrayList<String>();
                            if (aliases != null) {
                                for (String alias : aliases) {
                                    aliasesList.add(alias);
                                }
                            }
                            for (int i = 1; i < names.length; i++) {
                                // The lowercased name is compared with the stored aliases. A match
                                // is only re-marked REPL_YES so the final DELETE spares it; a
                                // missing alias is added through addReplicatedUserAlias.
                                if (!aliasesList.contains(names[i].toLowerCase())) {
                                    //non-existing alias
                                    if (!umr.addReplicatedUserAlias(names[i], user.getId())) {
                                        //failed to add alias
                                        log("Alias '" + names[i] + "' not assigned to user! (" + line + ")", 400000);
                                    }
                                } else {
                                    //login matches
                                    markAliasUpdated(user.getId(), names[i].toLowerCase());
                                }
                            }
                        }
                    } else {
                        //Something went wrong
                        log("User not imported! (" + line + ")", 400000);
                    }
                } else {
                    //Line has a wrong syntax
                    log("User line has wrong syntax! (" + line + ")", 400000);
                }
            }
            //mark imported records
            executeQuery("UPDATE users SET flag = flag | " + 65536 + ", replicated = " + UserInfo.REPL_YES +
                    " WHERE replicated = " + UserInfo.REPL_EDIT +
                    " AND ((flag & " + 65536 + ") <> " + 65536 + ")" +
                    " AND ((flag & " + 32768 + ") <> " + 32768 + ")" +
                    " AND ((flag & " + 16384 + ") <> " + 16384 + ")");
            //delete non-marked aliases
            executeQuery("DELETE FROM users_aliases WHERE replicated_alias = " + UserInfo.REPL_EDIT);
        } catch (IOException io) {
            log(io);
        } finally {
            closeReader(reader);
        }
    }

    /**
     * Reads ROLE;NAME;DESCRIPTION. Role rows (bit 32768 set, 65536 clear) are marked EDIT first.
     * Each listed role is found by its lowercased name, or created, and saved with REPL_YES. Role
     * rows left in EDIT are deleted outright rather than flagged.
     */
    private void updateRoles(BufferedReader reader) {
        try {
            reader.reset();
            String line = null;
            //mark all possibly imported roles
            executeQuery("UPDATE users" +
                    " SET replicated = " + UserInfo.REPL_EDIT +
                    " WHERE replicated <> " + UserInfo.REPL_NONE +
                    " AND ((flag & " + 32768 + ") = " + 32768 + ")" +
                    " AND ((flag & " + 65536 + ") <> " + 65536 + ")");
            while ((line = reader.readLine()) != null) {
                line = line.replace("\uFEFF", ""); //filter UTF BOM signature
                String params[] = line.split(";");
                if (params.length == 3) {
                    GroupInfo role = umr.getGroupByName(params[1].trim().toLowerCase());
                    if (role == null) {
                        role = new GroupInfo();
                    }
                    role.setLogin(params[1].trim());
                    role.setDescript(params[2].trim());
                    // setFlag replaces all bits with 32768 alone.
                    role.setFlag(32768);
                    role.setReplicated(UserInfo.REPL_YES);
                    // A null result from updateGroup means the save failed. The message uses the
                    // default log type, so it does not reach the e-mail report.
                    if (umr.updateGroup(role, null) == null) {
                        //could not be updated
                        log("Role not imported! (" + line + ")");
                    }
                } else {
                    //Line has a wrong syntax
                    log("Role line has wrong syntax! (" + line + ")", 400000);
                }
            }

            executeQuery("DELETE FROM users" +
                    " WHERE replicated = " + UserInfo.REPL_EDIT +
                    " AND ((flag & " + 32768 + ") = " + 32768 + ")" +
                    " AND ((flag & " + 65536 + ") <> " + 65536 + ")");
        } catch (IOException io) {
            log(io);
        } finally {
            closeReader(reader);
        }
    }

    /**
     * Reads USER;CARD or USER alone, where USER is an id or a login resolved by loadUser. All
     * replicated cards are marked EDIT first. A card already held by the listed user is re-marked
     * REPL_YES, and every card still in EDIT at the end is deleted.
     */
    void updateCards(BufferedReader reader) {
        try {
            reader.reset();
            String line = null;
            //mark possible cards to be deleted
            executeQuery("UPDATE users_cards SET replicated_card = " + UserInfo.REPL_EDIT +
                    " WHERE replicated_card <> " + UserInfo.REPL_NONE);
            while ((line = reader.readLine()) != null) {
                line = line.replace("\uFEFF", ""); //filter UTF BOM signature
                String params[] = line.split(";");
                String firstParam = params[0].trim();
                long userId = StringUtils.parseLong(firstParam, -1);
                UserInfo user = loadUser(userId, firstParam);
                if (user != null && user.getId() != 0) {
                    if (params.length != 1) { //assign card
                        String card = params[1].trim();
                        // PIN-prefixed values are converted by the server, values with the md5@@
                        // prefix are stored without it, and anything else is used as it is. For
                        // example, md5@@abc becomes abc.
                        if(card.startsWith("PIN")) {
                            card = umr.convertCardNo(card);
                        } else if(card.startsWith(IGNORE_CONVERSION_SIGN)) {
                            card = card.substring(IGNORE_CONVERSION_SIGN.length());
                        }
                        UserInfo compare = umr.getUserByCard(card);
                        // A card held by another user is taken from that user; setting compare to
                        // null then sends it through the add branch for the listed user.
                        if (compare != null && compare.getId() != user.getId()) {
                            //Other user has this card - so it will be deleted
                            umr.deleteUserCard(card, compare.getId());
                            compare = null;
                        }
                        if (compare == null) {
                            //no user with this card
                            if (!umr.addReplicatedUserCard(card, user.getId(), null)) {
                                //failed to add user to card
                                log("Card not assigned to user! (" + line + ")", 400000);
                            }
                        } else {
                            //identical
                            markCardUpdated(user.getId(), card);
                        }
                    } else { //delete ALL user cards
                        // A line with only the user field removes all of that user's cards
                        // immediately instead of leaving them to the sweep.
                        String cards[] = umr.getCards(user.getId());
                        for (String card : cards) {
                            if (!umr.deleteUserCard(card, user.getId())) {
                                log("Card not removed! (" + line + ")", 400000);
                            }
                        }
                    }
                } else {
                    log("User not found (line syntax error)! (" + line + ")", 400000);
                }
            }
            //delete not marked cards
            executeQuery("DELETE FROM users_cards WHERE replicated_card = " + UserInfo.REPL_EDIT);
        } catch (IOException io) {
            log(io);
        } finally {
            closeReader(reader);
        }
    }

    /**
     * A first field that did not parse (userId -1) is looked up as a login. A numeric one is tried
     * as an id first and then as a login when no user, or a user with id 0, comes back, so a
     * numeric login still resolves.
     */
    protected UserInfo loadUser(long userId, String firstParam) throws RemoteException {
        UserInfo user;
        if (userId == -1) { //userLogin will be tried
            user = umr.getUserByLogin(firstParam);
        } else {
            user = umr.getUserById(userId);
            if (user == null || user.getId() == 0) {
                user = umr.getUserByLogin(firstParam);
            }
        }
        return user;
    }

    /**
     * [ID];[LOGIN];[ROLE_NAME]
     */
    private void updateRolesMap(BufferedReader reader) {
        // Field 0 is not read; field 1 is the login and field 2 the role name. All replicated
        // memberships are marked EDIT first, existing memberships named in the file are re-marked
        // REPL_YES, and memberships still in EDIT are deleted at the end.
        try {
            reader.reset();
            String line = null;
            //set all possible roles for deletion
            executeQuery("UPDATE users_groups SET replicated_group = " + UserInfo.REPL_EDIT +
                    " WHERE replicated_group <> " + UserInfo.REPL_NONE);
            while ((line = reader.readLine()) != null) {
                line = line.replace("\uFEFF", ""); //filter UTF BOM signature
                String params[] = line.split(";");
                // Every line needs at least two fields, because the login is read unconditionally.
                UserInfo user = umr.getUserByLogin(params[1].trim());
                if (user != null && user.getId() != 0) {
                    // With only a login, the user's groups are removed one by one right away. With
                    // a third field, the named role is added or confirmed.
                    if (params.length == 2) { //without role -> remove all
                        long roles[] = umr.getGroupsFor(user);
                        for (long roleId : roles) {
                            if (roleId != user.getId() && roleId != UserInfo.ROLE_EVERYONE) { //except group 'everyone' and except group for altering group membership
                                if (!umr.deleteUserFromGroup(roleId, user.getId())) {
                                    log("Role not removed from user! (" + line + ") rid:" + roleId + ", " + user.getId());
                                }
                            }
                        }
                    } else {
                        //user FOUND
                        GroupInfo group = umr.getGroupByName(params[2].trim());
                        if (group != null && group.getId() != 0) {
                            //group FOUND
                            long[] groups = umr.getGroupsFor(user);
                            // A linear scan of the user's current groups decides between adding
                            // the membership and re-marking the existing row so the sweep keeps
                            // it.
                            boolean isAlreadyInRole = false;
                            for (long groupId : groups) {
                                if (groupId == group.getId()) {
                                    isAlreadyInRole = true;
                                }
                            }
                            if (!isAlreadyInRole) {
                                if (!umr.addReplicatedUserToGroup(group.getId(), user.getId())) {
                                    //addition failed
                                    log("User not assigned to role! (" + line + ")", 400000);
                                }
                            } else { //mark as existing
                                markGroupMapUpdated(user.getId(), group.getId());
                            }
                        } else {
                            //group not found
                            log("Group not found! (" + line + ")", 400000);
                        }
                    }
                } else {
                    //user not found
                    log("User not found! (" + line + ")", 400000);
                }
            }
            //delete not marked records
            executeQuery("DELETE FROM users_groups WHERE replicated_group = " + UserInfo.REPL_EDIT);
        } catch (IOException io) {
            log(io);
        } finally {
            closeReader(reader);
        }
    }

    /**
     * Reads PASSWORD;LOGIN;PASSWORD with exactly three fields. The password is set only for users
     * that have none yet, so running the same file again leaves stored passwords unchanged.
     * Nothing is marked or swept.
     */
    private void setPasswords(BufferedReader reader) {
        try {
            reader.reset();
            String line = null;

            while ((line = reader.readLine()) != null) {
                line = line.replace("\uFEFF", ""); //filter UTF BOM signature
                String params[] = line.split(";");

                if (params.length == 3) {
                    String login = params[1].trim();
                    String password = params[2].trim();
                    UserInfo user = umr.getUserByLogin(login);

                    if (user == null) {
                        log("Password could not be set because user with this login has not been found! (" + line + ")", 400000);
                    }
                    else
                    {
                        if (user.getPasswd() == null || user.getPasswd().isEmpty()) // only when passwd hasn't been assigned yet
                        {
                            // Here updateUser receives the password and 1, where the other
                            // handlers pass null and 0. A result of 0 is reported as a failed
                            // save.
                            if (umr.updateUser(user, password, 1) == 0) {
                                log("Password could not be set because user changes save action failed! (" + line + ")", 400000);
                            }
                        }
                    }
                } else {
                    //Line has a wrong syntax
                    log("Password set line has wrong syntax! (" + line + ")", 400000);
                }
            }
        } catch (IOException io) {
            log(io);
        } finally {
            closeReader(reader);
        }
    }

    /**
     * Runs one update statement on a fresh connection and closes both in finally. An SQLException
     * is logged and added to the report but not passed back, so callers continue as if the
     * statement had run.
     */
    private void executeQuery(String query) {
        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = Database.getDBConnection();
            ps = con.prepareStatement(query);
            ps.executeUpdate();
        } catch (SQLException sql) {
            log(sql);
        } finally {
            Database.closePreparedStatement(ps);
            Database.closeDBConnection(con);
        }
    }

    /**
     * Re-marks one card row as REPL_YES so the sweep in updateCards spares it. The card and user
     * id are bound parameters.
     */
    private void markCardUpdated(long userId, String card) {
        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = Database.getDBConnection();
            ps = con.prepareStatement("UPDATE users_cards SET replicated_card = ? WHERE card = ? AND user_id = ?");
            ps.setInt(1, UserInfo.REPL_YES);
            ps.setString(2, card);
            ps.setLong(3, userId);
            ps.executeUpdate();

        } catch (SQLException sql) {
            log(sql);
        } finally {
            Database.closePreparedStatement(ps);
            Database.closeDBConnection(con);
        }
    }

    /**
     * Re-marks one alias row as REPL_YES so the final DELETE in updateUsers spares it.
     */
    private void markAliasUpdated(long userId, String alias) {
        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = Database.getDBConnection();
            ps = con.prepareStatement("UPDATE users_aliases SET replicated_alias = ? WHERE alias = ? AND user_id = ?");
            ps.setInt(1, UserInfo.REPL_YES);
            ps.setString(2, alias);
            ps.setLong(3, userId);
            ps.executeUpdate();
        } catch (SQLException sql) {
            log(sql);
        } finally {
            Database.closePreparedStatement(ps);
            Database.closeDBConnection(con);
        }
    }

    /**
     * Re-marks one membership row as REPL_YES so the sweep in updateRolesMap spares it.
     */
    private void markGroupMapUpdated(long userId, long groupId) {
        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = Database.getDBConnection();
            ps = con.prepareStatement("UPDATE users_groups SET replicated_group = ? WHERE user_id = ? AND group_id = ?");
            ps.setInt(1, UserInfo.REPL_YES);
            ps.setLong(2, userId);
            ps.setLong(3, groupId);
            ps.executeUpdate();
        } catch (SQLException sql) {
            log(sql);
        } finally {
            Database.closePreparedStatement(ps);
            Database.closeDBConnection(con);
        }
    }

    /**
     * The default type 200000 keeps the message out of the e-mail report.
     */
    protected static void log(String message) {
        log(message, 200000);
    }

    /**
     * Every exception is added to the report with its message, whatever its kind.
     */
    protected static void log(Throwable e) {
        errors.append(" - Exception! " + e.getMessage() + "\n");
        slog.error("Error! " + e.getMessage(), e);
    }

    /**
     * Only messages of type 400000 are copied into the report buffer; every message goes to the
     * logger under SUBSYS.
     */
    protected static void log(String message, int type) {
        if (type == 400000) {
            errors.append(" - " + message + "\n");
        }
        slog.writeMessage(message, type, SUBSYS, null);
    }

    /**
     * A close failure is only logged as a warning and never reaches the report.
     */
    private final void closeReader(final Reader reader) {
        try {
            reader.close();
        } catch (final IOException ex) {
            slog.warn("Unable to close resources: ", ex);
        }
    }

    /**
     * Needs exactly one argument, the configuration directory. cmldb.conf and startup.conf are
     * read from it, followed by the database-backed settings. A wrong argument count is logged and
     * the method returns; a configuration failure exits with status -5.
     */
    public static void main(String[] args) {
    	// Installs log4j's basic console configuration before anything is logged.
    	BasicConfigurator.configure();
        // Configuration loading
        YBoxConfig.setHandlerObject(new ConfigurationImpl());
        if (args.length != 1) {
            log("Incorrect start argument! (Only one argument available: configDir)", 400000);
            return;
        }
        try {
            YBoxConfig.getHandlerObject().populate(new FileConfigStorage(
                    new String[]{
                            args[0] + "/" + "cmldb.conf",
                            args[0] + "/" + "startup.conf"
                    }
            ));
            YBoxConfig.getHandlerObject().populate(
                    new DatabaseConfigStorage()
            );
        } catch (ConfigurationException confEx) {
            log("Exception occured during loading configuration properties, system will exit.");
            log(confEx);
            System.exit(-5);
        }
        log("---- CSV Replicator starting...");
        new CSVReplicator().run();
    }

}

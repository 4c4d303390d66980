// Stand-in for the account library: written from this project's calls.
package com.simsilica.account;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.common.hash.Hashing;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import com.simsilica.account.base.DefaultAccount;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Sign-in with a user id and a "password" credential.  The accounts are
 *  kept in the file accounts.json of the world folder, each as the SHA-256
 *  hash of its password.  The password is compared as sent: the salt of
 *  login() is not used.
 */
public class AccountManager {

    static Logger log = LoggerFactory.getLogger(AccountManager.class);

    public static final String PASSWORD = "password";

    private final File file;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final Map<String, String> passwords = new TreeMap<>();

    /**
     *  Reads the accounts of the world folder, if it has any.
     */
    public AccountManager( File worldDir ) throws IOException {
        this.file = new File(worldDir, "accounts.json");
        if( file.exists() ) {
            try( Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8) ) {
                Map<String, String> loaded = gson.fromJson(in, new TypeToken<Map<String, String>>(){}.getType());
                if( loaded != null ) {
                    passwords.putAll(loaded);
                }
            }
        }
        log.info("Loaded " + passwords.size() + " accounts from:" + file);
    }

    /**
     *  The credentials that login() needs.
     */
    public List<String> getCredentialTypes() {
        return new ArrayList<>(List.of(PASSWORD));
    }

    public synchronized Account login( String userId, String salt, Map<String, Object> credentials ) {
        String hash = passwords.get(userId);
        if( hash == null ) {
            throw new IllegalArgumentException("Unknown user:" + userId);
        }
        if( !hash.equals(hash(password(credentials))) ) {
            throw new SecurityException("Wrong password for:" + userId);
        }
        return new DefaultAccount(userId, userId, new HashMap<>());
    }

    /**
     *  Adds an account with the "password" of the info and saves the file.
     *  The other entries of the info become the account's properties.
     */
    public synchronized Account createAccount( String userId, Map<String, Object> info ) throws IOException {
        if( userId == null || userId.isEmpty() ) {
            throw new IllegalArgumentException("No user id");
        }
        if( passwords.containsKey(userId) ) {
            throw new IllegalArgumentException("Account already exists:" + userId);
        }
        String password = password(info);
        passwords.put(userId, hash(password));
        try {
            save();
        } catch( IOException | RuntimeException e ) {
            passwords.remove(userId);
            throw e;
        }
        Map<String, Object> properties = new HashMap<>(info);
        properties.remove(PASSWORD);
        log.info("Created account:" + userId);
        return new DefaultAccount(userId, userId, properties);
    }

    private static String password( Map<String, Object> credentials ) {
        Object value = credentials == null ? null : credentials.get(PASSWORD);
        if( !(value instanceof String) || ((String)value).isEmpty() ) {
            throw new IllegalArgumentException("No " + PASSWORD + " supplied");
        }
        return (String)value;
    }

    private static String hash( String password ) {
        return Hashing.sha256().hashString(password, StandardCharsets.UTF_8).toString();
    }

    private void save() throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try( Writer out = Files.newBufferedWriter(temp.toPath(), StandardCharsets.UTF_8) ) {
            gson.toJson(passwords, out);
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}

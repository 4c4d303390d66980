// Stand-in for the account library: written from this project's calls.
package com.simsilica.account.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.common.base.MoreObjects;

import com.simsilica.account.Account;

/**
 *  An account kept in memory.
 */
public class DefaultAccount implements Account {

    private final String accountId;
    private final String userName;
    private final Map<String, Object> properties = new ConcurrentHashMap<>();

    public DefaultAccount( String accountId, String userName, Map<String, Object> properties ) {
        this.accountId = accountId;
        this.userName = userName;
        this.properties.putAll(properties);
    }

    @Override
    public void setProperty( String name, Object value ) {
        if( value == null ) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("accountId", accountId)
                .add("userName", userName)
                .add("properties", properties.keySet())
                .toString();
    }
}

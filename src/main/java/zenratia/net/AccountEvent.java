package zenratia.net;

import com.google.common.base.MoreObjects;
import com.jme3.network.HostedConnection;
import com.simsilica.account.Account;
import com.simsilica.event.EventType;

/**
 *  Published by the account service when an account logs on, logs
 *  off or is created.  Listeners get it through a method named like
 *  the event type.
 */
public class AccountEvent {

    /**
     * Listener methods go by these name strings, so renaming a string means renaming the methods
     * that receive it.
     */
    public static final EventType<AccountEvent> accountLoggedOn
            = EventType.create("accountLoggedOn", AccountEvent.class);
    public static final EventType<AccountEvent> accountLoggedOff
            = EventType.create("accountLoggedOff", AccountEvent.class);
    public static final EventType<AccountEvent> accountCreated
            = EventType.create("accountCreated", AccountEvent.class);

    private Account account;
    private HostedConnection conn;

    /**
     * The account is null for a log off of a connection that never logged in.
     */
    public AccountEvent( Account account, HostedConnection conn ) {
        // Both values are stored as given and either may be null.
        this.account = account;
        this.conn = conn;
    }

    public Account getAccount() {
        return account;
    }

    public HostedConnection getConnection() {
        return conn;
    }

    /**
     * A null account prints as "null", for example on a log off before login.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("account", account)
                .add("conn", conn)
                .toString();
    }
}

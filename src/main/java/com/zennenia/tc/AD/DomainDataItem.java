/*
 * Holds one domain entry: its database ID, domain name, controller host address, login and
 * password in stored form. The password field keeps whatever form it was given; setEncryptPassword
 * and getDecryptPassword pass values through PassTools on the way in and out. toString supplies
 * the label that combo boxes show, and equals compares all five fields, which
 * DomainCombo.setSelection relies on when it matches items.
 */
package com.zennenia.tc.AD;

import com.zennenia.tc.tools.PassTools;

public class DomainDataItem {
    /**
     * -1 marks an item not yet in the database; DomainsListEditor inserts only such items and
     * leaves them out of updates and deletes.
     */
    protected int id = -1;
    protected String domainName = null;
    protected String hostAddress = null;
    protected String login = null;
    protected String password = null;

    public DomainDataItem() {

    }

    /**
     * Stores the password as passed with no conversion; DomainDataHolder passes the raw PASS
     * column here.
     */
    public DomainDataItem(int id, String domainName, String address, String login, String password) {
        this.id = id;
        setDomainName(domainName);
        setHostAddress(address);
        setLogin(login);
        setPassword(password);
    }

    public int getId() {
        return id;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domain) {
        this.domainName = domain;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String hostAddr) {
        this.hostAddress = hostAddr;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * DomainEditor fills its password field from this value and writes it back through
     * setEncryptPassword.
     */
    public String getDecryptPassword() {
        return PassTools.dc(password);
    }

    public void setEncryptPassword(String password) {
        // A null input keeps the current stored password.
        if (password == null) return;
        this.password = PassTools.ec(password);
    }

    /**
     * Examples: name "corp" and host "dc1" give "corp (dc1)"; a null name with host "dc1" gives
     * "??? (dc1)"; both null give "???".
     */
    public String toString() {
        if (domainName == null) {
            if (hostAddress == null)
                return "???";
            else
                return "??? (" + hostAddress + ")";
        }
        if (hostAddress == null)
            return domainName;
        return domainName + " (" + hostAddress + ")";
    }

    @Override
    public int hashCode() {
        // Uses only the name; since equal items must have equal names under eqStr, equal items
        // always hash alike.
        return (domainName == null) ? 0 : domainName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof DomainDataItem)) return false;
        DomainDataItem objImpl = (DomainDataItem) obj;
        if (id != objImpl.id) return false;
        if (!eqStr(domainName, objImpl.domainName)) return false;
        if (!eqStr(hostAddress, objImpl.hostAddress)) return false;
        if (!eqStr(login, objImpl.login)) return false;
        if (!eqStr(password, objImpl.password)) return false;
        return true;
    }

    /**
     * Null-safe comparison: two nulls are equal, one null is not.
     */
    private boolean eqStr(String a, String b) {
        if (a == null && b == null) return true;
        if (a == null && b != null) return false;
        if (a != null && b == null) return false;
        return a.equals(b);
    }


}

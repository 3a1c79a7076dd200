/*
 * Holds one user record's settings and status as boxed values, so every field, including id, may
 * be null. It is a plain bean: each field has a getter and a setter. equals and hashCode cover all
 * fifteen fields and treat two nulls as equal. The accessors for isBanned are named getBanned and
 * setBanned.
 */
package com.zennenia.tc.db.orm.entities;

public class SaltoUser {
    private Integer id;
    private String extUserId;
    private Boolean isBanned; //Редактируется Salto
    private Boolean useAda;
    private Boolean useAntiPassback;
    private Boolean office;
    private Boolean overrideLockdown;
    private Boolean pinEnabled;
    /**
     * Compared and hashed like every other field, so two users that differ only in pin code are
     * unequal.
     */
    private String pinCode;
    private Boolean audioOpenings;
    private Boolean lockdownEnabled;
    private Boolean currentKeyExists; // Редактируется Salto
    private Integer currentKeyStatus; // Редактируется Salto
    private String userActivation;    // Редактируется Salto
    private String autoKeyEditRomcode;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SaltoUser saltoUser = (SaltoUser) o;

        // Each check is null-safe: null matches only null. Otherwise Integer.equals,
        // Boolean.equals or String.equals compares the values, so two separately boxed true values
        // match.
        if (id != null ? !id.equals(saltoUser.id) : saltoUser.id != null) return false;
        if (isBanned != null ? !isBanned.equals(saltoUser.isBanned) : saltoUser.isBanned != null) return false;
        if (useAda != null ? !useAda.equals(saltoUser.useAda) : saltoUser.useAda != null) return false;
        if (useAntiPassback != null ? !useAntiPassback.equals(saltoUser.useAntiPassback) : saltoUser.useAntiPassback != null)
            return false;
        if (office != null ? !office.equals(saltoUser.office) : saltoUser.office != null) return false;
        if (overrideLockdown != null ? !overrideLockdown.equals(saltoUser.overrideLockdown) : saltoUser.overrideLockdown != null)
            return false;
        if (pinEnabled != null ? !pinEnabled.equals(saltoUser.pinEnabled) : saltoUser.pinEnabled != null) return false;
        if (pinCode != null ? !pinCode.equals(saltoUser.pinCode) : saltoUser.pinCode != null) return false;
        if (audioOpenings != null ? !audioOpenings.equals(saltoUser.audioOpenings) : saltoUser.audioOpenings != null)
            return false;
        if (lockdownEnabled != null ? !lockdownEnabled.equals(saltoUser.lockdownEnabled) : saltoUser.lockdownEnabled != null)
            return false;
        if (currentKeyExists != null ? !currentKeyExists.equals(saltoUser.currentKeyExists) : saltoUser.currentKeyExists != null)
            return false;
        if (currentKeyStatus != null ? !currentKeyStatus.equals(saltoUser.currentKeyStatus) : saltoUser.currentKeyStatus != null)
            return false;
        if (userActivation != null ? !userActivation.equals(saltoUser.userActivation) : saltoUser.userActivation != null)
            return false;
        if (autoKeyEditRomcode != null ? !autoKeyEditRomcode.equals(saltoUser.autoKeyEditRomcode) : saltoUser.autoKeyEditRomcode != null)
            return false;
        // Decides the result once all other fields have matched; a null extUserId equals only
        // another null.
        return extUserId != null ? extUserId.equals(saltoUser.extUserId) : saltoUser.extUserId == null;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (isBanned != null ? isBanned.hashCode() : 0);
        result = 31 * result + (useAda != null ? useAda.hashCode() : 0);
        result = 31 * result + (useAntiPassback != null ? useAntiPassback.hashCode() : 0);
        result = 31 * result + (office != null ? office.hashCode() : 0);
        result = 31 * result + (overrideLockdown != null ? overrideLockdown.hashCode() : 0);
        result = 31 * result + (pinEnabled != null ? pinEnabled.hashCode() : 0);
        result = 31 * result + (pinCode != null ? pinCode.hashCode() : 0);
        result = 31 * result + (audioOpenings != null ? audioOpenings.hashCode() : 0);
        result = 31 * result + (lockdownEnabled != null ? lockdownEnabled.hashCode() : 0);
        result = 31 * result + (currentKeyExists != null ? currentKeyExists.hashCode() : 0);
        result = 31 * result + (currentKeyStatus != null ? currentKeyStatus.hashCode() : 0);
        result = 31 * result + (userActivation != null ? userActivation.hashCode() : 0);
        result = 31 * result + (autoKeyEditRomcode != null ? autoKeyEditRomcode.hashCode() : 0);
        // The repeated multiplication can overflow int; Java wraps it silently, and the result is
        // still a valid hash.
        result = 31 * result + (extUserId != null ? extUserId.hashCode() : 0);
        return result;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Every setter changes a field that hashCode uses, so an instance should not be changed while
     * it sits in a hash-based collection, or lookups may miss it.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public String getExtUserId() {
        return extUserId;
    }

    public void setExtUserId(String extUserId) {
        this.extUserId = extUserId;
    }

    public Boolean getBanned() {
        return isBanned;
    }

    public void setBanned(Boolean banned) {
        isBanned = banned;
    }

    public Boolean getUseAda() {
        return useAda;
    }

    public void setUseAda(Boolean useAda) {
        this.useAda = useAda;
    }

    public Boolean getUseAntiPassback() {
        return useAntiPassback;
    }

    public void setUseAntiPassback(Boolean useAntiPassback) {
        this.useAntiPassback = useAntiPassback;
    }

    public Boolean getOffice() {
        return office;
    }

    public void setOffice(Boolean office) {
        this.office = office;
    }

    public Boolean getOverrideLockdown() {
        return overrideLockdown;
    }

    public void setOverrideLockdown(Boolean overrideLockdown) {
        this.overrideLockdown = overrideLockdown;
    }

    public Boolean getPinEnabled() {
        return pinEnabled;
    }

    public void setPinEnabled(Boolean pinEnabled) {
        this.pinEnabled = pinEnabled;
    }

    public String getPinCode() {
        return pinCode;
    }

    /**
     * Stored as given, with no format or length check here.
     */
    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public Boolean getAudioOpenings() {
        return audioOpenings;
    }

    public void setAudioOpenings(Boolean audioOpenings) {
        this.audioOpenings = audioOpenings;
    }

    public Boolean getLockdownEnabled() {
        return lockdownEnabled;
    }

    public void setLockdownEnabled(Boolean lockdownEnabled) {
        this.lockdownEnabled = lockdownEnabled;
    }

    public Boolean getCurrentKeyExists() {
        return currentKeyExists;
    }

    public void setCurrentKeyExists(Boolean currentKeyExists) {
        this.currentKeyExists = currentKeyExists;
    }

    public Integer getCurrentKeyStatus() {
        return currentKeyStatus;
    }

    /**
     * Accepts any Integer, including null; this class does not limit the range.
     */
    public void setCurrentKeyStatus(Integer currentKeyStatus) {
        this.currentKeyStatus = currentKeyStatus;
    }

    public String getUserActivation() {
        return userActivation;
    }

    public void setUserActivation(String userActivation) {
        this.userActivation = userActivation;
    }

    public String getAutoKeyEditRomcode() {
        return autoKeyEditRomcode;
    }

    public void setAutoKeyEditRomcode(String autoKeyEditRomcode) {
        this.autoKeyEditRomcode = autoKeyEditRomcode;
    }
}

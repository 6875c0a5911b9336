package com.dalnovan.cloud.gravity.core;

import java.util.Date;

/**
 * Holds the details of a synchronised cloud account and its settings.
 */
public class CloudAccount extends AccountQuota
{

    /** The access token. */
    private String accessToken;

    /** The account id. */
    private int accountId;

    /** The display name. */
    private String displayName;

    /** The icon color. */
    private String iconColor;

    /** The date modified. */
    private Date modifiedDate;

    /** The provider name. */
    private String providerName;

    /** The root folder id. */
    private String rootFolderId;

    /** The status. */
    private SyncStatus status;

    /** The username. */
    private String username;

    /**
     * Instantiates a new cloud account.
     */
    public CloudAccount()
    {

    }

    /**
     * Instantiates a new cloud account.
     *
     * @param username the username
     * @param providerName the provider name
     */
    public CloudAccount(String username, String providerName)
    {
        // Only the provider and username are set; the quota amounts stay 0 and every other field
        // stays null.
        this.providerName = providerName;
        this.username = username;
    }

    /**
     * Gets the username.
     *
     * @return the username
     */
    public String getUsername()
    {
        return username;
    }

    /**
     * Sets the username.
     *
     * @param username the new username
     */
    public void setUsername(String username)
    {
        this.username = username;
    }

    /**
     * Gets the provider name.
     *
     * @return the provider name
     */
    public String getProviderName()
    {
        return providerName;
    }

    /**
     * Sets the provider name.
     *
     * @param providerName the new provider name
     */
    public void setProviderName(String providerName)
    {
        this.providerName = providerName;
    }

    /**
     * Gets the account id.
     *
     * @return the account id
     */
    public int getAccountId()
    {
        return accountId;
    }

    /**
     * Sets the account id.
     *
     * @param accountId the new account id
     */
    public void setAccountId(int accountId)
    {
        this.accountId = accountId;
    }

    /**
     * Gets the root folder id.
     *
     * @return the root folder id
     */
    public String getRootFolderId()
    {
        return rootFolderId;
    }

    /**
     * Sets the root folder id.
     *
     * @param rootFolderId the new root folder id
     */
    public void setRootFolderId(String rootFolderId)
    {
        this.rootFolderId = rootFolderId;
    }

    /**
     * Gets the status.
     *
     * @return the status
     */
    public SyncStatus getStatus()
    {
        return status;
    }

    /**
     * Sets the status.
     *
     * @param status the new status
     */
    public void setStatus(SyncStatus status)
    {
        this.status = status;
    }

    /**
     * Gets the display name.
     *
     * @return the display name
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Sets the display name.
     *
     * @param displayName the new display name
     */
    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    /**
     * Gets the access token.
     *
     * @return the access token
     */
    public String getAccessToken()
    {
        return accessToken;
    }

    /**
     * Sets the access token.
     *
     * @param accessToken the new access token
     */
    public void setAccessToken(String accessToken)
    {
        this.accessToken = accessToken;
    }

    /**
     * Gets the icon color.
     *
     * @return the icon color
     */
    public String getIconColor()
    {
        return iconColor;
    }

    /**
     * Sets the icon color.
     *
     * @param iconColor the new icon color
     */
    public void setIconColor(String iconColor)
    {
        this.iconColor = iconColor;
    }

    /**
     * Gets the date modified.
     *
     * @return the date modified
     */
    public Date getLastSynchronisedDate()
    {
        // This returns the same object held in modifiedDate, not a copy.
        return this.modifiedDate;
    }

    /**
     * Sets the date modified.
     *
     * @param dateModified the new date modified
     */
    public void setLastSynchronisedDate(Date dateModified)
    {
        // The Date is stored by reference, so later changes the caller makes to it also change
        // this account's value.
        this.modifiedDate = dateModified;
    }

    /**
     * Sets the date modified.
     *
     * @param dateModified the new date modified
     */
    public void setLastSynchronisedDate(Long dateModified)
    {
        // Auto-unboxing a null argument throws a NullPointerException at setTime. The value is
        // milliseconds since the epoch, so 1500 means 1.5 seconds after it. A literal null
        // argument to setLastSynchronisedDate does not compile, because it matches both the Date
        // and the Long overloads.
        Date date = new Date();
        date.setTime(dateModified);
        this.modifiedDate = date;
    }

    /**
     * Gets the readable last synchronised date.
     *
     * @return the readable last synchronised date
     */
    public String getReadableLastSynchronisedDate()
    {
        // The date stays null until a setter runs, and readableDate then receives null.
        return readableDate(this.modifiedDate);
    }

    @Override
    public String toString()
    {
        // Provider and username joined by a slash, for example "box/alice". A field that is unset
        // appears as "null".
        return getProviderName() + "/" + getUsername();
    }

}

package com.dalnovan.cloud.gravity.core;

/**
 * Quota figures for an account, kept as raw numbers. Values are stored as given, with no range
 * check, so negative or used-above-given amounts are accepted.
 */
public class AccountQuota extends MeasurableDataObject
{
    /** The quota given. */
    private long quotaGiven;

    /** The quota used. */
    private long quotaUsed;

    /** The quota type. */
    private String quotaType;

    /**
     * Instantiates a new account quota.
     */
    public AccountQuota()
    {
        super();
    }

    /**
     * Instantiates a new account quota.
     *
     * @param quotaGiven the quota given
     * @param quotaUsed the quota used
     */
    public AccountQuota(long quotaGiven, long quotaUsed)
    {
        // The quota type is not set here and stays null until setQuotaType is called.
        super();
        this.quotaGiven = quotaGiven;
        this.quotaUsed = quotaUsed;
    }

    /**
     * Gets the quota given.
     *
     * @return the quota given
     */
    public long getQuotaGiven()
    {
        return quotaGiven;
    }

    /**
     * Sets the quota given.
     *
     * @param quotaGiven the new quota given
     */
    public void setQuotaGiven(long quotaGiven)
    {
        this.quotaGiven = quotaGiven;
    }

    /**
     * Gets the quota given formatted.
     *
     * @return the quota given formatted
     */
    public String getQuotaGivenFormatted()
    {
        // The formatted text is produced from the raw field on each call, using the inherited
        // readableFileSize.
        return this.readableFileSize(this.quotaGiven);
    }

    /**
     * Gets the quota used formatted.
     *
     * @return the quota used formatted
     */
    public String getQuotaUsedFormatted()
    {
        return this.readableFileSize(this.quotaUsed);
    }

    /**
     * Gets the quota used.
     *
     * @return the quota used
     */
    public long getQuotaUsed()
    {
        return quotaUsed;
    }

    /**
     * Sets the quota used.
     *
     * @param quotaUsed the new quota used
     */
    public void setQuotaUsed(long quotaUsed)
    {
        this.quotaUsed = quotaUsed;
    }

    /**
     * Gets the quota type.
     *
     * @return the quota type
     */
    public String getQuotaType()
    {
        return quotaType;
    }

    /**
     * Sets the quota type.
     *
     * @param quotaType the new quota type
     */
    public void setQuotaType(String quotaType)
    {
        this.quotaType = quotaType;
    }

}

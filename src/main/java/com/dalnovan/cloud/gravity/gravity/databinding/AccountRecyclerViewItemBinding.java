package com.dalnovan.cloud.gravity.gravity.databinding;

import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnovan.cloud.gravity.core.SyncStatus;
import com.dalnovan.cloud.gravity.gravity.R;

/**
 * Binds one CloudAccount to the account_recycler_view_item layout. Dirty bit 0x1 marks a newly set
 * account and 0x2 a full invalidation. Either bit makes executeBindings rewrite every bound view.
 */
public class AccountRecyclerViewItemBinding extends android.databinding.ViewDataBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // card_view has no binding expression, so it is found by its id and stored in slot 7
        // rather than through a binding tag.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.card_view, 7);
    }
    // views
    @NonNull
    public final android.widget.TextView accountBytesUsed;
    @NonNull
    public final android.widget.TextView accountName;
    @NonNull
    public final android.support.v7.widget.CardView cardView;
    // variables
    @Nullable
    private com.dalnovan.cloud.gravity.core.CloudAccount mCloudAccount;

    /**
     * Every bit is set at first, so the binding counts as pending from construction. The
     * constructor's invalidateAll then narrows it to 0x2.
     */
    private long mDirtyFlags = -1L;
    @NonNull
    private final android.widget.RelativeLayout rootView;
    @NonNull
    private final android.widget.ImageView providerIcon;
    @NonNull
    private final android.widget.TextView usernameInitials;
    @NonNull
    public final android.widget.FrameLayout progressBarHolder;
    @NonNull
    public final com.daimajia.numberprogressbar.NumberProgressBar prgBarNum;

    public AccountRecyclerViewItemBinding(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // There are eight slots, 0 to 7: the root, six tagged views and card_view.
        final Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        this.accountBytesUsed = (android.widget.TextView) bindings[5];
        // Each tagged view has its binding tag cleared once it is stored. cardView is found by id
        // and keeps its tag.
        this.accountBytesUsed.setTag(null);
        this.accountName = (android.widget.TextView) bindings[3];
        this.accountName.setTag(null);
        this.cardView = (android.support.v7.widget.CardView) bindings[7];
        this.rootView = (android.widget.RelativeLayout) bindings[0];
        this.providerIcon = (android.widget.ImageView) bindings[1];
        this.providerIcon.setTag(null);
        this.usernameInitials = (android.widget.TextView) bindings[2];
        this.usernameInitials.setTag(null);
        this.prgBarNum = (com.daimajia.numberprogressbar.NumberProgressBar) bindings[4];
        this.prgBarNum.setTag(null);
        this.progressBarHolder = (android.widget.FrameLayout) bindings[6];
        this.progressBarHolder.setTag(null);
        // Stores this binding on the root view so it can later be looked up from that view.
        setRootTag(root);
        // Forces a first bind, so the views reflect the current account, possibly null, before any
        // setter runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // This is a plain assignment, not an OR, because a full rebind already covers any bit that
        // was pending.
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * BR.cloudAccount is the account variable of this layout. Any other id returns false so the
     * caller can tell it was not handled. A value for it that is not a CloudAccount fails the cast
     * with ClassCastException.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        switch (variableId) {
            case com.dalnovan.cloud.gravity.gravity.BR.cloudAccount :
                setCloudAccount((com.dalnovan.cloud.gravity.core.CloudAccount) variable);
                break;
            default:
                variableSet = false;
                break;
        }
        return variableSet;
    }

    /**
     * Only the dirty bit is guarded by the lock; the field is written outside it. The rebind is
     * scheduled rather than run here.
     */
    public void setCloudAccount(@Nullable com.dalnovan.cloud.gravity.core.CloudAccount CloudAccount) {
        this.mCloudAccount = CloudAccount;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(com.dalnovan.cloud.gravity.gravity.BR.cloudAccount);
        super.requestRebind();
    }
    @Nullable
    public com.dalnovan.cloud.gravity.core.CloudAccount getCloudAccount() {
        return mCloudAccount;
    }

    /**
     * No observable fields are registered. Changes made inside a CloudAccount after it is set do
     * not reach the views until setCloudAccount or invalidateAll is called again.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are read and cleared under one lock. A setter that runs during this pass marks a
        // fresh bit and causes another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String cloudAccountUsername = null;
        java.lang.String cloudAccountQuotaUsedFormatted = null;
        com.dalnovan.cloud.gravity.core.SyncStatus cloudAccountStatus = null;
        java.lang.String cloudAccountProviderName = null;
        long cloudAccountQuotaGiven = 0;
        long cloudAccountQuotaUsed = 0;
        java.lang.String cloudAccountIconColor = null;
        java.lang.String cloudAccountUsernameSubstring02 = null;
        int progressBarHolderVisibility = 0;
        java.lang.String cloudAccountQuotaUsedFormattedCloudAccountQuotaGivenFormatted = null;
        int cloudAccountQuotaUsedInt_cloudAccountQuotaUsed1073741824 = 0;
        int cloudAccountQuotaGivenInt_cloudAccountQuotaGiven1073741824 = 0;
        java.lang.String cloudAccountQuotaGivenFormatted = null;
        com.dalnovan.cloud.gravity.core.CloudAccount cloudAccount = mCloudAccount;
        java.lang.String cloudAccountQuota_1used = null;
        boolean cloudAccountStatusSYNCEDJavaLangObjectNull = false;

        if ((dirtyFlags & 0x3L) != 0) {

                // With a null account every value keeps its default: null texts, zero quotas, and
                // a null status, which counts as not synced. A non-null username must have at
                // least two characters, because substring(0, 2) throws for anything shorter.
                if (cloudAccount != null) {
                    // read CloudAccount.username
                    cloudAccountUsername = cloudAccount.getUsername();
                    // read CloudAccount.quotaUsedFormatted
                    cloudAccountQuotaUsedFormatted = cloudAccount.getQuotaUsedFormatted();
                    // read CloudAccount.status
                    cloudAccountStatus = cloudAccount.getStatus();
                    // read CloudAccount.providerName
                    cloudAccountProviderName = cloudAccount.getProviderName();
                    // read CloudAccount.quotaGiven
                    cloudAccountQuotaGiven = cloudAccount.getQuotaGiven();
                    // read CloudAccount.quotaUsed
                    cloudAccountQuotaUsed = cloudAccount.getQuotaUsed();
                    // read CloudAccount.iconColor
                    cloudAccountIconColor = cloudAccount.getIconColor();
                    // read CloudAccount.quotaGivenFormatted
                    cloudAccountQuotaGivenFormatted = cloudAccount.getQuotaGivenFormatted();
                }


                // read CloudAccount.username.substring(0, 2)
                cloudAccountUsernameSubstring02 = (cloudAccountUsername) == null ? null : cloudAccountUsername.substring(0, 2);
                // read (CloudAccount.quotaUsedFormatted) + (" used from ")
                cloudAccountQuota_1used = (cloudAccountQuotaUsedFormatted) + (" used from ");
                // read CloudAccount.status == SyncStatus.SYNCED
                cloudAccountStatusSYNCEDJavaLangObjectNull = ((cloudAccountStatus) == (SyncStatus.SYNCED));
                if ((dirtyFlags & 0x3L) != 0) {
                    if (cloudAccountStatusSYNCEDJavaLangObjectNull) {
                            dirtyFlags |= 0x4L;
                    }
                    else {
                            dirtyFlags |= 0x8L;
                    }
                }
                // read CloudAccount.quotaUsed / 1073741824
                cloudAccountQuotaUsedInt_cloudAccountQuotaUsed1073741824 = (int) ((cloudAccountQuotaUsed) / (1073741824));
                // read CloudAccount.quotaGiven / 1073741824
                cloudAccountQuotaGivenInt_cloudAccountQuotaGiven1073741824 = (int) ((cloudAccountQuotaGiven) / (1073741824));


                // read (CloudAccount.status == SyncStatus.SYNCED) ? (android.view.View.GONE) : (android.view.View.VISIBLE)
                progressBarHolderVisibility = ((cloudAccountStatusSYNCEDJavaLangObjectNull) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
                // read ((CloudAccount.quotaUsedFormatted) + (" used from ")) + (CloudAccount.quotaGivenFormatted)
                cloudAccountQuotaUsedFormattedCloudAccountQuotaGivenFormatted = (cloudAccountQuota_1used) + (cloudAccountQuotaGivenFormatted);
        }

        // All bound views are rewritten together whenever bit 0x1 or 0x2 was set; no view is
        // updated on its own.
        if ((dirtyFlags & 0x3L) != 0) {

                TextViewBindingAdapter.setText(this.accountBytesUsed, cloudAccountQuotaUsedFormattedCloudAccountQuotaGivenFormatted);
                TextViewBindingAdapter.setText(this.accountName, cloudAccountUsername);
                com.dalnovan.cloud.gravity.gravity.AccountsRecyclerAdapter.loadImage(this.providerIcon, cloudAccountProviderName);
                TextViewBindingAdapter.setText(this.usernameInitials, cloudAccountUsernameSubstring02);
                // The initials view gets its text from the username and a second value, the
                // account icon colour, through FilesRecyclerAdapter.loadImage.
                com.dalnovan.cloud.gravity.gravity.FilesRecyclerAdapter.loadImage(this.usernameInitials, cloudAccountIconColor);
                // Quotas are shown in whole gibibytes: bytes divided by 1073741824 (2^30),
                // truncated. For example, 5368709120 gives 5, 1610612736 gives 1, and anything
                // below 1073741824 gives 0. The current and maximum values use the same unit.
                com.dalnovan.cloud.gravity.gravity.AccountsRecyclerAdapter.setProgressCurent(this.prgBarNum, cloudAccountQuotaUsedInt_cloudAccountQuotaUsed1073741824);
                com.dalnovan.cloud.gravity.gravity.AccountsRecyclerAdapter.setProgressMax(this.prgBarNum, cloudAccountQuotaGivenInt_cloudAccountQuotaGiven1073741824);
                // The holder is hidden only when the status is exactly SyncStatus.SYNCED. A null
                // status, or any other value, shows it.
                this.progressBarHolder.setVisibility(progressBarHolderVisibility);
        }
    }

    /**
     * @param inflater The LayoutInflater used to inflate the binding layout.
     * @param root The root ViewGroup to use when inflating.
     * @param attachToRoot Whether the inflated view is attached to root.
     * @return The instance of AccountRecyclerViewItemBinding for the inflated View.
     */
    @NonNull
    public static com.dalnovan.cloud.gravity.gravity.databinding.AccountRecyclerViewItemBinding inflate(
             @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    /**
     * @param inflater The LayoutInflater used to inflate the binding layout.
     * @param root The root ViewGroup to use when inflating.
     * @param attachToRoot Whether the inflated view is attached to root.
     * @param bindingComponent The default or custom DataBindingComponent.
     * @return The instance of AccountRecyclerViewItemBinding for the inflated View.
     */
    @NonNull
    public static com.dalnovan.cloud.gravity.gravity.databinding.AccountRecyclerViewItemBinding inflate(
             @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (com.dalnovan.cloud.gravity.gravity.databinding.AccountRecyclerViewItemBinding) android.databinding.DataBindingUtil.inflate(inflater, com.dalnovan.cloud.gravity.gravity.R.layout.account_recycler_view_item, root, attachToRoot, bindingComponent);
    }
    /**
     * @param inflater The LayoutInflater used to inflate the binding layout.
     * @return The instance of AccountRecyclerViewItemBinding for the inflated View.
     */
    @NonNull
    public static com.dalnovan.cloud.gravity.gravity.databinding.AccountRecyclerViewItemBinding inflate(
             @NonNull LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    /**
     * @param inflater The LayoutInflater used to inflate the binding layout.
     * @param bindingComponent The default or custom DataBindingComponent.
     * @return The instance of AccountRecyclerViewItemBinding for the inflated View.
     */
    @NonNull
    public static com.dalnovan.cloud.gravity.gravity.databinding.AccountRecyclerViewItemBinding inflate(
             @NonNull LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        // The layout is inflated without a parent and not attached, so layout parameters that
        // depend on a parent are not resolved here. bind then checks the root tag.
        return bind(inflater.inflate(com.dalnovan.cloud.gravity.gravity.R.layout.account_recycler_view_item, null, false), bindingComponent);
    }
    /**
     * @param view The root view.
     * @return The instance of AccountRecyclerViewItemBinding for the inflated View.
     */
    @NonNull
    public static com.dalnovan.cloud.gravity.gravity.databinding.AccountRecyclerViewItemBinding bind(@NonNull View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    /**
     * @param view The root view.
     * @param bindingComponent The default or custom DataBindingComponent.
     * @return The instance of AccountRecyclerViewItemBinding for the inflated View.
     */
    @NonNull
    public static com.dalnovan.cloud.gravity.gravity.databinding.AccountRecyclerViewItemBinding bind(@NonNull View view, android.databinding.DataBindingComponent bindingComponent) {
        // The root view must carry the tag of this layout
        if (!"layout/account_recycler_view_item_0".equals(view.getTag())) {
            // This is thrown when the root's tag is not the one of account_recycler_view_item,
            // including a null tag or a view from another layout.
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new com.dalnovan.cloud.gravity.gravity.databinding.AccountRecyclerViewItemBinding(bindingComponent, view);
    }
}

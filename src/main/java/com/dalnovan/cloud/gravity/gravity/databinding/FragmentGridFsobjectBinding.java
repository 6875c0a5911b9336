package com.dalnovan.cloud.gravity.gravity.databinding;

import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Binds one File to the fragment_grid_fsobject layout. Bit 0x1 marks a newly set file and 0x2 a
 * full invalidation. Within a pass, 0x8 or 0x4 records whether the type is FsObjectType.File, and
 * 0x20 or 0x10 whether modifiedDateFormatted is non-null.
 */
public class FragmentGridFsobjectBinding extends android.databinding.ViewDataBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * No view needs an id lookup; all are found through their binding tags.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    public final android.widget.TextView content;
    @NonNull
    public final android.widget.ImageView imageView2;
    // variables
    @Nullable
    private com.dalnovan.cloud.gravity.core.File mFile;

    /**
     * Every bit is set at first, so the binding is pending from construction until invalidateAll
     * narrows it to 0x2.
     */
    private long mDirtyFlags = -1L;
    @NonNull
    private final android.widget.RelativeLayout rootView;
    @NonNull
    private final android.widget.TextView initialsView;
    @NonNull
    private final android.widget.TextView modifiedView;
    @NonNull
    private final android.widget.TextView sizeView;

    public FragmentGridFsobjectBinding(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // There are six slots: the root at 0 and five tagged views at 1 to 5.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.content = (android.widget.TextView) bindings[3];
        // Each tagged view has its binding tag cleared once stored. The root's tag is replaced by
        // setRootTag instead.
        this.content.setTag(null);
        this.imageView2 = (android.widget.ImageView) bindings[1];
        this.imageView2.setTag(null);
        this.rootView = (android.widget.RelativeLayout) bindings[0];
        this.initialsView = (android.widget.TextView) bindings[2];
        this.initialsView.setTag(null);
        this.modifiedView = (android.widget.TextView) bindings[4];
        this.modifiedView.setTag(null);
        this.sizeView = (android.widget.TextView) bindings[5];
        this.sizeView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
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
     * BR.file is the file variable of this layout; other ids return false. A value that is not a
     * File fails the cast.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        switch (variableId) {
            case com.dalnovan.cloud.gravity.gravity.BR.file :
                setFile((com.dalnovan.cloud.gravity.core.File) variable);
                break;
            default:
                variableSet = false;
                break;
        }
        return variableSet;
    }

    /**
     * Only the dirty bit is guarded by the lock. The rebind is scheduled rather than run here.
     */
    public void setFile(@Nullable com.dalnovan.cloud.gravity.core.File File) {
        this.mFile = File;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(com.dalnovan.cloud.gravity.gravity.BR.file);
        super.requestRebind();
    }
    @Nullable
    public com.dalnovan.cloud.gravity.core.File getFile() {
        return mFile;
    }

    /**
     * No observable fields are watched. Edits made inside a File after it is set show only after
     * setFile or invalidateAll.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are read and cleared under one lock, so a set that arrives during this pass
        // triggers another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String fileMimeType = null;
        java.lang.String fileAccountIconColour = null;
        com.dalnovan.cloud.gravity.core.FsObjectType fileType = null;
        com.dalnovan.cloud.gravity.core.File file = mFile;
        java.lang.String fileSizeString = null;
        java.lang.String fileModifiedDateFormattedFileModifiedString = null;
        boolean fileTypeFile = false;
        java.lang.String fileSizeLabel = null;
        java.lang.String fileSizeFormatted = null;
        boolean fileModifiedDateFormattedNull = false;
        java.lang.String fileFilename = null;
        java.lang.String fileModifiedDateFormatted = null;
        java.lang.String fileModifiedLabel = null;
        java.lang.String fileAccountInitials = null;

        if ((dirtyFlags & 0x3L) != 0) {

                // With a null file every read stays null. The type is then not FsObjectType.File
                // and the date is absent, so both labels become empty.
                if (file != null) {
                    // read File.mimeType
                    fileMimeType = file.getMimeType();
                    // read File.type
                    fileType = file.getType();
                    // read File.accountIconColour
                    fileAccountIconColour = file.getAccountIconColour();
                    // read File.filename
                    fileFilename = file.getFilename();
                    // read File.modifiedDateFormatted
                    fileModifiedDateFormatted = file.getModifiedDateFormatted();
                    // read File.accountInitials
                    fileAccountInitials = file.getAccountInitials();
                }


                // read File.type == FsObjectType.File
                fileTypeFile = ((fileType) == (com.dalnovan.cloud.gravity.core.FsObjectType.File));
                // read File.modifiedDateFormatted != null
                fileModifiedDateFormattedNull = (fileModifiedDateFormatted) != (null);
                // These branch bits live only in the local copy. They decide which of the
                // following blocks run in this same pass.
                if((dirtyFlags & 0x3L) != 0) {
                    if(fileTypeFile) {
                            dirtyFlags |= 0x8L;
                    }
                    else {
                            dirtyFlags |= 0x4L;
                    }
                }
                if((dirtyFlags & 0x3L) != 0) {
                    if(fileModifiedDateFormattedNull) {
                            dirtyFlags |= 0x20L;
                    }
                    else {
                            dirtyFlags |= 0x10L;
                    }
                }
        }
        // Built only when a date exists, as "Modified: " followed by the formatted date.
        if ((dirtyFlags & 0x20L) != 0) {
                // read ("Modified: ") + (File.modifiedDateFormatted)
                fileModifiedDateFormattedFileModifiedString = ("Modified: ") + (fileModifiedDateFormatted);
        }
        // getSizeFormatted is called only for FsObjectType.File. For example, a sizeFormatted of
        // "2 MB" gives "Size: 2 MB".
        if ((dirtyFlags & 0x8L) != 0) {
                if (file != null) {
                    // read File.sizeFormatted
                    fileSizeFormatted = file.getSizeFormatted();
                }
                // read ("Size: ") + (File.sizeFormatted)
                fileSizeString = ("Size: ") + (fileSizeFormatted);
        }
        // A non-file type gets an empty size label and a missing date gets an empty modified
        // label. Those views are therefore cleared instead of keeping text from a previously bound
        // file.
        if ((dirtyFlags & 0x3L) != 0) {
                // read (File.type == FsObjectType.File) ? (("Size: ") + (File.sizeFormatted)) : ("")
                fileSizeLabel = ((fileTypeFile) ? (fileSizeString) : (""));
                // read (File.modifiedDateFormatted != null) ? (("Modified: ") + (File.modifiedDateFormatted)) : ("")
                fileModifiedLabel = ((fileModifiedDateFormattedNull) ? (fileModifiedDateFormattedFileModifiedString) : (""));
        }

        if ((dirtyFlags & 0x3L) != 0) {

                TextViewBindingAdapter.setText(this.content, fileFilename);
                com.dalnovan.cloud.gravity.gravity.FilesRecyclerAdapter.loadImage(this.imageView2, fileMimeType);
                TextViewBindingAdapter.setText(this.initialsView, fileAccountInitials);
                // initialsView gets its text from accountInitials and the account icon colour
                // through FilesRecyclerAdapter.loadImage.
                com.dalnovan.cloud.gravity.gravity.FilesRecyclerAdapter.loadImage(this.initialsView, fileAccountIconColour);
                TextViewBindingAdapter.setText(this.modifiedView, fileModifiedLabel);
                TextViewBindingAdapter.setText(this.sizeView, fileSizeLabel);
        }
    }

    /**
     * @param inflater The LayoutInflater used to inflate the binding layout.
     * @param root The root ViewGroup to use when inflating.
     * @param attachToRoot Whether the inflated view is attached to root.
     * @return The instance of FragmentGridFsobjectBinding for the inflated View.
     */
    @NonNull
    public static com.dalnovan.cloud.gravity.gravity.databinding.FragmentGridFsobjectBinding inflate(
             @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    /**
     * @param inflater The LayoutInflater used to inflate the binding layout.
     * @param root The root ViewGroup to use when inflating.
     * @param attachToRoot Whether the inflated view is attached to root.
     * @param bindingComponent The default or custom DataBindingComponent.
     * @return The instance of FragmentGridFsobjectBinding for the inflated View.
     */
    @NonNull
    public static com.dalnovan.cloud.gravity.gravity.databinding.FragmentGridFsobjectBinding inflate(
             @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (com.dalnovan.cloud.gravity.gravity.databinding.FragmentGridFsobjectBinding) android.databinding.DataBindingUtil.inflate(inflater, com.dalnovan.cloud.gravity.gravity.R.layout.fragment_grid_fsobject, root, attachToRoot, bindingComponent);
    }
    /**
     * @param inflater The LayoutInflater used to inflate the binding layout.
     * @return The instance of FragmentGridFsobjectBinding for the inflated View.
     */
    @NonNull
    public static com.dalnovan.cloud.gravity.gravity.databinding.FragmentGridFsobjectBinding inflate(
             @NonNull LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    /**
     * @param inflater The LayoutInflater used to inflate the binding layout.
     * @param bindingComponent The default or custom DataBindingComponent.
     * @return The instance of FragmentGridFsobjectBinding for the inflated View.
     */
    @NonNull
    public static com.dalnovan.cloud.gravity.gravity.databinding.FragmentGridFsobjectBinding inflate(
             @NonNull LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        // Inflated without a parent and not attached, so parent-dependent layout parameters are
        // not resolved here.
        return bind(inflater.inflate(com.dalnovan.cloud.gravity.gravity.R.layout.fragment_grid_fsobject, null, false), bindingComponent);
    }
    /**
     * @param view The root view.
     * @return The instance of FragmentGridFsobjectBinding for the inflated View.
     */
    @NonNull
    public static com.dalnovan.cloud.gravity.gravity.databinding.FragmentGridFsobjectBinding bind(@NonNull View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    /**
     * @param view The root view.
     * @param bindingComponent The default or custom DataBindingComponent.
     * @return The instance of FragmentGridFsobjectBinding for the inflated View.
     */
    @NonNull
    public static com.dalnovan.cloud.gravity.gravity.databinding.FragmentGridFsobjectBinding bind(@NonNull View view, android.databinding.DataBindingComponent bindingComponent) {
        // The root view must carry the tag of this layout
        if (!"layout/fragment_grid_fsobject_0".equals(view.getTag())) {
            // This is thrown when the root's tag is not the one of fragment_grid_fsobject,
            // including a null tag.
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new com.dalnovan.cloud.gravity.gravity.databinding.FragmentGridFsobjectBinding(bindingComponent, view);
    }
}

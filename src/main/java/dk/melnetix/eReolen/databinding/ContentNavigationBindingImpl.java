/*
 * Implements the content navigation binding. It places the layout's views into the base class
 * fields and tracks pending refreshes in a bit set of dirty flags. invalidateAll, or a
 * whole-object change on the options model, sets flags, and invalidateAll also asks for a rebind.
 * executeBindings then clears the flags without touching any view.
 */
package dk.melnetix.eReolen.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import dk.melnetix.eReolen.BR;
import dk.melnetix.eReolen.R;

public class ContentNavigationBindingImpl extends ContentNavigationBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each child view id to its slot in the bindings array that mapBindings fills. Slot 0
        // is the root, so the children start at 1.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.linear_layout, 1);
        sViewsWithIds.put(R.id.closeContentButton, 2);
        sViewsWithIds.put(R.id.tabs, 3);
        sViewsWithIds.put(R.id.navigationItemsRecycler, 4);
    }

    public ContentNavigationBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings gets 5 slots: the root plus the four ids listed above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ContentNavigationBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order fixes which view lands in which field: the root in slot 0 becomes popupMenu.
        // The 1 before the views is the count of observable fields.
        super(bindingComponent, root, 1
            , (android.widget.ImageButton) bindings[2]
            , (android.widget.LinearLayout) bindings[1]
            , (androidx.recyclerview.widget.RecyclerView) bindings[4]
            , (android.widget.LinearLayout) bindings[0]
            , (com.google.android.material.tabs.TabLayout) bindings[3]
            );
        // Clears the root's own tag; setRootTag then stores this binding on the root view.
        this.popupMenu.setTag(null);
        setRootTag(root);
        // Marks everything dirty so a first rebind is requested right after construction.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs. 0x2 is flag 1 in the mapping at the end, so any pending
                // options bit is replaced by this single bit.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means a rebind is pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Returns false for any variable id other than options, telling the caller the variable
        // was not taken.
        if (BR.options == variableId) {
            setOptions((dk.melnetix.eReolen.models.OptionsViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setOptions(@Nullable dk.melnetix.eReolen.models.OptionsViewModel Options) {
        // Only stores the reference; it sets no dirty flag and requests no rebind.
        this.mOptions = Options;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local field 0, the options model, is watched; every other id reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeOptions((dk.melnetix.eReolen.models.OptionsViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeOptions(dk.melnetix.eReolen.models.OptionsViewModel OptionsViewModel, int fieldId) {
        // 0 means all properties changed
        if (fieldId == BR._all) {
            // Only a whole-object change sets flag 0. A change to a single property returns false
            // and leaves the flags as they are.
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clears every flag and updates no view, so a rebind here only resets the pending
            // state.
            mDirtyFlags = 0;
        }
    }
    /**
     * Starts with all bits set; the constructor's invalidateAll then overwrites it with 0x2.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): options
        flag 1 (0x2L): null
    flag mapping end*/
}

// Stand-in for the data binding library's DataBindingUtil (the library's runtime is not served).
// The binding class is found from the layout root's tag "layout/<name>_0": <package>.databinding.<Name>Binding.
package android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class DataBindingUtil {

    private DataBindingUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, attachToParent);
        // With attachToParent only the parent's last child is bound; the library binds every view
        // a merge layout adds, not just the last.
        if (attachToParent) {
            root = parent.getChildAt(parent.getChildCount() - 1);
        }
        String tag = String.valueOf(root.getTag());
        String layout = tag.substring(tag.indexOf('/') + 1, tag.lastIndexOf('_'));
        StringBuilder name = new StringBuilder();
        for (String part : layout.split("_")) {
            name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        try {
            Class<?> type = Class.forName(inflater.getContext().getPackageName() + ".databinding." + name + "Binding");
            return (T) type.getMethod("bind", View.class, DataBindingComponent.class).invoke(null, root, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No binding for layout " + layout, e);
        }
    }
}

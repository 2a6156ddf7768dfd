// Stand-in for the data binding library's component type (the library's runtime is not served).
package android.databinding;

public interface DataBindingComponent {
}

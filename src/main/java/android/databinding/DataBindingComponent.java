package android.databinding;

/**
 * What the data-binding compiler generates for an app: getters for instance binding adapters.
 * Every binding adapter of this app is static, so it has none.
 */
public interface DataBindingComponent {
}

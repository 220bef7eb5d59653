package androidx.databinding;

/**
 * As the data-binding generator writes it: every binding adapter of this app is static, so the
 * component has no adapter getters.
 */
public interface DataBindingComponent {
}

package androidx.databinding;

/** The component interface that the data-binding compiler would generate; the app's adapters are all static. */
public interface DataBindingComponent {
}

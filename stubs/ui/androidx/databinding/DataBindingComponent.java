// Stand-in for the androidx.databinding runtime (databinding-runtime, not served by Maven Central):
// the interface that generated binding components implement. This app defines no binding adapters,
// so it has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
